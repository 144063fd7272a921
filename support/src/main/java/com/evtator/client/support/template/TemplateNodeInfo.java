package com.evtator.client.support.template;

import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.HasKey;
import com.evtator.model.corpus.impl.FeatureValue;

import java.util.List;

/**
 * Information stored in a template tree.
 */
public class TemplateNodeInfo implements HasKey {

	/**
	 * Shown as the node's label, and toString returns it, so every constructor that checks its
	 * input rejects a null title.
	 */
	private String title;
	/**
	 * Identity of the node: equals and hashCode compare only its string form, so two nodes with
	 * the same key are equal whatever their titles.
	 */
	private Object key;
	private AssetRef assetRef;
	private FeatureValue featureValue;
	private List<AssetRef> keyAssetRefs;
	private PropertySet properties = new PropertySet();
	
	
	/**
	 * Key is not checked here, but getKey calls toString on it, so a null key fails later in
	 * getKey, equals and hashCode.
	 */
	public TemplateNodeInfo(String title, Object key) {
		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		this.title = title;
		this.key = key;
	}
	
	public TemplateNodeInfo(String title, Object key, List<AssetRef> keyAssetRefs) {
		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		this.title = title;
		this.key = key;
		this.keyAssetRefs = keyAssetRefs;
	}

	public TemplateNodeInfo(AssetRef assetRef) {
		if (assetRef == null) {
			throw new IllegalArgumentException("assetRef is null");
		}
		this.assetRef = assetRef;
		this.title = assetRef.getName();
		// Asset nodes are keyed by the asset id object; getKey turns it into a string.
		this.key = assetRef.getAsset().getIdO();
	}

	public TemplateNodeInfo(FeatureValue featureValue) {
		if (featureValue == null) {
			throw new IllegalArgumentException("feature value is null");
		}
		this.featureValue = featureValue;
		this.title = featureValue.getName();
		// Feature nodes are keyed by the value key, the same dotted string used to find them in
		// the map built by TemplateUtil.
		this.key = featureValue.getValueKey();
	}
	
	public TemplateNodeInfo(FeatureValue featureValue, List<AssetRef> keyAssetRefs) {
		this.featureValue = featureValue;
		this.keyAssetRefs = keyAssetRefs;
		this.title = featureValue.getName();
		this.key = featureValue.getValueKey();
	}

	/**
	 * Returns `true` if this node represents a feature value.
	 */
	public boolean isFeatureNode() {
		return (featureValue != null);
	}

	/**
	 * Returns `true` if this node represents an asset.
	 */
	public boolean isAssetNode() {
		return (assetRef != null);
	}

	/**
	 * Returns assigned asset instance, if available.
	 * 
	 * @return the assetRef
	 */
	public AssetRef getAssetRef() {
		return assetRef;
	}
	
	/**
	 * Changes the assigned asset.
	 * @param assetRef	the assetRef
	 */
	public void setAssetRef(AssetRef assetRef) {
		this.assetRef = assetRef;
	}

	/**
	 * Returns a feature value stored in this tree item, if available.
	 */
	public FeatureValue getFeatureValue() {
		return featureValue;
	}
	
	/**
	 * Returns a list of assets belonging to this key.
	 */
	public List<AssetRef> getKeyAssetRefs() {
		return keyAssetRefs;
	}
	
	/**
	 * Changes the list of assets belonging to this key.
	 */
	public void setKeyAssetRefs(List<AssetRef> keyAssetRefs) {
		this.keyAssetRefs = keyAssetRefs;
	}

	 public String getTitle() {
		return title;
	}

	/*
	 * @see com.evtator.client.support.misc.HasKey#getKey()
	 */
	@Override
	public String getKey() {
		// Throws NullPointerException when the node was created with a null key.
		return key.toString();
	}
	
    /*
     * @see java.lang.Object.hashCode()
     */
    @Override 
    public int hashCode() {
    		// Hashes the same string equals compares, so nodes stay usable as HashMap or HashSet
    		// entries.
    		return getKey().hashCode();
    }
    
    /*
     * @see java.lang.Object.equals()
     */
    @Override 
    public boolean equals(Object obj) {
    		if (obj instanceof TemplateNodeInfo) {
    			return getKey().equals(((TemplateNodeInfo)obj).getKey());
    		}
    		// fallback 
    		return super.equals(obj);
    }

	
    /*
     * @see java.lang.Object.toString()
     */
	@Override
	public String toString() {
		return getTitle();
	}

	
	/**
	 * Returns the property set.
	 */
	public PropertySet getPropertySet() {
		return this.properties;
	}

	
}
