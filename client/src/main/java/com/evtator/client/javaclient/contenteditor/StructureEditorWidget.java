package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetImportHandler;
import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.javaclient.incopyeditor.EditPaneDropContainer;
import com.evtator.client.javaclient.incopyeditor.FileImportHandler;
import com.evtator.client.javaclient.xmleditor.XMLEditorProperties;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.DefaultStructureEditorContext;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorBuilder2;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.util.ErrorDialogMessageHandler;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.TextWidget;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventManager;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.xml.sax.InputSource;

public class StructureEditorWidget extends XMLWidget implements FocusListener, TextWidget {

    private static final Font DEFAULT_FONT = new JTextArea().getFont();
    private static final class StructureEditorMap extends HashMap<Object, StructureEditor> implements Disposable {
        @Override
        public void dispose() {
            for (StructureEditor structureEditorEnv : this.values()) {
                structureEditorEnv.dispose();
            }
            this.clear();}
    }

    public static final Key<Map<String, AXml>> STRUCTURE_EDITOR_TEMPLATE_MAP = Key.create("STRUCTURE_EDITOR_TEMPLATE_MAP");
    public static final Key<Map<String, StructureEditorBuilder2>> STRUCTURE_EDITOR_BUILDER_MAP = Key.create("STRUCTURE_EDITOR_BUILDER_MAP");

    private static final StringBuilder errorMessageStringBuilder = new StringBuilder();

    private final String sourceKey;
    private AXml currentNode;
    private StructureEditor structureEditor;
    private Color stdEditPaneBackground;

    private String spellCheckLanguage;
    private final boolean spellCheckEnabled;
    private DocumentListener documentListener;
    private boolean documentChanged;

    private final boolean showTopToolbar;
    private final boolean showBottomToolbar;

    public StructureEditorWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("structureeditor", widgetXml, xmlEditor, dialogPart, model, false);

        this.sourceKey = this.model.getSourceKey();

        this.showTopToolbar = widgetXml.getAttrBoolean("show-top-toolbar", true);
        this.showBottomToolbar = widgetXml.getAttrBoolean("show-bottom-toolbar", true);
        this.spellCheckEnabled = XMLEditor.getBooleanAttr(widgetXml, "spell-check-enabled", true);
        if (this.spellCheckEnabled) {
            this.spellCheckLanguage = widgetXml.getAttr("spell-check-language");
            // spell-check-language can be locale or db-locale: convert a locale into a db-locale if set
            if (this.spellCheckLanguage != null) {
                CachedTable<LanguageDef> table = ApplicationSession.getSession().getCachedTables().getTable(LanguageDef.class);
                Iterable<LanguageDef> records = table.getRecords();
                for (LanguageDef ld : records) {
                    if (ld.getSpellcheckLocale().equals(this.spellCheckLanguage)) {
                        this.spellCheckLanguage = ld.getDbLocale();
                        break;
                    }
                }
            }
        }
    }

    private StructureEditorBuilder2 tryLoadTemplate() {
        AXml templateXml = this.widgetXml.find("template");

        StructureEditorBuilder2 builder = new StructureEditorBuilder2("text/xml", new ErrorDialogMessageHandler(null));

        // template inline?
        String url = null;
        String key = null;
        if (templateXml == null) {
            // get resource key
            key = this.widgetXml.getAttr("dtd-resource-key");
            if (key == null) {
                logger.warning("Neither template node nor attribute dtd-resource-key given.");
                return null;
            }

            // try to load resource from server
            url = "evtator:///service/assets/asset;evtator:resource-key=" + key + "/storage/master/file";
            try {
                Map<String, AXml> templateMap = xmlEditor.getProperty(STRUCTURE_EDITOR_TEMPLATE_MAP);
                if (templateMap == null) {
                    templateMap = new HashMap<String, AXml>();
                    xmlEditor.putProperty(STRUCTURE_EDITOR_TEMPLATE_MAP, templateMap);
                } else {
                    templateXml = templateMap.get(key);
                }

                if (templateXml != null) {
                    // cache of downloaded template found
                    templateXml = templateXml.cloneMutableDeep();
                }
                else {
                    final AtomicReference<Object> resultRef = new AtomicReference<Object>();
                    final StructureEditorBuilder2 finalBuilder = builder;
                    final String finalUrl = url;
                    RMIClientConnection.Consumer consumer = new RMIClientConnection.Consumer() {
                        @Override
                        public void read(Map<String, String> headerFields, InputStream in) throws IOException {
                            try {
                                BufferedInputStream inputStream = new BufferedInputStream(in);
                                String mimetype = headerFields.get("Content-Type");
                                if (mimetype == null) {
                                    mimetype = URLConnection.guessContentTypeFromStream(inputStream);
                                }
                                if (mimetype != null && mimetype.equals("application/zip")) {
                                    resultRef.set(tryLoadTemplateFromZip(finalBuilder, finalUrl, inputStream));
                                } else {
                                    ElementTreeNode resourceTemplateNode = null;
                                    inputStream.mark(Integer.MAX_VALUE);
                                    try {
                                        resourceTemplateNode = ElementTreeNode.read(new InputSource(inputStream));
                                    } catch (Exception ex) {
                                        inputStream.reset();

                                        // maybe the inputstream is a zip archive
                                        resultRef.set(tryLoadTemplateFromZip(finalBuilder, finalUrl, inputStream));
                                    }
                                    if (resourceTemplateNode != null) {
                                        ElementTreeUtil.localize(resourceTemplateNode);
                                        resultRef.set(CXmlContentConversion.createCXml(resourceTemplateNode));
                                    }
                                }
                            } catch (IOException ex) {
                                throw ex;
                            } catch (Exception ex) {
                                throw new IOException(ex);
                            } finally {
                                in.close();
                            }
                        }
                    };
                    ApplicationSession.getSession().getRMIConnection().getResourceAsStream(consumer, url);

                    Object result = resultRef.get();
                    if (result instanceof StructureEditorBuilder2) {
                        return (StructureEditorBuilder2) result;
                    } else if (result instanceof AXml) {
                        templateXml = (AXml) result;
                    }

                    if (templateXml != null) {
                        // save cacheable instance of downloaded template
                        templateMap.put(key, templateXml.cloneMutableDeep());
                    }

                }
            } catch (Exception ex) {
                logger.severe("error by loading of resource with url=" + url);
                return null;
            }
        }

        boolean internalModelDependsOnlyOnResourceKey = false;

        // get param-slot with inputform definitions
        String slotName = this.widgetXml.getAttr("template-slot");
        if (slotName == null) {
            slotName = "inputform";
        }
        AXml inputSlot[] = xmlEditor.getSlot(slotName);
        // overwrite template with inputform, if given
        if (inputSlot != null && inputSlot.length > 0) {
            if (templateXml == null) {
                templateXml = inputSlot[0];
            }
            else {
                AXml inputFormTemplate = inputSlot[0].cloneDeep();
                for (final AXml newChild : templateXml.findAll()) {
                    final String name = newChild.getNodeName();
                    // remove old definition with given element name and add new definition with same element name
                    if (inputFormTemplate.find(name) != null) {
                        // old definition with given name found - remove old node
                        inputFormTemplate.remove(name);
                    }
                    // append new node
                    inputFormTemplate.appendChild(newChild.cloneDeep());
                }
                templateXml = inputFormTemplate;
            }
        } else if (key != null) {
            // widget is not value dependent
            internalModelDependsOnlyOnResourceKey = true;
        }

        if (templateXml != null) {
            // load form defs from templateXml into structureEditorBuilder2
            try {
                if (internalModelDependsOnlyOnResourceKey) {
                    Map<String, StructureEditorBuilder2> builderMap = xmlEditor.getProperty(STRUCTURE_EDITOR_BUILDER_MAP);
                    if (builderMap == null) {
                        builderMap = new HashMap<String, StructureEditorBuilder2>();
                        xmlEditor.putProperty(STRUCTURE_EDITOR_BUILDER_MAP, builderMap);
                    }
                    StructureEditorBuilder2 savedBuilder = builderMap.get(key);
                    if (savedBuilder == null) {
                        builder.loadTemplate(CXmlContentConversion.getCXmlElementTreeNode(templateXml));
                        builderMap.put(key, builder.clone());
                    }
                    else {
                        builder = savedBuilder.clone();
                    }
                }
                else {
                    builder.loadTemplate(CXmlContentConversion.getCXmlElementTreeNode(templateXml));
                }

                return builder;
            } catch (Exception ex) {
                reportErrors(ex.getMessage());
                return builder;
            }
        } else {
            return null;
        }
    }


    private static void reportErrors(final String message) {
        // collect template errors and show them together in one delayed error dialog
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (errorMessageStringBuilder) {// if empty, prepare for fire event again (events may occur asynchronously)
                    if (errorMessageStringBuilder.length() == 0) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    // ignore
                                }
                                synchronized (errorMessageStringBuilder) {
                                    if (errorMessageStringBuilder.length() != 0) {
                                        DialogFactory.showErrorDialog("Template Error", errorMessageStringBuilder.toString(), null);
                                        errorMessageStringBuilder.delete(0, Integer.MAX_VALUE); // this clears the contents of the StringBuilder
                                    }
                                }
                            }
                        });
                    }
                    errorMessageStringBuilder.append(message);
                }
            }
        });
    }

    private StructureEditorBuilder2 tryLoadTemplateFromZip(StructureEditorBuilder2 builder, String url, InputStream inputStream) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry firstZipEntry = zipInputStream.getNextEntry();
        if (firstZipEntry != null) {
            String contentRootName = null;
            AXml content = this.getContentXml();
            if (content != null) {
                contentRootName = content.getNodeName();
            }
            builder.loadTemplate(firstZipEntry, zipInputStream, url, contentRootName);
            return builder;
        } else {
            return null;
        }
    }

    @Override
    protected LabelAlign getDefaultLabelAlign() {
        return LabelAlign.LEFT_TOP;
    }

    @Override
    public boolean isReadonly() {
        return widgetXml.getAttrBoolean("readonly", super.isReadonly());
    }

    @Override
    protected void createComponents() {
        if (xmlEditor.isHeadless()) {
            return;
        }

        StructureEditorContextResolver contextResolver = xmlEditor.getProperty(StructureEditorContextResolver.KEY_CONTEXT_RESOLVER);
        StructureEditorContext context;
        if (contextResolver == null) {
            logger.warning("No StructureEditorContextResolver registered in XMLEditor for widget " + this);
            context = new DefaultStructureEditorContext();
        }
        else {
            context = contextResolver.getContext(this);
            Check.notNull(context, "StructureEditorContextResolver returned no context for widget {0}", this);
        }

        if (constr.prefSize.width < 0) {
            constr.prefSize.width = 400;
        }
        if (constr.prefSize.height < 0) {
            constr.prefSize.height = 300;
        }

        Map<Object, StructureEditor> structureEditorMap = xmlEditor.getProperty(XMLEditorProperties
            .PROPERTY_STRUCTURE_EDITOR_MAP);
        if (structureEditorMap == null) {
            structureEditorMap = new StructureEditorMap();
            xmlEditor.putProperty(XMLEditorProperties.PROPERTY_STRUCTURE_EDITOR_MAP, structureEditorMap);
        }

        WidgetIdentifier identifier = this.createWidgetIdentifier();
        if ((structureEditor = structureEditorMap.get(identifier)) == null || structureEditor.isUsed()) {
            // no existing structure editor saved (for this document), or already used by another widget

            // load template
            StructureEditorBuilder2 builder = tryLoadTemplate();
            if (builder == null) {// in case of templ can't be loaded: use empty template
                logger.warning("Template could not be loaded.");
                builder = new StructureEditorBuilder2("text/xml", new ErrorDialogMessageHandler(null));
            }

            final ElementTreeNode prefsNode;
            final UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
            final AXml prefsXml = prefs.getXml().find("content-editor");
            prefsNode = CXmlContentConversion.getCXmlElementTreeNode(prefsXml);

            // register custom handlers
            TransformationDefs transformationDefs = xmlEditor.getProperty(XMLEditorProperties.PROPERTY_TRANSFORMATION_DEFS);
            final ChildAssetRelUpdater childAssetRelUpdater = xmlEditor.getProperty(XMLEditorProperties.CHILD_REL_UPDATER);
            final CustomContentHandler[] contentHandlers = ContentEditorAssetApplication.createContentHandlers(transformationDefs, childAssetRelUpdater, prefsNode);
            if (contentHandlers != null) {
                for (CustomContentHandler contentHandler : contentHandlers) {
                    builder.registerCustomComponentHandler(contentHandler);
                }
            }

            structureEditor = new StructureEditor(context, this.isReadonly());
            // initialize content
            ElementContentProvider initialContent = CXmlContentConversion.getCXmlElementContentProvider(this.getContentXml());
            structureEditor.setModel(builder.createStructureModel(initialContent, null, prefsNode));
            structureEditor.setToolbarVisible(this.showTopToolbar);
            structureEditor.setBottomPanelVisible(this.showBottomToolbar);
            structureEditor.setFlexHeight(constr.weightY > 0);


            AssetRef assetRef = null;
            if (childAssetRelUpdater != null) {
                structureEditor.getEditPane().addImportHandler(new AssetImportHandler(childAssetRelUpdater.getAssetRef(), transformationDefs));
                structureEditor.getEditPane().addImportHandler(new FileImportHandler(childAssetRelUpdater.getAssetRef(), transformationDefs));
                assetRef = childAssetRelUpdater.getAssetRef();
            } else {
                Object contentAsset = context.getAssetRef();
                if (contentAsset instanceof AssetRef) {
                    AssetRef contentAssetRef = (AssetRef) contentAsset;
                    structureEditor.getEditPane().addImportHandler(new AssetImportHandler(contentAssetRef, transformationDefs));
                    structureEditor.getEditPane().addImportHandler(new FileImportHandler(contentAssetRef, transformationDefs));
                    assetRef = contentAssetRef;
                }
            }

            if (this.spellCheckEnabled) {
                if (this.spellCheckLanguage != null) {
                    this.initSpellChecking();
                } else if (assetRef != null) {
                    this.initSpellChecking(assetRef.getAsset().getLanguage());
                }
            }

            DnDUtil.setDropContainer(structureEditor.getEditPane(), new EditPaneDropContainer(structureEditor.getEditPane()));

            structureEditorMap.put(identifier, structureEditor);

            structureEditor.setUsed(true);
            structureEditor.addDisposeHandler(new StructureEditor.DisposeHandler() {
				@Override
				public void dispose() {
					if (contentHandlers != null) {
		                for (CustomContentHandler contentHandler : contentHandlers) {
		                    contentHandler.dispose();
		                }
		            }
				}
			});
        }
        else {
            // there is an existing structure editor to be used
            structureEditor.reuse(context);
        }

        structureEditor.setUsed(true);
        this.component = structureEditor;
        this.widgetComponent = structureEditor;

        applyColorStyles(structureEditor);
        applyFontStyle(structureEditor);
        applyBorderStyles(structureEditor);

        this.stdEditPaneBackground = structureEditor.getEditPane().getBackground();
        structureEditor.getEditPane().addFocusListener(this);

        //
        // add listener to detect changes in the structure-editor document
        //
        this.documentListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) { /* only attribute sets / changes -> ignore */ }
            @Override
            public void insertUpdate(DocumentEvent e) { changed(); }
            @Override
            public void removeUpdate(DocumentEvent e) { changed(); }
            private void changed() {
                if (!isContentUpdateActive()) {
                    // remember the change for a later flush
                    documentChanged = true;
                    return;
                }

                if (!model.getSourceValue().hasValidContent()) {
                    // model flagged as invalid: flag it as valid and changed again
                    model.getSourceValue().setValid(true);
                    model.getSourceValue().setStateChanged(true);
                    renderStateOfWidgetAndLabel();
                }
            }
        };
        structureEditor.getStructuredDocument().addDocumentListener(documentListener);

    }

    private void initSpellChecking() {
        this.initSpellChecking(this.spellCheckLanguage);
    }

    @Override
    public void destroy(boolean removeFromTree) {
        if (structureEditor != null) {
            // flush content when
            // widget gets destroyed but is currently focused
            if (this.documentChanged) {
                this.flushContentIntoModel(false);
            }
            structureEditor.setUsed(false);
            structureEditor.getEditPane().removeFocusListener(this);
            structureEditor.getStructuredDocument().removeDocumentListener(this.documentListener);
        }
        currentNode = null;
        super.destroy(removeFromTree);
    }

    @Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates) {
        super.renderWidgetState(value, false);

        boolean widgetEnabled = !value.isDeletedObject();
        StructureEditPane editPane = structureEditor.getEditPane();
        if (widgetEnabled != editPane.isEnabled()) {
            editPane.setEnabled(widgetEnabled);
        }
        editPane.setEditable(!this.isReadonly());

        if (!this.model.getSourceValue().hasValidContent()) {
            editPane.setBackground(xmlEditor.getInvalidColor());
        }
        else {
            editPane.setBackground(stdEditPaneBackground);
        }
    }

    @Override
    protected void updateContent(boolean force) {
        if (xmlEditor.isHeadless()) {
            return;
        }
        if (this.documentChanged) {
            // if editing has begun already you must not update the content
            return;
        }
        boolean validStructure = this.checkStructureContent();
        if (!validStructure) {
            return;
        }

        AXml sourceRootNode = this.getContentXml();
        if (sourceRootNode != null) {
            sourceRootNode = sourceRootNode.cloneMutableDeep();
            DXml.removeFlagsRecursive(sourceRootNode);
            ElementContentProvider contentProvider = CXmlContentConversion.getCXmlElementContentProvider(sourceRootNode);

            ElementContentNode content = ElementContentNode.create(contentProvider).normalize();
            ElementContentNode currentContent = StructuredDocumentUtil.getElementContent(structureEditor.getStructuredDocument()).normalize();

            if (!content.isEqualContent(currentContent)) {
                // block the document listener (flag contentUpdateActive set to false)
                // while replacing the old content by the new one
                contentUpdateActive = false;
                structureEditor.getStructuredDocument().getController().setContent(contentProvider, false);
                structureEditor.getEditPane().select(0, 0);
                contentUpdateActive = true;
            }
            else {
                logger.info("updateContent: same content detected");
            }
        }
        this.documentChanged = false;
    }

    @Override
    protected boolean isValidValue(Value value) {
        try {
            boolean valid = this.checkStructureContent();
            return valid;
        } catch (Exception ex) {
            // silent by exceptions - otherwise the
            // information that change in currentDocument was detected will not be flushed
            logger.warning("Error during validation check: " + ex);
            ex.printStackTrace();
            return true;
        }
    }

    @Override
    protected void stopEditing() {
        flushContentIntoModel(true);
    }

    @Override
    protected boolean forceUpdateContentWhenSourceChanges() {
        return false;
    }

    private void flushContentIntoModel(boolean renderStateOfWidgetAndLabel) {
        if (xmlEditor.isHeadless()) {
            return;
        }

        if (isReadonly() || !this.structureEditor.getEditPane().isEnabled()) {
            return;
        }

        // set sourceValue of model
        this.documentChanged = false;
        WidgetModel.SlotContext context = this.model.setSlotContext();
        xmlEditor.startModelUpdate();
        try {
            structureEditor.commitChanges();
            StructuredDocument structuredDocument = structureEditor.getStructuredDocument();
            AXml rootNode = CXmlContentConversion.createCXml(structuredDocument, structuredDocument.getRootNode());
            setSourceRootNode(rootNode);
            this.model.getSourceValue().setStateChanged(true);
            this.model.getSourceValue().setValid(true);
        }
        finally {
            xmlEditor.endModelUpdate();
            this.model.restoreSlotContext(context);
        }

        // render new state
        if (renderStateOfWidgetAndLabel) {
            this.renderStateOfWidgetAndLabel();
        }
    }

    private void initSpellChecking(String asset) {
        // may create null if no spelllocale set for asset
        SpellCheckingService service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(asset);
        if (service != null) {
            structureEditor.getEditPane().install(new SpellCheckingTextEditorService(structureEditor.getEditPane(), service, asset));
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (!this.isDestroyed()) {
            this.changeFocus(this, e);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (this.editingStarted && !contentUpdateActive && !this.isDestroyed()) {
            this.flushContentIntoModel(true);
        }
    }

    private AXml getContentXml() {
        AXml[] sourceXmls = this.model.getSourceXmls();
        if (sourceXmls != null && sourceXmls.length == 1) {
            AXml sourceXml = sourceXmls[0];
            AXml contentXml = sourceXml.create(sourceKey);
            return contentXml;
        } else {
            return null;
        }
    }

    private void setSourceRootNode (AXml xml) {
        AXml contentXml = this.getContentXml();

        if (xml.getNodeName().equals(contentXml.getNodeName())) {
            AXml parentNode = contentXml.getParentNode();
            if (parentNode != null && parentNode.getNodeType() == 6 && !"".equals(sourceKey)) {
                contentXml.replace(xml);
                CXmlEventManager.fireElementContentModified(xml);
            }
            else {
                // we have to find node components in which the document is
                // stored to replace it.
                boolean found = false;
                for(AXml[] xmls: xmlEditor.getSlots().values()) {
                    if (xmls.length == 1 && contentXml == xmls[0]) {
                        if (DXml.isDXml(contentXml) && !DXml.isDXml(xml)) {
                            if (DXml.isTransactional(contentXml)) {
                                DXml.attachDXmlTransactional(xml);
                            }
                            else {
                                DXml.attachDXml(xml);
                            }
                            if ("".equals(sourceKey) && currentNode != null) {
                                currentNode.removeAttributes();
                                for(Node attrNode = xml.getFirstAttrNode(); attrNode != null; attrNode = attrNode.getNextSibling()) {
                                    String attrName = attrNode.getNodeName();
                                    currentNode.setDataAttr(attrName, attrNode.getNodeValueObject());
                                }
                                AXml child = xml.getFirstChild();
                                boolean isElementContentModified = currentNode.getFirstChild() != null || child != null;
                                currentNode.removeAllChildNodes();
                                while(child != null) {
                                    AXml nextChild = child.getNextSibling();
                                    child.remove();
                                    currentNode.appendChild(child);
                                    child = nextChild;
                                }
                                if (isElementContentModified) {
                                    CXmlEventManager.fireElementContentModified(currentNode);
                                }
                            }
                        }
                        xmls[0] = currentNode;
                        found = true;
                    }
                }
                if (!found) {
                    throw new IllegalStateException("Cannot replace root node of content document (document not found in any slot)");
                }
            }
        }
        else {
            // if structureEditorEnv was initialized without template xml and asset xml is empty
            // rewrite <document>-root node
            String rootName = this.structureEditor.getModel().getEditDef().getRootElementName();
            AXml rootNode = contentXml.create(rootName);
            rootNode.replace(xml);
        }
    }

    @Override
    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    @Override
    public JTextComponent getTextComponent() {
        return structureEditor.getEditPane();
    }

    public StructureEditor getStructureEditor() {
        return structureEditor;
    }

    /**
     * Checks the currently edited structured document against its structure model.
     * @return true: no illegal content detected
     */
    public boolean checkStructureContent () {
        StructureModel structureModel = structureEditor.getModel();
        return ValidateManager.isValid(structureModel.getStructuredDocument().getRootNode(), structureModel);
    }

    /**
     * Returns the identifier of this widget to find the structure editor or create and add a new one to attached master model.
     * @return the identifier of this widget to find the structure editor or create and add a new one to attached master model.
     */
    private WidgetIdentifier createWidgetIdentifier() {
        AXml contentXml = this.getContentXml();
        if ("".equals(sourceKey)) {
            // the content node itself is shown: remember it as current node
            currentNode = contentXml;
            return new WidgetIdentifier(contentXml, contentXml.getNodeName());
        }
        else {
            // identify by the parent node of the content
            return new WidgetIdentifier(contentXml.getParentNode(), contentXml.getNodeName());
        }
    }

    /**
     * Internal identifier class for structure editors.
     */
    private static class WidgetIdentifier {
        public final AXml contentParentXml;
        public final String contentElementName;

        /**
         * Create a new master widget identifier with the given parameter.
         * @param contentParentXml the parent node of xml show by the widget.
         * @param contentElementName the element name of the master widget's node.
         */
        public WidgetIdentifier(AXml contentParentXml, String contentElementName) {
            this.contentParentXml = contentParentXml;
            this.contentElementName = contentElementName;
        }

        @Override
        public int hashCode() {
            return MiscUtil.hashCode(contentParentXml, contentElementName);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof WidgetIdentifier) {
                WidgetIdentifier other = (WidgetIdentifier) obj;
                return other.contentParentXml == this.contentParentXml &&
                    MiscUtil.isEqual(other.contentElementName, this.contentElementName);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Gets the actual statistics information from the model.
     *
     * @return the actual statistics information.
     */
    public StatisticsInfo getStatisticInfo() {
        if (structureEditor != null && structureEditor.getModel() != null) {
            return structureEditor.getModel().createStatisticsInfo();
        }
        else {
            return null;
        }
    }

}
