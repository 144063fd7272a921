package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutPermissionManager;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.MacAppHandles;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The layout application for FrameMaker.
 * <p>
 * All such software specific settings should go here.
 */
public class FrameMakerApplication extends LayoutApplication {

    // ---------- class variables ----------

    private static final Logger logger = Logger.getLogger(FrameMakerApplication.class.getName());

    /**
     * Identifier compared against each asset's actual application in the book placement checks, so
     * assets registered under any other id are never treated as FrameMaker.
     */
    public static final String APPLICATION_ID = "framemaker";
    /**
     * Windows-only handles; the Mac handles getter returns null, which matches isSupported
     * allowing Windows only.
     */
    public static final WinAppHandles WIN_APP_HANDLES = new WinAppHandles("evtator.FrameMaker8", "ExecuteXML", false);
    private static final VersionNumber MIN_INTERFACE_VERSION = new VersionNumber(1, 1, 0);
    /**
     * Order matters: the first entry is returned by getMimetypeID as the primary mimetype, and the
     * book mimetype must stay in this list for isSupportedMimetype to accept book children.
     */
    private static final String[] DOCUMENT_MIMETYPES = new String[] {
        "application/vnd.framemaker", "application/vnd.framemaker.book", "application/vnd.mif" };

    // ---------- instance methods ----------

    protected FrameMakerApplication() {
        super(APPLICATION_ID, "Adobe FrameMaker", false);
    }

    /**
     * Callers should use this factory rather than the constructor so init runs before the instance
     * is handed out.
     */
    public static FrameMakerApplication createInstance() {
        FrameMakerApplication instance = new FrameMakerApplication();
        instance.init();
        logger.info("FrameMakerApplication created");
        return instance;
    }

    @Override
    public LayoutProcessId.Application getApplicationType() {
        return LayoutProcessId.Application.FRAMEMAKER;
    }

    @Override
    public boolean isCheckPluginsSupported() {
        return false;
    }

    @Override
    public WinAppHandles getWinAppHandles() {
        return WIN_APP_HANDLES;
    }

    @Override
    public MacAppHandles getMacAppHandles() {
        return null;
    }
    
    /**
     * An empty list means no FrameMaker process ids are offered for selection, with or without
     * servers.
     */
    @Override
    public Collection<LayoutProcessId> getSupportedApplicationIds(boolean includeServers) {
        // currently not supported
        return Collections.emptyList();
    }

    /**
     * Checks the supported Framemaker versions.
     * @param applicationVersion the version fetched from the process.
     * @throws LayoutException if the major version is lower than 8.
     */
    @Override
    public void checkApplicationVersion(VersionNumber applicationVersion) throws LayoutException {
        // A major version of -1 is let through unchecked; only a known version below 8 is
        // rejected, so 7.x fails and 8.0 passes.
        int majorApplicationVersion = applicationVersion.major;
        if (majorApplicationVersion == -1) return;
        if (majorApplicationVersion < 8)
            throw new LayoutException("LayoutAssetApplication.wrong-application-version", "Version {0} of {1} is not supported", majorApplicationVersion, getName());

    }

    /**
     * Returns true if the FrameMaker is supported.
     */
    public static boolean isSupported() {
        // FrameMaker is only offered on Windows, in line with having Windows handles and no Mac
        // handles.
        return AppEnvironment.isWindows();
    }

    @Override
    public boolean isSpreadSupported() {
        return false;
    }

    @Override
    public LayoutDocument createDocument(AXml prefsXml) {
        // Book preferences become a book document and everything else a page-based document, so
        // book detection must happen before the generic case.
        if (BookDocument.isBookDocument(prefsXml))
            return new FrameMakerBookDocument(this, prefsXml);
        else
            return new FrameMakerDocument(this, prefsXml);
    }

    @Override
    protected LayoutPermissionManager createPermissionManager() {
        return new FrameMakerPermissionManager(this);
    }

    /**
     * FrameMaker does not support text preview.
     */
    @Override
    protected StorageItem getAssetStorageText(AssetRef assetRef, int contentType) {
        // Null means no stored text is used as preview for FrameMaker assets.
        return null;
    }

    /**
     * Returns the first entry of {@link #DOCUMENT_MIMETYPES}.
     * @return The mimetype.
     */
    @Override
    public String getMimetypeID() {
        return DOCUMENT_MIMETYPES[0];
    }

    /**
     * Fetches the mimetypes to associate icons for the FrameMaker Icons.
     * @return all Mimetypes but not text
     */
    @Override
    public String[] getMimetypeIDs() {
        return DOCUMENT_MIMETYPES;
    }

    @Override
    public String getMimetypeText() {
        // Falls back to text/xml when the preferences set no mimetype-text attribute;
        // getTextFilterName maps only this value to a filter.
        return prefXml.getAttr("mimetype-text", "text/xml");
    }

    @Override
    public String[] getTextMimetypes() {
         return new String[] { getMimetypeText() };
    }

    @Override
    public String getMimetypeTextPreview() {
        return prefXml.getAttr("mimetype-text-preview", "text/xml");
    }

    @Override
    public String getMimetypeBook() {
        return "application/vnd.framemaker.book";
    }

    /**
     * Returns the application preference XML element to be stored in the preferences XML file.
     * <p>
     * Tries to retrieve the framemaker preferences node from the given prefs AXml node.
     * @param xml The preference XML node.
     */
    @Override
    protected AXml getPreferencesElement(AXml xml) {
        // A missing framemaker node yields a fresh empty element, so callers never receive null.
        AXml prefNode = xml.find("framemaker");
        // no informations available - create a default node.
        if (prefNode == null) {
            return AXml.createElement("framemaker");
        }
        return prefNode;
    }

    /**
     * Returns the required interface version 1.1.0.
     */
    @Override
    public VersionNumber getRequiredInterfaceVersion(VersionNumber appVersion) {
        return MIN_INTERFACE_VERSION;
    }

    @Override
    public String getStorageAppVersionDescription(VersionNumber versionNumber) {
        return getName() + " " + versionNumber.versionString;
    }

    @Override
    public void addApplicationVersionInfo(LayoutProcessId processId) {
        VersionNumber version = processId.getAppVersion();
        // Id and name are both set to the same "name version" string, for example "Adobe
        // FrameMaker 8.0".
        processId.setIdAndName(getName() + " " + version.versionString, getName() + " " + version.versionString);
    }

    /**
     * Returns the ID of a filter to generate a preview from the given mimetype.
     * @param mimetypeId The mimetype ID to generate a preview for.
     * @return The text filter ID of <code>null</code> if no matching filter is available.
     */
    @Override
    public String getTextFilterName(String mimetypeId) {
        // Only text/xml has a text filter; any other mimetype, including null, gets null.
        if ("text/xml".equals(mimetypeId)) {
            return "textindex";
        }
        return null;
    }

    /**
     * Returns the additional parameters used as filter options to calculate the text preview.
     * @return additional parameters
     */
    @Override
    public Map<String, String> getTextPreviewReportOptions() {
        return null;
    }

    /**
     * FrameMaker does not support checkout inside based on the mimetype.
     * @return <code>false</code>
     */
    @Override
    public boolean isCheckoutInsidePossible(String mimetype) {
        return false;
    }

    /**
     * FrameMaker does not support hidden documents capability.
     * @return <code>false</code>
     */
    @Override
    public boolean isHiddenDocumentAllowed() {
        return false;
    }

    /**
     * Returns <code>false</code> if the FrameMaker application does not support EPS previews.
     *
     * @param assetRef
     */
    @Override
    public boolean isAllowedCreateEps(AssetRef assetRef) {
        return false;
    }

    /**
     * Returns <code>false</code> if the FrameMaker application does not support XML exporting.
     *
     * @param assetRef
     */
    @Override
    public boolean isAllowedCreateXml(AssetRef assetRef) {
        return false;
    }

    /**
     * Returns <code>false</code> if the FrameMaker application does not support preview generation at all.
     */
    @Override
    public boolean isAllowedCreatePreview(AssetRef assetRef) {
        return false;
    }

    @Override
    public boolean isInlineTextPreviewPossible() {
        return false;
    }

    @Override
    public boolean isSectionStartAtFirstPage() {
        return false;
    }

    @Override
    public boolean isTextMimetype(String mimetype) {
        return false;
    }

    /**
     * Communication with every FrameMaker process uses UTF-16, whatever the process id.
     */
    @Override
    public boolean isUTF16Communication(LayoutProcessId id) {
        return true;
    }

    @Override
    public LayoutElement getLayoutElementForTextPreview(LayoutElementBox layoutElementBox) {
        return layoutElementBox;
    }

    @Override
    public boolean isCreateTextPreviewsPerPage() {
        // Per-page text previews are off unless the preferences enable them.
        return prefXml.getAttrBoolean("@create_text_preview_per_page", false);
    }

    /**
     * Checkout inside needs a valid book placement and an actual relation from the child to the
     * parent's current version.
     */
    @Override
    public boolean isCheckoutInsidePossible(AssetRef parentAssetRef, AssetRef childAssetRef) {
        // parent das book, child igendein framemaker document welches in master db auch ein rel hat
        if (!isPlacementInBookPossible(parentAssetRef, childAssetRef))
            return false;

        // child suchen ob in master db ein relation zum parent besteht
        // wenner ein rel zum parent asset hat dann checkout inside möglich
        return childAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getId(), parentAssetRef.getCurrversion(),
                                                    AssetTyping.AssetRelType.ACTUAL) != null;
    }

    /**
     * All conditions must hold: the parent's master is a book, both assets belong to FrameMaker,
     * the child is checked in, and the child's master has a FrameMaker mimetype.
     */
    @Override
    public boolean isPlacementInBookPossible(AssetRef parentAssetRef, AssetRef childAssetRef) {
        Asset childAsset = childAssetRef.getAsset();
        Asset parentAsset = parentAssetRef.getAsset();
        // parent prüfen obs ein book ist
        StorageItem masterStorage = parentAsset.struct().getStorageItem("master");
        // A parent without master storage cannot be a book.
        if (masterStorage == null)
            return false;
        // The mimetype is compared by exact string, so any variant of the book mimetype is
        // rejected.
        if (!masterStorage.getMimetype().equals(getMimetypeBook()))
            return false;

        // beide müssen framemaker application assets sein, eigentlich nicht notwendig da unter framemaker.
        if (!APPLICATION_ID.equals(parentAsset.getActualApplication()))
            return false;
        if (!APPLICATION_ID.equals(childAsset.getActualApplication()))
            return false;

        // nur checked in assets zugelassen
        if (childAssetRef.getAsset().getState() != AssetBase.AssetState.AVAILABLE)
            return false;

        // master storage prüfen auf framemaker mimetypen
        masterStorage = childAsset.struct().getStorageItem("master");
        // A child without master storage cannot be placed.
        if (masterStorage == null)
            return false;
        return isSupportedMimetype(masterStorage.getMimetype());
    }

    /**
     * Returns the needed interface version for the command name.
     * @param commandName The command name to query the interface version.
     * @param processId
     * @return The needed interface version for the command name.
     */
    @Override
    public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId) {
        // These commands need no interface version and return null; all others require version
        // 1.0.
        if ("list_missing_fonts".equals(commandName)) {
            return null;
        }
        if ("ping".equals(commandName)) {
            return null;
        }
        if ("config".equals(commandName)) {
            return null;
        }
        if ("create_group".equals(commandName)) {
            return null;
        }
        if ("delete_group".equals(commandName)) {
            return null;
        }
        if ("clear_groups".equals(commandName)) {
            return null;
        }
        return VersionNumber.VER1_0;
    }

    @Override
    public boolean isBookAsset(AssetRef assetRef) {
        return isBookAsset(assetRef.getAsset());
    }

    /**
     * Checks if the framemaker asset is a book. A book asset has no normal data,
     * but a master storage with a mime type of type book.
     *
     * @param asset FrameMaker asset.
     * @return <code>true</code> if book document type.
     */
    public boolean isBookAsset(Asset asset) {
        // An asset with no actual root element is never a book.
        AssetElement element = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (element == null)
            return false;
        // check if the master content has book mime type
        StorageItem item = element.struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue(), getMimetypeBook());
        if (item == null)
            return false;
        return true;
    }

    /**
     * Because FrameMaker supports imports that could contain an absolute path as the path expression,
     * so we cannot check this.
     */
    @Override
    public boolean getCheckPictureFilePaths() {
        // Import paths may be absolute, so picture file paths are not checked.
        return false;
    }
}
