/*
 * Re-checks collections that were placed into layout groups of a page-based document and places
 * them again when the existing placements no longer match. repositionCollection scans the document
 * asset's ACTUAL child element rels for group boxes whose group transform URL refers to the rel's
 * collection id. It loads all those collections in one cache call and hands each surviving group
 * to checkCollectionInGroup. That method runs the group transformation with alternatives to learn
 * every placement still possible per box, then marks boxes whose element rel no longer matches. It
 * deletes their rels and frames, applies the changes, and places the collection again, with every
 * box that is not invalid on the skip list.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.util.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CollectionUtil
{
	/**
	 * Box placement copied through the superclass constructor and paired with the element rel it
	 * belongs to.
	 */
	public static class ActualBoxPlacement extends LayoutSupport.BoxPlacement
	{
		public final ChildAssetElementRel actualElementRel;

		public ActualBoxPlacement(LayoutSupport.BoxPlacement boxPlacement, ChildAssetElementRel actualElementRel)
		{
			super(boxPlacement);
			this.actualElementRel = actualElementRel;
		}
	}

	/**
	 * Per-group state collected by repositionCollection; collectionAssetRef stays null until the
	 * cache lookup fills it, and groups without a collection are dropped before checking.
	 */
	private static final class Group
	{
		final int groupId;
		final String groupName;
		final long collectionId;
		final String groupTransformUrl;
		AssetRef collectionAssetRef;

		Group(LayoutElementBox box, long collectionId, String groupTransformUrl)
		{
			this.groupId = box.getGroupId();
			this.groupName = box.getGroupName();
			this.collectionId = collectionId;
			this.groupTransformUrl = groupTransformUrl;
		}

		@Override
		public String toString()
		{
			// Used in log lines, e.g. name "Prices" and id 3 give "Prices (3)", while a null name
			// gives just "3".
			return groupName != null ? groupName + " (" + groupId + ")" : String.valueOf(groupId);
		}
	}

	/**
	 * Checks the collections placed in layout groups of the document.
	 * 
	 * Collections are identified by the group settings in an element_rel to the layout document
	 * (the group id of the referenced box and the complete group transform URL, which must point to the collection).
	 * For each such group, placements that are no longer valid or missing are removed and the collection
	 * is placed again into its group via the group transformation. Boxes contained in skipBoxUids are left unchanged.
	 *
	 * @return      <code>true</code> if the document was modified by checking the collections, <code>false</code> else.
	 */
	public static boolean repositionCollection(Action action, AssetRef documentAssetRef, PageBasedDocument document, PlacementRule placementRule, Set<String> skipBoxUids, Logger logger) throws Exception
	{
		// Keyed by group id; only the first qualifying rel seen for a group is kept, so later rels
		// in the same group are ignored even if they name another collection.
		Map<Integer, Group> groupMap = new HashMap<Integer, Group>();
		// A set, so a collection placed in several groups is requested from the cache only once.
		Set<AssetCacheKey> collectionKeys = new HashSet<AssetCacheKey>(32);
		for (ChildAssetElementRel elementRel : documentAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
		{
			String groupTransformUrl = elementRel.getGroupTransformationUrl();
			long collectionId = elementRel.getChildCollectionId();
			String boxUid = elementRel.getIdExtern();
			// A rel qualifies only if the asset id extracted from its group transform URL equals
			// its own child collection id, so a rel whose URL points to a different asset is
			// ignored.
			if (groupTransformUrl != null && collectionId > 0 && boxUid != null && collectionId == AssetTransformationUtil.extractAssetIdFromUrl(groupTransformUrl))
			{
				LayoutElementBox box = document.getBoxByUid(boxUid); 
				if (box != null)
				{
					int groupId = box.getGroupId();
					// Boxes with group id -1 are skipped.
					if (groupId != -1 && ! groupMap.containsKey(groupId))
					{
						Group group = new Group(box, collectionId, groupTransformUrl);
						groupMap.put(groupId, group);
						collectionKeys.add(new AssetCacheKey(collectionId));
					}
				}
			}
		}
		// No group qualified, so the asset cache is never queried and the document is reported
		// unchanged.
		if (groupMap.isEmpty())
		{
			return false;
		}
		
		// get assets
		List<AssetRef> collectionAssets = ClientAssetCache.getInstance().getSync(action, collectionKeys);
		// set asset refs, remove groups with non-existing collections
		for (Iterator<Group> iter = groupMap.values().iterator(); iter.hasNext();)
		{
			Group group = iter.next();
			// Groups whose collection the cache did not return are removed through the iterator,
			// which avoids a ConcurrentModificationException on the map's values view.
			AssetRef collectionAssetRef = AssetUtil.findById(collectionAssets, group.collectionId);
			if (collectionAssetRef == null)
			{
				logger.warning("Collection with id " + group.collectionId + " placed in group " + group + " not found in database - skipping group");
				iter.remove();
			}
			else
			{
				group.collectionAssetRef = collectionAssetRef;
			}
		}
		// All groups lost their collection, so nothing can be placed.
		if (groupMap.isEmpty())
		{
			return false;
		}
		
		boolean documentWasModified = false;
		// Every group is checked even after one modified the document; the result is true if any
		// group changed it.
		for (Group group : groupMap.values())
		{
			logger.info("Checking collection " + group.collectionAssetRef + " placed in group " + group);
			if (checkCollectionInGroup(documentAssetRef, document, group, placementRule, skipBoxUids, logger))
			{
				documentWasModified = true;
			}
		}		
		
		return documentWasModified;
	}

	/**
	 * Validates the current placements of one group against what its transformation can produce
	 * now and, if any box is invalid or missing, clears those boxes and places the collection
	 * again. Returns false without changes when the transformation is gone, is not a layout-group
	 * transformation, or all placements still match.
	 */
	private static boolean checkCollectionInGroup(final AssetRef documentAssetRef, final PageBasedDocument document, Group group, PlacementRule placementRule, Set<String> skipBoxUids, Logger logger) throws Exception
	{
		// The action comes from the current thread, not from the action passed to
		// repositionCollection.
		final Action action = Action.getCurrentThreadActionEx();
		final LayoutApplication layoutApplication = document.getLayoutApplication();
		final boolean isVFS = layoutApplication.isVFSMode();
		
		List<LayoutElementBox> targetBoxes = document.getBoxesByGroupId(group.groupId);
		// Checked only when assertions are enabled; otherwise an empty list simply yields no
		// commands to check.
		assert ! targetBoxes.isEmpty() : "illegal state: no boxes found for group " + group.groupId;
		
		// evaluate transformation URL
		AssetTransformation transformation = AssetTransformationUtil.getTransformationByUrl(group.groupTransformUrl);
		if (transformation == null)
		{
			logger.warning("Layout group transformation for group " + group + " does no longer exist: " + group.groupTransformUrl);
			return false;
		}
		if (! transformation.isForLayoutGroup())
		{
			logger.warning("Transformation for group " + group + " is not a layout group transformation: " + group.groupTransformUrl);
			return false;
		}
		
		// generate placemant commands for actual transformation
		TransformationInput input = new TransformationInput(group.collectionAssetRef, documentAssetRef);
		// Alternatives are requested so each command carries every possible placement for its box,
		// which the validity checks below compare against; the final placement turns this off.
		input.setProperty("evtator.modules.transformation.layout-group.include-alternatives", true);
		input.setProperty("evtator.modules.transformation.layout-group.target-boxes", targetBoxes);
		List<LayoutCommandPlace> placeCommands = new ArrayList<LayoutCommandPlace>(20);
		for (LayoutCommand command : transformation.createCommands(action, input))
		{
			// Assumes the layout-group transformation returns only place commands; any other
			// command type fails here with a ClassCastException.
			placeCommands.add((LayoutCommandPlace) command);
		}
		
		// get existing box uid to element_rel relationship
		Map<String, ChildAssetElementRel> uidToElemRel = new HashMap<String, ChildAssetElementRel>();
		// If two rels share a uid, the later one in iteration order wins.
		for (ChildAssetElementRel elementRel : documentAssetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
		{
			String uid = elementRel.getIdExtern();
			if (uid != null)
			{
				uidToElemRel.put(uid, elementRel);
			}
		}
		
		// check for invalid placements and remember for removal
		List<LayoutElementBox> invalidBoxes = new ArrayList<LayoutElementBox>(targetBoxes.size());
		for (LayoutCommandPlace command : placeCommands)
		{
			LayoutElementBox box = (LayoutElementBox) command.getTargetBox();
			// Boxes the caller wants untouched are never marked invalid, and so they end up on the
			// skip list of the new placement.
			if (skipBoxUids.contains(box.getUid()))
			{
				continue;
			}
			
			// A rel counts only in VFS mode or for frames with a non-null slug. Otherwise the box
			// is treated as missing a placement whenever the transformation offers at least one,
			// e.g. an empty box with no rel and two possible placements is invalid.
			if ((isVFS || (box.isFrame() && ! box.getSlug().isNull())) && uidToElemRel.containsKey(box.getUid()))
			{
				// check for elem rel
				ChildAssetElementRel elemRel = uidToElemRel.get(box.getUid());
				// A rel without a group transform URL is kept as is.
				if (elemRel.getGroupTransformationUrl() == null)
				{
					// then leave it unchanged 
				}
				else if (! elemRel.getGroupTransformationUrl().equals(group.groupTransformUrl))
				{
					// The rel belongs to another group transformation.
					invalidBoxes.add(box);
				}
				else
				{
					// A rel that yields no placement key cannot be compared, so its box is
					// cleared.
					AssetPlacementKey placementKey = AssetPlacementKey.fromElementRel((AssetElementRel) elemRel, false);
					if (placementKey == null)
					{
						invalidBoxes.add(box);
					}
					else
					{
						if (placementKey.isTransformation())
						{
							// check transformation placement: parameters index, category, group-name;
							// these params are not part of the placement key (which also contains the transformation URL)!
							Map<String, String> elemRelParams = AssetPlacementKey.getTransformationUrlParameters(elemRel.getUrl());
							
							// Document ids are compared as strings, e.g. document 4711 against a
							// rel parameter "4712" makes the box invalid.
							String documentAssetId = String.valueOf(documentAssetRef.getId());
							String elemRelAssetId = elemRelParams.get("target-asset-id");
							if (! TypeConversion.equals(documentAssetId, elemRelAssetId))
							{
								invalidBoxes.add(box);
							}
							else
							{
								String index = null;
								if (box.getMetadata() != null)
								{
									index = box.getMetadata().getAttr("index");
								}
								if (! TypeConversion.equals(index, elemRelParams.get("index")))
								{
									invalidBoxes.add(box);
								}
								else
								{
									String category = box.getPlacementCategory();
									if (! TypeConversion.equals(category, elemRelParams.get("category")))
									{
										invalidBoxes.add(box);
									}
									else
									{
										String groupName = group.groupName;
										if (! TypeConversion.equals(groupName, elemRelParams.get("group-name")))
										{
											invalidBoxes.add(box);
										}
										else
										{
											// transformation and parameters for element rel are still the same; now check if the actual transformation results depending on document are the same    
											boolean isValid = false;
											// Valid only if the stored key equals the key of one
											// of the placements the transformation produces for
											// this box now.
											for (AssetPlacement assetPlacement : command.getPossiblePlacements())
											{
												AssetPlacementKey candidateKey = assetPlacement.getKey(false);
												if (placementKey.equals(candidateKey))
												{
													isValid = true;
													break;
												}
											}
											if (! isValid)
											{
												invalidBoxes.add(box);
											}
										}
									}
								}
							}
						}
						else
						{
							// Placement not made through a transformation: it is valid only if its
							// key is among the box's current possible placements.
							boolean isValid = false;
							for (AssetPlacement assetPlacement : command.getPossiblePlacements())
							{
								AssetPlacementKey candidateKey = assetPlacement.getKey(false);
								if (placementKey.equals(candidateKey))
								{
									isValid = true;
									break;
								}
							}
							if (! isValid)
							{
								invalidBoxes.add(box);
							}
						}
					}
				}
			}
			else if (! command.getPossiblePlacements().isEmpty())
			{
				invalidBoxes.add(box);
			}
		}
		
		// Every placement still matches, so the document stays unmodified and nothing is placed
		// again.
		if (invalidBoxes.isEmpty())
		{
			// resolves to same placements
			return false;
		}
		if (logger.isLoggable(Level.INFO))
		{
			for (LayoutElementBox box : invalidBoxes)
			{
				// An asset id of -1 is logged as a missing placement, any other id as an invalid
				// one.
				if (box.getAssetID() == -1)
				{
					logger.info("Group " + group + ", collection " + group.collectionAssetRef + " --> missing placement in box " + box.getUid());
				}
				else
				{
					logger.info("Group " + group + ", collection " + group.collectionAssetRef + " --> invalid placement in box " + box.getUid() + " (assetId " + box.getAssetID() + ")");
				}
			}
		}
		
		// remove boxes
		for (LayoutElementBox box : invalidBoxes)
		{
			// Only frames or boxes with a VFS file link in VFS mode are cleared; other invalid
			// boxes stay as they are but still leave the skip list, so the placement below targets
			// them.
			if (box.isFrame() || (isVFS && box.getFileLink() != null && box.getFileLink().isVirtualFileSystemURL()))
			{
				ChildAssetElementRel elemRel = uidToElemRel.get(box.getUid());
				if (elemRel != null)
				{
					// Already deleted rels are not deleted a second time.
					if (! elemRel.isDeleted())
					{
						AssetUtil.deleteWithAssetRel(elemRel);
					}
				}
				LayoutUtil.removeFrame(box, false);
			}
		}
		// change box document
		layoutApplication.executeDocumentChanges(document);

		// reposition collection
		AssetPlacement assetPlacement = AssetPlacementUtil.createForTransformation(group.collectionAssetRef, transformation);
		logger.info("Placing collection " + group.collectionAssetRef + " into target group " + group + " (" + group.groupTransformUrl + ")");
		// resolve the document asset during placement
		document.setDocumentAssetResolver(new LayoutDocument.DocumentAssetResolver()
		{
			@Override
			public AssetRef getDocumentAssetRef()
			{
				return documentAssetRef;
			}
		});
		Map<String, Object> properties = new HashMap<String, Object>();
		// Alternatives are off now, so the placement produces one result per box instead of the
		// candidate lists used for checking.
		properties.put("evtator.modules.transformation.layout-group.include-alternatives", false);
		// Target boxes not found invalid are skipped, so only invalid boxes receive new
		// placements, e.g. boxes A, B, C with B invalid give the skip list [A, C].
		List<String> newSkipList = new ArrayList<String>(targetBoxes.size());
		for (LayoutElementBox box : targetBoxes)
		{
			if (! invalidBoxes.contains(box))
			{
				newSkipList.add(box.getUid());
			}
		}
		properties.put("evtator.modules.transformation.layout-group.skip-box-uids", newSkipList);
		layoutApplication.place(assetPlacement, documentAssetRef, document, placementRule, targetBoxes, properties);
		
		// Reports a modification once boxes were cleared and placement was requested; the
		// placement result itself is not inspected.
		return true;
	}

}
