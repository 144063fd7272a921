package com.evtator.client.support.translation2;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.structureeditor.Template;
import com.evtator.client.support.applet.structureeditor.impl.DTDReader;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.incopyeditor.IncopyEditorUtil;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.translation.AbstractTranslationModel;
import com.evtator.client.support.util.FileCache2;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.Iterator;
import java.util.logging.Level;

import org.xml.sax.InputSource;

/**
 * Loads the textual content of the selected asset and places it on the model.
 * <p>
 * For structure editor assets, the asset content structure and its structure template are loaded
 * and placed in a fragment which is the basis of the loaded content.
 * <p>
 * Otherwise the normalized content is loaded from the server into the original part of the content.
 *
 **/
public class LoadContentAction extends Action {

	/**
	 * Set once in the constructor; every call to execute reads the selected text asset and mode
	 * from this model at that moment.
	 */
	private Translation2Model translationModel;

	public LoadContentAction(Translation2Model translationModel) {
		super(translationModel.getAppSession());
		this.translationModel = translationModel;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("translation-load-content-description");
	}

	@Override
	public void execute() throws Throwable {

		AXml translationXml = AXml.createElement("translation");

		AssetRef selectedTextAssetRef = translationModel.getSelectedTextAssetRef();
		if (selectedTextAssetRef != null) {
			long assetId = selectedTextAssetRef.getAsset().getId();

			// Outside training mode the text shown as original is the parent of the VARIANT
			// relation; in training mode the selected asset is its own original.
			if (!translationModel.isTrainingMode()) { // get content from original
				// get original version(s) and their contents
				Iterator<ParentAssetRel> rels = selectedTextAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).iterator();
				// With no VARIANT parent no original element is created, and the model receives an
				// empty translation element.
				if (rels.hasNext()) {
					AssetRel<?> rel = rels.next();
					// Only the first VARIANT parent is used; any further ones are only logged.
					if (rels.hasNext())
						logger.warning("More than one original for asset " + selectedTextAssetRef); //$NON-NLS-1$
					long origAssetID = rel.getParentAsset();
					AXml originalAsset = loadContent(origAssetID);

					AXml contentOriginal = translationXml.create("original"); //$NON-NLS-1$
					contentOriginal.put("@assetId", origAssetID); //$NON-NLS-1$
					// The original is always read at current version 0, matching loadContent,
					// which loads version 0 as well.
					contentOriginal.put("@currversion", "0"); //$NON-NLS-1$ //$NON-NLS-2$
					contentOriginal.appendChild(originalAsset);
					logger.log(Level.FINEST, "prepareContent() contentOriginal: ", contentOriginal); //$NON-NLS-1$
				}
			} else { // get content from the selected asset itself
				AXml contentAsset = loadContent(assetId);

				AXml contentOriginal = translationXml.create("original"); //$NON-NLS-1$
				// This branch stores the id from the asset ref, while the branch above stores the
				// parent id taken from the relation.
				contentOriginal.put("@assetId", selectedTextAssetRef.getId()); //$NON-NLS-1$
				contentOriginal.put("@currversion", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				contentOriginal.appendChild(contentAsset);

				AXml originalText = contentAsset;
				StringBuffer buffer = new StringBuffer();
				// Plain text is added only in training mode; the non-training branch has no
				// plaintext child.
				AbstractTranslationModel.getPlainText(buffer, originalText);
				contentOriginal.put("plaintext", buffer.toString()); //$NON-NLS-1$
			}
		}

		// decode CDATA
		IncopyEditorUtil.decodeCDATA(translationXml);

		// Both branches pass through decodeCDATA before the model sees the content, so
		// StoreContentAction has to encode CDATA again before sending it.
		translationModel.setContent(translationXml);
	}

	/**
	 * Load content of asset. If asset is a structure editor asset then a structure content and its structure template
	 * are loaded, otherwise a normalized version of the content is loaded from the server.
	 * @param assetId the id of the asset
	 * @return the loaded content
	 */
	private AXml loadContent(long assetId) throws Throwable {
		// The asset is loaded first because the structure-editor check needs the asset ref; rich
		// text loading then works from the id alone.
		AssetRef assetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetId, 0);
		boolean isXMLAsset = IncopyEditorAssetAction.isStructureEditorAsset(assetRef);
		AXml result;
		if (isXMLAsset) {
			result = loadXMLContent(assetRef);
		} else {
			// This can return null when assetId is 0, and appendChild is then called with that
			// null.
			result = loadRichTextContent(assetId);
		}
		return result;
	}

	/**
	 * Load the content of the given assetRef. The following items
	 * are loaded: <ul>
	 * <li><code>content.../content</code> content xml structure</li>
	 * <li>template xml structure, if a structure template is found</li>
	 * </ul>
	 * @param assetRef a structure editor asset
	 * @return root element result XML with above items as node children
	 * @throws Exception
	 */
	private AXml loadXMLContent(AssetRef assetRef) throws Exception {
		AXml contentRootXml = AXml.createElement("root"); //$NON-NLS-1$
		// The content-type attribute marks this root as structure editor content, set apart from
		// the server-normalized rich text root.
		contentRootXml.setAttr("content-type", "xml"); //$NON-NLS-1$ //$NON-NLS-2$

		AXml contentXml = IncopyEditorAssetAction.getStructureContent(appSession, assetRef, logger);
		AXml contentChildXml = contentRootXml.create("content"); //$NON-NLS-1$
		contentChildXml.appendChild(contentXml);

		// A null template ref is allowed; the result then holds only the content child.
		AssetRef templateAssetRef = ContentEditorUtil.loadStructureTemplateAsset(assetRef, "is-input-form", false, logger); //$NON-NLS-1$
		if (templateAssetRef != null) {
			StorageItem templateAssetStorage = templateAssetRef.getAsset().struct().getStorageItem("master"); //$NON-NLS-1$
			// The master storage mimetype picks the template form. Anything other than text/xml or
			// application/zip adds no template.
			if ("text/xml".equals(templateAssetStorage.getMimetype())) { //$NON-NLS-1$
				AXml templateXml = ContentEditorUtil.loadStructureTemplateXml(appSession, templateAssetRef);
				contentRootXml.appendChild(templateXml);
			} else if ("application/zip".equals(templateAssetStorage.getMimetype())) { //$NON-NLS-1$
				FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
				FileBase file = fileCache.getFileSyncEx(templateAssetStorage);
				// The directory name inside the zip becomes part of every jar: URL built in
				// convertZipTemplate.
				String dirName = Template.getZipFileDirName(file);
				contentRootXml.appendChild(CXmlContentConversion.createCXml(convertZipTemplate(file, dirName)));
			}
		}

		return contentRootXml;
	}
	
	/**
	 * Read the editor config of a zip template, localize it and read the template's DTD into it.
	 * @param file the zip template file
	 * @param dirName the directory inside the zip
	 * @return the template node
	 * @throws Exception
	 */
	public ElementTreeNode convertZipTemplate(FileBase file, String dirName) throws Exception {
		// A jar: URL such as "jar:file:/t.zip!/dir" lets InputSource read entries straight from
		// the zip without unpacking it.
		String urlBase = "jar:"+file.toURI().toURL().toString()+"!/" + dirName; //$NON-NLS-1$ //$NON-NLS-2$
		
		String configURL = urlBase + "/evtator-editor-config.xml"; //$NON-NLS-1$
		ElementTreeNode templateNode = ElementTreeNode.read(new InputSource(configURL));
		ElementTreeUtil.localize(templateNode);
		
		String templateURL = urlBase + "/evtator-editor-template.xml"; //$NON-NLS-1$
		ElementTreeNode templateContent = ElementTreeNode.read(new InputSource(templateURL));
		// contentNode is attached to templateNode, so the method returns the localized config
		// with the template content and the DTD read into it.
		ElementTreeNode contentNode = ElementTreeNode.createBranchNode("content"); //$NON-NLS-1$
		contentNode.addChild(templateContent);
		templateNode.addChild(contentNode);
		
		DTDReader dtdReader = new DTDReader();
		// The DTD is resolved relative to the template entry URL and written into templateNode.
		dtdReader.read(templateURL, templateNode);
		return templateNode;
    }

	/**
	 * Load normalized content of "rich text" assets from the server.
	 * @param assetId the id of the asset
	 * @return content returned by the server, or null if assetId is 0
	 * @throws Exception
	 */
	private AXml loadRichTextContent(long assetId) throws Exception {
		if (assetId == 0)
			return null;

		// Version 0 always sends @currversion; the @version branch below can only run if version
		// is made positive.
		int version = 0;

		logger.fine("loadContent() " + assetId + " / " + version); //$NON-NLS-1$ //$NON-NLS-2$

		AXml dataXml = AXml.createElement("xml"); //$NON-NLS-1$
		DXml.addNamespaceDecl(dataXml);
		AXml assetXml = dataXml.create("assets.asset<*>"); //$NON-NLS-1$
		assetXml.put("@corpus:asset-cmd", "read"); //$NON-NLS-1$ //$NON-NLS-2$
		assetXml.put("@id", assetId); //$NON-NLS-1$
		if (version <= 0) {
			assetXml.put("@currversion", version); //$NON-NLS-1$
		} else {
			assetXml.put("@version", version); //$NON-NLS-1$
		}

		RMIClientCommand rmiCommand = null;
		AXml content;
		try {
			rmiCommand = appSession.createRmiCommand("translation.get-content2"); //$NON-NLS-1$
			rmiCommand.setDataSlotXml("data", dataXml); //$NON-NLS-1$
			rmiCommand.executeSync();
			// The completed state has to be checked explicitly because executeSync returning is
			// not enough to mean success.
			int ret = rmiCommand.getState();
			// 3 = command completed
			if (ret != 3)
				throw new RuntimeException("Command did not complete"); //$NON-NLS-1$

			content = rmiCommand.getDataSlotXml("content"); //$NON-NLS-1$
			if (content == null)
				throw new RuntimeException("No content"); //$NON-NLS-1$

		} catch (Exception e) {
			// The error is logged and then rethrown unchanged; the finally block still releases
			// the command.
			logger.log(Level.WARNING, "Error getting normalized content: ", e); //$NON-NLS-1$
			AXml contentRootXml = AXml.createElement("xml"); //$NON-NLS-1$
			throw e;

		} finally {
			if (rmiCommand != null)
				rmiCommand.release();
		}
		return content;
	}
}
