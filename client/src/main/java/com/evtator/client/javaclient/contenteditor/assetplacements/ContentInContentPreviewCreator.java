/*
 * Renders preview images of text content that a structure node places from another asset.
 * createPreviewAsync either renders an overriding xi:include alternative at once and hands it to
 * the callback, or builds the node's REST URL and queues a LoadCallable on the shared LoadQueue
 * under a cache key. The callable loads the text through RMI or a plain URL, tries to read it as
 * XML and otherwise treats it as plain text. Every path ends in elementContentPreview, which lays
 * the content out in a separate structure model at the document's scale and paints it into an
 * image cut to the scaled maximum height.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.CacheKey;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureEditorViewFactory;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.applet.util.ImageUtil;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.LoadQueue;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIResultType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.text.ViewFactory;

import org.xml.sax.InputSource;

/**
 * Render preview for text content placed by content-in-content
 *
 */
public class ContentInContentPreviewCreator {
	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Property key set to true on every preview document built by elementContentPreview.
	 */
	public static final Key<Boolean> PROP_HIDE_CONTENT_IN_CONTENT_PREVIEW = Key.create("show-content-in-content-preview");
	public static final String XIINCLUDE = "xi:include";

	private final StructuredDocument document;
	/**
	 * Unscaled layout width and height limit; both are multiplied by the document scale when
	 * rendering and are also part of the cache key.
	 */
	private final int width;
	private final int maxHeight;
	private final LoadQueue<CacheKey, ContentInContentPreview> loadQueue;

	public ContentInContentPreviewCreator(StructuredDocument document, int width, int maxHeight,
			LoadQueue<CacheKey, ContentInContentPreview> loadQueue) {
		this.document = document;
		this.width = width;
		this.maxHeight = maxHeight;
		this.loadQueue = loadQueue;
	}

	public LoadQueue.LoadRequest<ContentInContentPreview> createPreviewAsync(StructureEditorContext context,
			AssetRefComponent component, StructureNode structureNode, CallBack<ContentInContentPreview> callBack) {
		ElementContentNode content = component.getContent();
		// Override path: an xi:include with an element-name attribute and an
		// OVERRIDE_CONTENT_ELEMENT_NAME child is rendered from that child right away, without the
		// load queue.
		if (XIINCLUDE.equals(content.getElementName())) {
			// check if xi:include overrides element name;
			// if yes we do not need any cache: ElementContentNode is created in all cases
			String elementName = content.getAttributes().get("element-name");
			if (elementName != null) {
				for (ElementContentNode contentChild : content.getChildren()) {
					if (AssetRefContentHandler.OVERRIDE_CONTENT_ELEMENT_NAME.equals(contentChild.getElementName())) {
						// The alternative element takes its name from the element-name attribute,
						// deep copies of the override child's children and all of the override
						// child's attributes.
						ElementContentNode altContent = new ElementContentNode(elementName);
						for (ElementContentNode altChild : contentChild.getChildren()) {
							altContent.appendChild(altChild.copyTree());
						}
						altContent.getAttributes().putAll(contentChild.getAttributes());
						ElementContentNode altContentRoot = new ElementContentNode();
						altContentRoot.appendChild(altContent);
						// Rendered on the calling thread and delivered through the callback; in
						// this case null is returned because no load request exists.
						ContentInContentPreview preview = elementContentPreview(altContentRoot, true);
						CallBackUtil.call(callBack, preview);
						return null;
					}
				}
			}
		}

		String restUrlStr = AssetRelSupport.getRestURL(document, structureNode);

		// pass target asset id to transform
		long targetAssetId = context != null ? context.getContentAssetId() : -1;
		// Only transform URLs get the target asset id, and only once: with id 42, a URL containing
		// "/transform;" gets ";target-asset-id=42" appended. A null context gives -1, which adds
		// nothing.
		if (targetAssetId > 0 && restUrlStr.contains("/transform;") && !restUrlStr.contains(";target-asset-id=")) {
			restUrlStr += ";target-asset-id=" + targetAssetId;
		}

		// Scale, width and max height are part of the key, so the same URL at another size or zoom
		// gets its own queue entry.
		CacheKey cacheKey = createKey(restUrlStr, document.getScaleOption().getValue(1f), width, maxHeight);
		return loadQueue.loadAsync(cacheKey, new LoadCallable(restUrlStr), callBack);
	}

	private class LoadCallable implements Callable<ContentInContentPreview> {
		private final String urlStr;

		public LoadCallable(String urlStr) {
			this.urlStr = urlStr;
		}

		@Override
		public ContentInContentPreview call() throws Exception {
			logger.info("Load placed content from " + urlStr);
			try {
				String text;
				// Anything not starting with "evtator:" must be a valid java.net.URL, otherwise
				// the constructor throws and the error preview is returned.
				if (urlStr.startsWith("evtator:")) {
					// "evtator:" resources are loaded as string via RMI
					ApplicationSession session = ApplicationSession.getSession();
					text = (String) session.getRMIConnection().getResourceAs(RMIResultType.STRING, urlStr).getResult();
				} else {
					URL url = new URL(urlStr);
					text = MiscUtil.loadText(url.openStream(), "UTF-8");
				}

				// special case: XML
				// if parsing fails it is interpreted as plain text
				XMLElementContentProvider elementContent = null;
				try {
					InputSource inputSource = new InputSource(new StringReader(text));
					elementContent = new XMLElementContentProvider(inputSource);
				} catch (Exception e) {
					logger.info("Parsing as XML failed -> interpret as plain text; exception was: " + e);
					logger.log(Level.FINEST, "Complete exception while parsing XML", e);
				}

				if (elementContent != null) {
					return elementContentPreview(elementContent, false);
				} else {
					// default: plain text
					return plainTextIcon(text);
				}
			} catch (Exception e) {
				// Any failure in loading or rendering becomes a visible error preview instead of
				// an exception passed to the load queue.
				logger.log(Level.SEVERE, "Error loading preview content", e);
				return errorIcon(e);
			}
		}
	}

	/**
	 * Create preview image for given element content
	 *
	 * @param contentProvider
	 *            the content to render
	 * @param isAltContent
	 *            if contentProvider is overriding alternative content
	 * @return preview image and metric info
	 */
	public ContentInContentPreview elementContentPreview(ElementContentProvider contentProvider, boolean isAltContent) {
		ElementContentNode content = ElementContentNode.create(contentProvider);
		ElementContentNode contentRoot = new ElementContentNode();
		contentRoot.appendChild(content);
		// A separate model built from the host document's edit definition, text content manager,
		// content locale and prefs, so the preview follows the same rules but is kept apart from
		// the host document's own model.
		StructureModel structureModel = new StructureModel(document.getModel().getEditDef(),
				document.getTextContentManager(), document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt());
		// Marks the preview document with the hide key and custom component icons before init.
		structureModel.getStructuredDocument().properties.put(PROP_HIDE_CONTENT_IN_CONTENT_PREVIEW, Boolean.TRUE);
		structureModel.getStructuredDocument().setUseCustomComponentIcon(true);
		// support scaling
		Float scale = document.getScaleOption().getValue(1f);
		structureModel.getStructuredDocument().getScaleOption().setValue(scale);
		structureModel.init(contentRoot);
		ViewFactory viewFactory = StructureEditorViewFactory.getViewFactory(structureModel.getStructuredDocument());
		Color bgColor = null; // no background color
		RichTextEditorUtil.CreatePreviewResult preview = RichTextEditorUtil.createPreview(structureModel.getStructuredDocument(), viewFactory, bgColor,
				Math.round(width * scale), 0, true);
		BufferedImage img = createPreviewImage(preview.icon, Math.round(maxHeight * scale));
		return new ContentInContentPreview(img, preview.icon.getBaseLineOffset(), preview.isSingleLine, content, isAltContent);
	}

	private ContentInContentPreview plainTextIcon(String text) {
		ElementContentNode content = new ElementContentNode();
		content.append(new PlainTextContent(text));
		return elementContentPreview(content, false);
	}

	private ContentInContentPreview errorIcon(Exception e) {
		return plainTextIcon("Error: " + e);
	}

	private static BufferedImage createPreviewImage(Icon previewIcon, int maxHeightScaled) {
		// Height is clamped between 1 and the scaled limit: an icon 300 high with a limit of 200
		// gives a 200-high image, and an empty icon still gives 1 pixel.
		int height = Math.max(Math.min(previewIcon.getIconHeight(), maxHeightScaled), 1); // at least 1 pixel high
		BufferedImage image = new BufferedImage(previewIcon.getIconWidth(), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		previewIcon.paintIcon(null, graphics, 0, 0);

		// fade out at bottom if preview is higher than available space
		if (previewIcon.getIconHeight() > maxHeightScaled) {
			ImageUtil.fadeOutAtBottom(graphics, image.getWidth(), maxHeightScaled, 10, 3);
		}
		graphics.dispose();
		return image;
	}

	private static CacheKey createKey(String urlStr, float scale, int width, int maxHeight) {
		return new CacheKey(new Object[] { urlStr, scale, width, maxHeight });
	}
}
