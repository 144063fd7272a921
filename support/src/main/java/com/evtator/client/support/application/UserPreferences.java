package com.evtator.client.support.application;

import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A user available application preferences.
 *
 */
public class UserPreferences {

	private static final Logger logger = Logger.getLogger(UserPreferences.class.getName());

    private final ApplicationSession appSession;

    private volatile boolean isChanged;

    public static interface PreferencesHandler {
    	public void handle(AXml prefNode);
    }

    /**
     * Immutable snapshot pairing the preferences XML with the asset application map derived from
     * it, so readers always see a matching pair.
     */
    private static final class PreferencesContainer {
		public final AXml xml;
		private final Map<String, String> assetApplicationMap;

		PreferencesContainer(AXml xml) {
			this.xml = xml;
			this.assetApplicationMap = createAssetApplicationMap(xml);
		}

		Map<String, String> getAssetApplicationMap() {
			return assetApplicationMap;
		}

		/**
		 * Returns null, not an empty map, when the section is absent; entries lacking "id" or
		 * "overwrite-id" are logged and skipped, and a later duplicate id overwrites an earlier
		 * one.
		 */
		private static Map<String, String> createAssetApplicationMap(AXml xml) {
			AXml assetAppNd = xml.find("asset.overwrite-asset-applications.asset-application");
			if (assetAppNd == null) {
				return null;
			}

			Map<String, String> map = new HashMap<String, String>();
			for (; assetAppNd != null; assetAppNd = assetAppNd.findNext()) {
				String srcId = assetAppNd.getAttr("id", null);
				String destId = assetAppNd.getAttr("overwrite-id", null);
				if (srcId == null || destId == null) {
					logger.warning("illegal asset application mapping: " + assetAppNd);
					continue;
				}
				map.put(srcId, destId);
			}
			return map;
		}
	}

	/** Non thread safe state class which is accessed in a thread safe (not synchronized) way via {@link #container}. */
    private final AtomicReference<PreferencesContainer> container = new AtomicReference<PreferencesContainer>();

	/**
	 * Local preferences live apart from the server XML and are guarded by this object's monitor in
	 * the accessors below.
	 */
	private final AXml localPrefs = AXml.createElement("local-prefs");

	public UserPreferences(ApplicationSession appSession) {
		this.container.set(new PreferencesContainer(AXml.createElement("prefs")));
		logger.info("UserPreferences created");

		this.appSession = appSession;
    }

    /**
     * Gets xml inside userPreferences
     * @return xml of userPreferences
     */
    public AXml getXml() {
		return container.get().xml;
    }

    /**
     * Sets xml as userPreferences
     * @param xml
     */
    public void setXml(AXml xml) {
    	logger.info("user preferences changed");
    	logger.log(Level.FINEST, "user preferences changed", xml);
		// Building the full container before publishing it means readers never see new XML with a
		// stale asset application map.
		PreferencesContainer newContainer = new PreferencesContainer(xml);	// for atomic setting
		this.container.set(newContainer);
		// Installing a new XML resets the changed flag before listeners are notified.
		setChanged(false);
        AbstractApplication.getInstance().fireUserPreferencesChanged(this.appSession, xml);
    }

    /**
     * Modify xml of userPreferences and update UI with changes
     * @param handler
     */
    public void modifyAndUpdatePreferences(PreferencesHandler handler) {
    	AXml xml = getXml();
    	// The handler works on a deep clone so the published XML is never mutated in place;
    	// concurrent callers race and the last setXml wins.
    	final AXml newPrefs = xml.cloneMutableDeep();
    	handler.handle(newPrefs);
    	setXml(newPrefs);
    }

    /**
     * Modify xml of userPreferences node with given key and update UI with changes
     * @param prefNode an xml from userPreferences with key <i>key</i>
	 * @param handler
     */
    public void modifyAndUpdatePreferences(AXml prefNode, PreferencesHandler handler) {
    	String key = prefNode.getKey();
    	final AXml xml = this.getXml();
		final AXml newPrefs = xml.cloneMutableDeep();
        // The node is looked up by key in the clone, because edits to the passed node would not
        // reach the new XML.
        final AXml newNode = newPrefs.find(key);	// the matching node of the cloned xml
        assert newNode != null : "node not found in cloned XML: " + key;
        handler.handle(newNode);
        this.setXml(newPrefs);
    }

    /**
     * Trigger data change event, so that listeners notice if data was changed
     */
    public void notifyChange() {
		setChanged(false);
        AbstractApplication.getInstance().fireUserPreferencesChanged(this.appSession, container.get().xml);
    }

    /**
     * Merges <i>xml</i> update into this {@link UserPreferences}
     * @param xml Xml with which this {@link UserPreferences} should be merged
     */
    public void mergePreferences(AXml xml) {
    	// Merge works on a clone of the current XML; sections found only locally are kept
    	// untouched.
    	AXml xml2 = container.get().xml;

    	logger.log(Level.FINEST, "merge user preferences - local:", xml2);
    	logger.log(Level.FINEST, "merge user preferences - server:", xml);

    	AXml newXml = xml2.cloneMutableDeep();
    	for (AXml newSection = xml.getFirstChildElement();
    		 newSection != null;
    		 newSection = newSection.getNextSiblingElement()) {
    		String sectionName = newSection.getNodeName();
    		String mergePolicy = newSection.get("@merge-policy", "overwrite");
    		// cmd-info section is not merged
    		if (sectionName.equals("cmd-info"))
    			continue;

    		// The policy attribute is stripped from the incoming section, so it is not copied as a
    		// plain attribute in the overwrite branch.
    		newSection.remove("@merge-policy");

    		// Only the first local section with this name is merged.
    		AXml section = newXml.find(sectionName);

    		if (section == null) {
    			newXml.appendChild(newSection.cloneMutableDeep());
    		} else if (mergePolicy.equals("overwrite")) {
    			// Copy attributes
    			String[] attrNames = newSection.getAttrNames();
    			// Overwrite copies incoming attributes over existing ones; local attributes absent
    			// from the server section remain.
    			for (int i=0; i<attrNames.length; i++) {
    				String attr = attrNames[i];
    				section.setAttr(attr, newSection.getAttr(attr));
    			}

    			// Remove child nodes
        		for (AXml newChild = newSection.getFirstChildElement();
        			newChild != null;
        			newChild = newChild.getNextSiblingElement() ) {

        			String name = newChild.getNodeName();
    	    		// Every local child sharing a name with any incoming child is removed before
    	    		// re-adding, so repeated elements are replaced as a group, not duplicated.
    	    		int n = section.count(name);
    	    		for (int i=0; i<n; i++) {
    	    			section.remove(name);
    	    		}
        		}

    			// Add child nodes from newSection
        		for (AXml newChild = newSection.getFirstChildElement();
        			newChild != null;
        			newChild = newChild.getNextSiblingElement() ) {
        			section.appendChild(newChild.cloneMutableDeep());
        		}
    		} else if (mergePolicy.equals("check-version")) {
    			// A missing version counts as an empty string; any difference, not just a higher
    			// version, replaces the whole section.
    			String oldVersion = section.getAttr("merge-version", "");
    			String newVersion = newSection.getAttr("merge-version", "");
    			// Sections with any other merge policy are left as they are locally.
    			if (!oldVersion.equals(newVersion)) {
    				section.replace(newSection.cloneMutableDeep());
    			}
    		}
    	}

    	this.setXml(newXml);
    }


    // --------- local preferences -----------
    public synchronized void setLocalPref(String key, String value) {
    	localPrefs.put(key, value);
    }

    public synchronized String getLocalPref(String key) {
    	return localPrefs.get(key);
	}

    public synchronized String getLocalPref(String key, String defaultValue) {
    	return localPrefs.get(key, defaultValue);
    }

    public void notifyLocalChange() {
    	// Fires with the local-prefs XML rather than the server preferences, and leaves the
    	// changed flag untouched.
    	AbstractApplication.getInstance().fireUserPreferencesChanged(this.appSession, localPrefs);
    }

	/**
	 * Maps the specified application ID externally for the current user.
	 * Mapping is currently read from user preferences, <tt>asset.overwrite-asset-applications</tt>
	 * section.
	 * 
	 * If no mapping exists, the application ID is returned unchanged.
	 *
	 * @param applicationId an application ID
	 * @return return application ID to use for current user instead
	 */
	public String mapAssetApplication(String applicationId) {
		PreferencesContainer entry = container.get();

		// A null map means no mapping section was present, so every ID passes through.
		if (entry.getAssetApplicationMap() == null)
			return applicationId;

		String targetId = entry.getAssetApplicationMap().get(applicationId);
		return (targetId != null) ? targetId : applicationId;
	}

	/**
	 * Sets mark to indicate that user preferences changed (by the used GUI).
	 * (Once saved the flag is reset).
	 *
	 * @param changed <tt>true</tt> if changed locally.
	 */
	public void setChanged(boolean changed) {
		isChanged = changed;
	}

	/**
	 * Gets state of local changed flag.
	 *
	 * @return <tt>true</tt> if the user made (local) changes to user preferences.
	 * @see UserPreferencesListener#userPreferencesChanged(ApplicationSession, UserPreferences, AXml)
	 */
	public boolean isChanged() {
		return isChanged;
	}

}
