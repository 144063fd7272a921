/*
 * Static helpers that move an asset's "master" storage item between the server and the content
 * editor: loading editor definitions, content and structure templates, choosing a template,
 * checking well-formedness and writing edited content back. Most reads go through the session's
 * RMI connection by creating a download file locator for the storage item and fetching its
 * resource. Localized text comes from an optional "localization" element, read for the session
 * locale and applied by replacing ${...} tokens. Writing content uploads the serialized XML and
 * points the storage item at the uploaded temp path before the caller's update action runs in an
 * asset transaction.
 */
package com.evtator.client.support.contenteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.applet.misc.ConfigurationException;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.misc.Selector;
import com.evtator.client.support.applet.structureeditor.Template;
import com.evtator.client.support.applet.util.DetailedMessage;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Util methods for the content editor
 */
public class ContentEditorUtil {


  /**
   * Downloads the master storage item over RMI, parses it as XML and normalizes it, then applies
   * localization; unlike loadStructureTemplateXml, the localization element itself stays in the
   * returned document.
   */
  public static AXml loadEditorDef(AssetRef inputFormAssetRef) throws Exception {
    Asset asset = inputFormAssetRef.getAsset();
    StorageItem storage = asset.struct().getStorageItem("master");
    RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
    FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(storage);
    RMIResource resource = rmiConnection.getResource(fileLocator);
    AXml editorDef = resource.getXml();
    editorDef.normalize();
    AXml localizationXml = editorDef.find("localization");
    if (localizationXml != null) {
      Properties props = CXmlUtil.getLocalizationPropsFromXml(localizationXml, ApplicationSession.getSession().getLocale());
      // Every token written as ${key} in the definition is replaced using the properties read for
      // the session locale.
      editorDef.replaceTokens(props, "${", "}");
    }
    return editorDef;
  }


  /**
   * Load the content xml from the given asset
   * 
   * @param assetRef
   * @return Null if the asset has no master storage item
   * @throws IOException
   * @throws SAXException
   */
  public static AXml loadContent(AssetRef assetRef) throws IOException, SAXException {
    Asset asset = assetRef.getAsset();
    StorageItem storage = asset.struct().getStorageItem("master");
    if (storage == null) {
      return null;
    }
    // A local copy of the storage item is parsed directly when present; otherwise the content is
    // parsed from the file cache resource URL built for the storage item.
    FileURL localFile = storage.getLocalFile();
    if (localFile == null) {
      return CXmlUtil.parse(FileCacheResource.createWithStorageItem(storage).resourceURL);
    }
    else {
      return CXmlUtil.parse(localFile);
    }
  }


  /**
   * Scans every "evtator:asset-flag" feature and returns true at the first one whose value key is
   * "is-output-xsl"; an asset with no such feature yields false.
   */
  public static boolean isOutputForm(AssetRef possibleOutputForm) {
    for (AssetFeature assetFeature : possibleOutputForm.getAsset().struct().getAssetFeatureIter("evtator:asset-flag")) {
      if ("is-output-xsl".equals(assetFeature.getValueKey())) {
        return true;
      }
    }
    return false;
  }


  /**
   * The content is stored first, so the storage item already carries the new temp path when the
   * update action is executed in its own transaction.
   */
  public static void storeContentAndUpdateAsset(AssetRef tempTextAssetRef, AXml contentXml, AssetAction updateAssetAction) throws Throwable {
    ApplicationSession appSession = ApplicationSession.getSession();
    storeContent(tempTextAssetRef, contentXml);
    AssetTransaction assetTransaction = new AssetTransaction(appSession);
    assetTransaction.add(updateAssetAction);
    assetTransaction.startExecution();
  }

	/**
	 * Serializes the XML, uploads it and records the upload location on the asset's master storage
	 * item.
	 */
	private static void storeContent(AssetRef tempAssetRef, AXml contentXml) throws Exception {
		ApplicationSession appSession = ApplicationSession.getSession();
	  Asset asset = tempAssetRef.getAsset();
	  StorageItem storage = asset.struct().getStorageItem("master");
	  // A missing master storage item is created as "text/xml" under the asset's actual root
	  // element, so the upload below always has a target.
	  if (storage == null) {
	    AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
	    storage = asset.struct().createOrGetStorageItem(rootElement, "master", "text/xml");
	  }

	  // The XML is exported with UTF-8 declared and then turned into UTF-8 bytes, so the uploaded
	  // bytes match the declared encoding.
	  StringWriter stringWriter = new StringWriter();
	  CXmlUtil.exportXml(stringWriter, contentXml, "UTF-8", false);
	  String contentStr = stringWriter.toString();

	  // The upload locator is built from the asset's domain access and the storage item's
	  // mimetype, which is "text/xml" when the item was just created.
	  FileLocator targetFileLocator = appSession.getRMIConnection().createFileLocatorForUpload(asset.getDomainAccess(), storage.getMimetype());
	  InputStream in = new ByteArrayInputStream(contentStr.getBytes(StandardCharsets.UTF_8));
	  appSession.getRMIConnection().putInputStream(in, targetFileLocator, 0, -1L, null);
	  // The storage item now refers to the uploaded file by its filesystem name and relative URL
	  // instead of its earlier content.
	  storage.setTempFileSysAndPath(targetFileLocator.getFsName(), targetFileLocator.getRelURL());

	  // A local copy, when one exists, is rewritten with the same content so later local reads, as
	  // in loadContent, see the edit.
	  if (storage.getLocalFile() != null) {
	    contentXml.exportXml(storage.getLocalFile(), "UTF-8");
	  }
	}


  /**
   * @param appSession
   * @param templateAssetRef Ref to the template asset.
   * @throws IOException
   * @throws SAXException
   */
  public static AXml loadStructureTemplateXml(ApplicationSession appSession, AssetRef templateAssetRef) throws IOException, SAXException {
    // Like loadEditorDef but without normalizing; the localization element is removed from the
    // template so it is not part of the returned XML.
    StorageItem templateAssetStorage = templateAssetRef.getAsset().struct().getStorageItem("master");
    RMIClientConnection conn = appSession.getRMIConnection();
    FileLocator fileLocator = conn.createFileLocatorForDownload(templateAssetStorage);
    RMIResource resource = conn.getResource(fileLocator);
    AXml templateXml = resource.getXml();
    AXml localizationXml = templateXml.find("localization");
    if (localizationXml != null) {
      // Removal happens before token replacement, so only the remaining template is rewritten
      // while the detached element is still read for the locale's properties.
      localizationXml.remove();
      Properties localizationProps = CXmlUtil.getLocalizationPropsFromXml(localizationXml, appSession.getLocale());
      templateXml.replaceTokens(localizationProps, "${", "}");
    }
    return templateXml;
  }


  /**
   * @param appSession
   * @param templateAssetRef Ref to the template asset.
   * @throws Exception
   */
  public static ElementTreeNode loadStructureTemplateXml2(ApplicationSession appSession, AssetRef templateAssetRef) throws Exception {
    // Reads the raw bytes of the master storage item and parses them into an element tree instead
    // of an AXml document; localization is left to ElementTreeUtil.
    StorageItem templateAssetStorage = templateAssetRef.getAsset().struct().getStorageItem("master");
    RMIClientConnection conn = appSession.getRMIConnection();
    FileLocator fileLocator = conn.createFileLocatorForDownload(templateAssetStorage);
    byte[] data = conn.getResource(fileLocator).getBytes();
    ElementTreeNode templateNode = ElementTreeNode.read(new InputSource(new ByteArrayInputStream(data)));
    ElementTreeUtil.localize(templateNode);
    return templateNode;
  }

  
  /**
   * Chooses the loader by the master storage item's mimetype: "text/xml" builds the template from
   * the parsed element tree, ignoring the variant selector and root element name, while
   * "application/zip" fetches the file through the file cache and lets the zip loader use them;
   * any other mimetype is a ConfigurationException.
   */
  public static Template loadStructureTemplate(ApplicationSession appSession, AssetRef templateAssetRef, Selector<ItemInfo<String>> templateVariantSelector, String rootElementNameOpt, Handler<DetailedMessage> messageHandler, boolean loadSeparators) throws OperationCanceledException, ConfigurationException, Exception {
    StorageItem templateAssetStorage = templateAssetRef.getAsset().struct().getStorageItem("master");
    if ("text/xml".equals(templateAssetStorage.getMimetype())) {
      ElementTreeNode templateNode = loadStructureTemplateXml2(appSession, templateAssetRef);
      return new Template(templateNode, messageHandler, loadSeparators); 
      
    } else if ("application/zip".equals(templateAssetStorage.getMimetype())) {
      FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
      FileBase file = fileCache.getFileSyncEx(templateAssetStorage);
      return Template.createFromZipFile(file, templateVariantSelector, rootElementNameOpt, messageHandler);

    } else {
      throw new ConfigurationException("Unsupported template format: " + templateAssetStorage.getMimetype() + " (XML or zip/jar required)");
    }
  }

  
  /**
   * Wraps the single production flag in a one-element set for the overload below.
   */
  public static AssetRef loadStructureTemplateAsset(AssetRef assetRef, String productionFlag, boolean allowChoose, Logger logger) throws Exception {
    return loadStructureTemplateAsset(assetRef, Collections.singleton(productionFlag), allowChoose, logger);
  }
  
  
  /**
   * Loads the input form template assigned to the given asset.
   * If no template is assigned and allowChoose is set, the user is asked to select one.
   * @param assetRef
   * @param allowChoose If true the user will be blocked and asked to select a template.
   * @param logger
   * @throws Exception
   */
  public static AssetRef loadStructureTemplateAsset(AssetRef assetRef, Set<String> productionFlagOptions, boolean allowChoose, Logger logger) throws Exception {
    ApplicationSession appSession = ApplicationSession.getSession();
    AssetRef templateAssetRef = null;
    // A positive ID means the asset already has an "evtator:input-form" template assigned.
    long templateAssetID = AssetUtil.getTemplateAssetID(assetRef.getAsset(), "evtator:input-form");
    if (templateAssetID > 0) {
      AssetCacheKey key = new AssetCacheKey(templateAssetID, 0, 0);
      LoadAssetsAction action = new LoadAssetsAction(appSession, key);
      try {
        action.startExecution();
        // Only the first loaded asset ref is used as the template.
        templateAssetRef = action.getResultAssetRefs()[0];
      } catch (Throwable t) {
        logger.log(Level.SEVERE, "Could not load template asset", t);
        throw new Exception("Failed to load template", t);
      }
    }
    // The user is asked only when no template was assigned and allowChoose is set; otherwise null
    // can be returned.
    if (templateAssetRef == null && allowChoose) {
      ActionController actionController = AbstractApplication.getInstance().getActionController();
      try {
        DefaultAssetManager assetManager = appSession.getApplication().getAssetManager();
        logger.info("Ask user to choose input formular for asset " + assetRef);
        String title = appSession.getLocalizedString("select");
        String message = appSession.getLocalizedString("content-editor-choose-input-form", assetRef.getDisplayName());
        // The selection runs through the current thread's action, which is given the application's
        // action controller first.
        Action action = Action.getCurrentThreadActionEx();
        action.setActionController(actionController);
        templateAssetRef = assetManager.selectTemplateAssetRefPausing(action, assetRef, "evtator:input-form", productionFlagOptions, true, true, title, message);
        // Not choosing a template is reported as a message exception with a fixed key rather than
        // returned as null.
        if (templateAssetRef == null) {
          throw new MessageException("incopy-editor-error-no-input-forms");
        } else {
          logger.info("using template " + templateAssetRef + " to checkout asset " + assetRef);
        }
      } catch (UserCancelledException e) {
        throw e;
      } catch (MessageException e) {
        throw e;
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
    return templateAssetRef;
  }


  /**
   * Does nothing for assets without a master storage item or whose mimetype is not "text/xml";
   * otherwise downloads and parses the content.
   */
  public static void checkXmlWellFormed(AssetRef assetRef) {
    Asset asset = assetRef.getAsset();
    StorageItem storage = asset.struct().getStorageItem("master");
    if (storage == null || !storage.getMimetype().equals("text/xml")) {
      return;
    }
    RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
    try {
      FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(storage);
      RMIResource resource = rmiConnection.getResource(fileLocator);
      // The parsed document is discarded; the call is made only so that malformed XML raises a
      // SAXException.
      resource.getXml();
    } catch (IOException | MessageException e) {
      // Content that cannot be read is tolerated; only malformed XML is reported.
    } catch (SAXException e) {
      // The SAX error is replaced by a localized message that names the asset.
      throw new MessageException(ApplicationSession.getSession().getLocalizedString("content-editor-xml-not-well-formed", assetRef.getName()));
    }
  }


}
