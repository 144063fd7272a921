/*
 * Copies configuration files from an "install" folder under the working directory into the
 * preferences folder, picking the best locale-specific XML variant of each source. The constructor
 * fixes the three folders once. installConfigFile finds the source through getLocalizedXmlFile and
 * getFile, compares modification times, then streams the bytes with copyFile.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.util.DoPrivilegedHelper;
import com.evtator.client.support.application.AbstractApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Locale;
import java.util.logging.Logger;

public class Installer {

	private static final Logger logger = Logger.getLogger(Installer.class.getName());

	private File homeDir;

	private File installDir;

	private File configDir;

	public static Installer getInstance() {
		return new Installer();
	}

	private Installer() {
		// Falls back to the current directory when the user.dir property is unset.
		this.homeDir = new File(System.getProperty("user.dir", "."));

		this.installDir = new File(this.homeDir, "install");
		// A missing install folder is only logged here; installConfigFile then returns false
		// instead of failing.
		if (!installDir.exists()) {
			logger.info("install folder not found: " + installDir);
		}

		this.configDir = AbstractApplication.getPreferencesFolder();
	}

	/**
	 * Returns true only when a file was copied. It returns false when the install folder or a
	 * matching source is absent, or when the target is at least as new as the source. I/O errors
	 * are rethrown as a plain Exception that carries the source file name.
	 */
	public boolean installConfigFile(String srcFilename, String destFilename) throws Exception {
		try {
			if (!this.installDir.isDirectory()) {
				return false;
			}

			File sourceFile = getLocalizedXmlFile(srcFilename, installDir);
			if (sourceFile == null) {
				return false;
			}

			File targetFile = new File(this.configDir, destFilename);
			// Equal timestamps count as up to date, so an unchanged source is not copied again.
			if ((targetFile.exists()) && (targetFile.lastModified() >= sourceFile.lastModified())) {
				logger.info("skipping installation file " + srcFilename + " (existing file is newer)");
				return false;
			}

			if (!targetFile.exists()) {
				logger.info("installing configuration file " + srcFilename + " --> " + destFilename);
			} else {
				logger.info("overwriting existing configuration file " + destFilename
						+ " (installation file is newer)");
			}

			copyFile(sourceFile, targetFile);
			return true;

		} catch (IOException e) {
			throw new Exception("Cannot install file " + srcFilename + ": " + e.getMessage(), e);
		}
	}
	
	private File getLocalizedXmlFile(String xmlFilename, File dir) {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		
		// Only the text after the last dot is dropped, and only when that dot is not the first
		// character, so ".cfg" stays whole. Every candidate then ends in .xml, whatever the given
		// extension was.
		int dotIndex = xmlFilename.lastIndexOf('.');
		if (dotIndex > 0) {
			xmlFilename = xmlFilename.substring(0, dotIndex);
		}
		
		// Tries the most specific name first. For example, settings.cfg with locale de_CH and no
		// variant tries settings_de_CH.xml, then settings_de.xml, then settings.xml. Empty locale
		// parts are skipped, and null means no candidate exists.
		File targetFile = null;
		if (variant.length() > 0) {
			String fileExtension = "_" + language + "_" + country + "_" + variant + ".xml";
			targetFile = getFile(dir, xmlFilename, fileExtension);
		}
		
		if ((targetFile == null) && (country.length() > 0)) {
			String fileExtension = "_" + language + "_" + country + ".xml";
			targetFile = getFile(dir, xmlFilename, fileExtension);
		}
		
		if ((targetFile == null) && (language.length() > 0)) {
			String fileExtension = "_" + language + ".xml";
			targetFile = getFile(dir, xmlFilename, fileExtension);
		}
		
		if (targetFile == null) {
			String fileExtension = ".xml";
			targetFile = getFile(dir, xmlFilename, fileExtension);
		}

		return targetFile;
	}
	
	private File getFile(File dir, String name, String extension) {
		File file = new File(dir, name + extension);
		// Only regular files count, so a directory with a matching name is ignored.
		return file.isFile() ? file : null;
	}

	@SuppressWarnings("unused")
	private void copyFilePriviliged(File srcFile, File destFile) throws IOException, PrivilegedActionException {
		InputStream in = (InputStream) AccessController.doPrivileged(DoPrivilegedHelper.newFileInputStreamAction(srcFile));
		OutputStream out = null;
		byte[] buf = new byte[65536];
		try {
			out = (OutputStream) AccessController.doPrivileged(DoPrivilegedHelper.newFileOutputStreamAction(destFile));
			int readLen;
			while ((readLen = in.read(buf)) >= 0) {
				out.write(buf, 0, readLen);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private void copyFile(File srcFile, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		byte[] buf = new byte[65536];
		in = new FileInputStream(srcFile);
		try {
			out = new FileOutputStream(destFile);
			int readLen;
			while ((readLen = in.read(buf)) >= 0) {
				out.write(buf, 0, readLen);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
