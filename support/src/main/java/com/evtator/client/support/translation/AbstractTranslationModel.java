package com.evtator.client.support.translation;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.PreviewPreferences;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base model for the translation editor: holds the current layout, its linked text assets, master
 * versions, page and text box previews, and settings read from the "translation" user preferences.
 */
public abstract class AbstractTranslationModel implements AssetOwner {

    private static final transient Logger logger = Logger.getLogger(AbstractTranslationModel.class.getName());

    public static final String CMD_GET_CONTENT = "translation.get-content";
    public static final String CMD_GET_CONTENT2 = "translation.get-content2";
    public static final String CMD_STORE_CONTENT = "translation.store-content";
    public static final String CMD_STORE_CONTENT2 = "translation.store-content2";
    public static final String CMD_MASTER_VERSIONS = "translation.master-versions";
    public static final String CMD_PREVIEW_IND = "translation.preview-ind";
    public static final String CMD_PREVIEW_FOP = "translation.preview-fop";

    protected ApplicationSession appSession;

    // properties read from user preferences
    private String indesignRenderer;
    private String xpressRenderer;
    private boolean forcePreviewOnCheckin;

    private boolean textPreviewMode;
    private boolean searchLayoutForText;

    private boolean checkNoOversetOnCheckin;

    private PreviewPreferences previewPreferences;

    /** The asset ref of the current layout. */
    protected AssetRef layoutAssetRef;
    /** The text asset ref that is currently selected. */
    protected volatile AssetRef selectedTextAssetRef;
    /**
     * Textbox infos (includes all text asset element pairs) for layout asset.
     */
    protected TextBoxInfo[] textBoxInfos;
    /**
     * Text assets for layout asset.
     * Note: there could be more AssetElements than AssetRefs (if the text
     * asset is linked multiple times in a layout)
     */
    protected AssetRef[] textAssetRefs;

    /** Optional list of page elements in layout. */
    protected List<AssetElement> pageElements;

    protected AssetRef[] masterVersions;
    protected AssetRef master;

    /** Scale as ratio (1.0 = 100%) for preview images. */
    protected double previewScale = 1.0;
    /** Optional page preview images of the whole layout. */
    protected BufferedImage[] pagePreviews;
    /** Optional preview dpis of the whole layout. */
    private int[] pagePreviewDPIs;
    /** Optional user feedback messages if there are no page preview images for this page. */
    private String[] missingPagePreviewMessages;

    protected volatile AssetRef checkedOutTextAssetRef;

    /**
     * Content xml of the text.
     */
    protected volatile AXml content;

    /** A map from AssetElement index to {@link TranslationPreviewInfo}. */
    protected Map<Integer, TranslationPreviewInfo> textBoxPreviewMap = new HashMap<Integer, TranslationPreviewInfo>();

    /**
     * The preferences are read once, here; a later change to them is only picked up by calling
     * initFromPrefs() again.
     */
    public AbstractTranslationModel(ApplicationSession appSession) {
        this.appSession = appSession;
        initFromPrefs();
    }

    public ApplicationSession getAppSession() {
        return appSession;
    }

    /**
     * Init internal properties from user preferences.
     */
    protected void initFromPrefs() {
        AXml translationPref = getTranslationPrefs();

        forcePreviewOnCheckin = translationPref.getBoolean("@force-preview-on-checkin", true);
        // The preference is stored as a percentage and kept as a ratio, e.g. 150 becomes 1.5; with
        // no preference set the scale is 1.0.
        previewScale = translationPref.getDouble("@preview-scale", 100.0) / 100d;
        textPreviewMode = translationPref.getBoolean("@text-preview-mode", false);
        searchLayoutForText = translationPref.getBoolean("@search-layout-for-text", false);
        checkNoOversetOnCheckin = translationPref.getBoolean("@check-no-overset-on-checkin", false);

        // Both renderers are reset first so that a reload without a renderer entry leaves null
        // rather than the previous value.
        indesignRenderer = null;
        xpressRenderer = null;
        AXml renderer = translationPref.find("renderer@application", "indesign");
        if (renderer != null) {
            indesignRenderer = renderer.get("@value");
        }
        renderer = translationPref.find("renderer@application", "xpress");
        if (renderer != null) {
            xpressRenderer = renderer.get("@value");
        }

        logger.fine("loaded from preferences: indesignRenderer: " + indesignRenderer
                + ", xpressRenderer: " + xpressRenderer + ", forcePreviewOnCheckin: " + forcePreviewOnCheckin
                + ", check-no-overset-on-checkin: " + checkNoOversetOnCheckin + ", previewScale: " + previewScale
                + ", textPreviewMode: " + textPreviewMode);

        // A fresh PreviewPreferences object replaces the old one on every call, so the frame
        // getters always reflect the latest load.
        previewPreferences = new PreviewPreferences();
    }

    public AXml getTranslationPrefs() {
        UserPreferences userPrefs = appSession.getUserPreferences();
        // Creates the "translation" node in the user preferences if it is missing, so callers
        // never receive null.
        AXml translationPref = userPrefs.getXml().create("translation");
        return translationPref;
    }

    /**
     * Reloads the model. See implementing subclasses for details.
     */
    public abstract void reload() throws Throwable;

    /**
     * @return The current layout asset ref.
     */
    public AssetRef getLayoutAssetRef() {
        return layoutAssetRef;
    }
    public void setLayoutAssetRef(AssetRef layoutAssetRef) {
        this.layoutAssetRef = layoutAssetRef;
    }

    /**
     * @return The text asset refs of the layout.
     */
    public AssetRef[] getTextAssetRefs() {
        return textAssetRefs;
    }
    public void setTextAssetRefs(AssetRef[] textAssetRefs) {
        this.textAssetRefs = textAssetRefs;
    }

    /**
     * @return The array of unique {@link TextBoxInfo}s.
     */
    public TextBoxInfo[] getTextBoxInfos() {
        return textBoxInfos;
    }
    public void setTextBoxInfos(TextBoxInfo[] textBoxInfos) {
        this.textBoxInfos = textBoxInfos;
    }

    /**
     * @return The asset ref that is currently selected. The corresponding
     * AssetElements can be found out via {@link TextBoxInfo}.
     */
    public AssetRef getSelectedTextAssetRef() {
        return selectedTextAssetRef;
    }
    /**
     * The selection is frozen while a text asset is checked out; the call is ignored with a
     * warning and the old selection stays.
     */
    public void setSelectedTextAssetRef(AssetRef selectedTextAssetRef) {
        if (checkedOutTextAssetRef != null) {
            logger.warning("Warning: ignore setting of selected text asset in checked out mode");
            return;
        }

        this.selectedTextAssetRef = selectedTextAssetRef;
    }

    /**
     * @return The currently checked out text assetRef.
     */
    public AssetRef getCheckedOutTextAssetRef() {
        return checkedOutTextAssetRef;
    }
    public void setCheckedOutTextAssetRef(AssetRef checkedOutTextAssetRef) {
        this.checkedOutTextAssetRef = checkedOutTextAssetRef;
    }

    /**
     * @return All available master versions, sorted ascending by version.
     */
    public AssetRef[] getMasterVersions() {
        return masterVersions;
    }
    /**
     * Rebuilds the array from the list and selects as master the entry whose version equals
     * masterAssetVersion; if several match, the last one in list order wins, and if none match
     * master stays null.
     */
    public void setMasterVersions(List<AssetRef> masterVersionsList, int masterAssetVersion) {
        masterVersions = new AssetRef[masterVersionsList.size()];
        master = null;
        for (int i = 0; i < masterVersions.length; i++) {
            masterVersions[i] = masterVersionsList.get(i);
            // The master is looked up before sorting, so list order decides which entry wins among
            // duplicate versions.
            if (masterVersions[i].getAsset().getVersion() == masterAssetVersion) {
                master = masterVersions[i];
            }
        }
        // sort versions ascending by version number
        Arrays.sort(masterVersions, new Comparator<AssetRef>() {
            @Override
            public int compare(AssetRef o1, AssetRef o2) {
                // The subtraction is exact only while the difference fits in an int; version
                // numbers are assumed to stay small enough.
                return o1.getVersion() - o2.getVersion();
            }
        });
    }
    public AssetRef getMaster() {
        return master;
    }
    public void setMaster(AssetRef master) {
        this.master = master;
    }

    public List<AssetElement> getPageElements() {
        return pageElements;
    }
    public void setPageElements(List<AssetElement> pageElements) {
        this.pageElements = pageElements;
    }

    public double getPreviewScale() {
        return previewScale;
    }

    public void setPreviewScale(double previewScale) {
        this.previewScale = previewScale;
    }

    public BufferedImage[] getPagePreviews() {
        return pagePreviews;
    }

    public int[] getPagePreviewDPIs() {
        return pagePreviewDPIs;
    }

    public String[] getMissingPagePreviewMessages() {
        return missingPagePreviewMessages;
    }

    /**
     * The images and DPIs are set together and are expected to be parallel arrays indexed by page.
     */
    public void setPagePreviews(BufferedImage[] pagePreviews, int[] dpis) {
        this.pagePreviews = pagePreviews;
        this.pagePreviewDPIs = dpis;
    }

    /**
     * @param messages The user feedback messages. Can be set to null for no
     * feedback messages.
     */
    public void setMissingPagePreviewMessages(String[] messages) {
        this.missingPagePreviewMessages = messages;
    }

    public boolean forcePreviewOnCheckin() {
        return forcePreviewOnCheckin;
    }

    public boolean checkNoOversetOnCheckin() {
        return checkNoOversetOnCheckin;
    }

    /**
     * @return Specifies whether text previews are shown.
     */
    public boolean isTextPreviewMode() {
        return textPreviewMode;
    }
    /**
     * Set the text preview mode and store it in the user preferences.
     *
     * @param doFullPreview True for full preview, false for only text box
     * preview.
     */
    public void setTextPreviewMode(boolean doFullPreview) {
        this.textPreviewMode = doFullPreview;
        // Unlike the other settings, this one is written back to the user preferences so that it
        // survives a restart.
        getTranslationPrefs().put("@text-preview-mode", doFullPreview);
    }

    public boolean searchLayoutForText() {
        return searchLayoutForText;
    }

    /**
     * Sets a specific {@link TranslationPreviewInfo} for the given AssetElement index.
     *
     * @param elementIndex The AssetElement index of the text preview image.
     * @param image The preview image to set. Can be null to clear the preview
     * image.
     */
    public void setTextBoxPreview(int elementIndex, TranslationPreviewInfo image) {
        if (image != null) {
            textBoxPreviewMap.put(elementIndex, image);
        } else {
            textBoxPreviewMap.remove(elementIndex);
        }
    }

    /**
     * @param elementIndex The AssetElement index of the text preview image.
     * @return The {@link TranslationPreviewInfo} for the given AssetElement index of the
     * text asset. Returns null, if not set previously in setTextBoxPreview().
     */
    public TranslationPreviewInfo getTextBoxPreview(int elementIndex) {
        return textBoxPreviewMap.get(elementIndex);
    }

    /**
     * True only in text preview mode, when a text is selected and found in the text box infos, and
     * when its first box element has no cached preview yet.
     */
    public boolean needTextPreview() {
        boolean needTextPreview = false;
        if (isTextPreviewMode()) {
            int index = getSelectedTextAssetRefIndex();
            TextBoxInfo[] boxInfos = getTextBoxInfos();
            // The index comes from textAssetRefs but indexes textBoxInfos, so the two arrays are
            // assumed to be aligned; the bounds check guards against a mismatch.
            if (boxInfos != null && index > -1 && index < boxInfos.length) {
                TextBoxInfo boxInfo = boxInfos[index];
                AssetElement[] elements = boxInfo.getElements();
                // only the first box element is checked
                for (AssetElement element : elements) {
                    needTextPreview = getTextBoxPreview(element.getIdx()) == null;
                    break;
                }
            }
        }
        return needTextPreview;
    }

    /**
     * @return The index of the currently selected text box in the array of
     * linked text assets.
     * <code>-1</code> if not found or none selected.
     *
     * @see #getTextAssetRefs()
     * @see #getSelectedTextAssetRef()
     * @see AssetRef#isEqualID(AssetRef)
     */
    public int getSelectedTextAssetRefIndex() {
        if (this.selectedTextAssetRef == null) {
            return -1;
        }
        if (textAssetRefs == null) {
            return -1;
        }
        int index = -1;
        for (int ii = 0; ii < textAssetRefs.length; ii++) {
            if (textAssetRefs[ii].isEqualID(selectedTextAssetRef)) {
                index = ii;
                break;
            }
        }
        return index;
    }

    public AXml getContent() {
        return content;
    }
    public void setContent(AXml content) {
        this.content = content;
    }

    /**
     * Update the variant relation.
     * <p>
     * This method modifies assets.
     *
     * @param assetRef The text assetRef.
     */
    public void updateVariantRel(AssetRef assetRef) {
        logger.finer("updateVariantRel()");

        DataObjectIterable<ParentAssetRel> rels = assetRef.getAsset().struct()
                .getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
        ParentAssetRel relation = rels.first();
        if (relation == null) {
            return;
        }
        if (getMaster() != null) {
            // Writes the highest known master version, which can be newer than the selected
            // master, e.g. master 3 with versions 1, 3 and 5 gives 5.
            int version = getMaster().getAsset().getVersion();
            AssetRef[] masterVersions = getMasterVersions();
            for (int i = 0; i < masterVersions.length; i++) {
                if (masterVersions[i].getAsset().getVersion() > version) {
                    version = masterVersions[i].getAsset().getVersion();
                }
            }
            relation.xml().setAttr("parent_content_version", version);
            // The relation is only marked modified here; it is stored when the asset itself is
            // saved.
            relation.setModified(true);
        }
    }

    /**
     * Gets the Adobe Indesign renderer.
     *
     * @return the renderer configured for Indesign previews, {@code "fop"}
     * for FOP simulation, or null if none is configured
     */
    public String getIndesignRenderer() {
        return indesignRenderer;
    }

    /**
     * Gets the QuarkXpress renderer.
     *
     * @return the renderer configured for QuarkXpress previews, {@code "fop"}
     * for FOP simulation, or null if none is configured
     */
    public String getXpressRenderer() {
        return xpressRenderer;
    }

    public int getFramePixelWidth() {
        return previewPreferences.frameWidthPx;
    }
    public Color getFrameColor() {
        return previewPreferences.frameColor;
    }
    public Color getFrameColorSelected() {
        return previewPreferences.frameColorSelected;
    }
    public Color getFrameColorCheckedOut() {
        return previewPreferences.frameColorCheckedOut;
    }
    public Color getFrameColorCheckedOutOther() {
        return previewPreferences.frameColorCheckedOutOther;
    }
    public String getFrameAlignment() {
        return previewPreferences.frameAlignment;
    }
    public PreviewPreferences getPreviewPreferences() {
        return previewPreferences;
    }

    /**
     * @param textBoxInfos All text box infos of layout.
     * @param pageElemIdx The page element index.
     * @return List of {@link TextBoxInfo}s that contain pairs of text asset element and output element
     * contained in this page element, e.g. a page.
     */
    public static List<TextBoxInfo> getPageElementList(TextBoxInfo[] textBoxInfos, int pageElemIdx) {
        List<TextBoxInfo> pageElementList = new ArrayList<TextBoxInfo>();
        for (TextBoxInfo boxInfo : textBoxInfos) {
            for (int ii = 0; ii < boxInfo.getElements().length; ii++) {
                AssetElement box = boxInfo.getElements()[ii];
                if (box.getParentIdx() == pageElemIdx) {
                    pageElementList.add(boxInfo);
                    break;
                }
            }
        }
        return pageElementList;
    }

    /**
     * @param asset The text asset.
     * @return <code>true</code> if the given text asset is a known text type
     * that the editor can handle.
     */
    public static boolean isHandledTextAsset(Asset asset) {
        // Besides being a text asset, it needs a master storage item with one of the four listed
        // text mimetypes; anything else returns false.
        if (LayoutSupport.isTextAsset(asset)) {
            StorageItem masterStorage = asset.struct().getStorageItem("master");
            if (masterStorage != null && masterStorage.getMimetype() != null) {
                String mimetype = masterStorage.getMimetype();
                if ("text/x-xpress".equals(mimetype)
                        || "text/x-indesign-incopy".equals(mimetype)
                        || "application/x-incopy-interchange".equals(mimetype)
                        || "application/vnd.adobe.incopy-icml".equals(mimetype)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the plain text from the given {@link AXml}.
     * <p>
     * e.g. for
     * <pre>
     * {@code
     *  <text>F<emph>a</emph>b!</text>
     * }
     * </pre>
     * the returned String will be <code>Fab!</code>.
     *
     * @param plain The buffer to append the plain text to.
     * @param xml The xml to extract plain text from.
     */
    public static void getPlainText(StringBuffer plain, AXml xml) {
        for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == 6) {
                getPlainText(plain, child);
            } else if (child.getNodeType() == 11) {
                plain.append(child.getNodeValue());
            }
        }
    }

    public int getTextAssetCount() {
        if (textAssetRefs == null) {
            return 0;
        }
        return textAssetRefs.length;
    }
    /**
     * There is no range check, so an index outside 0 to getTextAssetCount() - 1 or a null array
     * throws.
     */
    public AssetRef getTextAssetRef(int index) {
        return textAssetRefs[index];
    }

    /**
     * Clear the text asset box preview map.
     */
    public void clearTextBoxPreviewMap() {
        textBoxPreviewMap.clear();
    }

}
