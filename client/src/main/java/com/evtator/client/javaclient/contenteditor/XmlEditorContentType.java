/*
 * Content type for the form-based XML editor. setup stores the editing parameters, loads the
 * editor definition from the input form asset and loads the content from the asset.
 * createEditingComponent later builds an XmlEditorEditingComponent from those fields. When the
 * asset has no content, an empty root element is created, named by the definition.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class XmlEditorContentType implements ContentType {
    private StructureEditorContext context;
    private AssetRef assetRef;
    private boolean readOnly;
    private TransformationDefs transformationDefs;
    private ChildAssetRelUpdater childAssetRelUpdater;

    private AXml editorDef;
    private AXml content;

    protected final static transient Logger logger = Logger.getLogger(XmlEditorContentType.class.getName());

    @Override
    public String getId() {
        return "form-based-editor";
    }

    @Override
    public EditingComponent createEditingComponent(ContentEditorComponentInterface component, AXml pref) {
        // editorDef and content are passed to init exactly as setup left them, which is null for
        // both after a parse error.
        XmlEditorEditingComponent xmlEditorEditingComponent = new XmlEditorEditingComponent(
                context, assetRef, readOnly, transformationDefs, childAssetRelUpdater);
        xmlEditorEditingComponent.init(editorDef, content, component);
        return xmlEditorEditingComponent;
    }

    @Override
    public void setup(StructureEditorContext context, AssetRef assetRef, AssetRef inputFormAssetRef, boolean readonly,
            TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdater) {

        this.context = context;
        this.assetRef = assetRef;
        this.readOnly = readonly;
        this.transformationDefs = transformationDefs;
        this.childAssetRelUpdater = childAssetRelUpdater;

        try {
            editorDef = ContentEditorUtil.loadEditorDef(inputFormAssetRef);
            content = ContentEditorUtil.loadContent(assetRef);

            // The root element name is read from the name attribute of the definition's
            // root-element and may be null.
            String rootElementName = editorDef.get("root-element@name");
            if (content == null) {
                // The root element falls back to "content" only when the definition names no root
                // element.
                if (rootElementName == null) {
                    rootElementName = "content";
                }
                content = AXml.createElement(rootElementName);
            } else {
                String nodeName = content.getNodeName();
                // A mismatch is only logged, and the loaded content is kept as it is. If the
                // definition names no root, equals gets null, returns false, and the warning
                // reports the name as null.
                if (!nodeName.equals(rootElementName)) {
                    logger.log(Level.WARNING, "Input form not conform to content. Root element name '" + rootElementName
                            + "' is not the same as the element name of the content '" + nodeName + "'. ");
                }
            }
        } catch (SAXException e) {
            // parse errors are logged and leave no editor definition or content
            logger.log(Level.SEVERE, "Could not parse editor definition or content", e);
            // Both fields are cleared even when only the content failed to parse, so a definition
            // that was loaded successfully is discarded too.
            editorDef = null;
            content = null;
        } catch (Exception e) {
            // Other failures are only printed. Fields assigned before the failure keep their new
            // values, and the rest keep whatever they held before this call.
            e.printStackTrace();
        }
    }
}
