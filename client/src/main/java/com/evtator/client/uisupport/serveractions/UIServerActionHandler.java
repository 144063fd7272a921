package com.evtator.client.uisupport.serveractions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.serveractions.ServerActionHandler;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Handles the client calls of server actions with Swing dialogs. The current command element
 * (currentCmdXml) gives the parameters:
 * <ul>
 * <li>showMessage: @message (or its text), @title, @type (info, warning, error)</li>
 * <li>showdialog: @dialog (dialog definition key); the form element of the command xml is edited</li>
 * <li>upload: @mimetype, @multiple; a &lt;file name filesystem path size&gt; child is added per uploaded file</li>
 * <li>download: &lt;file filesystem path name&gt; children, @target (folder, else chosen by the user);
 * each file gets @local-path</li>
 * <li>exec: @command and &lt;arg&gt; children, @wait (then @exit-code is set)</li>
 * <li>showURLInBrowser: @url</li>
 * </ul>
 * Asset dialogs and asset queries need the asset windows of the Java client and are not
 * supported here.
 */
public class UIServerActionHandler extends ServerActionHandler {

    protected final ApplicationSession appSession;

    public UIServerActionHandler(String commandName, Action action) {
        super(commandName, action);
        this.appSession = action.getSession();
    }

    @Override
    public AXml showMessage() throws Exception, UserCancelledException {
        String message = currentCmdXml.getAttr("message", currentCmdXml.getTextValue());
        String title = currentCmdXml.getAttr("title", action.getDescription());
        String type = currentCmdXml.getAttr("type", "info");
        Window owner = action.getOwnerWindowComponent();
        action.hide();
        if ("error".equals(type)) {
            DialogFactory.showErrorDialog(title, message, owner);
        } else if ("warning".equals(type)) {
            DialogFactory.showWarningDialog(title, message, owner);
        } else {
            DialogFactory.showInfoDialog(title, message, owner);
        }
        action.show();
        return null;
    }

    @Override
    public AXml showDialog(String title) throws Exception, UserCancelledException {
        AXml formXml = cmdXml.find("form");
        if (formXml == null) {
            throw new DetailedException("element 'form' not found in command xml");
        }
        final XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = currentCmdXml.getAttr("dialog");
        desc.title = title;
        desc.content = new AXml[] {formXml};
        desc.owner = action.getOwnerWindowComponent();
        action.hide();
        boolean ok = UIUtilities.invokeAndWaitEx(new Task<Boolean>() {
            public Boolean run() {
                return XmlEditorAppDialog2.showDialog(desc);
            }
        });
        if (!ok) {
            throw new UserCancelledException();
        }
        action.show();
        return cmdXml;
    }

    @Override
    public AXml showAssetDialog() throws Exception, UserCancelledException {
        throw unsupported("show-asset-dialog");
    }

    @Override
    public AXml assetQuery() throws Exception, UserCancelledException {
        throw unsupported("asset-query");
    }

    @Override
    public AXml assetQueryTab() throws Exception, UserCancelledException {
        throw unsupported("asset-query-tab");
    }

    private DetailedException unsupported(String method) {
        return new DetailedException(appSession.getLocalizedString("unknown-client-command-method", method));
    }

    @Override
    public AXml upload() throws Exception, UserCancelledException {
        final boolean multiple = currentCmdXml.getAttrBoolean("multiple", false);
        final Window owner = action.getOwnerWindowComponent();
        action.hide();
        File[] files = UIUtilities.invokeAndWaitEx(new Task<File[]>() {
            public File[] run() {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(multiple);
                if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                return multiple ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
            }
        });
        if (files == null || files.length == 0) {
            throw new UserCancelledException();
        }
        action.show();

        RMIClientConnection conn = appSession.getRMIConnection();
        String mimetype = currentCmdXml.getAttr("mimetype");
        for (File file : files) {
            FileBase source = ClientFileFactory.getInstance().toFileBase(file);
            FileLocator target = conn.createFileLocatorForUpload(appSession.getDomainAccess(), mimetype);
            conn.putFileEx(source, target, action.getProgressListener());
            currentCmdXml.appendNewChild("file")
                .setAttr("name", file.getName())
                .setAttr("filesystem", target.getFsName())
                .setAttr("path", target.getRelURL())
                .setAttr("size", file.length());
        }
        return cmdXml;
    }

    @Override
    public AXml download() throws Exception, UserCancelledException {
        action.hide();
        download(cmdXml, currentCmdXml, appSession, action.getOwnerWindowComponent(), action.getProgressListener());
        action.show();
        return cmdXml;
    }

    /**
     * Downloads the files listed in the command into the folder @target, or one the user
     * chooses, and notes the local path of each file in its element.
     */
    public static AXml download(AXml cmdXml, AXml currentCmdXml, ApplicationSession appSession, final Window owner,
            Progress progress) throws Exception, UserCancelledException {
        String targetPath = currentCmdXml.getAttr("target");
        File folder = targetPath != null ? new File(targetPath) : UIUtilities.invokeAndWaitEx(new Task<File>() {
            public File run() {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                return chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
            }
        });
        if (folder == null) {
            throw new UserCancelledException();
        }
        List<AXml> files = new ArrayList<AXml>();
        for (AXml fileXml : currentCmdXml.findAll("file")) {
            files.add(fileXml);
        }
        RMIClientConnection conn = appSession.getRMIConnection();
        for (AXml fileXml : files) {
            String path = fileXml.getAttr("path");
            String name = fileXml.getAttr("name", path.substring(path.lastIndexOf('/') + 1));
            FileBase target = ClientFileFactory.getInstance().toFileBase(new File(folder, name));
            FileLocator source = conn.createFileLocatorForDownload(fileXml.getAttr("filesystem"), path);
            conn.getFileEx(source, target, -1, progress);
            fileXml.setAttr("local-path", target.getAbsolutePath());
        }
        return cmdXml;
    }

    @Override
    public AXml exec() throws Exception, UserCancelledException {
        List<String> command = new ArrayList<String>();
        command.add(currentCmdXml.getAttr("command"));
        for (AXml argXml : currentCmdXml.findAll("arg")) {
            command.add(argXml.getTextValue());
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (currentCmdXml.getAttrBoolean("wait", false)) {
            currentCmdXml.setAttr("exit-code", process.waitFor());
            return cmdXml;
        }
        return null;
    }

    @Override
    public AXml showURLInBrowser() throws Exception, UserCancelledException {
        Desktop.getDesktop().browse(new URI(currentCmdXml.getAttr("url")));
        return null;
    }
}
