/*
 * Adapts the generic layout-application base to one desktop and server layout program: it reports
 * process identity and platform handles, validates application versions, and picks mimetypes, text
 * filter names and feature flags from the current process. Most instance methods read the major
 * application version or the plugin (interface) version of the current layout process through
 * getCurrentProcessIdEx, so a process must be set before they are called. Several methods first
 * look for an attribute in prefXml and only fall back to version-based defaults when it is absent.
 * Static helpers build per-platform process id lists with a fresh version handler, and
 * createInstance is the entry point that runs init() after construction.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.AdobeVersionHandler;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.MacAppHandles;
import com.evtator.client.javaclient.layout.PageareaPlaceOption;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Layout application implementation for Adobe InDesign and InDesign Server.
 */
public class InDesignApplication extends LayoutApplication {
    private static final Logger logger = Logger.getLogger(InDesignApplication.class.getName());

	public static final String APPLICATION_ID = "indesign";

    /**
     * checkApplicationVersion compares against this threshold through
     * getMinSupportedLayoutApplicationVersion. Majors from 3 up to one below this value get the
     * "no longer supported" error rather than the "wrong version" error.
     */
    public static final int MINIMUM_SUPPORTED_VERSION = 13;

	/**
	 * The first entry is the primary mimetype returned by getMimetypeID. getMimetypeIDs hands out
	 * this same array, so writing into the returned array changes it for every caller.
	 */
	private static final String[] DOCUMENT_MIMETYPES = {
			"application/indesign",
			"application/x-indesign-interchange",
			"application/vnd.adobe.indesign-idml-package"
	};

	public static final String PROG_ID_SERVER = "InDesignServer.Application";

	/**
	 * Immutable major/minor pair whose toString gives "major.minor", e.g. 7 and 5 give "7.5".
	 */
	public static final class Version {

		public final int major;
		public final int minor;

		public Version(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		@Override
		public String toString() {
			return major + "." + minor;
		}

		/**
		 * Checks run in order. Major 3 gives "CS"; exactly 7.5 gives "CS"+separator+"5.5"; any
		 * other major below 9 gives "CS"+separator+(major-2), so 8 with separator " " gives "CS
		 * 6"; 9 or above gives "CC".
		 */
		public String getCsVersionString(String separator) {
			if (major == 3) {
				return "CS";
			}
			if (major == 7 && minor == 5) {
				return "CS" + separator + "5.5";
			}
			if (major < 9) {
				return "CS" + separator + String.valueOf(major - 2);
			}
			return "CC";
		}

	}

	/**
	 * The client and server handle sets differ only in their last argument, and getMacAppHandles
	 * returns this client set even in server mode.
	 */
	public static final MacAppHandles MAC_APP_HANDLES = new MacAppHandles("K2  ", "eXex", "cOwA",
			"xtCH", "InDn", "givn", "com.adobe.InDesign");

	public static final MacAppHandles MAC_APP_HANDLES_SERVER = new MacAppHandles("K2  ", "eXex",
			"cOwA", "xtCH", "InDn", "givn", "com.adobe.InDesignServer");

	public static final WinAppHandles WIN_APP_HANDLES = new WinAppHandles(
			"InDesign.Application", "executeXml", true);

	public static final String TEXT_FILTER_INDESIGN_TAGGED_TEXT = "InDesign Tagged Text";
	public static final String TEXT_FILTER_INDESIGN_SNIPPET = "InDesignSnippetFile";

	/**
	 * Shared by the instance methods. The static helpers build their own handler because they have
	 * no instance.
	 */
	public final AdobeVersionHandler.InDesignVersionHandler inDesignVersionHandler = new AdobeVersionHandler.InDesignVersionHandler();

	public InDesignApplication(boolean serverMode) {
		this(serverMode, true);
	}

	/**
	 * Does not call init(). createInstance performs that step after construction.
	 */
	public InDesignApplication(boolean serverMode, boolean registerAsPreferencesListener) {
		super(APPLICATION_ID, "Adobe InDesign", serverMode, registerAsPreferencesListener);
	}

	public static InDesignApplication createInstance(boolean serverMode) {
		return createInstance(serverMode, true);
	}

	/**
	 * Constructs the application, runs init() on the fully built object, and logs the creation.
	 */
	public static InDesignApplication createInstance(boolean serverMode, boolean registerAsPreferencesListener) {
		InDesignApplication instance = new InDesignApplication(serverMode, registerAsPreferencesListener);
		instance.init();

		logger.info("InDesignApplication created");

		return instance;
	}

	/**
	 * In server mode the type comes from the current process when one is set. Otherwise, or
	 * without a process, the type is INDESIGN.
	 */
	@Override
	public LayoutProcessId.Application getApplicationType() {
		if (isServerMode) {
			LayoutProcessId processid = getCurrentProcessId();
			if (processid != null)
				return processid.getApplicationType();
		}
		return LayoutProcessId.Application.INDESIGN;
	}

	@Override
	public MacAppHandles getMacAppHandles() {
		return MAC_APP_HANDLES;
	}

	@Override
	public WinAppHandles getWinAppHandles() {
		return WIN_APP_HANDLES;
	}

	/**
	 * A major of -1 marks an unknown version and yields false. Otherwise major 4 or above yields
	 * true, so 3 gives false and 13 gives true. The assert only runs with assertions enabled;
	 * without them a null processId fails when getAppVersion is called.
	 */
	@Override
	public boolean isUTF16Communication(LayoutProcessId processId) {
		assert processId != null : "processId not set";
		int majorVersion = processId.getAppVersion().major;
		if (majorVersion == -1) {
			return false; // version not known
		}
		return majorVersion >= 4;
	}

	@Override
	protected int getMinSupportedLayoutApplicationVersion() {
		return MINIMUM_SUPPORTED_VERSION; // older versions are no longer supported
	}


	@Override
	public VersionNumber getRequiredInterfaceVersion(VersionNumber appVersion) {
		return inDesignVersionHandler.getMinInterfaceVersion(appVersion, isServerMode);
	}

    /**
     * Order matters. An unknown major (-1) passes. Majors 0 to 2 throw the wrong-version error.
     * Majors 3 to 12 throw the no-longer-supported error, which uses
     * getStorageAppVersionDescription. Majors 13 and up pass. For example, major 10 reaches the
     * second exception.
     */
    @Override
	public void checkApplicationVersion(VersionNumber version) throws LayoutException {
		int majorApplicationVersion = version.major;
		if (majorApplicationVersion == -1)
			return; // unknown version, assume correct
		if (majorApplicationVersion < 3)
			throw new LayoutException("LayoutAssetApplication.wrong-application-version", "Version {0} of {1} is not supported",
					majorApplicationVersion, this.getName());
		if (majorApplicationVersion < getMinSupportedLayoutApplicationVersion()) {
			// native client is supported (version >= 3), so give message asking for update
			throw new LayoutException("LayoutAssetApplication.application-version-no-longer-supported", "Application {0} is no longer supported",
					getStorageAppVersionDescription(version));
		}
	}


	/**
	 * Only macOS and Windows count as supported. The static process-id helpers throw on any other
	 * platform.
	 */
	public static boolean isSupported() {
		return AppEnvironment.isMacintosh() || AppEnvironment.isWindows();
	}

	@Override
	protected boolean isActivateCommandSupported() {
		return true;
	}

	/**
	 * When no "indesign" child exists, a new empty element is created on each call. Changes made
	 * to it are therefore not stored in prefsXml.
	 */
	@Override
	protected AXml getPreferencesElement(AXml prefsXml) {
		AXml prefNode = prefsXml.find("indesign");
		if (prefNode == null)
			// return an empty node, so callers need not check for null
			return AXml.createElement("indesign");
		else
			return prefNode;
	}

	/**
	 * Uses the handler's process name when it knows the version. Otherwise it builds getName()
	 * plus a space plus the raw version string, e.g. "Adobe InDesign " followed by
	 * appVersion.versionString.
	 */
	@Override
	public String getStorageAppVersionDescription(VersionNumber appVersion) {
		String description;
		description = inDesignVersionHandler.getClientProcessName(appVersion);
		if (description == null) {
			description = getName() + " " + appVersion.versionString;
		}
		return description;
	}

	/**
	 * If the handler has no id for this version, the process id is left unchanged. Otherwise both
	 * its id and its display name are replaced together.
	 */
	@Override
	public void addApplicationVersionInfo(LayoutProcessId processId) {
		VersionNumber appVersion = processId.getAppVersion();
		String id = inDesignVersionHandler.getClientProcessIdString(appVersion);
		if (id == null) {
			return; // version info not available
		}
		String name = inDesignVersionHandler.getClientProcessName(appVersion);
		processId.setIdAndName(id, name);
	}

	@Override
	public Collection<LayoutProcessId> getSupportedApplicationIds(boolean includeServers) {
		return getSupportedApplicationIdsStatic(includeServers);
	}

	/**
	 * Client processes come first, then server processes when includeServers is true. The capacity
	 * of 3 is only an initial size.
	 */
	public static Collection<LayoutProcessId> getSupportedApplicationIdsStatic(boolean includeServers) {
		AdobeVersionHandler.InDesignVersionHandler inDesignVersionHandler = new AdobeVersionHandler.InDesignVersionHandler();
		ArrayList<LayoutProcessId> result = new ArrayList<LayoutProcessId>(3);
		if (AppEnvironment.isWindows()) {
			result.addAll(inDesignVersionHandler.getClientLayoutProcessesForWin());
			if (includeServers) {
				result.addAll(inDesignVersionHandler.getServerLayoutProcessesForWin());
			}
		} else if (AppEnvironment.isMacintosh()) {
			result.addAll(inDesignVersionHandler.getClientLayoutProcessesForMac());
			if (includeServers) {
				result.addAll(inDesignVersionHandler.getServerLayoutProcessesForMac());
			}
		} else {
			throw new UnsupportedOperationException("method getSupportedApplicationIds not implemented for this platform");
		}
		return result;
	}

	/**
	 * Appends results to the caller's collection and returns nothing. For each description in
	 * order, every client process and every server process whose id equals desc.id is added as a
	 * copy, and server copies are also given the description. Descriptions with unknown ids add
	 * nothing, and repeated descriptions add repeated entries.
	 */
	public static void addSupportedApplicationIds(Collection<LayoutUtil.LayoutProcessDesc> descriptions, Collection<LayoutProcessId> result) {
		AdobeVersionHandler.InDesignVersionHandler inDesignVersionHandler = new AdobeVersionHandler.InDesignVersionHandler();
		if (AppEnvironment.isWindows()) {
			List<LayoutProcessId> clientProcesses = inDesignVersionHandler.getClientLayoutProcessesForWin();
			List<LayoutProcessId> serverProcesses = inDesignVersionHandler.getServerLayoutProcessesForWin();
			for (LayoutUtil.LayoutProcessDesc desc : descriptions) {
				for (LayoutProcessId clientProcess : clientProcesses) {
					String id = clientProcess.getId();
					if (id.equals(desc.id)) {
						LayoutProcessId clientProcessClone = LayoutProcessId.createForWindows(clientProcess);
						result.add(clientProcessClone);
					}
				}
				for (LayoutProcessId serverProcess : serverProcesses) {
					String id = serverProcess.getId();
					if (id.equals(desc.id)) {
						LayoutProcessId serverProcessClone = LayoutProcessId.createForWindows(serverProcess, desc);
						result.add(serverProcessClone);
					}
				}
			}
		} else if (AppEnvironment.isMacintosh()) {
			List<LayoutProcessId> clientProcesses = inDesignVersionHandler.getClientLayoutProcessesForMac();
			List<LayoutProcessId> serverProcesses = inDesignVersionHandler.getServerLayoutProcessesForMac();
			for (LayoutUtil.LayoutProcessDesc desc : descriptions) {
				for (LayoutProcessId clientProcess : clientProcesses) {
					String id = clientProcess.getId();
					if (id.equals(desc.id)) {
						LayoutProcessId clientProcessClone = LayoutProcessId.createForMac(clientProcess);
						result.add(clientProcessClone);
					}
				}
				for (LayoutProcessId serverProcess : serverProcesses) {
					String id = serverProcess.getId();
					if (id.equals(desc.id)) {
						LayoutProcessId serverProcessClone = LayoutProcessId.createForMac(serverProcess, desc);
						result.add(serverProcessClone);
					}
				}
			}
		} else {
			throw new UnsupportedOperationException("method addSupportedApplicationIds not implemented for this platform");
		}
	}

	/**
	 * Install info is looked up by the process id string for the current platform. Any platform
	 * other than macOS or Windows throws IllegalStateException.
	 */
	@Override
	public PluginInstallInfo getPluginInstallInfo(LayoutProcessId processId) {
		String processIdString = processId.getId();
		if (AppEnvironment.isMacintosh()) {
			return inDesignVersionHandler.getPluginInstallInfoForMac(processIdString);
		} else if (AppEnvironment.isWindows()) {
			return inDesignVersionHandler.getPluginInstallInfoForWin(processIdString);
		}
		throw new IllegalStateException("internal error: getPluginInstallInfo must only be called on Mac or Windows platforms");
	}

    /**
     * An unparsable version string yields false before any process is consulted. Otherwise
     * compatibility is decided by the handler for the current process's id.
     */
    @Override
	public final boolean canHandleStorageAppVersion(String appVersionStr) {
		VersionNumber appVersion = VersionNumber.fromStringNoEx(appVersionStr);
		if (appVersion == null)
			return false;
		String processIdString = getCurrentProcessIdEx().getId();
		return inDesignVersionHandler.isLayoutProcessCompatibleToVersion(processIdString, appVersion);
	}

	/**
	 * A process without an id string uses the base class list. Any other process uses the
	 * handler's list for that id.
	 */
	@Override
	public List<VersionNumber> getCompatibleAppVersions(LayoutProcessId layoutProcess) {
		String processIdString = layoutProcess.getId();
		if (processIdString == null)
			// no process id available, fall back to the default implementation
			return super.getCompatibleAppVersions(layoutProcess);
		else
			return inDesignVersionHandler.getCompatibleAppVersions(processIdString);
	}

	@Override
	public boolean isSectionStartAtFirstPage() {
		return true; // in InDesign a section starts at its first page
	}

	@Override
	public boolean isHiddenDocumentAllowed() {
		return true; // in InDesign making document windows invisible for opening documents is allowed
	}

	/**
	 * True only for majors up to 3. An unknown major of -1 also passes this test.
	 */
	@Override
	public boolean isInlineTextPreviewPossible() {
		LayoutProcessId processId = getCurrentProcessIdEx();
		return processId.getAppVersion().major <= 3; // no longer required for InDesign 4.0 or higher
	}

	@Override
	public LayoutDocument createDocument(AXml xml) {
		return new InDesignDocument(this, xml);
	}

	/**
	 * Null gives false. Of the document mimetypes only the primary one is accepted; the three text
	 * formats and "text/xml" are accepted as well.
	 */
	@Override
	public boolean isCheckoutInsidePossible(String mimetypeID) {
		return mimetypeID!= null && (
				getMimetypeID().equals(mimetypeID) ||
				"text/x-indesign-incopy".equals(mimetypeID) ||
				"application/x-incopy-interchange".equals(mimetypeID) ||
				"application/vnd.adobe.incopy-icml".equals(mimetypeID) ||
				"text/xml".equals(mimetypeID));
	}

	@Override
	public String getMimetypeID() {
		return DOCUMENT_MIMETYPES[0];
	}

	@Override
	public String[] getMimetypeIDs() {
		return DOCUMENT_MIMETYPES;
	}

	/**
	 * A "mimetype-text" preference always wins. Otherwise majors of 0 or less and majors 1 to 2
	 * throw, 3 maps to the story format, 4 to 6 to the interchange format, and 7 or higher to
	 * ICML. For example, 13 gives "application/vnd.adobe.incopy-icml".
	 */
	@Override
	public String getMimetypeText() {
	    String mimetype = prefXml.getAttr("mimetype-text", null);
	    if (mimetype != null)
	        return mimetype;

        // use same mimetype as InCopy application
	    LayoutProcessId processId = getCurrentProcessIdEx();
		int majorVersion = processId.getAppVersion().major;
		if (majorVersion <= 0) {
			throw new IllegalStateException("getMimetypeText called, but version of application " + processId.getName() + " is unknown");
		}
		if (majorVersion < 3) {
			throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
		}
		switch (majorVersion) {
		case 3:
		    return "text/x-indesign-incopy";
		case 4:
		case 5:
		case 6:
		    return "application/x-incopy-interchange";
		default:
		    return "application/vnd.adobe.incopy-icml";
		}
	}

    /**
     * Has no preference override, unlike getMimetypeText. Version 6 is the only case with two
     * entries, listed with ICML first. Each call returns a new array.
     */
    @Override
    public String[] getTextMimetypes() {
        LayoutProcessId processId = getCurrentProcessIdEx();
        int majorVersion = processId.getAppVersion().major;
        if (majorVersion <= 0) {
            throw new IllegalStateException("getTextMimetypes called, but version of application " + processId.getName() + " is unknown");
        }
        if (majorVersion < 3) {
            throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
        }
        switch (majorVersion) {
        case 3:
            return new String[] {"text/x-indesign-incopy"};
        case 4:
        case 5:
            return new String[] {"application/x-incopy-interchange"};
        case 6:
            // both "application/vnd.adobe.incopy-icml" and "application/x-incopy-interchange" are possible
            return new String[] {"application/vnd.adobe.incopy-icml", "application/x-incopy-interchange"};
        default:
            return new String[] {"application/vnd.adobe.incopy-icml"};
        }
    }


    /**
     * Same checks and order as getMimetypeText, except that majors 7 and up return the IDMS
     * snippet type. getTextFilterName maps that type to TEXT_FILTER_INDESIGN_SNIPPET.
     */
    @Override
	public String getMimetypeTextPreview() {
	    // newer versions use the IDMS format (snippets) by default
        String mimetype = prefXml.getAttr("mimetype-text-preview", null);
        if (mimetype != null)
            return mimetype;

	    LayoutProcessId processId = getCurrentProcessIdEx();
		int majorVersion = processId.getAppVersion().major;
		if (majorVersion <= 0) {
			throw new IllegalStateException("getMimetypeTextPreview called, but version of application " + processId.getName() + " is unknown");
		}
		if (majorVersion < 3) {
			throw new IllegalStateException("Unsupported version of application " + processId.getName() + ": " + majorVersion);
		}
		switch (majorVersion) {
		case 3:
		    return "text/x-indesign-incopy";
		case 4:
		case 5:
		case 6:
			return "application/x-incopy-interchange";
		default:
			return "application/vnd.adobe.indesign-idms";
		}
	}

	/**
	 * Null means this application declares no book mimetype.
	 */
	@Override
	public String getMimetypeBook() {
		return null;
	}

	/**
	 * Maps each text or snippet mimetype to the import filter name the application expects. Null
	 * or any unlisted mimetype, including "text/xml", yields an empty string.
	 */
	@Override
	public String getTextFilterName(String mimetypeID) {
	    if ("application/vnd.adobe.incopy-icml".equals(mimetypeID))
	        return "InCopyMarkup";
	    else if ("application/x-incopy-interchange".equals(mimetypeID))
	        return "InCopyInterchange";
	    else if ("text/x-indesign-incopy".equals(mimetypeID))
	        return "InCopyStory";
	    else if ("text/x-indesign-tagged".equals(mimetypeID))
	        return TEXT_FILTER_INDESIGN_TAGGED_TEXT;
	    else if ("application/vnd.adobe.indesign-idms".equals(mimetypeID))
	        return TEXT_FILTER_INDESIGN_SNIPPET;
	    else
	        return "";
	}

    /**
     * Majors below 6 are refused outright. From 6 on, the base class decides.
     */
    @Override
    public boolean isAllowedCreateXml(AssetRef assetRef) {
        LayoutProcessId processId = getCurrentProcessIdEx();
        if (processId.getAppVersion().major < 6)
            return false;
        return super.isAllowedCreateXml(assetRef);
    }

    /**
     * Null for majors below 6, matching isAllowedCreateXml, so callers get no XML filter where XML
     * creation is refused.
     */
    @Override
    public String getXmlFilterName() {
        LayoutProcessId processId = getCurrentProcessIdEx();
        if (processId.getAppVersion().major < 6)
            return null;
        return "XML";
    }

    /**
     * Builds a new mutable map on each call with three report sections turned off, so callers may
     * change it without affecting later calls.
     */
    @Override
    public Map<String, String> getTextPreviewReportOptions() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("styletable", "false");
        result.put("swatchlist", "false");
        result.put("xmpdata", "false");
        return result;
    }

    /**
     * Looks in the "master" structure of the asset element. The tagged-text storage is preferred,
     * the story storage is the fallback, and null is returned when neither exists.
     */
    @Override
    public StorageItem getAssetStorageText(AssetRef assetRef, int assetElementIndex) {
        // try text/x-indesign-tagged first
        StorageItem assetStorage = assetRef.getAsset().struct().getStorageItem("master", assetElementIndex, "text/x-indesign-tagged");
        if (assetStorage != null)
            return assetStorage;
        // fall back to text/x-indesign-incopy
        assetStorage = assetRef.getAsset().struct().getStorageItem("master", assetElementIndex, "text/x-indesign-incopy");
        return assetStorage;
    }

    /**
     * The IDMS snippet and "text/xml" types are not counted as text here, even though
     * getMimetypeTextPreview and isCheckoutInsidePossible use them.
     */
    @Override
    public boolean isTextMimetype(String mimetype) {
        return "text/x-indesign-incopy".equals(mimetype) ||
                "application/x-incopy-interchange".equals(mimetype) ||
                "application/vnd.adobe.incopy-icml".equals(mimetype) ||
                "text/x-indesign-tagged".equals(mimetype);
    }

    /**
     * Only frames whose content element is text are touched. A file path on that text element is
     * logged and removed, and frames without content or with other content types are left as they
     * are.
     */
    @Override
    public void checkTextLink(LayoutElementBox frame) {
        LayoutElement contentElement = frame.getContentElement();
        if (contentElement == null || contentElement.getType() != LayoutElementText.TYPE)
            return;
        LayoutElementText textElement = (LayoutElementText)contentElement;
        // remove a file link from the text element
        if (textElement.getFilePath() != null) {
            logger.info("remove file link from text box " + frame.getUid() + ": " + textElement.getFilePath());
            textElement.removeFilePath();
        }
    }

    @Override
	public boolean isReverseSelectionReport() {
		return false;
	}

    /**
     * Defaults to true when the "place-picture-via-data-link" preference is missing.
     */
    @Override
    public boolean isPlacePictureViaDataLink() {
        return prefXml.getAttrBoolean("place-picture-via-data-link", true);
    }

    /**
     * Steps run in order. A disabled preference or a major below 6 returns false. Video and audio
     * return false when the server file can be resolved, and any exception from that lookup
     * becomes a MessageException. Every other asset needs interface 2.5.53 or higher, otherwise a
     * LayoutException is thrown; 2.5.52, for example, throws. Only then is true returned.
     */
    @Override
    public boolean checkPlacePictureViaDataLink(LayoutProcessId processId, StorageItem placedStorage) throws LayoutException {
        if (!isPlacePictureViaDataLink())
            return false;
        if (processId.getAppVersion().major < 6)
            return false; // place via data link depends on the version of the InDesign application
        Asset asset = Asset.getAssetEx((DataObject)placedStorage);
        if (Asset.AssetType.VIDEO.hasMainType(asset.getType()) || Asset.AssetType.AUDIO.hasMainType(asset.getType())) {
            try { // video and audio require a mounted volume
                getAssetManager().getServerFileEx(placedStorage);
                return false; // volume is mounted, so place via file
            } catch (Exception e) {
                throw new MessageException("error-volume-not-mounted-for-video", new Object[0]);
            }
        }
        if (!processId.getInterfaceVersion().isGreaterOrEqual(2, 5, 53)) {
            throw new LayoutException("place-picture-via-data-link-requires-plugin-version",
                    "Placing pictures via data link (i.e. without mounted volume) requires XMLCommand plugin {0} or or higher", "2.5.53");
        }
        return true; // place via data link
    }

    /**
     * The one-argument getAttrBoolean yields a Boolean that is null when the attribute is absent.
     * Only then is the interface version checked, so 2.6.x gives false and 2.7.0 gives true.
     */
    @Override
    public boolean useRestDataLinks(LayoutProcessId processId) {
        Boolean use = prefXml.getAttrBoolean("use-rest-data-links");
        if (use != null)
            return use;
        // default is true for >= 2.7.0
        return processId.getInterfaceVersion().isGreaterOrEqual(2, 7, 0);
    }

    /**
     * The preference value is upper-cased before the enum lookup, so letter case in the setting
     * does not matter. A missing value or one that names no constant falls back to ASK.
     */
    @Override
    public PageareaPlaceOption getPageareaPlaceOption(ApplicationSession appSession) {
        String value = prefXml.getAttr("drop-pagearea-action", null);
        if (value == null)
            return PageareaPlaceOption.ASK;
        try {
            return PageareaPlaceOption.valueOf(value.toUpperCase());
        } catch (RuntimeException e) { // IllegalArgumentException and NullPointerException
            return PageareaPlaceOption.ASK;
        }
    }

    /**
     * The interface version must be at least 2.5.54. Version 2.5.53, for example, throws.
     */
    @Override
    public void checkPlacePageareaByCopy(LayoutProcessId processId) throws LayoutException {
        // placing pageareas by copy requires plugin version 2.5.54 or higher
        if (!processId.getInterfaceVersion().isGreaterOrEqual(2, 5, 54)) {
            throw new LayoutException("place-pagearea-by-copy-requires-plugin-version",
                    "Placing pageareas by copy requires XMLCommand plugin {0} or or higher", "2.5.54");
        }
    }

    /**
     * Every command needs the same interface version, regardless of command name or process.
     */
    @Override
    public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId) {
        return VersionNumber.VER1_0;
    }

    @Override
    public boolean canCheckMissingFonts(LayoutProcessId processId) {
        // check for missing fonts is only supported in InDesign CS 4.0 and newer
        return processId.getAppVersion().major >= 4;
    }

    /**
     * Majors up to 3, including an unknown -1, are capped at 31 characters. All others use the
     * platform limit from FileUtil.
     */
    @Override
    public int getMaxFilenameLength(LayoutProcessId processId) {
        return processId.getAppVersion().major <= 3 ? 31 : FileUtil.getMaxFilenameLength(); // InDesign CS3 and older are limited to 31 characters
    }

    /**
     * For majors 6 and up, only a non-null path beginning exactly with "evtator:" counts, so null
     * gives false.
     */
    @Override
    public boolean isEvtatorDataLink(String path) {
        LayoutProcessId processId = getCurrentProcessIdEx();
        // Before version 6 no path counts as a evtator data link, even one starting with
        // "evtator:".
        if (processId.getAppVersion().major < 6)
            return false;
        return path != null && path.startsWith("evtator:");
    }

    /**
     * The selected box itself serves as the preview element, not its content element.
     */
    @Override
    public LayoutElement getLayoutElementForTextPreview(LayoutElementBox selectionBox) {
        return selectionBox;
    }

    /**
     * A missing process gives false. Both thresholds must hold, so plugin 2.8.19 with application
     * 7.x gives false, and plugin 2.8.18 with application 8.0 also gives false.
     */
    @Override
    public boolean isBoxkeyAttributePrefixSupported() {
        LayoutProcessId layoutProcessId = getCurrentProcessId();
        if (layoutProcessId == null) {
            return false;
        }
        VersionNumber pluginVersion = layoutProcessId.getInterfaceVersion();
        VersionNumber applicationVersion = layoutProcessId.getAppVersion();
        return pluginVersion.isGreaterOrEqual(2, 8, 19) && applicationVersion.isGreaterOrEqual(8, 0, 0);
    }

}
