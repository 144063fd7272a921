/*
 * Resolves evtator URLs into content, either from the local file cache or over the session's RMI
 * connection. openConnection only creates an EvtatorURLConnection, and its connect() does the work
 * once: it picks the source from the URL path prefix and fills the stream, length, type and
 * modification time that the getters return after calling connect() themselves.
 * getContent(Class[]) is a separate path, taken only before connecting, that asks RMI for a typed
 * result instead of a stream. toInputStream turns RMI results into streams. RMI streams get a
 * wrapper that allows either a whole-stream transfer or buffered reading, but never both.
 */
package com.evtator.client.support.protocol.evtator;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.rmi.RMIResource2;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.io.TransferableStream;
import com.evtator.support.layout.AssetPlacements.ServiceURLParser;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIResultFactory;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * URL stream handler for evtator URLs, served from the file cache or via RMI.
 */
public class Handler extends URLStreamHandler {

    private static final Logger logger = MiscUtil.getLogger();
    
	/** Creates an URL connection. */
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Nothing is fetched here; the fetch happens on connect() or on the first getter call.
		return new EvtatorURLConnection(u);
	}
	
	/**
	 * Connection for evtator URLs; connect() fills the stream, length, type and modification time
	 * once, and the getters trigger it lazily.
	 */
	public static class EvtatorURLConnection extends URLConnection {
        private InputStream inputStream;
        /**
         * -1 means the length is not known, which getContentLength reports as -1 when the source
         * gives no length.
         */
        private long contentLength = -1;
        private String contentType = null;
        private long lastModified = 0;

		public EvtatorURLConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			// The flag is set before any fetching, so a second call does nothing even if the first
			// one threw; the fields then keep their defaults and inputStream stays null.
			if (!connected) {
				connected = true;
				boolean useFileCache = false;
				if (ServiceURLParser.isAssetServicePathPraefix(url.getPath())) {
					// Short URLs are resolved to the full path before parsing. Any Throwable from
					// the parser leaves useFileCache false, so the RMI fetch below handles the
					// URL.
					String urlPath = ShortUrlUtil.checkAndResolveUrlWithFilename(url.getPath());
					try {
						ServiceURLParser parsedURL = new ServiceURLParser(urlPath);
						// The cache is used only for a positive asset id with a storage key and no
						// transform key; for example, id 0 or any transform key sends the request
						// to RMI.
						useFileCache = parsedURL.getAssetId() > 0 && parsedURL.getTransformKey() == null && parsedURL.getStorageKey() != null;
					} catch (Throwable ex) {
						useFileCache = false;						
					}
				} else if (ServiceURLParser.isResourceServicePathPraefix(url.getPath())) {
					useFileCache = true;
				} else if (ServiceURLParser.isFileSystemServicePathPraefix(url.getPath())) {
					useFileCache = false;
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Use file cache for " + url + ": " + useFileCache);
				}
				if (useFileCache) {
					FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
					if (fileCache != null) {
						FileCacheResource resource = new FileCacheResource(url);
						// No cache instance or a null result falls through to the RMI fetch below,
						// so the cache is an optional shortcut.
						FileCacheResult result = fileCache.getSync(resource, false, null);
						if (result != null) {
							if (result.cacheFile != null) {
						        inputStream = new FileInputStream(result.cacheFile);
							} else {
						        // A result without a cache file still counts as a hit: the stream
						        // is empty, but the length, type and date come from the result.
						        inputStream = new ByteArrayInputStream(new byte[0]);
							}
					        contentLength = result.contentLength;
					        contentType = result.contentType;
					        lastModified = result.lastModified;
					        return;
						}
					}
				}
		        // The fallback fetches by the URL's full external form, and the resource's
		        // metadata fills the same fields the cache path would.
		        RMIResource resource = ApplicationSession.getSession().getRMIConnection().getResource(url.toExternalForm());        
		        contentLength = resource.length();
		        contentType = resource.mimetype();
		        lastModified = resource.lastModified();		        
		        inputStream = toInputStream(resource.getContent());				
			}
		}

		@Override
		public Object getContent() throws IOException {
			// Returns the stream, so this triggers connect() like getInputStream.
			return getInputStream();
		}

		@Override
		public Object getContent(@SuppressWarnings("rawtypes") Class[] classes) throws IOException {
			// The first class in the array for which fromClass returns non-null decides the result
			// type. If none maps, null is returned and the connection stays unconnected, so a
			// later getInputStream still fetches the stream.
			if (!connected && classes != null) {
				RMIResultType type = null;
				for (Class<?> cl : classes) {
					type = RMIResultType.fromClass(cl);
					if (type != null) {
						break;
					}
				}
				if (type == null) {
					return null;
				}
				// Marking the connection as connected stops connect() from fetching again, so
				// after a typed fetch getInputStream returns null.
				connected = true;
		        RMIResource2 resource = ApplicationSession.getSession().getRMIConnection().getResourceAs(type, url.toExternalForm());
		        contentLength = resource.length();
		        contentType = resource.mimetype();
		        lastModified = resource.lastModified();
		        // After connecting, or with a null array, this method returns null instead of a
		        // typed result.
		        return resource.getResult();
			}
			return null;
		}

		@Override
		public int getContentLength() {
			try {
				connect();
			} catch (IOException ex) {
				// The overridden signature cannot throw IOException, so fetch failures come out
				// unchecked.
				throw new RuntimeException(ex);
			}
			// The long is narrowed to the int that URLConnection expects, and the unknown value -1
			// stays -1.
			return (int) contentLength;
		}

		@Override
		public long getLastModified() {
			try {
				connect();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			return lastModified;
		}

		@Override
		public String getContentType() {
			try {
				connect();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			return contentType;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return inputStream;
		}
	}

	/**
	 * Convert the result of an RMI call to an inputstream.
	 */
    private static InputStream toInputStream(Object object) throws IOException {
        // A null result becomes an empty stream rather than null, so callers can always read.
        if (object==null) {
            String data = "";
            return new ByteArrayInputStream(data.getBytes());
        }
        // This check must stay ahead of the general InputStream branch, because the first match
        // wins and only this wrapper keeps transfer2 available.
        if (object instanceof RMIInputStream) {
            return new RMIInputStreamWrapper((RMIInputStream)object);
        }
        if (object instanceof InputStream) {
        	return new BufferedInputStream((InputStream) object, 64*1024);
        }
        // XML is serialized as UTF-8 bytes. Types without a branch of their own go through
        // TypeConversion.toString and are also encoded as UTF-8.
        if (object instanceof AXml) {
        	return new ByteArrayInputStream(((AXml)object).toBytes("UTF-8"));
        }
        if (object instanceof byte[]) {
        	return new ByteArrayInputStream((byte[])object);
        }
        return new ByteArrayInputStream(TypeConversion.toString(object).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps an RMI inputstream. Reads go through a buffered inputstream; transfer2 is only
     * possible before the stream has been used for reading.
     */
    private static final class RMIInputStreamWrapper extends InputStream implements TransferableStream, StreamInfo2 {
        /**
         * Once this flag is true, in holds the buffer and transfer2 is refused; the flag never
         * goes back to false.
         */
        private volatile boolean isWrappedInBuffer = false;
        private volatile InputStream in;
        /**
         * Keeps the original RMI stream for metadata, because in is replaced by the buffer on the
         * first read.
         */
        private final StreamInfo2 streamInfo;
        private volatile boolean isClosed = false;
        
        RMIInputStreamWrapper(RMIInputStream in) {
            this.in = in;
            this.streamInfo = in;
        }

        /**
         * Guarantee buffered operation from here on.
         */
        private void wrap() {
            // Every read-like call fails once the stream is closed or has been transferred. The
            // first such call replaces in with a 64 KiB buffer over the original stream.
            if (isClosed) {
                throw new IllegalStateException("Stream already closed");                
            }
            if (!isWrappedInBuffer) {
                in = new BufferedInputStream(in, 64*1024);
                isWrappedInBuffer = true;
            }
            
        }
        
        @Override
        public RMIResultFactory transfer2(int requestKey, int compressionLevel) throws IOException {
            if (isWrappedInBuffer) {
                throw new IllegalStateException("Object already used as normal InputStream. Cannot call transfer method any longer.");
            }
            // The cast holds because the flag check guarantees that in is still the original
            // RMIInputStream. Afterwards the wrapper counts as closed, so reads throw and close()
            // does nothing.
            RMIResultFactory result = ((TransferableStream)in).transfer2(requestKey, compressionLevel);
            isClosed = true;
            return result;
        }
        
        @Override
        public int available() throws IOException {
            wrap();
            return in.available();
        }
        
        @Override
        public void close() throws IOException {
            // Repeated close calls close the underlying stream only once.
            if (!isClosed) {
                in.close();
                isClosed = true;
            }
        }

        @Override
        public synchronized void mark(int readlimit) {
            wrap();
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            // Even this query switches to buffered mode, so calling it rules out a later
            // transfer2.
            wrap();
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            wrap();
            return in.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            wrap();
            return in.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            wrap();
            return in.read(b, off, len);
        }

        @Override
        public synchronized void reset() throws IOException {
            wrap();
            in.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            wrap();
            return in.skip(n);
        }

        @Override
        public long length() {
            // Metadata calls never wrap, so they work before, during and after reading or
            // transfer.
            return streamInfo.length();
        }

        @Override
        public long lastModified() {
            return streamInfo.lastModified();
        }

        @Override
        public String mimetype() {
            return streamInfo.mimetype();
        }

        @Override
        public long cachableDurationMs() {
            return streamInfo.cachableDurationMs();
        }

        @Override
        public Object getHeaderField(String name) {
            return streamInfo.getHeaderField(name);
        }
        
    }
	
	/**
	 * A second handler that builds the same connection type as the outer Handler.
	 */
	public static class EvtatorURLStreamHandler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return new EvtatorURLConnection(url);
		}
    };
}
