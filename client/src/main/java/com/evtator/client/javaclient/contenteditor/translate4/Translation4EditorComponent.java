/*
 * Shows the parent asset of a translation variant read-only, rendered by the parent's own content
 * type. init resolves the parent through the VARIANT relation and sets the context's readOnly,
 * newAsset and assetRef local properties to describe it. It then loads the parent's input-form
 * template to pick a ContentType, sets that up with a minimal StructureEditorContext, and adds the
 * resulting editing component or a localized placeholder label. Instance preferences are kept
 * under the content type's id, and save is empty.
 */
package com.evtator.client.javaclient.contenteditor.translate4;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorComponentInterface;
import com.evtator.client.javaclient.contenteditor.ContentType;
import com.evtator.client.javaclient.contenteditor.EditingComponent;
import com.evtator.client.javaclient.contenteditor.XmlEditorEditingComponent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Read-only editor component for Translate4 content type, showing the parent asset of a variant.
 */
public class Translation4EditorComponent extends AbstractDockableComponent implements ContentEditorComponentInterface 
{
    private JLabel title;
    private JPanel seperator;

    /**
     * This field and contentType are assigned only in init, and savePreferences dereferences both,
     * so init must complete first.
     */
    private EditingComponent editingComponent;
    private ContentType contentType;

    /**
     * @see AbstractDockableComponent
     */
    public Translation4EditorComponent()
    {
        super(new JPanel(new BorderLayout()));
    }
    
    /**
     * @see AbstractDockableComponent#init(ComponentContext)
     */
    @Override
    public void init( ComponentContext context ) throws Exception
    {
        super.init(context);

        // Must hold a variant asset that has a VARIANT parent; a null value or a missing parent
        // fails at the next line.
        AssetRef ar = (AssetRef)context.getProperty("assetRef", null);

        // Resolves the first VARIANT parent synchronously through the client asset cache.
        AssetRef parentAssetRef = ClientAssetCache.getInstance().getSync( new AssetCacheKey( ar.struct().getParentAssetRelIter( AssetTyping.AssetRelType.VARIANT).first().getParentAsset()));

        // Set before the content type and editing component are built, so the context now reports
        // a read-only existing asset, and assetRef names the parent instead of the variant.
        context.setLocalProperty( "readOnly", true);
        context.setLocalProperty("newAsset", false);
        context.setLocalProperty("assetRef", parentAssetRef);

        AssetRef inputFormAssetRef = ContentEditorUtil.loadStructureTemplateAsset( parentAssetRef, AssetUtil.getInputFormProductionFlags(),
        		true, logger);
        // The content type is chosen from the template asset, not from the parent asset itself.
        contentType = ContentEditorAssetApplication.getContentType( inputFormAssetRef);

        // The content type gets this minimal context bound to the parent, not a full editor
        // context.
        StructureEditorContext context2 = new StructureEditorContextImpl( parentAssetRef);

        contentType.setup( context2, parentAssetRef, inputFormAssetRef, true, null, null);

        // Uses the same per-content-type subtree that savePreferences writes, so a stored scale is
        // found here on the next init.
        AXml prefXml = context.getInstancePreferences().create( contentType.getId());

        editingComponent = contentType.createEditingComponent( this, prefXml);
        JComponent swingComponent = editingComponent.getSwingComponent();

        // Some editing components have no Swing view; for those a localized label is shown in its
        // place.
        if(swingComponent == null)
        {
            getComponent().add( new JLabel( ApplicationSession.getSession().getLocalizedString( "content-editor-no-component")));
        }
        else
        {
            getComponent().add( swingComponent);
        }
    }

    /**
     * Minimal context fixed to one asset: it never reports itself disposed, and its cut, copy,
     * paste and focus hooks do nothing.
     */
    private final static class StructureEditorContextImpl implements StructureEditorContext
    {

        private final AssetRef contentAssetRef;

        StructureEditorContextImpl( AssetRef contentAssetRef)
        {
            this.contentAssetRef = contentAssetRef;
        }

        @Override
        public long getContentAssetId()
        {
            return contentAssetRef.getId();
        }

        @Override
        public boolean isDisposed()
        {
            return false;
        }

        @Override
        public String toString()
        {
            // The identity hash tells apart several contexts that show the same asset id.
            return "StructuredTextEditor[#" + System.identityHashCode( this) + ", asset " + contentAssetRef.getId() + "]";
        }

        @Override
        public AssetRef getAssetRef()
        {
            return contentAssetRef;
        }

        public void registerCutAction( StructureEditPane.StructureEditorAction sea) {}

        public void registerCopyAction( StructureEditPane.StructureEditorAction sea) {}

        public void registerPasteAction( StructureEditPane.StructureEditorAction sea) {}

        public void gainFocus() {}
    }

    @Override
    public void savePreferences( AXml commonPrefXml, AXml instancePrefXml)
    {
        AXml prefXml = instancePrefXml.create( contentType.getId());
        // Only non-XML editing components store a scale, written as the editor-scale attribute
        // with 1 as the fallback.
        if( !( editingComponent instanceof XmlEditorEditingComponent))
        {
            prefXml.put( "@editor-scale", editingComponent.getScaleOption().getValue( 1f));
        }

        // The super call comes after this component's own entries have been written into the
        // instance preferences.
        super.savePreferences( commonPrefXml, instancePrefXml);
    }


    @Override
    public void save()
    {
        // does nothing here
    }

}
