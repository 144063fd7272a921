/*
 * Loads the dialog definition XML for an application session and stores it on the session. Online,
 * it fetches the definition with an RMI command and, if the application names a dialogs resource,
 * caches it in local files. Offline, it parses those cached files instead. Under an OSGi
 * framework, dialogs XML from bundle peers is appended to the result, with a "cmd" root created if
 * nothing was loaded. The combined element, possibly null, is passed to setDialogDefinitionXml.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.osgi.EvtatorBundlePeer;
import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.util.logging.Level;

public class LoadDialogsAction extends Action {

    /**
     * Name of the RMI command whose result slot holds the dialog definitions.
     */
    private String cmdName;

    public LoadDialogsAction(final ApplicationSession appSession, String cmdName) {
        super(appSession);
        this.cmdName = cmdName;
    }


    @Override
    public void execute() throws Exception {
        setIndeterminateProgress(true);
        progressLog("load-dialogs-progress0");

        AXml dialogs = getDialogDefinition();
        progressLog("load-dialogs-progress1");

        // for the OSGi case we load all dialogs.xml (from bundles that have one) and "merge" them into one
        OSGiFramework f = OSGiFramework.getFramework();
        if (f != null) {
            for (OSGiBundle bundle : f.getBundles()) {
                EvtatorBundlePeer peer = bundle.getPeer();
                if (peer != null) {
                    AXml xml = peer.getDialogsXml();
                    if (xml != null) {
                        // Offline without a dialogs resource, getDialogDefinition returns null, so
                        // a bare root is created to hold the bundle contributions.
                        if (dialogs == null) {
                            dialogs = AXml.createElement("cmd");
                        }
                        // Each bundle's XML goes through updateUIProperties before its children
                        // are merged into the combined element.
                        AbstractApplication.getInstance().updateUIProperties(xml);
                        dialogs.appendChildren(xml);
                    }
                }
            }
        }

        // Receives null when no definition was loaded and no bundle contributed one.
        appSession.setDialogDefinitionXml(dialogs);
    }


    @Override
    public String getDescription() {
        return appSession.getLocalizedString("load-dialogs-description");
    }


    private AXml getDialogDefinition() throws Exception {
        FileBase localDialogFile = null;
        FileBase localHostDialogFile = null;
        String dialogsResource = AbstractApplication.getInstance().getDialogsResource();
        if (dialogsResource != null) {
            // Failures in this block are swallowed, leaving one or both files null. Online this
            // only skips the matching cache write; offline a null general file raises the
            // missing-file IOException below.
            try {
                // The per-server cache file is keyed by the database name when the connection
                // reports one, otherwise by the host name.
                String serverName = 
                    appSession.getRMIConnection().getDatabaseName() != null
                    ? appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
    
                // There are two cache targets: a general dialogs file, and a per-server copy found
                // under the user resource name.
                localDialogFile = AbstractApplication.getInstance().getResource(
                    AbstractApplication.getInstance().getDialogsResource());
                localHostDialogFile = AbstractApplication.getInstance().getHostsResource(
                    AbstractApplication.getInstance().getUserResourceName(
                    AbstractApplication.getInstance().getDialogsResource()), serverName);
            }
            catch (Exception e) {
            }
        }
        AXml dialogDefinition = null;

        if (appSession.getRMIConnection().isOnline()) {
            // load dialog definition from server
            try {
                logger.info("loading dialog definitions from server (" + cmdName + ") ...");

                RMIRequest request = new RMIRequest();
                // Requests one result slot with the empty name, and the same name reads the XML
                // back after the synchronous call. The CancelerImpl ties that call to this action.
                request.expectResultSlots(new String[] {""});
                request = appSession.executeSyncRmiCommand(cmdName, request, new CancelerImpl(this)).getRequest();
                dialogDefinition = request.getXmlSlot("");

                logger.info("dialog definitions loaded");


                if (dialogsResource != null) {
                    // The cached copies carry the namespace declarations and the xe prefix
                    // declaration added here.
                    DXml.addNamespaceDecl(dialogDefinition);
                    dialogDefinition.setDataAttr("xmlns:xe", "http://www.evtator.com/xml/3.0.0/xmleditor");

                    if (localDialogFile != null) {
                        dialogDefinition.exportXml(localDialogFile, "UTF-8");
                        logger.info("dialog definitions saved in local file: " + localDialogFile);
                    }
                    if (localHostDialogFile != null) {
                        dialogDefinition.exportXml(localHostDialogFile, "UTF-8");
                        logger.info("dialog definitions saved in local file: " + localHostDialogFile);
                    }
                }
            }
            catch (IOException e) {
                // Only IOExceptions are rewrapped with the command's message; other exceptions
                // propagate unchanged to execute.
                throw new IOException("Can't load dialogs command: " + e.getMessage());
            }
        }
        else {
            if (dialogsResource != null) {
                // read dialog definition from cached local file in case of offline
                //
                // local dialog file exist?
                //
                if (localDialogFile == null || !localDialogFile.exists()) {
                    // Offline loading requires the general cached file; without it the load fails.
                    throw new IOException("Local dialog file doesn't exist: " + localDialogFile);
                }

                // loading dialog definition from file
                //
                boolean offline = false;
                // local host dialog version exist?
                //
                if (localHostDialogFile == null || !localHostDialogFile.exists()) {
                    logger.info("No host dialog file found (offline mode?), using standard dialog file: " + localDialogFile.getAbsolutePath());
                    offline = true;
                }
                if (!offline) {
                    logger.info("loading dialog definitions from local host file: " + localHostDialogFile);
                }
                else {
                    logger.info("loading dialog definitions from local file: " + localDialogFile);
                }

                try {
                    if (!offline) {
                        dialogDefinition = CXmlUtil.parse(localHostDialogFile);
                    }
                    else {
                        dialogDefinition = CXmlUtil.parse(localDialogFile);
                    }
                }
                catch (Exception e) {
                    // Any parse error is replaced by an IOException naming the file that was being
                    // parsed.
                    if (!offline) {
                        if (localHostDialogFile != null) {
                            throw new IOException("Couldn't parse local host dialog file (" + localHostDialogFile.getAbsolutePath() + ")");
                        }
                        else {
                            throw new IOException("Couldn't parse local host dialog file");
                        }
                    }
                    throw new IOException("Couldn't parse local host dialog file (" + localDialogFile.getAbsolutePath() + ")");
                }

                logger.info("dialog definitions loaded");
            }
        }

        // Guarded so the definition is handed to the logger only when FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "dialog definitions", dialogDefinition);
        }

        return dialogDefinition;
    }
}
