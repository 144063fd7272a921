package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.io.FileBase;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class representing the output of an asset transformation.
 */
public class TransformationOutput {
    
    /**
     * The encapsulated resource. Either of type {@link FileBase} or {@link RMIResource}.
     */
    private final Object resource;
    
    /**
     * The mimetype.
     */
    private final String mimetype;
        
    /**
     * Creates a new object.
     * @param file The encapsulated file.
     * @param mimetype The mimetype of the encapsulated file.
     */
    TransformationOutput(FileBase file, String mimetype) {
        this.resource = file;
        this.mimetype = mimetype;
    }
    
    /**
     * Creates a new object.
     * @param resource The encapsulated RMI resource.
     * @param mimetype The mimetype of the encapsulated RMI resource.
     */
    public TransformationOutput(RMIResource resource, String mimetype) {
        this.resource = resource;
        this.mimetype = mimetype;
    }
    
    /**
     * Return the encapsulated resource as a {@link FileBase}. If the internal form is an RMI resource, it will be
     * streamed to a file, which incurs an additional overhead. 
     * @return The file.
     * @throws IOException In case of I/O errors (when streaming).
     */
    public FileBase toFile() throws IOException {
        // A null resource gives null rather than an exception.
        if (resource == null) {
            return null;
        }
        // A file resource is returned as is, with no copy made.
        if (resource instanceof FileBase) {
            return (FileBase) resource;
        }
        if (resource instanceof RMIResource) {
            // The file extension comes from the cached mimetype table; without a mimetype, or an
            // extension on its entry, ".tmp" is used.
            Mimetype mimetypeDef = mimetype != null ? ApplicationSession.getSession().getCachedTables().getEntry(Mimetype.newPk(mimetype)) : null;
            String extension = null;
            if (mimetypeDef != null) {
                extension = mimetypeDef.getExtension();
            }
            if (extension == null) {
                extension = ".tmp";
            }
            FileBase tempFile = AbstractApplication.getInstance().getAssetManager().createTempFile("transf", extension); 
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            // Progress is reported to the current thread's action if there is one; otherwise a
            // null listener is passed through.
            Action action = Action.getCurrentThreadAction();
            Progress progress = action != null ? action.getProgressListener() : null;
            ((RMIResource) resource).streamTo(out, new RMIClientConnection.ProgressMonitorAdapter(progress));
            // The stream is closed only after streamTo returns, so an exception while streaming
            // leaves it open and the temp file only partly written.
            out.close();
            return tempFile;
        }
        throw new IOException("Cannot convert resource to a file: " + resource);
    }
    
    /**
     * Returns the internally encapsulated resource if it is an {@link RMIResource}.
     * Client code should avoid hard references to the concrete type and instead use
     * {@link RMIResource#streamTo} in order to save the output.
     * @return The internal RMI resource.
     */
    public RMIResource getRMIResource() {
        // Returns null when the resource is a file or when the resource is null.
        return resource instanceof RMIResource ? (RMIResource) resource : null;
    }

}
