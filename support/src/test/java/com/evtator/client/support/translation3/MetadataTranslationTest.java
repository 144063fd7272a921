package com.evtator.client.support.translation3;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.StandInApplication;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.model.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Metadata translation of the sample Harbor Captions (510): its two captions are features of one
 * kind in one language, told apart by the feature holding each (its id and sid); Check In writes a
 * translation of each, not both into one.
 */
public class MetadataTranslationTest {

    private StandInApplication app;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * Order matters: entry i becomes segment i, and the result is compared in the order the German
     * features are found.
     */
    private static final String[] TARGETS = { "Der Hafen im Morgengrauen.", "Fischer flicken ihre Netze am Kai." };

    @Test
    public void checkInTranslatesEachCaption() throws Exception {
        app = StandInApplication.login();
        assertEquals(List.of(TARGETS), checkInGerman(app.load(510)));
    }

    @Test
    public void checkInWithNonStringFeatureInSourceLanguage() throws Exception {
        app = StandInApplication.login();
        AssetRef assetRef = app.load(510);
        // Adds a feature of another kind in the source language, with no value set; the result
        // must still be exactly the two captions.
        assetRef.getAsset().struct().createAssetFeature("evtator:output-channel").setLanguage("en");
        assertEquals(List.of(TARGETS), checkInGerman(assetRef));
    }

    /** Translates the captions of the asset into German, checks them in and returns its German features' values. */
    private List<String> checkInGerman(AssetRef assetRef) throws Exception {
        Asset asset = assetRef.getAsset();
        TranslationEnvironment env = MetadataTranslationUtilHierarchical.createTranslationEnvironment(assetRef,
                language(app.session, "en"), language(app.session, "de"), Translation3Util.getTranslationDomainAccess(assetRef),
                Translation3Util.createAutoTranslatedContentHandler());
        TranslationStory story = MetadataTranslationUtilHierarchical.createTranslationStories(assetRef, env).get(0);
        // i is the segment index in the story, so the story must have at least as many segments as
        // TARGETS.
        for (int i = 0; i < TARGETS.length; i++) {
            ElementContentNode target = new ElementContentNode();
            target.appendChild(new ElementContentNode(new PlainTextContent(TARGETS[i])));
            Translation3Util.commitSegmentTranslation(story, i, target, env);
        }
        // Only after this write-back are the German features read from the asset.
        MetadataTranslationUtilHierarchical.updateAsset(assetRef, story.targetSegmentTree, env);

        List<String> german = new ArrayList<>();
        // Walks every data object of the asset and keeps, in traversal order, the values of
        // features whose language is "de".
        for (DataObject<?> dto : asset.getAllRecursive()) {
            if (dto instanceof AssetFeature && "de".equals(((AssetFeature) dto).getLanguage())) {
                german.add(((AssetFeature) dto).getValueString());
            }
        }
        return german;
    }

    private static TranslationLanguage language(ApplicationSession session, String id) {
        // Builds the language from the row that the session's cached tables hold under that
        // language id.
        return new TranslationLanguage(session.getCachedTablesEx().getEntry(LanguageDef.newPk(id)));
    }
}
