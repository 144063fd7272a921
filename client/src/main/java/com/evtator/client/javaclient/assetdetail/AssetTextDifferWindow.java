/*
 * Opens a frame showing two text previews, left and right, in the XML-editor dialog
 * "asset-text-differ-window". Four parallel lists supply the texts and their ids for each side.
 * createContentXmls builds a content element with the first entries selected and numbered option
 * lists, and createXmlEditor builds the editor with copies of both assets' XML in its "temp" slot.
 * When the selected ids change, contentChangeListener calls changeContentXml, which replaces both
 * texts and rebuilds the editor. The frame closes when the session goes offline.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.List;

public class AssetTextDifferWindow extends AppFrame {

    private XMLEditor xmlEditor;
    private AXml[] contentXmls;

    /**
     * Entry i of each text list belongs to entry i of the matching id list.
     */
    private List<String> firstPreviewList;
    private List<String> secondPreviewList;
    private List<Long> firstPreviewListIds;
    private List<Long> secondPreviewListIds;

    public AssetTextDifferWindow(String key, ApplicationSession appSession, String title,
    List<String> firstPreviewList, List<String> secondPreviewList,
    List<Long> firstPreviewListIds, List<Long> secondPreviewListIds,
    AssetRef leftAssetRef, AssetRef rightAssetRef) {
        super(key, appSession);

        this.firstPreviewList = firstPreviewList;
        this.secondPreviewList = secondPreviewList;
        this.firstPreviewListIds = firstPreviewListIds;
        this.secondPreviewListIds = secondPreviewListIds;

        // Built before the editor, because the editor is created from these content elements.
        this.contentXmls = createContentXmls(firstPreviewList, secondPreviewList, firstPreviewListIds, secondPreviewListIds);

        Container contentPane = getContentPane();

        contentPane.setLayout(new BorderLayout());
        xmlEditor = createXmlEditor(leftAssetRef, rightAssetRef, appSession, contentXmls, this, "asset-text-differ-window");
        // Removed again in cleanupOnClose.
        xmlEditor.addListener(contentChangeListener);

        contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

        setTitle(title);
        fireTitleChanged(getTitle());
        setVisible(true);
    }

    /**
     * Finds each side's text by id; the last match wins. For example, ids [7, 9] with texts ["a",
     * "b"] and idLeft 9 give "b". An unmatched right id leaves text holding the value chosen for
     * the left side.
     */
    private void changeContentXml(Long idLeft, Long idRight) {
        AXml cXml = xmlEditor.getContentXml()[0];
        String text = "";
        for (int i = 0; i < firstPreviewListIds.size(); i++) {
            if (firstPreviewListIds.get(i).compareTo(idLeft) == 0) {
                text = firstPreviewList.get(i);
            }
        }
        cXml.find("preview1").setTextValue(text);
        for (int i = 0; i < secondPreviewListIds.size(); i++) {
            if (secondPreviewListIds.get(i).compareTo(idRight) == 0) {
                text = secondPreviewList.get(i);
            }
        }
        cXml.find("preview2").setTextValue(text);

        rebuildWithListeners();
    }

    protected void connectionStateChanged() {
        // Closes the frame when the session is offline.
        if (! appSession.isOnline()) {
            close();
        }
    }

    /**
     * Each list must be non-empty, as index 0 seeds the initial texts and selection. Option labels
     * are 1-based positions: ids [42, 57] give options 42 labelled "1" and 57 labelled "2".
     */
    public static AXml[] createContentXmls(List<String> firstPreviewList, List<String> secondPreviewList,
    List<Long> firstPreviewListIds, List<Long> secondPreviewListIds) {
        AXml contentXml = AXml.createElement("content");
        contentXml.create("preview1").setTextValue(firstPreviewList.get(0));
        contentXml.create("preview2").setTextValue(secondPreviewList.get(0));
        contentXml.setAttr("selected-left", firstPreviewListIds.get(0));
        contentXml.setAttr("selected-right", secondPreviewListIds.get(0));

        AXml storages = contentXml.create("preview1-storages");
        int displayIndex = 1;
        AXml tempXml;
        for (Long id : firstPreviewListIds) {
            tempXml = AXml.createElement("option");
            tempXml.setAttr("id", id);
            tempXml.setAttr("label", String.valueOf(displayIndex++));
            storages.appendChild(tempXml);
        }
        storages = contentXml.create("preview2-storages");
        displayIndex = 1;
        for (Long id : secondPreviewListIds) {
            tempXml = AXml.createElement("option");
            tempXml.setAttr("id", id);
            tempXml.setAttr("label", String.valueOf(displayIndex++));
            storages.appendChild(tempXml);
        }

        return new AXml[] {contentXml};
    }

    public static XMLEditor createXmlEditor(AssetRef leftAssetRef, AssetRef rightAssetRef,
    ApplicationSession appSession, AXml[] contentXmls, AppWindow appWindow, String dialogKey) {

        try {
            XMLEditor xmlEditor = AbstractUIApplication.getInstance()
                .createXMLEditor(appWindow, dialogKey,
                appSession.getDialogDefinitionXml(), contentXmls,
                appSession.getCachedTableGenerator(),
                null, null, false);

            // Each asset's XML is deep-cloned and renamed "left-asset" or "right-asset", then
            // cloned again into the first "temp" node before init.
            AXml leftXml = leftAssetRef.getAsset().xml().cloneMutableDeep();
            leftXml.setNodeName("left-asset");
            AXml rightXml = rightAssetRef.getAsset().xml().cloneMutableDeep();
            rightXml.setNodeName("right-asset");
            xmlEditor.getSlot("temp")[0].appendChild(leftXml.cloneMutableDeep());
            xmlEditor.getSlot("temp")[0].appendChild(rightXml.cloneMutableDeep());

            xmlEditor.init();
            xmlEditor.setAppWindow(appWindow);
            return xmlEditor;
        } catch (XMLEditorException e) {
            // The checked editor exception becomes unchecked, so the constructor declares none.
            throw new RuntimeException(e);
        }
    }

    XMLEditorListener contentChangeListener = new AbstractXMLEditorListener() {

        public void contentChanged(XMLWidget widget, String sourceKey) {
            // The selected ids come from the widget's first source XML.
            changeContentXml(widget.getSourceXmls()[0].getAttrLong("selected-left"), widget.getSourceXmls()[0].getAttrLong("selected-right"));
        }

    };

    private void rebuildWithListeners() {
        // Rebuild xmlEditor
        xmlEditor.rebuildAll();
    }

    /**
     * Removes the content listener added in the constructor.
     */
    protected void cleanupOnClose() {
        if (xmlEditor != null) {
            xmlEditor.removeListener(contentChangeListener);
        }
    }

}
