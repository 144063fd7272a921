package com.evtator.model.corpus.resourceassets;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A script resource asset: run on events of a layout document or on a selection of boxes.
 */
public class ScriptResourceAsset extends AbstractResourceAsset {

    private static final long serialVersionUID = 1L;

    /** The events scripts may be run on. */
    public enum Event {
        OPEN_DONE, SAVE, PLACEMENT_DONE, BOX_MODIFIED, LAYOUT_EDITOR_PREVIEW, UPDATE_CONTENT_DONE, UPDATE_GEOMETRY_BEFORE,
        UPDATE_GEOMETRY_DONE, LAYOUT_GEOMETRY_VARIANT_UPDATE_BEFORE, LAYOUT_GEOMETRY_VARIANT_UPDATE_DONE;

        /** The name in XML: lower case with dashes ("open-done"). */
        public String getXmlValue() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /** Selects scripts, optionally those run on an event. */
    public static class ScriptResourceAssetFilter extends ResourceAsset.ResourceAssetFilter<ScriptResourceAsset> {
        private Event event;

        public ScriptResourceAssetFilter setOnEvent(Event event) {
            this.event = event;
            return this;
        }

        @Override
        public boolean accepts(ResourceAsset ra) {
            // With an event set, a script without XML data or without an events/event element
            // keyed by that value is rejected before the base checks run; with no event, only the
            // base filter decides.
            if (event != null && (ra.getXmldata() == null || ra.getXmldata().find("events.event@key", event.getXmlValue()) == null)) {
                return false;
            }
            return super.accepts(ra);
        }

        @Override
        protected ScriptResourceAsset convert(ResourceAsset ra) {
            return new ScriptResourceAsset(ra);
        }

        @Override
        protected ResourceAsset toResourceAsset(ScriptResourceAsset script) {
            // Returns the wrapped asset itself, so this reverses convert without copying.
            return script.resourceAsset;
        }
    }

    public ScriptResourceAsset(ResourceAsset resourceAsset) {
        super(resourceAsset);
    }

    public static ScriptResourceAssetFilter createFilter() {
        return new ScriptResourceAssetFilter();
    }

    public String getName() {
        return resourceAsset.getName();
    }

    public String getDisplayName() {
        return resourceAsset.getDisplayName();
    }

    public String getDisplayName(Locale locale) {
        return resourceAsset.getDisplayName(locale);
    }

    /** A copy not bound to the cached table. */
    public ScriptResourceAsset cloneAndMakeTransient() {
        return new ScriptResourceAsset(resourceAsset.cloneAndMakeTransient(true));
    }

    /** Whether the script may run on that many selected boxes (selection@min, selection@max). */
    public boolean isEnabledForSelection(int count) {
        AXml xml = resourceAsset.getXmldata();
        // A missing min means 0, and a missing or negative max means no upper bound: with min 1
        // and no max, 0 boxes is refused and any positive count allowed; with min 2 and max 2,
        // only exactly two.
        int min = xml == null ? 0 : xml.getInt("selection@min", 0);
        int max = xml == null ? -1 : xml.getInt("selection@max", -1);
        return count >= min && (max < 0 || count <= max);
    }

    /** Whether the asset holds the script: a master storage item. */
    public static boolean hasScriptMasterStorage(Asset asset) {
        return asset.struct().getStorageItem("master") != null;
    }
}
