/*
 * Adapts a structure model to the content editor type interface. getContentForExport can validate
 * first, then wraps the document's element content in a "root" node that carries word and
 * character counts, optional DTD reference attributes and an asset-relations child listing the
 * child assets. isChanged reads the model's undo/redo buffer, and handleCommit resets that same
 * buffer, so the two share that state.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;

import java.util.List;

public class StructureEditorType implements ContentEditorType {

    public static final String MIMETYPE_XML = "text/xml";

    private StructureEditorContext context;
    private StructureModel structureModel;

    public StructureEditorType(StructureEditorContext context, StructureModel structureModel) {
        this.context = context;
        this.structureModel = structureModel;
    }

    @Override
    public String getID() {
        return "structure";
    }

    @Override
    public String getMimetypeName() {
        return MIMETYPE_XML;
    }

    public StructureModel getStructureModel() {
        return structureModel;
    }

    @Override
    public boolean isChanged() {
        // Change state is not kept here; it comes entirely from the model's undo/redo buffer.
        return structureModel.getUndoRedoBuffer().isChanged();
    }

    @Override
    public ElementTreeNode getContentForExport(boolean checkContentIsValid) throws ContentNotValidException {
        return getContentForExport(structureModel, checkContentIsValid);
    }

    /**
     * The result is a root branch node whose first child is the content tree and whose second is
     * the asset-relations node, in the order of the addChild calls below.
     */
    public static ElementTreeNode getContentForExport(StructureModel structureModel, boolean checkContentIsValid) throws ContentNotValidException {
        // When validation is requested and fails, ContentNotValidException is thrown before any
        // tree is built; with false, content is exported without this check.
        if (checkContentIsValid) {
            if (!ValidateManager.isValid(structureModel.getStructuredDocument().getRootNode(), structureModel)) {
                throw new ContentNotValidException();
            }
        }

        ElementContentNode elementContent = StructuredDocumentUtil.getElementContent(structureModel.getStructuredDocument());
        ElementTreeNode contentNode = Util.buildElementTree(elementContent);

        ElementTreeNode documentNode = ElementTreeNode.createBranchNode("root");

        StatisticsInfo si = structureModel.createStatisticsInfo();
        documentNode.setAttr("word_count", String.valueOf(si.getWordCount()));
        documentNode.setAttr("char_count", String.valueOf(si.getCharCount()));

        // set DTD reference attributes, unless the edit definition says to omit the DTD declaration
        DTDRef dtdRef = structureModel.getEditDef().getDTDRef();
        // With no option set the default FALSE applies, so DTD attributes are written unless the
        // edit definition sets the omit option to true.
        Boolean omitDTDDeclOnWrite = structureModel.getEditDef().getOption(StructureEditDef.OPTION_KEY_OMIT_DTD_DECL_ON_WRITE, Boolean.FALSE);
        // Both attributes come from the same DTDRef and are set together; with a null dtdRef
        // neither is written.
        if (dtdRef != null && !omitDTDDeclOnWrite) {
            documentNode.setAttr("dtd-publicid", dtdRef.publicID);
            documentNode.setAttr("dtd-systemid", dtdRef.systemID);
        }

        documentNode.addChild(contentNode);

        // The child asset infos are gathered from the model in the same way getChildAssetInfos
        // gathers them.
        ElementTreeNode assetRelsNode = AssetRelSupport.createAssetRelsInfo(AssetRelSupport.getChildAssetInfos(structureModel));
        documentNode.addChild(assetRelsNode);

        return documentNode;
    }

    @Override
    public void handleCommit() {
        // After this reset, isChanged reflects only edits made since the commit.
        structureModel.getUndoRedoBuffer().reset();
    }

    @Override
    public StructureEditorComponent createEditorComponent(boolean readOnly, String assetLanguage) {
        // Each call builds a new component over the context and model held by this instance.
        return new StructureEditorComponent(context, structureModel, readOnly, assetLanguage);
    }

    @Override
    public List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos() {
        return AssetRelSupport.getChildAssetInfos(structureModel);
    }

    @Override
    public String getAppName() {
        return Resources.getLocalizedString("contenteditor-app-name");
    }
}
