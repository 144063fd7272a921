/*
 * Renders a content asset to a PDF and preview images through a server command, then downloads
 * both to local temp files. execute reads the XSL output form's master storage, picks the bundle
 * command when that storage is a zip, and may upload the given content XML in place of the content
 * asset's master storage. It fills the command's data slot with the asset XML and format
 * parameters, runs it, and reads the output locations back from the same slot. The results and
 * error text sit in volatile fields, so a thread other than the one running execute sees them
 * through the getters.
 */
package com.evtator.client.support.contenteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;

/** Creates PDF from given content XML and previews PDF.
 *
 */
public class ContentEditorPreviewAction extends Action {

	/**
	 * Server command names; the second is chosen only when the XSL master storage has the mimetype
	 * application/zip.
	 */
	private final static String CMD_XSLFOP = "asset.xslfop.execute2";
	private final static String CMD_XSLFOP_BUNDLE = "asset.xslfop.xslfop-bundle";

	/**
	 * When non-null, this XML is the source for the render and the content asset's master storage
	 * is not used as input.
	 */
	private final AXml contentXmlOpt;
	private final AssetRef contentAssetRef;
	private final AssetRef xslOutputFormAssetRef;
	private final int previewResolution;

	// results
	private volatile FileBase pdfFile;
	/**
	 * Filled with one image per previews.preview element on success and set to an empty array on a
	 * caught failure.
	 */
	private volatile BufferedImage[] previewImages;
	/**
	 * Cleared to null only on success; errorDetails is written only in the catch block.
	 */
	private volatile String errorTitle;
	private volatile String errorDetails;


	/** CTR.
	 *
	 * @param contentXmlOpt content XML or <code>null</code> to use the master storage of the content asset
	 * @param contentAssetRef content asset
	 * @param xslOutputFormAssetRef XSL output form asset
	 * @param previewResolution preview image resolution
	 */
	public ContentEditorPreviewAction(AXml contentXmlOpt, AssetRef contentAssetRef, AssetRef xslOutputFormAssetRef, int previewResolution) {
		super();

		this.contentXmlOpt = contentXmlOpt;
		this.contentAssetRef = contentAssetRef;
		this.xslOutputFormAssetRef = xslOutputFormAssetRef;
		this.previewResolution = previewResolution;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("content-editor-create-pdf-preview");
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		RMIClientConnection rmiConnection = appSession.getRMIConnection();

		// Returning here or at the next two checks leaves every result field null and sets no
		// error title, since these checks run before the try block.
		if (this.contentAssetRef == null) {
			logger.info("No content AssetRef form found.");
			return;
		}

		if (this.xslOutputFormAssetRef == null) {
			logger.info("No XSL output form found.");
			return;
		}

		// A null content storage is allowed here because contentXmlOpt can supply the XML instead;
		// the check below rejects the case where neither is present.
		StorageItem contentStorage = this.contentAssetRef.getAsset().struct().getStorageItem("master");
		StorageItem xslStorage = this.xslOutputFormAssetRef.getAsset().struct().getStorageItem("master");
		if (xslStorage == null) {
			logger.warning("XSL output form: no master storage item");
			return;
		}

		boolean isXSLBundle = false;
		if ("application/zip".equals(xslStorage.getMimetype()))
			isXSLBundle = true;

		RMIClientCommand command = null;

		try {
			// A failure while creating the command is caught below; command stays null, so finally
			// skips release.
			command = this.appSession.createRmiCommand(isXSLBundle ? CMD_XSLFOP_BUNDLE : CMD_XSLFOP);

			String xmlFSName = null;
			String xmlRelURL = null;

			if (contentStorage != null) {
				xmlFSName = contentStorage.getFilesysName();
				xmlRelURL = contentStorage.getRelpath();
			}

			// Given content XML is uploaded and replaces the master storage
			if (this.contentXmlOpt != null) {
				StringWriter stringWriter = new StringWriter();
				CXmlUtil.exportXml(stringWriter, this.contentXmlOpt, "UTF-8", false);
				String contentStr = stringWriter.toString();

				// The upload location's file-system name and relative URL replace the master
				// storage values, so the server renders the uploaded text.
				FileLocator uploadFileLocator = rmiConnection.createFileLocatorForUpload(this.appSession.getDomainAccess(),
						"text/xml");
				xmlFSName = uploadFileLocator.getFsName();
				xmlRelURL = uploadFileLocator.getRelURL();
				// Encoded as UTF-8 to match the encoding named in the exportXml call above.
				InputStream in = new ByteArrayInputStream(contentStr.getBytes(StandardCharsets.UTF_8));
				this.appSession.getRMIConnection().putInputStream(in, uploadFileLocator, 0, -1L, null);
			}

			// Thrown inside the try, so the catch below turns it into an error title and logs it
			// at INFO rather than SEVERE.
			if (xmlFSName == null || xmlRelURL == null) {
				throw new IllegalStateException("Content XML must be given or asset must have an XML master storage");
			}

			// The command XML is edited here and written back with setDataSlotXml before the
			// command runs.
			AXml cmdXml = command.getDataSlotXml("");

			// Setup bundle that contains content XML asset.
			AXml assetsXml = cmdXml.create("assets");
			assetsXml.appendChild(this.contentAssetRef.getAsset().xml().cloneMutableDeep());

			// Run PDF format
			AXml params = cmdXml.create("parameters.format");
			params.put("@renderer", "pdf");
			params.put("@xml-url", xmlRelURL);
			params.put("@xml-fsname", xmlFSName);
			params.put("@xsl-url", xslStorage.getRelpath());
			params.put("@xsl-fsname", xslStorage.getFilesysName());
			params.put("@preview-res", this.previewResolution);
			command.setDataSlotXml("", cmdXml);
			command.executeNextSync(2);

			// Read again after execution, because the output locations @out-fsname and @out-url
			// and the preview list are only in the returned slot.
			cmdXml = command.getDataSlotXml("");

			params = cmdXml.findEx("parameters.format");
			String pdfFsName = params.get("@out-fsname");
			String pdfUrl = params.get("@out-url");

			DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
			FileBase targetFolderOpt = assetManager.getLocalAssetFolder(this.contentAssetRef.getAsset(), false);

			// The PDF goes into the content asset's local folder, while preview images below go to
			// a temp file created with a null folder.
			this.pdfFile = ClientFileFactory.getInstance().createTempFile("corpus", ".pdf", targetFolderOpt);

			FileLocator sourceFileLocator = rmiConnection.createFileLocatorForDownload(pdfFsName, pdfUrl);
			rmiConnection.getFileEx(sourceFileLocator, this.pdfFile, sourceFileLocator.length(), null);

			List<BufferedImage> previewImageList = MiscUtil.newArrayList();

			for (AXml previewXml : cmdXml.findAll("previews.preview")) {
				FileBase imageTempFile = ClientFileFactory.getInstance().createTempFile("corpus", ".jpg", null);
				sourceFileLocator = rmiConnection.createFileLocatorForDownload(previewXml.get("@outfs"),
						previewXml.get("@out"));
				rmiConnection.getFileEx(sourceFileLocator, imageTempFile, sourceFileLocator.length(), null);

				// ImageIO.read returns null when no installed reader can decode the file, and that
				// null would be added to the list as is.
				BufferedImage img = ImageIO.read(imageTempFile);

				previewImageList.add(img);
			}

			this.previewImages = previewImageList.toArray(new BufferedImage[previewImageList.size()]);

			this.errorTitle = null;

			// Runs only after the PDF and every preview have been downloaded; any exception before
			// this point skips it.
			command.executeNextSync(2);

		} catch (Exception e) {
			// A cancelled action gets no error title or details, but previewImages is still reset
			// below.
			if (!isCanceled()) {
				this.errorTitle = this.appSession.getLocalizedString("error-genpreview", e.getMessage());
				this.errorDetails = AppletUtil.getStackTraceAsString(e);
				if (e instanceof IllegalStateException) {
					logger.log(Level.INFO, "Content preview failed. Content XML must be given or asset must have an XML master storage.");
				} else {
					logger.log(Level.SEVERE, "Content preview failed", e);
				}
			}

			// Runs for cancelled and failed actions alike, so callers get an empty array instead
			// of null after any caught exception.
			this.previewImages = new BufferedImage[0];
		} finally {
			if (command != null)
				command.release();
		}
	}

	/** Returns generated PDF.
	 *
	 * @return generated PDF
	 */
	public FileBase getPDFFile() {
		return this.pdfFile;
	}

	/** Returns preview images of PDF file.
	 *
	 * @return preview images of PDF file
	 */
	public BufferedImage[] getPreviewImages() {
		return this.previewImages;
	}

	/** Returns error title or <code>null</code> if no error occurred.
	 *
	 * @return error title or <code>null</code> if no error occurred
	 */
	public String getErrorTitle() {
		return this.errorTitle;
	}

	/** Returns error details or <code>null</code> if no error occurred.
	 *
	 * @return error details or <code>null</code> if no error occurred
	 */
	public String getErrorDetails() {
		return this.errorDetails;
	}

}
