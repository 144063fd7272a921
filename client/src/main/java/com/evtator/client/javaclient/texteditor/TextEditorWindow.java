/*
 * Declares the frame-based application window that hosts the text editor, keyed by WINDOW_KEY; its
 * only state is the read-only flag given to its constructor.
 */
package com.evtator.client.javaclient.texteditor;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Text editor window.
 */
public class TextEditorWindow extends AbstractWindow
{
   public static final String WINDOW_KEY = "text-editor-window";

   private final boolean readOnly;

   public TextEditorWindow(boolean readOnly)
   {
      super(WINDOW_KEY);
      this.readOnly = readOnly;
   }

   @Override
   protected WindowImpl createWindowComponent()
   {
      return new FrameImpl(this);
   }

   @Override
   protected void init(Map<String, Object> properties)
   {
   }

   public void actionPerformed(ActionEvent e)
   {
   }

   @Override
   public boolean isReadOnly()
   {
      // The editor component reads this flag through its app window to add the read-only marker to
      // the title.
      return readOnly;
   }

}
