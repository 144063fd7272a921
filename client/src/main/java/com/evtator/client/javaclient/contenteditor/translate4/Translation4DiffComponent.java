/*
 * Shows a text diff between the current version of a variant's parent asset and another version
 * chosen from that asset's history. init starts a background thread that resolves the parent,
 * queries its versions newest first, removes the current version, and loads the text previews of
 * the selected and current versions. The thread then builds content XML with preview1, preview2,
 * selectedVersion and a versions list, and passes it to an editor from AssetTextDifferWindow. A
 * listener reloads preview1 from the selected version, the editor is added on the event thread,
 * and dispose detaches the listener.
 */
package com.evtator.client.javaclient.contenteditor.translate4;

import com.evtator.client.javaclient.assetdetail.AssetTextDifferWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * This Class is responsible for a Diff-Window comparing different version of the Translation.
 */

public class Translation4DiffComponent extends AbstractDockableComponent
{

    public static final String COMPONENT_KEY = "translation4-version-component";

    /**
     * Passed to AssetTextDifferWindow.createXmlEditor as the definition name of the differ window.
     */
    private static final String DIAGDEF = "translate4-differ-window";

    /**
     * Filled by fillVersion in query order (newest first). After the current version is removed,
     * its head becomes the version selected by default.
     */
    private final LinkedList<Integer> versions = new LinkedList<Integer>();

    /**
     * This field and changeListener are assigned on the worker thread and stay null if that thread
     * fails first.
     */
    private XMLEditor xmlEdit = null;
    
    private XMLEditorListener changeListener = null;

    
    /**
     * @see AbstractDockableComponent
     */
    public Translation4DiffComponent()
    {
        super(new JPanel(new BorderLayout()));
    }
    
    /**
     * @see AbstractDockableComponent#init(ComponentContext)
     */
    @Override
    public void init( final ComponentContext context ) throws Exception
    {
        super.init(context);

        (new Thread(new Runnable() { public void run(){
            // Any failure on the worker thread ends up in an ExceptionDialog with no parent
            // component, and no editor is added.
            try{
                // get the versions of the original-asset         
                AssetRef tAssetRef = (AssetRef)context.getController().getProperty("assetRef");
                // Takes the first VARIANT parent relation, so the asset in the assetRef property
                // must be a variant with at least one parent.
                ParentAssetRel par = tAssetRef.struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).first();
                long mainAssetId = par.getParentAsset();            
                AssetRef mainAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(mainAssetId));
                // Example: a history of 5, 4 and 3 with current version 5 leaves [4, 3] and
                // selects 4. A single-version history keeps [1], so that version is compared with
                // itself.
                fillVersion( mainAssetId );
                
                //no self compare
                if( versions.size()>1)versions.removeFirstOccurrence(mainAssetRef.getVersion());
                
                // prepare the text-previews
                LinkedList<String> firstPreviewList = new LinkedList<String>();
                // Each list only ever holds one entry, read back with get(0).
                LinkedList<String> secondPreviewList = new LinkedList<String>();
                AssetRef oldVersionAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(mainAssetId,versions.peek()));
                
                // A missing text-preview storage item gives an empty side instead of an error;
                // preview1 is the selected older version and preview2 is the current one.
                StorageItem textPreview = oldVersionAssetRef.struct().getStorageItem("text-preview");            
                if(textPreview==null)
                {
                    firstPreviewList.add("");
                }
                else
                {
                    firstPreviewList.add(ApplicationSession.getSession().getRMIConnection().getResource(textPreview).getString());
                }
                
                textPreview = mainAssetRef.struct().getStorageItem("text-preview");            
                if(textPreview==null)
                {
                    secondPreviewList.add("");
                }
                else
                {
                    secondPreviewList.add(ApplicationSession.getSession().getRMIConnection().getResource(textPreview).getString());
                }
                
                // create the xml for the xmlEditor-Window
                AXml contentXml = AXml.createElement("content");
                contentXml.create("preview1").setTextValue(firstPreviewList.get(0));
                contentXml.create("preview2").setTextValue(secondPreviewList.get(0));
                
                // Seeds the selection that the listener later reads back from the widget's source
                // XML.
                contentXml.setAttr("selectedVersion",versions.peek());
                
                // Wrapped in a one-element array because createXmlEditor takes an array of content
                // XMLs.
                AXml[] content = new AXml[] {contentXml}; 
                
                addVersionsToContent( content[0] );
                
                // open xmlEditor-Window
                xmlEdit = AssetTextDifferWindow.createXmlEditor(mainAssetRef, oldVersionAssetRef
                        , ApplicationSession.getSession(), content, 
                        context.getController().getAppWindow(), DIAGDEF);
                
                changeListener = new AbstractXMLEditorListener()
                {
                    
                    @Override
                    public void contentChanged( XMLWidget widget, String sourceKey) 
                    {
                       try
                       {
                            // On any content change, re-reads selectedVersion from the first
                            // source XML and fetches that version of the same parent asset
                            // synchronously.
                            AssetRef oldVersionAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(mainAssetId,widget.getSourceXmls()[0].getAttrInt("selectedVersion")));            
                            String newText = "";
                            StorageItem textPreview = oldVersionAssetRef.struct().getStorageItem("text-preview");            
                            if(textPreview==null)
                            {
                                newText = "";
                            }
                            else
                            {
                                newText = ApplicationSession.getSession().getRMIConnection().getResource(textPreview).getString();
                            }
                            // Only preview1 is replaced; rebuildAll is then needed to redraw the
                            // editor from the changed XML.
                            xmlEdit.getContentXml()[0].find("preview1").setTextValue(newText);
                            xmlEdit.rebuildAll();
                       }
                       catch(Exception e)
                       {
                           // Errors here are only logged, and the previous preview stays visible.
                           logger.log(Level.SEVERE, e.getMessage(),e);
                       }
                    }                    
                };
                xmlEdit.addListener(changeListener);
                // activate a XML editing area in the component
                SwingUtilities.invokeLater(new Runnable() { public void run(){
                    // The editor was built on the worker thread, so it is attached inside
                    // invokeLater on the Swing event thread; revalidate and repaint lay out and
                    // draw the newly added child.
                    Translation4DiffComponent.this.getComponent().add( xmlEdit.getSwingComponent(), BorderLayout.CENTER );
                    Translation4DiffComponent.this.getComponent().revalidate();
                    Translation4DiffComponent.this.getComponent().repaint();
                }});
            }catch(Exception e){
                ExceptionDialog.showDialog(null, e, null, Translation4DiffComponent.this.logger);
            }
        }})).start();
                
    }    
    
    /**
     * Appends one version element per list entry, with its number in the ver attribute and in list
     * order, under a versions node; for [4, 3] the list is version 4 followed by version 3.
     */
    private void addVersionsToContent( AXml content ) throws IOException, SAXException
    {        
        // add asset-versions for changing asset
        AXml versionXML = CXmlUtil.newDocument();
        versionXML.setNodeName("versions");
        for(Integer v : versions)
        {
            versionXML.appendChild(new CXml("version").setAttr("ver",v));
        }
        content.appendChild(versionXML);
    }

    /**
     * Adds to versions without clearing it, so each call appends that asset's whole history.
     */
    private void fillVersion( long assetID) throws UserCancelledException, Exception
    {            
        XMLAssetQuery xaq = new XMLAssetQuery();
        xaq.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY); //Look at all versions of the asset
        xaq.addSorting("@version", false);   //Sort descending by version number (latest version first)
        xaq.addCondition("evtator:asset.id", assetID);//Only the asset of the asset ref   
        QueryAssetsAction qaa = new QueryAssetsAction(xaq);
        // startExecution runs before getResultAssets is read, and results are appended in the
        // descending order set above.
        qaa.startExecution();

       for( AssetRef AssetVer: qaa.getResultAssets())
       {
           versions.add(AssetVer.getVersion());
       }
        
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The null check covers a worker thread that has not yet assigned the editor and listener,
        // or that failed before doing so.
        if( xmlEdit != null && changeListener != null)
        {
            xmlEdit.removeListener( changeListener);
        }
    }

}
