/*
 * Puts a percent spinner for the picture scale and a red warning label on the toolbar of an
 * EditPictureSectionDialog. createCustomToolbarComponent builds both from the dialog's X scale.
 * Spinner changes are converted from percent to a factor and sent to dialog.scaleSpinnerChanged.
 * setSpinnerValue and setScaleWarningText write into the components built there, so they may only
 * be called after createCustomToolbarComponent. Otherwise spinner and scaleWarningLabel are still
 * null. The action itself does nothing when performed.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.EditPictureSectionDialog;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.swing.ScaleSpinner;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScaleUIAction extends UIAction {

    private EditPictureSectionDialog dialog;
    private JLabel scaleWarningLabel;
    private ScaleSpinner spinner;

    public ScaleUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        this.dialog = (EditPictureSectionDialog) this.window.getActualImplementation();
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        return true;
    }

    /**
     * Takes the value in percent: 150 shows 150%, and the resulting change event reports 1.5 to
     * the dialog.
     */
    public void setSpinnerValue(double value) {
        spinner.setValue(value);
    }

    public void setScaleWarningText(String text) {
        // text must not be null, since text.equals is called on it; the label is only updated when
        // the text differs.
        String oldText = scaleWarningLabel.getText();
        if (!text.equals(oldText)) {
            scaleWarningLabel.setText(text);
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // nothing to do here
    }

    /** This uiAction needs a custom toolbar component */
    @Override
    public boolean useCustomToolbarComponent() {
        return true;
    }

    /** create the spinner component for the <code>ScaleUIAction</code> to be used on the toolbar */
    @Override
    public JComponent createCustomToolbarComponent() {
        // Only the X scale seeds the spinner; 0.75 shows as 75.
        double scale = dialog.getScaleX();
        // The initial value is in percent, and the range runs from 0 to Double.MAX_VALUE.
        ScaleSpinner scaleSpinner = new ScaleSpinner(scale * 100, 0.000, Double.MAX_VALUE, 1d, 10d);
        this.spinner = scaleSpinner;
        // A copy is changed, so the Dimension returned by getPreferredSize is left untouched;
        // height stays at the spinner's own value and width is fixed at 100 for both preferred and
        // maximum size.
        Dimension dim = (Dimension) scaleSpinner.getPreferredSize().clone();
        dim.width = 100;
        scaleSpinner.setPreferredSize(dim);
        scaleSpinner.setMaximumSize(dim);
        // The pattern shows at most two decimals, for example 33.3333 as 33.33.
        scaleSpinner.setEditor(new JSpinner.NumberEditor(scaleSpinner, "#.##"));
        scaleSpinner.setFocusable(false);

        scaleWarningLabel = new JLabel("");
        scaleWarningLabel.setForeground(Color.RED);
        JLabel label = new JLabel(appSession.getLocalizedString("edit-picture-section-scaling"));
        label.setLabelFor(scaleSpinner);

        JComponent spinnerPane = new TransparentPanel();
        // On the Mac the pane is transparent; elsewhere it takes the background color of a new
        // JToolBar.
        if (AppEnvironment.isMacintosh()) {
            spinnerPane.setOpaque(false);
        } else {
            spinnerPane.setBackground(new JToolBar().getBackground());
        }
        spinnerPane.setLayout(new WeightedBoxLayout(spinnerPane, Align.RIGHT, 0));
        // Left to right: gap, caption, spinner, gap, percent sign, gap, warning label, then glue.
        spinnerPane.add(Box.createHorizontalStrut(5));
        spinnerPane.add(label);
        spinnerPane.add(Box.createHorizontalStrut(4));
        spinnerPane.add(scaleSpinner);
        spinnerPane.add(Box.createHorizontalStrut(3));
        spinnerPane.add(new JLabel("%"));
        spinnerPane.add(Box.createHorizontalStrut(10));
        spinnerPane.add(scaleWarningLabel);
        spinnerPane.add(Box.createHorizontalGlue());
        scaleSpinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // The cast expects the spinner model to hold Double values, and the division turns
                // percent back into a factor: 150 becomes 1.5.
                double scale = (Double) scaleSpinner.getValue() / 100;
                dialog.scaleSpinnerChanged(scale);
            }
        });

        return spinnerPane;
    }
}
