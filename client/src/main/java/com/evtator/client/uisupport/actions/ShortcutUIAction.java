/*
 * Opens a single window that shows the keystroke pressed in its text field. A second trigger
 * brings the existing window to the front instead of creating another. The window turns the key
 * press into a string and displays it on key release.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * <code>ShortcutUIAction</code> Creates a window, registers a listener with keyboard focus to the window and reports the currently
 * pressed shortcut in that window (if any) in a text field.
 */
public class ShortcutUIAction extends UIAction
{

    public ShortcutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // WindowRegistry lookup keeps the window a singleton; when one exists it is only raised.
        ShortcutWindow win = WindowRegistry.getWindow(ShortcutWindow.class);
        if (win != null)
        {
            win.toFront();
            return;
        }
        win = new ShortcutWindow("shortcut-window", appSession, actionXml.getAttr("title"));
        win.setVisible(true);
        win.fireWinCreated();
    }

    class ShortcutWindow extends AppFrame implements KeyListener
    {
        String shortcut;
        JTextField field;

        protected ShortcutWindow(String key, ApplicationSession appSession, String title)
        {
            super(key, appSession);
            setTitle(title);
            setLayout(new BorderLayout());
            add(new JLabel("Please press a shortcut"), BorderLayout.NORTH);
            field = new JTextField();
            add(field, BorderLayout.SOUTH);
            // The field is read-only, so typed keys never insert text; it shows only what
            // keyReleased sets.
            field.setEditable(false);
            field.addKeyListener(this);
            field.requestFocus();
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            // A shortcut is computed only while the field has no selected text; otherwise the
            // previous value is kept.
            if (field.getSelectedText() == null)
            {
                shortcut = KeyStroke.getKeyStrokeForEvent(e).toString();
                // Removes the "pressed " marker and modifier names from the keystroke text. For
                // example, a plain F5 press yields "pressed F5", which becomes "F5".
                shortcut = shortcut.replace("pressed ", "");
                shortcut = shortcut.replace("ALT", "");
                shortcut = shortcut.replace("META", "");
                shortcut = shortcut.replace("CONTROL", "");
                shortcut = shortcut.replace("SHIFT", "");
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            // Shows the last computed shortcut. If no key press has been recorded yet, shortcut is
            // null and the field is cleared.
            field.setText(shortcut);
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
        }

    }

}
