package com.evtator.client.support.action;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a general parameterized data class for exchanging
 * information between client and the executed actions.
 *  
 */
public final class ActionData {

	public static final String prop_dialogKind = "dialogKind"; // one of DialogKind
	public static final String prop_dialogType = "dialogType"; // template type for xmleditor dialog
	public static final String prop_dialogKey = "dialogKey"; // key to identify result
	public static final String prop_dialogModal = "dialogModal"; // is dialog modal
	public static final String prop_tableKey = "tableKey"; // the table key
	public static final String prop_dialogTitle = "dialogTitle";
	public static final String prop_dialogMessage = "dialogMessage";
	public static final String prop_dialogOptionNames = "dialogOptionNames";
	public static final String prop_selectedDialogOption = "selectedDialogOption"; // index in options
	public static final String prop_dialogInitialOptionIndex = "initialOptionIndex";
	public static final String prop_internetExplorer = "isInternetExplorer";
	public static final String prop_cmdXml = "cmdXml";
	public static final String prop_currCmdStepXml = "currCmdStepXml";
	public static final String prop_dialogReadonly = "dialogReadonly";
	public static final String prop_dialogValidating = "dialogValidating";
	public static final String prop_permissionKey = "permissionKey";
	public static final String prop_canceled = "canceled";
	public static final String prop_assetPreview = "assetpreview";
	public static final String prop_loadUnregisteredAssets = "loadUnregisteredAssets";

	/**
	 * Dialog setters store the constant's name string, not the enum itself, under prop_dialogKind.
	 */
	public static enum DialogKind {xmleditor, options, confirm, error, upload, serveraction, select_placement, select_asset, placement_info, info,
	                        button, logout
	};

	/**
	 * Transient fields are left out of Java serialization; only the properties map survives it.
	 */
	private transient boolean isForClient = false;
	private transient AssetRef[] assetRefs; // option to handle assets on java side 
	private transient Action.ActionState actionState;

	private transient AssetPlacement[] placements; // option to handle assetplacements on java side 
	private transient AXml[] contentXml; // option to handle xml content on java side 
	private transient Map<String, AXml[]> slots;
	/**
	 * Shared store for every prop_ key; dialog setters write into it and getters read and convert
	 * from it.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Constructor.
	 */
	public ActionData() {
	}

	public ActionData(Action.ActionState actionState) {
		this.actionState = actionState;
	}
	
	public void setActionState(Action.ActionState actionState) {
		this.actionState = actionState;
	}
	
	public Action.ActionState getActionState() {
		return actionState;
	}
	
	public void setIsForClient(boolean isForClient) {
		this.isForClient = isForClient;
	}

	public boolean isForClient() {
		return isForClient;
	}

	public void setCanceled(boolean canceled) {
		setProperty(prop_canceled, canceled);
	}

	public boolean isCanceled() {
		return getPropertyBoolean(prop_canceled, false);
	}

	public void setAssetRefs(AssetRef[] assetRefs) {
		this.assetRefs = assetRefs;
	}

	public AssetRef[] getAssetRefs() {
		return assetRefs;
	}

	public AssetPlacement[] getPlacements() {
		return placements;
	}

	/**
	 * A missing key, or a value TypeConversion cannot turn into a boolean, yields defaultValue.
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		return TypeConversion.toBoolean(properties.get(key), defaultValue);
	}

	/**
	 * Unlike getPropertyBoolean, a missing or unconvertible value throws PropertyNotFoundException
	 * instead of falling back.
	 */
	public boolean getPropertyBooleanEx(String key) {
		Boolean bVal = TypeConversion.toBoolean(properties.get(key));
		if (bVal == null) {
			throw new PropertyNotFoundException(key);
		}
		return bVal;
	}

	public int getPropertyInt(String key, int defaultValue) {
		return TypeConversion.toInteger(properties.get(key), defaultValue);
	}

	/**
	 * Throws PropertyNotFoundException when the key is absent or its value cannot become an
	 * Integer.
	 */
	public int getPropertyIntEx(String key) {
		Integer iVal = TypeConversion.toInteger(properties.get(key));
		if (iVal == null) {
			throw new PropertyNotFoundException(key);
		}
		return iVal;
	}

	public String getPropertyString(String key) {
		return TypeConversion.toString(properties.get(key));
	}

	/**
	 * A null conversion result, from an absent key or a null value, is replaced by defaultValue.
	 */
	public String getPropertyString(String key, String defaultValue) {
		String val = TypeConversion.toString(properties.get(key));
		if (val == null) {
			return defaultValue;
		}
		return val;
	}

	public String getPropertyStringEx(String key) {
		String strVal = TypeConversion.toString(properties.get(key));
		if (strVal == null) {
			throw new PropertyNotFoundException(key);
		}
		return strVal;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Unchecked cast; a value stored under this key that is not a String[] throws
	 * ClassCastException.
	 */
	public String[] getPropertyArray(String key) {
		return (String[])properties.get(key);
	}

	/**
	 * Returns a snapshot array, so later property changes do not show in it.
	 */
	public String[] getPropertyKeys() {
		return properties.keySet().toArray(new String[properties.size()]);
	}

	public void setModalDialog(boolean modal) {
		properties.put(prop_dialogModal, modal);		
	}

	public boolean isModalDialog(boolean defaultValue) {
		return TypeConversion.toBoolean(properties.get(prop_dialogModal), defaultValue);
	}

	/**
	 * Create a template based xml editor dialog.
	 *  
	 * @param dialogType Key to identify a specific xmleditor behaviour.
	 */
	public void setXmlEditorDialog(String dialogType) {
		properties.put(prop_dialogKind, DialogKind.xmleditor.toString());
		properties.put(prop_dialogType, dialogType);
	}

	public void setXmlEditorDialog(String dialogType, AXml[] contentXml) {
		properties.put(prop_dialogKind, DialogKind.xmleditor.toString());
		properties.put(prop_dialogType, dialogType);
		this.contentXml = contentXml;
	}

	public void setXmlEditorValidating(boolean validating) {
		properties.put(prop_dialogValidating, validating);
	}
	
	/**
	 * For xml editor dialog or simple xml passing use only!
	 */
	public void setContentXml(AXml[] contentXml) {
		this.contentXml = contentXml;
	}

	/**
	 * For xml editor dialog or simple xml passing use only!
	 */
	public AXml[] getContentXml() {
		return contentXml;
	}

	/**
	 * Set a slot for rendering a AXml file on client.
	 */
	public void setSlotXml(String slotName, AXml[] xmls) {
		// The slot map is created lazily, so an ActionData without slots holds no map.
		if (slots == null) {
			slots = new HashMap<String, AXml[]>();
		}
		slots.put(slotName, xmls);
	}

	/**
	 * Set a slot for rendering a AXml file on client.
	 */
	public void setSlotXml(String slotName, AXml xml) {
		setSlotXml(slotName, new AXml[] {xml});
	}

	/**
	 * Get the slot xml array from ActionData.
	 */
	public AXml[] getSlotXml(String slotName) {
		// Returns null both when no slot was ever set and when this slot name is unknown.
		return slots != null ? slots.get(slotName) : null;
	}

	/**
	 * Get all defined slot names for rendering on client.
	 */
	public Iterable<String> getSlotNames() {
		if (slots == null) {
			// Returns an empty set instead of null so callers can iterate without a null check.
			return Collections.emptySet();
		}
		return slots.keySet();
	}

	/**
	 * Get the dialog type. The type is used for specializing the xml editor dialog.
	 */
	public String getDialogType() {
		// Cast throws ClassCastException if something other than a String was stored under
		// prop_dialogType.
		return (String) properties.get(prop_dialogType);
	}

	/**
	 * Permission key to be used for rendering xmlEditor.
	 */
	public void setPermissionKey(String permission) {
		properties.put(prop_permissionKey, permission);
	}

	/**
	 * Get the permission key.
	 */
	public String getPermissionKey() {
		return (String) properties.get(prop_permissionKey);
	}

	/**
	 * Display an options dialog on client side.
	 *  
	 * @param dialogTitle Title of dialog
	 * @param dialogMessage Message of dialog
	 * @param optionNames List of options names
	 */
	public void setOptionsDialog(String dialogTitle, String dialogMessage, String[] optionNames) {
		// -1 means no preselection; the negative index keeps prop_dialogInitialOptionIndex unset.
		setOptionsDialog(dialogTitle, dialogMessage, optionNames, -1);
	}
	
    public void setOptionsDialog(String dialogTitle, String dialogMessage, String[] optionNames, int initialSelectedIndex) {
        properties.put(prop_dialogKind, DialogKind.options.toString());
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
        properties.put(prop_dialogOptionNames, optionNames);
        // Only a non-negative index is stored, so a value left by an earlier dialog setup stays in
        // place.
        if (initialSelectedIndex >= 0) {
            properties.put(prop_dialogInitialOptionIndex, initialSelectedIndex);
        }
    }

    public void setButtonDialog(String dialogTitle, String dialogMessage, String[] buttonNames) {
        setButtonDialog(dialogTitle, dialogMessage, buttonNames, -1);
    }


    /** Add a list of lined up buttons to a dialog. */
    public void setButtonDialog(String dialogTitle, String dialogMessage, String[] buttonNames,
            int initialSelectedIndex) {
        properties.put(prop_dialogKind, DialogKind.button.toString());
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
        properties.put(prop_dialogOptionNames, buttonNames);
        if (initialSelectedIndex >= 0) {
            properties.put(prop_dialogInitialOptionIndex, initialSelectedIndex);
        }
    }

    /**
     * On return from options/button dialog this delivers the selected option index. Defaults to -1.
     */
    public int getSelectedOptionIndex() {
        // -1 when the client returned no selection or a value that does not convert to an int.
        return getPropertyInt(prop_selectedDialogOption, -1);
    }

    /**
     * Show a confirm dialog on client.
     * 
     * @param dialogTitle The title
     * @param dialogMessage The message
     */
    public void setConfirmDialog(String dialogTitle, String dialogMessage) {
        properties.put(prop_dialogKind, DialogKind.confirm.toString());
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
    }

    /**
     * Show a error dialog on client.
     * 
     * @param dialogTitle The title
     * @param dialogMessage The message
     */
    public void setErrorDialog(String dialogTitle, String dialogMessage) {
        properties.put(prop_dialogKind, DialogKind.error.toString());
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
    }

    /**
     * Show an info dialog on client.
     * 
     * @param dialogTitle The title
     * @param dialogMessage The message
     */
    public void setInfoDialog(String dialogTitle, String dialogMessage) {
        properties.put(prop_dialogKind, DialogKind.info.toString());
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
    }

    /**
     * Show an upload dialog on client side.
     */
    public void setUploadDialog(String dialogTitle) {
        properties.put(prop_dialogKind, DialogKind.upload.toString());
        properties.put(prop_dialogTitle, dialogTitle);
    }

    /**
     * Prepare a serverAction dialog.
     * 
     * @param cmdXml Command xml element
     * @param currCmdStepXml Current command step xml element
     */
    public void setServerActionDialog(AXml cmdXml, AXml currCmdStepXml) {
        properties.put(prop_dialogKind, DialogKind.serveraction.toString());
        properties.put(prop_cmdXml, cmdXml);
        properties.put(prop_currCmdStepXml, currCmdStepXml);
    }

    /**
     * Set the table key.
     */
    public void setTableKey(String tableKey) {
        properties.put(prop_tableKey, tableKey);
    }

    /**
     * Open a select placement dialog.
     */
    public void setSelectPlacementDialog(String dialogKey, String tableKey, String dialogTitle,
            String dialogMessage, AssetPlacement[] placements) {
        properties.put(prop_dialogKind, DialogKind.select_placement.toString());
        properties.put(prop_dialogKey, dialogKey);
        properties.put(prop_tableKey, tableKey);
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
        this.placements = placements;
    }

    /**
     * Open a select asset dialog.
     */
    public void setSelectAssetDialog(String dialogKey, String dialogTitle, String dialogMessage,
            AssetRef[] assets) {
        properties.put(prop_dialogKind, DialogKind.select_asset.toString());
        properties.put(prop_dialogKey, dialogKey);
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
        this.assetRefs = assets;
    }

    /**
     * Open a placement info dialog. All properties are taken over from the select placement dialog.
     */
    public void setPlacementInfoDialog(String dialogKey, String tableKey, String dialogTitle,
            String dialogMessage, AssetPlacement[] placements) {
        // Sets every select-placement property first, then replaces only the dialog kind with
        // placement_info.
        setSelectPlacementDialog(dialogKey, tableKey, dialogTitle, dialogMessage, placements);
        properties.put(prop_dialogKind, DialogKind.placement_info.toString());
        properties.put(prop_dialogKey, dialogKey);
        properties.put(prop_tableKey, tableKey);
        properties.put(prop_dialogTitle, dialogTitle);
        properties.put(prop_dialogMessage, dialogMessage);
        this.placements = placements;
    }

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("data[");
		if (assetRefs != null) {
			buf.append("assets");
			buf.append(Arrays.toString(assetRefs));
			buf.append(" ");
		}
		// Only asset refs and properties are printed; placements, content xml and slots do not
		// appear.
		if (!properties.isEmpty()) {
			buf.append("properties");
			buf.append(properties.toString());
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Unchecked, so the Ex getters need no throws clause in callers.
	 */
	public static class PropertyNotFoundException extends RuntimeException {
		public PropertyNotFoundException(String propKey) {
			super("Property '" + propKey + "' not found");
		}
	}
}
