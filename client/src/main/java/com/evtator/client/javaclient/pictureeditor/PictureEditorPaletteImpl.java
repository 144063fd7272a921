/*
 * Supplies the dialog component for EditDialog: a DialogImpl owned by the editor frame, made
 * focusable and resizable when built, and reported to the window framework as a PALETTE window.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;

import java.awt.Frame;

public class PictureEditorPaletteImpl extends DialogImpl 
{
   /**
    * One value drives both the focus state set at construction and the default reported by
    * getDefaultFocusableWindowState.
    */
   private static final boolean FOCUSABLE_WINDOW_STATE = true;
   
   public PictureEditorPaletteImpl(AbstractWindow window, Frame owner)
   {
      super(window, owner);
      initPalette();
   }
   
   private void initPalette()
   {
      setFocusableWindowState(FOCUSABLE_WINDOW_STATE);
      setResizable(true);
   }
   
   /**
    * The palette is focusable per default.
    */
   public boolean getDefaultFocusableWindowState()
   {
      return FOCUSABLE_WINDOW_STATE;
   }

   @Override
   public AppWindowBase.WindowType getWindowType()
   {
      return AppWindowBase.WindowType.PALETTE;
   }
}
