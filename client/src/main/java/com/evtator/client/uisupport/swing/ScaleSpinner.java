package com.evtator.client.uisupport.swing;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * JSpinner component for entering scale percent values.
 * Uses custom SpinnerModel to enable spinning with big(ger) steps
 * when spinner arrows are hold pressed.
 */
public class ScaleSpinner extends JSpinner {
	
    private static final int SPINNER_FAST_INCR_DELTA_MS = 300;

	/**
	 * Constructor with given spin steps
	 * 
	 * @param value 
	 * @param minimum
	 * @param maximum
	 * @param stepSize 
	 * @param hyperModeStepSize
	 */
	public ScaleSpinner(double value, double minimum, double maximum, double stepSize, double hyperModeStepSize) {
		super(new ScaleSpinnerModel(value, minimum, maximum, stepSize, hyperModeStepSize));
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Timestamp of each change; a change within 300 ms of the previous one counts as a
				// fast repeat, a slower one resets the run.
				long t = System.currentTimeMillis();
				if (t - changeTS < SPINNER_FAST_INCR_DELTA_MS) {
					fastChangeCounter++;
				} else {
					fastChangeCounter = 0;
				}
				changeTS = t;
				// Hyper mode turns on after more than 20 consecutive fast changes, i.e. roughly
				// six seconds of held arrow at 300 ms per step.
				model.setHyperMode(fastChangeCounter > 20);
			}
		});
	}

	/**
	 * Initialized after super() returns, so it refers to the ScaleSpinnerModel passed to the
	 * constructor; the listener only runs on later changes, when it is set.
	 */
	private ScaleSpinnerModel model = (ScaleSpinnerModel) getModel();
    private int fastChangeCounter;
    private long changeTS;


    private static final class ScaleSpinnerModel extends SpinnerNumberModel {
		
		private boolean isHyperMode;
		private long	hyperModeAccessTimestamp;

		private double stepSize;
		private double hyperModeStepSize;

		public ScaleSpinnerModel(double value, double minimum, double maximum, double stepSize, double hyperModeStepSize) {
			// The base model keeps its own step size; it is switched between the two stored sizes
			// by setHyperMode.
			super(Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(stepSize));
			this.stepSize = stepSize;
			this.hyperModeStepSize = hyperModeStepSize;
		}

        
        public void setHyperMode(boolean on) {
            isHyperMode = on;
            if (on) {
                hyperModeAccessTimestamp = System.currentTimeMillis();
                setStepSize(hyperModeStepSize);
            } else {
                hyperModeAccessTimestamp = 0;
                setStepSize(stepSize);
            }
        }

		/*
         * Modified to trigger hyper stepping for fast repeated changes.
         * (Hyper step mode is controlled by the spinner's change listener) 
		 */
		@Override
		public Double getNextValue() {
			double increment = checkedStepSize();
			double scalePercent = ((Double) getValue()).doubleValue();
			return bounded(incrScale(scalePercent, increment));
		}

		@Override
		public Double getPreviousValue() {
			double increment = -checkedStepSize();
			double scalePercent = ((Double) getValue()).doubleValue();
			return bounded(incrScale(scalePercent, increment));
		}

		/*
		 * Returns the value, or null if it lies outside the model's bounds.
		 */
		private Double bounded(double v) {
			Number min = (Number) getMinimum();
			Number max = (Number) getMaximum();
			if ((max != null && v > max.doubleValue()) || (min != null && v < min.doubleValue())) {
				return null;
			}
			return Double.valueOf(v);
		}

		/*
		 * Determines current step size.
		 */
		private double checkedStepSize() {
		    // Hyper steps apply only while the last switch into hyper mode is under 300 ms old, so
		    // a pause falls back to the normal step even before the listener resets the mode.
		    if (isHyperMode && System.currentTimeMillis() - hyperModeAccessTimestamp < SPINNER_FAST_INCR_DELTA_MS) {
		        return hyperModeStepSize;
		    }
		    return stepSize;
		}

		private double incrScale(double scalePercent, double increment) {
            double r = incrScaleIntern(scalePercent, increment);
            // If rounding left the value within 0.001 of where it was, the step was swallowed,
            // e.g. 10 + 0.5 truncates back to 10; retry rounding the other way to get 11.
            if (r > 0 && Math.abs(r - scalePercent) < 0.001) { //Note, that abs() of -Infinity returns just fine Infinity!
                r = incrScaleIntern2(scalePercent, increment);
            }
            return r;
		}

		/*
		 * Adds the increment and rounds towards the current value to a whole number (never below 0).
		 */
		private double incrScaleIntern(double scalePercent, double increment) {
			scalePercent += increment;
			// Results are clamped at 0 so the scale never goes negative.
			if (scalePercent <= 0) {
				return 0;
			}
            // Rounds toward the start value: up steps truncate (10.7 to 10), down steps take the
            // ceiling (9.3 to 10).
            if (increment > 0) {
                return (int) scalePercent;
            }
            return (int) Math.ceil(scalePercent);
		}

		/*
		 * Like above, but rounds away from the current value; used when the first
		 * rounding would leave the value unchanged.
		 */
		private double incrScaleIntern2(double scalePercent, double increment) {
            scalePercent += increment;
            if (scalePercent <= 0) {
                return 0;
            }
            if (increment > 0) {
                // Rounds away from the start value: up steps take the ceiling, down steps
                // truncate.
                return (int) Math.ceil(scalePercent);
            }
            return (int) scalePercent;
		}
	}

}
