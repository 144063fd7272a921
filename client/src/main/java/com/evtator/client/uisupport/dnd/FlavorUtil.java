/*
 * Pulls drag-and-drop or clipboard payloads out of an AWT Transferable as files, URLs, text or
 * parsed XML. getTransferFiles prefers the Java file-list flavor and falls back to reading the
 * best text flavor line by line as paths or file: URIs. getTransferURLs tries the plain string
 * flavor first, then that same text reader. getTransferXml parses the text from getTransferText.
 * Read and parse failures are caught and end in a null result instead of an exception. The two
 * print helpers write every interpretation to standard error.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlavorUtil {

	private static Logger logger = Logger.getLogger (FlavorUtil.class.getName());

	/**
	 * Any exception from the transferable, such as an unsupported flavor or an IO failure, becomes
	 * a null return, so null means "not available" as well as "no data".
	 */
	public static Object getTransferData (Transferable transferable, DataFlavor flavor) {
		try {
			return transferable.getTransferData (flavor);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Upper bound on the numbered suffixes tried before createTempDir gives up.
	 */
	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * Tries "<millis>-0", "<millis>-1" and so on under java.io.tmpdir until mkdir succeeds; mkdir
	 * returning false for a name that already exists moves on to the next number. With millis 1000
	 * the first try is "1000-0". After 10000 failures it throws IllegalStateException naming the
	 * range tried.
	 */
	private static File createTempDir() {
		File baseDir = new File (System.getProperty("java.io.tmpdir"));
		String baseName = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			File tempDir = new File (baseDir, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within "
				+ TEMP_DIR_ATTEMPTS + " attempts (tried "
				+ baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ")");
	}

	/**
	 * Only inspects the advertised flavors and never reads the data, so it is cheap to call while
	 * a drag is still in progress.
	 */
	public static boolean hasFileListDataFlavor (Transferable t) {
		DataFlavor[] flavors = t.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].isFlavorJavaFileListType()) {
				return true;
			}
		}

		return false;
	}

	public static FileBase[] getTransferFiles (Transferable transferable) {
		return getTransferFiles (transferable, false);
	}

	/**
	 * Returns null when neither the file-list flavor nor the text fallback yields an existing
	 * file. An exception inside the file-list branch moves on to the next flavor and then to the
	 * text fallback.
	 */
	public static FileBase[] getTransferFiles (Transferable transferable, boolean OutlddAvail) {
		// first try the known file list flavor
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].isFlavorJavaFileListType()) {
				try {
					@SuppressWarnings("unchecked")
					List<File> fileList = (List<File>) getTransferData (transferable, flavors[i]);
					// A null read ends the whole lookup here, so the text fallback is not tried.
					if (fileList == null) {return null;}
					List<File> modFileList;
					// Only on Windows with the flag set, each dropped file is renamed into its own
					// new temp directory, and the new path is marked for deletion when the VM exits.
					// A file that cannot be renamed (another volume) is taken from where it is.
					if (OutlddAvail && AppEnvironment.isWindows()) {
						// move each dropped file into its own new temp directory
						modFileList = new LinkedList<File>();
						for (File file : fileList) {
							// Each file gets a directory of its own, so two dropped files with the
							// same name from different folders do not overwrite each other.
							File nf = new File (createTempDir().getAbsolutePath() + "/" + file.getName());
							if (file.renameTo (nf)) {
								modFileList.add (nf);
								nf.deleteOnExit ();
							} else {
								modFileList.add (file);
							}
						}
					} else {
						modFileList = fileList;
					}
					return toFileBaseArray (modFileList);
				} catch (Exception e) {
				}
			}
		}

		// no file list flavor, try with the text
		String text = getTransferText (transferable);
		if (text != null) {
			// Each non-blank line is one candidate; with both "\n" and "\r" as delimiters, CRLF
			// line ends and empty lines yield no empty tokens.
			StringTokenizer st = new StringTokenizer (text, "\n\r");
			List<FileBase> fileList = new ArrayList<FileBase>();
			ClientFileFactory fileFactory = ClientFileFactory.getInstance();
			while (st.hasMoreTokens()) {
				String urlStr = st.nextToken().trim();
				if (urlStr.length() > 0) {
					try {
						FileBase dropFile;
						if (urlStr.startsWith ("file://")) {
							URI uri = new URI (urlStr);
							dropFile = fileFactory.toFileBase(new File (uri));
						} else if (urlStr.startsWith ("file:")) {
							URI uri = new URI ("file://" + urlStr.substring (5));
							dropFile = fileFactory.toFileBase(new File (uri));
						} else {
							dropFile = fileFactory.toFileBase(new File (urlStr));
						}
						// Paths that do not exist are dropped, and lines that fail URI parsing or
						// File construction are skipped by the catch below.
						if (dropFile.exists()) {
							fileList.add (dropFile);
						}
					} catch (Exception e) {
					}
				}
			}
			// An empty result is reported as null, not as an empty array.
			if (fileList.size() > 0) {
				return fileList.toArray (new FileBase[fileList.size()]);
			}
		}

		// no files so far
		return null;
	}

	/**
	 * Returns every line that parses as a java.net.URL, in order, or null when none does; a
	 * failure reading the string flavor is logged at WARNING and the text fallback is tried.
	 */
	public static URL[] getTransferURLs (Transferable transferable) {
		String text = null;
		// first try using the string flavor, get URL list from newline separated source
		try {
			if (transferable.isDataFlavorSupported (DataFlavor.stringFlavor)) {
				text = (String) transferable.getTransferData (DataFlavor.stringFlavor);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while getting text using stringFlavor", e);
		}
		if (text == null) {
			// error getting direct string, try it as text (might be html code)
			text = getTransferText (transferable);
		}
		if (text != null) {
			StringTokenizer st = new StringTokenizer (text, "\n\r");
			List<URL> urlList = new ArrayList<URL>();
			while (st.hasMoreTokens()) {
				String urlStr = st.nextToken().trim();
				if (urlStr.length() > 0) {
					try {
						URL url = new URL (urlStr);
						urlList.add (url);
					} catch (Exception e) {
					}
				}
			}
			if (urlList.size() > 0) {
				return urlList.toArray (new URL[urlList.size()]);
			}
		}

		// no urls so far
		return null;
	}

	/**
	 * Null in gives null out; otherwise the array keeps the list's order and length, with each
	 * File converted by the ClientFileFactory singleton.
	 */
	public static FileBase[] toFileBaseArray(List<? extends File> fileList){
		if (fileList == null) {
			return null;
		}
		FileBase[] result = new FileBase[fileList.size()];
		int i = 0;
		for (File file : fileList) {
			result[(i++)] = ClientFileFactory.getInstance().toFileBase(file);
		}
		return result;
	}

	/**
	 * Reads the whole text of the flavor chosen by DataFlavor.selectBestTextFlavor in 1024-char
	 * chunks until read returns -1; any failure, including no usable text flavor, returns null.
	 */
	public static String getTransferText (Transferable transferable) {
		DataFlavor[] flavors = transferable.getTransferDataFlavors();

		try {
			DataFlavor textFlavor = DataFlavor.selectBestTextFlavor (flavors);
			Reader reader = textFlavor.getReaderForText (transferable);
			StringWriter writer = new StringWriter();
			char[] buffer = new char[1024];
			int n = reader.read (buffer);
			while (n >= 0) {
				writer.write (buffer, 0, n);
				n = reader.read (buffer);
			}
			writer.close ();
			reader.close ();
			return writer.toString();
		} catch (Exception e) {
		}

		return null;
	}

    /**
     * Null when there is no text or when CXmlUtil.parse throws on it.
     */
    public static AXml getTransferXml (Transferable transferable) {
        String text = getTransferText (transferable);
        if (text == null) {return null;}
        try {
            return CXmlUtil.parse (text);
        } catch (Exception e) {
            // content is not XML...
        }
        return null;
    }

    public static void printTransferData (Transferable t) {
		System.err.println ("[" + AppletUtil.getCallerMethodName () + "]");
		System.err.println ("Transfered URLs: " + Arrays.toString (getTransferURLs (t)));
		// Uses the one-argument getTransferFiles, so printing never moves dropped files.
		System.err.println ("Transfered files: " + Arrays.toString (getTransferFiles (t)));
		System.err.println ("Transfered text: " + getTransferText (t));
		System.err.println ("Transfered XML: " + getTransferXml (t));
	}

    /**
     * Each flavor is read on its own, and an exception is printed instead of thrown, so one bad
     * flavor does not stop the rest from being shown.
     */
    public static void debugTransferable (Transferable transferable) {
        for (DataFlavor df : transferable.getTransferDataFlavors ()) {
            try {
                Object transferData = transferable.getTransferData (df);
                System.err.println ("Data flavor: " + df + ", data: " + transferData);
            } catch (Exception e) {
                System.err.println ("Exception for data flavor " + df + ": " + e);
            }
        }
    }


}
