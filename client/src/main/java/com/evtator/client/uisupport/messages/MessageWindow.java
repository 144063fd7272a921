/*
 * Opens the messages frame, reusing the first window the registry reports instead of creating
 * another. openMessageWindow runs the lookup directly when already on the event dispatch thread;
 * otherwise it blocks the caller until the lookup has run there. The window is shown in both
 * cases. init adds nothing, and the window reports that it is not a main window.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.UIUtilities;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class MessageWindow extends AbstractWindow {

  public final static String WINDOW_KEY = "messages-window";

  public static MessageWindow openMessageWindow() {
    return openMessageWindow(null);
  }

  public static MessageWindow openMessageWindow(final Map<String,Object> properties) {
    if (SwingUtilities.isEventDispatchThread()) {
      return getInstanceInEDT(properties);
    } else {
      MessageWindow window = UIUtilities.invokeAndWait(new Task<MessageWindow>() {
        @Override
        public MessageWindow run() {
          return getInstanceInEDT(properties);
        }
      });
      return window;
    }
  }
  
  private static MessageWindow getInstanceInEDT(Map<String,Object> properties) {
    List<MessageWindow> existingWindows = WindowRegistry.getWindows(MessageWindow.class);
    // A null list from the registry makes this return null without opening anything, so
    // openMessageWindow can also return null.
    if (existingWindows == null) {
      return null;
    }
    MessageWindow window = null;
    if (existingWindows.size() == 0) {
      window = new MessageWindow();
      // Properties are used only when a new window is created; an existing window is shown
      // unchanged.
      window.initWindow(properties);
    } else {
      window = existingWindows.get(0);
    }
    window.showWindow(); //Make sure we show the window
    return window;
  }

  protected MessageWindow() {
    super(WINDOW_KEY);
  }

  @Override
  protected WindowImpl createWindowComponent() {
    return new FrameImpl(this);
  }

  @Override
  protected void init(Map<String, Object> properties) {
  }

  @Override
  public boolean isMainWindow() {
    return false;
  }
}
