/*
 * Replaces or merges an asset's backing XML and rebinds the asset's data objects to the resulting
 * nodes. fromXml treats the input as partial when it carries the partial flag or the asset's
 * manager command is "update", and then appends copies of the unchanged old child elements to the
 * new XML. If the resulting XML is the node the asset already holds, updateFromSameXml
 * re-initialises every node's data object in place. Otherwise updateFromNewXml indexes the old
 * data objects by primary key and ref id, reuses them for matching new elements and detaches the
 * old XML. Both paths end by adding namespace declarations, marking first pages and invalidating
 * the element structure cache.
 */
package com.evtator.client.support.asset.data;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AssetUpdate
{
	private static final Logger logger = Logger.getLogger(AssetUpdate.class.getName());

	
	private AssetUpdate()
	{
		// Throwing here stops instances from being made even through reflection.
		throw new IllegalStateException();
	}
	
	public static void fromXml(Asset asset, AXml newXml)
	{
		if (newXml == null)
			throw new NullPointerException("no XML given for asset: " + asset);
		
		// An input node that already has a parent is only logged, with a flat clone and an
		// exception for the stack trace, and the update still goes on.
		if (newXml.getParentNode() != null && logger.isLoggable(Level.WARNING))
			logger.log(Level.WARNING, "Asset with parent node " + '"' + newXml.getParentNode().getNodeName() + '"' + " created: " + newXml.cloneMutableFlat(),
					new IllegalStateException("Non-orphan asset node"));

		AXml oldXml = asset.xml();
		
		boolean isPartialData;
		{
			boolean isPartialAttr = newXml.getAttrBoolean("corpus:is-partial", false);
			isPartialData = isPartialAttr || "update".equals(asset.getAssetManagerCmd()); 
			// A partial merge into the asset's own node would append copies of its children to
			// itself, so that case is rejected.
			if (isPartialData && oldXml == newXml)
			{
				throw new IllegalStateException("attempt to update partial data with same XML");
			}
		}
		
		Level level = Level.FINEST;
		if (logger.isLoggable(level))
			logger.log(level, "updateFromXml [" + asset + "] - before update", asset.xml());
		
		logger.log(Level.FINEST, "updateFromXml [" + asset + "] - update with XML", newXml);
		
		if (isPartialData)
		{
			// Setting the flag to null keeps the merged result from being read as partial on a
			// later call.
			newXml.setAttr("corpus:is-partial", null);
			// Only old children with no new, deleted or modified state anywhere beneath them are
			// copied. For old children A (unchanged) and B (modified) with new XML holding B', the
			// result is B' followed by a copy of A.
			for (AXml curr = oldXml.getFirstChildElement(); curr != null; curr = curr.getNextSiblingElement())
			{
				if (!DXml.isNewDeletedOrModifiedRecursive(curr))
				{
					AXml removed = curr.cloneMutableDeep();
					newXml.appendChild(removed);
				}
			}
			
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "Asset.updateFromXml after add old data", newXml);
		}
		
		if (oldXml == newXml)
		{
			updateFromSameXml(asset.xml()); // newXml is also same
		}
		else
			updateFromNewXml(asset, oldXml, newXml);
		
		DXml.addNamespaceDecl(newXml);
		
		AssetUtil.markFirstPages(asset);
		asset.invalidateElementStructCache();
		
		Level finestLevel = Level.FINEST;
		if (logger.isLoggable(finestLevel))
			logger.log(finestLevel, "updateFromXml [" + asset + "] - after update", asset.xml());
	}

	/**
	 * Reuses the data object already attached to each node, or creates one from the schema. Then
	 * it recurses through child elements, except below attribute objects.
	 */
	private static void updateFromSameXml(AXml xml)
	{
		DataObject<?> dto; 
		if (xml.getDataInterface() instanceof DataObject)
		{
			dto = (DataObject<?>)xml.getDataInterface();
			dto.init(xml);
		}
		else
		{
			QSchemaDef schemaDef = QSchemaDef.SCHEMA_DEF;
			dto = AbstractPersistenceManager.createDataObjectForNode(schemaDef, xml);
		}
		dto.setTransactional(true);
		if (!(xml.getDataInterface() instanceof DataObjectXmlAttr))
		{
			for (AXml curr : xml.findAll())
				updateFromSameXml(curr);
		}
	}
	
	
	private static void updateFromNewXml(Asset asset, AXml oldXml, AXml newXml)
	{
		assert oldXml != newXml;
		Check.isFalse(DXml.isDXml(newXml), "DXml not allowed here: {0}", newXml);
				
		// remember objects that may become obsolete when setting the new document
		
		HashMap<DataObjectKey<?>, DataObject<?>> mapPK = new HashMap<>();
		HashMap<Integer, DataObject<?>> mapRefId = new HashMap<>();
		// Keys with a null value are skipped. A later object with the same key or ref id
		// overwrites the earlier entry.
		for (DataObject<?> dto : asset.getAllRecursive())
		{
			DataObjectKey<?> key = dto.getPrimaryKeyUnchecked();
			if (key != null && !key.hasNullValue())
				mapPK.put(key, dto);
			Integer refId = dto.getRefId();
			if (refId != null)
				mapRefId.put(refId, dto);
		}
		
		asset.init(newXml);
		asset.setTransactional(true);

		for (AXml newElementXml : newXml.findAll())
			updateFromNewXmlRecursive(newElementXml, mapPK, mapRefId);
		
		// The old tree is detached only after every new element has been bound.
		DXml.detachDXml(oldXml);
	}
	
	private static void updateFromNewXmlRecursive(AXml newElementXml, HashMap<DataObjectKey<?>, DataObject<?>> mapPK, HashMap<Integer, DataObject<?>> mapRefId)
	{
		QSchemaDef schemaDef = QSchemaDef.SCHEMA_DEF;

		// A fresh object is built first only to read the new element's primary key. It is replaced
		// if an old object matches.
		DataObject<?> newDto = AbstractPersistenceManager.createDataObjectForNode(schemaDef, newElementXml);
		
		// try to find object representing old document also for the new element
		DataObject<?> oldDto = null;
		DataObjectKey<?> key = newDto.getPrimaryKeyUnchecked();
		if (key != null && !key.hasNullValue())
			oldDto = mapPK.get(key);
		Integer refId = null;
		// The ref id from the XML is a fallback for when there is no usable key. For example, a
		// new element with no key and ref id 7 reuses the old object indexed under 7.
		if (oldDto == null)
		{
			refId = DXml.getRefId(newElementXml);
			if (refId != null)
				oldDto = mapRefId.get(refId);
		}
		// A match on an element of a different name is discarded, so the fresh object is kept.
		if (oldDto != null && !oldDto.xml().getNodeName().equals(newDto.xml().getNodeName()))
			oldDto = null;
		
		if (oldDto != null)
		{
			// An old object already bound into the new tree means two new elements resolve to it,
			// which is an error.
			if (oldDto.xml().getRootNode() == newDto.xml().getRootNode())
				throw new IllegalStateException("element is already used (" + (refId != null ? "refId=" + refId : "key=" + key) + "): " + oldDto + "\n" +
						oldDto.xml().toStringPretty() + "\nnew element:\n" + newElementXml.toStringPretty());
			
			// init with new data
			newDto = oldDto;
			newDto.init(newElementXml);
		}

		newDto.setTransactional(true);
		if (!(newDto instanceof DataObjectXmlAttr))
		{
			for (AXml curr : newElementXml.findAll())
				updateFromNewXmlRecursive(curr, mapPK, mapRefId);
		}
	}

}
