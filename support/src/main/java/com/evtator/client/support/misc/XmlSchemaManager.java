/*
 * Supplies XML schemas to a schema validator through one LSResourceResolver created in the
 * constructor. A resolve request is answered first from schema texts generated in memory for known
 * namespaces, then from the file cache. When a namespace arrives without a system id, a catalog is
 * parsed on first need and kept, and it maps that namespace to a schema id. Each answer is wrapped
 * in LSInputImpl, either as schema text or as a cached file. The file cache is static and shared
 * by all instances, while the catalog and the schema map belong to one instance.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.applet.misc.DataBinding;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.impl.ConfigSchema;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.applet.util.Values;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.TempFileCache;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/** Manages a LSResourceResolver, that can resolve XML schema resources, 
  * either generated in memory or loaded through the file cache. 
  * The resolver returns instances of LSInput, which wrap a file or the schema text. 
  */
public class XmlSchemaManager {
	private static final Logger logger = MiscUtil.getLogger();
	
	/**
	 * Maps a target namespace to a generator of its schema text; a namespace found here is never
	 * looked up in the file cache.
	 */
	private Map<String, Value<String>> schemaClassMap = MiscUtil.newHashMap();
	private static TempFileCache fileCache = new TempFileCache();
	
	private final LSResourceResolver resourceResolver; 
	/**
	 * Stays null until a catalog parse succeeds, so a failed fetch or parse is tried again on the
	 * next resolve that needs it.
	 */
	private AXml catalogXml;

	public XmlSchemaManager() {
		super();
		String targetNamespace = "http://www.evtator.de/xml/4.2/content-editor-inputform-schema.xsd";
		Value<String> value = createSchemaXmlValue(ConfigSchema.Config.class, targetNamespace);
		// The generator is wrapped with Values.cached before it is stored, and the map is filled
		// before the resolver exists, so the resolver sees it from its first call.
		schemaClassMap.put(targetNamespace, Values.cached(value));
		resourceResolver = new LSResourceResolverImpl();
	}
	
	public LSResourceResolver getLSResourceResolver() {
		return resourceResolver;
	}
	
	/** Resolves schemas generated in memory by namespace, otherwise loads them synchronously from the file cache,
	  * using the xml catalog to map a namespace to a schema id when no system id is given. */
	private class LSResourceResolverImpl implements LSResourceResolver {
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			// The in-memory lookup comes first and ignores systemId, so a generated schema wins
			// over any file for the same namespace.
			Value<String> value = schemaClassMap.get(namespaceURI);
			if (value != null) {
				return new LSInputImpl(value.get());
			}
			
			if (namespaceURI != null && systemId == null) {
				// search in the schema's catalog, which maps from namespace to schema filename/id
				if (catalogXml == null) {
					FileCacheResource res = FileCacheResource.createXmlCatalogResource();
					FileCacheResult result = fileCache.getFileSync(res, null);
					if (result != null && result.cacheFile != null) {
						try {
							catalogXml = CXmlUtil.parse(result.cacheFile);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error parsing catalog xml", e);
						}
					}
				}
				// search in xml catalog
				if (catalogXml != null) {
					// The loop never breaks, so when several uri elements share the namespace, the
					// last one's uri attribute becomes the system id.
					for (AXml uriElm = catalogXml.find("uri"); uriElm != null; uriElm = uriElm.findNext()) {
						if (namespaceURI.equals(uriElm.get("@name"))) {
							systemId = uriElm.get("@uri");
						}
					}
				}
			}

			// Only the last path segment is used as the schema id, so "schemas/a/foo.xsd" becomes
			// "foo.xsd"; a name without a slash gives lastIndexOf -1 and is kept whole.
			if (systemId != null) {
				// strip path, if any
				int slashIndex = systemId.lastIndexOf('/');
				if (slashIndex >= 0) {
					systemId = systemId.substring(slashIndex + 1);
				}
				FileCacheResource res = FileCacheResource.createWithXmlSchemaId(systemId);
				FileCacheResult result = fileCache.getFileSync(res, null);
				if (result != null && result.cacheFile != null) {
					return new LSInputImpl(result.cacheFile);
				}
				// A null return tells the parser that this resolver has no input, and standard
				// LSResourceResolver handling then falls back to the parser's own resolution.
				return null;
			}
			return null;
		}
	}

	/** An <code>LSInput</code> instance that wraps either a <code>File</code> or a <code>String</code>. */
	private static class LSInputImpl implements LSInput {
		private File file;
		private String text;
		
		public LSInputImpl(File file) {
			this.file = file;
		}
		
		public LSInputImpl(String text) {
			this.text = text;
		}

		@Override
		public Reader getCharacterStream() {
			// Text-backed inputs are read through this reader; file-backed ones return null here
			// and are found through getSystemId instead.
			if (text != null) {
				return new StringReader(text);
			}
			return null;
		}

		@Override
		public void setCharacterStream(Reader characterStream) {
			// Every setter throws, because each instance is fixed at construction to one file or
			// one text.
			throw new UnsupportedOperationException();
		}

		@Override
		public InputStream getByteStream() {
			return null;
		}

		@Override
		public void setByteStream(InputStream byteStream) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getStringData() {
			return null;
		}

		@Override
		public void setStringData(String stringData) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getSystemId() {
			if (file != null) {
				try {
					// Converting the file to a URL string gives the parser a location it can open
					// itself.
					return file.toURI().toURL().toString();
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}
		
		@Override
		public void setSystemId(String systemId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getPublicId() {
			return null;
		}

		@Override
		public void setPublicId(String publicId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getBaseURI() {
			return null;
		}

		@Override
		public void setBaseURI(String baseURI) {
			throw new UnsupportedOperationException();
			
		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public void setEncoding(String encoding) {
			throw new UnsupportedOperationException();
			
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {
			throw new UnsupportedOperationException();
		}
	}
	
	public static class ResourceNotLoadedException extends RuntimeException {
	}
	
	/** Returns a value wrapper that generates the schema xml of the config class for the given namespace. */
	private static Value<String> createSchemaXmlValue(final Class<?> clazz, final String targetNamespace) {
		// Each get call builds the schema tree and serializes it again; the returned value does no
		// caching itself.
		return new Value<String>() {
			@Override
			public String get() {
				ElementTreeNode schema = DataBinding.toSchema(ConfigSchema.Config.class, targetNamespace);
				return AppletUtil.createXml(schema);
			}
		};
	}
}
