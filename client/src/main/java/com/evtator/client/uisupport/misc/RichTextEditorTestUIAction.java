/*
 * Menu action that opens a fresh rich text editor test frame each time it runs; the session,
 * window and action XML only pass through to the base UIAction.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class RichTextEditorTestUIAction extends UIAction {

    public RichTextEditorTestUIAction( ApplicationSession appSession, AppWindow appWindow, AXml actionXml ) {
        super( appSession, appWindow, actionXml );
    }

    @Override
    public void uiActionPerformed( ActionEvent event ) throws Exception {
        RichTextEditorTest.test();
    }
}
