/*
 * A Progress implementation that shows one action's progress in a Swing panel with a progress bar,
 * a status label and an optional cancel button. progressStart binds an action id and shows the
 * panel. progress, progressMessage, progressLog and setIndeterminate all go through setState,
 * which stores the value, note and indeterminate flag and only updates the GUI when one of them
 * changes, running that update on the event dispatch thread. createChildProgress pushes the
 * current state on a stack and returns this same object, so each progressEnd either restores the
 * saved parent state or, with an empty stack, unbinds the action and resets and hides the panel.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionCancelExecution;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressStateImpl;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Simple panel with a progress bar.
 */
public class ProgressStatusPanel implements Progress {
	
	private static final Logger logger = Logger.getLogger(ProgressStatusPanel.class.getName());
	
	private ApplicationSession appSession;
	private JPanel panel;
	/**
	 * -1 means no action is bound: updateGUI2 then drops updates, and resetProgressBar2 only acts
	 * in this state.
	 */
	private int currentActionId = -1;
	private JProgressBar progBar = null;
	private JLabel statusLabel = null;
	/**
	 * Percent in the bar's 0..100 range; getCurrentState divides by 100 to report a fraction.
	 */
	private int currentValue = 0;
	private String currentNote = "";
	private boolean currentIndeterminate = true;
	
	/**
	 * One saved parent state per open child progress; a non-empty stack means the current progress
	 * is a child.
	 */
	private Stack<ProgressStackItem> stack = new Stack<ProgressStackItem>();
	
	private ActionCancelExecution cancelExecution;
	/**
	 * Volatile because cancel() writes it and isCanceled() reads it without taking the lock.
	 */
	private volatile boolean isCanceled = false;
	
	public ProgressStatusPanel(ApplicationSession appSession, boolean addCancelButton) {
		this(appSession, addCancelButton, false);
	}
	
	/**
	 * @param addCancelButton true to include a "Cancel" button. */
	public ProgressStatusPanel(ApplicationSession appSession, boolean addCancelButton, boolean useVerticalLayout) {
		if(appSession == null) {
			throw new NullPointerException("appSession=null");
		}
		this.appSession = appSession;
    		
    	panel = new JPanel();
    	panel.setLayout(new BoxLayout(panel, useVerticalLayout ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));

		if(addCancelButton) {
			JButton cancelButton = new JButton(appSession.getIcon("cancel"));
			Dimension prefDim = new Dimension(24, 24);
			cancelButton.setPreferredSize(prefDim);
			cancelButton.setMaximumSize(prefDim);
			cancelButton.setMinimumSize(prefDim);
			if(useVerticalLayout)	cancelButton.setAlignmentX(0.5f);
			panel.add(cancelButton);
			panel.add(!useVerticalLayout ? Box.createHorizontalStrut(5) : Box.createVerticalStrut(5));
			cancelButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent ev) {
					cancel();
				}
			});

		}			

		progBar = new JProgressBar(0, 100);
		if(useVerticalLayout)	progBar.setAlignmentX(0.5f);
        panel.add(progBar);
        panel.add(!useVerticalLayout ? Box.createHorizontalStrut(10) : Box.createVerticalStrut(10));

        statusLabel = new JLabel();
		if(useVerticalLayout) {
			statusLabel.setAlignmentX(0.5f);
			statusLabel.setHorizontalAlignment(JLabel.CENTER);
		}
        panel.add(statusLabel);
        
        // currentActionId is still -1 here, so this zeroes the bar, clears the label and hides the
        // panel until progressStart shows it.
        resetProgressBar2();
	}
	
	public JPanel getComponent() {
		return panel;
	}
	
	public JProgressBar getProgressBar() {
		return progBar;
	}
	
	public ProgressState getCurrentState() {
		// Canceled if either the cancel button set the flag or the registered callback reports
		// cancellation.
		boolean canceled = isCanceled || (cancelExecution != null && cancelExecution.isCanceled());
		// For example, currentValue 42 is reported as 0.42.
		return new ProgressStateImpl(currentNote, currentValue / 100f, currentIndeterminate, canceled, true);
	}
	
	@Override
	public synchronized void setCancelCallback(ActionCancelExecution cancel) {
		this.cancelExecution = cancel;
	}
	
	@Override
	public boolean isCanceled() {
		return isCanceled;
	}
	
	/**
	 * Called from the cancel button listener; the flag is set first so isCanceled reports true
	 * even when no callback is registered.
	 */
	private void cancel() {
		isCanceled = true;
		if(cancelExecution != null) {
			cancelExecution.cancelExecution();
		}
	}

	/**
	 * Display and log a message from resources.
	 * @param messageKey the code to look up the resources String
	 * @param params replacement parameters.
	 */
	@Override
	public final synchronized void progressLog(String messageKey, Object... params) {
		String message = appSession.getLocalizedString(messageKey, params);
		logger.info(message);
		// Only the note changes; value and indeterminate flag are passed through unchanged, so
		// repeating the same message causes no GUI update.
		setState(currentValue, message, currentIndeterminate);
	}
	/**
	 * Display and log a message.
	 * @param message the message to show
	 */
	@Override
	public synchronized void progressMessage(String message) {
		logger.info(message);
		setState(currentValue, message, currentIndeterminate);
	}
	
	/**
	 * Runs updateGUI2 directly on the event dispatch thread, otherwise queues it there. Value and
	 * note are captured at call time, but the indeterminate flag is read when updateGUI2 actually
	 * runs.
	 */
	private void updateGUI(final int value, final String note) {
		if (SwingUtilities.isEventDispatchThread()) {
			updateGUI2(value, note);
		} else {
			Runnable rr = new Runnable() {
				@Override
                public void run() {
					updateGUI2(value, note);
				}
			};
			SwingUtilities.invokeLater(rr);
		}
	}

	private synchronized void updateGUI2(int value, String note) {
		// Updates queued before progressEnd unbound the action are dropped, so they cannot redraw
		// a bar that has been reset.
		if(currentActionId == -1) {
			return;
		}
		if(progBar.isIndeterminate() != currentIndeterminate)	progBar.setIndeterminate(currentIndeterminate);
		progBar.setValue(value);
    	// A null note leaves the label text as it is.
    	if (note != null) {
    		statusLabel.setText(note);
    	}
	}

	private void resetProgressBar() {
		if (SwingUtilities.isEventDispatchThread()) {
			resetProgressBar2();
		} else {
			Runnable rr = new Runnable() {
				@Override
                public void run() {
					resetProgressBar2();
				}
			};
			SwingUtilities.invokeLater(rr);
		}
	}

	private synchronized void resetProgressBar2() {
		// Skips the reset when a new action was bound between progressEnd and this queued run.
		if(currentActionId != -1) {
			return;
		}
		// After dispose the bar is null, so a reset still queued then does nothing.
		if(progBar == null) {
			return;
		}
		progBar.setIndeterminate(false);
		progBar.setValue(0);
		statusLabel.setText("");
		
		panel.setVisible(false);
	}
	
	private synchronized void setState(int value, String note, boolean indeterminate) {
		// A null note means keep the current note and never counts as a change. For example,
		// progress(0.5f) while currentValue is already 50 and the flag is unchanged does nothing.
		if (currentValue != value
				|| (note != null && !note.equals(currentNote))
				|| currentIndeterminate != indeterminate)
		{
			currentValue = value;
			if (note != null) {
				currentNote = note;
			}
			currentIndeterminate = indeterminate;
			updateGUI(currentValue, currentNote);
		}
	}
	
	/**
	 * Binds this progress bar to the given action and shows it.
	 * 
	 * @param actionID
	 *            the ID of the action to come
	 */
	public synchronized void progressStart(int actionID) {
		// A second start with the same id is ignored silently; a different id is logged with a
		// stack trace and also ignored.
		if (currentActionId != -1) {
			// already running the action
			if (actionID != currentActionId) {
				logger.log(Level.WARNING, "progressStart: another action is already running and bound to this progress bar ("+actionID+" != "+currentActionId+")", new IllegalStateException());
			}
			return;
		}
		currentActionId = actionID;
		// Clears a cancel flag left over from the previous action.
		isCanceled = false;
		panel.setVisible(true);
		setState(currentValue, null, currentIndeterminate);
	}

	/**
	 * Sets whether the progress is indeterminate.
	 */
	@Override
	public synchronized void setIndeterminate(boolean value) {
		setState(currentValue, currentNote, value);
	}

	public boolean isIndeterminate() {
		return currentIndeterminate;
	}

	/**
	 * Set progress to a new percentage value and repaint progress bar.
	 * 
	 * @param currProgress
	 *            current progress as decimal between 0 and 1.
	 */
	@Override
	public synchronized void progress(float currProgress) {
		// Converts the fraction to percent by truncation: 0.257f becomes 25.
		setState((int) (currProgress * 100f), null, currentIndeterminate);
	}

	/**
	 * empty.
	 * 
	 */
	public synchronized void progressActive() {}

	private boolean isChild() {
		return !stack.isEmpty();
	}
	
	/**
	 * empty.
	 * Ignored
	 */
	@Override
	public synchronized void hide() {
	}
	
	/**
	 * Ignored.
	 */
	@Override
	public void show(int delayMs) {
	}

	public void show() {
	}

	@Override
	public synchronized void progressEnd() {
		// Ignored when no action is bound.
		if(currentActionId == -1) {
			return;
		}
		if(isChild()) {
			// Ending a child restores the parent's value, note and flag; the action stays bound.
			ProgressStackItem previous = stack.pop();
			setState(previous.value, previous.note, previous.indeterminate);
		} else {
			// The id must be cleared first, since resetProgressBar2 only resets when no action is
			// bound.
			currentActionId = -1;
			resetProgressBar();	
		}
	}

	@Override
	public synchronized Progress createChildProgress(String messageKey, Object... params) {
		if(currentActionId == -1) {
			// Without a bound action, child calls go to a separate progress object and never touch
			// this panel.
			return new Action.DummyProgressListener();
		}
		ProgressStackItem current = new ProgressStackItem();
		current.note = currentNote;
		current.value = currentValue;
		current.indeterminate = currentIndeterminate;
		stack.push(current);
		// Setting the flag to true first makes setState below always see a change, so the bar is
		// redrawn as determinate at 0 with the child message even if value and note match.
		currentIndeterminate = true;
		
		String message = appSession.getLocalizedString(messageKey, params);
		
		setState(0, message, false);
		
		// The child is this same object; its progressEnd pops the stack pushed above.
		return this;
	}

	private final class ProgressStackItem {
		String note;
		int value;
		boolean indeterminate;
	}
	
	/**
	 * Frees all used resources and makes instances GC-able.
	 */
	public void dispose() {
		// Removes the bar, label and button from the panel before the references are dropped.
		panel.removeAll();
		
		panel = null;
		stack.clear();
		appSession = null;
		progBar = null;
		statusLabel =  null;
		cancelExecution = null;
	}
}
