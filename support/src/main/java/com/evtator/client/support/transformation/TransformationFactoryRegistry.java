/*
 * Picks the transformation factory for a definition or resource asset. The layout-group usage
 * selects AssetTransformationLayoutGroup.FACTORY, and every other asset, including null, gets
 * AssetTransformationImpl.FACTORY.
 */
package com.evtator.client.support.transformation;

import com.evtator.model.corpus.impl.ResourceAsset;

public class TransformationFactoryRegistry {

	public static AssetTransformationFactory getFactory(TransformationDef trDef) {
		if (trDef == null)
			return null;
		return getFactory(trDef.resourceAsset);
	}
	
	public static AssetTransformationFactory getFactory(ResourceAsset ra) {
		if (ra != null && ra.isForUsage("evtator:indesign-layout-group-transformation"))
			return AssetTransformationLayoutGroup.FACTORY;
		return AssetTransformationImpl.FACTORY;
    }
}
