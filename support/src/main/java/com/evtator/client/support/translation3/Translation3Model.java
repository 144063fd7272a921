/*
 * Holds the state of one translation window: the source and target asset references, a read-only
 * flag, the environment, the stories edited together, the currently selected source segment and a
 * free property set. The constructor registers the model as an owner of the target asset reference
 * and dispose unregisters it, so each model must be disposed once it is no longer in use.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.List;

public class Translation3Model implements AssetOwner, Disposable {

    public final AssetRef sourceAssetRef;

    public final AssetRef assetRef;

    public final boolean readOnly;

    public final TranslationEnvironment env;

    /**
     * One or multiple stories are edited in this window
     */
    public final List<TranslationStory> translationStories;

    /**
     * Observable selection; it pairs the selected segment with the story it belongs to.
     */
    public final Var<SelectedSourceSegmentInfo> selectedSourceSegmentInfo = Var.create();

    public final PropertySet properties = new PropertySet();

    public Translation3Model(AssetRef sourceAssetRef, AssetRef assetRef, boolean readOnly, TranslationEnvironment env,
        List<TranslationStory> translationStories) {
        this.sourceAssetRef = sourceAssetRef;
        // Only the target reference is registered, and the value kept is the one that
        // ensureRegistered returns. The source reference is stored exactly as given.
        this.assetRef = assetRef.ensureRegistered(this, false);
        this.readOnly = readOnly;
        this.env = env;
        this.translationStories = translationStories;
    }

    @Override
    public void dispose() {
        assetRef.ensureUnregistered(this);
    }

    public static class SelectedSourceSegmentInfo {

        public final Segment segment;

        public final TranslationStory story;

        public SelectedSourceSegmentInfo(Segment segment, TranslationStory story) {
            this.segment = segment;
            this.story = story;
        }
    }
}
