/*
 * Opens a separate test frame that renders a macOS Quick Look image of a chosen file. The frame
 * holds a file selector button, a centered label inside a scroll pane, and width, height and
 * as-icon settings with an apply button. The file path and the three settings are held in Var
 * objects, and one Updater is bound to all four, so any change rereads them all. The updater
 * either clears the label or starts an asynchronous action that fetches the image through
 * CocoaUtil off the event thread and then sets the label's icon or a fallback text on the event
 * thread.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.settingui.BooleanSettingComponent;
import com.evtator.client.support.applet.misc.settingui.IntSettingComponent;
import com.evtator.client.support.applet.misc.settingui.SettingComponent;
import com.evtator.client.support.applet.misc.settingui.SettingUI;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class QuickLookTestUIAction extends UIAction {

    //
    // Constructors
    //

    public QuickLookTestUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
    }

    //
    // Public Methods
    //

    @Override
    public boolean calculateEnabledState() {
        // Reports the action as disabled in every state, whatever the window or selection.
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // The file chooser opens in the user's home directory and is kept across clicks, so it
        // reopens at the last browsed location.
        final JFileChooser fc = new JFileChooser(System.getProperty("user.home"));
        // Starts without a path, so nothing is rendered until a file is chosen.
        final Var<String> filePathVar = Var.create();
        // Width and height start at 256, giving a 256 by 256 image once a file is picked.
        final Var<Integer> widthVar = Var.create(256);
        final Var<Integer> heightVar = Var.create(256);
        // Starts without a value; the updater reads it with FALSE as the fallback.
        final Var<Boolean> asIconVar = Var.create();
        final JLabel label = new JLabel();
        label.setHorizontalAlignment(JLabel.CENTER);
        AbstractAction selectAction = new AbstractAction("Select file...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                int fcResult = fc.showOpenDialog(null);
                if (fcResult == JFileChooser.APPROVE_OPTION) {
                    // Only an approved dialog updates the path; canceling leaves the previous file
                    // in place.
                    filePathVar.setValue(fc.getSelectedFile().getAbsolutePath());
                }
            }
        };
        final JButton fileSelector = new JButton(selectAction);
        // Width and height inputs are bounded to the range 10 to 2048.
        final IntSettingComponent widthSelector = new IntSettingComponent(widthVar, 10, 2048, false);
        final IntSettingComponent heightSelector = new IntSettingComponent(heightVar, 10, 2048, false);
        final BooleanSettingComponent asIconSelector = new BooleanSettingComponent(asIconVar);
        final List<SettingComponent> settingComponents = Arrays.asList(widthSelector, heightSelector, asIconSelector);
        // The apply button is built from the three setting components so their edited values are
        // written back to the bound vars together.
        AbstractAction applySettingsAction = SettingUI.createApplySettingsAction(settingComponents);
        final AbstractWindow w = new AbstractWindow("quick-look-test") {
            @Override
            protected void init(Map<String, Object> properties) {
                Container cp = getMainPane();
                cp.setLayout(new BorderLayout());
                cp.add(fileSelector, BorderLayout.NORTH);
                cp.add(new EScrollPane(label), BorderLayout.CENTER);
                JPanel p = new JPanel(new FlowLayout());
                p.add(widthSelector.getSwingComponent());
                p.add(new JLabel(" x "));
                p.add(heightSelector.getSwingComponent());
                p.add(asIconSelector.getSwingComponent());
                p.add(new JLabel("as icon"));
                p.add(new JButton(applySettingsAction));
                cp.add(p, BorderLayout.SOUTH);
            }

            @Override
            protected WindowImpl createWindowComponent() {
                return new FrameImpl(this);
            }
        };
        // The window must be initialized before it is shown, since init builds the layout shown in
        // the frame.
        w.initWindow();
        w.showWindow();
        Updater u = new Updater() {
            @Override
            public void update() {
                final String path = filePathVar.getValue();
                // Reads with 0 as the fallback so an unset size counts as invalid in the check
                // below.
                final int width = widthVar.getValue(0);
                final int height = heightVar.getValue(0);
                // A missing path or a non-positive size clears the image instead of requesting
                // one.
                if (path == null || width <= 0 || height <= 0) {
                    label.setIcon(null);
                } else {
                    // Carries the computed icon from the background step to the event-thread step
                    // of the async action.
                    final Ref<Icon> iconRef = Ref.create();
                    new AsyncUIAction(w.getAppWindow(), "Compute quick look image") {
                        @Override
                        protected void execute() throws UserCancelledException, Throwable {
                            // Image computation runs in execute, away from the event thread; a
                            // null result leads to the fallback text.
                            BufferedImage quickLookImage =
                                    CocoaUtil.getQuickLookImage(path, width, height, asIconVar.getValue(Boolean.FALSE));
                            ImageIcon icon = quickLookImage != null ? new ImageIcon(quickLookImage) : null;
                            iconRef.set(icon);
                        }

                        @Override
                        protected void doInEventDispatchThread() {
                            // Label changes happen here on the event thread, showing either the
                            // icon with no text or the fallback text with no icon.
                            if (iconRef.get() != null) {
                                label.setIcon(iconRef.get());
                                label.setText(null);
                            } else {
                                label.setIcon(null);
                                label.setText("No QuickLook image availabe");
                            }
                        }
                    }.start();
                }
            }
        };
        // Binding the same updater to all four vars means a change to any one reruns update with
        // the current values of every input.
        Binding.bind(filePathVar, u);
        Binding.bind(widthVar, u);
        Binding.bind(heightVar, u);
        Binding.bind(asIconVar, u);
    }
}
