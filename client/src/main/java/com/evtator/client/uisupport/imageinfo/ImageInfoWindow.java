/*
 * Shows the metadata of one image dropped onto the window as pretty-printed XML, and lets the user
 * save that XML to a local file. A drop starts an asynchronous action that extracts the metadata
 * in one of two ways, chosen by the engine field that the engine popup sets: on the server, by
 * uploading the file and running a remote command, or locally, by parsing the file. The result
 * then replaces the text, the title, xmlContent and currentFile together. Saving is offered only
 * while xmlContent is set.
 */
package com.evtator.client.uisupport.imageinfo;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.MimetypeUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.actions.SaveToLocalFileUIAction;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.dnd.DropComponent;
import com.evtator.client.uisupport.dnd.DropHandler;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.image.ImageFile;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLWriterCXml;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window to extract image meta data.
 */
public class ImageInfoWindow extends AbstractWindow {

    private static final String EXIF_COMMAND = "asset.extract-metadata";
    private ImageInfoSelectEngineUIAction.Engine engine = ImageInfoSelectEngineUIAction.Engine.ExifTool;
    private ImageInfoSelectIPTCCharsetUIAction.IPTCCharset iptcCharset;
    private JTextArea textArea;
    private AXml xmlContent;
    private FileBase currentFile;

    private ImageInfoWindow() {
        super("imageinfo");
        // canSave reads xmlContent, which is non-null only after a drop has produced metadata.
        registerService(WindowEditActions.class,
                new AbstractWindowEditActions() {
                    @Override
                    public void doSave() throws Exception {
                        saveToFile();
                    }

                    @Override
                    public boolean canSave() {
                        return xmlContent != null;
                    }
                });
    }

    /**
     * Create instance.
     * @param appSession the appSession
     */
    public static void createInstance(ApplicationSession appSession) {
        ImageInfoWindow instance = new ImageInfoWindow();
        instance.initWindow();
        instance.showWindow();
    }

    public void setEngine(ImageInfoSelectEngineUIAction.Engine engine) {
        this.engine = engine;
    }

    public void setIPTCCharset(ImageInfoSelectIPTCCharsetUIAction.IPTCCharset charset) {
        this.iptcCharset = charset;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        TransparentPanel p = new TransparentPanel(new BorderLayout());
        getMainPane().add(p);
        textArea = new JTextArea();
        Font textFont = new Font("Monospaced", Font.PLAIN, 11);
        textArea.setFont(textFont);
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // Removes the text area's own drop target, so a file dropped onto it is handled by the
        // DropComponent around the scroll pane instead of by the text area.
        textArea.setDropTarget(null);
        DropComponent dc = new DropComponent(scrollPane, new DropHandler() {
            @Override
            public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
                FileBase[] files = FlavorUtil.getTransferFiles(transferable);
                // Only a single dropped file is accepted; no files or several files make the drop
                // fail and leave the current content unchanged.
                if (files != null && files.length == 1) {
                    // the ExifTool engine needs the server
                    if (!appSession.isOnline() && engine == ImageInfoSelectEngineUIAction.Engine.ExifTool) {
                        return false;
                    }
                    final FileBase file = files[0];
                    new AsyncUIAction(ImageInfoWindow.this, "Extract metadata") {
                        AXml metadataXml;

                        @Override
                        protected void execute() throws Exception {
                            switch (engine) {
                                case ExifTool:
                                    metadataXml = extractMetadataExif(this, file);
                                    break;
                                case ImageFile:
                                    metadataXml = extractMetadataImageFile(file);
                                    break;
                            }
                        }

                        @Override
                        protected void doInEventDispatchThread() {
                            // Success and failure both set xmlContent and currentFile together, so
                            // whenever xmlContent is set, currentFile names the file it came from;
                            // saveToFile relies on this for the suggested name.
                            if (metadataXml != null) {
                                xmlContent = metadataXml;
                                currentFile = file;
                                textArea.setText(metadataXml.toStringPretty("UTF-8"));
                                String title = ImageInfoWindow.this.getDefaultTitle() + " (" + file.getName() + ")";
                                ImageInfoWindow.this.setTitle(title);
                            } else {
                                xmlContent = null;
                                currentFile = null;
                                textArea.setText("");
                                ImageInfoWindow.this.setTitle(ImageInfoWindow.this.getDefaultTitle());
                            }
                            ImageInfoWindow.this.getUIActionController().updateUIActions();
                        }
                    }.start();
                    return true;
                }
                return false;
            }
        });
        p.add(dc, BorderLayout.CENTER);
    }

    private AXml extractMetadataImageFile(FileBase file) throws IOException {
        XMLWriterCXml xmlWriter = new XMLWriterCXml();
        ImageFile imageFile = new ImageFile(file);
        imageFile.open();
        // Without a root there is nothing to write out, so the method returns null, and the drop
        // action shows that as an empty result.
        if (imageFile.getRoot() != null) {
            imageFile.getRoot().toXml(xmlWriter);
            return xmlWriter.cloneDepth();
        }
        return null;
    }

    private AXml extractMetadataExif(AsyncUIAction action, FileBase file) throws RMIClientCommandException, UserCancelledException {
        MimetypeUtil mimetypeDetector = appSession.getCachedTables().getMimetypeUtil();
        AXml appendXml = AXml.createElement("append");
        // The charset parameter is added only when a charset with a non-null key is chosen. The
        // charset popup's first entry has a null key, so in that case the server gets no charset
        // parameter.
        if (iptcCharset != null && iptcCharset.getKey() != null) {
            appendXml.put("params@iptc-charset", iptcCharset.getKey());
        }
        RMIClientCommand rmiCommand = appSession.createRmiCommand(EXIF_COMMAND);
        Mimetype mimetype = mimetypeDetector.getByFile(file);
        // The upload target is created first because its filesystem name and relative path go into
        // the request below, so the request refers to the uploaded copy.
        FileLocator tempFileLocator =
                rmiCommand.createFileLocatorForUpload(appSession.getDomainAccess(), mimetype.getMimetype());
        AXml fileNd = appendXml.create("files.file");
        fileNd.setAttr("filesystem", tempFileLocator.getFsName()).setAttr("relpath", tempFileLocator.getRelURL());
        Progress progress =
                action.getProgressListener().createChildProgress("message-transfer-file", new Object[]{file.getName()});
        // The file is transferred before the command runs, and its progress is reported as a child
        // of the async action's progress.
        appSession.getRMIConnection().putFileEx(file, tempFileLocator, progress);
        RMIRequest request = new RMIRequest();
        request.setAppendData("", appendXml);
        request.expectResultSlots(new String[]{"data"});
        // request is reassigned because the object returned by executeSync is the one the data
        // slot is read from.
        request = rmiCommand.executeSync(request);
        AXml metadataXml = request.getXmlSlot("data");
        // When the data slot has a child element, that child is returned instead of the wrapping
        // element; otherwise the slot element itself is returned.
        if (metadataXml.getFirstChildElement() != null) {
            metadataXml = metadataXml.getFirstChildElement();
        }
        return metadataXml;
    }

    private void saveToFile() throws IOException {
        // The suggested name is the dropped file's name without its extension, plus .xml. It needs
        // currentFile, which is set whenever xmlContent is set.
        String fileName = ClientFileFactory.getInstance().toFileBase(currentFile).getFileNameWithoutExtension() + ".xml";
        File targetFile = SaveToLocalFileUIAction.selectFileToSave(fileName, getWindowComponent());
        if (targetFile != null) {
            xmlContent.exportXml(targetFile, "UTF-8");
        }
    }
}
