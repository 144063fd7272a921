/*
 * Frame-based test window with the id "xml-editor-test-window"; its init turns on global selection
 * listening, so the preview's asset-selection listener can receive selections while the component
 * is visible.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

public class XmlEditorTestWindow extends AbstractWindow {

    public XmlEditorTestWindow() {
        super("xml-editor-test-window");
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        setListenToGlobalSelections(true);
    }

}
