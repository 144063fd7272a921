package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.AdobeVersionHandler;
import com.evtator.client.javaclient.layout.LayoutAllowedItem;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutPermissionManager;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.MacAppHandles;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class InCopyApplication.
 *
 */
public class InCopyApplication extends LayoutApplication
{
	@SuppressWarnings("hiding")
	private static final Logger logger = Logger.getLogger(InCopyApplication.class.getName());

	// ---------------------------------------------------------------------------

	/** Constant APPLICATION_ID. */
	public static final String APPLICATION_ID = "incopy";


	/** Constant DOCUMENT_MIMETYPES. */
	private static final String[] DOCUMENT_MIMETYPES = new String[] {
		"text/x-indesign-incopy",
		"application/x-incopy-interchange",
		"application/vnd.adobe.incopy-icml",
	};

	/** Constant for Windows OLE progID. */
	private static final String PROG_ID = "InCopy.Application";

	/** Constant for Mac InCopy handles. */
	public static final MacAppHandles MAC_APP_HANDLES = new MacAppHandles("K2  ", "eXex", "cOwA", "xtCH", "InCp", "givn", "com.adobe.InCopy");

	/** Constant for Windows InCopy handles. */
	public static final WinAppHandles WIN_APP_HANDLES = new WinAppHandles(PROG_ID, "executeXml", true);

	/** Constant textFilterNameInCopyStory. */
	public static final String TEXT_FILTER_INCOPY = "InCopyStory";


	/** Constant textFilterNameInCopyInterchange. */
	public static final String TEXT_FILTER_INCOPY_INTERCHANGE = "InCopyInterchange";


	/** Constant textFilterNameInCopyMarkup - inCopyMarkupMimetype != inCopyInterchangeMimetype. */
	public static final String TEXT_FILTER_INCOPY_MARKUP = "InCopyMarkup";


	// ---------------------------------------------------------------------------

	protected InCopyApplication()
	{
		super(APPLICATION_ID, "Adobe InCopy", false);
	}


	/**
	 * Method createInstance.
	 *
	 * @return InCopyApplication
	 */
	public static InCopyApplication createInstance()
	{
		InCopyApplication instance = new InCopyApplication();
		instance.init();
		logger.info("InCopyApplication created");
		return instance;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getApplicationType()
	 */
	@Override
	public LayoutProcessId.Application getApplicationType()
	{
		return LayoutProcessId.Application.INCOPY;
	}


	@Override
	public MacAppHandles getMacAppHandles()
	{
		return MAC_APP_HANDLES;
	}


	/**
	 * @return WinAppHandles
	 */
	@Override
	public WinAppHandles getWinAppHandles()
	{
		return WIN_APP_HANDLES;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getMinSupportedLayoutApplicationVersion()
	 */
	@Override
	protected int getMinSupportedLayoutApplicationVersion()
	{
		// Versions below 13 are rejected by checkApplicationVersion as no longer supported.
		return 13;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getSupportedApplicationIds(boolean)
	 */
	@Override
	public Collection<LayoutProcessId> getSupportedApplicationIds(boolean includeServers)
	{
		if (AppEnvironment.isWindows())
		{
			return inCopyVersionHandler.getClientLayoutProcessesForWin();
		}
		else if (AppEnvironment.isMacintosh())
		{
			return inCopyVersionHandler.getClientLayoutProcessesForMac();
		}
		// Only Windows and Mac are supported; every other platform throws.
		throw new UnsupportedOperationException("method getSupportedApplicationIds not implemented for this platform");
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getPluginInstallInfo(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public PluginInstallInfo getPluginInstallInfo(LayoutProcessId processId)
	{
		String processIdString = processId.getId();
		if (AppEnvironment.isMacintosh())
		{
			return inCopyVersionHandler.getPluginInstallInfoForMac(processIdString);
		}
		else if (AppEnvironment.isWindows())
		{
			return inCopyVersionHandler.getPluginInstallInfoForWin(processIdString);
		}
		throw new IllegalStateException("internal error: getPluginInstallInfo must only be called on Mac or Windows platforms");
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#canHandleStorageAppVersion(java.lang.String)
	 */
	@Override
	public final boolean canHandleStorageAppVersion(String appVersionStr)
	{
		VersionNumber appVersion = VersionNumber.fromStringNoEx(appVersionStr);
		// Unparseable version strings are reported as incompatible instead of throwing.
		if (appVersion == null)
		{
			return false;
		}
		String processIdString = getCurrentProcessIdEx().getId();
		return inCopyVersionHandler.isLayoutProcessCompatibleToVersion(processIdString, appVersion);
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getCompatibleAppVersions(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public List<VersionNumber> getCompatibleAppVersions(LayoutProcessId layoutProcess)
	{
		String processIdString = layoutProcess.getId();
		// A process without an id falls back to the base-class lookup.
		if (processIdString == null)
		{
			return super.getCompatibleAppVersions(layoutProcess);
		}
		return inCopyVersionHandler.getCompatibleAppVersions(processIdString);
	}

	// ---------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isUTF16Communication(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public boolean isUTF16Communication(LayoutProcessId processId)
	{
		assert processId != null : "processId not set";
		// The processId must carry a known application version; major 4 and above communicate in
		// UTF-16.
		return processId.getAppVersion().major >= 4; // since version CS3
	}

	// ---------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getRequiredInterfaceVersion(com.evtator.client.support.util.VersionNumber)
	 */
	@Override
	public VersionNumber getRequiredInterfaceVersion(VersionNumber appVersion)
	{
		return inCopyVersionHandler.getMinInterfaceVersion(appVersion, isServerMode);
	}


	/**
	 * Check that the given application version is supported.
	 * @param version VersionNumber
	 * @exception LayoutException
	 */
	@Override
	public void checkApplicationVersion(VersionNumber version) throws LayoutException
	{
		int majorApplicationVersion = version.major;
		// A major version of -1 skips every check; versions 0 to 2 fail as unsupported, and
		// versions 3 up to the minimum fail as no longer supported.
		if (majorApplicationVersion == -1)
		{
			return; // ignore special version, used for unit tests
		}
		if (majorApplicationVersion < 3)
		{
			throw new LayoutException("LayoutAssetApplication.wrong-application-version", "Version {0} of {1} is not supported",
					majorApplicationVersion, getName());
		}
		else if (majorApplicationVersion < getMinSupportedLayoutApplicationVersion())
		{
			throw new LayoutException("LayoutAssetApplication.application-version-no-longer-supported", "Application {0} is no longer supported",
					getStorageAppVersionDescription(version));
		}
	}


	/**
	 * Check for supported platform.
	 *
	 * @return boolean
	 */
	public static boolean isSupported()
	{
		return AppEnvironment.isMacintosh() || AppEnvironment.isWindows();
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isAllowedCreateXml(com.evtator.client.support.asset.data.AssetRef)
	 */
	@Override
	public boolean isAllowedCreateXml(AssetRef assetRef)
	{
		LayoutProcessId processId = getCurrentProcessIdEx();
		// Before version 6 XML creation is refused regardless of what the base class allows.
		if (processId.getAppVersion().major < 6) // only since CS4 (version 6)
		{
			return false;
		}
		return super.isAllowedCreateXml(assetRef);
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getXmlFilterName()
	 */
	@Override
	public String getXmlFilterName()
	{
		LayoutProcessId processId = getCurrentProcessIdEx();
		if (processId.getAppVersion().major < 6) // only since CS4 (version 6)
		{
			return null;
		}
		return "XML";
	}
	// ---------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isActivateCommandSupported()
	 */
	@Override
	protected boolean isActivateCommandSupported()
	{
		return true;
	}


	/*
	 * LayoutApplication interface implementation
	 */
	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getPreferencesElement(com.evtator.support.xml.AXml)
	 */
	@Override
	protected AXml getPreferencesElement(AXml prefsXml)
	{
		AXml prefNode = prefsXml.find(APPLICATION_ID);
		if (prefNode == null)
		{
			// A missing preferences node is replaced by a new empty element.
			return AXml.createElement(APPLICATION_ID);
		}
		return prefNode;
	}


	/**
	 * Method updatePreferences.
	 * @param xml AXml
	 */
	@Override
	protected void updatePreferences(AXml xml)
	{
		super.updatePreferences(xml);

		useTemplate = xml.getBoolean("@use-layout", true);
		// EPS, PDF and PDF preview creation are always disabled, whatever the preferences say.
		createEpsAllowItems = new LayoutAllowedItem[0]; // no EPS
		createPdfAllowItems = new LayoutAllowedItem[0]; // no PDF
		createPdfPreviewAllowItems = new LayoutAllowedItem[0]; // no PDF preview
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getStorageAppVersionDescription(com.evtator.client.support.util.VersionNumber)
	 */
	@Override
	public String getStorageAppVersionDescription(VersionNumber appVersion)
	{
		String description = inCopyVersionHandler.getClientProcessName(appVersion);
		if (description == null)
		{
			// When the handler has no name for the version, the application name plus the version
			// string is used.
			description = getName() +  " " + appVersion.versionString;
		}
		return description;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#addApplicationVersionInfo(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public void addApplicationVersionInfo(LayoutProcessId processId)
	{
		VersionNumber appVersion = processId.getAppVersion();
		String id = inCopyVersionHandler.getClientProcessIdString(appVersion);
		if (id == null)
		{
			// An unknown version leaves the process id unchanged.
			return;
		}
		String name = inCopyVersionHandler.getClientProcessName(appVersion);
		processId.setIdAndName(id, name);
	}


	/**
	 * Method createPermissionManager.
	 *
	 * @return LayoutPermissionManager
	 */
	@Override
	protected LayoutPermissionManager createPermissionManager()
	{
		return new InCopyPermissionManager(this);
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isSectionStartAtFirstPage()
	 */
	@Override
	public boolean isSectionStartAtFirstPage()
	{
		return true; // for inCopy textframes, there is no real pages thus no section start at page n (some offset /startAt)
	}


	private boolean useTemplate=true; // do really use the template layout asset file


	/**
	 * Method useTemplate.
	 *
	 * @return boolean
	 */
	public boolean useTemplate()
	{
		return useTemplate;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isHiddenDocumentAllowed()
	 */
	@Override
	public boolean isHiddenDocumentAllowed()
	{
		// the default / standalone InCopy document is normaly a hidden one but maybe because some InCopy Documents conflict with the standalone one
		// --> so allow to open the standalone InCopy Document hidden as well
		return true;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isInlineTextPreviewPossible()
	 */
	@Override
	public boolean isInlineTextPreviewPossible()
	{
		return true; // inCopy creates a inline preview after checkout because inCopy documents do not have pages
	}


	/**
	 * Factory method to create LayoutDocument from Xml node
	 * Each Application must return the correct LayoutDocument
	 *
	 * @param xml AXml
	 * @return LayoutDocument
	 */
	@Override
	public LayoutDocument createDocument(AXml xml)
	{
		return new InCopyDocument(this, xml);
	}


	/**
	 * Inside checkout is never possible for InCopy.
	 *
	 * @param mimetypeID mimetypeID
	 * @return boolean
	 */
	@Override
	public boolean isCheckoutInsidePossible(String mimetypeID)
	{
		return false; // no inside checkout for InCopy --> Only workgroup documents have child storages on
	}

	// --------------------------------------------------------
	// --------------------------------------------------------
	// for script commands: place pictures via data link


	/**
	 * Place pictures via data link, controlled by the preference attribute
	 * place-picture-via-data-link.
	 *
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isPlacePictureViaDataLink()
	 */
	@Override
	public boolean isPlacePictureViaDataLink()
	{
		return prefXml.getAttrBoolean("place-picture-via-data-link", true); // for inCopy this is true as default
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#checkPlacePictureViaDataLink(com.evtator.client.javaclient.layout.LayoutProcessId, com.evtator.model.corpus.impl.StorageItem)
	 */
	@Override
	public boolean checkPlacePictureViaDataLink(LayoutProcessId processId, StorageItem placedStorage) throws LayoutException
	{
		if (!isPlacePictureViaDataLink())
		{
			return false;
		}
		// Picture placement via data link requires both the preference and version 6 or later;
		// after those checks an interface below 2.5.53 throws instead of falling back.
		if (processId.getAppVersion().major < 6) // inCopy CS4 (inCopy version 6)
		{
			return false;
		}

		Asset asset = Asset.getAssetEx((DataObject) placedStorage);
		if (Asset.AssetType.VIDEO.hasMainType(asset.getType()) || Asset.AssetType.AUDIO.hasMainType(asset.getType()))
		{
			// video and audio assets are placed via local file
			return false;
		}

		// code to check for the required interface version
		if (!processId.getInterfaceVersion().isGreaterOrEqual(2, 5, 53))
		{
			throw new LayoutException("place-picture-via-data-link-requires-plugin-version",
					"Placing pictures via data link (i.e. without mounted volume) requires XMLCommand plugin {0} or or higher", "2.5.53");
		}
		return true;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#useRestDataLinks(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public boolean useRestDataLinks(LayoutProcessId processId)
	{
		Boolean use = prefXml.getAttrBoolean("use-rest-data-links");
		if (use != null)
		{
			return use;
		}
		// An explicit preference wins; otherwise REST data links are used from interface 2.7.0 on.
		return processId.getInterfaceVersion().isGreaterOrEqual(2, 7, 0); // as default use REST API for data links
	}

	// --------------------------------------------------------


	/**
	 * Method getMimetypeID.
	 *
	 * @return String
	 */
	@Override
	public String getMimetypeID()
	{
		// The first entry of DOCUMENT_MIMETYPES is the default, so the order of that array
		// matters.
		return DOCUMENT_MIMETYPES[0]; // inCopy 3 asset application
	}


	/**
	 * Method getMimetypeIDs.
	 *
	 * @return String[]
	 */
	@Override
	public String[] getMimetypeIDs()
	{
		return DOCUMENT_MIMETYPES;
	}


	/**
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getMimetypeBook()
	 */
	@Override
	public String getMimetypeBook()
	{
		return null;
	}


	/**
	 * Method getMimetypeText.
	 *
	 * @return String
	 */
	@Override
	public String getMimetypeText()
	{
		String mimetype = prefXml.getAttr("mimetype-text", null);
		if (mimetype != null)
		{
			return mimetype;
		}
		LayoutProcessId processId = getCurrentProcessIdEx();
		int majorVersion = processId.getAppVersion().major;
		// A configured mimetype is returned before the version check, so the override works even
		// when the version is unknown; 0 or below means unknown, and versions 1 and 2 are
		// unsupported.
		if (majorVersion <= 0)
		{
			throw new IllegalStateException("getMimetypeText called, but version of application " + processId.getName() + " is unknown");
		}
		if (majorVersion < 3)
		{
			throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
		}
		// Version 6 stores interchange text but reads both formats (see getTextMimetypes); version
		// 7 and above use ICML.
		switch (majorVersion)
		{
		case 3:
			return "text/x-indesign-incopy"; // inCopy asset application & inCopy 3 backward compatibility

		case 4: // inCopy CS3 interchange
		case 5: // inCopy CS3 interchange
		case 6: // inCopy Cs4 interchange level
			return "application/x-incopy-interchange"; // inCopy CS3 asset application

		default: // inCopy CS5 interchange
			return "application/vnd.adobe.incopy-icml"; // inCopy CS5 asset application
		}
	}


	/**
	 * Method getTextMimetypes.
	 * @return String[]
	 */
	@Override
	public String[] getTextMimetypes()
	{
		LayoutProcessId processId = getCurrentProcessIdEx();
		int majorVersion = processId.getAppVersion().major;
		if (majorVersion <= 0)
		{
			throw new IllegalStateException("getTextMimetypes called, but version of application " + processId.getName() + " is unknown");
		}
		if (majorVersion < 3)
		{
			throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
		}

		switch (majorVersion)
		{
		case 3:
			return new String[] { "text/x-indesign-incopy" }; // inCopy asset application & inCopy 3 backward compatibility

		case 4: // inCopy CS3
		case 5: // inCopy CS3
			return new String[] { "application/x-incopy-interchange" }; // inCopy CS3 asset application + used for preview

		// Version 6 lists ICML first, followed by interchange.
		case 6: // inCopy CS4
			// support both text mimetypes for CS4
			return new String[] { "application/vnd.adobe.incopy-icml", "application/x-incopy-interchange" };

		default: // inCopy CS5
			return new String[] { "application/vnd.adobe.incopy-icml" }; // inCopy CS5 asset application + used for preview
		}
	}


	/**
	 * For inCopy we need a different mimetype for the preview (inline) text storage.
	 *
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getMimetypeTextPreview()
	 */
	@Override
	public String getMimetypeTextPreview()
	{
		String mimetype = prefXml.getAttr("mimetype-text-preview", null); // check for expert option override
		if (mimetype != null)
		{
			return mimetype;
		}
		LayoutProcessId processId = getCurrentProcessIdEx();
		int majorVersion = processId.getAppVersion().major;
		if (majorVersion <= 0)
		{
			throw new IllegalStateException("getMimetypeTextPreview called, but version of application " + processId.getName() + " is unknown");
		}
		if (majorVersion < 3)
		{
			throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
		}
		switch (majorVersion)
		{
		case 3:
			return "text/x-indesign-incopy"; // inCopy asset application

		case 4:
		case 5:
		case 6:
			return "application/x-incopy-interchange"; // inCopy CS3

		// From version 7 the preview uses the snippet format rather than the story format, which
		// getTextFilterName maps to InDesignSnippetFile.
		default:
			return "application/vnd.adobe.indesign-idms"; // the "normal" text.preview mimetype
		}
	}


	/**
	 * Translate mimetype id to InDesign internal text-filter name.
	 *
	 * @param mimetypeID mimetypeID
	 * @return String
	 */
	@Override
	public String getTextFilterName(String mimetypeID)
	{
		if ("application/vnd.adobe.incopy-icml".equals(mimetypeID))
		{
			return TEXT_FILTER_INCOPY_MARKUP; // CS5 inCopy with markup
		}
		else if ("application/x-incopy-interchange".equals(mimetypeID))
		{
			return TEXT_FILTER_INCOPY_INTERCHANGE; // inCopy with interchange CS3 / CS4
		}
		else if ("text/x-indesign-incopy".equals(mimetypeID))
		{
			return TEXT_FILTER_INCOPY; // old version for inCopy 3.0 plain text only
		}
		else if ("text/x-indesign-tagged".equals(mimetypeID))
		{
			return "InDesign Tagged Text";
		}
		else if ("application/vnd.adobe.indesign-idms".equals(mimetypeID))
		{
			return "InDesignSnippetFile";
		}
		// An unknown mimetype yields an empty filter name, not null.
		return "";
	}

	/**
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getTextPreviewReportOptions()
	 */
	@Override
	public Map<String, String> getTextPreviewReportOptions()
	{
		throw new IllegalStateException("getTextPreviewReportOptions called on InCopyAssetApplication");
	}


	/**
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getAssetStorageText(com.evtator.client.support.asset.data.AssetRef, int)
	 */
	@Override
	public StorageItem getAssetStorageText(AssetRef assetRef, int assetElementIndex)
	{
		throw new IllegalStateException("getAssetStorageText called on InCopyAssetApplication");
	}


	/**
	 * Check for InCopy asset text mimetype.
	 *
	 * @param mimetype mimetype
	 * @return boolean
	 */
	@Override
	public boolean isTextMimetype(String mimetype)
	{
		return "text/x-indesign-incopy".equals(mimetype) || "application/x-incopy-interchange".equals(mimetype)
				|| "application/vnd.adobe.incopy-icml".equals(mimetype) || "text/x-indesign-tagged".equals(mimetype);
	}


	/**
	 * Method openInCopyDocumentInitially
	 * Interface InCopy
	 * @param parentAssetRef the layout parent asset
	 * @param assetRef the inCopy story asset
	 * @param layoutAssetRef the layout asset
	 * @param readOnly true: only the text will be imported, the layout itself will not be available (with no text frame)
	 * @return PageBasedDocument
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	public PageBasedDocument openInCopyDocumentInitially(AssetRef parentAssetRef, AssetRef assetRef, AssetRef layoutAssetRef, boolean readOnly)
			throws LayoutException, UserCancelledException
	{
		return openInCopyDocument(parentAssetRef, assetRef, layoutAssetRef, true, readOnly);
	}


	/**
	 * InCopy Application registered as current application: be sure to set a clean current document for local file open (this means attached by asset ref)
	 * @param parentAssetRef the parent asset ref for unmodified open
	 * @param assetRef the inCopy asset ref
	 * @return PageBasedDocument
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	public PageBasedDocument openInCopyDocumentLocally(AssetRef parentAssetRef, AssetRef assetRef) throws LayoutException, UserCancelledException
	{
		return openInCopyDocument(parentAssetRef, assetRef, null, false, false);
	}


	public boolean isConvertIncxForCS4()
	{
		return prefXml.getAttrBoolean("convert_incx_for_cs4", true);
	}


	/**
	 * Open InCopy document.
	 * @param parentAssetRef
	 * @param assetRef
	 * @param layoutAssetRef
	 * @param isFirstOpen
	 * @param readOnly
	 * @return PageBasedDocument
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	private PageBasedDocument openInCopyDocument(AssetRef parentAssetRef, AssetRef assetRef, AssetRef layoutAssetRef, boolean isFirstOpen, boolean readOnly)
			throws LayoutException, UserCancelledException
	{
		logger.info("openInCopyDocument (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", layoutAsset=" + layoutAssetRef + "] - start");
		Asset asset = assetRef.getAsset();
		FileBase localLayoutFile; // local layout file
		if (parentAssetRef != null)
		{
			localLayoutFile = ClientAsset.wrap(parentAssetRef).getLocalFormularInputFile();
		}
		else
		{
			localLayoutFile = ClientAsset.wrap(asset).getLocalFormularInputFile();
		}

		// find all InCopy story storages
		List<StorageItem> storages = new ArrayList<>();
		// Storages are selected by any supported document mimetype rather than by getMimetypeText,
		// so stories stored in an older format are still found.
		for (StorageItem storage : asset.struct().getStorageItemIter("master"))
		{
			if (isSupportedMimetype(storage.getMimetype())) // test for supported storage mimetypes instead of mimetype text
			{
				storages.add(storage);
			}
		}

		PageBasedDocument document;
		// Zero master storages is an error; more than one is accepted only when a layout file
		// exists, because without a layout only the first storage is opened as a plain text file.
		switch (storages.size())
		{
		case 0:
			throw new LayoutRTException("InCopyAssetApplication.10", "No InCopy master storage of asset {0} found", asset);

		case 1:
			break; // exactly one text storage

		default:
			if (localLayoutFile == null) // more than one text can only be opened with a layout
			{
				throw new LayoutException("InCopyAssetApplication.without-layout-only-one-text-allowed",
						"InCopy asset {0} contains more than one text and can only be opened with a layout document", asset);
			}
			break;
		}

		if (localLayoutFile == null)
		{
			// This branch is reached with exactly one storage, since the switch above rejects more
			// than one when there is no layout file.
			FileBase localTextFile = storages.get(0).getLocalFileEx();
			document = PageBasedDocument.cast(openDocument(localTextFile, true, false).document);
		}
		else
		{
			if (readOnly)
			{
				// readonly document
				Check.isTrue(layoutAssetRef != null, "missing layoutAssetRef", new Object[0]);
				document = PageBasedDocument.cast(openDocument(localLayoutFile, true, true).document);
				// In mounted mode the read-only layout is reopened without any file links being
				// created.
				if (!isVFSMode()) // no frame attributes in mounted mode for readonly documents
				{
					createFileLinksInitially(document, assetRef, layoutAssetRef);
				}
				// The layout is opened twice on purpose: the first open (third argument true)
				// receives the file links, the second open (third argument false) replaces it as
				// the document that is returned.
				document = PageBasedDocument.cast(openDocument(localLayoutFile, true, false).document);
			}
			else
			{
				if (isFirstOpen)
				{
					Check.isTrue(layoutAssetRef != null, "missing layoutAssetRef", new Object[0]);
				}

				// NOT readonly document
				document = PageBasedDocument.cast(getOpenDocument(parentAssetRef, assetRef));
				// On a first open without a workgroup parent, an already open copy is closed
				// without further prompting (second argument false), so the links are always
				// rebuilt on a freshly opened file.
				if (document != null && isFirstOpen && parentAssetRef == null)
				{
					logger.warning("Document " + document.getUid() + " of asset " + assetRef + " is already open - closing that document");
					closeDocument(document, false, null);
					document = null;
				}
				if (document != null) // the document is already open
				{
					// The report refreshes the box uids of a document that was already open before
					// links are reset, because frame lookups by uid would otherwise use stale
					// data.
					reportDocument(document, new LayoutMessage.ReportOptions()); // required to get the newest box uids
					// A child document of a workgroup that is already open only gets its file
					// paths reset on the first open; on later opens it is returned as it is.
					if (isFirstOpen && parentAssetRef != null) // reset the local file path for a child document of a workgroup
					{
						createFileLinks(document, assetRef, layoutAssetRef, true); // reset file paths for inCopy checkout
					}
				}
				else
				{
					document = PageBasedDocument.cast(openDocument(localLayoutFile, true, true).document); // open because it is not open
					// Without a workgroup parent the links are built from the story asset; with
					// one they are built from the parent, and in both cases the assets checked out
					// inside it are then linked into the same document.
					if (parentAssetRef == null) // no workgroup
					{
						createFileLinks(document, assetRef, layoutAssetRef, isFirstOpen);
						AssetRef[] childAssetRefs = getCheckedoutInsideAssetRefs(assetRef);
						for (AssetRef childAssetRef : childAssetRefs)
						{
							createFileLinks(document, childAssetRef, layoutAssetRef, isFirstOpen);
						}
					}
					else
					// workgroup: connect the boxes of all inCopy storages to its own asset ref - skip the attached parents
					{
						createFileLinks(document, parentAssetRef, layoutAssetRef, isFirstOpen);
						AssetRef[] childAssetRefs = getCheckedoutInsideAssetRefs(parentAssetRef);
						for (AssetRef childAssetRef : childAssetRefs)
						{
							createFileLinks(document, childAssetRef, layoutAssetRef, isFirstOpen);
						}
					}
				}

				if (isFirstOpen)
				{
					// Only a first open verifies the links, and it checks against the parent when
					// there is one, matching the asset the links were created from.
					checkFileLinks(document, parentAssetRef != null ? parentAssetRef : assetRef, layoutAssetRef);
				}
			}
		}

		logger.info("openInCopyDocument (InCopy) [assetRef=" + assetRef + ", document " + document.toDialog() + "] - finished");
		return document;
	}


	/*
	 * getCheckedoutInsideAssetRefs
	 */
	private AssetRef[] getCheckedoutInsideAssetRefs(AssetRef parentAssetRef) throws LayoutException, UserCancelledException
	{
		try
		{
			// User cancellation is passed on unchanged; any other failure is wrapped in a
			// LayoutException.
			return getAssetManager().getCheckedoutInsideAssetRefs(getCurrentActionEx(), parentAssetRef);
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LayoutException(e);
		}
	}


	/**
	 * Create file link or reset the existing file paths.
	 * @param document
	 * @param assetRef
	 * @param formularAssetRef
	 * @param isFirstOpen
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	private void createFileLinks(PageBasedDocument document, AssetRef assetRef, AssetRef formularAssetRef, boolean isFirstOpen) throws LayoutException, UserCancelledException
	{
		if (isFirstOpen)
		{
			createFileLinksInitially(document, assetRef, formularAssetRef);
		}
		else
		{
			createFileLinks(document, assetRef);
		}
	}


	/**
	 * Create file links for all actual sub storages.
	 * @param document
	 * @param assetRef
	 * @param formularAssetRef
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	private void createFileLinksInitially(PageBasedDocument document, AssetRef assetRef, AssetRef formularAssetRef) throws LayoutException, UserCancelledException
	{
		Asset asset = assetRef.getAsset();
		LayoutMessage message = createMessage();
		for (AssetElement childAssetElement : asset.struct().getActualChildSequenceIter())
		{
			// Relations are looked up with child version 0, and only the first match per child
			// element is used; further matches are ignored.
			List<ChildAssetElementRel> childElementRels = getChildElementRels(formularAssetRef.getAsset(), asset.getId(), 0, childAssetElement.getIdx(), AssetTyping.AssetRelType.ACTUAL);
			if (childElementRels.size() >= 1)
			{
				ChildAssetElementRel childElementRel = childElementRels.get(0);
				if (isSupportedMimetype(childElementRel.getChildStorageMimetype())) // all supported text mimetypes
				{
					String frameUid = childElementRel.getIdExtern();
					// A relation without an external id is treated as a hard error, because that
					// id is the uid of the frame that receives the text.
					Check.notNull(frameUid, "External ID not set for elementRel {0}", childElementRel);
					LayoutElementBox frame = document.getBoxByUidEx(frameUid);

					StorageItem storage = LayoutUtil.getAssetStorageEx(assetRef, childElementRel, getMimetypeID(), true);
					createFileLink(message, storage, frame);

					// The frame uid is stored in the checked-out info so that later opens can
					// relink by createFileLinks(document, assetRef) without the layout asset.
					setLocalPlacementInfo(frameUid, storage);
				}
			}
		}
		// The report command is appended after all link commands in the same message, so the
		// returned output reflects the document after the links were set.
		String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();

		executeMessage(message);

		document.updateDocument(message.getOutputXml(), documentKey);
	}


	/**
	 * Check the status of all file links (source path must be set correctly).
	 * @param document
	 * @param assetRef
	 * @param formularAssetRef
	 */
	private void checkFileLinks(PageBasedDocument document, AssetRef assetRef, AssetRef formularAssetRef)
	{
		Asset asset = assetRef.getAsset();
		for (AssetElement childAssetElement : asset.struct().getActualChildSequenceIter())
		{
			List<ChildAssetElementRel> childElementRels = getChildElementRels(formularAssetRef.getAsset(), asset.getId(), 0, childAssetElement.getIdx(), AssetTyping.AssetRelType.ACTUAL);
			if (childElementRels.size() >= 1)
			{
				ChildAssetElementRel childElementRel = childElementRels.get(0);
				if (isSupportedMimetype(childElementRel.getChildStorageMimetype())) // all supported text mimetypes
				{
					String frameUid = childElementRel.getIdExtern();
					Check.notNull(frameUid, "External ID not set for elementRel {0}", childElementRel);
					LayoutElementBox frame = document.getBoxByUidEx(frameUid);

					LayoutElementText textContent = (LayoutElementText) frame.getContentElement();
					// An empty box has no text content element and is not checked.
					if (textContent != null) // the box may be empty
					{
						String filePath = textContent.getFilePath();
						// A missing file path fails the check for that box instead of being
						// silently accepted.
						Check.isTrue(filePath != null, "File link not set correctly for box {0} and text asset {1}", frameUid, assetRef.getDisplayName());
					}
				}
			}
		}
	}


	/**
	 * Create file links for all sub components.
	 *
	 * @param document
	 * @param assetRef
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	private void createFileLinks(PageBasedDocument document, AssetRef assetRef) throws LayoutException, UserCancelledException
	{
		LayoutMessage message = createMessage();
		for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class))
		{
			String frameUid = getLocalPlacementInfo(storage);
			// Storages without a stored placement are skipped; they are placed only through a
			// master placement, not in this document.
			if (frameUid != null) // is it NOT set the asset storage has no placement at the given inCopy xmp/aco document (but a master placement)
			{
				LayoutElementBox frame = document.getBoxByUidEx(frameUid);
				createFileLink(message, storage, frame);
			}
		}
		String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();

		executeMessage(message); // set file links of all collected boxes

		document.updateDocument(message.getOutputXml(), documentKey);
	}


	/**
	 * Method getLocalPlacementInfo.
	 *
	 * @param storage storage
	 * @return frameUid of the current place
	 */
	private String getLocalPlacementInfo(StorageItem storage)
	{
		AXml checkedOutInfo = storage.getCheckedoutInfo();
		return checkedOutInfo != null ? checkedOutInfo.getAttr("placement-info", null) : null;
	}


	/**
	 * Method setLocalPlacementInfo.
	 *
	 * @param localPlacementInfo frameUid
	 * @param storage storage
	 */
	private void setLocalPlacementInfo(String localPlacementInfo, StorageItem storage)
	{
		// An empty uid is normalised to null, so an empty placement-info attribute is never
		// written and no checked-out info is created just to hold it.
		if (localPlacementInfo != null && localPlacementInfo.length() == 0)
		{
			localPlacementInfo = null;
		}
		// Checked-out info is created only when there is a uid to store; otherwise an existing
		// entry, if any, has its attribute cleared.
		AXml checkedOutInfo = storage.createOrGetCheckedoutInfo(localPlacementInfo != null);
		// Read-only storages return null here, and nothing is stored for them.
		if (checkedOutInfo != null) // is null for readonly
		{
			checkedOutInfo.setAttr("placement-info", localPlacementInfo);
		}
	}


	/**
	 * Create file link for one given element/storage combination.
	 * <br>Changes the given boxes of the inCopy story in the InCopy main document.
	 *
	 * @param message layout message to store the command into
	 * @param storage inCopy text story storage item
	 * @param frame frame to fill the text
	 */
	private void createFileLink(LayoutMessage message, StorageItem storage, LayoutElementBox frame)
	{
		// In mounted mode the existing frame id and placement-status attributes are dropped before
		// the import is linked.
		if (frame.isFrame() && isVFSMode())
		{
			frame.removeFrameAttributes(); // disable existing frame id and placement-status attr of original frame attributes
		}
		List<LayoutElementBox> allChainedTextBoxes = new ArrayList<>(); // for a multibox import collect all boxes
		frame.getBoxesOfSameContentElement(allChainedTextBoxes);

		// Every box of a threaded story is unlocked, and only the changed boxes are written back,
		// so that the imported text can flow through the whole chain.
		for (LayoutElementBox box : allChainedTextBoxes) // unlock all linked boxes
		{
			box.setContentLock(false);
			if (box.isChanged()) // if any attr in a given LayoutElementBox has changed store the new xml data into the layout file, workaround for InDesign API
			{
				message.appendCmdExecute(box);
			}
		}

		FileBase file = storage.getLocalFileEx();
		// The text filter depends on the storage's own mimetype, so stories stored in an older
		// format are imported with their matching filter.
		importTextWithFileLink(frame, file, getTextFilterName(storage.getMimetype()), message, new StoryLinkRemoveHandler(true)); // allow modifyTextAfterImport for external modification
		logger.info("import text (with file link) into box " + frame.getUid() + ": " + file);
	}


	/**
	 * Method getChildElementRels.
	 *
	 * @param asset parent asset
	 * @param childAssetID child asset id
	 * @param childCurrVersion child current version
	 * @param childIndex child index
	 * @param relType relation type
	 * @return List
	 */
	public static List<ChildAssetElementRel> getChildElementRels(Asset asset, long childAssetID, int childCurrVersion, int childIndex, AssetTyping.AssetRelType relType)
	{
		List<ChildAssetElementRel> result = new ArrayList<>();
		for (ChildAssetElementRel childElementRel : asset.struct().getChildAssetElementRelIter(childAssetID, childCurrVersion, relType))
		{
			if (childElementRel.getChildIdx() == childIndex)
			{
				result.add(childElementRel);
			}
		}
		return result;
	}


	@Override
	protected FileBase getLocalFile(AssetRef parentAssetRef, AssetRef assetRef)
	{
		logger.fine("getLocalFile (InCopy) [assetRef=" + assetRef + ", parentAssetRef=" + parentAssetRef + "] - start");
		FileBase localFile;
		// A parent must always carry a layout file; if there is no parent, the asset falls back to
		// its single text master storage, and zero or several child elements are errors.
		if (parentAssetRef != null) // is for import / replacement only called for child documents (via attached parent)
		{
			localFile = ClientAsset.wrap(parentAssetRef).getLocalFormularInputFile();
			if (localFile == null)
			{
				throw new LayoutRTException("InCopyAssetApplication.70", "internal error: parentAssetRef " + parentAssetRef + " has no layout file");
			}
		}
		else
		{
			localFile = ClientAsset.wrap(assetRef).getLocalFormularInputFile();
			if (localFile == null)
			{
				List<AssetElement> assetElements = assetRef.getAsset().struct().getActualChildSequenceIter().toList();
				if (assetElements.size() == 0)
				{
					throw new LayoutRTException("InCopyAssetApplication.40", "no actual child element found for asset {0}", assetRef);
				}
				else
				// this may be a child asset without local file
				{
					if (assetElements.size() > 1)
					{
						throw new LayoutRTException("InCopyAssetApplication.50", "more than one child element below root element of asset {0}", assetRef);
					}
					AssetElement assetElement = assetElements.get(0);
					// Any of the document mimetypes is accepted here, not only the one for the
					// current version.
					String[] mimetypes = getMimetypeIDs(); // supported text mimetypes
					StorageItem assetStorage = LayoutUtil.getAssetStorage(assetElement, "master", mimetypes);
					if (assetStorage == null)
					{
						throw new LayoutRTException("InCopyAssetApplication.60", "No master storage with mimetypes {0} found for asset element {1} of asset {2}",
								Arrays.toString(mimetypes), assetElement, assetRef);
					}
					localFile = assetStorage.getLocalFileEx();
				}
			}
		}
		logger.fine("getLocalFile (InCopy) [assetRef=" + assetRef + ", parentAssetRef=" + parentAssetRef + ", localFile=" + localFile + "] - finished");
		return localFile;
	}


	public AssetRef getCurrentInputFormularAssetRef()
	{
		return null;
	}


	/**
	 * Copy the LayoutTemplate to the local folder.<br>
	 *
	 * @param inputFormularAssetRef
	 * @param assetRef
	 * @throws UserCancelledException
	 * @throws LayoutException
	 */
	public void copyInputFormularToLocalFolder(AssetRef inputFormularAssetRef, AssetRef assetRef) throws UserCancelledException, LayoutException
	{
		try
		{
			logger.finer("copyInputFormularToLocalFolder [formularAsset=" + inputFormularAssetRef + ", asset=" + assetRef + "] - start");
			StorageItem assetStorageFormular = inputFormularAssetRef.getAsset().struct().getStorageItemEx("master", 0);
			StorageItem assetStorageLocal = StorageItemUtil.createTempStorage(assetRef.getAsset(), "master", 0, "application/indesign");

			//	 copy template (also updates the title):
			DefaultAssetAction.copyTemplateFromServer(getCurrentActionEx(), assetStorageFormular, assetStorageLocal, getMaxFilenameLength(getCurrentProcessIdEx()));
			ClientAsset.wrap(assetRef).setLocalFormularInputFile(assetStorageLocal.getLocalFileEx());
			logger.finer("copyInputFormularToLocalFolder [formularAsset=" + inputFormularAssetRef + ", asset=" + assetRef + ", localFile="
					+ assetStorageLocal.getLocalFile() + "] - finished");
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LayoutException(e);
		}
	}


	/**
	 * Copy the LayoutTemplate into the given target folder.
	 *
	 * @param inputFormularAssetRef
	 * @param assetRef
	 * @param targetFolder
	 * @throws UserCancelledException
	 * @throws LayoutException
	 */
	public void copyInputFormularToLocalFolder(AssetRef inputFormularAssetRef, AssetRef assetRef, FileBase targetFolder) throws UserCancelledException, LayoutException
	{
		try
		{
			logger.finer("copyInputFormularToLocalFolder [formularAsset=" + inputFormularAssetRef + ", asset=" + assetRef + "] - start");
			// Unlike the two-argument overload, this one reads the template storage straight from
			// the ref, and the target file name is limited to the current process's maximum
			// length.
			StorageItem assetStorageFormular = inputFormularAssetRef.struct().getStorageItemEx("master", 0);
			StorageItem assetStorageLocal = StorageItemUtil.createTempStorage(assetRef.getAsset(), "master", 0, "application/indesign");

			String localFileName = StorageItemUtil.createNewLocalFileName(assetStorageLocal, getMaxFilenameLength(getCurrentProcessIdEx()));
			FileBase targetFile = targetFolder.getChildFile(localFileName);
			AbstractAssetApplication.copyFromServerIntoFile(getCurrentActionEx(), assetStorageFormular, targetFile);
			ClientAsset.wrap(assetRef).setLocalFormularInputFile(targetFile);
			logger.finer("copyInputFormularToLocalFolder [formularAsset=" + inputFormularAssetRef + ", asset=" + assetRef + ", localFile=" + targetFile + "] - finished");
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LayoutException(e);
		}
	}


	// ---------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#updateXmlStructure(com.evtator.client.javaclient.layout.docmodel.PageBasedDocument, com.evtator.client.support.asset.data.AssetRef, boolean)
	 */
	@Override
	public void updateXmlStructure(PageBasedDocument document, AssetRef assetRef, boolean updateAssetFromTags)
	{
		if (!((InCopyDocument) document).isStandaloneDoc())
		{
			Collection<LayoutElementBox> childFrames = new ArrayList<>();
			// The frames are searched by the original asset id first and by the asset's own id
			// only when nothing is found; -1 means there is no original id.
			long originalId = assetRef.getAsset().getIdOrg(); // asset id of the current revision
			if (originalId != -1)
			{
				LayoutDocument.findSubFrames(document.getElements(), originalId, childFrames);
			}
			if (childFrames.isEmpty()) // fall back to the asset id itself
			{
				LayoutDocument.findSubFrames(document.getElements(), assetRef.getId(), childFrames);
			}

			LayoutUtil.updateXmlPlaceholderTags(childFrames, document, assetRef, updateAssetFromTags);
		}
		else
		{
			List<LayoutElementBox> allBoxes = new ArrayList<>();
			document.getBoxes(allBoxes);
			if (!allBoxes.isEmpty())
			{
				// A standalone document has its tags updated only in its first box; a document
				// with no boxes is left unchanged.
				LayoutUtil.updateXmlPlaceholderTags(Collections.singleton(allBoxes.get(0)), document, assetRef, updateAssetFromTags);
			}
		}
	}
	// ---------------------------------------------------------------------------


	@Override
	public void getRootAssetIdsOfLayoutQuery(LayoutDocument document, List<Long> resultAssetIds)
	{
		if (document == null)
		{
			return;
		}
		long assetId = document.getAssetID();
		if (assetId <= 0)
		{
			return;
		}
		// The revision arguments -1 and -2 are passed through unchanged; any failure while reading
		// the local info file is logged as a warning and leaves resultAssetIds as collected so
		// far, so callers never see an exception from this lookup.
		AssetRef assetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), assetId, -1, -2);
		try
		{
			AssetManager assetManager = getAssetManager();
			// get local info file of story asset
			AXml infoXml = assetManager.getContentOfLocalInfoFile(assetRef); // load local info xml file
			if (infoXml == null)
			{
				return; // not a cached inCopy asset
			}
			// When the info file has no checked_out_inside_id attribute, the story asset itself is
			// treated as the root and its own id is added.
			long parentAssetId = infoXml.getAttrLong("checked_out_inside_id", assetId);
			resultAssetIds.add(parentAssetId);
			// The root id is added before its checked-out-inside ids, so the first entry appended
			// by this call is always the root asset.
			assetManager.getCheckedoutInsideIds(parentAssetId, resultAssetIds);
		}
		catch (Throwable e)
		{
			logger.log(Level.WARNING, "cannot read local info file", e);
		}
	}


	/**
	 * Report group or children of groups individually.
	 * <br>Default for InCopy / Layout: report children as usual
	 *
	 * @return isReportGroup
	 */
	@Override
	public boolean isReverseSelectionReport()
	{
		return false;
	}


	@Override
	public boolean isCheckoutInsidePossible(AssetRef parentAssetRef, AssetRef childAssetRef)
	{
		return false; // inCopy has no childs
	}


	/**
	 * Check version.
	 *
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getRequiredInterfaceVersionForCommand(java.lang.String, com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId)
	{
		// A null requirement for list_missing_fonts stands for the command being unavailable;
		// every other command needs interface 1.0.
		if ("list_missing_fonts".equals(commandName)) // inCopy has no missing fonts
		{
			return null;
		}
		return VersionNumber.VER1_0;
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#checkDocument(com.evtator.client.javaclient.layout.docmodel.LayoutDocument, com.evtator.client.support.asset.data.AssetRef, com.evtator.client.support.asset.data.AssetRef)
	 */
	@Override
	public void checkDocument(LayoutDocument document, AssetRef assetRef, AssetRef layoutAssetRef) throws LayoutException, UserCancelledException
	{
		try
		{
			// validate the document for all errors
			getDocumentValidator().checkTextDocumentOnCheckout(PageBasedDocument.cast(document), assetRef);
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (LayoutException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new LayoutException(e);
		}
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#createRestoreDocument(com.evtator.client.javaclient.layout.docmodel.LayoutDocument, int)
	 */
	@Override
	public LayoutDocumentRestore createRestoreDocument(LayoutDocument document, int restoreAction) throws LayoutException, UserCancelledException
	{
		return new InCopyDocumentRestore((InCopyDocument) document, restoreAction);
	}


	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#getMaxFilenameLength(com.evtator.client.javaclient.layout.LayoutProcessId)
	 */
	@Override
	public int getMaxFilenameLength(LayoutProcessId processId)
	{
		// Version 3 and older are limited to 31-character file names; newer versions use the
		// platform limit.
		return processId.getAppVersion().major <= 3
				? 31 // inCopy file name restriction
				: FileUtil.getMaxFilenameLength();
	}


	/**
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#isEvtatorDataLink(java.lang.String)
	 */
	@Override
	public boolean isEvtatorDataLink(String path)
	{
		LayoutProcessId processId = getCurrentProcessIdEx();
		if (processId.getAppVersion().major < 6) // evtator data links since CS4 (inCopy 6)
		{
			return false;
		}
		// Before version 6 no path counts as a data link; from version 6 on only paths starting
		// with "evtator:" do, and a null path never does.
		return path != null && path.startsWith("evtator:"); // for inCopy also file paths starting with the data link protocol are evtator data links
	}


	/**
	 * InCopy Plugin Handler.
	 */
	public final AdobeVersionHandler.InCopyVersionHandler inCopyVersionHandler = new AdobeVersionHandler.InCopyVersionHandler();

}
