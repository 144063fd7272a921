package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.support.pictureeditor.EditOperation;

import java.util.Observable;

import javax.swing.JComponent;

/**
 * A picture edit mode
 * 
 */
public interface EditMode
{
   /**
    * @return The description of this edit mode (e.g. for the toolbar).
    */
   public String getDescription();

   /**
    * Creates the preview component for this edit mode.
    * 
    * @param pictureEditorWindow 
    * 
    * @return The preview component, may be <code>null</code>
    */
   public JComponent createPreviewComponent(PictureEditorWindow pictureEditorWindow);

   /**
    * Creates the edit panel (UI) for this mode. 
    * @return The panel to add to the palette, may be <code>null</code>
    * 
    * @param pictureEditorWindow 
    */
   public JComponent createEditPanel(PictureEditorWindow pictureEditorWindow);

   /**
    * Gets the current edit operation.
    * 
    * @return the current edit operation, <code>null</code> if none
    */
   public EditOperation getEditOperation();
   
   /**
    * Gets the key which is used to persist the edit dialog for this edit mode.
    * If <code>null</code> is returned the edit dialog must not be shown.
    * 
    * @return The persistence load key, may be <code>null</code>
    */
   public String getEditPaletteKey();
   
   /**
    * @return <code>true</code> if this edit mode has changes an can be applied.
    */
   public boolean hasChange();  
   
   /**
    * Gets the observable for observing whether this edit mode has a change / changes which
    * can be applied.
    * 
    * @return The Observable, may be <code>null</code>
    */
   public Observable getObservable();
}
