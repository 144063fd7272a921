/*
 * Builds the model for the translation editor out of a translated asset and its variant parent,
 * and writes the edited target text back out in the asset's own file format. createModel checks
 * the languages and the variant parent relation, reads the source, the previous source and the
 * target stories, and hands them to a content type chosen by the master mimetype. XML, ICML and
 * INCX are handled. For each story pair, that content type segments the text, diffs it against the
 * previous source, loads translation memory matches and terminology, and matches target segments
 * to source segments. The chosen content type is stored in the model, so exportTargetContent must
 * be called on a model built by createModel, and the export relies on data that the type left in
 * the model's properties.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.ICMLExport;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.Template;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;
import com.evtator.client.support.applet.translation2contentpane.TerminologyUtil;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.DetailedMessage;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class ContentTranslationUtil {

	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Maps the mimetype of the target's master storage item to the singleton that handles it;
	 * createModel rejects any other mimetype with a message.
	 */
	private static Map<String, TranslationContentType> typeMap = new HashMap<String, TranslationContentType>() {{
		put("application/vnd.adobe.incopy-icml", ICMLContentType.instance);
		put("application/x-incopy-interchange", INCXContentType.instance);
		put("text/xml", XMLContentType.instance);
	}};


	/**
	 * Model property holding the content type.
	 */
	private static final Key<TranslationContentType> PROP_CONTENT_TYPE = Key.create("content-type");


	/**
	 * Create translation editor model.
	 *
	 * @param targetAssetRef
	 * @return
	 * @throws Exception
	 */
	public static Translation3Model createModel(AssetRef targetAssetRef, boolean readOnly,
			boolean useTranslationMemory, Action action) throws Exception {
		// Checked first, because everything below loads assets and content over remote calls and
		// must not run on the Swing event thread.
		CSSwingUtilities.checkNotOnEDTEx();

		DomainAccess domainAccess = Translation3Util.getTranslationDomainAccess(targetAssetRef);

		// The target's language is required; it is also compared with the source language further
		// down.
		String targetLanguageId = targetAssetRef.getAsset().getLanguage();
		if (targetLanguageId == null) {
			throw new MessageException("translation3-error-no-target-language");
		}

		// Only the first variant parent relation is used; it names the source asset and records
		// which source and target content versions were last paired.
		ParentAssetRel parentRel =
				targetAssetRef.struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).first();
		if (parentRel == null) {
			throw new MessageException("translation3-error-no-parent-rel-found");
		}
		// if target asset contains a content for another version than stored
		// as variant parent rel, load proper version!
		AssetRef contentTargetAssetRef = targetAssetRef;
		// A negative child content version means none was recorded. Example: the target is at
		// version 5 and the relation records version 3, so version 3 is loaded and its stories are
		// segmented as target content, while the model is still built for version 5.
		int childContentVersion = parentRel.getChildContentVersion();
		if (childContentVersion >= 0 && childContentVersion != targetAssetRef.getVersion()) {
			contentTargetAssetRef =
					LoadAssetsAction.loadAsset(action, new AssetCacheKey(parentRel.getChildAsset(), childContentVersion));
		}
		// If loading the recorded version returned null, the current target version supplies the
		// content.
		if (contentTargetAssetRef == null) {
			contentTargetAssetRef = targetAssetRef;
		}

		// The mimetype comes from the master storage item of targetAssetRef, not of
		// contentTargetAssetRef, so one handler serves every story of the asset.
		StorageItem targetStorageItem = targetAssetRef.struct().getStorageItem("master");
		TranslationContentType contentType = typeMap.get(targetStorageItem.getMimetype());
		if (contentType == null) {
			throw new MessageException("translation3-error-unhandled-mimetype", targetStorageItem.getMimetype());
		}

		// load source asset
		AssetRef sourceAssetRef =
				LoadAssetsAction.loadAssetCurrVersion(action, parentRel.getParentAsset(), parentRel.getParentCurrversion());
		// The source is the parent asset in the version that the relation names as current.
		if (sourceAssetRef == null) {
			throw new Exception("Failed to load parent asset for parent rel " + parentRel);
		}

		if (sourceAssetRef.getAsset().getLanguage() == null) {
			throw new MessageException("translation3-error-no-source-language");
		}
		// A translation needs two different languages; the same language id on both sides is
		// rejected before any content is read.
		if (targetAssetRef.getAsset().getLanguage().equals(sourceAssetRef.getAsset().getLanguage())) {
			throw new MessageException("translation3-error-same-language");
		}

		// create source stories
		action.progressMessage(ApplicationSession.getSession().getLocalizedString("translation3-load-source"));
		// Source stories are the source's master storage items sorted by element index; their
		// position in the list pairs them with target stories of the same position.
		List<Story> sourceStories = createSourceStories(sourceAssetRef, action);

		// create the previous source asset
		int parentContentVersion = parentRel.getParentContentVersion();
		AssetRef prevSourceAssetRef = null;
		List<Story> prevSourceStories = null;
		// A negative parent content version means no earlier source was recorded, and the diff
		// steps are then skipped. If the load returns null, both previous-source values stay null
		// and the content types treat that the same way.
		if (parentContentVersion >= 0) {
			prevSourceAssetRef =
					LoadAssetsAction.loadAsset(action, new AssetCacheKey(parentRel.getParentAsset(), parentContentVersion));
			if (prevSourceAssetRef != null) {
				prevSourceStories = createSourceStories(prevSourceAssetRef, action);
			}
		}

		logger.info("Source asset: " + sourceAssetRef);
		logger.info("Previous source asset: " + prevSourceAssetRef);
		logger.info("Target asset: " + targetAssetRef);
		logger.info("Content target asset: " + contentTargetAssetRef);

		// create target stories
		List<Story> targetStories = createTargetStories(contentTargetAssetRef);

		// create language model
		CachedTables cachedTables = ApplicationSession.getSession().getCachedTablesEx();
		// Both languages need a translation memory locale; a language definition without one stops
		// the model with a message naming that language.
		LanguageDef targetLanguageDef = cachedTables.getEntry(LanguageDef.newPk(targetLanguageId));
		if (targetLanguageDef.getTmLocale() == null) {
			throw new MessageException("translation3-error-no-tm-locale", targetLanguageDef.getId());
		}
		TranslationLanguage targetLanguage = new TranslationLanguage(targetLanguageDef);

		LanguageDef sourceLanguageDef = cachedTables.getEntry(LanguageDef.newPk(sourceAssetRef.getAsset().getLanguage()));
		if (sourceLanguageDef.getTmLocale() == null) {
			throw new MessageException("translation3-error-no-tm-locale", sourceLanguageDef.getId());
		}
		TranslationLanguage sourceLanguage = new TranslationLanguage(sourceLanguageDef);

		// Bundles every loaded input so that each content type gets the same arguments; the
		// previous-source fields may be null.
		CreateModelParam param = new CreateModelParam(sourceAssetRef, prevSourceAssetRef, targetAssetRef,
				contentTargetAssetRef, sourceStories, prevSourceStories, targetStories, sourceLanguage, targetLanguage,
				domainAccess, readOnly, useTranslationMemory);
		Translation3Model model = contentType.createModel(param);
		// Stored on the model so that the static exportTargetContent can dispatch to the same
		// handler later.
		model.properties.put(PROP_CONTENT_TYPE, contentType);
		return model;
	}


	/**
	 * Immutable argument bundle passed from createModel to TranslationContentType.createModel; the
	 * fields ending in Opt may be null.
	 */
	private static class CreateModelParam {
		public final AssetRef sourceAssetRef;
		public final AssetRef prevSourceAssetRefOpt;
		public final AssetRef targetAssetRef;
		public final AssetRef contentTargetAssetRef; // could be version of parent rel
		public final List<Story> sourceStories;
		public final List<Story> prevSourceStoriesOpt;
		public final List<Story> targetStories;
		public final TranslationLanguage sourceLanguage;
		public final TranslationLanguage targetLanguage;
		public final DomainAccess domainAccess;
		public final boolean readOnly;
		public final boolean useTranslationMemory;

		/**
		 * @param sourceAssetRef
		 * @param prevSourceAssetRefOpt can be null
		 * @param targetAssetRef
		 * @param contentTargetAssetRef
		 * @param sourceStories
		 * @param prevSourceStoriesOpt can be null
		 * @param targetStories
		 * @param sourceLanguage
		 * @param targetLanguage
		 * @param domainAccess
		 * @param readOnly
		 * @param useTranslationMemory
		 */
		public CreateModelParam(AssetRef sourceAssetRef, AssetRef prevSourceAssetRefOpt,
				AssetRef targetAssetRef, AssetRef contentTargetAssetRef,
				List<Story> sourceStories, List<Story> prevSourceStoriesOpt,
				List<Story> targetStories,
				TranslationLanguage sourceLanguage, TranslationLanguage targetLanguage,
				DomainAccess domainAccess, boolean readOnly, boolean useTranslationMemory) {
			this.sourceAssetRef = sourceAssetRef;
			this.prevSourceAssetRefOpt = prevSourceAssetRefOpt;
			this.targetAssetRef = targetAssetRef;
			this.contentTargetAssetRef = contentTargetAssetRef;
			this.sourceStories = sourceStories;
			this.prevSourceStoriesOpt = prevSourceStoriesOpt;
			this.targetStories = targetStories;
			this.sourceLanguage = sourceLanguage;
			this.targetLanguage = targetLanguage;
			this.domainAccess = domainAccess;
			this.readOnly = readOnly;
			this.useTranslationMemory = useTranslationMemory;
		}

	}

	/**
	 * One implementation per supported mimetype. createModel builds the model, and
	 * exportTargetContent reads back whatever that createModel stored in the model's properties.
	 */
	private interface TranslationContentType {

		Translation3Model createModel(CreateModelParam param) throws Exception;

		/**
		 * Convert target content to file format and export it.
		 * @param model
		 * @param assetRef can be null
		 * @param exporter
		 */
		void exportTargetContent(Translation3Model model, AssetRef assetRef, TranslationContentExporter exporter)
				throws Exception;
	}

	/**
	 * Handling for XML content.
	 */
	private static class XMLContentType implements TranslationContentType {

		/**
		 * Shared singleton registered in typeMap; it keeps no per-model state, which lives in the
		 * model's properties instead.
		 */
		public static final XMLContentType instance = new XMLContentType();

		/**
		 * Target stories and source document infos are kept in the model because the XML export
		 * needs the element indexes and the source root element names.
		 */
		private static final Key<List<Story>> PROP_TARGET_STORIES = Key.create("target-stories");
		private static final Key<StructuredDocumentInfo[]> PROP_SOURCE_DOC_INFOS = Key.create("source-doc-infos");

		@Override
		public Translation3Model createModel(CreateModelParam param) throws Exception {
			// Each story is parsed into a content tree, with an edit definition that is null if no
			// input form template could be loaded.
			StructuredDocumentInfo[] sourceDocInfos = createStructuredDocumentInfos(param.sourceAssetRef, param.sourceStories);
			StructuredDocumentInfo[] prevSourceDocInfos = null;
			if (param.prevSourceAssetRefOpt != null && param.prevSourceStoriesOpt != null) {
				prevSourceDocInfos = createStructuredDocumentInfos(param.prevSourceAssetRefOpt, param.prevSourceStoriesOpt);
			}

			StructuredDocumentInfo[] targetDocInfos =
					createStructuredDocumentInfos(param.contentTargetAssetRef, param.targetStories);

			// Stories are paired by position, so the source and target story counts must match;
			// zero stories is rejected after that.
			if (sourceDocInfos.length != targetDocInfos.length) {
				throw new MessageException("translation3-error-differing-story-count", sourceDocInfos.length,
						targetDocInfos.length);
			}

			if (sourceDocInfos.length == 0) {
				throw new MessageException("translation3-error-no-stories-found");
			}

			AutoTranslatedContentHandler autoTranslatedContentHandler =
					Translation3Util.createAutoTranslatedContentHandler();
			AbbreviationsTable abbreviationsTable =
					Translation3Util.createAbbreviationsTable(param.sourceLanguage.languageKey, param.targetAssetRef);

			// Per-model environment shared by segmentation, diff, translation memory, terminology
			// and matching for all stories.
			TranslationEnvironment env = new TranslationEnvironment(TranslationEnvironment.ContentType.XML,
					param.sourceLanguage, param.targetLanguage,
					autoTranslatedContentHandler, abbreviationsTable, false, param.domainAccess,
					param.useTranslationMemory
					);

			List<TranslationStory> translationStories = MiscUtil.newArrayList();

			// Story i of the source is paired with story i of the target and, if present, story i
			// of the previous source.
			for (int i = 0; i < sourceDocInfos.length; i++) {
				ElementContentNode sourceContent = sourceDocInfos[i].content;
				StructureEditDef structureEditDef = sourceDocInfos[i].editDef;
				Nd<SegmentNodeInfo> sourceSegmentTree =
						new Segmentation(env).createSegments(sourceContent, structureEditDef, env.sourceLanguage);

				Nd<SegmentNodeInfo> prevSourceSegmentTree = null;
				// A previous source with fewer stories simply gets no diff for the extra stories.
				// Otherwise the source tree is replaced by the diff of the previous and the
				// current source, without style maps, since XML has none.
				if (prevSourceDocInfos != null && i < prevSourceDocInfos.length) {
					ElementContentNode prevSourceContent = prevSourceDocInfos[i].content;
					StructureEditDef structureEditDef2 = prevSourceDocInfos[i].editDef;
					prevSourceSegmentTree =
							new Segmentation(env).createSegments(prevSourceContent, structureEditDef2, env.sourceLanguage);

					sourceSegmentTree =
							new TranslationDiff(env).diff(prevSourceSegmentTree, sourceSegmentTree, null, null);

				}

				// For XML, matches are loaded whether or not useTranslationMemory is set; only the
				// choice of matcher below depends on that flag.
				new TranslationMemory(env).loadTMMatches(sourceSegmentTree, null);
				if (prevSourceSegmentTree != null) {
					new TranslationMemory(env).loadTMMatches(prevSourceSegmentTree, null);
				}
				new Terminology(env).loadTerminology(sourceSegmentTree);

				ElementContentNode targetContent = targetDocInfos[i].content;
				StructureEditDef structureEditDef2 = targetDocInfos[i].editDef;
				// The target is segmented with the target language, so that it can be aligned with
				// the source segments.
				Nd<SegmentNodeInfo> targetSegmentTree =
						new Segmentation(env).createSegments(targetContent, structureEditDef2, env.targetLanguage);

				SourceTargetMatcher sourceTargetMatcher = new SourceTargetMatcher(env);
				// With the translation memory, matchWithTargetMapping is used; without it, plain
				// match. Either result replaces the target tree.
				if (param.useTranslationMemory) {
					targetSegmentTree = sourceTargetMatcher.matchWithTargetMapping(sourceSegmentTree,
							prevSourceSegmentTree, targetSegmentTree, null, null);
				} else {
					targetSegmentTree = sourceTargetMatcher.match(sourceSegmentTree, prevSourceSegmentTree,
							targetSegmentTree, null, null);
				}

				Story targetStory = param.targetStories.get(i);
				int elementIdx = targetStory.elementIdx;
				// Story ids are 1-based position strings ("1", "2", ...), and the element index of
				// the target story records where the exported content goes. The rich-text
				// arguments are null for XML.
				TranslationStory story = new TranslationStory(String.valueOf(i + 1), elementIdx, sourceSegmentTree,
						targetSegmentTree, sourceDocInfos[i].editDef,
						null, null, null);
				translationStories.add(story);
			}

			Translation3Model model = new Translation3Model(param.sourceAssetRef, param.targetAssetRef,
					param.readOnly, env, translationStories);

			// add target stories and source document data to model
			// to be able to restore the XML
			model.properties.put(PROP_TARGET_STORIES, param.targetStories);
			model.properties.put(PROP_SOURCE_DOC_INFOS, sourceDocInfos);

			return model;
		}

		@Override
		public void exportTargetContent(Translation3Model model, AssetRef assetRef, TranslationContentExporter exporter)
				throws Exception {
			// Both properties are set only by XMLContentType.createModel, so a model from another
			// path fails these checks.
			List<Story> targetStories = model.properties.get(PROP_TARGET_STORIES);
			MiscUtil.checkNotNull(targetStories, "targetStories required");

			StructuredDocumentInfo[] sourceDocInfos = model.properties.get(PROP_SOURCE_DOC_INFOS);
			MiscUtil.checkNotNull(sourceDocInfos, "sourceDocInfos required");

			// Stories are matched to source doc infos and target stories by position, so the
			// counts must agree.
			if (sourceDocInfos.length != model.translationStories.size()) {
				throw new IllegalStateException("length of source doc infos does not match count of translation stories");
			}

			for (int i = 0; i < model.translationStories.size(); i++) {
				TranslationStory translationStory = model.translationStories.get(i);
				Story story = targetStories.get(i);

				// The edited target segment tree is rebuilt into a content tree under a new root
				// that takes only its element name from the source document's root; no root
				// attributes are passed here.
				ElementContentNode content = createContent(translationStory.targetSegmentTree,
						new ElementContentNode(sourceDocInfos[i].content.getElementName()));

				ElementTreeNode xml = Util.buildElementTree(content);

				// The element tree is written to memory as UTF-8; closing the writer flushes it
				// into the byte buffer before toByteArray is read.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Writer writer = new OutputStreamWriter(os, "UTF-8");
				xml.writeXml(writer, null, false);
				writer.close();

				// assetRef is passed through unchanged and may be null; the element index of the
				// target story tells the exporter which storage item the bytes are for.
				exporter.export(os.toByteArray(), assetRef, story.elementIdx);
			}
		}
	}

	/**
	 * Handling for InCopy contents. InCopy-ICML and INCX are handled mostly identical.
	 *
	 * This class implements handling for both. Changed behavior is handled by subclasses.
	 */
	private static abstract class InCopyContentType implements TranslationContentType {

		/**
		 * Source stories are kept because, while being read, each of them got its loaded document
		 * and rich text editor definition, which the export reuses.
		 */
		protected static final Key<List<Story>> PROP_SOURCE_STORIES = Key.create("source-stories");
		/** Applied languages are kept per model, since types are shared singletons. */
		private static final Key<String[]> PROP_APPLIED_LANGUAGES = Key.create("applied-languages");

		@Override
		public Translation3Model createModel(CreateModelParam param) throws Exception {
			ICMLReader.RichTextDocumentInfo[] sourceRichTextDocumentInfos =
					createRichTextDocumentInfos(param.sourceAssetRef, param.sourceStories);
			// Character replacements from the user preferences are applied here to the source
			// stories only; each map entry needs both a from and a to attribute, and the entries
			// are applied in the order found.
			AXml replaceChars = ApplicationSession.getSession().getUserPreferencesXml().find("translation3.replace-chars");
			if(replaceChars != null) {
				for (AXml map : replaceChars.findAll("map")) {
					String from = map.getAttr("from");
					String to = map.getAttr("to");
					if (from != null && to != null) {
						replaceCharsRichText(sourceRichTextDocumentInfos,from,to);
					}
				}
			}

			// The previous source and the target are read without the character replacements
			// applied to the source above.
			ICMLReader.RichTextDocumentInfo[] prevSourceRichTextDocumentInfos = null;
			if (param.prevSourceAssetRefOpt != null && param.prevSourceStoriesOpt != null) {
				prevSourceRichTextDocumentInfos =
						createRichTextDocumentInfos(param.prevSourceAssetRefOpt, param.prevSourceStoriesOpt);
			}

			ICMLReader.RichTextDocumentInfo[] targetRichTextDocumentInfos =
					createRichTextDocumentInfos(param.contentTargetAssetRef, param.targetStories);

			if (sourceRichTextDocumentInfos.length != targetRichTextDocumentInfos.length) {
				throw new MessageException("translation3-error-differing-story-count",
						sourceRichTextDocumentInfos.length, targetRichTextDocumentInfos.length);
			}

			if (sourceRichTextDocumentInfos.length == 0) {
				throw new MessageException("translation3-error-no-stories-found");
			}

			AutoTranslatedContentHandler autoTranslatedContentHandler =
					Translation3Util.createAutoTranslatedContentHandler();
			AbbreviationsTable abbreviationsTable =
					Translation3Util.createAbbreviationsTable(param.sourceLanguage.languageKey, param.targetAssetRef);

			TranslationEnvironment env = new TranslationEnvironment(
					TranslationEnvironment.ContentType.ICML, param.sourceLanguage,
					param.targetLanguage, autoTranslatedContentHandler, abbreviationsTable, false, param.domainAccess,
					param.useTranslationMemory);

			List<TranslationStory> translationStories = MiscUtil.newArrayList();

			// Holds the applied language of each target story, by position, for use on export.
			String[] appliedLanguages = new String[sourceRichTextDocumentInfos.length];

			for (int i = 0; i < sourceRichTextDocumentInfos.length; i++) {
				ElementContentNode sourceContent = sourceRichTextDocumentInfos[i].content;
				StructureEditDef structureEditDef = sourceRichTextDocumentInfos[i].structureEditDef;
				// generate the elements and sub-elements from the xml
				Nd<SegmentNodeInfo> sourceSegmentTree =
						new Segmentation(env).createSegments(sourceContent, structureEditDef, env.sourceLanguage);

				Nd<SegmentNodeInfo> prevSourceSegmentTree = null;
				// The diff also gets the current source's paragraph and character style maps,
				// unlike the XML path.
				if (prevSourceRichTextDocumentInfos != null && i < prevSourceRichTextDocumentInfos.length) {
					ElementContentNode prevSourceContent = prevSourceRichTextDocumentInfos[i].content;
					StructureEditDef structureEditDef2 = prevSourceRichTextDocumentInfos[i].structureEditDef;
					prevSourceSegmentTree =
							new Segmentation(env).createSegments(prevSourceContent, structureEditDef2, env.sourceLanguage);

					sourceSegmentTree = new TranslationDiff(env).diff(prevSourceSegmentTree, sourceSegmentTree,
							sourceRichTextDocumentInfos[i].paragraphStyleMap,
							sourceRichTextDocumentInfos[i].characterStyleMap);
				}

				Map<String, Style> sourceParagraphStyleMap = sourceRichTextDocumentInfos[i].paragraphStyleMap;
				Map<String, Style> sourceCharacterStyleMap = sourceRichTextDocumentInfos[i].characterStyleMap;

				// load TM matches and terminology only if the translation memory is used
				if (param.useTranslationMemory) {
					// The translation memory matches and the terminology are loaded here only when
					// the translation memory is in use; the XML path always loads them.
					new TranslationMemory(env).loadTMMatches(sourceSegmentTree, sourceCharacterStyleMap);
					if (prevSourceSegmentTree != null) {
						new TranslationMemory(env).loadTMMatches(prevSourceSegmentTree, sourceCharacterStyleMap);
					}
					new Terminology(env).loadTerminology(sourceSegmentTree);
				}

				// create target segment tree

				ElementContentNode targetContent = targetRichTextDocumentInfos[i].content;
				StructureEditDef structureEditDef2 = targetRichTextDocumentInfos[i].structureEditDef;
				// The applied language is read from the target, not the source, so that the export
				// can write it back unchanged.
				appliedLanguages[i] = targetRichTextDocumentInfos[i].richTextEditorDef.getAppliedLanguage();

				// generate the elements and sub-elements from the xml
				Nd<SegmentNodeInfo> targetSegmentTree =
						new Segmentation(env).createSegments(targetContent, structureEditDef2, env.targetLanguage);

				SourceTargetMatcher sourceTargetMatcher = new SourceTargetMatcher(env);
				// Both matchers get the source style maps; with the translation memory,
				// matchWithTargetMapping is used.
				if (param.useTranslationMemory) {
					targetSegmentTree = sourceTargetMatcher.matchWithTargetMapping(sourceSegmentTree,
							prevSourceSegmentTree, targetSegmentTree, sourceParagraphStyleMap, sourceCharacterStyleMap);
				} else {
					targetSegmentTree = sourceTargetMatcher.match(sourceSegmentTree, prevSourceSegmentTree,
							targetSegmentTree, sourceParagraphStyleMap, sourceCharacterStyleMap);
				}

				Story targetStory = param.targetStories.get(i);
				int elementIdx = targetStory.elementIdx;
				// Unlike XML, the story keeps the source rich text editor definition and style
				// maps alongside the segment trees.
				TranslationStory story = new TranslationStory(String.valueOf(i + 1), elementIdx, sourceSegmentTree,
						targetSegmentTree, sourceRichTextDocumentInfos[i].structureEditDef,
						sourceRichTextDocumentInfos[i].richTextEditorDef, sourceParagraphStyleMap,
						sourceCharacterStyleMap);
				translationStories.add(story);
			}

			Translation3Model model = new Translation3Model(param.sourceAssetRef, param.targetAssetRef,
					param.readOnly, env, translationStories);

			// add source stories to model
			// to be able to restore the editor definition
			model.properties.put(PROP_SOURCE_STORIES, param.sourceStories);
			// Stored per model rather than in the shared singleton, so that models built one after
			// another keep their own languages.
			model.properties.put(PROP_APPLIED_LANGUAGES, appliedLanguages);

			return model;
		}

		/**
		 * Applies one from/to pair to the content tree of every given document info.
		 */
		private void replaceCharsRichText(ICMLReader.RichTextDocumentInfo[] sourceRichTextDocumentInfos,String from, String to) {
			for(ICMLReader.RichTextDocumentInfo rtdi : sourceRichTextDocumentInfos) {
				replaceCharsRichText(rtdi.content, from,to);
			}
		}

		/**
		 * Depth first: the node's own rich text is replaced before its children are visited.
		 */
		private void replaceCharsRichText(ElementContentNode content, String from, String to) {
			content.replaceCharacterInContentRichText(from,to);
			for (ElementContentNode child : content.getChildren()) {
				replaceCharsRichText(child, from,to);
			}
		}

		@Override
		public void exportTargetContent(Translation3Model model, AssetRef assetRef, TranslationContentExporter exporter)
				throws Exception {
			// Set only by InCopyContentType.createModel; the export needs the source stories and
			// the applied languages that this method stored.
			List<Story> sourceStories = model.properties.get(PROP_SOURCE_STORIES);
			MiscUtil.checkNotNull(sourceStories, "sourceStories required");
			String[] appliedLanguages = model.properties.get(PROP_APPLIED_LANGUAGES);
			MiscUtil.checkNotNull(appliedLanguages, "appliedLanguages required");

			for (int i = 0; i < model.translationStories.size(); i++) {
				TranslationStory translationStory = model.translationStories.get(i);
				// Each source story already carries the document and rich text editor definition
				// that createRichTextDocumentInfos attached to it while the model was built.
				Story story = sourceStories.get(i);

				// A new exporter is created for each story.
				ICMLExport e = new ICMLExport(true);
				ElementContentNode content =
						createContent(translationStory.targetSegmentTree, new ElementContentNode());
				RichTextEditorDef rted = story.richTextDocumentInfoOpt.richTextEditorDef;
				// The source document and editor definition give the structure, the rebuilt target
				// content gives the text, and the applied language is the one read from target
				// story i.
				ElementTreeNode doc = e.exportDocument(story.documentOpt, content, rted, appliedLanguages[i]);

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Writer writer = new OutputStreamWriter(os, "UTF-8");
				// Written to memory as UTF-8; the writer is closed so that its buffered bytes
				// reach the stream before they are read.
				doc.writeXml(writer, true, null, false);
				writer.close();

				byte[] icmlDoc = os.toByteArray();

				// The ICML bytes are passed through convertDocument, so the subclass decides the
				// final format before the exporter receives them.
				exporter.export(convertDocument(icmlDoc), assetRef, story.elementIdx);
			}
		}

		/**
		 * @param assetRef
		 * @param stories
		 * @return array of rich text document info objects for all stories.
		 * @throws Exception
		 */
		protected abstract ICMLReader.RichTextDocumentInfo[] createRichTextDocumentInfos(AssetRef assetRef,
				List<ContentTranslationUtil.Story> stories)
				throws Exception;

		/**
		 * Convert target document to output format
		 * @param doc document in ICML format
		 * @return
		 */
		protected abstract byte[] convertDocument(byte[] doc) throws Exception;
	}

	/**
	 * ICML is both the read and the export format, so stories are read directly and
	 * convertDocument returns the bytes as they are.
	 */
	private static class ICMLContentType extends InCopyContentType {

		public static final ICMLContentType instance = new ICMLContentType();

		@Override
		protected ICMLReader.RichTextDocumentInfo[] createRichTextDocumentInfos(AssetRef assetRef, List<Story> stories)
				throws Exception {
			return createICMLRichTextDocumentInfos(assetRef, stories);
		}

		@Override
		protected byte[] convertDocument(byte[] doc) throws Exception {
			return doc;
		}
	}

	/**
	 * INCX content is converted to ICML on the server for reading and converted back to INCX on
	 * export.
	 */
	private static class INCXContentType extends InCopyContentType {

		public static final INCXContentType instance = new INCXContentType();

		@Override
		protected ICMLReader.RichTextDocumentInfo[] createRichTextDocumentInfos(AssetRef assetRef, List<Story> stories)
				throws Exception {
			return createINCXRichTextDocumentInfos(assetRef, stories);
		}

		/**
		 * Uploads the ICML bytes, has the server convert them to INCX, and reads the converted
		 * stream fully into memory.
		 */
		@Override
		protected byte[] convertDocument(byte[] doc) throws Exception {
			ApplicationSession appSession = ApplicationSession.getSession();

			// The upload locator is made for the ICML mimetype in the session's domain, and the
			// whole byte array is uploaded from offset 0.
			RMIClientConnection rmiConnection = appSession.getRMIConnection();

			// create file locator for upload of ICML File to be converted
			FileLocator targetFileLocator =
					rmiConnection.createFileLocatorForUpload(appSession.getDomainAccess(), "application/vnd.adobe.incopy-icml");

			// upload icml file to convert
			rmiConnection.putInputStream(new ByteArrayInputStream(doc), targetFileLocator, 0, doc.length, null);

			// The server command reads the uploaded file through the locator's file system name
			// and relative URL.
			InputStream is = convertICML2INCX(targetFileLocator);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Copies the stream in 32768-byte chunks; -1 is passed as the length argument.
			MiscUtil.copyStream(is, os ,32768, -1L,null);
			return os.toByteArray();
		}
	}

	/**
	 * Create the export data.
	 * @param model
	 * @param assetRef can be null
	 * @param exporter
	 * @throws Exception
	 */
	public static void exportTargetContent(Translation3Model model, AssetRef assetRef,
			TranslationContentExporter exporter) throws Exception {
		// Same thread rule as createModel: the INCX export runs remote conversions.
		CSSwingUtilities.checkNotOnEDTEx();

		// The model must come from createModel, which set this property; otherwise the null check
		// stops the export.
		TranslationContentType contentType = model.properties.get(PROP_CONTENT_TYPE);
		MiscUtil.checkNotNull(contentType, "content type property not set");

		contentType.exportTargetContent(model, assetRef, exporter);
	}

	/**
	 * A story is one master storage item, identified by its element index. The two Opt fields are
	 * filled only by the InCopy readers and stay null for XML.
	 */
	private static class Story {
		public final int elementIdx;

		public ICMLReader.RichTextDocumentInfo richTextDocumentInfoOpt;
		public ElementTreeNode documentOpt;

		/**
		 * Create new story info.
		 * @param elementIdx
		 */
		public Story(int elementIdx) {
			this.elementIdx = elementIdx;
		}

	}

	/**
	 * Reads the element index of every master storage item of the given asset and sorts them
	 * ascending, so that list position pairs each target story with a source story.
	 */
	private static List<Story> createTargetStories(AssetRef assetRef) {
		List<Story> targetStories = MiscUtil.newArrayList();

		for (StorageItem storageItem : assetRef.getAsset().struct().getStorageItemIter("master")) {
			targetStories.add(new Story(storageItem.getElementIdx()));
		}

		// Orders by element index ascending; for example, indexes 2, 0, 1 become 0, 1, 2.
		Collections.sort(targetStories, new Comparator<Story>() {
			@Override
			public int compare(Story o1, Story o2) {
				return Double.compare(o1.elementIdx, o2.elementIdx);
			}
		});

		return targetStories;
	}

	/**
	 * Same construction and order as for target stories. It is used for both the current and the
	 * previous source, so all three lists line up by position.
	 */
	private static List<Story> createSourceStories(AssetRef assetRef, Action action) {
		List<Story> sourceStories = MiscUtil.newArrayList();

		for (StorageItem storageItem : assetRef.getAsset().struct().getStorageItemIter("master")) {
			sourceStories.add(new Story(storageItem.getElementIdx()));
		}

		Collections.sort(sourceStories, new Comparator<Story>() {
			@Override
			public int compare(Story o1, Story o2) {
				return Double.compare(o1.elementIdx, o2.elementIdx);
			}
		});

		return sourceStories;
	}

	/**
	 * Reads each story's master storage as ICML and attaches the loaded document and its rich text
	 * info to the story, which is the state the export later relies on.
	 */
	private static ICMLReader.RichTextDocumentInfo[] createICMLRichTextDocumentInfos(AssetRef assetRef, List<ContentTranslationUtil.Story> stories)
			throws Exception {
		ICMLReader.RichTextDocumentInfo[] result = new ICMLReader.RichTextDocumentInfo[stories.size()];

		for (int i = 0; i < result.length; i++) {
			Story story = stories.get(i);

			ICMLReader r = new ICMLReader(null);
			// Change tracking is left enabled for ICML; the INCX reader below disables it.
			r.setChangeTrackingDisabled(false);

			// read XML
			InputStream is = createInputStreamForMasterStorage(assetRef, story.elementIdx);
			ElementTreeNode document = r.loadDocument(new InputSource(is));
			// Only the first rich text document info of each story document is used.
			result[i] = r.createRichTextDocumentInfos()[0];
			stories.get(i).documentOpt = document;
			stories.get(i).richTextDocumentInfoOpt = result[i];
		}

		return result;
	}

	/**
	 * Same as the ICML reader, except that the input is first converted from INCX to ICML on the
	 * server and change tracking is disabled.
	 */
	private static ICMLReader.RichTextDocumentInfo[] createINCXRichTextDocumentInfos(AssetRef assetRef, List<ContentTranslationUtil.Story> stories)
			throws Exception {
		ICMLReader.RichTextDocumentInfo[] result = new ICMLReader.RichTextDocumentInfo[stories.size()];

		for (int i = 0; i < result.length; i++) {
			Story story = stories.get(i);

			ICMLReader r = new ICMLReader(null);
			r.setChangeTrackingDisabled(true);

			// read XML
			InputStream is = createInputStreamForINCXStorage(assetRef, story.elementIdx);
			ElementTreeNode document = r.loadDocument(new InputSource(is));
			result[i] = r.createRichTextDocumentInfos()[0];
			stories.get(i).documentOpt = document;
			stories.get(i).richTextDocumentInfoOpt = result[i];
		}

		return result;
	}

	/**
	 * One structured document info per story, in the order of the story list.
	 */
	private static StructuredDocumentInfo[] createStructuredDocumentInfos(AssetRef assetRef, List<Story> stories)
			throws Exception {
		StructuredDocumentInfo[] result = new StructuredDocumentInfo[stories.size()];

		for (int i = 0; i < result.length; i++) {
			Story story = stories.get(i);
			result[i] = createStructuredDocumentInfo(assetRef, story.elementIdx);
		}

		return result;
	}

	/**
	 * Parses one master storage item as XML, applies the preference character replacements, and
	 * tries to attach an edit definition from the input form template.
	 */
	private static StructuredDocumentInfo createStructuredDocumentInfo(AssetRef assetRef, int elementIdx)
			throws Exception {
		ApplicationSession appSession = ApplicationSession.getSession();
		// Looks up the template asset for "is-input-form"; a null result means the edit definition
		// stays null.
		AssetRef inputFormAssetRef =
				ContentEditorUtil.loadStructureTemplateAsset(assetRef, "is-input-form",
						false, logger);

		// create a content object from the XML
		InputStream in = createInputStreamForMasterStorage(assetRef, elementIdx);
		InputSource inputSource = new InputSource(in);
		XMLElementContentProvider contentProvider = new XMLElementContentProvider(inputSource);
		// The root node is created with the root name and attributes, then provideContent fills in
		// the rest of the tree.
		ElementContentNode content = new ElementContentNode(contentProvider.getRootElementName(),
				contentProvider.getRootAttributes());
		contentProvider.provideContent(content);
		// Unlike the InCopy path, this runs for the source, previous source and target XML alike,
		// since all three are read through here.
		AXml replaceChars = appSession.getUserPreferencesXml().find("translation3.replace-chars");
		if(replaceChars != null) {
			for (AXml map : replaceChars.findAll("map")) {
				String from = map.getAttr("from");
				String to = map.getAttr("to");
				if (from != null && to != null) {
					replaceCharsPlainText(content, from, to);
				}
			}
		}
		Template template = null;
		// load template from the input form asset, if defined
		String rootElementName = contentProvider.getRootElementName();
		// Template loading warnings are logged with their detail, if there is one, instead of
		// being shown.
		Handler<DetailedMessage> messageHandler = new Handler<DetailedMessage>() {
			@Override
			public void handle(DetailedMessage object) {
				logger.warning(object.message);
				if (object.detailOpt != null) {
					logger.warning(object.detailOpt);
				}
			}
		};
		// The template is looked up by the document's root element name; any Throwable leaves the
		// template null, so a broken template never stops the model from being built.
		if (inputFormAssetRef != null) {
			// errors while loading the template are only logged
			try {
				template = ContentEditorUtil.loadStructureTemplate(appSession, inputFormAssetRef, null, rootElementName,
						messageHandler, true);
			} catch (Throwable t) {	// we catch even invalid argument errors (runtime exceptions)
				logger.warning("XML-Template was not a valid template. "+inputFormAssetRef);
			}
		}

		return new StructuredDocumentInfo(template != null ? template.createEditDef() : null, content);
	}

	/**
	 * Depth first: the node's own plain text is replaced, then each child's.
	 */
	private static void replaceCharsPlainText(ElementContentNode content, String from, String to) {
		content.replaceCharacterInContentPlainText(from,to);
		for (ElementContentNode child : content.getChildren()) {
			replaceCharsPlainText(child,from,to);
		}
	}

	/**
	 * Must be handled according to storage location: local file OR file system entry
	 *
	 * @param assetRef
	 * @param elementIdx
	 * @return
	 * @throws Exception
	 */
	private static InputStream createInputStreamForMasterStorage(AssetRef assetRef, int elementIdx)
			throws Exception {
		// This lookup uses getStorageItemEx, where the INCX path uses getStorageItem.
		StorageItem storageItem = assetRef.struct().getStorageItemEx("master", elementIdx);
		// A local file is read directly; otherwise the content is downloaded through the file
		// system name and relative path over the RMI connection.
		if (storageItem.getLocalFile() != null) {
			return new FileInputStream(storageItem.getLocalFile());
		} else {
			String fsName = storageItem.getFilesysName();
			String relPath = storageItem.getRelpath();
			ApplicationSession appSession = ApplicationSession.getSession();
			FileLocator fileLocator =
					appSession.getRMIConnection().createFileLocatorForDownload(fsName, relPath);

			InputStream in = (InputStream)appSession.getRMIConnection().getResource(fileLocator).getContent();
			return in;
		}
	}

	/**
	 * Rebuilds editable content from a segment tree by appending to parent, and returns parent.
	 * Element nodes become new elements with a new map built from their attributes and are filled
	 * recursively; a segment adds its raw content's children directly to the current parent; any
	 * other node kind throws UnhandledException.
	 */
	private static ElementContentNode createContent(Nd<SegmentNodeInfo> nd, ElementContentNode parent) {

		for (Nd<SegmentNodeInfo> childNd : nd.getChildren()) {
			if (childNd.getInfo().isElementNode()) {
				ElementNodeInfo elementNodeInfo = childNd.getInfo().elementNodeInfo;
				ElementContentNode child = new ElementContentNode(
						elementNodeInfo.elementName, new HashMap<String, String>(elementNodeInfo.attributes));
				createContent(childNd, child);
				parent.appendChild(child);
			} else if (childNd.getInfo().isSegment()) {
				Segment segment = childNd.getInfo().segment;
				// The result of copyTree for each child is appended, not the raw content child
				// itself.
				for (ElementContentNode n : segment.rawContent.getChildren()) {
					parent.appendChild(n.copyTree());
				}
			} else {
				throw new UnhandledException(childNd.getInfo());
			}
		}

		return parent;
	}

	/**
	 * Pairs a parsed XML story with its edit definition, which is null when no template was
	 * loaded.
	 */
	private static class StructuredDocumentInfo {

		public final StructureEditDef editDef;
		public final ElementContentNode content;

		/**
		 * Create new structured document info.
		 *
		 * @param editDef
		 * @param content
		 */
		public StructuredDocumentInfo(StructureEditDef editDef, ElementContentNode content) {
			this.editDef = editDef;
			this.content = content;
		}
	}

	/**
	 * The INCX master storage is not read directly; the server converts it to ICML and the
	 * converted stream is returned.
	 */
	private static InputStream createInputStreamForINCXStorage(AssetRef assetRef, int elementIdx)
			throws Exception {
		StorageItem storageItem = assetRef.struct().getStorageItem("master", elementIdx);
		return convert(storageItem.getFilesysName(), storageItem.getRelpath(), "content_convert.convert-incx2icml");
	}

	/**
	 * Reverse direction of the above: an uploaded ICML file is converted to INCX.
	 */
	private static InputStream convertICML2INCX(FileLocator icmlFileLocator) throws Exception {
		return convert(icmlFileLocator.getFsName(), icmlFileLocator.getRelURL(), "content_convert.convert-icml2incx");
	}

	/**
	 * Runs a named server conversion command: the source location goes in the data slot, the
	 * command runs, the result location is read, the result is downloaded to a temporary file, and
	 * a final step is run before the temporary file is opened.
	 */
	private static InputStream convert(String sourceFsName, String sourceRelUrl, String cmdName)
			throws Exception {
		ApplicationSession appSession = ApplicationSession.getSession();
		RMIClientCommand rmiCommand = null;
		AXml dataXml = null;
		try {
			// create command and set source location
			rmiCommand = appSession.createRmiCommand(cmdName);
			// The data slot XML is fetched, the source location parameters are added, and it is
			// written back before execution.
			AXml cmdXml = rmiCommand.getDataSlotXml("");
			cmdXml.put("param@source-fsname", sourceFsName);
			cmdXml.put("param@source-relurl", sourceRelUrl);
			rmiCommand.setDataSlotXml("", cmdXml);

			rmiCommand.executeSync();

			dataXml = rmiCommand.getDataSlotXml("");
			// A command without result data fails here; getEx then requires both result
			// parameters.
			if (dataXml == null) {
				throw new Exception("Content conversion: no result");
			}

			// result location of converted content for download
			String fsName = dataXml.getEx("param@result-fsname");
			String relUrl = dataXml.getEx("param@result-relurl");

			RMIClientConnection connection = appSession.getRMIConnection();

			// download converted content to temporary file and create input stream
			FileLocator fileLocator =
					connection.createFileLocatorForDownload(fsName, relUrl);
			// The result goes to a temporary file rather than being streamed, so it can be read
			// after the command finishes.
			FileBase tmpFile = ClientFileFactory.getInstance().createTempFile("content", ".xml", null);
			connection.getFileEx(fileLocator, tmpFile, -1L, null);

			// finish the command
			rmiCommand.executeNextSync(2);

			// The returned stream reads the temporary file and is not closed here. Release in the
			// finally block runs on both success and failure, once a command was created.
			return new FileInputStream(tmpFile);
		} finally {
			if (rmiCommand != null) {
				rmiCommand.release();
			}
		}
	}

	/**
	 * Counts case-insensitive matches of term in text that TerminologyUtil.isTermOccurrence
	 * accepts. Example: text "Foo food", term "foo" finds candidates at 0 and 4, and the index
	 * advances by 3 after each; the count is how many of those two candidates are accepted.
	 */
	public static int countTermOccurrences(String text, String term) {
        text = text.toLowerCase();
        term = term.toLowerCase();

        // Matches do not overlap: after each candidate the search moves on by the term length, or
        // by 1 for an empty term.
        int wordLength = term.length();
        int index = 0;
        int count = 0;
        // An empty text ends at once with a count of 0.
        while (index < text.length()) {
            int nextIndex = text.indexOf(term, index);
            if (nextIndex >= 0) {
                // A raw substring match counts only if TerminologyUtil accepts it at that
                // position; rejected candidates still advance the index.
                if (TerminologyUtil.isTermOccurrence(text, term, nextIndex)) {
                	count++;
                }
                // always advance, an empty term would otherwise loop forever
                index = nextIndex + Math.max(wordLength, 1);
            } else {
                // No further match exists, so the index is moved to the end to leave the loop.
                index = text.length();
            }
        }
        return count;
    }
}
