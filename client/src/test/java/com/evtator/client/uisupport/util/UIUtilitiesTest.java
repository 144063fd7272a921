/*
 * Checks three helpers: running a task on the event dispatch thread and waiting for it, removing
 * one key binding, and the display text of a key stroke.
 */
package com.evtator.client.uisupport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UIUtilitiesTest {

    @Test
    public void invokeAndWaitExRunsInTheEdtAndRethrowsTheTaskException() throws Exception {
        // invokeAndWaitEx hands back the task's value; TRUE here shows the task ran on the event
        // dispatch thread.
        assertEquals(Boolean.TRUE, UIUtilities.invokeAndWaitEx(() -> SwingUtilities.isEventDispatchThread()));
        IOException cause = new IOException("x");
        try {
            UIUtilities.invokeAndWaitEx(() -> { throw cause; });
            fail();
        } catch (IOException e) {
            assertSame(cause, e);
        }
        try {
            // Unlike invokeAndWaitEx, which rethrows the checked exception itself, invokeAndWait
            // wraps it in a RuntimeException whose cause is the original.
            UIUtilities.invokeAndWait(() -> { throw cause; });
            fail();
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
    }

    @Test
    public void removeKeyBindingDisablesTheKeyForOneComponentOnly() {
        KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        JTextField field = new JTextField();
        JTextField other = new JTextField();
        Object before = other.getInputMap().get(ctrlA);
        // The field's own input map now maps the stroke to none, while another text field keeps
        // its earlier binding, so shared bindings are left alone.
        UIUtilities.removeKeyBinding(field, ctrlA);
        assertEquals("none", field.getInputMap().get(ctrlA));
        assertEquals(before, other.getInputMap().get(ctrlA));
    }

    @Test
    public void keyStrokeText() {
        // Modifiers come first, joined by a plus sign; a key without modifiers is shown by its
        // name alone.
        assertEquals("Ctrl+F", UIUtilities.getKeyStrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));
        assertEquals("F5", UIUtilities.getKeyStrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)));
    }
}
