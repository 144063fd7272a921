/*
 * Loads an editor template into a StructureEditorBuilder2 from one of three sources: a system id
 * resolved through an EditDefResolver or opened as a URL, an element tree, or the root directory
 * of a ZIP archive read through a jar URL. The builder field is the only instance state, and the
 * public instance methods just delegate to it to register custom content handlers and create the
 * structure model or edit definition. For ZIP input, getZipFileDirName first finds the archive's
 * single top-level directory, which is appended to the jar URL before loading.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.ConfigurationException;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.misc.Selector;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.util.DetailedMessage;
import com.evtator.client.support.applet.util.DoPrivilegedHelper;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;

public class Template {
	private static Logger logger = MiscUtil.getLogger();

	private StructureEditorBuilder2 builder;

	public Template(String systemId, EditDefResolver editDefResolver, Handler<DetailedMessage> messageHandler) throws Exception {

		InputSource inputSource = null;
		// The resolver gets the first chance; the URL is opened directly only when there is no
		// resolver or it returns null.
		if (editDefResolver != null) {
			inputSource = editDefResolver.resolveEntity(null, null, systemId);
		}
		if (inputSource == null) {
			URL url = new URL(systemId);
			InputStream is = url.openStream();

			inputSource = new InputSource(is);
			// Setting the system id gives the SAX input a base against which relative references
			// in the template can be resolved.
			inputSource.setSystemId(systemId);
		}

		builder = new StructureEditorBuilder2("text/xml", messageHandler);
		builder.loadTemplate(inputSource);
	}

	public Template(ElementTreeNode node, Handler<DetailedMessage> messageHandler, boolean loadSeparators) throws ConfigurationException {
		builder = new StructureEditorBuilder2("text/xml", messageHandler);
		if (loadSeparators) {
			builder.loadTemplateOrSeparators(node);
		}
		else {
			builder.loadTemplate(node);
		}
	}

	private Template(String url, String dirName, Selector<ItemInfo<String>> templateVariantKeySelector, String rootElementNameOpt, Handler<DetailedMessage> messageHandler) throws OperationCanceledException, Exception {
		builder = new StructureEditorBuilder2("text/xml", messageHandler);

		// Builds a jar URL pointing into the archive, e.g. url file:/t.zip and dirName tpl give
		// jar:file:/t.zip!/tpl.
		String jarUrlBase = "jar:" + url + "!/" + dirName;
		builder.loadTemplate(jarUrlBase, templateVariantKeySelector, rootElementNameOpt);
	}

	public static Template createFromZipFile(File file, Selector<ItemInfo<String>> templateVariantKeySelector, String rootElementNameOpt, Handler<DetailedMessage> messageHandler) throws OperationCanceledException, ConfigurationException, Exception {

		String dirName = getZipFileDirName(file);
		return new Template(Template.toURL(file).toString(), dirName, templateVariantKeySelector, rootElementNameOpt, messageHandler);
	}

	private static URL toURL(File f) throws MalformedURLException, PrivilegedActionException {
		// Runs the conversion inside AccessController.doPrivileged, so it is checked against this
		// code's own permissions rather than those of every caller on the stack.
		return AccessController.doPrivileged(DoPrivilegedHelper.toURLAction(f));
	}

	/**
	 * determine the single root dir in a ZIP file
	 * @param file  the ZIP file to get the root dir from
	 * @return  the name of the root dir
	 * @throws  ConfigurationException if the file could not be read, or if it does not have a single root dir
	 */
	public static String getZipFileDirName(File file) throws ConfigurationException {
		try {
			ZipFile zipFile = AccessController.doPrivileged(DoPrivilegedHelper.newZipFileAction(file));

			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			String dirName = null;
			// a __MACOSX directory in the archive must be ignored
			ZipEntry zipEntry = null;
			while (zipEntries.hasMoreElements()) {
				zipEntry = zipEntries.nextElement();
				if (zipEntry.isDirectory()) {
					String name = zipEntry.getName();
					// A top-level directory entry has its only slash at the end: tpl/ qualifies
					// and yields tpl, while tpl/sub/ does not.
					if (name.indexOf('/') == name.length() - 1 && !("__MACOSX/".equals(name))) { // top level directory in zip file, except __MACOSX as mentioned above
						dirName = name.substring(0, name.length() - 1);
						break;
					}
				}
			}
			// After a loop without a match, zipEntry holds the last entry read; it is null only
			// for an empty archive.
			if (dirName == null && zipEntry != null) {
				// fall back: in case zip file is missing directory entries, try to get one root node out of files
				File entryFile = new File(zipEntry.getName());
				// Walks up to the topmost path component, e.g. tpl/a/b.xml sets dirName to a, then
				// tpl. A top-level file has no parent, so dirName stays null.
				while (entryFile.getParentFile() != null) {
					entryFile = entryFile.getParentFile();
					dirName = entryFile.getName();
				}
			}

			zipFile.close();
			if (dirName == null) {
				throw new ConfigurationException("ZIP file must contain a single root directory with all files");
			}
			return dirName;
		}
		catch (ConfigurationException e) {
			throw e;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error accessing ZIP file", e);
			throw new ConfigurationException("Error accessing ZIP file");
		}
	}

	/**
	 * register custom components
	 * @param handler   the custom content handler
	 */
	public void registerCustomComponentHandler(CustomContentHandler handler) {
		builder.registerCustomComponentHandler(handler);
	}

	public StructureModel createStructureModel(ElementContentProvider initialContent, Locale contentLocale, ElementTreeNode prefsOpt) {

		return builder.createStructureModel(initialContent, contentLocale, prefsOpt);
	}

	public StructureEditDef createEditDef() {
		return builder.createEditDef();
	}
}
