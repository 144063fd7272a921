package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Canceler;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.service.ProcessServiceUtil;
import com.evtator.support.xml.AXml;

import java.io.OutputStream;

/**
 * Utility methods for computing layout and PDF previews.
 */
public class LayoutPreviewUtil {
    /**
     * Name of the server command that renders the layout into a PDF; the result XML it returns
     * carries the temp file location read in getFileLocator.
     */
    private static final String CMD_LAYOUTPREVIEW_IND = "renderer.render-pdf-command";

    /**
     * Contains PDF exporter configuration data.
     */
    public static final class PDFPreferences {
        /**
         * The PDF style name to use.
         */
        public final String profileName;

        /**
         * Replace placed OPI with the original content.
         */
        public final boolean replaceOPI;

        /**
         * Defaults used when the user preferences hold no pdf-export element: no profile name, so
         * executeRMICommand rejects these preferences until a profile name is given.
         */
        PDFPreferences() {
            this.profileName = null;
            this.replaceOPI = true;
        }

        public PDFPreferences(String profileName, boolean replaceOPI) {
            this.profileName = profileName;
            this.replaceOPI = replaceOPI;
        }

        /**
         * Reads profile-name and replace-opi-with-raw from the pdf-export element; a missing
         * replace-opi-with-raw attribute means true, matching the no-argument constructor.
         */
        PDFPreferences(AXml prefXml) {
            this.profileName = prefXml.getAttr("profile-name");
            this.replaceOPI = prefXml.getAttrBoolean("replace-opi-with-raw", true);
        }
    }

    /**
     * Gets the user preferences for PDF export.
     */
    public static PDFPreferences getPDFPreferences() {
        // Always returns a non-null object, but its profileName may still be null when the stored
        // preference lacks the attribute.
        UserPreferences userPreferences = ApplicationSession.getSession().getUserPreferences();
        AXml prefXml = userPreferences.getXml().find("pdf-export");
        if (prefXml != null) {
            return new PDFPreferences(prefXml);
        }

        return new PDFPreferences();
    }

    /**
     * Creates a PDF preview of the given layout and writes it to the given output stream.
     * <p/>
     * This method blocks until the preview has been downloaded.
     * 
     * @param appSession
     *            the application session (not null)
     * @param layoutAssetRef
     *            the layout master asset (not null)
     * @param updatedAssets
     *            assets that are updated and which should be used when rendering the layout. Typically this is the
     *            layouts content asset, and optionally a copyfitted article
     * @param pdfPrefs
     *            the preferences for PDF export (not null)
     * @param out
     *            the output stream for writing the PDF data to (not null)
     * @return the output stream containing the PDF preview
     * @throws Throwable
     *             on error. Typically this will be a {@link DetailedException}
     */
    public static OutputStream createLayoutPreview(ApplicationSession appSession, AssetRef layoutAssetRef,
            AssetRef[] updatedAssets, PDFPreferences pdfPrefs, OutputStream out) throws Throwable {
        // The render command stays open on the server until executeNextSync is called, so the PDF
        // must be fully streamed before the command is ended.
        try {
            RMIClientCommand rmiCommand = executeRMICommand(appSession, layoutAssetRef, updatedAssets, pdfPrefs);
            RMIRequest request = rmiCommand.getRequest();

            RMIClientConnection rmiConnection = appSession.getRMIConnection();
            FileLocator fileLocator = getFileLocator(rmiConnection, request);

            // Download PDF file
            rmiConnection.getResource(fileLocator).streamTo(out, null);
            // End rendering
            rmiCommand.executeNextSync(new RMIRequest());

            // The same stream that was passed in, returned for chaining; it is not closed here.
            return out;

        } catch (RMIClientCommandException e) {
            // Only RMIClientCommandException is wrapped; any other Throwable, including the
            // argument checks in executeRMICommand, propagates unchanged.
            throw new DetailedException(
                appSession.getLocalizedString("incopy-editor-error-generating-preview") + "\n Cause:"
                        + e.getLocalizedMessage(), e.getMessage(), e);
        }
    }

    /**
     * Creates a PDF preview of the given layout asset and returns it as a temporary file.
     * 
     * @param appSession
     *            the application session (not null)
     * @param layoutAssetRef
     *            the layout master asset (not null)
     * @param updatedAssets
     *            assets that are updated and which should be used when rendering the layout. Typically this is the
     *            layouts content asset, and optionally a copyfitted article
     * @param pdfPrefs
     *            the preferences for PDF export (not null)
     * @param targetDirectory
     *            the directory in which the PDF file is created
     * @return the created PDF preview file
     * @throws Throwable
     *             on error. Typically this will be a {@link DetailedException}
     */
    public static FileBase createLayoutPreview(ApplicationSession appSession, AssetRef layoutAssetRef,
            AssetRef[] updatedAssets, PDFPreferences pdfPrefs, FileBase targetDirectory) throws Throwable {
        // Same sequence as the stream variant, but the PDF lands in a new temp file inside
        // targetDirectory.
        try {
            RMIClientCommand rmiCommand = executeRMICommand(appSession, layoutAssetRef, updatedAssets, pdfPrefs);
            RMIRequest request = rmiCommand.getRequest();

            RMIClientConnection rmiConnection = appSession.getRMIConnection();
            FileLocator fileLocator = getFileLocator(rmiConnection, request);

            // Download PDF file
            targetDirectory = createPDFFile(rmiConnection, fileLocator, targetDirectory);
            // End rendering
            rmiCommand.executeNextSync(new RMIRequest());

            // The parameter now holds the created file, not the directory.
            return targetDirectory;

        } catch (RMIClientCommandException e) {
            // For an unavailable layout service the message is rewritten to name the service
            // facilities for the layout's application and version.
            if ("srv-ex-layout-unavailable".equals(e.getErrorCode())) {
                String modifiedError = modifyErrorMessage(layoutAssetRef, e);
                throw new DetailedException(
                        appSession.getLocalizedString("incopy-editor-error-generating-preview")
                                + "\n Cause:" + modifiedError, modifiedError, e);
            } else {
                throw new DetailedException(
                        appSession.getLocalizedString("incopy-editor-error-generating-preview") + "\n Cause:"
                                + e.getLocalizedMessage(), e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a user-facing message from the server error; falls back to the plain localized
     * message when the layout has no master storage item.
     */
    protected static String modifyErrorMessage(AssetRef layoutAssetRef, RMIClientCommandException e) {
        Asset layout = layoutAssetRef.getAsset();
        String appl = layout.xml().getAttr("application");

        StorageItem masterStorage = layout.struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue());
        if (masterStorage == null) {
            return e.getLocalizedMessage();
        }

        // Appended to the application name, e.g. application "indesign" with version "cs6" gives
        // "indesign cs6" for the facility lookup.
        String appVersion = masterStorage.getAppVersion();
        appl += " " + appVersion;

        // remove the service layer:
        // srv-ex-layout-unavailable yyy of type xxx('LayoutService('ProofService')')
        String errorMessage = e.getLocalizedMessage();
        // search service name
        int pos = errorMessage.lastIndexOf("('LayoutService");
        // Everything from the last "('LayoutService" onward is cut, then the facility names are
        // appended in quotes and parentheses; without the marker the full message is kept.
        StringBuilder errorBuf;
        if (pos >= 0) {
            errorBuf = new StringBuilder(errorMessage.substring(0, pos));
        } else {
            errorBuf = new StringBuilder(errorMessage);
        }
        errorBuf.append('(').append('"').append(ProcessServiceUtil.getNamesForServiceFacilities(appl)).append('"')
                .append(')');
        return errorBuf.toString();
    }

    /**
     * Builds the append XML with params (profile, OPI flag, layout id, content update ids) and an
     * assets element holding deep copies of the layout and each updated asset, then runs the
     * render command synchronously.
     */
    private static RMIClientCommand executeRMICommand(ApplicationSession appSession, AssetRef layoutAssetRef,
            AssetRef[] updatedAssets, PDFPreferences pdfPrefs) throws Throwable {
        // Checked before any XML is built, so a default PDFPreferences without profile name fails
        // here with IllegalArgumentException.
        if (pdfPrefs == null || pdfPrefs.profileName == null) {
            throw new IllegalArgumentException("No PDF profile name given");
        }

        if (layoutAssetRef == null) {
            throw new IllegalStateException("No layout");
        }

        AXml appendXml = AXml.createElement("append");
        AXml params = AXml.createElement("params");
        appendXml.appendChild(params);
        params.setAttr("pdf_stylename", pdfPrefs.profileName);
        params.setAttr("replace_opi_with_raw", pdfPrefs.replaceOPI);
        // master-layout asset
        AXml layoutAssets = AXml.createElement("layout-assets");
        params.appendChild(layoutAssets);
        AXml layoutAssetId = AXml.createElement("asset");
        layoutAssets.appendChild(layoutAssetId);
        // Only the id goes into params; the full asset XML goes into the sibling assets element.
        layoutAssetId.setAttr("id", layoutAssetRef.getAsset().getId());
        AXml assets = AXml.createElement("assets");
        // A mutable deep copy, so appending it to the request tree leaves the cached asset XML
        // untouched.
        AXml layoutAsset = layoutAssetRef.getAsset().xml().cloneMutableDeep();
        assets.appendChild(layoutAsset);
        appendXml.appendChild(assets);
        // updatedAssets
        if (updatedAssets != null && updatedAssets.length > 0) {
            AXml contentUpdateAssets = AXml.createElement("content-update-assets");
            params.appendChild(contentUpdateAssets);
            for (AssetRef updateAssetRef : updatedAssets) {
                AXml contentUpdateAsset = AXml.createElement("asset");
                contentUpdateAssets.appendChild(contentUpdateAsset);
                contentUpdateAsset.setAttr("id", updateAssetRef.getAsset().getId());
                AXml updateAsset = updateAssetRef.getAsset().xml().cloneMutableDeep();
                assets.appendChild(updateAsset);
            }
        }

        RMIRequest input = new RMIRequest();
        input.setAppendData("", appendXml);
        // The single unnamed result slot is the one getFileLocator reads from the returned
        // request.
        input.expectResultSlots(new String[] { "" });

        Action action = Action.getCurrentThreadAction();
        // When the call runs inside an action, cancelling that action can abort the blocking RMI
        // call; otherwise it cannot be cancelled.
        Canceler canceller = action != null ? new CancelerImpl(action) : null;
        return appSession.executeSyncRmiCommand(CMD_LAYOUTPREVIEW_IND, input, canceller);
    }

    private static FileLocator getFileLocator(RMIClientConnection rmiConnection, RMIRequest result) throws Exception {
        AXml cmdXml = result.getXmlSlot("");
        // The command with method pdf is expected in the result; if it is missing, pdfCommandXml
        // is null and the next line fails.
        AXml pdfCommandXml = cmdXml.find("renderer-commands.command@method", "pdf");

        String fsName = pdfCommandXml.get("@corpus:asset-temp-filesystem");
        String filePath = pdfCommandXml.get("@corpus:asset-temp-filepath");
        return rmiConnection.createFileLocatorForDownload(fsName, filePath);
    }

    private static FileBase createPDFFile(RMIClientConnection rmiConnection, FileLocator fileLocator, FileBase targetDirectory) throws Exception {
        FileBase resultFile = ClientFileFactory.getInstance().createTempFile("corpus", ".pdf", targetDirectory);
        // The expected length comes from the locator, so the download size is fixed by what the
        // server reports.
        rmiConnection.getFileEx(fileLocator, resultFile, fileLocator.length(), null);
        return resultFile;
    }
}
