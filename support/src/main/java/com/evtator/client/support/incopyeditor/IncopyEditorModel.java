/*
 * Holds the editable state for one story: the asset reference, an optional template reference, the
 * rich-text editor type that carries the content, a new-asset flag and a default scale factor. The
 * static factory reads content-editor preferences, parses the content file through an ICMLReader
 * into stories and per-story rich-text models, and wraps them in a RichTextEditorType. Change
 * checks, commit, export and mimetype calls all delegate to that editor type. A non-new asset is
 * registered with this model as owner on construction, and dispose unregisters it, clears the
 * listeners and drops the editor type.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.applet.contenteditor.RichTextEditorType;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * Represents a loaded incopy story to be edited in the incopy panel.
 */
public class IncopyEditorModel implements AssetOwner {
    
    /**
     * Passed as the application id when handleCheckinNewAbort creates a temporary asset.
     */
    public static final String APPLICATION_ID = "incopyeditor";

    /**
     * Not final because handleCheckinNewAbort swaps in a fresh temporary asset.
     */
    private AssetRef assetRef;
    private final AssetRef templateAssetRef;
    private RichTextEditorType editorType;
    private final boolean isNewAsset;
    /**
     * Stored as a fraction, not a percentage; -1 when the preference is missing or cannot be
     * parsed.
     */
    private float defaultScaleFactor;

    /**
     *  
     * @param assetRef Registered asset only when not creating an text asset PLEASE DO UNREGISTER!
     */
    public IncopyEditorModel(AssetRef assetRef, AssetRef templateAssetRef, RichTextEditorType editorType, boolean isNewAsset, float defaultScaleFactor) {
        Check.notNull(editorType, "editorType undefined");
        // New assets are kept exactly as given, while existing ones are registered with this model
        // as owner; dispose only unregisters a reference that is still registered.
        this.assetRef = isNewAsset ? assetRef : assetRef.ensureRegistered(this, true);
        this.templateAssetRef = templateAssetRef;
        this.editorType = editorType;
        this.isNewAsset = isNewAsset;
        this.defaultScaleFactor = defaultScaleFactor;
    }

    /**
     * @param assetRef Registered asset PLEASE DO UNREGISTER!
     */
    public static IncopyEditorModel createRichTextEditorModel(AssetRef assetRef, FileBase contentFile) throws Exception {
        // May be null when the asset has no language or no matching language definition; it is
        // passed on to createRichTextEditorModels unchanged.
        Locale locale = IncopyEditorUtil.getContentLocale(assetRef);
        // The reader gets the content file as a URL system id rather than as an open stream.
        InputSource inputSource = new InputSource(contentFile.toURI().toURL().toString());
        ApplicationSession appSession = ApplicationSession.getSession();
        UserPreferences prefs = appSession.getUserPreferences();
        AXml prefsNode = prefs.getXml().find("content-editor");
        float defaultScaleFactor = -1f;
        // The preference holds a percentage, so "150" yields 1.5; a missing or non-numeric value
        // leaves -1.
        String scaleStr = prefsNode.getAttr("default-scale-factor");
        if (scaleStr != null) {
            try {
                defaultScaleFactor = Float.valueOf(scaleStr) / 100f;
            } catch (NumberFormatException e) { /* just keep -1f */}
        }
        // Copies the user name and color stored on the incopy preferences element onto the
        // content-editor node before that node is converted into the content node.
        prefsNode.setAttr("document-user-name", prefs.getXml().get("incopy@document-user-name"));
        prefsNode.setAttr("document-user-color", prefs.getXml().get("incopy@document-user-color"));
        ElementTreeNode contentNode = CXmlContentConversion.getCXmlElementTreeNode(prefsNode);
        // The is-incx flag is set only when isINCX finds an interchange-format master storage
        // item.
        if (IncopyEditorUtil.isINCX(assetRef)) {
            contentNode.setAttr("is-incx", "true");
        }
        ICMLReader icmlReader = new ICMLReader(contentNode);
        // loadStories runs first on this reader; createRichTextEditorModels is then called on the
        // same reader with the content locale.
        ElementTreeNode icmlDocument = icmlReader.loadStories(inputSource);
        RichTextEditorModel[] richTextEditorModels = icmlReader.createRichTextEditorModels(locale);
        RichTextEditorType richTextEditorComponentModel = new RichTextEditorType(icmlDocument, richTextEditorModels);
        // Built with no template and isNewAsset false, so the constructor registers the asset
        // reference.
        return new IncopyEditorModel(assetRef, null, richTextEditorComponentModel, false, defaultScaleFactor);
    }

    /**
     * Returns the asset this model contents belongs to or is to be created from.
     */
    public AssetRef getAssetRef() {
        return assetRef;
    }
    /**
     * Returns the template asset, if any.
     */
    public AssetRef getTemplateAssetRef() {
        return templateAssetRef;
    }
    
    public boolean isNewAsset() {
        return isNewAsset;
    }
    
    public RichTextEditorType getEditorType() {
        return editorType;
    }

    public boolean isChanged() {
        return editorType.isChanged();
    }
    
	/**
	 * Returns the content for export from the editor type, or null if the
	 * model has been disposed.
	 */
	public ElementTreeNode getContentForExport(boolean checkContentIsValid) {
	    // The editor type is null only after dispose.
	    if (editorType == null) {
	        return null;
	    } else {
            return editorType.getContentForExport(checkContentIsValid);
	    }
	}

	/**
	 * @return content formatted as CXML
	 */
    public AXml getContentXml(boolean checkIsContentValid) {
        return CXmlContentConversion.createCXml(getContentForExport(checkIsContentValid));
    }

    public void handleCommit() {
        editorType.handleCommit();
    }

    public void handleCheckinNewAbort(ApplicationSession appSession) {
        // Replaces the asset reference with a new temporary text asset created under this model's
        // application id.
        assetRef = AssetFactory.createTempAsset(appSession, IncopyEditorModel.APPLICATION_ID, Asset.AssetType.TEXT.getDBValue(), null);
    }

    public String getMimetypeName() {
        return editorType.getMimetypeName();
    }

    /**
     * List of registered listeners.
     */
    private List<IncopyEditorModelListener> listeners = new ArrayList<IncopyEditorModelListener>();
    
    /**
     * The same listener may be added more than once and is then notified once per addition;
     * removeListener drops one occurrence.
     */
    public void addListener(IncopyEditorModelListener l) {
        listeners.add(l);
    }
    
    public void removeListener(IncopyEditorModelListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners are notified in the order they were added.
     */
    protected void fireModelChanged() {
        for (IncopyEditorModelListener l : listeners) {
            l.incopyEditorModelChanged(this);
        }
    }

    public void dispose() {
        // A reference that is no longer registered, such as a new asset that was never registered,
        // is left as it is.
        if (assetRef.isRegistered()) {
            assetRef.ensureUnregistered(this);
        }
        listeners.clear();
        listeners = null;
        // After this, getContentForExport returns null instead of delegating.
        editorType = null;
    }

    /**
     * Returns the default scale factor read from the content editor preferences,
     * or -1 if none is set or it could not be parsed.
     */
    public float getDefaultScaleFactor() {
        return defaultScaleFactor;
    }

    /**
     * Callback fired by fireModelChanged, passing the model that changed.
     */
    public interface IncopyEditorModelListener {
        void incopyEditorModelChanged(IncopyEditorModel model);
    }

}
