/*
 * Adapts the generic layout-application base to one desktop layout program, mostly by returning
 * fixed constants and a few values read from preferences. createInstance builds an instance and
 * then calls init; it is the public way to get one, since the constructor is protected. Supported
 * process ids exist only on Mac: Windows yields none, and other platforms throw. The id and name
 * constant pairs link getSupportedApplicationIdsStatic, addSupportedApplicationIds,
 * getPluginInstallInfo and addApplicationVersionInfo. Text mimetypes come from the inherited
 * prefXml, and each has a literal default that the text checks compare against.
 */
package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.MacAppHandles;
import com.evtator.client.javaclient.layout.PluginInstaller;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class XPressApplication extends LayoutApplication
{
	/**
	 * Passed to the superclass constructor, by XPressAssetApplication to its own superclass, and
	 * used as the preferences element name in getPreferencesElement.
	 */
	public static final String APPLICATION_ID = "xpress"; //$NON-NLS-1$

	/**
	 * Each id constant is paired with the name constant of the same major version, and every
	 * method here that sets an id also sets the matching name.
	 */
	public static final String ID_XPRESS4 = "quark-xpress-4";
	public static final String ID_XPRESS6 = "quark-xpress-6";
	public static final String NAME_XPRESS4 = "Quark XPress 4";
	public static final String NAME_XPRESS6 = "Quark XPress 6";


	/**
	 * List of mimetypes associated with XPress Xml document format.
	 */
	private static final String[] DOCUMENT_MIMETYPES = { "application/quarkxpress" };

	/**
     * App handles for Quark XPress on mac.
     */
	public static final MacAppHandles MAC_APP_HANDLES = new MacAppHandles(
			"CoWa", //$NON-NLS-1$
			"exeX", //$NON-NLS-1$
			"CoWa", //$NON-NLS-1$
			"XTch", //$NON-NLS-1$
			"XPR3", //$NON-NLS-1$
			"----", //$NON-NLS-1$
			"com.quark.QuarkXPress" );  //$NON-NLS-1$
	/**
     * App handles for Quark XPress on windows.
     */
	public static final WinAppHandles WIN_APP_HANDLES = new WinAppHandles(
			"??????????", //$NON-NLS-1$
			"executeXml",
			true );

	/**
     * Text filter name for the XPress text mimetype.
     */
	public static final String TEXT_FILTER_XML = "XML ";

	private static final Logger logger = Logger.getLogger(XPressApplication.class.getName());

	/**
	 * Returned for every application version by getRequiredInterfaceVersion.
	 */
	private static final VersionNumber MIN_INTERFACE_VERSION = new VersionNumber(2, 3, 12);

	/**
     * Constructor.
     */
	protected XPressApplication( boolean serverMode )
	{
		super( APPLICATION_ID, "Quark XPress", serverMode );
	}

	/**
     * public factory method to create an XPressApplication instance.
     */
	public static XPressApplication createInstance( boolean serverMode )
	{
		XPressApplication result = new XPressApplication( serverMode );
		// init runs only after construction finishes, and this factory keeps that order for
		// callers.
		result.init();
		logger.info( "XPressApplication created" );
		return result;
	}

	public LayoutProcessId.Application getApplicationType()
	{
		return LayoutProcessId.Application.XPRESS;
	}

	/**
     * @return Mac App handles associated with this application.
     */
	public MacAppHandles getMacAppHandles()
	{
		return MAC_APP_HANDLES;
	}

	/**
     * @return Win App handles associated with this application.
     */
	public WinAppHandles getWinAppHandles()
	{
		return WIN_APP_HANDLES;
	}

	/**
     * @return Application ids for applications supported by this application.
     */
	public Collection<LayoutProcessId> getSupportedApplicationIds(boolean includeServers)
	{
		// Delegates to the static form so that code without an instance gets the same list, and
		// includeServers does not change the result.
		return getSupportedApplicationIdsStatic(includeServers);
	}

	/**
     * @return Application ids for applications supported by this application, note this is a static method
     */
	public static Collection<LayoutProcessId> getSupportedApplicationIdsStatic(boolean includeServers)
	{
		// The capacity of 2 matches the two Mac entries, and the list stays empty on Windows.
		ArrayList<LayoutProcessId> result = new ArrayList<LayoutProcessId>(2);

		if (AppEnvironment.isWindows())
		{
			// do nothing
		} else if (AppEnvironment.isMacintosh())
		{
			// Each entry carries major version 4 or 6 and the bundle identifier taken from
			// MAC_APP_HANDLES.
			result.add( LayoutProcessId.createForMac(ID_XPRESS4, NAME_XPRESS4,
					LayoutProcessId.Application.XPRESS, 4, MAC_APP_HANDLES.getAppBundleIdentifier(), "QuarkXPress version 4." ) );
			result.add( LayoutProcessId.createForMac(ID_XPRESS6, NAME_XPRESS6,
					LayoutProcessId.Application.XPRESS, 6, MAC_APP_HANDLES.getAppBundleIdentifier(), "QuarkXPress version 6." ) );
		} else
		{
			throw new UnsupportedOperationException( "method getSupportedApplicationIds not implemented for this platform" );
		}

		return result;
	}

	public static void addSupportedApplicationIds(Collection<LayoutUtil.LayoutProcessDesc> layoutProcessDescs, Collection<LayoutProcessId> supportedIDs)
	{
		if (AppEnvironment.isWindows())
		{
			// do nothing
		} else if (AppEnvironment.isMacintosh())
		{
			// Only descriptors whose id equals one of the two id constants add an entry, and
			// others are skipped; a descriptor listed twice is added twice unless supportedIDs
			// rejects duplicates.
			for (LayoutUtil.LayoutProcessDesc layoutProcessDesc : layoutProcessDescs)
			{
				if (ID_XPRESS4.equals(layoutProcessDesc.id))
					supportedIDs.add( LayoutProcessId.createForMac(ID_XPRESS4, NAME_XPRESS4,
							LayoutProcessId.Application.XPRESS, 4, MAC_APP_HANDLES.getAppBundleIdentifier(), "QuarkXPress version 4." ) );
				else if (ID_XPRESS6.equals(layoutProcessDesc.id))
					supportedIDs.add( LayoutProcessId.createForMac(ID_XPRESS6, NAME_XPRESS6,
							LayoutProcessId.Application.XPRESS, 6, MAC_APP_HANDLES.getAppBundleIdentifier(), "QuarkXPress version 6." ) );
				
			}
		} else
		{
			throw new UnsupportedOperationException( "method addSupportedApplicationIds not implemented for this platform" );
		}
	}

	/**
     * @return plugin installation information for the given application id.
     */
	public PluginInstallInfo getPluginInstallInfo( LayoutProcessId processId )
	{
		// Precondition: this method may only run on Mac, matching the Mac-only ids returned above.
		if (!AppEnvironment.isMacintosh())
			throw new IllegalStateException("internal error: getPluginInstallInfo must only be called on Mac platforms");
		
		String id = processId.getId();
		// No disable scripts are supplied for either version.
		List<String> pluginsDisableScripts = Collections.emptyList();
		String pluginsDirRelPath = "XTension";
		// No separate evtator plugin directory is used for XPress, so this stays null.
		String evtatorPluginDirRelPath = null;
		String pluginsDisabledDirRelPath = "XTension-Disabled";
		List<PluginInstallInfo.PluginAlternatives> pluginsInstallScripts;
		
		// The process id chooses the script set: ID_XPRESS6 gives the version-6 commands and
		// converters, each wrapped as its own PluginAlternatives entry.
		if (ID_XPRESS4.equals(id))
		{
			pluginsInstallScripts = Arrays.asList(new PluginInstallInfo.PluginAlternatives(PluginInstaller.XPRESS4_MAC_XML_COMMANDS),
					new PluginInstallInfo.PluginAlternatives(PluginInstaller.XPRESS4_MAC_XML_CONVERTERS));
		} else if (ID_XPRESS6.equals(id))
		{
			pluginsInstallScripts = Arrays.asList(new PluginInstallInfo.PluginAlternatives(PluginInstaller.XPRESS6_MAC_XML_COMMANDS),
					new PluginInstallInfo.PluginAlternatives(PluginInstaller.XPRESS6_MAC_XML_CONVERTERS));
		} else
		{
			// Any id other than the two constants is treated as an internal error.
			throw new IllegalStateException("internal error: unknown LayoutProcessId '" + id + "'");
		}

		return new PluginInstallInfo(pluginsInstallScripts, false, pluginsDisableScripts, pluginsDirRelPath, evtatorPluginDirRelPath, pluginsDisabledDirRelPath);
	}

	public boolean isUTF16Communication(LayoutProcessId processId)
	{
		// Returns false for every process id.
		return false;
	}

    @Override
	public VersionNumber getRequiredInterfaceVersion(VersionNumber appVersion)
    {
        return MIN_INTERFACE_VERSION;
    }

	@Override
	public void checkApplicationVersion(VersionNumber version) throws LayoutException
	{
		// A major of -1 marks a version with no information and is accepted without a check.
		int majorApplicationVersion = version.major;

		if (majorApplicationVersion == -1)
			return; // no application version info

		// Majors 4, 6 and above pass; for example 7 passes, while 3 or 5 throw a LayoutException
		// that carries the major and getName().
		if (majorApplicationVersion == 4 || majorApplicationVersion >= 6)
		{
			// we support this
		} else
		{
			throw new LayoutException("LayoutAssetApplication.wrong-application-version", "Version {0} of {1} is not supported",
					Integer.valueOf(majorApplicationVersion), getName());
		}
	}

	public static boolean isSupported()
	{
		return AppEnvironment.isMacintosh();
	}

	protected AXml getPreferencesElement(AXml prefsXml)
	{
		// When prefsXml has no child of that name, a newly created element with that name is
		// returned instead of null.
		AXml prefNode = prefsXml.find(XPressApplication.APPLICATION_ID);
		if (prefNode == null)
			return AXml.createElement(XPressApplication.APPLICATION_ID);
		return prefNode;
	}

	public String getStorageAppVersionDescription(VersionNumber appVersion)
	{
		// Builds getName() plus a space plus the version string.
		return getName() + " " + appVersion.versionString;
	}

	public void addApplicationVersionInfo(LayoutProcessId processId)
	{
		VersionNumber appVersion = processId.getAppVersion();
		// Only majors 4 and 6 overwrite the id and name; major 2 and every other major leave the
		// process id unchanged.
		switch (appVersion.major)
		{
		case 2:
			break;
		case 4:
			processId.setIdAndName(ID_XPRESS4, NAME_XPRESS4);
			break;
		case 6:
			processId.setIdAndName(ID_XPRESS6, NAME_XPRESS6);
			break;
		}
	}

	@Override
	public boolean isHiddenDocumentAllowed()
	{
		return false;
	}

	@Override
	public boolean isInlineTextPreviewPossible()
	{
		return true;
	}

	public LayoutDocument createDocument( AXml xml )
	{
		return new XPressDocument( this, xml );
	}

	public String getMimetypeID()
	{
		// The first entry of DOCUMENT_MIMETYPES serves as the main document mimetype.
		return DOCUMENT_MIMETYPES[0];
	}

	public String[] getMimetypeIDs()
	{
		return DOCUMENT_MIMETYPES;
	}

	public String getMimetypeText()
	{
		// The preference can override the text mimetype, but the default equals the literal tested
		// by isTextMimetype, getTextFilterName and getAssetStorageText.
		return prefXml.getAttr("mimetype-text", "text/x-xpress");
	}

	public String[] getTextMimetypes()
	{
		return new String[] { getMimetypeText() };
	}

	public String getMimetypeTextPreview()
	{
		return prefXml.getAttr("mimetype-text-preview", "text/x-xpress");
	}

	@Override
	public String getMimetypeBook()
	{
		return null;
	}

	@Override
	public String getTextFilterName(String destMimetype)
	{
		// Only an exact match yields TEXT_FILTER_XML; any other value, including null, gives an
		// empty string.
		if ("text/x-xpress".equals(destMimetype))
			return TEXT_FILTER_XML;
		return "";
	}

	public Map<String, String> getTextPreviewReportOptions()
	{
		// A new mutable map is built on each call, so callers can change it without affecting
		// later calls.
		Map<String, String> result = new HashMap<String, String>();

		result.put("export_styles", "false");
		result.put("los_tags", "false");

		return result;
	}

	public boolean isNewSubInCopyTextEnabled()
	{
		return false;
	}

	public boolean isAllowedCreateXml(AssetRef assetRef)
	{
		return false;
	}

	public boolean isCheckoutInsidePossible(String destMimetype)
	{
		// Accepts either the document mimetype or the preference-derived text mimetype, so a
		// changed preference changes what is accepted.
		return getMimetypeID().equals(destMimetype) || getMimetypeText().equals(destMimetype);
	}

	public StorageItem getAssetStorageText(AssetRef assetRef, int elementIndex)
	{
		// Reads the "master" storage item at elementIndex with the text mimetype.
		return assetRef.getAsset().struct().getStorageItem("master", elementIndex, "text/x-xpress");
	}

	public boolean isTextMimetype( String mimetype )
	{
		return "text/x-xpress".equals(mimetype);
	}

	public boolean isSectionStartAtFirstPage()
	{
		return false;
	}

	public boolean isReverseSelectionReport()
	{
		return true;
	}

	/**
	 * @see com.evtator.client.javaclient.layout.LayoutApplication#createTempFile(java.lang.String, java.lang.String)
	 */
	public FileBase createTempFile(String prefix, String suffix) throws LayoutException
	{
		try {
			// The superclass creates the file, and deleting it leaves only the path, as the
			// comment below requires; an IOException from either step becomes a LayoutException.
			FileBase file = super.createTempFile(prefix, suffix);

			// return the path only, the file itself must not exist
			file.deleteEx();

			return file;
		} catch (IOException ioEx) {
			throw new LayoutException(ioEx, "LayoutAssetApplication.20", "Can't create temp file");
		}
	}

	public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId)
	{
		// The six commands listed here return null, and every other command name returns
		// VersionNumber.VER1_0.
		if ("list_missing_fonts".equals(commandName)) 
			return null;
		if ("ping".equals(commandName))
			return null;
		if ("config".equals(commandName))
			return null;
		if ("create_group".equals(commandName))
			return null;
		if ("delete_group".equals(commandName))
			return null;
		if ("clear_groups".equals(commandName))
			return null;
        return VersionNumber.VER1_0;
    }

	@Override
	public int getMaxFilenameLength(LayoutProcessId processId)
	{
		// A major of 6 or below limits names to 31; for example, major 7 uses
		// FileUtil.getMaxFilenameLength() instead.
		return (processId.getAppVersion().major <= 6) ? 31 : FileUtil.getMaxFilenameLength();
	}
}
