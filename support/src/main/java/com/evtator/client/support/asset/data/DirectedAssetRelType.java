/*
 * Value key that pairs an asset relation subtype with a direction flag, so the two directions of
 * one type hash and compare as distinct keys.
 */
package com.evtator.client.support.asset.data;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.model.corpus.impl.AssetTyping;

/**
 * Directed AssetRel type; hash/equals by type and direction.
 */
public class DirectedAssetRelType
{
	public final AssetTyping.AssetRelSubType relType;
	public final boolean isReverse;
	
	public DirectedAssetRelType(AssetTyping.AssetRelSubType relType, boolean isReverse)
	{
		this.relType = relType;
		this.isReverse = isReverse;
	}

	@Override
	public int hashCode()
	{
		return MiscUtil.hashCode(relType, Boolean.valueOf(isReverse));
	}

	@Override
	public boolean equals(Object obj)
	{
		DirectedAssetRelType other = obj instanceof DirectedAssetRelType ? (DirectedAssetRelType)obj : null;
		// Non-instances, including null, are unequal. Equality uses the same two fields as
		// hashCode.
		return other == null ? false : MiscUtil.isEqual(other.relType, relType) && other.isReverse == isReverse; 
	}
}
