/*
 * Holds the command name and the form and setting XML of a server-action converter. It is read
 * from an element relation's server-action XML or from a transformation element, and toXml writes
 * it back as a transformation element. The XML is normalized on construction, and asMap reports no
 * url parameters.
 */
package com.evtator.client.support.transformation;

import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.Map;

final class ConverterSettings implements TransformationParameters {

    public String boxUid;
    public final String commandName;
    public final AXml formXml;
    public final AXml settingXml;

    /**
     * Null arguments throw. The given XML objects are normalized in place, so the caller's objects
     * change too.
     */
    public ConverterSettings(String commandName, AXml formXml, AXml settingXml) {
        if (commandName == null) throw new NullPointerException("no commandName");
        if (formXml == null) throw new NullPointerException("no formXml");
        if (settingXml == null) throw new NullPointerException("no settingXml");

        formXml.normalize();
        settingXml.normalize();

        this.commandName = commandName;
        this.formXml = formXml;
        this.settingXml = settingXml;
    }

    @Override
    public Map<String, String> asMap() {
        return Collections.emptyMap();
    }

    /**
     * Works on deep copies, so removing nodes never alters the stored form and setting XML.
     */
    AXml toXml() {
        AXml rootNd = AXml.createElement("transformation");
        rootNd.setAttr("command", commandName);
        rootNd.appendChild(formXml.cloneMutableDeep());
        rootNd.appendChild(settingXml.cloneMutableDeep());
        removeComments(rootNd);
        rootNd.normalize();
        return rootNd;
    }

    private void removeComments(AXml node) {
        // The next sibling is read before a removal so the loop keeps going; nodes of type 2 are
        // dropped and all others are searched recursively.
        for(AXml childNd = node.getFirstChild(); childNd != null;) {
            AXml nextChild = childNd.getNextSibling();
            if(childNd.getNodeType() == 2){
                childNd.remove();
            }else{
                removeComments(childNd);
            }
            childNd = nextChild;
        }
    }

    /**
     * Returns null unless command, form and setting are all present; the parts are deep-copied
     * before the constructor normalizes them.
     */
    static ConverterSettings fromXmlI(AXml transformationXml) {
        String cmdName = transformationXml.getAttr("command");
        AXml formXml = transformationXml.find("form");
        AXml settingXml = transformationXml.find("setting");
        if (cmdName == null || formXml == null || settingXml == null) {
            return null;
        }
        return new ConverterSettings(cmdName, formXml.cloneMutableDeep(), settingXml.cloneMutableDeep());
    }

    public static ConverterSettings fromElementRel(AssetElementRel elementRel) {
        AXml xmlData = elementRel.getXmldata();
        if (xmlData != null) {
            AXml serverActionXml = xmlData.find("server-action");
            if(serverActionXml != null){
                return fromXmlI(serverActionXml);
            }
        }
        return null;
    }

    public boolean isTranslate() {
            return formXml.getAttrBoolean("translate", false);
    }

    @Override
    public String toString() {
            return (formXml != null)
                            ? formXml.cloneMutableFlat().toString()
                            : commandName;
    }
}
