package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.TimeLog;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.ScriptLanguage;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutMessage {
    protected final static Logger logger = Logger.getLogger(LayoutMessage.class.getName());

    private final static int ERROR_CANCEL = 10001;
    private final static int ERROR_BUSY = 10002;

	private final static String LAYOUT_CMD_ATTRIBUTE = "corpus:xml-cmd";
	private final static String LAYOUT_CMD_UPDATE_VALUE = "upd";

    public final static String REPORT_MODE_MINIMAL = "minimal";
    public final static String REPORT_MODE_MAXIMAL = "maximal";
    public final static String REPORT_MODE_GEOMETRY = "geometry";

    public final static String STRUCTURE_MODE_NONE = "minimal";
    public final static String STRUCTURE_MODE_STRUCTURE = "structure";
    public final static String STRUCTURE_MODE_CONTENT = "content";

	public final static String NAME_COMMANDS = "commands";
	final static String NAME_COMMAND = "command";

	final static String NAME_METHOD = "method";

	public final static String SCRIPT_PARAM_RESULT = "evtatorResult";
	public final static String SCRIPT_PARAM_RESULT_FILES = "evtatorResultFiles";
	public final static String SCRIPT_PARAM_TARGET_BOXES = "evtatorTargetBoxes";

	private LayoutApplication application;
	private AXml inputXml;
	private AXml outputXml;
	private String name;
	private int keyCounter = 0;

	LayoutMessage(LayoutApplication app) {
		assert app != null: "LayoutApplication is null";

		inputXml = AXml.createElement("layout-message");
		application = app;

		addNamespaceDecl(inputXml);
	}

	public final static void addNamespaceDecl(AXml xml) {
        if (xml != null) {
            DXml.addNamespaceDecl(xml);
            xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "evtator");
            xml.setDataAttr("xmlns:aic", "http://ns.adobe.com/AdobeInCopy/2.0/");
        }
	}

	public void clear() {
		inputXml = AXml.createElement("layout-message");
		outputXml = null;
		keyCounter = 0;
		addNamespaceDecl(inputXml);
	}

	public LayoutApplication getApplication() {
		return application;
	}

	public AXml getInputXml() {
		return inputXml;
	}

	public void setInputXml(AXml inputXml) {
		this.inputXml = inputXml;
		addNamespaceDecl(inputXml);
	}

	public AXml getOutputXml() {
		return outputXml;
	}

	public void setOutputXml(AXml outputXml) {
		this.outputXml = outputXml;
	}

	public void setTimeout(int sec) {
	}

	public void execute(LayoutProcessId processId) throws PluginException, UserCancelledException {
		execute(processId, true, true, -1);
	}

	/**
	 * Executes this layout message. Commands stored in the command stack are processed on the target layout application.
	 * Errors are evaluated and a PluginException is thrown if any error occurred. The only exception is the UserCancelledException,
	 * which is thrown if the layout application reports a cancel.
	 * While the layout application reports being busy, the message is sent again.
	 *
	 * @param logErrors true if errors will be logged by execute
	 * @param logXml true if the message and result xml will be logged
	 * @param timeoutSec timeout in seconds passed to the layout application communication
	 * @param processId Id of application target process
	 * @throws PluginException thrown if any error occurred.
	 */
	public void execute(LayoutProcessId processId, boolean logErrors, boolean logXml, int timeoutSec)
			throws PluginException, UserCancelledException {

		if (processId == null) {
			throw new NullPointerException("cannot execute LayoutMessage: no processId given");
		}

        if (application.isDisposed()) {
			throw new LayoutRTException("Layout application process \"" + processId.getName() + "\" is no longer alive");
		}

        /**
         * Check if command is supported by target interface.
         */
        for (AXml commandNd = inputXml.find(NAME_COMMANDS + "." + NAME_COMMAND); commandNd != null; commandNd = commandNd.findNext()) {
            application.checkInterfaceCommandSupported(commandNd.getAttr(NAME_METHOD), processId);
        }

		if (TimeLog.isEnabled()) {
			TimeLog.begin(this, "execute [" + getCommandNames() + "]");
		}
		try {
			if (logger.isLoggable(Level.INFO)) {
			    if (timeoutSec <= 0) {
				logger.info("execute [" + getName() + "] - started, target:" + processId);
			    } else {
		            logger.info("execute [" + getName() + ", timeout " + timeoutSec + " sec] - started, target:" + processId);
			    }
			}
			convertPQ2LayoutCommands(inputXml);
			if (logXml && logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "execute", inputXml);
			}
			String sessionId = processId.getSessionId();
			int cntBusy = 0;
			while (true) {
				application.getLayoutAppCommunication(processId).executeLayoutMessage(this, processId, logErrors, timeoutSec);
				if (logXml && logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "execute - result", outputXml);
				}
				String nextSessionId = outputXml.get("plugin@id");
				if ((sessionId != null) && (sessionId.length() > 0) && !sessionId.equals(nextSessionId)) {
					logger.info("Layout application was restarted: old sessionId=" + sessionId + ", new sessionId=" + nextSessionId);
					application.setSessionChangedFlag(true);
					sessionId = nextSessionId;
				}
				PluginError err = checkErrors(processId, outputXml);
				if (err == PluginError.NO_ERROR) {
					break;
				}
				if (cntBusy == 100) {
					throwPluginException(processId, "Layout application stays busy", null);
				}
				logger.info("failed to send message: layout application is busy ==> will try again");
				cntBusy++;
				Thread.sleep(50);
			}
			if (outputXml != null) {
				convertLayout2PQCommands(outputXml);
			}
			if (logger.isLoggable(Level.INFO)) {
				logger.info("execute [" + getName() + "] - finished, target: " + processId);
			}
		} catch (UserCancelledException e) {
			throw e;
		} catch (Exception e) {
			if (logErrors) {
			    logger.severe("error executing layout command: " + e.getMessage() + ", target:" + processId + '\n'
					+ inputXml.toStringPretty());
			}
		    if (e instanceof PluginException) {
		        throw (PluginException)e;
		    }
		    else {
		        application.setCommunicationErrorFlag(true);
		    }
		    throwPluginException(processId, e.getMessage(), e);
		} finally {
			TimeLog.end();
		}
	}

	private static void convertPQ2LayoutCommands(AXml xml) {
		String cmd = xml.getAttr("corpus:pq-cmd");
		if (cmd != null) {
			xml.setAttr("corpus:pq-cmd", null);
			if (cmd.equals("upd-check")) {
				cmd = LAYOUT_CMD_UPDATE_VALUE;
			}
			xml.setAttr(LAYOUT_CMD_ATTRIBUTE, cmd);
		}
		for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			convertPQ2LayoutCommands(child);
		}
	}

	private static void convertLayout2PQCommands(AXml xml) {
		String cmd = xml.getAttr(LAYOUT_CMD_ATTRIBUTE);
		if (cmd != null) {
			xml.setAttr(LAYOUT_CMD_ATTRIBUTE, null);
			if (cmd.equals(LAYOUT_CMD_UPDATE_VALUE)) {
				cmd = "upd-check";
			}
			xml.setAttr("corpus:pq-cmd", cmd);
		}
		for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			convertLayout2PQCommands(child);
		}
	}

	private static enum PluginError {NO_ERROR, BUSY};

	private PluginError checkErrors(final LayoutProcessId processId, AXml result) throws PluginException, UserCancelledException {
		if (result == null) {
			return PluginError.NO_ERROR;
		}
		AXml errorsNd = result.find("commands.errors");
		if (errorsNd != null) {
		    LinkedList<AXml> errorNodes = new LinkedList<AXml>();
			for (AXml errorNd : errorsNd.findAll("error")) {
				int errCode = errorNd.getAttrInt("code", -1);
				if (errCode == ERROR_CANCEL) {
					throw new UserCancelledException(false);
				} else if (errCode == ERROR_BUSY) {
					return PluginError.BUSY;
				}
				errorNodes.add(errorNd);
			}
			if (!errorNodes.isEmpty()) {
				String file;
				String line;
				StringBuffer buf1 = new StringBuffer();
				StringBuffer buf2 = new StringBuffer();
				String lastMsg = null;
                ListIterator<AXml> iter = errorNodes.listIterator(errorNodes.size());
                while (iter.hasPrevious()) { // create messages in reverse order of the response XML
                    AXml errorNd = iter.previous();
                    if (lastMsg != null) {
                        buf1.append('\n');
                        buf2.append(' ');
                    }
                    lastMsg = errorNd.getAttr("message", null);
                    if (lastMsg != null) {
                        file = getFileName(errorNd.getAttr("file", ""));
                        line = errorNd.getAttr("line", "");
                        buf1.append("[").append(file).append(", line ").append(line).append("] ").append(lastMsg);
                        buf2.append(lastMsg);
                    }
                }
				throwPluginException(processId, buf1.toString(), buf2.toString(), null);
			}
		}
		return PluginError.NO_ERROR;
	}

	private void throwPluginException(LayoutProcessId processId, String msgDetailed, Throwable e) throws PluginException {
		throwPluginException(processId, msgDetailed, null, e);
	}

	private void throwPluginException(LayoutProcessId processId, String msgDetailed, String msgPlain, Throwable e) throws PluginException {
		PluginException pe;
		if( e == null) {
			if( processId.getAppVersion().major != -1)
				pe = new PluginException("LayoutMessage.error-executing1", "Error in communication with {0} {1} (plugin {2}): {3}", getApplication().getName(), processId.getAppVersion(), processId.getInterfaceVersion(), msgDetailed);
			else
				pe = new PluginException("LayoutMessage.error-executing2", "Error in communication with {0}: {1}", getApplication().getName(),msgDetailed);
		}
		else {
			if( processId.getAppVersion().major != -1)
				pe = new PluginException(e, "LayoutMessage.error-executing1", "Error in communication with {0} {1} (plugin {2}): {3}", getApplication().getName(), processId.getAppVersion(), processId.getInterfaceVersion(), msgDetailed);
			else
				pe = new PluginException(e, "LayoutMessage.error-executing2", "Error in communication with {0}: {1}", getApplication().getName(),msgDetailed);

		}
		if( msgPlain != null && !msgPlain.equals( msgDetailed ))
			pe.setErrorMessage(msgPlain);
		throw pe;
	}

	private static String getFileName(String path) {
		int i = path.lastIndexOf('/');
		if (i >= 0) {
			return path.substring(i + 1);
		}
		if (AppEnvironment.isMacintosh()) {
			i = path.lastIndexOf(':');
		} else if (AppEnvironment.isWindows()) {
			i = path.lastIndexOf('\\');
		}
		if (i >= 0) {
			return path.substring(i + 1);
		}
		return path;
	}

	public boolean existsCmds() {
		return inputXml.find(NAME_COMMANDS + "." + NAME_COMMAND) != null;
	}

    private AXml appendCmdXml(String cmdName) {
        AXml commandsXml = inputXml.create(NAME_COMMANDS);
        AXml cmdXml = AXml.createElement(NAME_COMMAND);
        commandsXml.appendChild(cmdXml);
        cmdXml.setAttr(NAME_METHOD, cmdName);
        return cmdXml;
    }

    private AXml appendDocumentXml(final LayoutDocument document, final String documentKey) {
    	// Appends a document reference to xml
    	AXml documentXml = document.createCmdXml();
        AXml documentsXml = inputXml.create("documents");
        documentsXml.appendChild(documentXml);
        if (documentKey != null) {
        	documentXml.setAttr("key", documentKey);
        }
        return documentXml;
    }

    private AXml createDocumentXml(String documentKey) {
        // Creates empty <document> element in messageXml
        AXml documentsNd = inputXml.create("documents");
        AXml documentXml = AXml.createElement("document");
        documentsNd.appendChild(documentXml);

        if (documentKey != null) {
            documentXml.setAttr("key", documentKey);
        }
        
        return documentXml;
    }

	/**
	 * Returns next key that is used inside the xml-message to identify the inner document of a command.
	 */
	public String getNextDocumentKey() {
		String key = "k" + keyCounter;
		keyCounter += 1;
		return key;
	}

	public class CopyCommand extends LayoutCommand {
		private final String sourceDocumentKey;
		private final String targetDocumentKey;

		private CopyCommand(AXml xml, String sourceDocumentKey, String targetDocumentKey) {
			super(xml);
			this.sourceDocumentKey = sourceDocumentKey;
			this.targetDocumentKey = targetDocumentKey;
		}

		public String getSourceDocumentKey() {
			return sourceDocumentKey;
		}

		public String getTargetDocumentKey() {
			return targetDocumentKey;
		}
	}

	public class ConfigCommand extends LayoutCommand {
		ConfigCommand(AXml xml) {
			super(xml);
		}
		public ConfigCommand setClientVersion(String version) {
			xml.setAttr("client-version", version);
			return this;
		}
        public ConfigCommand setDPSBoxContent(boolean dpsBoxContent) {
            xml.setAttr("dps-box-content", dpsBoxContent);
            return this;
        }
        public ConfigCommand setHttpPort(int port) {
            if (port > 0) {
                xml.setAttr("ip", "127.0.0.1");
                xml.setAttr("port", port);
            }
            return this;
        }
        public ConfigCommand setServerMode(boolean useServerMode) {
            xml.setAttr("server-mode", useServerMode);
            return this;
        }
        public ConfigCommand setPartialDownload(boolean usePartialDownload) {
            xml.setAttr("partial-download", usePartialDownload);
            return this;
        }
        public ConfigCommand setLockingEvent(boolean b) {
            xml.setAttr("locking-event", b);
            return this;
        }
        public ConfigCommand setPlacementChangeEvent(boolean b) {
            xml.setAttr("placement-change-event", b);
            return this;
        }
        public ConfigCommand setVfsMode(boolean b) {
            xml.setAttr("vfs-mode", b);
            return this;
        }
        public ConfigCommand setStoryLink(boolean b) {
            xml.setAttr("enable-story-link", b);
            return this;
        }
        public ConfigCommand setEnableTextOnPath(boolean b) {
            xml.setAttr("enable-text-on-path", b);
            return this;
        }
	}

	public class ExecuteCommand extends LayoutCommand {
		private final String documentKey; // could be null

		private ExecuteCommand(AXml xml, String documentKey) {
			super(xml);
			this.documentKey = documentKey;
		}

		/**
		 * @return the key of document or <b>null</b>
		 */
		public String getDocumentKey() {
			return documentKey;
		}
	}

	public class OpenCommand extends LayoutCommand {
		private final String documentKey; // could be null

		private OpenCommand(AXml xml, String documentKey) {
			super(xml);
			this.documentKey = documentKey;
		}

		/**
		 * @return the key of document or <b>null</b>
		 */
		public String getDocumentKey() {
			return documentKey;
		}
	}

	public class LayoutCommand {
		protected final AXml xml;
		protected LayoutCommand(AXml xml) {
			this.xml = xml;
		}
		public AXml getXml() {
			return xml;
		}
		public String getName() {
			return xml.getAttr(NAME_METHOD);
		}
		public String toString() {
			return getName();
		}
		public AXml getOutputCommandXml() {
			if (outputXml == null) {
				return null;
			} else {
				return outputXml.find(xml.getKey());
			}
		}
	}

	/**
	 * Command for reporting of one document
	 */
	public class ReportCommand extends LayoutCommand {
		private final String documentKey; // could be null

		private ReportCommand(AXml xml, String documentKey) {
			super(xml);
			this.documentKey = documentKey;
		}

		/**
		 * @return the key of document or <b>null</b>
		 */
		public String getDocumentKey() {
			return documentKey;
		}
	}


	public static final class ReportOptions {
	    public String reportMode;
	    public String structureMode;
	    public String inlineStoryFilterName;
        /** may be null */
	    public Map<String, String> properties;

        public ReportOptions() {
	        reportMode = REPORT_MODE_GEOMETRY;
	        structureMode = STRUCTURE_MODE_STRUCTURE;
	    }
	    public ReportOptions(String reportMode, String structureMode) {
	        this.reportMode = reportMode;
	        this.structureMode = structureMode;
	    }
    }


	/**
	 * Appends a new 'open' command element to commands xml element.
	 */
	public OpenCommand appendCmdOpen(FileBase file, boolean hide, boolean readOnly, boolean skipAskUsePrefs, boolean skipMissingFonts, boolean suppressErrors, boolean useDocPrefs) {
		return appendCmdOpen(file, hide, readOnly, skipAskUsePrefs, skipMissingFonts, suppressErrors, useDocPrefs, false);
	}

	public OpenCommand appendCmdOpen(FileBase file, boolean hide, boolean readOnly, boolean skipAskUsePrefs, boolean skipMissingFonts, boolean suppressErrors,
									 boolean useDocPrefs, boolean createDocumentKey) {
        String documentKey = null;
        AXml cmdXml = appendCmdXml("open");
        String filePath = file.getPath();
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            logger.severe("error by getting of canonical path: " + e.getLocalizedMessage());
        }
        cmdXml.setAttr("filepath", application.toPluginPath(filePath));
        cmdXml.setAttr("hide", hide);
        cmdXml.setAttr("readonly", readOnly);
        cmdXml.setAttr("skipaskuseprefs", skipAskUsePrefs);
        cmdXml.setAttr("skipmissingfonts", skipMissingFonts);
        cmdXml.setAttr("suppresserrors", suppressErrors);
        cmdXml.setAttr("usedocprefs", useDocPrefs);
		if (createDocumentKey) {
			documentKey = getNextDocumentKey();
			cmdXml.setAttr("key", documentKey);
            createDocumentXml(documentKey);
		}
		return new OpenCommand(cmdXml, documentKey);
	}


    /**
     * Returns 'Df' if given document's uid is null.
     */
    private String getDocumentUid(LayoutDocument document) {
        String uid = document.getUid();
        if (uid == null) uid = "Df";
        return uid;
    }

    public LayoutCommand appendCmdClose(LayoutDocument document, boolean saveChanges, FileBase saveFile) {
    	return appendCmdClose(getDocumentUid(document), saveChanges, saveFile);
    }

    /**
     * Creates New Command Close
     */
    public LayoutCommand appendCmdClose(String documentUid, boolean saveChanges, FileBase saveFile) {
        AXml cmdXml = appendCmdXml("close");

        cmdXml.setAttr("dosave", saveChanges);
        if (saveChanges && saveFile != null) {
            cmdXml.setAttr("filepath", application.toPluginPath(saveFile.getPath()));
        }

        AXml documentXml =  cmdXml.create("document");
        documentXml.setAttr("uid", documentUid);

        return new LayoutCommand(cmdXml);
    }

	/**
	 * Appends a new 'save' command element to commands xml element.
	 * If doSaveAs is true and no file is given, the document's file is used.
	 */
	public LayoutCommand appendCmdSave(LayoutDocument document, FileBase saveFile, boolean doSaveAs) {

		final AXml cmdXml = appendCmdXml("save");

		if (doSaveAs) {
			if (saveFile == null) {
			    saveFile = document.getFileEx();
			}
	        cmdXml.setAttr("do_save_as", doSaveAs);
		}
		if (saveFile != null) {
			cmdXml.setAttr("filepath", application.toPluginPath(saveFile.getPath()));
		}
		cmdXml.setAttr("is_autosave", false);
		cmdXml.put("document@uid", getDocumentUid(document));
		document.setNeedSave(false);
		return new LayoutCommand(cmdXml);
	}

	/**
	 * Appends new command "reportselection" to report all selected elements of layout application.
	 */
	public ReportCommand appendCmdReportSelection(String documentUid) {
		String documentKey = getNextDocumentKey();
        AXml cmdXml = appendCmdXml("reportselection");
		cmdXml.setAttr("key", documentKey);
		AXml documentXml = createDocumentXml(documentKey);
		if (documentUid == null) {
			documentUid = "Df";
		}
        documentXml.setAttr("uid", documentUid);
		return new ReportCommand(cmdXml, documentKey);
	}

    public ReportCommand appendCmdReportDocument(String documentUid, ReportOptions options) {
        return appendCmdReport(documentUid, options, null);
    }

	/**
	 * Appends a new 'report' command to messageXml.<p>
	 * documentKey is set on command element and document node.
	 */
	public ReportCommand appendCmdReportElement(LayoutElement layoutElement, ReportOptions options) {
		if (layoutElement == null) {
			throw new IllegalArgumentException("appendCmdReportElement called without layoutElement");
		}
		LayoutElement[] handles = { layoutElement };
		return appendCmdReportElements(handles, options);
	}

	/**
	 * Appends a new 'report' command to messageXml.<p>
	 * documentKey is set on command element and document node.
	 */
	public ReportCommand appendCmdReportElements(LayoutElement[] layoutElements, ReportOptions options) {
		if (layoutElements == null || layoutElements.length == 0) {
			throw new IllegalArgumentException("appendCmdReportElements called without layoutElements");
		}
		LayoutDocument document = layoutElements[0].getDocument();
		return appendCmdReport(getDocumentUid(document), options, layoutElements);
	}

	public ReportCommand appendCmdReportFrontDocument(ReportOptions options) {
        String documentKey = getNextDocumentKey();
        final AXml cmdXml = appendCmdXml("report");

        cmdXml.setAttr("uid", "Df");
        if (options.reportMode != null) cmdXml.setAttr("expand", options.reportMode);
        if (options.structureMode != null) cmdXml.setAttr("structure", options.structureMode);
        if (options.inlineStoryFilterName != null) cmdXml.setAttr("filter", options.inlineStoryFilterName);

        cmdXml.setAttr("key", documentKey);

        Map<String, String> props = options.properties;
        if (props != null && !props.isEmpty()) {
            for (Map.Entry<String, String> e : props.entrySet()) {
                cmdXml.setAttr(e.getKey(), e.getValue());
            }
        }

        createDocumentXml(documentKey);

        return new ReportCommand(cmdXml, documentKey);
    }

	private ReportCommand appendCmdReport(String documentUid, ReportOptions options, LayoutElement[] layoutElements) {
		String documentKey = getNextDocumentKey();

		final AXml cmdXml = appendCmdXml("report");
		if (documentUid == null) {
			cmdXml.setAttr("uid", "Df");
		}else {
			cmdXml.setAttr("uid", documentUid);
		}
		if (options.reportMode != null) cmdXml.setAttr("expand", options.reportMode);
        if (options.structureMode != null) cmdXml.setAttr("structure", options.structureMode);
        if (options.inlineStoryFilterName != null) cmdXml.setAttr("filter", options.inlineStoryFilterName);

        cmdXml.setAttr("key", documentKey);

        Map<String, String> props = options.properties;
        if (props != null && !props.isEmpty()) {
            for (Map.Entry<String, String> e : props.entrySet()) {
                cmdXml.setAttr(e.getKey(), e.getValue());
            }
        }

		AXml documentXml = createDocumentXml(documentKey);

		if (layoutElements != null) {
			for (int i = 0; i < layoutElements.length; i++) {
				AXml elementXml = AXml.createElement("element");
				elementXml.setAttr("uid", layoutElements[i].getUid());
				documentXml.appendChild(elementXml);
			}
		}

		return new ReportCommand(cmdXml, documentKey);
	}

	public LayoutCommand appendCmdEps(LayoutElement layoutElement, FileBase destinationFile, String format, String preview, double scale) {
		LayoutDocument document = layoutElement.getDocument();
		final AXml cmdXml = appendCmdXml("eps");
		cmdXml.setAttr("filepath", application.toPluginPath(destinationFile.getPath()));
		cmdXml.setAttr("format", format);
		cmdXml.setAttr("preview", preview);
		if (scale != 1.0) cmdXml.setAttr("scale", LayoutElement.doubleToString(scale));
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(document));
	    if (!(layoutElement instanceof LayoutDocument)) {
	        documentXml.put("element@uid", layoutElement.getUid());
	    }
		return new LayoutCommand(cmdXml);
	}

	public LayoutCommand appendCmdPdf(LayoutElement layoutElement, FileBase destinationFile, boolean printSpreads, String stylename) {
		LayoutDocument document = layoutElement.getDocument();
		final AXml cmdXml = appendCmdXml("pdf");
		cmdXml.setAttr("filepath", application.toPluginPath(destinationFile.getPath()));
		if (printSpreads) cmdXml.setAttr("spread", printSpreads);
		if ((stylename != null) && (stylename.length() > 0)) cmdXml.setAttr("pdf_stylename", stylename);
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(document));
	    if (!(layoutElement instanceof LayoutDocument)) {
	        documentXml.put("element@uid", layoutElement.getUid());
	    }
		return new LayoutCommand(cmdXml);
	}

    /**
     * Appends command that removes the slug text links in document.
     */
	public LayoutCommand appendCmdClearSlugs(LayoutDocument document) {
		final AXml cmdXml = appendCmdXml("clearslugs");
		cmdXml.put("document@uid", getDocumentUid(document));
		document.setNeedSave(true);
		return new LayoutCommand(cmdXml);
	}

    /**
     * Appends command that removes the slug text links in document.
     * @param deleteStoryLink if true all story links will be deleted.
     */
    public LayoutCommand appendCmdClearSlugs(LayoutDocument document, boolean deleteStoryLink) {
        final AXml cmdXml = appendCmdXml("clearslugs");
        cmdXml.setAttr("delete-story-link", deleteStoryLink);
        cmdXml.put("document@uid", getDocumentUid(document));
        document.setNeedSave(true);
        return new LayoutCommand(cmdXml);
    }

    /**
     * Appends command 'register' to messageXml.
     */
	public LayoutCommand appendCmdRegister(String signature, long pid) {
		final AXml cmdXml = appendCmdXml("register");
		cmdXml.setAttr("signature", signature);
		if (pid != 0) {
			String hexPidOrPsn = Long.toHexString(pid);
			logger.info("PID/PSN (hex): "+hexPidOrPsn);
			cmdXml.setAttr("pid", hexPidOrPsn);
		}
		return new LayoutCommand(cmdXml);
	}

    /**
     * Appends command 'unregister' to messageXml.
     */
    public LayoutCommand appendCmdUnregister() {
        final AXml cmdXml = appendCmdXml("unregister");
        return new LayoutCommand(cmdXml);
    }


    /**
     * Appends a 'ping' command, an alive check that contains no document list.
     */
    public LayoutCommand appendCmdPing() {
        final AXml cmdXml = appendCmdXml("ping");
        return new LayoutCommand(cmdXml);
    }

    /**
     * Returns the version appropriate "alive check" command: 'ping' if the target interface
     * is known to support it, otherwise 'doclist'.
     * @param processId must not be null.
     */
    public LayoutCommand appendDummyCommand(LayoutProcessId processId) {
        VersionNumber version = processId.getInterfaceVersion();
        VersionNumber requiredVersionForPingCommand = null;
        if (version.major != -1) {
            requiredVersionForPingCommand = application.getRequiredInterfaceVersionForCommand("ping", processId);
        }
        if (requiredVersionForPingCommand != null && version.isGreaterOrEqual(requiredVersionForPingCommand)) {
            return appendCmdPing();
        } else {
            return appendCmdDocList();
        }
    }

    /**
     * Appends a 'debug' command that keeps the layout application busy for the given time.
     */
	public LayoutCommand appendCmdSleep(int busyForMilliseconds) {

		final AXml cmdXml = appendCmdXml("debug");
		cmdXml.setAttr("busy-for-milliseconds", busyForMilliseconds);
		return new LayoutCommand(cmdXml);
	}

	public ConfigCommand appendCmdConfig() {
	    final AXml cmdXml = appendCmdXml("config");
	    return new ConfigCommand(cmdXml);
	}

    /**
     * Appends a new command element 'execute' to commands xml element.<br>
     * All changed boxes of specified document will be set.
     */
	public ExecuteCommand appendCmdExecute(LayoutDocument document) {
		final AXml cmdXml = appendCmdXml("execute");
		AXml documentXml = document.createCmdXml();
		cmdXml.appendChild(documentXml);
		for (LayoutElement element: document.getChangedElementsForExecute()) {
		    AXml boxXml = element.createCmdXml();
		    if (boxXml != null) {
		        documentXml.appendChild(boxXml);
		    }
		}
		document.setNeedSave(true);
		return new ExecuteCommand(cmdXml, null);
	}

    /**
     * Same as {@link #appendCmdExecute(LayoutElement[])} but accepts a Collection of {@link LayoutElement}.
     */
	public ExecuteCommand appendCmdExecute(Collection<? extends LayoutElement> elements) {
	    LayoutElement[] aElements = elements.toArray(new LayoutElement[elements.size()]);
	    return appendCmdExecute(aElements);
	}

    /**
     * Appends a new command element 'execute' to commands xml element.<br>
     * Command will set the changed given elements for document contained in first element of this array.<br>
     * Therefore you may execute multiple objects via 1 single command.<br>
     * If you want to reference the document by key, please use {@link #appendCmdExecuteWithDocumentKey(LayoutElement[])}.
     */
    public ExecuteCommand appendCmdExecute(LayoutElement[] layoutElements) {
        if (layoutElements == null || layoutElements.length == 0) {
            throw new IllegalArgumentException("appendCmdExecute called without layoutElements");
        }
        LayoutDocument document = layoutElements[0].getDocument();

        final AXml cmdXml = appendCmdXml("execute");
        AXml documentXml = document.createCmdXml();
        cmdXml.appendChild(documentXml);

        for (int i = 0; i < layoutElements.length; i++) {
            if (layoutElements[i].isChanged()) {
                AXml boxXml = layoutElements[i].createCmdXml();
                if (boxXml != null) {
                    documentXml.appendChild(boxXml);
                }
            }
        }

        document.setNeedSave(true);
        return new ExecuteCommand(cmdXml, null);
    }

    /**
     * Same as {@link #appendCmdExecuteWithDocumentKey(LayoutElement[])} but accepts a Collection of {@link LayoutElement}.
     */
    public ExecuteCommand appendCmdExecuteWithDocumentKey(Collection<? extends LayoutElement> elements) {
        LayoutElement[] aElements = elements.toArray(new LayoutElement[elements.size()]);
        return appendCmdExecuteWithDocumentKey(aElements);
    }

    /**
     * Appends a new command element 'execute' to commands xml element.
     * Changed given elements of the document of the first element will be executed.<br/>
     * <br/>
     * This method references the destination document via 'key'-attribute.
     */
    public ExecuteCommand appendCmdExecuteWithDocumentKey(LayoutElement... layoutElements) {
        if (layoutElements == null || layoutElements.length == 0) {
            throw new IllegalArgumentException("appendCmdExecute called without layoutElements");
        }
        String documentKey = getNextDocumentKey();
        LayoutDocument document = layoutElements[0].getDocument();

        final AXml cmdXml = appendCmdXml("execute");
        cmdXml.setAttr("key", documentKey);
        AXml documentXml = appendDocumentXml(document, documentKey);

        for (int i = 0; i < layoutElements.length; i++) {
            if (layoutElements[i].isChanged()) {
                AXml boxXml = layoutElements[i].createCmdXml();
                if (boxXml != null) {
                    documentXml.appendChild(boxXml);
                }
            }
        }

        document.setNeedSave(true);
        return new ExecuteCommand(cmdXml, documentKey);
    }

	/**
	 * Appends a new command element 'execute' to commands xml element.
	 * The layoutElement must be a changed element.
	 */
	public ExecuteCommand appendCmdExecute(LayoutElement layoutElement) {
        return appendCmdExecute(new LayoutElement[] {layoutElement});
	}

	/**
	 * Appends a 'redraw' command for specified document.
	 */
	public LayoutCommand appendCmdRedraw(LayoutDocument document) {
		final AXml cmdXml = appendCmdXml("redraw");
		cmdXml.setAttr("uid", getDocumentUid(document));
		return new LayoutCommand(cmdXml);
	}

	/**
	 * Appends a new command element 'dialog' to commands xml element.
	 * Attribute message will contain the message.
	 */
	public LayoutCommand appendCmdDialog(String message) {
		final AXml cmdXml = appendCmdXml("dialog");
		cmdXml.setAttr("message", message);
		return new LayoutCommand(cmdXml);
	}

	/**
	 * Appends a new command element 'print' to commands xml element.
	 * Attribute copies will contain the number of copies.
	 */
	public LayoutCommand appendCmdPrint(LayoutDocument document, int copies) {
		final AXml cmdXml = appendCmdXml("print");
		cmdXml.setAttr("copies", copies);
		cmdXml.put("document@uid", getDocumentUid(document));
		return new LayoutCommand(cmdXml);
	}

    public final class PreviewCommand extends LayoutCommand {
        protected PreviewCommand(AXml xml) {
            super(xml);
        }
        public PreviewCommand setScale(double scale) {
            if (scale != 1) xml.setAttr("scale", LayoutElement.doubleToString(scale));
            return this;
        }
        public PreviewCommand setXBorder(double xBorder) {
            if (xBorder != 0) xml.setAttr("xborder", LayoutElement.doubleToString(xBorder));
            return this;
        }
        public PreviewCommand setYBorder(double yBorder) {
            if (yBorder != 0) xml.setAttr("yborder", LayoutElement.doubleToString(yBorder));
            return this;
        }
        public PreviewCommand setResolution(double resolution) {
            if (resolution > 0 && resolution != 72) xml.setAttr("resolution", LayoutElement.doubleToString(resolution));
            return this;
        }
        public PreviewCommand setFullResolutionGraphics(boolean fullResolutionGraphics) {
            xml.setAttr("full_resolution_graphics", fullResolutionGraphics);
            return this;
        }
        public PreviewCommand setJPEGQuality(String jpegQuality) {
            xml.setAttr("jpeg_quality", jpegQuality);
            return this;
        }
    }

	/**
	 * Appends a 'preview' command that writes a preview of the given element to the destination file.
	 * @param format the preview image format
	 */
	public PreviewCommand appendCmdPreview(LayoutElement layoutElement, FileBase destinationFile, String format) {
		final AXml cmdXml = appendCmdXml("preview");
		cmdXml.setAttr("filepath", application.toPluginPath(destinationFile.getPath()));
		cmdXml.setAttr("format", format);
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(layoutElement.getDocument()));
		documentXml.put("element@uid", layoutElement.getUid());
		return new PreviewCommand(cmdXml);
	}

	/**
	 * Appends a new 'doclist' command element to commands xml element.
	 */
	public LayoutCommand appendCmdDocList() {
		final AXml cmdXml = appendCmdXml("doclist");
		return new LayoutCommand(cmdXml);
	}

	/**
	 * List all missing fonts of specified document.
	 * @param documentUid the uid of document to be reported.
	 */
	public LayoutCommand appendCmdListMissingFonts(String documentUid) {
        final AXml cmdXml = appendCmdXml("list_missing_fonts");
        cmdXml.setAttr("uid", documentUid);
        return new LayoutCommand(cmdXml);
	}

	public LayoutCommand appendCmdImportPicture(LayoutElement layoutElement, FileLink imageLocator, String contentType,
			String filter, boolean deleteContent, boolean link) {

		if (layoutElement.isMultiStateObject()) { //Datalink doesn't work with MultiState Objects
			if (imageLocator.isEvtatorURL()) {
				throw new IllegalStateException("Placement via evtator DataLink is not possible for multi state boxes. Please use a mounted asset volume.");
			}
		}
		if (!link && imageLocator.isEvtatorURL()) {
			logger.warning("importing picture via data link without file link: " + imageLocator);
		}
		LayoutDocument document = layoutElement.getDocument();
		final AXml cmdXml = appendCmdXml("import");
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(document));
		AXml elementXml = documentXml.create("element");
		elementXml.setAttr("uid", layoutElement.getUid());
		elementXml.setAttr("content", contentType);
		if (filter != null) elementXml.setAttr("filter", filter);
		if (imageLocator.isEvtatorURL()) {
		    elementXml.setAttr("filepath", imageLocator.getUri());
			elementXml.setAttr("displayname", imageLocator.getDisplayName());
		}
		else {
			elementXml.setAttr("filepath", application.toPluginPath(imageLocator.getFilePath()));
		}
		elementXml.setAttr("delete", deleteContent);
		elementXml.setAttr("link", link);
		elementXml.setAttr("pdf_crop", application.getPreferencesXml().getAttr("import-pdf-crop", null));
		elementXml.setAttr("pdf_transparentbackground", application.getPreferencesXml().getAttr("import-pdf-transparent-background", null));
		document.setNeedSave(true);
		return new LayoutCommand(cmdXml);
	}

	public LayoutCommand appendCmdImportSnippet(FileBase snippetFile, LayoutElementPage targetPage, double pageX, double pageY) {
		LayoutDocument document = targetPage.getDocument();
		final AXml cmdXml = appendCmdXml("import");
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(document));
		AXml elementXml = documentXml.create("element");
		elementXml.setAttr("uid", targetPage.getUid());
		elementXml.setAttr("content", "snippet");
		elementXml.setAttr("filepath", application.toPluginPath(snippetFile.getAbsolutePath()));
		elementXml.setAttr("page_x", pageX);
		elementXml.setAttr("page_y", pageY);
		document.setNeedSave(true);
		return new LayoutCommand(cmdXml);
	}

    /**
     * @deprecated The ImportText Command does not support FileLinks.
     */
    @Deprecated
    public LayoutCommand appendCmdImportText(LayoutElement layoutElement, FileBase textFile, String filter, boolean link) {
        LayoutDocument document = layoutElement.getDocument();
        final AXml cmdXml = appendCmdXml("import");
        AXml documentXml = cmdXml.create("document");
        documentXml.setAttr("uid", getDocumentUid(document));
        AXml elementXml = documentXml.create("element");
        elementXml.setAttr("uid", layoutElement.getUid());
        elementXml.setAttr("content", "text");
        if (filter != null) elementXml.setAttr("filter", filter);
        elementXml.setAttr("filepath", application.toPluginPath(textFile.getPath()));
        elementXml.setAttr("delete", true);
        elementXml.setAttr("link", link);
        document.setNeedSave(true);
        return new LayoutCommand(cmdXml);
    }

    /**
     * Appends command to set given URI in a data link.<br/>
     * @param dataLink must contain old path<br/>
     * @param newURI  new absolute path or URL<br/>
     * @see #appendCmdUpdateDataLinks(List, List, boolean)
     */
    public LayoutCommand appendCmdUpdateDataLink(DataLink dataLink, String newURI) {
        return appendCmdUpdateDataLink(dataLink, newURI, false);
    }

    /**
     * See {@link #appendCmdUpdateDataLink(DataLink, String)}<br/>
     * @param adoptResourcePath if <b>true</b> then adopt_resource_path is set in the data link command
     * @see DataLink#toInDesignURI(String)
     */
    public LayoutCommand appendCmdUpdateDataLink(DataLink dataLink, String newURI, boolean adoptResourcePath) {
        LayoutDocument document = dataLink.getDocument();
        final AXml cmdXml = appendCmdXml("update_data_link");
        cmdXml.setAttr("uid", getDocumentUid(document));
        AXml datalinkXml = dataLink.xml().cloneMutableFlat();
        datalinkXml.setAttr("new-val:uri", DataLink.toInDesignURI(newURI));
        if(adoptResourcePath) {
            datalinkXml.setAttr("adopt_resource_path", true);
        }
        cmdXml.create("data_links").appendChild(datalinkXml);
        return new LayoutCommand(cmdXml);
    }

    /**
     * See {@link #appendCmdUpdateDataLink(DataLink, String)}<br/>
     * @see DataLink#toInDesignURI(String)
     */
    public LayoutCommand appendCmdUpdateDataLinks(List<DataLink> dataLinks, List<String> newURIs, boolean adoptResourcePath) {
        if(dataLinks.size() != newURIs.size()) {
            throw new IllegalArgumentException("Size of dataLinks and URIs differ");
        }
        if (dataLinks.isEmpty()) {
            throw new IllegalArgumentException("Empty dataLinks");
        }
        LayoutDocument document = IterableFj.first(dataLinks).getDocument();
        final AXml cmdXml = appendCmdXml("update_data_link");
        cmdXml.setAttr("uid", getDocumentUid(document));
        AXml datalinksXml = cmdXml.create("data_links");

        for (int i = 0; i < dataLinks.size(); i++) {
            DataLink dataLink = dataLinks.get(i);
            String newURI = newURIs.get(i);

            AXml datalinkXml = dataLink.xml().cloneMutableFlat();
            datalinkXml.setAttr("new-val:uri", DataLink.toInDesignURI(newURI));
            datalinkXml.setAttr("adopt_resource_path", adoptResourcePath);
            datalinksXml.appendChild(datalinkXml);
        }

        return new LayoutCommand(cmdXml);
    }

    /**
     * Export given element to a file in the requested format.
	 */
	public LayoutCommand appendCmdExport(LayoutElement layoutElement, FileBase file, String format) {
		AXml cmdXml = appendCmdXml("export");
		AXml documentXml = cmdXml.create("document");
		documentXml.setAttr("uid", getDocumentUid(layoutElement.getDocument()));
		AXml elementXml = documentXml.create("element");
		elementXml.setAttr("uid", layoutElement.getUid());
		elementXml.setAttr("filter", format);
		elementXml.setAttr("filepath", application.toPluginPath(file.getPath()));
        if (("InCopyMarkup".equals(format) && application.getPreferencesXml().getAttrBoolean("include-all-styles-in-icml", true))) {
            elementXml.setAttr("include_all_resources", true);
        }
		return new LayoutCommand(cmdXml);
	}

    /**
     * Export document to a file in the application's XML format.
	 */
    public LayoutCommand appendCmdExportXml(LayoutDocument document, FileBase file) {
        String xmlFilterName = getApplication().getXmlFilterName();

        AXml cmdXml = appendCmdXml("export");
        AXml documentXml = cmdXml.create("document");
        documentXml.setAttr("uid", document.getUidEx());
        documentXml.setAttr("filter", xmlFilterName);
        documentXml.setAttr("filepath", application.toPluginPath(file.getPath()));
        return new LayoutCommand(cmdXml);
    }

    /**
     * Appends command to export whole document in InDesign's markup format.
     */
    public LayoutCommand appendCmdExportIdml(LayoutDocument document, FileBase file) {
        AXml cmdXml = appendCmdXml("export");
        AXml documentXml = cmdXml.create("document");
        documentXml.setAttr("uid", document.getUidEx());
        documentXml.setAttr("filter", "InDesignMarkup");
        documentXml.setAttr("filepath", application.toPluginPath(file.getPath()));
        return new LayoutCommand(cmdXml);
    }

    /**
     * Appends command for exporting text elements to a file.
     * @param textElements must contain at least 1 text element
     */
    public LayoutCommand appendCmdExportText(List<LayoutElement> textElements, FileBase file, String filter) {
        AXml cmdXml = appendCmdXml("export");
        cmdXml.setAttr("filter", filter);
        cmdXml.setAttr("filepath", application.toPluginPath(file.getPath()));
        AXml documentXml = cmdXml.create("document");
        documentXml.setAttr("uid", getDocumentUid(textElements.get(0).getDocument()));
        for (LayoutElement layoutElement : textElements) {
            AXml elementXml = AXml.createElement("element");
            documentXml.appendChild(elementXml);
            elementXml.setAttr("uid", layoutElement.getUid());
        }

        return new LayoutCommand(cmdXml);
    }

    /** @see #appendCmdSelect(Collection) */
    public LayoutCommand appendCmdSelect(LayoutElement[] elements) {
        List<LayoutElement> asList = Arrays.asList(elements);
        return appendCmdSelect(asList);
    }

	/**
	 * Appends command that will select all given elements in InDesign UI.
	 */
	public LayoutCommand appendCmdSelect(Collection<? extends LayoutElement> layoutElements) {
		if (layoutElements == null || layoutElements.isEmpty()) {
			throw new IllegalArgumentException("appendCmdSelect called without layoutElements");
		}
		LayoutDocument layoutDocument = layoutElements.iterator().next().getDocument();

		final AXml cmdXml = appendCmdXml("select");
		AXml documentNd = createUidElement(layoutDocument);
		cmdXml.appendChild(documentNd);

		for (LayoutElement element : layoutElements) {
			AXml elementNd = createUidElement(element);
			if (elementNd != null) {
			    documentNd.appendChild(elementNd);
			}
		}

		return new LayoutCommand(cmdXml);
	}

    /**
     * Appends command that will select given document in InDesign UI.
     */
    public LayoutCommand appendCmdSelectDocument(String layoutDocumentUid) {
        AXml commandXml = appendCmdXml("select");
        commandXml.put("document@uid", layoutDocumentUid);
        return new LayoutCommand(commandXml);
    }

    /**
     * Appends command that will show or hide the label of selected element in InDesign UI.
     */
    public LayoutCommand appendCmdShowLabel(boolean showLabel) {
        final AXml cmdXml = appendCmdXml("showlabel");
        cmdXml.setAttr("display", showLabel);
        return new LayoutCommand(cmdXml);
    }

	/**
	 * Appends a new command element 'copy' to commands xml element.
	 * Source and target documents are referenced by their keys.
	 */
	public CopyCommand appendCmdCopy(final LayoutElement sourceBox, final LayoutElement targetBox, boolean deleteTargetChildBoxes, boolean andReplaceTargetBox) {
		LayoutDocument sourceDocument = sourceBox.getDocument();
		LayoutDocument targetDocument = targetBox.getDocument();
		String sourceDocumentKey = getNextDocumentKey();
		String destDocumentKey = getNextDocumentKey();
		final AXml cmdXml = appendCmdXml("copy");
		cmdXml.setAttr("srckey", sourceDocumentKey);
		cmdXml.setAttr("dstkey", destDocumentKey);
		cmdXml.setAttr("delete", deleteTargetChildBoxes);
		cmdXml.setAttr("replace", andReplaceTargetBox);
		cmdXml.setAttr("complete", false);

		AXml container = inputXml.create("documents");
		AXml documentXml = container.create("document<*>");
		documentXml.setAttr("uid", getDocumentUid(sourceDocument));
		documentXml.setAttr("key", sourceDocumentKey);
		documentXml.put("element@uid", sourceBox.getUid());

		documentXml = container.create("document<*>");
		documentXml.setAttr("uid", getDocumentUid(targetDocument));
		documentXml.setAttr("key", destDocumentKey);
		documentXml.put("element@uid", targetBox.getUid());

		targetDocument.setNeedSave(true);
		return new CopyCommand(cmdXml, sourceDocumentKey, destDocumentKey);
	}

    /**
     * Appends command that moves the given box to the given page position.
     */
    public LayoutCommand appendCmdMove(LayoutElement sourceBox, LayoutElementPage targetPage, double pageX, double pageY) {
        LayoutDocument document = sourceBox.getDocument();
        final AXml cmdXml = appendCmdXml("move_box");
        final AXml documentXml = cmdXml.create("document");
        documentXml.setAttr("uid", getDocumentUid(document));
        final AXml elementXml = documentXml.create("element");
        elementXml.setAttr("uid", sourceBox.getUidEx());
        elementXml.setAttr("page", targetPage.getUidEx());
        elementXml.setAttr("page_x", pageX);
        elementXml.setAttr("page_y", pageY);

        return new LayoutCommand(cmdXml);
    }

    public LayoutCommand appendCmdModify(LayoutDocument document, double pageWidth, double pageHeight) {
        final AXml cmdXml = appendCmdXml("modify");
        cmdXml.setAttr("uid", getDocumentUid(document));
        cmdXml.setAttr("page_width", LayoutElement.doubleToString(pageWidth));
        cmdXml.setAttr("page_height", LayoutElement.doubleToString(pageHeight));
        return new LayoutCommand(cmdXml);
    }

    /**
     * Activate application window.
     *
     */
    public LayoutCommand appendCmdActivate() {
        final AXml cmdXml = appendCmdXml("activate");
        return new LayoutCommand(cmdXml);
    }

    /**
     * Appends command to group LayoutElements within one <i>document</i>.<br>
     * Returns a wrapped XML command
     * @param boxes Should contain elements that are placed on one single document.
     */
    public LayoutCommand appendCmdCreateGroup(Collection<? extends LayoutElementBox> boxes) {
        AXml cmdXml = appendCmdXml("create_group");

        AXml documentNd = cmdXml.create("document");
        String documentUid = null;
        //creates children for all page elements with uid;
        for (LayoutElementBox box : boxes) {
            AXml elementNd = createUidElement(box);
            documentNd.appendChild(elementNd);

            if (documentUid == null) documentUid = box.getDocument().getUidEx();
        }
        assert documentUid != null;
        documentNd.setAttr("uid", documentUid);

        return new LayoutCommand(cmdXml);
    }

    private AXml createUidElement(LayoutElement layoutElement) {
        String uid = layoutElement.getUid();
        if (uid == null) {
            return null;
        }
        AXml ndXml = AXml.createElement(layoutElement.xml().getNodeName());
        ndXml.setAttr("uid", uid);
        return ndXml;
    }

    /**
     * Deletes a group.
     */
    public LayoutCommand appendCmdDeleteGroup(String documentUid, int groupId) {
        final AXml cmdXml = appendCmdXml("delete_group");
        cmdXml.setAttr("uid", documentUid);
        cmdXml.setAttr("groupid", groupId);
        return new LayoutCommand(cmdXml);
    }

    /**
     * Clears groups within specified document.
     */
    public LayoutCommand appendCmdClearGroups(String documentUid) {
        final AXml cmdXml = appendCmdXml("clear_groups");
        cmdXml.setAttr("uid", documentUid);
        return new LayoutCommand(cmdXml);
    }

    /**
     * Run script in given document's InDesign script engine
     * @param scriptCode Given String will be added as text node
     * @param params script params like "evtatorTargetBoxes", may be null<br/>
     *               The results can be read from the returned command after execution.
     */
    public RunScriptCommand appendCmdRunScript(String uid, ScriptLanguage scriptLanguage, String scriptCode, Map<String, String> params) {
        AXml cmdXml = appendCmdXml("run_script");
        cmdXml.setAttr("uid", uid);

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                cmdXml.appendNewChild("param")
                        .setAttr("name", entry.getKey())
                        .setAttr("value", entry.getValue());
            }
        }

        cmdXml.appendNewChild("result")
            .setAttr("name", SCRIPT_PARAM_RESULT)
            .setAttr("value", "");
        cmdXml.appendNewChild("result")
        .setAttr("name", SCRIPT_PARAM_RESULT_FILES)
        .setAttr("value", "");


        AXml scriptNd = cmdXml.create("script");
        scriptNd.setAttr("language", scriptLanguage.toString());
        AXml codeNode = AXml.createTextNode(scriptCode);
        scriptNd.appendChild(codeNode);

        return new RunScriptCommand(cmdXml);
    }

    public class RunScriptCommand extends LayoutCommand {
        private RunScriptCommand(AXml xml) {
            super(xml);
        }

        public String getResult() {
            return getResult(SCRIPT_PARAM_RESULT);
        }

		public String getFilesResult() {
			return getResult(SCRIPT_PARAM_RESULT_FILES);
		}

        private String getResult(String resultName) {
            AXml xml = getOutputCommandXml();
            if (xml == null) return null;

            AXml resultNd = xml.find("result@name", resultName);
	        if (resultNd == null) return null;

            return resultNd.getAttr("value", null);
        }
    }

	public String getCommandNames() {
		StringBuilder buf = new StringBuilder();
		int count = 0;
		for (AXml nd: inputXml.findAll(NAME_COMMANDS + "." + NAME_COMMAND)) {
			count++;
			if (count>5) {
				buf.append("...");
				break;
			}
			if (buf.length()>0)
				buf.append(',');
			buf.append(nd.getAttr(NAME_METHOD, ""));
		}
		return buf.toString();
	}

	public String getName() {
		if (name == null) {
			name = inputXml.get(NAME_COMMANDS + "." + LayoutMessage.NAME_COMMAND + "@" + LayoutMessage.NAME_METHOD, null);
			return name == null ? "" : name;
		}
		return name;
	}

	/**
	 *
	 * @return name of the first command
	 */
	@Override
	public String toString() {
		return getName();
	}
}
