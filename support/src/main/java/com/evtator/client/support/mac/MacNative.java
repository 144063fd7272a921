/*
 * Loads the native Mac integration library by trying a list of candidates in order. It records
 * which one loaded, together with a 32- or 64-bit tag, for getVersionInfo.
 */
package com.evtator.client.support.mac;

/**
 * Handling for loading native lib for Mac OSX integration.
 */
public class MacNative
{
	private static String versionInfo = "n/a";
	private static boolean loaded = false;

	public static void loadNativeLib()
	{
		// The flag is set before the attempt, so any later call returns at once.
		if ( loaded )
			return;
		loaded = true;

		// os architecture
		String osArch = System.getProperty("os.arch");
		String osVersion = System.getProperty("os.version");
		System.err.println("os.arch: " + osArch + ", os.version: " + osVersion);

		// candidate native libraries, tried in order
		NativeLibVersion[] nativeLibVersions =
		{
			new NativeLibVersion("macnative-10.5", "10.5+")
		};

		for (NativeLibVersion nvl : nativeLibVersions)
		{
			System.err.println("Try to load native mac library: " + nvl.libraryName + "...");
			try
			{
			    System.loadLibrary(nvl.libraryName);
				System.err.println("succeeded");
				// Only an os.arch of exactly "x86_64" is tagged 64-bit; the result then reads, for
				// example, "10.5+/64bit".
				boolean is64bit = "x86_64".equals(osArch);
				String archInfo = is64bit ? "64bit" : "32bit";
				versionInfo = nvl.osVersionInfo + "/" + archInfo;
				return;
			}
			catch (UnsatisfiedLinkError e)
			{
				// A failed candidate is logged and the next is tried; the RuntimeException below
				// is thrown only when all fail.
				e.printStackTrace();
				System.err.println("failed");
			}
		}

		// no library could be loaded
		throw new RuntimeException("Unable to load native library");
	}

	public static String getVersionInfo()
	{
		return versionInfo;
	}

	private static class NativeLibVersion
	{
		public final String libraryName;
		public final String osVersionInfo;

		public NativeLibVersion(String libraryName, String osVersionInfo)
		{
			this.libraryName = libraryName;
			this.osVersionInfo = osVersionInfo;
		}
	}
}
