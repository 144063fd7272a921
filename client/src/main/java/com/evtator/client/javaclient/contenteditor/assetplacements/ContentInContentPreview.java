/*
 * Holds the finished result of rendering placed content-in-content text: the image, its baseline
 * offset, whether it fits on one line, the content node it was rendered from, and whether that
 * content was an overriding alternative. All fields are final and set once in the constructor.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.awt.image.BufferedImage;

/**
 * Support for AssetRelation with rel type content-in-content
 *
 */
public class ContentInContentPreview {
	public final BufferedImage image;
	public final float baselineOffset;
	public final boolean isSingleLine;
	public final ElementContentNode content;
	public final boolean isAltContent;

	public ContentInContentPreview(BufferedImage image, float baselineOffset, boolean isSingleLine, ElementContentNode content,
			boolean isAltContent) {
		this.image = image;
		this.baselineOffset = baselineOffset;
		this.isSingleLine = isSingleLine;
		this.content = content;
		this.isAltContent = isAltContent;
	}
	
}
