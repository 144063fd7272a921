/*
 * Represents one segment of content in one language and derives every view of that content once,
 * in the constructor. The views are the trimmed form and its trailing whitespace, the form used
 * for translation memory, the logical styles and XML start tags, and whether translation is
 * needed. Every field except the property set is final and computed from the raw content and the
 * environment.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.List;

public class Segment {
	
	public final TranslationLanguage language;
	public final ElementContentNode rawContent;
	public final ElementContentNode trimmedContent; // trailing white space removed
	/**
	 * The auto-translated content with placeholders when the handler recognises this segment,
	 * otherwise the trimmed content.
	 */
	public final ElementContentNode tmContent;
	/**
	 * Trailing white space of raw content
	 */
	public final TextContent trailingWhiteSpaceOpt;
	public final boolean doesNotNeedTranslation;
	public final AutoTranslatedContentInfo autoTranslatedContentInfo; 
	public final List<Style> logicalCharacterStyles;
	public final List<TranslationUtil.XMLStartTag> xmlStartTags;
	/**
	 * user properties of this segment
	 */
	public final PropertySet properties = new PropertySet();

	public Segment(TranslationLanguage language, ElementContentNode rawContent, TranslationEnvironment env) {
		this.language = language;
		this.rawContent = rawContent;

		this.trimmedContent = TranslationUtil.trimEnd(rawContent);
		this.trailingWhiteSpaceOpt = TranslationUtil.getTrailingWhitespaceOpt(rawContent);

		// Recognition runs on the trimmed content, and only when the environment has a handler;
		// otherwise the info stays null.
		if (env.autoTranslatedContentHandler != null) {
			this.autoTranslatedContentInfo = env.autoTranslatedContentHandler.getAutoTranslatedContentInfo(trimmedContent, language.locale);
		}
		else {
			this.autoTranslatedContentInfo = null;
		}
		this.tmContent = autoTranslatedContentInfo != null ? autoTranslatedContentInfo.contentWithPlaceholders : trimmedContent;
		
		// No translation is needed when the raw content is only whitespace or consists only of
		// placeholders.
		this.doesNotNeedTranslation = ElementContentUtil.isOnlyWhiteSpace(rawContent)
				|| (autoTranslatedContentInfo != null && autoTranslatedContentInfo.consistsOnlyOfPlaceholders);
		
		this.logicalCharacterStyles = TranslationUtil.getLogicalStyles(trimmedContent);
		this.xmlStartTags = TranslationUtil.getXMLStartTags(rawContent);

	}

}
