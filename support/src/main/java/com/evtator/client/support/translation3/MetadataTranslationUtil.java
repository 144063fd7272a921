/*
 * Builds a side-by-side source/target editing model from an asset's string-valued features and
 * later writes edited target text back into the asset's features for the target language.
 * createTranslationEnvironment prepares the shared environment. createTranslationStories takes the
 * source-language features, wraps each in a "$group$" node tagged with its feature id, and fills
 * in any existing target-language value. It then segments both trees against the minimal
 * definition from createPlainStructureEditDef, loads memory matches and terminology, and pairs the
 * segments into one story. updateAsset walks an edited segment tree, finds the tagged groups, and
 * stores their concatenated text when a segment was translated or matched. getTranslationLanguages
 * reads the language pair from the user preferences.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;

/**
 * Helper to handle the case: Translate features of assets.
 */
@Deprecated
public class MetadataTranslationUtil
{
    /**
     * Attribute key written onto the "$group$" nodes built in createTranslationStories and
     * handleFeature, and read back by isFeatureNode and updateAssetSub; it is the only link from
     * an edited segment tree back to an asset feature, so renaming it on one side alone would make
     * updateAsset skip every feature.
     */
    private static final String ATTR_NAME_FEATURE_ID = "asset-feature-id";

//---------------------------------------------------------------------------------------------------------------------
    public static TranslationEnvironment createTranslationEnvironment(AssetRef assetRef, TranslationLanguage sourceLanguage,
                                                                      TranslationLanguage targetLanguage,
                                                                      DomainAccess domainAccess,
                                                                      AutoTranslatedContentHandler autoTranslatedContentHandler)
    {
        // Content type is PLAIN because feature values are plain strings; the abbreviations table
        // is built for the source language key and this asset, while the boolean flags and domain
        // access are passed through unchanged.
        TranslationEnvironment env = new TranslationEnvironment(TranslationEnvironment.ContentType.PLAIN,
                                                    sourceLanguage, targetLanguage, autoTranslatedContentHandler,
                                                    Translation3Util.createAbbreviationsTable(sourceLanguage.languageKey, assetRef),
                                                    true, domainAccess, true);
        return env;
    }

    /**
     * Returns a new anonymous definition on each call, describing a minimal document: a "root"
     * element holding only character data, plus the "$placeholder$" element served by a
     * PlaceholderCustomContentHandler; most lookups return null or the caller's default, so no
     * templates, imports, DTD, attribute definitions or tag actions are offered.
     */
    public static StructureEditDef createPlainStructureEditDef()
    {
        return new StructureEditDef()
           {
                   @Override
                   public boolean isSegmentSeparator(String elementName)
                   {
                       // No element name, whatever it is, is treated as a segment separator.
                       return false;
                   }
                   @Override
                   public boolean isInternalElementName(String elementName)
                   {
                       // Only these three dollar-wrapped names count as internal; "root" and every
                       // other name do not.
                       return "$table$".equals(elementName) ||
                              "$textframe$".equals(elementName) ||
                              "$placeholder$".equals(elementName);
                   }
                   @Override
                   public ElementContentProvider getTemplateContent()
                   {
                       return null;
                   }

                   // The style sheet ignores the tag path: every property lookup yields the
                   // supplied default, and no attributes are returned.
                   private final StyleSheet styleSheet = new StyleSheet()
                                                         {
                                                             public <T> T getProperty(String tagPath, Key<T> key, T dflt)
                                                             {
                                                                 return dflt;
                                                             }

                                                             public AttributeSet getAttributes(String tagPath)
                                                             {
                                                                 return null;
                                                             }
                                                         };
                   @Override
                   public StyleSheet getStyleSheet()
                   {
                       return styleSheet;
                   }
                   // The snippet map starts empty and nothing here fills it; callers get the same
                   // mutable map instance on every call.
                   private final Map<String, Snippet> snippetMap = MiscUtil.newHashMap();
                   @Override
                   public Map<String, Snippet> getSnippetMap()
                   {
                       return snippetMap;
                   }
                   @Override
                   public String getRootElementName()
                   {
                       return "root";
                   }

                   // Options likewise fall back to the caller's default, e.g. getOption(k, 5)
                   // returns 5 for any key.
                   @Override
                   public <T> T getOption(Key<T> key,  T dflt)
                   {
                       return dflt;
                   }

                   @Override
                   public String getMimeType()
                   {
                       return "text/xml";
                   }
                   @Override
                   public List<ImportDef> getImportDefs()
                   {
                       return null;
                   }
                   // Only these two names are declared; the array itself is returned, so a caller
                   // changing it changes what later calls on this instance see.
                   String [] elementNames = new String[] { "root", "$placeholder$" };
                   @Override
                   public String[] getElementNames()
                   {
                       return elementNames;
                   }
                   @Override
                   public ElementTreeNode getDataFilter(String key)
                   {
                       return null;
                   }
                   @Override
                   public DTDRef getDTDRef()
                   {
                       return null;
                   }
                   @Override
                   public ElementTreeNode getCustomContentHandlerConfigItem(String elementName)
                   {
                       return null;
                   }
                   // One handler per definition instance, shared by getCustomContentHandler and
                   // getCustomContentHandlers, so both hand out the same object.
                   private final PlaceholderCustomContentHandler placeholderCustomContentHandler = new PlaceholderCustomContentHandler();
                   @Override
                   public CustomContentHandler getCustomContentHandler(String elementName)
                   {
                       // Only "$placeholder$" gets the handler; "root" and any other name get
                       // null.
                       if ("$placeholder$".equals(elementName))
                       {
                           return placeholderCustomContentHandler;
                       }
                       else
                       {
                           return null;
                       }
                   }
                   @Override
                   public Iterable<CustomContentHandler> getCustomContentHandlers()
                   {
                       return Collections.<CustomContentHandler>singletonList(placeholderCustomContentHandler);
                   }
                   // Every element, "$placeholder$" included, reports "#PCDATA" as its content
                   // description.
                   @Override
                   public String getContentSpecDescr(String elementName)
                   {
                       return "#PCDATA";
                   }
                   // The matcher is built once from the "#PCDATA" token expression and reused;
                   // getContentSpec returns it only for "root", and null for any other name.
                   private final RegExpMatcher.Matcher rootElementMatcher = RegExpMatcher.createMatcher(RegExpMatcher.getTokenRegExp("#PCDATA", true));
                   @Override
                   public RegExpMatcher.Matcher getContentSpec(String elementName)
                   {
                       if ("root".equals(elementName))
                       {
                           return rootElementMatcher;
                       }
                       else
                       {
                           return null;
                       }
                   }
                   @Override
                   public StructureEditDef.AttributeDef[] getAttributeDefs(String elementName)
                   {
                       return null;
                   }
                   // The same single-token set is returned for every element name;
                   // Collections.singleton makes it immutable, so callers cannot add tokens.
                   private final Set<Object> allowableTokens = Collections.singleton((Object) "#PCDATA");
                   @Override
                   public Set<Object> getAllowableTokens(String elementName)
                   {
                       return allowableTokens;
                   }
                   @Override
                   public StructureEditDef.AddRemoveTagActionDef[] getAddRemoveTagActionDefs()
                   {
                       return null;
                   }
               };
    }

    public static List<TranslationStory> createTranslationStories(AssetRef assetRef, TranslationEnvironment env) throws Exception
    {
        // Feature definitions are looked up in the session's cached tables to get each feature's
        // name and value type.
        CachedTables cachedTables = ApplicationSession.getSession().getCachedTablesEx();
        // Two parallel trees are filled in the same order, one group per feature, so the n-th
        // source group corresponds to the n-th target group before segment matching.
        ElementContentNode sourceContent = new ElementContentNode();
        ElementContentNode targetContent = new ElementContentNode();
        Asset asset = assetRef.getAsset();

        // Only features whose language equals the source language key are taken; features in other
        // languages, the target ones included, serve only to prefill target text through
        // getTargetValue.
        for (AssetFeature af : asset.getAll(AssetFeature.class))
        {
            if (env.sourceLanguage.languageKey.equals(af.getLanguage()))
            {
                String featureId = af.getFeature();
                Feature feature = cachedTables.getEntry(Feature.newPk(featureId));
                String featureName = feature.getName();
                // Features of any other value type are left out entirely, so they appear in
                // neither tree and updateAsset never touches them.
                if (feature.getValueType()==FeatureBase.FeatureValueType.STRING)
                {
                    // Missing values become empty strings, so each group always holds one text
                    // node; e.g. a source feature named "Title" with a null value and no target
                    // yields two groups headed "Title:", each with empty text.
                    String sourceValue = MiscUtil.dflt(af.getValueString(),"");
                    // The target value is the first feature with the same id in the target
                    // language, or empty when there is none.
                    String targetValue = MiscUtil.dflt(getTargetValue(asset, featureId, env),"");
                    ElementContentNode ecn = new ElementContentNode("$group$");
                    ecn.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);
                    ecn.getAttributes().put("header",featureName+":");
                    ecn.appendChild(new ElementContentNode(new PlainTextContent(sourceValue)));
                    sourceContent.appendChild(ecn);

                    // The target group carries the same id and header as the source group and
                    // differs only in its text.
                    ecn = new ElementContentNode("$group$");
                    ecn.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);
                    ecn.getAttributes().put("header",featureName+":");
                    ecn.appendChild(new ElementContentNode(new PlainTextContent(targetValue)));
                    targetContent.appendChild(ecn);

                }
            }
        }
        // Both trees are segmented with the same plain definition, each in its own language.
        Segmentation segmentation = new Segmentation(env);
        StructureEditDef plainStructureEditDef = MetadataTranslationUtil.createPlainStructureEditDef();
        Nd<SegmentNodeInfo> sourceSegmentTree = segmentation.createSegments(sourceContent, plainStructureEditDef,
                                                                            env.sourceLanguage);
        Nd<SegmentNodeInfo> targetSegmentTree = segmentation.createSegments(targetContent, plainStructureEditDef,
                                                                            env.targetLanguage);
        // Translation memory matches and terminology are loaded against the source segments before
        // source and target are paired.
        TranslationMemory tm = new TranslationMemory(env);
        tm.loadTMMatches(sourceSegmentTree, null);

        Terminology terminology = new Terminology(env);
        terminology.loadTerminology(sourceSegmentTree);

        SourceTargetMatcher stm = new SourceTargetMatcher(env);
        // The matcher's result replaces the segmented target tree, so the story receives the
        // paired tree rather than the raw one.
        targetSegmentTree = stm.match(sourceSegmentTree, targetSegmentTree, null, null);

        // All features share one story, so the returned list always has exactly one element, even
        // when the asset has no matching string features and both trees are empty.
        TranslationStory translationStory = new TranslationStory("Localized features", -1,
                sourceSegmentTree, targetSegmentTree, plainStructureEditDef, null, null, null );
        return Collections.singletonList(translationStory);

    }

    /**
     * Recursive variant that builds a wrapper group tagged with the feature id for each feature,
     * adds a nested header group when the feature is a source-language string, and recurses into
     * child features. The wrapper is attached to both parents only when this feature or any
     * descendant is in the source language, and that flag is returned. A source-language feature
     * of another value type still sets the flag and adds an empty wrapper.
     */
    private boolean handleFeature(AssetFeature af, ElementContentNode sourceContent, ElementContentNode targetContent,
                               TranslationEnvironment env)
    {
        CachedTables cachedTables = ApplicationSession.getSession().getCachedTablesEx();
        Asset asset = af.getAssetDTO();
        boolean doAdd = false;
        String featureId = af.getFeature();
        ElementContentNode sourceChildContent = new ElementContentNode("$group$");
        ElementContentNode targetChildContent = new ElementContentNode("$group$");
        sourceChildContent.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);
        targetChildContent.getAttributes().put(ATTR_NAME_FEATURE_ID, featureId);
        if (env.sourceLanguage.languageKey.equals(af.getLanguage()))
        {
            doAdd = true;
            Feature feature = cachedTables.getEntry(Feature.newPk(featureId));
            if (feature.getValueType()==FeatureBase.FeatureValueType.STRING)
            {
                // The title joins names from the outermost feature down, e.g. parent "Specs" with
                // child "Weight" gives the header "Specs/Weight:"; these inner groups carry no
                // feature id, only the wrapper does.
                String title = MiscUtil.join(hierarchicalFeatureName(af, cachedTables), "/");
                String sourceValue = MiscUtil.dflt(af.getValueString(),"");
                String targetValue = MiscUtil.dflt(getTargetValue(asset, featureId, env),"");
                ElementContentNode ecn = new ElementContentNode("$group$");
                ecn.getAttributes().put("header",title+":");
                ecn.appendChild(new ElementContentNode(new PlainTextContent(sourceValue)));
                sourceChildContent.appendChild(ecn);

                ecn = new ElementContentNode("$group$");
                ecn.getAttributes().put("header",title+":");
                ecn.appendChild(new ElementContentNode(new PlainTextContent(targetValue)));
                targetChildContent.appendChild(ecn);

            }
        }
        // The non-short-circuit |= calls handleFeature for every child even after doAdd is already
        // true, so each nested feature is still processed.
        for (AssetFeature childAF : af.getAll(AssetFeature.class))
        {
            doAdd |= handleFeature(childAF, sourceChildContent, targetChildContent, env);
        }
        // Parents receive the wrappers only here, after recursion, so a subtree with nothing in
        // the source language leaves no trace in either tree.
        if (doAdd)
        {
            sourceContent.appendChild(sourceChildContent);
            targetContent.appendChild(targetChildContent);
        }
        return doAdd;
    }

    /**
     * Recurses up through parent features until the parent is not a feature, then appends each
     * name on the way back, giving root-first order, e.g. ["Specs", "Weight"] for a child feature.
     */
    private List<String> hierarchicalFeatureName(AssetFeature af, CachedTables cachedTables)
    {
        List<String> l;
        if (af.getParentDataObject() instanceof AssetFeature)
        {
            l = hierarchicalFeatureName((AssetFeature) af.getParentDataObject(), cachedTables);
        }
        else
        {
            l = new ArrayList<String>();
        }
        Feature feature = cachedTables.getEntry(Feature.newPk(af.getFeature()));
        String featureName = feature.getName();
        l.add(featureName);
        return l;
    }
    /**
     * Returns the value of the first feature with this id in the target language, in iteration
     * order, or null when none exists; callers turn null into "".
     */
    private static String getTargetValue(Asset asset, String featureId, TranslationEnvironment env)
    {
        for (AssetFeature f : asset.struct().getAssetFeatureIter(featureId))
        {
            if (env.targetLanguage.languageKey.equals(f.getLanguage()))
            {
                return f.getValueString();
            }
        }
        return null;
    }

    /** update asset features with translated content */
    public static void updateAsset(AssetRef assetRef, Nd<SegmentNodeInfo> segmentTree,
                                   TranslationEnvironment env)
    {
        // Only groups carrying the feature-id attribute are written back; any other node is just
        // descended into, so the tree must come from the groups built in this class.
        updateAssetSub(assetRef, env, segmentTree);
    }
    /**
     * Depth-first walk that stops descending at the first feature group on each path, so any
     * groups nested below it are handled as part of that outer feature's text.
     */
    private static void updateAssetSub(AssetRef assetRef, TranslationEnvironment env,
                                       Nd<SegmentNodeInfo> segmentNode)
    {
        if (isFeatureNode(segmentNode))
        {
            String featureId = segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_NAME_FEATURE_ID);
            updateFeature(assetRef, featureId, segmentNode, env);
        }
        else
        {
            for (Nd<SegmentNodeInfo> child : segmentNode.getChildren())
            {
                updateAssetSub(assetRef, env, child);
            }
        }
    }

    private static boolean isFeatureNode(Nd<SegmentNodeInfo> segmentNode)
    {
        // All three tests are needed: an element node, named "$group$", and holding a feature id;
        // the header groups built without the id fail the last test.
        return segmentNode.getInfo().isElementNode()
                && "$group$".equals(segmentNode.getInfo().elementNodeInfo.elementName)
                && segmentNode.getInfo().elementNodeInfo.attributes.get(ATTR_NAME_FEATURE_ID) != null;

    }
    private static void updateFeature(AssetRef assetRef, String featureId, Nd<SegmentNodeInfo> segmentNode, TranslationEnvironment env)
    {
        // createValue fills sb with the group's text and reports whether any segment counts as
        // translated; if none does, the target feature is neither created nor changed, even when
        // the text differs.
        StringBuilder sb = new StringBuilder();
        boolean changed = createValue(segmentNode, sb);
        if (changed)
        {
            String text = sb.toString();
            AssetFeature targetAssetFeature = getOrCreateLocalizedAssetFeature(assetRef, featureId,
                                                                          env.targetLanguage.languageKey);
            // Comparing first avoids calling setValueString when the stored value already equals
            // the new text.
            if(!MiscUtil.isEqual(targetAssetFeature.getValueString(), text))
            {
                targetAssetFeature.setValueString(text);
            }
        }
    }
    /**
     * Returns the existing feature for this id and language, or creates one and sets its language;
     * since it is called only after a change was detected, untranslated features do not produce
     * empty target entries.
     */
    private static AssetFeature getOrCreateLocalizedAssetFeature(AssetRef assetRef, String featureId, String language)
    {
        for (AssetFeature af : assetRef.getAsset().struct().getAssetFeatureIter(featureId))
        {
            if (language.equals(af.getLanguage()))
            {
                return af;
            }
        }
        AssetFeature af = assetRef.getAsset().struct().createAssetFeature(featureId);
        af.setLanguage(language);
        return af;
    }

    /** collects the plain text of all segments; returns true if any segment is translated or matched */
    private static boolean createValue(Nd<SegmentNodeInfo> segmentNode, StringBuilder sb)
    {
        if (segmentNode.getInfo().isSegment())
        {
            // A segment contributes the plain text of its raw content, whatever its state, so the
            // written value always includes every segment of the group.
            ElementContentNode content = segmentNode.getInfo().segment.rawContent;
            getPlainText(content, sb);
            // A segment counts when PROP_TRANSLATED is set or its target state is MATCH; e.g. a
            // group with two segments where only the second is translated still returns true, and
            // the text of both is written.
            boolean translated = segmentNode.getInfo().segment.properties.getBoolean(TranslationProperties.PROP_TRANSLATED) ||
                                 segmentNode.getInfo().segment.properties.get(TranslationProperties.PROP_TARGET_STATE) ==SourceTargetMatcher.TargetState.MATCH;
            return translated;
        }
        else
        {
            boolean change = false;
            // Children are appended in order with no separator, e.g. segments "Hello" and "world"
            // give "Helloworld" unless the segment text itself carries the space; |= keeps
            // visiting children after a translated one, so no text is lost.
            for (Nd<SegmentNodeInfo> child : segmentNode.getChildren())
            {
                change |= createValue(child, sb);
            }
            return change;
        }
    }
    private static void getPlainText(ElementContentNode content, StringBuilder sb)
    {
        // Text nodes contribute their plain text; any other node contributes only its children's
        // text, in order, and no markup of its own.
        if (content.isTextContentNode())
        {
            sb.append(content.getTextContent().getPlainText());
        }
        else
        {
            for (ElementContentNode child : content.getChildren())
            {
                getPlainText(child, sb);
            }
        }
    }

    /** read translation language combination from the user preferences */
    public static void getTranslationLanguages(Ref<TranslationLanguage> sourceLanguageRef, Ref<TranslationLanguage> targetLanguageRef)
    {
        ApplicationSession appSession = ApplicationSession.getSession();
        CachedTables cachedTables = appSession.getCachedTablesEx();
        // Both preference values must be present, otherwise neither ref is touched.
        String sourceLanguageId = appSession.getUserPreferencesXml().get("translation3.metadata-translation@orig-language");
        String targetLanguageId = appSession.getUserPreferencesXml().get("translation3.metadata-translation@target-language");
        if (sourceLanguageId!=null && targetLanguageId!=null)
        {
            LanguageDef origLanguageDef = cachedTables.getEntry(LanguageDef.newPk(sourceLanguageId));
            LanguageDef targetLanguageDef = cachedTables.getEntry(LanguageDef.newPk(targetLanguageId));
            // Each language is set only when its definition has a TM locale, so one ref can be set
            // while the other keeps its previous value; callers have to check both.
            if (origLanguageDef.getTmLocale()!=null)
            {
                sourceLanguageRef.set(new TranslationLanguage(origLanguageDef));
            }
            if (targetLanguageDef.getTmLocale()!=null)
            {
                targetLanguageRef.set(new TranslationLanguage(targetLanguageDef));
            }
        }
    }
}
