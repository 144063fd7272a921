package com.evtator.client.support.rmi;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Represents the hosts described in hosts.xml, i.e. the information the user entered about
 * database servers.<br>
 * <br>
 * Usage:<br>
 * This class can be instantiated from an XML representation, see the constructor.<br>
 * A Host element in the XML is converted to a {@link Host} object, which contains all information
 * of the host entry. Finally, the information below one volume element is converted into a
 * {@link Volume} object.
 */
public final class RMIHostsConfig implements Serializable
{
	
	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(RMIHostsConfig.class.getName());
	
	/**
	 * Array of {@link Host} objects, representing the 'host' elements in the XML.
	 */
	private final Host[] hosts;
	/**
	 * The XML representation stored in this object. Either the given XML or newly
	 * created via the toXml() method.
	 */
	private final AXml hostsXml;
	
	
	/**
	 * Creates an empty hosts configuration without any hosts.
	 */
	protected RMIHostsConfig()
	{
		this(new Host[0]);
	}
	
	
	/**
	 * Creates a new RMIHostsConfig object from the information of the given array of {@link Host}
	 * elements. The XML representation is constructed.
	 * 
	 * @param hosts
	 *        array of Host objects
	 */
	public RMIHostsConfig(Host[] hosts)
	{
		this.hosts = hosts;
		// The XML is built once here and kept; later changes to the hosts array elements are not
		// reflected in getHostsXml(), only in toString(), which rebuilds it.
		this.hostsXml = toXml();
	}
	
	/**
	 * Creates a new RMIHostsConfig object from an existing XML hosts tree. The constructor creates
	 * a {@link Host} object for each found <i>host</i>, and a {@link Volume} object for each
	 * subordinated <i>volume</i>. The given XML is stored as well.
	 * 
	 * @param hostsXml
	 *        XML hosts tree
	 */
	public RMIHostsConfig(AXml hostsXml)
	{
		
		// The given tree is stored as-is rather than regenerated, so attributes not modelled here
		// (proxy, authentication-method, evtator-vfs) survive in getHostsXml().
		this.hostsXml = hostsXml;
		List<Host> hostList = new ArrayList<>();
		// Only 'host' elements directly under 'hosts' are read; an empty or missing list yields an
		// empty hosts array, never null.
		for (AXml hostNd = hostsXml.find("hosts.host"); hostNd != null; hostNd = hostNd.findNext("host"))
		{
			Host host = createHost(hostNd);
			hostList.add(host);
		}
		
		this.hosts = hostList.toArray(new Host[hostList.size()]);
	}
	
	
	/**
	 * Tests whether the given string is a syntactically valid server URI.
	 * 
	 * @param url
	 *        the server URL to test
	 * @return true if valid
	 */
	private boolean isValidServerURL(String url)
	{
		try
		{
			new URI(url);
		}
		catch (URISyntaxException e)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Tests whether the given name is valid as a physical file URL in a hosts.xml file.
	 * 
	 * @param fileName
	 *        file name to test
	 * @return true if valid
	 */
	private static boolean isValidFileURL(String fileName)
	{
		try
		{
			new FileURL("", fileName);
		}
		catch (MalformedURLException e)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Creates an {@link Host} object from the information in the given XML node and initializes the
	 * object using the found information. The information contains attributes like name, url,
	 * compression level etc.
	 * 
	 * @param hostNd
	 *        one 'host' node
	 * @return the Host object for the given XML
	 */
	private Host createHost(AXml hostNd)
	{
		String name = hostNd.get("@name", "");
		String databaseName = hostNd.get("@databasename", null);
		String url = hostNd.get("@url", "");
		int compressionLevel = hostNd.getInt("@compressionlevel", 0);
		
		// Empty or invalid values are only logged, never rejected, so a Host is always created for
		// every 'host' element.
		if (name.length() == 0)
		{
			logger.warning("empty hostname in hosts.xml:\n" + hostNd.toStringPretty());
		}
		if (url.isEmpty())
		{
			logger.warning("empty server URL in hosts.xml:\n" + hostNd.toStringPretty());
		}
		// An empty URL passes this check because an empty string is a valid relative URI, so only
		// the earlier warning fires for it.
		if (!isValidServerURL(url))
		{
			logger.warning("invalid server URL in hosts.xml: " + url + "\n" + hostNd.toStringPretty());
		}
		
		// The VFS mount name prefers the database name and falls back to the host name when no
		// databasename attribute is given.
		String virtualFsName = (databaseName != null) ? databaseName : name;
		VirtualFilesystemDef virtualFsDef = null;
		// Switch off VFS nevertheless to prevent problems on Windows
		if (AppEnvironment.isWindows() && virtualFsName.equalsIgnoreCase("evtator"))
		{
			logger.warning("The name \"evtator\" is not allowed as VFS-mount name under Windows. " +
				"Switching off VFS to prevent problems with transformations.");
		}
		else
		{
			// Returns null when the evtator-vfs element sets use="false"; a missing element means
			// VFS is used with defaults.
			virtualFsDef = createVirtualFileSystem(hostNd, virtualFsName);
		}
		
		// Part below 'volumes.volume' to {@link Volume} objects.
		List<Volume> volumeList = new ArrayList<>();
		// Only use <volumes> when no virtual filesystem is defined
		if (virtualFsDef == null)
		{
			// Volumes and the virtual filesystem are mutually exclusive: any 'volumes' entries are
			// ignored whenever a VFS definition exists.
			for (AXml volumeNd = hostNd.find("volumes.volume"); volumeNd != null; volumeNd = volumeNd.findNext("volume"))
			{
				Volume volume = createVolume(volumeNd);
				volumeList.add(volume);
			}
		}		 
		Volume[] volumes = volumeList.toArray(new Volume[volumeList.size()]);
		// Null when there is no proxy element or when it is not switched on.
		Proxy proxy = createProxy(hostNd.find("proxy"));
		// Passed on as a raw string; the Host constructor maps it and falls back to EVTATOR_OLD
		// when it is absent or unrecognised.
		String authenticationMethod = hostNd.getAttr("authentication-method");
		boolean disableTrustManager = hostNd.getAttrBoolean("disable-trust-manager", false);
		
		return new Host(name, databaseName, url, compressionLevel, volumes, virtualFsDef, proxy, authenticationMethod, disableTrustManager);
	}
	
	
	/**
	 * Creates a {@link Volume} object, from the information stored in the 'volume' element of a
	 * <i>host</i> object. The information contains attributes like filesystemName, physicalUrl,
	 * filestreaming.
	 * 
	 * @param volumeNd
	 *        one 'volume' node
	 * @return Volume object representing the 'volume' node
	 */
	private Volume createVolume(AXml volumeNd)
	{
		String filesystemName = volumeNd.get("@filesystemname", "");
		// No default is given here, so a missing physicalurl attribute depends on what AXml.get
		// returns; the length check below assumes a non-null string.
		String physicalURLString = volumeNd.get("@physicalurl");
		// Streaming defaults to enabled when the attribute is missing.
		boolean fileStreaming = volumeNd.getBoolean("@filestreaming", true);
		
		if (filesystemName.length() == 0)
		{
			logger.warning("empty filesystemName in hosts.xml:\n" + volumeNd.toStringPretty());
		}
		if (physicalURLString.length() == 0)
		{
			logger.warning("empty physical URL in hosts.xml:\n" + volumeNd.toStringPretty());
		}
		if (!isValidFileURL(physicalURLString))
		{
			logger.warning("invalid physical URL in hosts.xml: " + physicalURLString + "\n"
				+ volumeNd.toStringPretty());
		}
		return new Volume(filesystemName, physicalURLString, fileStreaming);
	}
	
	
	/**
	 * Creates a {@link VirtualFilesystemDef} object from the information stored in the 'evtator-vfs'
	 * element of a <i>host</i> object. The information contains attributes like physicalURL and mode.
	 * 
	 * @param hostNd
	 *        node that contains the evtator-vfs sub-node
	 * @return VirtualFilesystemDef object representing the 'evtator-vfs' node, or null if the
	 *         virtual filesystem is not to be used
	 */
	private VirtualFilesystemDef createVirtualFileSystem(AXml hostNd, String virtualFsName)
	{
		AXml vfsNode = hostNd.find("evtator-vfs");
		if (vfsNode == null)
		{
			// A missing element is treated like an empty one, so every VFS attribute takes its
			// default below.
			vfsNode = AXml.createElement("evtator-vfs");
		}
		if (!vfsNode.getBoolean("@use", true))
		{
			// Virtual filesystem explicitly not to be used
			return null;
		}
		VirtualFilesystemDef virtualFsDef = new VirtualFilesystemDef(
			virtualFsName, vfsNode);
		return virtualFsDef;
	}
	
	
	/**
	 * Creates a {@link Proxy} object from the information stored in the 'proxy' element of a
	 * <i>host</i> object. The information contains attributes like type, host, port etc.
	 * 
	 * @param proxyNd
	 *        node that contains the proxy
	 * @return Proxy object representing the 'proxy' node
	 */
	private Proxy createProxy(AXml proxyNd)
	{
		if (proxyNd == null)
		{
			return null;
		}
		// Unlike evtator-vfs, a proxy is off unless use="true" is given explicitly.
		if (!proxyNd.getBoolean("@use", false))
		{
			return null;
		}
		// 1 = http, 2 = socks
		int type = 1;
		// Any type name other than "http" or "socks" silently keeps type 1 (http).
		String typeName = proxyNd.get("@type", "http");
		if ("http".equals(typeName))
		{
			type = 1;
		}
		else if ("socks".equals(typeName))
		{
			type = 2;
		}
		String host = proxyNd.get("@host");
		// -1 marks a missing port; it is passed on unchecked.
		int port = proxyNd.getInt("@port", -1);
		boolean authenticationRequired = proxyNd.getBoolean("@authentication-required", true);
		String username = proxyNd.get("@username", null);
		String password = proxyNd.get("@password", null);
		boolean useForHttpRequests = proxyNd.getBoolean("@use-for-http-requests", false);
		return new Proxy(type, host, port, authenticationRequired, username, password, useForHttpRequests);
	}
	
	
	/**
	 * Gets the array of {@link Host} elements represented by this configuration (hosts.xml) object.
	 * 
	 * @return array of {@link Host} elements
	 */
	public Host[] getHosts()
	{
		return hosts;
	}
	
	
	/**
	 * Gets the XML representation of this hosts configuration.
	 * 
	 * @return XML hosts tree
	 */
	public AXml getHostsXml()
	{
		return hostsXml;
	}
	
	
	/**
	 * Gets a host object for a given host name.
	 * 
	 * @param name
	 *        host name
	 * @return the host, or null if there is none with this name
	 */
	public final Host getHost(String name)
	{
		for (Host host : hosts)
		{
			// First match wins; names are compared case-sensitively and a duplicate name is never
			// returned.
			if (host.name.equals(name))
			{
				return host;
			}
		}
		
		return null;
	}
	
	
	@Override
	public String toString()
	{
		return toXml().toStringPretty();
	}
	
	
	/**
	 * Represents this hosts configuration (hosts.xml) as an XML tree.
	 * 
	 * @return XML tree of hosts.xml
	 */
	public AXml toXml()
	{
		AXml hostsNd = AXml.createElement("hosts");
		
		for (int i = 0; i < hosts.length; i++)
		{
			hostsNd.appendChild(hosts[i].toXml());
		}
		
		return hostsNd;
	}
	
	
	/**
	 * A Host object represents a 'host' element in hosts.xml, which contains the information about
	 * a specific database server (name, compression level, {@link Volume volumes} etc).<br>
	 * An instance of the Host class is created from the XML representation of hosts.xml in the
	 * constructor of the surrounding class.
	 */
	public static final class Host implements Serializable
	{
		
		/**
		 * The name of this host, which is provided by the attribute 'name' in the XML section.
		 */
		private final String name;
		
		/**
		 * The database name of this host, which is provided by the attribute 'databasename' in
		 * the XML section. The database name is equal to the 'name' if it is not specified in the
		 * specification of the surrounding host element.
		 */
		private final String databaseName;
		
		/**
		 * The URL of the database server.
		 */
		private final String url;
		
		/**
		 * The compression level which is to be used for this host.
		 */
		private final int compressionLevel;
		
		/**
		 * Array of {@link Volume} objects representing the volumes that are defined in this host
		 * element. An empty array indicates that no volumes were defined. <br>
		 * Note that the array of volumes may be empty in the host configuration, but never
		 * <code>null</code>.
		 */
		private final Volume[] volumes;
		
		/**
		 * The virtual filesystem definition
		 */
		private final VirtualFilesystemDef virtualFsDef;
		
		/**
		 * The {@link Proxy}.
		 */
		private final Proxy proxy;
		
		/** The authentication method. */
		private final RMIClientConnection.AuthenticationMethod authenticationMethod;
		
		/** Should the trust manager get disabled (then custom truststore does not work). */
		final boolean disableTrustManager;
		
		
		private Host(String name, String databaseName, String url, int compressionLevel, Volume[] volumes,
			VirtualFilesystemDef virtualFsDef, Proxy proxy, String authenticationMethod, boolean disableTrustManager)
		{
			// An empty or missing database name falls back to the host name, so getDatabaseName()
			// never returns null or empty unless the name itself is.
			if ((databaseName == null) || (databaseName.length() == 0))
			{
				databaseName = name;
			}
			
			// Keeps the invariant that volumes is never null, so callers can iterate without a
			// check.
			if (volumes == null)
			{
				volumes = new Volume[0];
			}
			
			this.name = name;
			this.databaseName = databaseName;
			this.url = url;
			this.compressionLevel = compressionLevel;
			this.volumes = volumes;
			this.virtualFsDef = virtualFsDef;
			this.proxy = proxy;
			this.authenticationMethod = RMIClientConnection.AuthenticationMethod.fromString(
					authenticationMethod,
					RMIClientConnection.AuthenticationMethod.EVTATOR_OLD);
			this.disableTrustManager = disableTrustManager;
		}
		
		
		/**
		 * Gets the 'name' of this host
		 * 
		 * @return the host name
		 */
		public String getName()
		{
			return name;
		}
		
		
		/**
		 * Gets the database name of this host which is equal to its host name unless a database name
		 * was provided in the hosts.xml.
		 * 
		 * @return the database name
		 */
		public String getDatabaseName()
		{
			return databaseName;
		}
		
		
		/**
		 * Gets the url of the database server.
		 * 
		 * @return the url
		 */
		public String getURL()
		{
			return url;
		}
		
		
		/**
		 * Gets the compression level which is to be used for this host.
		 * 
		 * @return the compression level
		 */
		public int getCompressionLevel()
		{
			return compressionLevel;
		}
		
		
		/**
		 * @return Should the trust manager get disabled (then custom truststore does not work).
		 */
		public boolean getDisableTrustManager()
		{
			return disableTrustManager;
		}
		
		
		/**
		 * Gets the array of {@link Volume} objects that represents this host's volumes, which in the
		 * XML format look like this:
		 * 
		 * <pre>
		 * &lt;host ...&gt;
		 *  &lt;volumes&gt;
		 *   &lt;volume filesystemname=&quot;evtator&quot; physicalurl=&quot;file://C:/Documents%20and%20Settings/All%20Users/Dokumente-IX/&quot; /&gt;
		 *  &lt;/volumes&gt;
		 * &lt;/host&gt;
		 * </pre>
		 * 
		 * @return array of Volume objects
		 */
		public Volume[] getVolumes()
		{
			return volumes;
		}
		
		
		/**
		 * Retrieves the {@link Volume} of this host with the given filesystem name.
		 * 
		 * @param filesystemName
		 *        the filesystemName to get the Volume for
		 * @return the Volume
		 */
		public Volume getVolume(String filesystemName)
		{
			for (int i = 0; i < volumes.length; i++)
			{
				if (volumes[i].filesystemName.equals(filesystemName))
				{
					return volumes[i];
				}
			}
			
			return null;
		}
		
		
		/**
		 * Gets the {@link Proxy proxy} representing the "proxy" section in the XML representation
		 * (hosts.xml).
		 * 
		 * @return the proxy
		 */
		public Proxy getProxy()
		{
			return proxy;
		}
		
		
		/** @return The authentication method. */
		public RMIClientConnection.AuthenticationMethod getAuthenticationMethod()
		{
			return authenticationMethod;
		}
		
		
		/**
		 * @return the virtual filesystem definition, or null if no virtual filesystem is
		 *         used.
		 */
		public VirtualFilesystemDef getVirtualFsDef()
		{
			return virtualFsDef;
		}
		
		
		@Override
		public String toString()
		{
			return toXml().toStringPretty();
		}
		
		
		/**
		 * Represents this Host object as an XML (host element), which looks like this:
		 * 
		 * <pre>
		 * &lt;host name=&quot;changeme&quot; databasename=&quot;evtator.sql&quot; url=&quot;jdbc:jtds:sqlserver://changeme:1433&quot;&gt;
		 *  &lt;volumes&gt;
		 *   &lt;volume filesystemname=&quot;evtator&quot; physicalurl=&quot;file://C:/Documents%20and%20Settings/All%20Users/Dokumente-IX/&quot; /&gt;
		 *  &lt;/volumes&gt;
		 * &lt;/host&gt;
		 * </pre>
		 * 
		 * @return XML host tree
		 */
		public AXml toXml()
		{
			
			AXml hostNd = AXml.createElement("host");
			
			hostNd.put("@name", name);
			hostNd.put("@databasename", databaseName);
			hostNd.put("@url", url);
			hostNd.put("@compressionlevel", compressionLevel);
			
			// Only the name, database name, URL, compression level and volumes are written; proxy,
			// VFS, authentication method and trust-manager flag are not part of this XML.
			if (volumes.length > 0)
			{
				AXml volumesNd = hostNd.create("volumes");
				for (int i = 0; i < volumes.length; i++)
				{
					volumesNd.appendChild(volumes[i].toXml());
				}
			}
			
			return hostNd;
		}
	}
	
	/**
	 * Holds the proxy information.
	 */
	public static class Proxy implements Serializable
	{
		private int type;
		private String host;
		private int port;
		private boolean authenticationRequired;
		private String username;
		private String password;
		private boolean useForHttpRequests;
		
		
		public Proxy(int type, String host, int port,
			boolean authenticationRequired, String username, String password,
			boolean useForHttpRequests)
		{
			this.type = type;
			this.host = host;
			this.port = port;
			this.authenticationRequired = authenticationRequired;
			this.username = username;
			this.password = password;
			this.useForHttpRequests = useForHttpRequests;
		}
		
		
		public int getType()
		{
			return type;
		}
		
		
		public String getHost()
		{
			return host;
		}
		
		
		public int getPort()
		{
			return port;
		}
		
		
		public boolean isAuthenticationRequired()
		{
			return authenticationRequired;
		}
		
		
		public String getUsername()
		{
			return username;
		}
		
		
		public String getPassword()
		{
			return password;
		}
		
		
		public boolean isUseForHttpRequests()
		{
			return useForHttpRequests;
		}
		
		
		public java.net.Proxy toJavaProxy()
		{
			// no proxy
			if (type == 0)
			{
				return java.net.Proxy.NO_PROXY;
			}
			// http
			if (type == 1)
			{
				return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
			}
			// socks
			if (type == 2)
			{
				return new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(host, port));
			}
			// Any type other than 0, 1 or 2 fails here rather than at construction.
			throw new IllegalArgumentException("unknown proxy type: " + type);
		}
	}
	
	/**
	 * Converts a physical file URL to a file URL in the Unix manner such that returned value can be
	 * used with {@link ClientFileFactory} to create the corresponding {@link FileBase} object. The
	 * method deals with the format of physical URLs on MAC OS X. On other operating systems this
	 * method just creates the FileBase object from the physical URL.
	 * 
	 * @param physicalURL
	 *        physical URL to convert
	 * @return file object for the physical URL
	 * @throws MalformedURLException
	 *         if the physicalURL is empty or not a valid URL
	 * @see com.evtator.client.support.mac.MacPathUtil#convertPathMac2Unix(String)
	 */
	public static FileBase convertToPhysicalFileURL(String physicalURL) throws MalformedURLException
	{
		// Rejected before any platform conversion so callers such as isMounted get a
		// MalformedURLException rather than a runtime failure.
		if ((physicalURL == null) || (physicalURL.length() == 0))
		{
			throw new MalformedURLException("physicalURL is empty");
		}
		String url = physicalURL;
		if (AppEnvironment.isMacintosh())
		{
			// convert Mac OS X related part
			url = FileURL.getPathFromFileURL(null, url);
			// Strips the leading "/" of an absolute path so the colon-separated form below has no
			// leading separator, e.g. "/Data/Docs/" becomes "Data:Docs:".
			url = url.substring(1); // remove leading slash (assume absolute path)
			url = url.replace('/', ':');
			try
			{
				url = "file://" + MacPathUtil.convertPathMac2Unix(url);
			}
			catch (RuntimeException e)
			{
				// Rethrown with both the intermediate and original URL so the failing input is
				// visible in the log.
				throw new RuntimeException("Error in convertPathMac2Unix: url='" + url
					+ "', physicalURL='" + physicalURL + "'", e);
			}
			logger.fine("Converted physicalURL to: " + url);
		}
		// create FileURL=>FileBase object
		return ClientFileFactory.getInstance().toFileBase(new FileURL("", url));
	}
	
	
	/**
	 * A volume represents a 'volume' element in hosts.xml and contains information about a specific
	 * directory the server can access. The directory is specified via the physicalUrl attribute.
	 */
	public static final class Volume implements Serializable
	{
		
		/**
		 * The filesystem name of this volume, which is provided by the attribute 'filesystemname'
		 * in the XML section.
		 */
		public final String filesystemName;
		
		/**
		 * The physical URL of this volume that points to the directory that is
		 * to be accessed (e.g. "file:/data/Documents/Sources")
		 */
		public final String physicalURL;

		/**
		 * if enabled the server is allowed to stream the data of files that is accessed on this volume.
		 */
		private boolean streamingEnabled;
		
		
		public Volume(String filesystemName, String physicalURL, boolean streamingEnabled)
		{
			this.filesystemName = filesystemName;
			this.physicalURL = physicalURL;
			this.streamingEnabled = streamingEnabled;
		}
		
		/**
		 * @return true if the server is allowed to stream file data for this volume to the client.
		 */
		public boolean isStreamingEnabled()
		{
			return streamingEnabled;
		}
		
		/**
		 * @return The filesystem name of this volume.
		 */
		public String getFilesystemName()
		{
			 return filesystemName;
		}
		
		/**
		 * Gets the physical URL corresponding to this volume, see
		 * {@link RMIHostsConfig#convertToPhysicalFileURL(String)} for details.
		 * 
		 * @throws MalformedURLException
		 *         if the physicalURL of this volume is malformed, i.e {@link #physicalURL} does not
		 *         point to a file object.
		 */
		public FileBase getPhysicalFileURL() throws MalformedURLException
		{
			return convertToPhysicalFileURL(physicalURL);
		}
		
		
		/**
		 * Tests whether the physical URL of this Volume object exists, can be read and is a
		 * directory object. If this test succeeds, it is assumed that this volume is mounted (the
		 * user has access).
		 * <p>
		 * Note that this test may be expensive. For Macs, it performs the conversion to the
		 * {@link #getPhysicalFileURL() physical File URL}.
		 * 
		 * @return <code>true</code> if the physical URL exists, can be read and is a directory
		 *         object
		 */
		public boolean isMounted()
		{
			try
			{
				FileBase volumeFile = getPhysicalFileURL();
				// All three checks must hold; a path that exists but is a file or unreadable
				// counts as not mounted.
				return volumeFile.exists() && volumeFile.canRead() && volumeFile.isDirectory();
			}
			catch (MalformedURLException e)
			{
				// A malformed or empty physical URL is reported as not mounted instead of
				// throwing.
				return false;
			}
		}
		
		/**
		 * Creates an XML representation of this Volume object, which is stored in the form of a
		 * volume element that looks like this:
		 * <em>&lt;volume filesystemname=&quot;evtator&quot; physicalurl=&quot;file://C:/Documents%20and%20Settings/All%20Users/Dokumente-IX/&quot; /&gt;</em>
		 * 
		 * @return return XML volume element
		 */
		public AXml toXml()
		{
			AXml volumeNd = AXml.createElement("volume");
			volumeNd.put("@filesystemname", this.filesystemName);
			volumeNd.put("@physicalurl", this.physicalURL);
			volumeNd.put("@filestreaming", this.streamingEnabled);
			return volumeNd;
		}
	}

	public static class VirtualFilesystemDef implements Serializable
	{
		public final String name;
		public final String physicalURL;
		public final String mode;
		public final int debugLevel;
		public final int mountFlags;
		public final int maxWaitUnitsReply;
		public final int waitUnitSize;

		/**
		 * Builds e.g. "com.evtator.<clientType>.vfs.evtatorFS", or "com.evtator.vfs.evtatorFS"
		 * when no application instance exists.
		 */
		public static String getAppIdentifier()
		{
			String result = "com.evtator";

			/* now add application client type */
			AbstractApplication app = AbstractApplication.getInstance();
			if (app != null)
			{
				result += "." + app.getClientType().getName();
			}
			
			/* and finally the specifier for the evtator - vfs */
			result += ".vfs.evtatorFS";

			return result;
		}

		/**
		 * @return name with characters forbidden in file names replaced, any of [, ], =, ,, ;, +
		 *         and any white space character replaced by "_", trimmed
		 */
		private static String createValidVolumeName(String name)
		{
			// First removes platform-forbidden file-name characters, then the extra set below, and
			// trims last, so e.g. " a b " becomes "_a_b_" (whitespace is replaced before the trim,
			// leaving nothing to trim).
			name = MiscUtilities.replaceCharsForbiddenInFileNames(name, AppEnvironment.isWindows());

			// Replace certain other characters
			char[] chars = name.toCharArray();
			boolean replaced = false;
			for (int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				if (("[]=,;+".indexOf(c) >= 0) || Character.isWhitespace(c))
				{
					chars[i] = '_';
					replaced = true;
				}
			}
			// The original string is kept when nothing changed, avoiding a new string allocation.
			return (replaced ? String.valueOf(chars) : name).trim();
		}


		public VirtualFilesystemDef(String fsName, AXml vfsNd)
		{
			this.name = createValidVolumeName(fsName);
			String physicalURL = vfsNd.get("@physicalurl", null);
			boolean hidden = vfsNd.getBoolean("@hidden", false);
			boolean local = vfsNd.getBoolean("@local", false);
			String mode = vfsNd.get("@mode", "evtator");
			// Negative debug levels are clamped to 0.
			int debugLevel = Math.max(vfsNd.getInt("@debug-level", 0), 0);
			int mountFlags = (hidden ? 0x00100000 /*VOL_FLAG_HIDDEN*/ : 0) |
				 (local ? 0x00001000 /*VOL_FLAG_LOCAL*/ : 0);
			int waitUnitSize = 5;
			// Timeout is clamped to at least 10 and counted in units of 5; the default 130 gives
			// 26 units, the minimum 10 gives 2, and 12 rounds down to 2.
			int maxWaitUnitsReply = Math.max(vfsNd.getInt("@request-timeout", 130), 10) / waitUnitSize;
			
			this.mode = mode;
			this.debugLevel = debugLevel;
			this.mountFlags = mountFlags;
			this.waitUnitSize = waitUnitSize;
			this.maxWaitUnitsReply = maxWaitUnitsReply;

			// An unknown mode is kept and only logged; isEvtatorVFs() then returns false and
			// getBackendVFs() returns "".
			if (!"evtator".equals(mode))
			{
				logger.warning("Unknown file system mode specified in hosts.xml: \"" + mode + "\" (only \"evtator\" is supported)");
			}

			if (physicalURL == null || physicalURL.isEmpty())
			{
				// default URL derived from the volume name
				physicalURL = "file:" + (AppEnvironment.isWindows() ? "//localhost/" : "/Volumes/") + URLUtil.encodePart(this.name) + "/";
			}
			if (!isValidFileURL(physicalURL))
			{
				logger.warning("invalid physical URL in hosts.xml: " + physicalURL + "\n" + vfsNd.toStringPretty());
			}
			this.physicalURL = physicalURL;
		}


		/**
		 * @return s where any white space character has been replaced by "_"
		 */
		private static String replaceWhiteSpace(String s)
		{
			char[] chars = s.toCharArray();
			boolean replaced = false;
			for (int i = 0; i < chars.length; i++)
			{
				if (Character.isWhitespace(chars[i]))
				{
					chars[i] = '_';
					replaced = true;
				}
			}
			return replaced ? String.valueOf(chars) : s;
		}


		public boolean isEvtatorVFs()
		{
			return this.mode.equals("evtator");
		} // isEvtatorVFs


		public String getBackendVFs()
		{
			if (this.isEvtatorVFs())
			{
				if (AppEnvironment.isMacintosh())
				{
					return "com.evtator.vfs.macsupport.MacCsVfsBackend";
				}
				if (AppEnvironment.isWindows())
				{
					return "com.evtator.vfs.winsupport.WinCsVfsBackend";
				}
			}

			// Also returned for the evtator mode on platforms other than Mac and Windows.
			return "";
		} // getBackendVFs


		public String getPhysicalURL()
		{
			return physicalURL;
		}

	}

}
