/*
 * Holds the label and FeatureValue shown by one output-channel tree row. Equality and hashing use
 * the key string alone, so sets of these nodes deduplicate channels by value key whatever their
 * labels.
 */
package com.evtator.client.javaclient.outputchannel;

import com.evtator.client.support.misc.HasKey;
import com.evtator.model.corpus.impl.FeatureValue;

public class OutputChannelNodeInfo implements HasKey{
	private String label;
	private FeatureValue featureValue;
	private Object key;

	public OutputChannelNodeInfo(String label, FeatureValue channel) {
		super();
		this.label = label;
		this.featureValue = channel;
		// The key is taken from the channel's value key, so two nodes for the same channel compare
		// equal.
		key = channel.getValueKey();
	}

	/**
	 * Leaves featureValue null; the tree root is built this way and stands for no channel.
	 */
	public OutputChannelNodeInfo(String label, Object key) {
		super();
		this.label = label;
		this.key = key;
	}


	@Override
	public String getKey() {
		return key.toString();
	}
	
	public String getLabel() {
		return label;
	}

	public FeatureValue getFeatureValue() {
		return featureValue;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(!(obj instanceof OutputChannelNodeInfo)) {
			return false;
		}
		return getKey().equals(((OutputChannelNodeInfo)obj).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

}
