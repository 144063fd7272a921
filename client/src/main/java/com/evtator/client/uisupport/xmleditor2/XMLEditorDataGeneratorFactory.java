package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlDataGenerator;

/**
 * {@link XMLEditorDataGeneratorFactory} creates {@link XmlDataGenerator} for implementors of {@link XMLWidget}.
 */
public interface XMLEditorDataGeneratorFactory {

    /**
     * Generate XML from the current user input in the editor.
     *
     * @param xmlEditor editor for which to generate XML
     * @param xml
     * @param overrideGoWidgetTree
     */
    XmlDataGenerator createGenerator(XMLEditor xmlEditor, AXml xml, FunctionalJava.F<AXml, Boolean> overrideGoWidgetTree);

}
