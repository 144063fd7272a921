package com.evtator.client.support.util.filecache;

import com.evtator.client.support.applet.util.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.TypeConversion;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains only static methods to unburden implementation of FileCacheImpl
 *
 */
public class FileCacheUtil {

	private static final Logger logger = Logger.getLogger( FileCacheUtil.class.getName() );

	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Returns the size in disk space for given cacheFile (local byte size of cache file).
	 * Note that Java works with bytes while LruCache works more with kilobytes, so that
	 * returned size is rounded to kilobytes here.
	 *
	 * @param fileOpt if file is null returns 0.
	 * @return size in kilobytes
	 */
	public static int getKilobyteSize(FileBase fileOpt) {
		if (fileOpt == null) {
			return 0;
		}
		// rounding logic: add 512 byte (which is the half of 1024 bytes/1kb)
		return (int) ((fileOpt.length() + 512) / 1024);
	}



	/**
	 * Returns the {@link FileBase} for the give <code>cacheDirectory</code>
	 * (which is translated to a local context url) and a local relative <code>localPath</code>
	 * (which may contain factory name in format "factory:").
	 * This function instantiates a {@link FileBase} which is accessible outside this package.
	 *
	 * @param cacheDirectory directory used as context for <code>localPath</code>
	 * @param localPath may contain factory name in format "factory:"
	 * @return {@link FileBase}
	 * @throws IOException
	 */
	public static FileBase getLocalFile(FileBase cacheDirectory, String localPath) throws IOException {
		String contextFileURL = cacheDirectory.toURLString();
		return ClientFileFactory.getInstance().getFile( -1, contextFileURL, localPath );
	}

	/**
	 * Create a distributed storage location for the given url
	 * @param url url of the resource
	 * @return local path relative to the cache directory
	 */
	public static String createLocalPath(URL url) {
		String urlPath = url.getPath();
		return createLocalPath(urlPath);
	}

	public static String createLocalPath(String urlPath) {
		StringBuilder sb = new StringBuilder();
		// The hash is cut to four decimal digits and laid out as two directory levels, lowest pair
		// first. Example: 4271 gives "71/42/"; a hash below 100, such as 7, gives the single level
		// "07/".
		int hash = Math.abs(urlPath.hashCode()) % 10000;
		while (hash >= 100) {
			sb.append( twoDigitString( hash % 100 ) ).append( "/" );
			hash /= 100;
		}
		sb.append( twoDigitString( hash ) ).append( "/" );

		// The file name is a timestamp plus a random number, so two resources with the same path
		// get different files.
		sb.append(generateFileName());

		// The extension is copied from the URL path only when the last dot lies after the last
		// slash.
		int extIndex = urlPath.lastIndexOf('.');
		if ( extIndex != -1) {
			String extension = urlPath.substring(extIndex);
			if (!extension.contains( "/" )) {
				// a dot inside a directory name is no file extension
				sb.append( extension );
			}
		}
		// The "file:" prefix is the factory name that getLocalFile() passes on to
		// ClientFileFactory.
		return "file:" + sb.toString();
	}

	private static String twoDigitString(int i) {
		String s = String.valueOf( i );
		if (s.length() < 2) {
			return '0' + s;
		}
		return s;
	}

	/**
	 * generate a unique file name
	 * @return a generated file name
	 */
	private static String generateFileName() {
		StringBuilder sb = new StringBuilder();
		// The timestamp and random number are taken together under one lock; a name can still
		// repeat if two calls fall in the same millisecond and draw the same number.
		synchronized(RANDOM) {
			sb.append(System.currentTimeMillis());
			sb.append('s');
			sb.append(RANDOM.nextInt(9999));
		}
		return sb.toString();
	}


	/**
	 * Loads a resource from the server and copies its content into a File.
	 *
	 * @param resource resource to load
	 * @param localPath local path of the cache file
	 * @param cacheFile file the content is written to
	 * @param progressOpt optional progress
	 * @param synchronizationObject lock used while creating the cache file
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static FileCacheResult loadFile(final ApplicationSession appSession, final FileCacheResource resource, final String localPath
			, final FileBase cacheFile, Progress progressOpt
			, final Object synchronizationObject
			) throws IOException, FileNotFoundException {		
		long startTime = System.currentTimeMillis();
		
		final AtomicReference<Map<String,String>>  headerFieldsRef = new AtomicReference<Map<String,String>>();
		RMIClientConnection.Consumer consumer = new RMIClientConnection.Consumer() {
			@Override
			public void read( Map<String, String> headerFields, InputStream in ) throws IOException {
				headerFieldsRef.set( headerFields );
				// copy into file
				FileOutputStream os = null;
				// Creating the parent directory and opening the file run under the caller's lock.
				// Opening is retried up to 10 times, 100 ms apart, but only while the parent
				// directory is missing, as when a cleanup removes it between creation and opening;
				// if the parent exists, the error is thrown at once.
				synchronized (synchronizationObject) {					
					for (int i = 0; os == null; i++) {
						if (!cacheFile.getParentFile().exists()) {
							cacheFile.getParentFile().makeDirs();
						}			
						try {
							os = new FileOutputStream(cacheFile); // may result in IOException in some concurrent access scenarios
						} catch (IOException e) {
							if (i >= 10 || cacheFile.getParentFile().exists()) {
								throw e;
							}
							try {
								Thread.sleep( 100 );
							} catch (InterruptedException iex) {
								throw new InterruptedIOException();
							}
						}
					}
				}
				
				try {
					ClientFileFactory.streamCopy(in, os, new RMIClientConnection.ProgressMonitorAdapter(progressOpt));
				} catch (Exception e) {
					logger.log( Level.WARNING, "Streaming a resource failed. FileCacheResource[" + resource + "], localPath: " + localPath );
					if (e instanceof IOException) {
						throw (IOException)e;
					}
					else {
						throw new IOException( e );
					}
				} finally{
					os.close();
				}
			}
		};
		appSession.getRMIConnection().getResourceAsStream( consumer, resource.resourceURL.toExternalForm() );
		if (logger.isLoggable( Level.FINE )) {
			logger.fine( "FileCache: loaded image from server in " + (System.currentTimeMillis() - startTime) + "ms" );
		}
		// The header map is set by the consumer during the call above. Missing Content-Length
		// gives -1 and missing Last-Modified gives 0.
		Map<String,String> header = headerFieldsRef.get();
		long contentLength = TypeConversion.toLong( header.get( "Content-Length" ), -1l );
		String contentType = header.get( "Content-Type" );
		long lastModified = TypeConversion.toLong( header.get( "Last-Modified" ), (long)0 );
		return new FileCacheResult(localPath, cacheFile, null, contentLength, contentType, lastModified, resource.resourceURL.getRef());
	}
	
}
