package com.evtator.client.uisupport.xmleditor2.widgets.util;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.support.util.TypeConversion;

import java.awt.Window;

public class SliceToolCreateSliceDialog extends XmlEditorAppDialog2
{

  public SliceToolCreateSliceDialog(XMLDialogDescription dialogDesc,Window owner,AbstractWindow.DialogCloseHandler handler){
    super(dialogDesc, owner);
    
    setDialogCloseHandler(handler);
  }
  
  /**
   * @param dialogDesc the dialog description given by the XML configuration file
   * @param handler the close handler of the dialog
   * @return the result of the dialog as boolean, false if it cannot be converted
   */
  public static boolean showDialog(XMLDialogDescription dialogDesc,AbstractWindow.DialogCloseHandler handler)
  {
    SliceToolCreateSliceDialog dialog = new SliceToolCreateSliceDialog(dialogDesc, dialogDesc.owner,handler);

    // The window is initialised before it is shown.
    dialog.initWindow();
    dialog.showWindow();
    
    // A result that cannot be read as a boolean, for example a closed dialog, counts as false.
    return TypeConversion.toBoolean(dialog.getResult(),false);
  }
}
