/*
 * Builds an editable translation view of an asset's string features and writes the translated text
 * back into the asset. createTranslationStories walks the asset's feature tree with handleFeature
 * and builds parallel source and target trees of "$group$" elements. The attributes on those
 * elements (feature id, leaf flag, sid) let updateAsset later find the matching features. Both
 * trees are segmented against the plain structure definition, enriched with translation memory and
 * terminology, aligned, and wrapped in one story. updateAsset walks an edited segment tree back
 * down the asset, joins the segment text of each leaf group and stores it in a target-language
 * feature created on demand.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.richtexteditor.PlaceholderCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.misc.Nd;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;

public class MetadataTranslationUtilHierarchical {
	
	/**
	 * Attribute holding the feature id on every group built by handleFeature; isFeatureNode
	 * requires it, so groups without it are passed through as plain structure on update.
	 */
	private static final String ATTR_NAME_FEATURE_ID = "asset-feature-id";
	// marks string features that carry a value to be localized
	private static final String ATTR_IS_LOCALIZED = "is-leaf";
	/**
	 * Set only on groups whose feature is not in the source language; updateAssetSub uses it
	 * together with the feature id to step into the matching child feature.
	 */
	private static final String ATTR_ASSET_FEATURE_SID = "asset-feature-sid";

	/**
	 * The content type is PLAIN, which fits the plain structure definition used for segmentation;
	 * the abbreviation table is built for the source language and this asset.
	 */
	public static TranslationEnvironment createTranslationEnvironment(AssetRef assetRef, TranslationLanguage sourceLanguage, TranslationLanguage targetLanguage,
			DomainAccess domainAccess, AutoTranslatedContentHandler autoTranslatedContentHandler) {

		TranslationEnvironment env = new TranslationEnvironment(TranslationEnvironment.ContentType.PLAIN, sourceLanguage, targetLanguage, 
				autoTranslatedContentHandler,
				Translation3Util.createAbbreviationsTable(sourceLanguage.languageKey, assetRef), true, domainAccess, true);
		return env;
	}
	
	/**
	 * Dummy StructureEditDef for plain text without markup (tags) and known structure (entities).
	 */
	public static StructureEditDef createPlainStructureEditDef() {
		// Only "root" and "$placeholder$" are declared element names, "root" accepts only #PCDATA,
		// and every option lookup returns the caller's default.
		return new StructureEditDef() {

			@Override
			public boolean isSegmentSeparator(String elementName) {
				return false;
			}

			@Override
			public boolean isInternalElementName(String elementName) {
				// Three names count as internal, though only "$placeholder$" of them appears in
				// getElementNames.
				return "$table$".equals(elementName) || "$textframe$".equals(elementName) || "$placeholder$".equals(elementName);
			}

			@Override
			public ElementContentProvider getTemplateContent() {
				return null;
			}

			// Style sheet without styling: every property lookup returns the passed default and
			// attribute lookups return null.
			private final StyleSheet styleSheet = new StyleSheet() {
				@Override
				public <T> T getProperty(String tagPath, Key<T> key, T dflt) {
					return dflt; 
				}

				@Override
				public AttributeSet getAttributes(String tagPath) {
					return null;
				}
				
			};
			
			@Override
			public StyleSheet getStyleSheet() {
				return styleSheet;
			}

			// Empty snippet map, created once per definition instance and returned on each call.
			private final Map<String, Snippet> snippetMap = MiscUtil.newHashMap();
			
			@Override
			public Map<String, Snippet> getSnippetMap() {
				return snippetMap;
			}

			@Override
			public String getRootElementName() {
				return "root";
			}

			@Override
			public <T> T getOption(Key<T> key, T dflt) {
				return dflt; 
			}

			@Override
			public String getMimeType() {
				return "text/xml";
			}

			@Override
			public List<ImportDef> getImportDefs() {
				return null;
			}

			String[] elementNames = new String[] { "root", "$placeholder$" };
			
			@Override
			public String[] getElementNames() {
				return elementNames;
			}

			@Override
			public ElementTreeNode getDataFilter(String key) {
				return null;
			}

			@Override
			public DTDRef getDTDRef() {
				return null;
			}

			@Override
			public ElementTreeNode getCustomContentHandlerConfigItem(String elementName) {
				return null;
			}

			// One placeholder handler per definition, so getCustomContentHandler and
			// getCustomContentHandlers hand out the same instance.
			private final PlaceholderCustomContentHandler placeholderCustomContentHandler = new PlaceholderCustomContentHandler();
			
			@Override
			public CustomContentHandler getCustomContentHandler(String elementName) {
				if ("$placeholder$".equals(elementName)) {
					return placeholderCustomContentHandler;
				}
				return null;
			}

			@Override
			public Iterable<CustomContentHandler> getCustomContentHandlers() {
				return Collections.<CustomContentHandler>singletonList(placeholderCustomContentHandler);
			}

			@Override
			public String getContentSpecDescr(String elementName) {
				return "#PCDATA";
			}

			// Built once per definition; only "root" gets this matcher, every other name gets null
			// from getContentSpec.
			private final RegExpMatcher.Matcher rootElementMatcher = RegExpMatcher.createMatcher(RegExpMatcher.getTokenRegExp("#PCDATA", true));
			
			@Override
			public RegExpMatcher.Matcher getContentSpec(String elementName) {
				if ("root".equals(elementName)) {
					return rootElementMatcher;
				}
				return null;
			}

			@Override
			public StructureEditDef.AttributeDef[] getAttributeDefs(String elementName) {
				return null;
			}

			// The same one-element set is returned for every element name.
			private final Set<Object> allowableTokens = Collections.<Object>singleton("#PCDATA");
			
			@Override
			public Set<Object> getAllowableTokens(String elementName) {
				return allowableTokens;
			}

			@Override
			public StructureEditDef.AddRemoveTagActionDef[] getAddRemoveTagActionDefs() {
				return null;
			}
			
		};
	}

	/**
	 * The order of steps matters: segmentation needs the finished content trees, and translation
	 * memory and terminology load from the source segments before matching. The matcher returns a
	 * new target tree, which replaces the segmented one in the story. Always returns a list with
	 * exactly one story.
	 */
	public static List<TranslationStory> createTranslationStories(AssetRef assetRef, TranslationEnvironment env) throws Exception {
		
		// Root nodes without an element name; each top-level feature that yields content appends
		// one "$group$" to each of them.
		ElementContentNode sourceContent = new ElementContentNode();
		ElementContentNode targetContent = new ElementContentNode();
		
		Asset asset = assetRef.getAsset();
		for (AssetFeature af : asset.getAll(AssetFeature.class)) {
			handleFeature(af, sourceContent, targetContent, env);
		}
		
		Segmentation segmentation = new Segmentation(env);
		StructureEditDef plainStructureEditDef = createPlainStructureEditDef();
		Nd<SegmentNodeInfo> sourceSegmentTree = segmentation.createSegments(sourceContent, plainStructureEditDef, env.sourceLanguage);
		Nd<SegmentNodeInfo> targetSegmentTree = segmentation.createSegments(targetContent, plainStructureEditDef, env.targetLanguage);
		TranslationMemory translationMemory = new TranslationMemory(env);
		translationMemory.loadTMMatches(sourceSegmentTree, null);
		Terminology terminology = new Terminology(env);
		terminology.loadTerminology(sourceSegmentTree);
		
		// match the source and target segment elements
		targetSegmentTree = new SourceTargetMatcher(env).match(sourceSegmentTree, targetSegmentTree, null, null);
		
		TranslationStory translationStory = new TranslationStory("Localized features", -1, sourceSegmentTree, targetSegmentTree, plainStructureEditDef, null, null, null);

		return Collections.singletonList(translationStory);
	}


	/**
	 * Recursively adds one group pair per feature that has something to translate and returns
	 * whether it did. A feature in the source language always adds its group; if its value type is
	 * STRING, the group also gets the leaf flag and a header group with the source text and its
	 * target-language sibling's text. A feature in any other language shows nothing itself: its
	 * children are visited, and its group is added only if some child added one. For example, a
	 * group feature in another language whose child "Title" is a source-language string yields an
	 * outer group carrying a sid, with a leaf group inside it.
	 */
	private static boolean handleFeature(AssetFeature af, ElementContentNode sourceContent, ElementContentNode targetContent, TranslationEnvironment env) {
		CachedTables cachedTables = ApplicationSession.getSession().getCachedTablesEx();
		Asset asset = af.getAssetDTO();

		boolean doAdd = false;
		String featureId = af.getFeature();

		// Subgroup element
		ElementContentNode sourceChildContent = new ElementContentNode("$group$");
		ElementContentNode targetChildContent = new ElementContentNode("$group$");
		sourceChildContent.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);
		targetChildContent.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);

		// FIXME hm, follow children if language is 'ROOT' (meaning any/no language)?
		if (env.sourceLanguage.languageKey.equals(af.getLanguage())) {
			doAdd = true;
			Feature feature = cachedTables.getEntry(Feature.newPk(featureId));
			if (feature.getValueType() == FeatureBase.FeatureValueType.STRING) {
				// Leaf element
				sourceChildContent.getAttributes().put(ATTR_IS_LOCALIZED, "true");
				targetChildContent.getAttributes().put(ATTR_IS_LOCALIZED, "true");
				
				// Path of feature names from the outermost feature down to this one, e.g.
				// "Product/Title"; the header becomes "Product/Title:".
				String title = MiscUtil.join(hierarchicalFeatureName(af, cachedTables), "/");
				String sourceValue = MiscUtil.dflt(af.getValueString(), "");
				// The value of the feature with the same id and the target language under the same
				// parent, or "" when there is none.
				String targetValue = MiscUtil.dflt(getSiblingTargetValue(af, asset, env), "");
				
	            ApplicationSession appSession = ApplicationSession.getSession();
	            // Each "map" entry that has both "from" and "to" is applied in document order to
	            // both values with replaceAll, so "from" is a regular expression and "to" a
	            // replacement string in which "$" and "\" are special. Entries missing either
	            // attribute are skipped.
	            AXml replaceChars = appSession.getUserPreferencesXml().find("translation3.replace-chars");
	            if (replaceChars != null) {
	            	for (AXml map : replaceChars.findAll("map")) {
	            		String from = map.getAttr("from");
	            		String to = map.getAttr("to");
	            		if (from != null && to != null) {
		            		sourceValue = sourceValue.replaceAll(from, to);
		            		targetValue = targetValue.replaceAll(from, to);
	            		}
	            	}
	            }
				
				// The inner group carries the header and the text; a separate node is built for
				// each tree, and isFeatureNode ignores these header groups because they have no
				// feature id.
				ElementContentNode ecn = new ElementContentNode("$group$");
				ecn.getAttributes().put("header", title + ":");
				ecn.appendChild(new ElementContentNode(new PlainTextContent(sourceValue)));
				sourceChildContent.appendChild(ecn);
				ecn = new ElementContentNode("$group$");
				ecn.getAttributes().put("header", title + ":");
				ecn.appendChild(new ElementContentNode(new PlainTextContent(targetValue)));
				targetChildContent.appendChild(ecn);

			}
		}
		// Language does not match the source language: descend into child features
		if (!doAdd) {
			// Remember the sid to find this feature again when updating the asset
			sourceChildContent.getAttributes().put(ATTR_ASSET_FEATURE_SID, String.valueOf(af.getSid()));		
			targetChildContent.getAttributes().put(ATTR_ASSET_FEATURE_SID, String.valueOf(af.getSid()));
			// Add child features
			for (AssetFeature childAF : af.getAll(AssetFeature.class)) {
				// The |= does not short-circuit, so every child is visited even after one has
				// added content.
				doAdd |= handleFeature(childAF, sourceChildContent, targetChildContent, env);
			}		
		}
		
		if (doAdd) {
			// Add subgroups only if sub group value exists
			sourceContent.appendChild(sourceChildContent);
			targetContent.appendChild(targetChildContent);
		}
		return doAdd;
	}
	
	/**
	 * Recurses upward while the parent is an AssetFeature, so the returned mutable list starts at
	 * the outermost feature and ends with af's own name.
	 */
	private static List<String> hierarchicalFeatureName(AssetFeature af, CachedTables cachedTables) {
		List<String> l;
		if (af.getParentDataObject() instanceof AssetFeature) {
			l = hierarchicalFeatureName((AssetFeature)af.getParentDataObject(), cachedTables);
		}
		else {
			l = MiscUtil.newArrayList();
		}
		Feature feature = cachedTables.getEntry(Feature.newPk(af.getFeature())); 
		String featureName = feature.getName();
		l.add(featureName);
		return l;
	}
	
	/**
	 * Get value of the target-language sibling of af under the same parent, or null if there is none.
	 */
	private static String getSiblingTargetValue(AssetFeature af, Asset asset, TranslationEnvironment env) {
		Object parent = af.getParentDataObject();
		DataObject<?> dto = parent instanceof DataObject ? (DataObject<?>) parent : (DataObject<?>) asset;
		for (AssetFeature f : dto.getAll(AssetFeature.class)) {
			if (af.getFeature().equals(f.getFeature()) && env.targetLanguage.languageKey.equals(f.getLanguage())) {
				return f.getValueString();
			}
		}
		return null;
	}
	
	/**
	 * Expects a segment tree whose groups carry the attributes set by handleFeature; the walk
	 * starts at the asset itself.
	 */
	public static void updateAsset(AssetRef assetRef, Nd<SegmentNodeInfo> segmentTree, TranslationEnvironment env) {
		
		updateAssetSub((DataObject<?>) assetRef.getAsset(), env, segmentTree);
	}

	@SuppressWarnings("unchecked")
	private static void updateAssetSub(DataObject<?> dto, TranslationEnvironment env, Nd<SegmentNodeInfo> segmentNode) {
		if (isFeatureNode(segmentNode)) {
			// Check if leaf or group
			// FIXME we should check for every segment in this asset feature's branch if
			// we need to create the localized asset feature (arghs)!
			String featureId = segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_NAME_FEATURE_ID);
			if (segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_IS_LOCALIZED) != null) {
				updateFeature(dto, featureId, segmentNode, env);
			}
			else {
				// The sid is set on every group that is not in the source language; a non-leaf
				// source-language group carries none and has nothing to write.
				String sidValue = segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_ASSET_FEATURE_SID);
				if (sidValue != null) {
					// The sid was written with String.valueOf in handleFeature.
					long sid = Long.parseLong(sidValue);
					dto = (DataObject<?>) findAssetFeature(dto, featureId, sid);
					for (Nd<SegmentNodeInfo> child : segmentNode.getChildren()) {
						updateAssetSub(dto, env, child);
					}
				}
			}
		}
		else {
			for (Nd<SegmentNodeInfo> child : segmentNode.getChildren()) {
				updateAssetSub(dto, env, child);
			}
		}
	}
	
	/**
	 * True only for elements named "$group$" that carry a feature id; segments and header groups
	 * fail the test.
	 */
	private static boolean isFeatureNode(Nd<SegmentNodeInfo> segmentNode) {
		return segmentNode.getInfo().isElementNode() && "$group$".equals(segmentNode.getInfo().elementNodeInfo.elementName) && segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_NAME_FEATURE_ID) != null; 
	}
	
	/**
	 * Concatenates the text of every segment under the leaf group. The result is written only if
	 * at least one segment counts as translated. The target-language feature is found or created,
	 * and its value is set only when it differs from the current one.
	 */
	private static void updateFeature(DataObject<?> dto, String featureId, Nd<SegmentNodeInfo> segmentNode, TranslationEnvironment env) {
		StringBuilder sb = new StringBuilder();
		boolean changed = createValue(segmentNode, sb);
		if (changed) {
			String text = sb.toString();
			AssetFeature targetAssetFeature = getOrCreateLocalizedAssetFeature(dto, featureId, env.targetLanguage.languageKey);
			if (!MiscUtil.isEqual(targetAssetFeature.getValueString(), text)) {
				targetAssetFeature.setValueString(text);
			}
		}
	}
	
	/**
	 * Searches only the direct children of dto and returns null when none has both the feature id
	 * and the sid.
	 */
	private static AssetFeature findAssetFeature(DataObject<?> dto, String featureId, long sid) {
		for (AssetFeature af : dto.getAll(AssetFeature.class)) {
			if (featureId.equals(af.getFeature()) && af.getSid() == sid) {
				return af;
			}
		}
		return null;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static AssetFeature getOrCreateLocalizedAssetFeature(DataObject<?> dto, String featureId, String language) {
		for (AssetFeature af : dto.getAll(AssetFeature.class)) {
			if (!featureId.equals(af.getFeature()) || !language.equals(af.getLanguage())) {
				continue;
			}
			return af;
		}
		AssetFeature af = new AssetFeature();
		af.setFeature(featureId);
		af.setLanguage(language);
		Asset.getAsset(dto).getPersistenceManagerEx().makePersistent((DataObject) af);
		dto.addChild((DataObject) af);
		return af;
	}

	/**
	 * Depth-first, appends the raw text of every segment, translated or not and with trailing
	 * whitespace, in tree order. Returns true if any segment is flagged translated or has target
	 * state MATCH; the |= keeps appending after the first hit.
	 */
	private static boolean createValue(Nd<SegmentNodeInfo> segmentNode, StringBuilder sb) {
		if (segmentNode.getInfo().isSegment()) {
			ElementContentNode content = segmentNode.getInfo().segment.rawContent;
			getPlainText(content, sb);
			
			boolean translated = segmentNode.getInfo().segment.properties.getBoolean(TranslationProperties.PROP_TRANSLATED) || segmentNode.getInfo().segment.properties.get(TranslationProperties.PROP_TARGET_STATE) == SourceTargetMatcher.TargetState.MATCH;
			return translated;
		}
		else {
			boolean change = false;
			for (Nd<SegmentNodeInfo> child : segmentNode.getChildren()) {
				change |= createValue(child, sb);
			}
			return change;
		}
	}

	/**
	 * Text nodes contribute their plain text and element nodes the text of their children in
	 * order, so all markup is dropped.
	 */
	private static void getPlainText(ElementContentNode content, StringBuilder sb) {
		if (content.isTextContentNode()) {
			sb.append(content.getTextContent().getPlainText());
		}
		else {
			for (ElementContentNode child : content.getChildren()) {
				getPlainText(child, sb);
			}
		}
	}

	/**
	 * Reads both language ids from user preferences and sets nothing unless both are present. Each
	 * ref is then set only if its language definition has a TM locale, so a caller can end up with
	 * one ref set and the other unchanged.
	 */
	public static void getTranslationLanguages(Ref<TranslationLanguage> sourceLanguageRef,	Ref<TranslationLanguage> targetLanguageRef) {
		ApplicationSession appSession = ApplicationSession.getSession();
		CachedTables cachedTables = appSession.getCachedTablesEx();
		String sourceLanguageId = appSession.getUserPreferencesXml().get("translation3.metadata-translation@orig-language");
		String targetLanguageId = appSession.getUserPreferencesXml().get("translation3.metadata-translation@target-language");
		if (sourceLanguageId != null && targetLanguageId != null) {
			LanguageDef origLanguageDef = cachedTables.getEntry(LanguageDef.newPk(sourceLanguageId));
			LanguageDef targetLanguageDef = cachedTables.getEntry(LanguageDef.newPk(targetLanguageId));
			if (origLanguageDef.getTmLocale() != null) {
				sourceLanguageRef.set(new TranslationLanguage(origLanguageDef));
			}
			if (targetLanguageDef.getTmLocale() != null) {
				targetLanguageRef.set(new TranslationLanguage(targetLanguageDef));
			}
		}
	}
}
