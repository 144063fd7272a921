/*
 * Static helpers that connect layout boxes and data links to the ACTUAL child relations
 * (ChildAssetElementRel) of a parent asset. They find relations by slug, uid, URI or data link,
 * create relations for new placements, and apply lock flags to boxes and their children. They also
 * remove or dissolve frames, pick storage items and placements, create boxes on the layout server
 * and show dialogs. The instance part runs a content update. updateAssetContents makes one
 * LayoutUtil per call, and doUpdateAssetContent fills and executes a LayoutMessage for each child
 * asset, through either the VFS or the non-VFS path. Two ContentUpdateResult phases then fix boxes
 * and relations, around a re-execute of the document. The instance fields tempDocument, tempFiles,
 * showConfigDialogs, boxParameters and confirmDialogShown are shared by the helper methods for the
 * length of that one call, and tempFiles are deleted at its end.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetelements.AssetPlacementDialog;
import com.evtator.client.javaclient.layout.EvtatorTagUpdater.LayoutEvtatorTags;
import com.evtator.client.javaclient.layout.LayoutApplication.PlacementInfo;
import com.evtator.client.javaclient.layout.LayoutApplication.StoryLinkHandler;
import com.evtator.client.javaclient.layout.LayoutApplication.StoryLinkRemoveHandler;
import com.evtator.client.javaclient.layout.LayoutApplication.StoryLinkUpdateHandler;
import com.evtator.client.javaclient.layout.LayoutMessage.ReportOptions;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsImplVFS;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSet;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.LayoutPathQueryElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutXmlStructure;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.incopy.InCopyDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutPreferences.StorageDef;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformation.Mode;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dialogs.SimpleTableModel;
import com.evtator.client.uisupport.dialogs.TableSelectDialog;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset.Event;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.layout.PlacementType;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.awt.Frame;
import java.awt.Window;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

/**
 * LayoutUtil contains static methods not related to LayoutApplication or class methods used with LayoutApplication.
 */
public class LayoutUtil {
	private static final Logger logger = Logger.getLogger(LayoutUtil.class.getName());

	/**
	 * Transformation specific layout parameters for each box (identified by box GUID)
	 */
	public static class BoxParameters {
		/**
		 * The layout box GUID.
		 */
		public final String boxUid;
		/**
		 * Layout parameters encoded as XML.
		 */
		public final AXml transformationXml;

		/**
		 * Constructor.
		 * 
		 * @param boxUid The GUID of the box.
		 * @param transformationXml Transformation specific layout parameters for each box (identified by box GUID).
		 */
		public BoxParameters(String boxUid, AXml transformationXml) {
			// Both fields are final and public, so a BoxParameters is fixed once built;
			// findBoxParameters matches boxUid against a box uid with equals, and
			// transformationXml is turned into an AssetTransformation by the update paths.
			this.boxUid = boxUid;
			this.transformationXml = transformationXml;
		}
	}
	
	/**
	 * Owner of dialogs, progress logging and nested actions (executeNextEx) during a content
	 * update; also hidden and shown around confirmation dialogs.
	 */
	private final Action action;
	private final LayoutApplication layoutApplication;
	/**
	 * Hidden source document opened for page-area updates; doUpdateAssetContent closes it and sets
	 * it back to null, and the catch block of updateAssetContents closes it if an error left it
	 * open.
	 */
	private LayoutDocument tempDocument;
	/**
	 * Temporary files from transformations and server copies; the finally block of
	 * updateAssetContents deletes them whether the update succeeded or failed.
	 */
	private final List<FileBase> tempFiles = new LinkedList<FileBase>();
	/**
	 * Copied from the current UpdateContentChild before its relations are processed;
	 * getXMLContentFile and getTextContentFile read it to choose the transformation mode.
	 */
	private boolean showConfigDialogs;
	/**
	 * Kept on the instance rather than per child, so the transformation confirmation dialog
	 * appears at most once per updateAssetContents call even when several children are updated.
	 */
	private boolean confirmDialogShown;
	/**
	 * Per-child transformation overrides; null means every box uses the placement stored in its
	 * relation.
	 */
	private Collection<BoxParameters> boxParameters;

	/**
	 * Only updateAssetContents creates instances, one per call, so the mutable fields above live
	 * for exactly one batch of children.
	 */
	private LayoutUtil(Action action, LayoutApplication layoutApplication) {
		this.action = action;
		this.layoutApplication = layoutApplication;
	}

	/**
	 * Writes the box uid into the relation's external id, which getActualChildElementRelByUid
	 * later matches; targets that are not boxes always get their uid.
	 */
	public static void setExternalUidOfFrameIfPossible(ChildAssetElementRel actualChildElementRel, LayoutElement targetLayoutElement) {
		boolean canSetExternalId = true;
		if (targetLayoutElement.getType() == LayoutElementBox.TYPE) {
			LayoutDocument document = targetLayoutElement.getDocument();
			LayoutElementBox box = (LayoutElementBox) targetLayoutElement;
			// Returning here leaves the existing external id untouched, so a relation owned by
			// another asset is not rebound to this document's box.
			if (!box.isMultiStateObject() && actualChildElementRel.getParentAsset() != document.getAssetID()) {
				// don't set any external id if the relation doesn't belong to the document asset
				return;
			}
			// Multi-state objects and documents of the subclass tested here are located by other
			// means (data links, root element), so their relations get a null external id.
			if (box.isMultiStateObject() || document instanceof InCopyDocument) {
				canSetExternalId = false;
			}
		}
		actualChildElementRel.setIdExtern(canSetExternalId ? targetLayoutElement.getUid() : null);
	}
	

	/**
	 * Copies the state of the target box into the relation: image offset, scale and rotation for
	 * picture boxes, overset counts for text boxes. Fields that do not apply are reset to neutral
	 * values, so a relation moved from an image box to a text box does not keep the old image
	 * geometry.
	 */
	public static void setActualAssetElementRelAttributes(ChildAssetElementRel actualChildElementRel, PlaceTarget targetLayoutElement) {
		boolean haveImage = false;
		boolean haveText = false;
		// A null result from saveCast means the target is not a box and is handled like a
		// multi-state object below.
		LayoutElementBox targetBox = targetLayoutElement != null ? targetLayoutElement.saveCast(LayoutElementBox.class) : null;
		if (targetBox != null && !targetBox.isMultiStateObject()) {
			setExternalUidOfFrameIfPossible(actualChildElementRel, targetBox);
			if (targetBox.isPictureBox()) {
				LayoutElementImage imageElement = LayoutElementImage.saveCast(targetBox.getContentElement());
				if (imageElement != null) {
					haveImage = true;
					// Pixel coordinates are converted to millimetres and rounded to three
					// decimals; for example, a converted offset of 12.34567 mm is stored as
					// 12.346.
					actualChildElementRel.setXoffsmm(round(Units.pixel2mm(imageElement.getX())));
					actualChildElementRel.setYoffsmm(round(Units.pixel2mm(imageElement.getY())));
					actualChildElementRel.setScale(imageElement.getScaleX(), imageElement.getScaleY());
					actualChildElementRel.setRotation(round(imageElement.getRotationAngle()));
				}
			} else if (targetBox.isTextBox()) {
				// The direct cast relies on a text box holding a LayoutElementText or null as its
				// content element.
				LayoutElementText textElement = (LayoutElementText) targetBox.getContentElement();
				if (textElement != null) {
					haveText = true;
					actualChildElementRel.setOversetCharcount(textElement.getOversetCharCount());
					actualChildElementRel.setOversetWordcount(textElement.getOversetWordCount());
					actualChildElementRel.setOversetLinecount(textElement.getOversetLineCount());
				}
			}
		} else {
			// No box, or a multi-state object: the relation is not bound to any box uid.
			actualChildElementRel.setIdExtern(null);
		}
		// Neutral image values: zero offset, scale 1:1 and no rotation.
		if (!haveImage) {
			actualChildElementRel.setXoffsmm(0);
			actualChildElementRel.setYoffsmm(0);
			actualChildElementRel.setScale(1, 1);
			actualChildElementRel.setRotation(0);
		}
		// Null rather than zero, so an unknown overset is distinguished from a real count of zero.
		if (!haveText) {
			actualChildElementRel.setOversetCharcount(null);
			actualChildElementRel.setOversetWordcount(null);
			actualChildElementRel.setOversetLinecount(null);
		}
	}
	
	/**
	 * Keeps three decimals: 2.00049 gives Math.round(2000.49) = 2000, so the result is 2.0.
	 */
	private static double round(double v) {
		return Math.round(v * 1000) / 1000.d;
	}

	/**
	 * Applies the requested locks to the frame, then relaxes the follow-on boxes of a text chain.
	 * For boxes that are not picture boxes it sets the locks of every child box, according to
	 * childLock and to the position of the child in the frame hierarchy.
	 */
	public static void setBoxLocking(LayoutElementBox frame, LayoutApplication.BoxLocking locking) {
		frame.setDeleteLock(locking.deleteLock);
		frame.setGeometryLock(locking.geometryLock);
		frame.setContentLock(locking.contentLock);
		String contentType = frame.getContentType();
		if ("text".equals(contentType)) {
			LayoutElementBox nextBox = frame.getNextTextBox();
			// Follow-on boxes of a threaded text stay editable and deletable; only their geometry
			// follows the first box.
			while (nextBox != null) {
				nextBox.setContentLock(false);
				nextBox.setDeleteLock(false);
				nextBox.setGeometryLock(locking.geometryLock);
				nextBox = nextBox.getNextTextBox();
			}
		}
		if (!frame.isPictureBox()) {
			Collection<LayoutElementBox> childElements = frame.getChildBoxesRecursive(true);
			for (LayoutElementBox childBox : childElements) {
				// childLock freezes every child completely, whatever its kind.
				if (locking.childLock) {
					childBox.setDeleteLock(true);
					childBox.setGeometryLock(true);
					childBox.setContentLock(true);
				} else {
					LayoutElementBox parentFrame = childBox.getParentFrame();
					// A child whose parent frame passes isDescendant(frame, true) is locked
					// completely; a child that is itself a frame keeps only its geometry free; any
					// other child is left fully unlocked.
					if (parentFrame != null && parentFrame.isDescendant(frame, true)) {
						childBox.setDeleteLock(true);
						childBox.setGeometryLock(true);
						childBox.setContentLock(true);
					} else if (childBox.isFrame()) {
						childBox.setDeleteLock(true);
						childBox.setGeometryLock(false);
						childBox.setContentLock(true);
					} else {
						childBox.setDeleteLock(false);
						childBox.setGeometryLock(false);
						childBox.setContentLock(false);
					}
				}
			}
		}
	}
	
	/**
	 * Older locking variant: the frame is always delete-locked, picture boxes are always
	 * content-locked, and the content lock of a text frame follows childLock.
	 */
	@Deprecated
	public static void setFrameLocking(LayoutElementBox frame, boolean geometryLock, boolean childLock) {
		frame.setDeleteLock(true);
		frame.setGeometryLock(geometryLock);
		String contentType = frame.getContentType();
		if (frame.isPictureBox()) {
			frame.setContentLock(true);
		} else if ("text".equals(contentType)) {
			frame.setContentLock(childLock);
			LayoutElementBox nextBox = frame.getNextTextBox();
			while (nextBox != null) {
				nextBox.setContentLock(false);
				nextBox.setDeleteLock(false);
				nextBox.setGeometryLock(geometryLock);
				nextBox = nextBox.getNextTextBox();
			}
		}
		if (!frame.isPictureBox()) {
			Collection<LayoutElementBox> childElements = frame.getChildBoxesRecursive(true);
			for (LayoutElementBox childBox : childElements) {
				if (childLock) {
					childBox.setDeleteLock(true);
					childBox.setGeometryLock(true);
					childBox.setContentLock(true);
				} else {
					LayoutElementBox parentFrame = childBox.getParentAssetBox();
					// Children that belong directly to this frame, or to no asset box at all, get
					// the relaxed rules; children of another asset box are locked completely.
					if (parentFrame == null || parentFrame.equals(frame)) {
						if (childBox.isFrame()) {
							childBox.setDeleteLock(true);
							childBox.setGeometryLock(false);
							childBox.setContentLock(true);
						} else {
							childBox.setDeleteLock(false);
							childBox.setGeometryLock(false);
							childBox.setContentLock(false);
						}
					} else {
						childBox.setDeleteLock(true);
						childBox.setGeometryLock(true);
						childBox.setContentLock(true);
					}
				}
			}
		}
		logger.fine("setFrameLocking uid=" + frame.getUid() + ": geometryLock=" + frame.getGeometryLock() +
					", deleteLock=" + frame.getDeleteLock() +
					", contentLock=" + frame.getContentLock() +
					", childLock=" + childLock);
	}

	/**
	 * Same frame and text-chain handling as setFrameLocking, but text frames stay content-unlocked
	 * and child boxes are not touched.
	 */
	public static void setFrameLockingNoChildren(LayoutElementBox frame, boolean geometryLock) {
		frame.setDeleteLock(true);
		frame.setGeometryLock(geometryLock);
		String contentType = frame.getContentType();
		if (frame.isPictureBox()) {
			frame.setContentLock(true);
		} else if ("text".equals(contentType)) {
			frame.setContentLock(false);
			LayoutElementBox nextBox = frame.getNextTextBox();
			while (nextBox != null) {
				nextBox.setContentLock(false);
				nextBox.setDeleteLock(false);
				nextBox.setGeometryLock(geometryLock);
				nextBox = nextBox.getNextTextBox();
			}
		}
	}

	/**
	 * Sets only the child locks of an asset box; picture boxes have no child boxes to handle.
	 */
	public static void setAssetBoxChildLocking(LayoutElementBox assetBox, boolean childLock) {
		if (!assetBox.isPictureBox()) {
			Collection<LayoutElementBox> childElements = assetBox.getChildBoxesRecursive(true);
			for (LayoutElementBox childBox : childElements) {
				if (childLock) {
					childBox.setDeleteLock(true);
					childBox.setGeometryLock(true);
					childBox.setContentLock(true);
				} else {
					LayoutElementBox parentFrame = childBox.getParentAssetBox();
					if (parentFrame == null || parentFrame.equals(assetBox)) {
						if (childBox.isFrame()) {
							childBox.setDeleteLock(true);
							childBox.setGeometryLock(false);
							childBox.setContentLock(true);
						} else {
							childBox.setDeleteLock(false);
							childBox.setGeometryLock(false);
							// Boxes with story-link content keep their current content lock,
							// because their text is maintained through the link.
							if (!childBox.hasStoryLinkContent()) {
								childBox.setContentLock(false);
							}
						}
					} else if (parentFrame.isFrame()) {
						childBox.setDeleteLock(true);
						childBox.setGeometryLock(true);
						if (!childBox.hasStoryLinkContent()) {
							childBox.setContentLock(true);
						}
					}
				}
			}
		}
	}

	@Deprecated
	public static void setFrameLocking(LayoutElementBox[] frames, boolean geometryLock, boolean childLock) {
		// Applies the deprecated single-frame variant to each array entry in order.
		for (int i = 0; i < frames.length; i++) {
			LayoutUtil.setFrameLocking(frames[i], geometryLock, childLock);
		}
	}

	@Deprecated
	public static void setFrameLocking(Collection<LayoutElementBox> frames, boolean geometryLock, boolean childLock) {
		// Same as the array variant, for any collection.
		Iterator<LayoutElementBox> iter = frames.iterator();
		while (iter.hasNext()) {
			LayoutUtil.setFrameLocking(iter.next(), geometryLock, childLock);
		}
	}

	/**
	 * Finds the relation that a frame's slug describes. An exact lookup by the slug's parent,
	 * child and relation indexes is tried first. If it fails, the method looks for an ACTUAL asset
	 * relation whose original child asset is the slug's asset, and repeats the lookup with that
	 * relation's current child asset id.
	 */
	public static ChildAssetElementRel getActualChildElementRel(AssetRef parentAssetRef, LayoutSlug slug, int childCurrVersion) {
		// A null slug means the box carries no placement, so there is nothing to look up.
		if (slug.isNull()){
			return null;
		}
		long childAssetId = slug.getAssetID();
		ChildAssetElementRel childElemRel = AssetUtil.getChildAssetElementRel(parentAssetRef.getAsset(),
																		slug.getActualAssetElementRelParentIndex(),
																		childAssetId,
																		childCurrVersion,
																		slug.getActualAssetElementRelChildIndex(),
																		AssetRelType.ACTUAL,
																		slug.getActualAssetElementRelIndex());
		if (childElemRel != null) {
			return childElemRel;
		}
		// asset ref has changed in the meantime: look for a relation whose original child asset matches
		ChildAssetRel foundChildRel = null;
		for (ChildAssetRel childRel : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
			// Only relations with current-version 0 are considered, and the first match wins.
			if (childRel.getChildAssetOrg() == childAssetId && childRel.getChildCurrversion() == 0) {
				foundChildRel = childRel;
				break;
			}
		}
		if (foundChildRel != null) {
			childAssetId = foundChildRel.getChildAsset();
			return AssetUtil.getChildAssetElementRel(parentAssetRef.getAsset(),
												   slug.getActualAssetElementRelParentIndex(),
												   childAssetId,
												   childCurrVersion,
												   slug.getActualAssetElementRelChildIndex(),
												   AssetRelType.ACTUAL,
												   slug.getActualAssetElementRelIndex());
		}
		return null;
	}

	/**
	 *
	 * @param parentAssetRef an asset which may contain one or more documents
	 * @param box may be belong to an mult-state object or an asset placed in a frame
	 * @param childCurrVersion like {@link Asset#getCurrversion()}
	 */
	public static Collection<ChildAssetElementRel> getActualChildElementRelsByBox(AssetRef parentAssetRef, LayoutElementBox box, int childCurrVersion) {
		Check.notNull(parentAssetRef, "no parentAssetRef");
		Check.notNull(box, "no box");

		if (box.isTextBox()) {
			// Relations are tied to the first box of a text chain, so any box of the chain is
			// normalized to that one.
			box = box.getFirstTextBox();
		}
		if (!box.belongsTo(parentAssetRef.getAsset())) {
			return Collections.emptySet();
		}

		if (box.isFrame()) {
			ChildAssetElementRel childElemRel = getActualChildElementRel(parentAssetRef, box.getSlug(), childCurrVersion);
			if (childElemRel != null) {
				return Collections.singleton(childElemRel);
			}
		} else {
			if (box.isMultiStateObject()) {
				// With no root element, or with no data links, a multi-state object falls through
				// to the empty set at the end.
				AssetElement rootElement = parentAssetRef.struct().getRootAssetElement(AssetRelType.ACTUAL);
				if (rootElement != null) {
					int rootElementIdx = rootElement.getIdx();
					List<DataLink> dataLinks = box.getDataLinks();
					if (!dataLinks.isEmpty()){
						List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>();
						for (DataLink fileLink : dataLinks) {
							for (ChildAssetElementRel childElemRel : getActualChildElementRelsByUri(parentAssetRef, fileLink.getUri(), childCurrVersion)) {
								String externalId = childElemRel.getIdExtern();
								// Multi-state placements live on the root element and carry no
								// external id; relations that are bound to a uid belong to frames.
								if (externalId==null && childElemRel.getParentIdx()==rootElementIdx){
									result.add(childElemRel);
								}
							}
						}
						return result;
					}
				}
			} else {
				// In a text asset only relations without an external id count, because text
				// placements are matched through the file link rather than a box uid.
				if (LayoutSupport.isTextAsset(parentAssetRef)) {
					List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>();
					FileLink fileLink = box.getFileLink();
					if (fileLink != null && fileLink.isPlacedAssetURL()) {
						for (ChildAssetElementRel childElemRel : getActualChildElementRelsByUri(parentAssetRef, fileLink.getUri(), childCurrVersion)) {
							if (childElemRel.getIdExtern() == null) {
								result.add(childElemRel);
							}
						}
					}
					return result;

				} else {
					// A box whose document asset differs from the given parent belongs to an asset
					// placed inside the document.
					boolean isSubFrame = (box.getDocument().getAssetID() != parentAssetRef.getId());
					if (isSubFrame) {
						AssetElement rootElement = parentAssetRef.struct().getRootAssetElement(AssetRelType.ACTUAL);
						// With no root element, -1 is used, so the filter below keeps every
						// relation whose parent index differs from -1.
						int rootElementIdx = (rootElement != null) ? rootElement.getIdx() : -1;
						List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>();
						FileLink fileLink = box.getFileLink();
						if (fileLink != null && fileLink.isPlacedAssetURL()) {
							for (ChildAssetElementRel childElemRel : getActualChildElementRelsByUri(parentAssetRef, fileLink.getUri(), childCurrVersion)) {
								if (childElemRel.getParentIdx() != rootElementIdx) {
									result.add(childElemRel);
								}
							}
						}
						return result;
					} else {
						ChildAssetElementRel childElemRel = getActualChildElementRelByUid(parentAssetRef, box.getUid(), childCurrVersion);
						// The uid match alone is not enough; isTargetOf must also confirm that the
						// box is the target of the relation.
						if (childElemRel != null && box.isTargetOf(childElemRel)) {
							return Collections.singleton(childElemRel);
						}
					}
				}
			}
		}
		return Collections.emptySet();
	}

	/**
	 * 
	 * @param parentAssetRef asset which may contain one or more documents
	 * @param dataLink a link pointing to the parent asset parentAssetRef (same asset id and version) or may be a child asset.
	 * @param childCurrVersion like {@link Asset#getCurrversion()}
	 */
	public static Collection<ChildAssetElementRel> getActualChildElementRelsByDataLink(AssetRef parentAssetRef, DataLink dataLink, int childCurrVersion) {
		Check.notNull(parentAssetRef, "no parentAssetRef");
		Check.notNull(dataLink, "no dataLink");

		// Only links to placed assets that belong to this parent asset are resolved; every other
		// link yields an empty set.
		if (dataLink.isPlacedAsset() && dataLink.belongsToParentAsset(parentAssetRef.getId())) {
			Collection<ChildAssetElementRel> rels =
				getActualChildElementRelsByUri(parentAssetRef, dataLink.getUri(), childCurrVersion);
			if (!rels.isEmpty()) {
				return rels;
			}
			// If no relation matches the URI directly, a EVTATOR data link or a volume path falls
			// back to the frames that use the link. The result starts as an immutable singleton
			// and becomes an ArrayList once a second element arrives.
			if (dataLink.isEvtatorDataLink() || dataLink.isVolumePath()) {
				Collection<ChildAssetElementRel> result = null;
				for (LayoutElementBox box : dataLink.getBoxes()) {
					if (box.isFrame()) {
						ChildAssetElementRel childElemRel = getActualChildElementRel(parentAssetRef, box.getSlug(), childCurrVersion);
						if (childElemRel != null) {
							if (result == null) {
								result = Collections.singleton(childElemRel);
							} else {
								if (result.size() == 1) {
									result = new ArrayList<ChildAssetElementRel>(result);
								}
								result.add(childElemRel);
							}
						}
					}
				}
				if (result != null) {
					return result;
				}
			}
		}
		return Collections.emptySet();
	}

	/**
	 * Use this method if you don't know the layout box, see also {@link #getActualChildElementRelByUid(AssetRef, String, int)}.
	 * May return more than one ChildAssetElementRel for box elements referencing the same child asset multiple times.
	 * 
	 * @param parentAssetRef
	 * @param uri Anything else but {@code http://(content) asset} or {@code file://(volume) paths} return an empty collection.
	 * @param childCurrVersion like {@link Asset#getCurrversion()}
	 */
	public static Collection<ChildAssetElementRel> getActualChildElementRelsByUri(AssetRef parentAssetRef, String uri, int childCurrVersion) {
		Check.notNull(parentAssetRef, "no parentAssetRef");
		Check.notNull(uri, "no uri");
		List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>(2);
		for (ChildAssetElementRel childElemRel : parentAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (isActualChildElementRelForUri(childElemRel, uri, childCurrVersion)) {
				result.add(childElemRel);
			}
		}
		return result;
	}

	/**
	 * 
	 * @param elementRel a relation of type {@link AssetRelType#ACTUAL}
	 * @param uri Anything else but {@code http://(content) asset} or {@code file://(volume) paths} returns false.
	 * @param childCurrVersion like {@link Asset#getCurrversion()}
	 * 
	 * @see ShortUrlUtil
	 */
	public static boolean isActualChildElementRelForUri(ChildAssetElementRel elementRel, String uri, int childCurrVersion) {
		// A current-version mismatch rejects the relation before any URI parsing is done.
		if (elementRel.getChildCurrversion() != childCurrVersion) {
			return false;
		}
		try {
			Check.notNull(elementRel, "no elementRel");
			Check.notNull(uri, "no uri");
			Check.isTrue(elementRel.getType() == AssetRelType.ACTUAL, "Not an elementRel of type 'actual'");

			Asset.getAssetEx(elementRel);
			String restURL = null;
			// Both accepted URI forms are normalized to a REST URL, so the comparison below only
			// has to handle one form.
			if (FileLink.isVirtualFileSystemURL(uri)) {
				restURL = VFileSystemUtil.fileUrlToRestUrl(uri);
			} else if (FileLink.isEvtatorRestURL(uri)) {
				restURL = uri;
			}
			if (restURL != null) {
				long orgChildAssetId = getOriginalChildAssetId(elementRel);
				restURL = ShortUrlUtil.checkAndResolveUrlWithFilename(restURL);
				// The substring test is only a cheap pre-filter on the current or the original
				// child id; the placement comparison below decides the result.
				if (restURL.contains(String.valueOf(elementRel.getChildAsset())) || orgChildAssetId>0 && restURL.contains(String.valueOf(orgChildAssetId))) {
					AssetPlacementI restPlacement = AssetPlacements.createPlacementFromRestURL(restURL, false);
					AssetPlacementI relPlacement = AssetPlacements.createPlacementFromElementRel(elementRel, false);
					if (restPlacement.isEqualPlacement(relPlacement, false)) {
						return true;
					} else if (orgChildAssetId != -1 && restPlacement.getAssetId() == orgChildAssetId) {
						// Retry with the REST placement moved onto the current child asset at
						// current-version 0, so a link that still names the original asset
						// matches.
						restPlacement = restPlacement.cloneWithNewAsset(elementRel.getChildAsset(), 0);
						if (restPlacement.isEqualPlacement(relPlacement, false)) {
							// asset ref has changed in the meantime
							return true;
						}
					}
				}
			} else if (FileLink.isVolumePathURL(uri)) {
				// Volume paths match by suffix: the relation's URL must be a storage-ref URI that
				// ends with the link's relative path.
				String relPath = FileLink.getRelPathFromVolumeURL(uri);
				assert relPath != null && !relPath.isEmpty();
				return isStorageRefURI(elementRel.getUrl()) && elementRel.getUrl().endsWith(relPath);
			} else {
				// other URLs are not handled - don't log a warning
			}
		} catch (MalformedURLException e) {
			// An unparsable URI is logged and treated as no match instead of failing the whole
			// lookup.
			logger.log(Level.WARNING, "Cannot parse URI \"" + uri + "\": " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns -1 when the relation has no asset relation; callers treat values of 0 or less as no
	 * original asset.
	 */
	private static long getOriginalChildAssetId(ChildAssetElementRel childElemRel) {
		ChildAssetRel childRel = childElemRel.getAssetRel();
		if (childRel != null) {
			return childRel.getChildAssetOrg();
		}
		return -1;
	}

	/**
	 * Use this method only if you know the uid of a box. Works only for boxes.
	 * 
	 * @param parentAssetRef
	 * @param uid
	 * @param childCurrVersion like {@link Asset#getCurrversion()}
	 */
	public static ChildAssetElementRel getActualChildElementRelByUid(AssetRef parentAssetRef, String uid, final int childCurrVersion) {
		// The final copy lets the anonymous filter class capture the parameter.
		final String uid2 = uid;
		return parentAssetRef.struct().getChildAssetElementRelIter().addFilter(new DataObjectIterable.Filter<ChildAssetElementRel>() {
				@Override
				public boolean filter(ChildAssetElementRel r) {
					return uid2.equals(r.getIdExtern()) && r.getType() == AssetRelType.ACTUAL && r.getChildCurrversion() == childCurrVersion;
				}
			}).first();
	}

	/**
	 *
	 * @see #getActualChildElementRel(AssetRef, LayoutSlug, int)
	 */
	public static ChildAssetElementRel getActualChildElementRelEx(AssetRef parentAssetRef, LayoutSlug slug, final int childCurrVersion) {
		ChildAssetElementRel rel = getActualChildElementRel(parentAssetRef, slug, childCurrVersion);
		if (rel == null) {
			throw new LayoutRTException("LayoutUtil.10", "assetChildElementRel not found for asset {0}, childCurrVersion {1}, slug {2}",
										parentAssetRef, childCurrVersion, slug.toDialog());
		}
		return rel;
	}
	
	/**
	 * Get the actual child relation from the parent asset to the asset placed in the given asset box.
	 * Falls back to a relation whose original child asset is the asset of the box.
	 * @param box the asset box
	 * @param parentAssetRef the parent asset in which the asset of the box is placed
	 * @return the relation or null if not found
	 */
	public static ChildAssetRel getActualChildRelForAssetBox(LayoutElementBox box, AssetRef parentAssetRef) {
		long childAssetId = box.getAssetID(); 
		// -1 is the asset id of a box that holds no placed asset.
		if (childAssetId == -1) {
			return null;
		}
		Asset parent = parentAssetRef.getAsset(); 
		ChildAssetRel childAssetRel = parent.struct().getChildAssetRel(childAssetId, 0, AssetRelType.ACTUAL);
		if (childAssetRel != null) {
			return childAssetRel;
		}
		for (ChildAssetRel childRel : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
			if (childRel.getChildAssetOrg() == childAssetId && childRel.getChildCurrversion() == 0) {
				return childRel;
			}
		}
		return null;
	}
	
	/**
	 * Get the storage item of the root element of the document asset.
	 * @param storageKey the key of the storage item
	 * @param mimetypes the accepted mimetypes of the storage item
	 * @return requested asset storage (!= null)
	 * @exception LayoutRTException
	 */
	public static StorageItem getDocumentAssetStorageEx(AssetRef assetRef, String storageKey, String[] mimetypes) {
		StorageItem result = null;
		AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetRelType.ACTUAL);
		if (assetElement != null) {
			result = getAssetStorage(assetElement, storageKey, mimetypes);
		}
		if (result == null) {
			if (mimetypes.length == 1) {
				throw new LayoutRTException("LayoutUtil.no-document-storage",
											"No storage found for root element of asset {0} and key {1} and mimetype {2}",
											assetRef, storageKey, mimetypes[0]);
			} else {
				throw new LayoutRTException("LayoutUtil.no-document-storage",
											"No storage found for root element of asset {0} and key {1} and mimetypes {2}",
											assetRef, storageKey, java.util.Arrays.toString(mimetypes));
			}
		}
		return result;
	}

	/**
	 * Tries the mimetypes in the given order and returns the first hit; an empty array yields
	 * null.
	 */
	public static StorageItem getAssetStorage(AssetElement assetElement, String storageKey, String[] mimetypeNames) {
		for (String mimetype : mimetypeNames) {
			StorageItem storage = assetElement.struct().getStorageItem(storageKey, mimetype);
			if (storage != null) {
				return storage;
			}
		}
		return null;
	}

	/**
	 * Without a parent asset, the asset's own form input file is preferred over its master
	 * storage. With a parent, the parent's root master is used, and assetRef is only logged.
	 */
	public static FileBase getLocalFile(AssetRef parentAssetRef, AssetRef assetRef, String[] mimetypes) {
		logger.fine("getLocalFile [assetRef=" + assetRef + ", parentAssetRef=" + parentAssetRef + "] - start");
		FileBase localFile;
		if (parentAssetRef == null) {
			ClientAsset clientAsset = ClientAsset.wrap(assetRef);
			localFile = clientAsset.getLocalFormularInputFile();
			if (localFile == null) {
				StorageItem storage = getDocumentAssetStorageEx(assetRef, "master", mimetypes);
				localFile = storage.getLocalFileEx();
			}
		} else {
			StorageItem storage = getDocumentAssetStorageEx(parentAssetRef, "master", mimetypes);
			localFile = storage.getLocalFileEx();
		}
		logger.fine("getLocalFile [assetRef=" + assetRef + ", parentAssetRef=" + parentAssetRef + ", localFile=" + localFile + "] - finished");
		return localFile;
	}


	/**
	 * Get the storage item of the placed child asset described by the given relation.
	 * @param childAssetRef the placed asset
	 * @param actualAssetElementRel the actual relation of the placement
	 * @return requested asset storage (!= null)
	 * @exception LayoutRTException if no storage item is found
	 */
	public static StorageItem getAssetStorageEx(AssetRef childAssetRef, ChildAssetElementRel actualAssetElementRel, boolean allowDifferentMimetype) {
		return getAssetStorageEx(childAssetRef, actualAssetElementRel, null, allowDifferentMimetype);
	}

	/**
	 * Get the storage item of the placed child asset described by the given relation.
	 * @param childAssetRef the placed asset
	 * @param actualAssetElementRel the actual relation of the placement
	 * @return requested asset storage (!= null)
	 * @exception LayoutRTException if no storage item is found
	 */
	public static StorageItem getAssetStorageEx(AssetRef childAssetRef, ChildAssetElementRel actualAssetElementRel, String layoutMimetypeID, boolean allowDifferentMimetype) {
		// Delegates the lookup to LayoutSupport and turns null into an exception that names the
		// storage key and mimetype from the relation.
		StorageItem storage = LayoutSupport.getAssetStorage(childAssetRef, actualAssetElementRel, layoutMimetypeID, allowDifferentMimetype);
		if (storage == null) {
			throw new LayoutRTException(	"LayoutUtil.30", "No storage item found for asset {0}, parentElementRel {1}, storage key {2} and mimetype {3}",
											childAssetRef,	actualAssetElementRel, actualAssetElementRel.getChildStorageKey(), actualAssetElementRel.getChildStorageMimetype());
		}
		return storage;
	}


	/**
	 * Resolves the storage behind a nested frame. It first pushes the asset ids of the frame and
	 * its parent frames until it reaches a frame of the document asset. Popping from outermost to
	 * innermost, it then walks down the placed assets; for example, a frame with asset A inside a
	 * frame with asset B in document D ends with childAssetRef B and parentAssetRef A. Any missing
	 * relation or asset gives null.
	 */
	@Deprecated
	public static StorageItem getAssetStorageByFrame(LayoutElementBox frame, AssetRef documentAssetRef, Iterable<AssetRef> placedAssetRefs, String layoutMimetypeID, boolean onlyExactAssetVersion) {
		// first, get parent assets of the frame
		Stack<Long> assetIdStack = new Stack<Long>();
		LayoutElementBox parentFrame = frame;
		while (parentFrame != null && parentFrame.getAssetID() != documentAssetRef.getId()){
			assetIdStack.add(parentFrame.getSlugEx().getAssetID());
			parentFrame = parentFrame.getParentFrame();
		}
		// then get document asset storage
		AssetRef parentAssetRef = documentAssetRef;
		AssetRef childAssetRef = documentAssetRef;
		while (!assetIdStack.isEmpty()) {
			long childAssetId = assetIdStack.pop();
			ChildAssetRel childAssetRel = parentAssetRef.getAsset().struct().getChildAssetRel(childAssetId, 0, AssetRelType.ACTUAL);
			if (childAssetRel == null) {
				return null;
			}
			childAssetRef = parentAssetRef;
			// With onlyExactAssetVersion the placed asset must be the exact version recorded in
			// the relation; otherwise any loaded version with that id is accepted.
			if (onlyExactAssetVersion) {
				parentAssetRef = AssetUtil.findByIdAndVersion(placedAssetRefs, childAssetId, childAssetRel.getChildVersion());
			} else {
				parentAssetRef = AssetUtil.findById(placedAssetRefs, childAssetId);
			}
			if (parentAssetRef == null){
				return null;
			}
		}

		// If the stack was empty, both references are still the document asset.
		ChildAssetElementRel childAssetElementRel = getActualChildElementRel(childAssetRef, frame.getSlugEx(), 0);
		if (childAssetElementRel == null) {
			return null;
		}
		return LayoutSupport.getAssetStorage(parentAssetRef, childAssetElementRel, layoutMimetypeID, false);
	}

	/**
	 * Text boxes with an XML structure keep the structure and only have its values reset; any
	 * other box loses its content element.
	 */
	public static void removeBoxContent(LayoutElementBox box) {
		final boolean hasXmlStructure = box.isTextBox() && box.hasXmlStructure();
		if (hasXmlStructure) {
			box.getXmlStructure().resetValues();
		} else {
			LayoutElement contentElement = box.getContentElement();
			if (contentElement != null) {
				logger.info("remove box content: uid=" + contentElement.getUid());
				contentElement.delete();
			}
		}
	}

	/**
	 * Remove the frame attributes and the content of the specified frame; delete the box if deleteBox is set.
	 */
	public static void removeFrame(LayoutElementBox frame, boolean deleteBox) {
		final boolean hasXmlStructure = frame.isTextBox() && frame.hasXmlStructure();
		logger.info("remove frame: uid=" + frame.getUid() + ", asset=" + frame.getSlug().getAssetID() + ", contentType=" + frame.getContentType());

		if (!deleteBox && hasXmlStructure) {
			frame.removeFrameAttributes();
			frame.getXmlStructure().resetValues();
		} else {
			if (frame.getContentType().equals("none")) {
				Collection<LayoutElementBox> childElements = frame.getChildBoxesRecursive(true);
				for (LayoutElementBox childBox : childElements) {
					// Anchored child boxes are left in place; only free-standing children are
					// deleted.
					if (!childBox.isAnchoredBox()) {
						if (childBox.isFrame()) {
							logger.info("remove child frame: " + childBox.getUid() + ", asset=" + childBox.getSlug().getAssetID());
						} else {
							logger.fine("remove non-frame child box: " + childBox.getUid());
						}
						childBox.delete();
					}
				}
			} else if (!deleteBox) {
				LayoutElement contentElement = frame.getContentElement();
				if (contentElement != null) {
					logger.info("remove frame content: uid=" + contentElement.getUid());
					contentElement.delete();
				}
			}
			frame.removeFrameAttributes();
			if (deleteBox) {
				frame.delete();
			}
		}
	}

	/**
	 * dissolve box and it's child frames recursively - delete all boxes and convert all frame boxes to non-frame boxes
	 */
	public static void dissolveAssetBox(Action action, LayoutElementBox assetBox, AssetRef documentAssetRef) throws Exception {
		dissolveAssetBox(action, assetBox, documentAssetRef, null);
	}

	/**
	 * dissolve box and it's child frames recursively - delete all boxes and convert all frame boxes to non-frame boxes
	 */
	public static void dissolveAssetBox(Action action, LayoutElementBox assetBox,
										AssetRef documentAssetRef, AssetRef assetBoxAssetRefOpt) throws Exception {
		if (assetBox.isPictureBox()) {
			// Picture boxes cannot be dissolved; callers remove their frame attributes instead.
			throw new LayoutRTException("Detach.dissolve-image", "content type image is not allowed to dissolve (frame {0})", assetBox.getUid());
		}

		FileLink fileLink = assetBox.getFileLink();
		if (!assetBox.isFrame() && fileLink != null) {
			if (fileLink.isStoryLink()) {
				assetBox.changeToNonStoryLinkBox(); 
			} else {
				FileBase file = fileLink.getFile();
				LayoutApplication layoutApplication = assetBox.getDocument().getLayoutApplication();
				LayoutMessage message = layoutApplication.createMessage();
				// Builds its own message and executes it right away, so the imported text is on
				// the server before the box is changed further.
				layoutApplication.importTextWithoutFileLink(assetBox, file, null, message, null);
				layoutApplication.executeMessage(message);
			}
		} else {
			String oldParentUid = assetBox.getUid();
			String newParentUid = assetBox.getParentUid();

			// convert all child frames into top level frames
			if (assetBoxAssetRefOpt == null && assetBox.getAssetID() != -1) {
				// The asset of the box is needed to find the relations of its sub-frames, so it is
				// fetched from the cache synchronously when the caller did not pass it.
				assetBoxAssetRefOpt = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetBox.getAssetID()));
			}
			convertChildAssetBoxesIntoTopLevelBoxes(action, assetBox, documentAssetRef, assetBoxAssetRefOpt);

			// update parent frame uids to reflect new hierarchie 
			for (LayoutElementBox childBox : assetBox.getChildBoxesRecursive(false)) {
				// Children deleted while the nested assets were converted are skipped.
				if (!childBox.isDeleted()) {
					if (oldParentUid.equals(childBox.getParentUid())) {
						// Only direct children are moved to the dissolved box's parent; deeper
						// descendants keep their own parents.
						childBox.setParentUidIfPossible(newParentUid);
					}
					if (!childBox.isFrame()) {
						childBox.removeFrameAttributes();
					}
				}
			}
			assetBox.removeFrameAttributes();
			// delete the box if it has no content
			if ("none".equals(assetBox.getContentType())) {
				assetBox.delete();
			}
		}
	}

	/**
	 * Convert all sub frames of a placed asset into top level frames. Sub frames whose asset is not found are dissolved.
	 */
	public static void convertChildAssetBoxesIntoTopLevelBoxes(Action action, LayoutElementBox box, AssetRef documentAssetRef, AssetRef oldParentAssetRef) throws Exception {
	    // The asserts run only when assertions are enabled; the code below assumes a live box that
	    // is attached to a document.
	    assert !box.isDisposed() : "box " + box + " is disposed";
	    assert box.getDocument() != null : "box " + box + " has no document"; 
		ArrayList<LayoutElementBox> childAssetBoxes = new ArrayList<LayoutElementBox>();
		box.getSubAssetBoxes(childAssetBoxes);
		for (LayoutElementBox childFrame : childAssetBoxes) {
			AssetRef childAssetRef = null;
			boolean isInvalidAssetBox = false; 
			if (childFrame.getAssetID() != -1) {
				ChildAssetRel childAssetRel = getActualChildRelForAssetBox(childFrame, oldParentAssetRef);
				if (childAssetRel == null) {
					logger.warning("actual child relation from parent asset " +oldParentAssetRef.getId()+ " to asset " + childFrame.getAssetID() + " not found for box " + childFrame.getUid());
				} else {
					childAssetRef = LoadAssetsAction.loadAssetVersion(action, childAssetRel.getChildAsset(), childAssetRel.getChildVersion());
					if (childAssetRef == null) {
						logger.warning("placed child asset " +childAssetRel.getChildAsset() + " (version "+childAssetRel.getChildVersion()+") not found for box " + childFrame.getUid());
					}
				}
			}
			if (childAssetRef != null) {
				logger.info("found child frame - uid: " + childFrame.getUid() + ", asset: " + childAssetRef.getDisplayName());
				if (!convertChildAssetBoxIntoTopLevelBox(documentAssetRef, oldParentAssetRef, childAssetRef, childFrame)) {
					isInvalidAssetBox = true;
				}
			} else {
				isInvalidAssetBox = true;
			}
			if (isInvalidAssetBox) {
				if (childFrame.isFrame()) {
					if (childFrame.isPictureBox()) {
						childFrame.removeFrameAttributes();
					} else {
						// Recursion: dissolveAssetBox calls this method again for the children of
						// the box being dissolved.
						dissolveAssetBox(action, childFrame, documentAssetRef, childAssetRef);
					}
				}
			}
		}

	}


	/**
	 * Frames are handled by convertChildFrameIntoTopLevelFrame. A non-frame box copies every old
	 * relation matched through its data links into the document asset, and returns false when none
	 * matches, so the caller dissolves it.
	 */
	private static boolean convertChildAssetBoxIntoTopLevelBox(AssetRef documentAssetRef, AssetRef oldParentAssetRef, AssetRef childAssetRef, LayoutElementBox box) {
		if (box.isFrame()) {
			return convertChildFrameIntoTopLevelFrame(documentAssetRef, oldParentAssetRef, childAssetRef, box);
		} else {
			Collection<ChildAssetElementRel> oldChildElementRels = new ArrayList<ChildAssetElementRel>();
			for (DataLink dataLink : box.getDataLinks()) {
				if (dataLink.getUri() != null) {
					oldChildElementRels.addAll(getActualChildElementRelsByUri(oldParentAssetRef, dataLink.getUri(), 0));
				}
			}
			if (oldChildElementRels.isEmpty()) {
				return false;
			} else {
				Asset documentAsset = documentAssetRef.getAsset();
				int oldRootElementIndex = oldParentAssetRef.struct().getRootAssetElement(AssetRelType.ACTUAL).getIdx();
			    for (ChildAssetElementRel oldChildAssetElementRel : oldChildElementRels) {
			    	ChildAssetRel oldChildRel = oldChildAssetElementRel.getAssetRelEx();
					// The asset relation only has to exist in the document asset; it is created
					// from the old one if it is missing.
					ChildAssetRel assetRel = documentAsset.struct().getChildAssetRel(oldChildRel.getChildAsset(), oldChildRel.getChildCurrversion(), oldChildRel.getSubtype());
					if (assetRel == null) {
						assetRel = documentAsset.struct().createNewChildFromTemplate(oldChildRel);
					}
			    	int parentElementIndex;
			    	// Relations that sat on the old asset's root element go to the document's root
			    	// element; all others go to the first element of the document's child
			    	// sequence.
			    	if (oldChildAssetElementRel.getParentIdx() == oldRootElementIndex) {
						// child frame asset is the root element from the child document asset 
			    		parentElementIndex = documentAsset.struct().getRootAssetElement(AssetRelType.ACTUAL).getIdx();
			    	}	else {
			    		parentElementIndex = documentAsset.struct().getFirstInChildSequence(AssetRelType.ACTUAL).getIdx();
			    	}
					ChildAssetElementRel newChildAssetElementRel = documentAsset.struct().createNewChildFromTemplate(oldChildAssetElementRel);
					// The next free relation index for this parent, child and key, so the copy
					// does not collide with a relation that is already there.
					int index = documentAsset.struct().getChildElementRelNextIndex(parentElementIndex, newChildAssetElementRel.getChildAsset(), newChildAssetElementRel.getChildIdx(), newChildAssetElementRel.getKey());
					newChildAssetElementRel.setRelIdx(index);
					newChildAssetElementRel.setParentIdx(parentElementIndex);
					// The copied relation is cut from its source record.
					newChildAssetElementRel.setSourceSid(null);
					setExternalUidOfFrameIfPossible(newChildAssetElementRel, box);
			    }
				return true;
			}
		}
	}


	/** changed child frame into top-level frame
	 *
	 * @param documentAssetRef document which contains child
	 * @param oldParentAssetRef the old parent child (before it was converted into a non-frame box)
	 * @param childAssetRef
	 * @param frame
	 * @return false if the relation of the placement is missing
	 */
	private static boolean convertChildFrameIntoTopLevelFrame(AssetRef documentAssetRef, AssetRef oldParentAssetRef, AssetRef childAssetRef, LayoutElementBox frame) {
		assert frame.isFrame() : "not a frame: " + frame.toDialog();
		LayoutSlug slug = frame.getSlugEx();
		
		Asset documentAsset = documentAssetRef.getAsset();

	    ChildAssetElementRel oldChildAssetElementRel = getActualChildElementRel(oldParentAssetRef, frame.getSlug(), 0);
	    if (oldChildAssetElementRel == null) {
			logger.warning("missing relation for placement: frame=" + frame.getUid() + ", placed asset=" + slug.getAssetID() + ", parentIndex=" + slug.getActualAssetElementRelParentIndex() + ", childIndex=" + slug.getActualAssetElementRelChildIndex() + ", relIndex=" + slug.getActualAssetElementRelIndex());
			showWarningDialog(frame.getDocument().getLayoutApplication(), "layout-application-missing-relation", frame.toDialog());
			return false;
	    }

		int oldRootElementIndex = oldParentAssetRef.struct().getRootAssetElement(AssetRelType.ACTUAL).getIdx();
	    ChildAssetRel oldChildRel = oldChildAssetElementRel.getAssetRelEx();
		ChildAssetRel assetRel = documentAsset.struct().getChildAssetRel(oldChildRel.getChildAsset(), oldChildRel.getChildCurrversion(), oldChildRel.getSubtype());
		if (assetRel == null) {
			assetRel = documentAsset.struct().createNewChildFromTemplate(oldChildRel);
		}

    	int parentElementIndex;
    	if (oldChildAssetElementRel.getParentIdx() == oldRootElementIndex) {
			// child frame asset is the root element from the child document asset 
    		parentElementIndex = documentAsset.struct().getRootAssetElement(AssetRelType.ACTUAL).getIdx();
    	}	else {
    		parentElementIndex = documentAsset.struct().getFirstInChildSequence(AssetRelType.ACTUAL).getIdx();
    	}
		ChildAssetElementRel assetElementRel = documentAsset.struct().createNewChildFromTemplate(oldChildAssetElementRel);
		int index = documentAsset.struct().getChildElementRelNextIndex(parentElementIndex, assetElementRel.getChildAsset(), assetElementRel.getChildIdx(), assetElementRel.getKey());
		assetElementRel.setRelIdx(index);
		assetElementRel.setParentIdx(parentElementIndex);

		// Plain alias of the copied relation; no new object is created.
		ChildAssetElementRel newChildAssetElementRel = assetElementRel; 
		newChildAssetElementRel.setSourceSid(null);
		setExternalUidOfFrameIfPossible(newChildAssetElementRel, frame);

		// The slug now names the placed asset and the new relation, so later slug lookups against
		// the document asset find it.
		slug.setAssetRefAttributes(childAssetRef);
	 	slug.setActualAssetElementRelAttributes(newChildAssetElementRel);
		// Same lock pattern as a placed frame: content and delete are locked, geometry stays free.
		frame.setContentLock(true);
		frame.setDeleteLock(true);
		frame.setGeometryLock(false);
		frame.setLabel(String.valueOf(childAssetRef.getAsset().getId()));

		return true;
	}

	/**
	 * Deletes the box and its free-standing descendants without reporting them.
	 */
	public static void removeBoxRecursive(LayoutElementBox box) {
		removeBoxRecursive(box, null);
	}

	/**
	 * Children are deleted only when neither they nor their anchored parent are anchored; anchored
	 * boxes stay. The box itself is added to deletedBoxes last, after its children.
	 */
	public static void removeBoxRecursive(LayoutElementBox box, Collection<? super LayoutElementBox> deletedBoxes) {
		Collection<LayoutElementBox> childElements = box.getChildBoxesRecursive(true);
		for (Iterator<LayoutElementBox> iter = childElements.iterator(); iter.hasNext();) {
			LayoutElementBox childBox = iter.next();
			if (!childBox.isAnchoredBox() && childBox.getAnchoredParentBox() == null) {
				childBox.delete();
				if (deletedBoxes != null) {
					deletedBoxes.add(childBox);
				}
			}
		}
		box.delete();
		if (deletedBoxes != null) {
			deletedBoxes.add(box);
		}
	}

	/**
	 * In server mode the dialog is skipped and the call returns as if confirmed. Otherwise the
	 * action is hidden during the dialog; a refusal throws UserCancelledException, and show() runs
	 * only after confirmation.
	 */
	public static void showConfirmDialog(LayoutApplication layoutApplication, String messageKey, Object... param) throws UserCancelledException {
		if (layoutApplication.isServerMode()) {
			return;
		}
		Action action = layoutApplication.getCurrentActionEx().getActiveAction();
		action.hide();
		ApplicationSession appSession = action.getSession();
		if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString("confirm"), appSession.getLocalizedString(messageKey, param),
											 action.getOwnerWindowComponent())) {
			throw new UserCancelledException();
		}
		action.show();
	}

	/**
	 * Same flow as showConfirmDialog, with the localized warning title.
	 */
	public static void showWarningDialogWithCancel(LayoutApplication layoutApplication, String messageKey, Object... param) throws UserCancelledException {
		if (layoutApplication.isServerMode()) {
			return;
		}
		Action action = layoutApplication.getCurrentActionEx().getActiveAction();
		action.hide();
		ApplicationSession appSession = action.getSession();
		if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString("layout-application-warning"), appSession.getLocalizedString(messageKey, param),
											 action.getOwnerWindowComponent())) {
			throw new UserCancelledException();
		}
		action.show();
	}

	/**
	 * Warning without a choice: in server mode nothing happens, and in the client the error dialog
	 * runs between hiding and showing the action.
	 */
	public static void showWarningDialog(LayoutApplication layoutApplication, String messageKey, Object... param) {
		if (layoutApplication.isServerMode()) {
			return;
		}
		Action action = layoutApplication.getCurrentActionEx().getActiveAction();
		action.hide();
		ApplicationSession appSession = action.getSession();
		DialogFactory.showErrorDialog(appSession.getLocalizedString("layout-application-warning"), appSession.getLocalizedString(messageKey, param),
									  action.getOwnerWindowComponent());
		action.show();
	}

	/**
	 * Same flow as showWarningDialog with an information dialog.
	 */
	public static void showInfoDialog(LayoutApplication layoutApplication, String messageKey, Object... param) {
		if (layoutApplication.isServerMode()) {
			return;
		}
		Action action = layoutApplication.getCurrentActionEx().getActiveAction();
		action.hide();
		ApplicationSession appSession = action.getSession();
		DialogFactory.showInfoDialog(appSession.getLocalizedString("layout-application-info"), appSession.getLocalizedString(messageKey, param),
									 action.getOwnerWindowComponent());
		action.show();
	}

	/**
	 * Shows the exception in the standard dialog; the cast assumes the action's owner is an
	 * AppWindow.
	 */
	public static void showErrorDialog(LayoutApplication layoutApplication, Throwable exception) {
		if (layoutApplication.isServerMode()) {
			return;
		}

		Action action = layoutApplication.getCurrentActionEx().getActiveAction();
		action.hide();
		ExceptionDialog.showDialog((AppWindow) action.getOwner(), exception, null, null);
		action.show();
	}

	/**
	 * Boxes that are not text boxes, and text boxes without content, write zero for all three
	 * counts, so no stale counts stay on the storage.
	 */
	public static void setAssetStorageAttributes(StorageItem storage, LayoutElementBox box) {
		int charCount = 0;
		int wordCount = 0;
		int lineCount = 0;

		if (box.isTextBox()) {
			LayoutElementText text = (LayoutElementText) box.getContentElement();
			if (text != null) {
				charCount = text.getCharCount();
				wordCount = text.getWordCount();
				lineCount = text.getLineCount();
			}
		}
		storage.setCharcount(charCount);
		storage.setWordcount(wordCount);
		storage.setLinecount(lineCount);
	}


	/**
	 * Picks the storage to place, in a fixed order. First comes OPI, if preferred, then master or
	 * pdf as PDF and master or eps as PostScript on the actual element. The root element follows
	 * with the same order, preceded by its master in the layout mimetype. Last come a JPEG dummy
	 * or any master of the element; null only when none exists.
	 */
	public static StorageItem getAssetStorageForTargetPlacements(LayoutApplication layoutApplication, AssetRef assetRef, AssetElement actualAssetElement, String layoutMimetypeID) {
		boolean isPreferOPI = false;
		List<LayoutPreferences.StorageDef> storageKeys = layoutApplication.getPlaceableStorageKeys();
		if (storageKeys != null) {
			// The first entry that is opi or master decides: with the keys opi, master OPI is
			// preferred; with master, opi it is not; a list with neither key leaves the default
			// false.
			for (LayoutPreferences.StorageDef storageKey : storageKeys) {
				if ("opi".equals(storageKey.key)) {
					isPreferOPI = true;
					break;
				} else if ("master".equals(storageKey.key)) {
					break;
				}
			} 
		}
		StorageItem storage = null;
		if (isPreferOPI) {
			DataObjectIterable<StorageItem> storages = actualAssetElement.struct().getStorageItemIter("opi");
			if (storages.exists()) {
				return storages.first();
			}
		}
		// prefer PDF pages
		storage = actualAssetElement.struct().getStorageItem("master", "application/pdf");
		if (storage != null) {
			return storage;
		}
		storage = actualAssetElement.struct().getStorageItem("pdf", "application/pdf");
		if (storage != null) {
			return storage;
		}
		storage = actualAssetElement.struct().getStorageItem("master", "application/postscript");
		if (storage != null) {
			return storage;
		}
		storage = actualAssetElement.struct().getStorageItem("eps", "application/postscript");
		if (storage != null) {
			return storage;
		}

		// prefer master or OPI from root element:
		AssetElement rootElement = assetRef.getAsset().struct().getRootAssetElement(AssetRelType.ACTUAL);
		if (rootElement != null) {
			if (isPreferOPI) {
				// Any opi storage counts here, whatever its mimetype.
				storage = rootElement.struct().getStorageItemIter("opi").first();
				if (storage != null) {
					return storage;
				}
			}
			storage = rootElement.struct().getStorageItem("master", layoutMimetypeID);
			if (storage != null) {
				return storage;
			}
			storage = rootElement.struct().getStorageItem("master", "application/pdf");
			if (storage != null) {
				return storage;
			}
			storage = rootElement.struct().getStorageItem("pdf", "application/pdf");
			if (storage != null) {
				return storage;
			}			
			
			storage = rootElement.struct().getStorageItem("master", "application/postscript");
			if (storage != null) {
				return storage;
			}
			storage = rootElement.struct().getStorageItem("eps", "application/postscript");
			if (storage != null) {
				return storage;
			}
		}

		// fallback: dummy file or any master of the element
		storage = actualAssetElement.struct().getStorageItem("dummy", "image/jpeg");
		if (storage != null) {
			return storage;
		}

		storage = actualAssetElement.struct().getStorageItemIter("master").first();
		if (storage != null) {
			return storage;
		}
		
		return null;
	}

	/**
	 * Per-child input for updateAssetContents; the public fields are set by the caller after
	 * construction.
	 */
	public static class UpdateContentChild {
		public final AssetRef childAssetRef;
		public final AssetRef parentAssetRef;
		/**
		 * Applied to the target boxes in the first correction phase after the update.
		 */
		public boolean geometryLock;
		public boolean childLock;
		public boolean showConfigDialogs;
		/** show warning dialog when transformations are replaced */
		public boolean showConfirmDialog;
		/**
		 * Outside server mode, forces story-link text boxes to re-import their text instead of
		 * updating only their tags.
		 */
		public boolean forcePlaceAgain;
		/** if not null, overrides the preference "update-content-elements-in-server-mode" */
		public Boolean updateContentElementsInServerMode;
		/** do not show the EVTATOR tags dialog when updating EVTATOR tags */
		public boolean updateContentAltMode;
		/**
		 * Transformation specific layout parameters for each box.
		 * Used to update only specific assets placed in the current asset.
		 */
		public Collection<BoxParameters> boxParameters;

		public UpdateContentChild(AssetRef childAssetRef, AssetRef parentAssetRef) {
			this.childAssetRef = childAssetRef;
			this.parentAssetRef = parentAssetRef;
		}
	}

	/**
	 * Convenience wrapper for a single child, with default values for every option except the two
	 * locks.
	 */
	public static void updateAssetContent(Action action, PageBasedDocument targetDocument, AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef childAssetRef,
										  boolean geometryLock, boolean childLock) throws LayoutException, UserCancelledException {
		UpdateContentChild child = new LayoutUtil.UpdateContentChild(childAssetRef, parentAssetRef);
		child.geometryLock = geometryLock;
		child.childLock = childLock;
		updateAssetContents(action, targetDocument, documentAssetRef, Collections.singleton(child));
	}

	/**
	 * update parentAsset-children, which are not already uploaded to asset and allocated to frames.
	 */
	public static void updateAssetContents(Action action, PageBasedDocument targetDocument, AssetRef documentAssetRef, Iterable<UpdateContentChild> children) throws LayoutException, UserCancelledException {
		LayoutUtil layoutUtil = new LayoutUtil(action, targetDocument.getLayoutApplication());
		try {
			boolean contentUpdateCommandsExecuted = false;
			List<ContentUpdateResult> contentUpdateResults = new ArrayList<ContentUpdateResult>();
			for (UpdateContentChild child : children) {
				ContentUpdateResult result = layoutUtil.doUpdateAssetContent(targetDocument, documentAssetRef, child);
				if (result != null) {
					// Each child's update has already run before this line; the flag only records
					// whether any of them executed commands.
					contentUpdateCommandsExecuted = contentUpdateCommandsExecuted || result.areCommandsExecuted();
					contentUpdateResults.add(result);
				}
			}

			if (contentUpdateCommandsExecuted) {
				// The report refreshes the model, so the first correction phase sees the new
				// content when it reads the boxes.
				layoutUtil.layoutApplication.reportDocument(targetDocument, new ReportOptions());
			}
			for (ContentUpdateResult result : contentUpdateResults) {
				result.correctDocAndRelsAfterContentUpdate();
			}
			if (targetDocument.isChanged()) {
				action.progressLog("layout-application-update-content", targetDocument.toDialog());
				LayoutMessage message = layoutUtil.layoutApplication.createMessage();
				message.appendCmdExecute(targetDocument);
				ReportOptions reportOptions = new ReportOptions();
				// The document key ties the report in the response XML back to this document for
				// updateDocument.
				String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), reportOptions).getDocumentKey();
				layoutUtil.layoutApplication.executeMessage(message);
				// correct document
				targetDocument.updateDocument(message.getOutputXml(), documentKey);
			}
			
			List<LayoutElementBox> affectedBoxes = new ListSet<LayoutElementBox>();
			for (ContentUpdateResult result : contentUpdateResults) {
				result.correctDocAndRelsAfterContentUpdate2();
				affectedBoxes.addAll(result.getAffectedTargetBoxes());
			}
			layoutUtil.layoutApplication.executeScriptsOnEvent(targetDocument, documentAssetRef, Event.UPDATE_CONTENT_DONE, affectedBoxes, true);
		} catch (Throwable e) {
			// tempDocument is non-null here only if a failure happened between opening and closing
			// the source document in doUpdateAssetContent.
			if (layoutUtil.tempDocument != null) {
				try {
					layoutUtil.layoutApplication.closeDocument(layoutUtil.tempDocument, false, null);
				} catch (Exception ex) {
					// ignore this exception - just continue with original exception.
					logger.log(Level.WARNING, "Can't close document " + layoutUtil.tempDocument, e);
				}
			} 
			LayoutException.throwLayoutException(e);
		} finally {
			if (!layoutUtil.tempFiles.isEmpty()){
				// Running in finally, the temporary files are removed after success, failure and
				// cancellation alike.
				LayoutApplication.deleteFilesNoEx(layoutUtil.tempFiles);
			}
		}
	}

	/**
	 * Updates one placed child asset. An invisible asset returns null, after an optional warning
	 * that may cancel. Otherwise the per-child settings are copied into the instance, the ACTUAL
	 * relation is found, relations to vanished elements are removed, and the VFS or non-VFS path
	 * fills one message. That message is executed, and the collected state is returned for the
	 * correction phases.
	 */
	private ContentUpdateResult doUpdateAssetContent(PageBasedDocument targetDocument, AssetRef documentAssetRef, UpdateContentChild in) throws Exception {
		AssetRef childAssetRef = in.childAssetRef;
		AssetRef parentAssetRef = in.parentAssetRef;
		if (childAssetRef == null || childAssetRef.getAsset().getState() == AssetBase.AssetState.UNDEFINED || childAssetRef.getVersion() <= 0) {
			// placed asset is not visible
			long childId = childAssetRef != null ? childAssetRef.getId() : -1;
			logger.info("Skipping content update of placed asset " + childId + ": asset not visible");
			ApplicationSession appSession = ApplicationSession.getSession();
			// The warning is skipped in server mode or when the user preference says invisible
			// assets are ignored.
			if (!layoutApplication.isServerMode() && !appSession.getUserPreferencesXml().getBoolean("indesign.content-update-ignores-invisible-assets", false)) {
				String message = appSession.getLocalizedString("layout-application-content-update-asset-not-visible-client", childId);
				if (!DialogFactory.showWarningCancelDialog(appSession.getLocalizedString("warning"), message, action.getOwnerWindowComponent())) {
					throw new UserCancelledException();
				}
			}
			return null;
		}
		// These fields must be set before either fill path runs, because the transformation
		// helpers read them.
		showConfigDialogs = in.showConfigDialogs;
		boxParameters = in.boxParameters;
		Check.notNull(documentAssetRef, "doUpdateAssetContent: no documentAssetRef");
		Check.notNull(parentAssetRef, "doUpdateAssetContent: no parentAssetRef");
		Check.notNull(childAssetRef, "doUpdateAssetContent: no childAssetRef");
		Check.isFalse(childAssetRef.getId() == parentAssetRef.getId(), "doUpdateAssetContent: child asset is equal to parent asset");
		Check.isFalse(childAssetRef.getId() == documentAssetRef.getId(), "doUpdateAssetContent: child asset is equal to document asset");
		logger.info("updateAssetContent [documentUid=" + targetDocument.getUid() + ", documentAssetRef=" + documentAssetRef + ", parentAsset=" + parentAssetRef + ", asset=" + childAssetRef + "] - start");
		Asset childAsset = childAssetRef.getAsset();
		Asset parentAsset = parentAssetRef.getAsset();
		ChildAssetRel assetRel;
		// In server mode the relation is looked up by id at current-version 0; in the client it is
		// looked up by the asset object.
		if (layoutApplication.isServerMode()) {
			assetRel = parentAsset.struct().getChildAssetRel(childAssetRef.getAsset().getId(), 0, AssetRelType.ACTUAL);
		} else {
			assetRel = parentAsset.struct().getChildAssetRel(childAssetRef.getAsset(), AssetRelType.ACTUAL);
		}
		if (assetRel == null) {
			throw new LayoutRTException("UpdateContent.10", "Actual child relation from parent asset {0} to child asset {1} not found", parentAssetRef, childAssetRef);
		}
		boolean hasPlacedAttributes = false;
		List<ChildAssetElementRel> childAssetElementRels = assetRel.getAssetElementRelIter().toList();
		for (ChildAssetElementRel elementRel : childAssetElementRels) {
			if (hasPlacedAttributes(elementRel)) {
				hasPlacedAttributes = true;
				break;
			}
		}
		// For example, with version 7 and content version 5, one relation that carries placed
		// metadata makes 7 the recorded version; otherwise 5 is used.
		int childAssetContentVersion = hasPlacedAttributes ? childAsset.getVersion() : childAsset.getContentVersion();
		childAssetElementRels = removeNotExistingPlacements(targetDocument, childAssetRef, childAssetElementRels);
		LayoutMessage message = layoutApplication.createMessage();
		List<PlacementInfo> picturePlacementsToAdjust = new ArrayList<PlacementInfo>();
		// The VFS path is taken only when VFS mode is on and the document has data links; every
		// other case uses the non-VFS path.
		if (layoutApplication.isVFSMode() && !targetDocument.getDataLinks().isEmpty()) {
			updateContentFromChildElementsVfs(message, targetDocument, documentAssetRef, parentAssetRef, childAssetRef, childAssetElementRels,
											  childAssetContentVersion, in, picturePlacementsToAdjust);
		} else {
			updateContentFromChildElementsNoVfs(message, targetDocument, documentAssetRef, parentAssetRef, childAssetRef, childAssetElementRels,
												childAssetContentVersion, in, picturePlacementsToAdjust);
		}
		boolean contentUpdateCommandsExecuted = false;
		if (message.existsCmds()) {
			action.progressLog("layout-application-update-content", targetDocument.toDialog());
			try {
				layoutApplication.executeMessage(message);
				contentUpdateCommandsExecuted = true;
			} catch (LayoutException e) {
				// The original failure is kept as the cause and the asset's display name is added.
				throw new LayoutException(e, "LayoutAssetApplication.cannot-place-asset", "cannot place asset " + childAssetRef.getDisplayName(), childAssetRef);
			}
		}
		if (tempDocument != null) {
			layoutApplication.closeDocument(tempDocument, false, null);
			tempDocument = null;
		}
		logger.info("updateAssetContent [documentUid=" + targetDocument.getUid() + ", parentAsset=" + parentAssetRef + ", asset=" + childAssetRef + "] - finished");
		return new ContentUpdateResult(targetDocument, in, contentUpdateCommandsExecuted, assetRel, childAssetElementRels, picturePlacementsToAdjust);
	}
	
	/**
	 * Non-static so it can reach layoutApplication and fixPicturePathesOfPlacedPagearea; it
	 * carries one child's state from doUpdateAssetContent into the two correction phases.
	 */
	private final class ContentUpdateResult {
		private final PageBasedDocument targetDocument;
		private final UpdateContentChild in;
		private final AssetRef childAssetRef;
		private final boolean areCommandsExecuted;
		private final ChildAssetRel assetRel;
		private final List<ChildAssetElementRel> childAssetElementRels;
		private final List<PlacementInfo> picturePlacementsToAdjust; 

		public ContentUpdateResult(PageBasedDocument targetDocument, UpdateContentChild in, boolean updateContentCommandsExecuted, ChildAssetRel assetRel, List<ChildAssetElementRel> childAssetElementRels, List<PlacementInfo> picturePlacementsToAdjust) {
			this.targetDocument = targetDocument;
			this.in = in;
			this.childAssetRef = in.childAssetRef;
			this.areCommandsExecuted = updateContentCommandsExecuted;
			this.assetRel = assetRel;
			this.childAssetElementRels = childAssetElementRels;
			this.picturePlacementsToAdjust = picturePlacementsToAdjust;
		}

		/**
		 * First phase, run after the document report. When commands ran, the relation attributes
		 * are refreshed from the updated boxes. Each plain target box is then reconfigured, and
		 * queued pictures are adjusted.
		 */
		public void correctDocAndRelsAfterContentUpdate() {
			if (areCommandsExecuted()){
				for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
					LayoutElementBox targetBox = targetDocument.getBoxByElementRel(childAssetElementRel);
					setActualAssetElementRelAttributes(childAssetElementRel,targetBox);
				}
			}
			
			for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
				LayoutElementBox targetBox = targetDocument.getBoxByElementRel(childAssetElementRel);
				// Multi-state objects and story-link boxes are left as they are.
				if (targetBox != null && !targetBox.isMultiStateObject() && !targetBox.hasStoryLinkContent()) {
					// In VFS mode a box that has a file link is not a placed frame, so it loses
					// any frame attributes and only gets the geometry lock.
					if (layoutApplication.isVFSMode() && targetBox.getFileLink() != null) {
						if (targetBox.isFrame()) {
							targetBox.removeFrameAttributes();
						}
						targetBox.setGeometryLock(in.geometryLock);
					} else {
						targetBox.changeToPlacedAssetFrame(childAssetRef, childAssetElementRel);
						setFrameLocking(targetBox, in.geometryLock, in.childLock);
					}
				}
			}

			for (PlacementInfo picturePlacementToAdjust : picturePlacementsToAdjust) {
				layoutApplication.adjustPlacementOfPicture(targetDocument, picturePlacementToAdjust.getTargetFrame(), picturePlacementToAdjust);
			}
		}

		/**
		 * Second phase, run after the document execute. Every relation and the asset relation get
		 * the highest child version found, with a minimum of 1; for example, versions 3 and 5
		 * become 5, and an empty list gives 1.
		 */
		public void correctDocAndRelsAfterContentUpdate2() {
			// set new content version to all child rel
			int maxChildVersion = 1;
			for (ChildAssetElementRel elementRel : childAssetElementRels) {
				maxChildVersion = Math.max(maxChildVersion, elementRel.getChildVersion()); 
			}
			for (ChildAssetElementRel elemRel : childAssetElementRels) {
				elemRel.setChildVersion(maxChildVersion);
			}
			assetRel.setChildVersion(maxChildVersion);
			// -1 clears the original child asset, so lookups stop falling back to the replaced
			// asset.
			assetRel.setChildAssetOrg(-1);
			
			// fix picture file paths of placed page areas
			if (layoutApplication.getCheckPictureFilePaths()) {
				for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
					LayoutElementBox targetBox = targetDocument.getBoxByElementRel(childAssetElementRel);
					if (targetBox != null && targetBox.isArticleFrame() 
							&& layoutApplication.isPlacedFrameAsset(childAssetElementRel)) {
						LayoutUtil.this.fixPicturePathesOfPlacedPagearea(targetDocument, childAssetRef);
						// Picture paths are fixed at most once per child, however many page-area
						// frames it has.
						break;
					}
				}
			}			
		}
		
		/**
		 * Boxes for all relations of this child; a box reached through two relations appears
		 * twice.
		 */
		public List<LayoutElementBox> getAffectedTargetBoxes() {
			List<LayoutElementBox> resultFrames = new ArrayList<LayoutElementBox>();
			for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
				for (LayoutElementBox box : targetDocument.getBoxesByElementRel(childAssetElementRel)) {
					resultFrames.add(box);
				}
			}
			return resultFrames;
		}
		public boolean areCommandsExecuted() {
			return areCommandsExecuted;
		}
	}
	
	
	/**
	 * Runs FixPicturePathsAction as a nested action. Cancellation and other errors are logged and
	 * cleared from the action and shown only in the client, so a failed path check never aborts
	 * the content update.
	 */
	private void fixPicturePathesOfPlacedPagearea(PageBasedDocument targetDocument, AssetRef childAssetRef) {
		Action action = Action.getCurrentThreadActionEx();
		try {
			FixPicturePathsAction fixAction = new FixPicturePathsAction(targetDocument, childAssetRef);
			action.executeNextEx(fixAction);
		} catch (UserCancelledException e) {
			logger.warning("Checking picture file paths was aborted");
			action.clearExceptionState();
			if (!layoutApplication.isServerMode()) {
				DialogFactory.showErrorDialog(null, ApplicationSession.getSession().getLocalizedString("fix-picture-paths-canceled"), action.getOwnerWindowComponent());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
			action.clearExceptionState();
			if (!layoutApplication.isServerMode()) {
				LayoutException ex = new LayoutException(e, "DocumentValidator.error.check.pictures", "error checking picture file paths");
				ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, null, logger);
			}
		}
	}
	

	/**
	 * True for ACTUAL relations that are flagged as carrying placed attributes or have no storage
	 * key; for example, an empty key gives true, and key master with the flag off gives false.
	 */
	public static boolean hasPlacedAttributes(ChildAssetElementRel elemRel) {
		final String key = elemRel.getChildStorageKey();
		return (elemRel.isHasPlacedAttributes() || key == null || key.length() == 0) && elemRel.getType() == AssetRelType.ACTUAL;
	}

	private void appendCmdUpdateFrameContent(LayoutMessage message, LayoutElementBox sourceFrame, LayoutElementBox targetFrame) {
		boolean deleteTargetBoxes = true;
		boolean replaceTargetBox = false;
		logger.info("update content of frame: sourceFrame("+sourceFrame.getDocument().getUid()+"-"+sourceFrame.getUid()+"), targetFrame("+targetFrame.getDocument().getUid()+"-"+targetFrame.getUid()+")");
		// The copy deletes the target's current boxes and does not replace the target box itself.
		message.appendCmdCopy(sourceFrame, targetFrame, deleteTargetBoxes, replaceTargetBox);
	}


	/**
	 * Transforms the placed asset into an XML file, parses it and writes it into the XML structure
	 * of the first box of the chain; a box without a structure only gets a warning in the log.
	 */
	private void updateXMLContent(LayoutElementBox targetFrame, AssetRef targetAsset, AssetRef placedAsset, ChildAssetElementRel actualChildElemRel,
		                          AssetPlacement placement) throws Exception {
		FileBase file = getXMLContentFile(targetFrame, targetAsset, placedAsset, actualChildElemRel, placement);
		tempFiles.add(file); // XML files are not registered in virtual filesystem!
		AXml contentXml;
		try {
			contentXml = CXmlUtil.parse(file);
		} catch (Exception e) {
			logger.severe("Cannot parse content XML file " + file + ": " + e.getMessage());
			// The parse error is logged and rethrown, so the whole update fails.
			throw e;
		}
		targetFrame = targetFrame.getFirstTextBox();
		LayoutXmlStructure xmlStructure = targetFrame.getXmlStructure();
		if (xmlStructure != null) {
			logger.info("update content of XML frame: targetFrame="+targetFrame.getUid()+", textFile="+file);
			layoutApplication.updateXMLStructureFromPlacedAsset(xmlStructure, targetAsset, placedAsset, placement.getStorage(), contentXml);
		} else {
			logger.warning("Cannot update XML content: frame " + targetFrame.getUid() + " has no XML structure attached");
		}
	}


	/**
	 * Mode choice: server mode never shows dialogs, a client with showConfigDialogs shows the
	 * configuration dialog, and otherwise the transformation runs automatically but may still ask.
	 * VFS is off here and no resolve options are passed.
	 */
	private FileBase getXMLContentFile(LayoutElementBox targetFrame, AssetRef targetAsset, AssetRef placedAsset, ChildAssetElementRel actualChildElemRel, AssetPlacement placement)
			throws Exception {
		Mode mode = Mode.AUTOMATIC_ALLOW_DIALOGS;
		if (layoutApplication.isServerMode()) {
			mode = Mode.AUTOMATIC_NO_DIALOGS;
		} else if (showConfigDialogs) {
			mode = Mode.SHOW_CONFIG_DIALOG;
		}

		TransformationInput input = new TransformationInput(placement.getAssetRef(), targetAsset, targetFrame);
		input.setMode(mode);
		return placement.getContentAsFile(input, false, actualChildElemRel, new VirtualFs.ResolveOption[0]);
	}


	/**
	 * apply XML placeholder tags to the targetFrame
	 * 
	 * @param targetAsset
	 *            the asset into which the placed asset is placed
	 */
	private void updatePlacedAttributes(LayoutElementBox targetFrame, AssetRef targetAsset, AssetPlacement placement) throws Exception {
		targetFrame = targetFrame.getFirstTextBox();
		LayoutXmlStructure xmlStructure = targetFrame.getXmlStructure();
		if (xmlStructure == null) {
			logger.warning("Cannot update placed asset attributes: frame " + targetFrame.getUid() + " has no XML structure attached");
		} else if (PlacementMethod.configurationAssets == targetFrame.getPlacementMethod()) {
			logger.info("update placed meta data of asset " + placement.getAssetRef().getDisplayName() + " (task items) into target box " + targetFrame.getUid());
			layoutApplication.updateXMLStructureFromLayoutBoxTags(xmlStructure, targetAsset, placement.getAssetRef());
		} else { // PlacementMethod.placedAssets
			logger.info("update placed meta data of asset " + placement.getDisplayName() + " (XPath expressions) into target box " + targetFrame.getUid());
			layoutApplication.updateXMLStructureFromPlacedAsset(xmlStructure, targetAsset, placement.getAssetRef(), null, null);
		}
	}

	/**
	 * Gets the text file from the placement, imports it into the first box of the chain through a
	 * filter chosen by mimetype, and adds the import commands to the message.
	 */
	private void appendCmdUpdateTextContent(LayoutMessage message, LayoutElementBox targetFrame, AssetPlacement placement, AssetRef parentAssetRef, AssetRef childAssetRef,
											ChildAssetElementRel actualChildElementRel, boolean isVFS)
			throws Exception {
		final FileBase file = getTextContentFile(targetFrame, placement, parentAssetRef, actualChildElementRel, isVFS);
		// VFS files belong to the virtual file system; only non-VFS files are temporary and
		// deleted later.
		if(!isVFS) {
		    // keep temporary file(s) to clean up them later
		    tempFiles.add(file);
		}
		logger.info("Importing text from file: " + file);
		targetFrame = targetFrame.getFirstTextBox();
		String filter = layoutApplication.getTextFilterName(placement.getMimetype());
		// In VFS mode the story link stays bound to the relation; otherwise the import removes the
		// story link.
		StoryLinkHandler storyLinkHandler = isVFS 
				? new StoryLinkUpdateHandler(false, actualChildElementRel)
				: new StoryLinkRemoveHandler(false);
		layoutApplication.importTextWithoutFileLink(targetFrame, file, filter, message, storyLinkHandler);
		logger.info("update content of text box " + targetFrame.getUid() + ", textFile=" + file);
	}

	/**
	 * Same mode choice as getXMLContentFile, but the VFS flag is passed through and the resulting
	 * file is registered.
	 */
	private FileBase getTextContentFile(LayoutElementBox targetFrame, AssetPlacement placement,
			AssetRef parentAssetRef, ChildAssetElementRel actualChildElementRel, boolean isVFS) throws Exception {
	    // use transformed assets for text boxes:
		Mode mode = Mode.AUTOMATIC_ALLOW_DIALOGS; 
		if (layoutApplication.isServerMode()) {
			mode = Mode.AUTOMATIC_NO_DIALOGS;
		} else if (showConfigDialogs) {
			mode = Mode.SHOW_CONFIG_DIALOG;
		}
		TransformationInput input = new TransformationInput(placement.getAssetRef(), parentAssetRef, targetFrame);
		input.setMode(mode);
		return placement.getContentAsFile(input, isVFS, actualChildElementRel, new VirtualFs.ResolveOption[] { VirtualFs.ResolveOption.register });
	}

	
	/**
	 * Check if the placed child asset elements of the specified ChildAssetElementRel records are existing. Delete elem-relations if not.
	 * @param targetDocument layout document which content will be updated
	 * @param childAssetRef the placed asset which content will be updated
	 * @param childAssetElementRels ChildAssetElementRels between the parent asset and the placed asset
	 * @return the relations whose placements still exist
	 */
	private List<ChildAssetElementRel> removeNotExistingPlacements(LayoutDocument targetDocument, AssetRef childAssetRef, List<ChildAssetElementRel> childAssetElementRels ) throws Exception {
		ArrayList<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>();
		Asset childAsset = childAssetRef.getAsset();
		int unusedFramesCnt = 0;
		for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
			AssetElement childAssetElement = childAsset.struct().getAssetElementByIndex(
				childAssetElementRel.getType(), childAssetElementRel.getChildIdx());
			boolean placementExists = (childAssetElement != null);
			if (!placementExists) {
				placementExists = LayoutSupport.getAssetStorage(
					childAssetRef, childAssetElementRel, layoutApplication.getMimetypeID(), true) != null;
			}
			if (placementExists) {
				result.add(childAssetElementRel);
			} else {
				unusedFramesCnt++;
				AssetUtil.deleteWithAssetRel(childAssetElementRel);
			}
		}
		if (unusedFramesCnt == 0) {
			// The original list is returned unchanged when every placement still exists.
			return childAssetElementRels; // return unchanged
		} else if (layoutApplication.isServerMode()) {
			throw new LayoutRTException("A placed element of asset " + childAssetRef.getDisplayName() + " does no longer exist in the current version of the asset");
		} else {
			action.hide();
			String title = layoutApplication.getSession().getLocalizedString("layout-dissolve-missing-placed-element-title");
			// One message key for a single missing element, another for several.
			String msgKey = unusedFramesCnt == 1 ? "layout-dissolve-missing-placed-element-message" : "layout-dissolve-missing-placed-elements-message";
			String message = layoutApplication.getSession().getLocalizedString(msgKey, childAssetRef.getDisplayName(), unusedFramesCnt);
			// The dialog gets an owner only when the owner component is a Frame.
			Frame owner = (Frame) (action.getOwnerWindowComponent() instanceof Frame ? action.getOwnerWindowComponent() : null);
			if (DialogFactory.showConfirmDialog(title, message, owner)) { 
				action.show(500);
			} else {
				throw new UserCancelledException();
			}
		}
		return result;
	}

	/**
	 * Non-VFS update of one child. Each relation is matched to a target box, or to the data links
	 * of a multi-state object, and its placement is resolved; the matching update command is then
	 * queued. Afterwards the versions are reset, leftover frames of the child are removed or
	 * dissolved, and an execute is queued if the model changed.
	 */
	private void updateContentFromChildElementsNoVfs(LayoutMessage message, PageBasedDocument targetDocument, AssetRef documentAssetRef, AssetRef parentAssetRef,
													 AssetRef childAssetRef, List<ChildAssetElementRel> childAssetElementRels, int childAssetContentVersion, UpdateContentChild in, List<PlacementInfo> picturePlacementsToAdjust)
					throws Exception {
		ApplicationSession appSession = layoutApplication.getSession();				
		Asset childAsset = childAssetRef.getAsset();
		PageBasedDocument sourceDocument = null;
		List<String> usedBoxUids = new ArrayList<String>();
		boolean resetContentUpdateFlag = true;
		for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
			//
			// select target box or data links of the placement
			//
			LayoutElementBox targetBox = null;
			Collection<DataLink> targetDataLinks = Collections.emptyList();
			boolean isPlaced = false;
			boolean isMSO = false;
			// Only relations without an external id can belong to a multi-state object; when the
			// relation's parent element is missing or has no parent, it is treated as a
			// multi-state placement.
			if (childAssetElementRel.getIdExtern() == null) {
				AssetElement element = parentAssetRef.struct().getAssetElementByIndex(AssetRelType.ACTUAL, childAssetElementRel.getParentIdx());
				// MSO is placed on root node of asset:
				isMSO = element == null || element.getParentIdx() == -1;
			}

			if (!isMSO) { // case FrameBox
				for (LayoutElementBox box : targetDocument.getBoxesByElementRel(childAssetElementRel)) {
					// usedBoxUids makes two relations to the same child asset go to two different
					// boxes; multi-state boxes may be reused.
					if (box.isMultiStateObject() || !usedBoxUids.contains(box.getUid())) {
						targetBox = box;
						isPlaced = true;
						break;
					}
				}
			} else { // case MSO: ChildAssetElementRel for multiple DataLinks
				targetDataLinks = targetDocument.getDataLinksByElementRel(childAssetElementRel);
				if (!targetDataLinks.isEmpty()) {
					isPlaced = true;
				}
			}
			if (!isPlaced) {
				// Workaround for invalid asset relations
				// (avoid blowing up UpdateContent action if there's a wrong asset relation)
				childAssetElementRel.setChildVersion(childAssetContentVersion);
				logger.info("Skipping content update for elementRel (target box not found): " + childAssetElementRel);
				continue;
			} else {
				if (targetBox != null) {
					usedBoxUids.add(targetBox.getUid());
				}

				//
				// get placement description
				//
				AssetPlacement placement = null;
				// Box parameters, when given, replace the placement stored in the relation with
				// the given transformation.
				if (targetBox != null && findBoxParameters(targetBox.getUid()) != null) {
					// use the transformation parameters given for this box
					BoxParameters boxParams = findBoxParameters(targetBox.getUid());
					AssetTransformation transformation = AssetTransformationUtil.getTransformationByTransformationXml(boxParams.transformationXml);
					placement = AssetPlacementUtil.createForTransformation(childAssetRef, transformation);
				} else {
					// first try to find "original" placement
					placement = AssetPlacementUtil.createFromElementRel(childAssetRef, childAssetElementRel);
				}
				Check.notNull(placement, "Illegal placement description for placed asset {0} in elementRel: {1}", childAssetRef, childAssetElementRel);
				
				AssetElement childAssetElement;
				// Attribute-only and transformation placements must name a child element; they
				// have no storage fallback.
				if (AssetPlacementUtil.isOnlyAttributes(placement)) {
					childAssetElement = placement.getAssetElement(); 
					if (childAssetElement == null) {
						throw new IllegalStateException("Child element not found for placement " + placement);
					}
				} else if (AssetPlacementUtil.isTransformation(placement)) {
					childAssetElement = placement.getAssetElement();
					if (childAssetElement == null) {
						throw new IllegalStateException("Child element not found for placement " + placement);
					}
				} else {
					// use different storage than the original one?
					childAssetElement = placement.getAssetElement(); 
					StorageItem storage = placement.getStorage();
					if (childAssetElement == null || storage == null) {
						// then try to find a suitable placement description for content update
						storage = LayoutSupport.getAssetStorage(childAssetRef, childAssetElementRel, layoutApplication.getMimetypeID(), true);
						if (storage != null) {
							// A placed frame asset takes its element from the relation's child
							// index; any other storage takes the element it belongs to.
							if (layoutApplication.isPlacedFrameAsset(storage)) {
								childAssetElement = childAsset.struct().getAssetElementByIndexEx(AssetRelType.ACTUAL, childAssetElementRel.getChildIdx());
							} else {
								childAssetElement = storage.getElementEx();
							}
							placement = AssetPlacementUtil.createAssetPlacement(childAssetRef, childAssetElement, storage);
						} else {
							// no storage item found - present a selection dialog 
							String title = appSession.getLocalizedString("layout-application-select-changed-placed-storage-title", childAsset.getDisplayName());
							String caption = appSession.getLocalizedString("layout-application-select-changed-placed-storage-message", childAsset.getDisplayName());
							childAssetElement = childAsset.struct().getAssetElementByIndexEx(childAssetElementRel.getType(), childAssetElementRel.getChildIdx());
							// With more than one candidate, server mode shows no dialog, so the
							// method returns null and the exception below is thrown.
							placement = selectAssetPlacement(action, layoutApplication, childAssetRef, childAssetElement.struct().getTargetElement(), childAssetElement, !layoutApplication.isServerMode(), title, caption);
							if (placement == null) {
								throw new LayoutException("Layout.no-elements-for-placement-found", "Asset {0} has no placeable storage items attached", childAsset);
							}
							childAssetElement = placement.getAssetElement();
						}
					}
				}
				boolean isVFSMode = layoutApplication.isVFSMode() && placement.canUseVFS();
				// The relation's child index is corrected to the resolved element; outside VFS the
				// frame is also rebound, so its slug matches again.
				if (childAssetElementRel.getChildIdx() != childAssetElement.getIdx()) {
					logger.warning("Fixing childIdx of asset_element_rel:" + childAssetElementRel + " -- new childIdx: " + childAssetElement.getIdx());
					childAssetElementRel.setChildIdx(childAssetElement.getIdx());
					// update frame 
					if (targetBox != null && !isVFSMode) {
						targetBox.changeToPlacedAssetFrame(childAssetRef, childAssetElementRel);
					} 
				}
				if (targetBox == null) {
					for (DataLink dataLink : targetDataLinks) {
						StorageItem storage = placement.getStorage();
						assert storage != null;
						FileLink locator = layoutApplication.placeOnDataLink(childAssetRef, storage, dataLink, message, false);
						if (locator.isVolumePath()) {
							// A volume path is stored as a storage-ref URI, which is what
							// isActualChildElementRelForUri compares with volume paths later.
							childAssetElementRel.setUrl(createStorageRefURI(storage));
						}
						logger.info("update content of dataLink: " + dataLink + ", path=" + locator);
					}
				} else if (targetBox.isArticleFrame() && layoutApplication.isPlacedFrameAsset(placement)) {
					//
					// update content of PageArea/InlineArea
					//
					LayoutElementBox sourceFrame = null;
					// The source document is opened and prepared once per call and reused for
					// further page areas of the same child; storing it in tempDocument ensures it
					// is closed.
					if (sourceDocument == null) {
						FileBase sourceDocumentFile = AbstractAssetApplication.copyFromServerIntoTempFile(action, placement.getStorage());
						tempFiles.add(sourceDocumentFile);
						sourceDocument = PageBasedDocument.cast(layoutApplication.openDocument(sourceDocumentFile, true, layoutApplication.isHiddenDocumentAllowed()).document);
						tempDocument = sourceDocument;
						ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(sourceDocument, placement.getAssetRef());
						action.executeNextEx(convertAction);
						FixPicturePathsAction fixAction = new FixPicturePathsAction(sourceDocument, placement.getAssetRef()); 
						action.executeNextEx(fixAction);
					}
					sourceFrame = sourceDocument.getSourceFrameEx(childAssetElement);
					appendCmdUpdateFrameContent(message, sourceFrame, targetBox);
				} else if (AssetPlacementUtil.isOnlyAttributes(placement)) {
					updatePlacedAttributes(targetBox, parentAssetRef, placement);
				} else if (targetBox.isTextBox()) {
					if ("text/xml".equals(placement.getMimetype())
							&& (targetBox.canPlaceContent() || targetBox.canPlaceAttributes())) {
						updateXMLContent(targetBox, parentAssetRef, childAssetRef, childAssetElementRel, placement);
					} else {
						appendCmdUpdateTextContent(message, targetBox, placement, parentAssetRef,
								                   childAssetRef, childAssetElementRel, isVFSMode);
					}
				} else {
					StorageItem storage = placement.getStorage();
					assert storage != null;
					// True when a dummy is replaced by a real storage; for example, relation key
					// dummy and storage key master give true, so the old picture content is
					// dropped and, unless the box auto-fits, the picture is queued for adjustment.
					boolean deleteContent = "dummy".equals(childAssetElementRel.getChildStorageKey())
								            && !"dummy".equals(storage.getKey());
					FileLink locator = layoutApplication.appendCmdImportPicture(childAssetRef, storage, targetBox, message, deleteContent, false);
					if (locator.isVolumePath()) {
						childAssetElementRel.setUrl(createStorageRefURI(storage));
					}
					logger.info("update content of image box " + targetBox.getUid() + ", path=" + locator);
					if (deleteContent && !targetBox.isAutoFit()) {
						PlacementInfo pi = new PlacementInfo(placement, targetBox);
						pi.autoAdjustPicture(layoutApplication.getPlacementRuleAuto());
						picturePlacementsToAdjust.add(pi);
					}					
				}
				// Set again because the selection dialog may have changed the element.
				childAssetElementRel.setChildIdx(childAssetElement.getIdx());
				// Transformation placements keep their storage attributes as they are.
				if (!AssetPlacementUtil.isTransformation(placement)) {
					boolean canPlaceAttributes = (targetBox != null) && targetBox.canPlaceAttributes();
					childAssetElementRel.setStorageAttributes(placement.getStorage(), canPlaceAttributes);
				}
			}
		}
		// fix content update flag:

		if (resetContentUpdateFlag || layoutApplication.getPreferencesXml().getAttrBoolean("force-reset-content-update-flag", false)) {
			for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
				childAssetElementRel.setChildVersion(childAssetContentVersion);
			}
			if (!childAssetElementRels.isEmpty()) {
				// The flag lives on the shared asset relation, so resetting it through the first
				// relation covers them all.
				childAssetElementRels.get(0).getAssetRelEx().resetHasUpdateContent(childAssetContentVersion);
			}
		}

		if (targetDocument.containsPlacedAssetFrames()) {
			ArrayList<LayoutElementBox> frames = new ArrayList<LayoutElementBox>();
			// collect all frames of the placed child; frames not processed above are removed or dissolved
			if (parentAssetRef.getId() == documentAssetRef.getId()) {
				targetDocument.getBoxesOfPlacedChild(frames, parentAssetRef, childAssetRef);
			} else {
				ArrayList<LayoutElementBox> parentBoxes = new ArrayList<LayoutElementBox>();
				targetDocument.getBoxesOfPlacedChild(parentBoxes, documentAssetRef, parentAssetRef);
				LayoutElement.findSubFrames(parentBoxes, childAssetRef.getAsset().getId(), frames);
			}
            for (LayoutElementBox frame : frames) {
    			// Frames no relation was matched to are left over from vanished placements:
    			// pictures are removed with their box, other frames are dissolved.
    			if (!usedBoxUids.contains(frame.getUid())) {
    				if (frame.isPictureBox()) {
    				    LayoutUtil.removeFrame(frame, true);
    				} else {
    					dissolveAssetBox(action, frame, parentAssetRef, childAssetRef);
    				}
    			}
            }
		}
		if (targetDocument.isChanged()) {
			message.appendCmdExecute(targetDocument);
		}

	}

	/**
	 * VFS update of one child. A relation whose boxes can all follow a link only gets its VFS data
	 * links redirected to the new file URL; such links are collected and rewritten once at the
	 * end. All other relations are updated in their box, like the non-VFS path, except that
	 * story-link text boxes may only have their tags updated.
	 */
	private void updateContentFromChildElementsVfs(LayoutMessage message, PageBasedDocument targetDocument, AssetRef documentAssetRef, AssetRef parentAssetRef,
			AssetRef childAssetRef, List<ChildAssetElementRel> childAssetElementRels, int childAssetContentVersion, UpdateContentChild in,
			List<PlacementInfo> picturePlacementsToAdjust) throws Exception {
		ApplicationSession appSession = layoutApplication.getSession();				
		Asset childAsset = childAssetRef.getAsset();
		PageBasedDocument sourceDocument = null;
		Map<DataLink, String> dataLinkUpdateMap = new HashMap<DataLink, String>(); // data link -> new URL
		boolean resetContentUpdateFlag = true;
		for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
			LayoutElementBox targetBox = null;
			boolean canUseUpdateDataLink = true;
			Set<DataLink> dataLinksToUpdate = new ListSet<DataLink>();
			for (LayoutElementBox box : targetDocument.getBoxesByElementRel(childAssetElementRel)) {
				// One box that cannot be updated through its data link sends the whole relation to
				// the box update.
				if (!canUseUpdateDataLinkForBox(box)) {
					canUseUpdateDataLink = false;
					break;
				}
			}
			if (canUseUpdateDataLink) {
				// Reset to false: only a VFS data link whose URI matches the relation turns it
				// back on.
				canUseUpdateDataLink = false; // may be changed to true below
				for (DataLink dataLink : targetDocument.getDataLinks()) {
					if (dataLink.isVirtualFileSystemPath() && isActualChildElementRelForUri(childAssetElementRel, dataLink.getUri(), 0)){
						canUseUpdateDataLink = true;
						dataLinksToUpdate.add(dataLink);
					}
				}
			}
			// The box update skips multi-state boxes and uses the first plain box.
			if (!canUseUpdateDataLink) {
				for (LayoutElementBox box : targetDocument.getBoxesByElementRel(childAssetElementRel)) {
					if (!box.isMultiStateObject()) {
						targetBox = box;
						break;
					}
				}
			}
			AssetPlacement placement = null;
			if (targetBox != null && findBoxParameters(targetBox.getUid()) != null) {
				// use the transformation parameters given for this box
				BoxParameters boxParams = findBoxParameters(targetBox.getUid());
				AssetTransformation transformation = AssetTransformationUtil.getTransformationByTransformationXml(boxParams.transformationXml);
				placement = AssetPlacementUtil.createForTransformation(childAssetRef, transformation);
			} else {
				// first try to find "original" placement
				placement = AssetPlacementUtil.createFromElementRel(childAssetRef, childAssetElementRel);
			}
			Check.notNull(placement, "Illegal placement description for placed asset {0} in elementRel: {1}", childAssetRef, childAssetElementRel);
			
			AssetElement childAssetElement;
			if (AssetPlacementUtil.isOnlyAttributes(placement)) {
				childAssetElement = placement.getAssetElement(); 
				if (childAssetElement == null) {
					throw new IllegalStateException("Child element not found for placement " + placement);
				}
			} else if (AssetPlacementUtil.isTransformation(placement)) {
				childAssetElement = placement.getAssetElement();
				if (childAssetElement == null) {
					throw new IllegalStateException("Child element not found for placement " + placement);
				}
			} else {
				// use different storage than the original one?
				childAssetElement = placement.getAssetElement(); 
				StorageItem storage = placement.getStorage();
				if (childAssetElement == null || storage == null) {
					// then try to find a suitable placement description for content update
					storage = LayoutSupport.getAssetStorage(childAssetRef, childAssetElementRel, layoutApplication.getMimetypeID(), true);
					if (storage != null) {
						if (layoutApplication.isPlacedFrameAsset(storage)) {
							childAssetElement = childAsset.struct().getAssetElementByIndexEx(AssetRelType.ACTUAL, childAssetElementRel.getChildIdx());
						} else {
							childAssetElement = storage.getElementEx();
						}
						placement = AssetPlacementUtil.createAssetPlacement(childAssetRef, childAssetElement, storage);
					} else {
						// Without a storage the link URL cannot be built, so the relation falls
						// back to the box update.
						if (canUseUpdateDataLink) {
							for (LayoutElementBox box : targetDocument.getBoxesByElementRel(childAssetElementRel)) {
								if (!box.isMultiStateObject()) {
									targetBox = box;
									break;
								}
							}
							canUseUpdateDataLink = false;
						}
					}
				}
				// A storage with another key than the relation changes what is placed, which a URL
				// rewrite cannot express.
				if (canUseUpdateDataLink && storage != null && storage.getKey().equals(childAssetElementRel.getChildStorageKey()) == false) {
					canUseUpdateDataLink = false;
				}
			}
			if (canUseUpdateDataLink) {
				if (dataLinksToUpdate.isEmpty()) {
					canUseUpdateDataLink = false;
				}
			}
			if (targetBox == null && !canUseUpdateDataLink) {
				// Workaround for invalid asset relations
				// (avoid blowing up UpdateContent action if there's a wrong asset relation)
				childAssetElementRel.setChildVersion(childAssetContentVersion);
				logger.info("Skipping content update for elementRel (target box not found): " + childAssetElementRel);
			} else {
				if (canUseUpdateDataLink) {
					for (DataLink dataLink : dataLinksToUpdate) {
						if (!dataLinkUpdateMap.containsKey(dataLink)) {
							String orgUrl = dataLink.getUri();
							String newFileName;
							if (placement.getStorage() != null) {
								String url = VFileSystemUtil.createUrlForStorage(placement.getStorage());
								// The new file name is the last path segment; for example,
								// a/b/name.pdf gives name.pdf.
								int i = url.lastIndexOf('/');
								newFileName = url.substring(i + 1);
							} else {
								// construct transformation result name
								String mimetype = placement.getMimetype();
								if (mimetype == null) {
									mimetype = childAssetElementRel.getChildStorageMimetype();
								}
								// Transformation results have no storage, so their file name comes
								// from the asset name and mimetype on an empty base URL.
								String url = AssetTransformationUtil.createAssetNameUrl("", placement.getAssetRef().getName(), mimetype);
								int i = url.lastIndexOf('/');
								newFileName = url.substring(i + 1);
							}
							AssetRef placementAssetRef = placement.getAssetRef(); 
							String newUrl = fixVfsUrl(orgUrl, childAssetElementRel.getChildAsset(),
									placementAssetRef.getCurrversion(), placementAssetRef.getVersion(),
									getOriginalChildAssetId(childAssetElementRel),
									newFileName);
							// containsKey lets the first relation that maps a link decide its new
							// URL.
							dataLinkUpdateMap.put(dataLink, newUrl);
						}
					}
					// The relation's mimetype follows the new link target.
					if (placement.getMimetype() != null) {
						childAssetElementRel.setChildStorageMimetype(placement.getMimetype());
					}
				} else {
					assert targetBox != null;
					if (!AssetPlacementUtil.isOnlyAttributes(placement)) {
						if (AssetPlacementUtil.isTransformation(placement)) {
							if (in.showConfirmDialog && !confirmDialogShown){
								if (!layoutApplication.isServerMode() 
										&& targetBox != null && targetBox.hasStoryLinkContent()) {
									confirmDialogShown = true;
									// A refusal throws UserCancelledException and ends the whole
									// update, not just this relation.
									showConfirmDialog(layoutApplication, "place-again-embedded-transformations-confirm-message");
								}
							}
						} else if (childAssetElement == null || placement.getStorage() == null) {
							// no unambiguous storage item found - present a selection dialog 
							String title = appSession.getLocalizedString("layout-application-select-changed-placed-storage-title", childAsset.getDisplayName());
							String caption = appSession.getLocalizedString("layout-application-select-changed-placed-storage-message", childAsset.getDisplayName());
							childAssetElement = childAsset.struct().getAssetElementByIndexEx(childAssetElementRel.getType(), childAssetElementRel.getChildIdx());
							placement = selectAssetPlacement(action, layoutApplication, childAssetRef, childAssetElement.struct().getTargetElement(), childAssetElement, !layoutApplication.isServerMode(), title, caption);
							if (placement == null) {
								throw new LayoutException("Layout.no-elements-for-placement-found", "Asset {0} has no placeable storage items attached", childAsset);
							}
							childAssetElement = placement.getAssetElement();
						}
					}
					assert childAssetElement != null;
					boolean isVFSMode = layoutApplication.isVFSMode() && placement.canUseVFS();
					if (childAssetElementRel.getChildIdx() != childAssetElement.getIdx()) {
						logger.warning("Fixing childIdx of asset_element_rel:" + childAssetElementRel + " -- new childIdx: " + childAssetElement.getIdx());
						childAssetElementRel.setChildIdx(childAssetElement.getIdx());
						// update frame
						if (targetBox != null && !isVFSMode) {
							targetBox.changeToPlacedAssetFrame(childAssetRef, childAssetElementRel);
						}
					}
					if (targetBox.isArticleFrame() && layoutApplication.isPlacedFrameAsset(placement)) {
						//
						// update content of PageArea/InlineArea
						//
						LayoutElementBox sourceFrame = null;
						if (sourceDocument == null) {
							FileBase sourceDocumentFile = AbstractAssetApplication.copyFromServerIntoTempFile(action, placement.getStorage());
							tempFiles.add(sourceDocumentFile);
							sourceDocument = PageBasedDocument.cast(layoutApplication.openDocument(sourceDocumentFile, true, layoutApplication.isHiddenDocumentAllowed()).document);
							tempDocument = sourceDocument;
						}
						sourceFrame = sourceDocument.getSourceFrameEx(childAssetElement);
						appendCmdUpdateFrameContent(message, sourceFrame, targetBox);
					} else if (AssetPlacementUtil.isOnlyAttributes(placement)) {
						updatePlacedAttributes(targetBox, parentAssetRef, placement);
					} else if (targetBox.isTextBox()) {
						if ("text/xml".equals(placement.getMimetype())
								&& (targetBox.canPlaceContent() || targetBox.canPlaceAttributes())) {
							updateXMLContent(targetBox, parentAssetRef, childAssetRef, childAssetElementRel, placement);
						} else {
							boolean importPlacementText = true;
							boolean hasStoryLinkContent = targetBox.hasStoryLinkContent();
							// Story-link boxes keep their text and only get their EVTATOR tags
							// updated, unless a forced place-again was requested outside server
							// mode.
							if (hasStoryLinkContent && (!in.forcePlaceAgain || layoutApplication.isServerMode())) {
								// text boxes with a story link to a transformation: update the EVTATOR tags
								// instead of replacing the text
								if (AssetPlacementUtil.isTransformation(placement)) {
									// The second argument is passed as true; the updater reads the
									// tags placed in the box for this relation.
									EvtatorTagUpdater tagUpdater = new EvtatorTagUpdater(layoutApplication, true);
									LayoutEvtatorTags evtatorTags = tagUpdater.getEvtatorTags(targetBox, placement, parentAssetRef, childAssetElementRel);
									if (evtatorTags.exists()) {
										importPlacementText = false;
										if (layoutApplication.isServerMode()) {
											// In server mode the preference, default false, can be
											// overridden per child by
											// updateContentElementsInServerMode.
											boolean updateContentElements = layoutApplication.getPreferencesXml().getAttrBoolean("update-content-elements-in-server-mode", false);
											if (in.updateContentElementsInServerMode != null) {
												updateContentElements = in.updateContentElementsInServerMode;
											}
											if (updateContentElements) {
												tagUpdater.updateEvtatorTags(targetBox, evtatorTags, false, message, childAssetElementRel);
											} else {
												// we don't updated the evtator tags, so don't reset
												// the content update flag 
												resetContentUpdateFlag = false;
											}
										} else {
											// In the client the tags dialog is shown unless alt
											// mode is set; the preference for it defaults to true.
											tagUpdater.updateEvtatorTags(targetBox, evtatorTags,
												!in.updateContentAltMode && layoutApplication.getPreferencesXml().getAttrBoolean("show-update-evtator-tags-dialog", true),
												message, childAssetElementRel);
										}
									}
								}
							}
							if (importPlacementText) {
								// if a story link is placed, then EVTATOR tags are already updated above
								appendCmdUpdateTextContent(message, targetBox, placement, parentAssetRef,
										                   childAssetRef, childAssetElementRel, isVFSMode);
							}
						}
					} else {
						StorageItem storage = placement.getStorage();
						assert storage != null;
						boolean deleteContent = "dummy".equals(childAssetElementRel.getChildStorageKey())
								            	&& !"dummy".equals(storage.getKey());
						FileLink locator = layoutApplication.appendCmdImportPicture(childAssetRef, storage, targetBox, message, deleteContent, false);
						if (locator.isVolumePath()) {
							childAssetElementRel.setUrl(createStorageRefURI(storage));
						}
						logger.info("update content of image box " + targetBox.getUid() + ", path=" + locator);
						if (deleteContent && !targetBox.isAutoFit()) {
							PlacementInfo pi = new PlacementInfo(placement, targetBox);
							pi.autoAdjustPicture(layoutApplication.getPlacementRuleAuto());
							picturePlacementsToAdjust.add(pi);
						}
					}
					childAssetElementRel.setChildIdx(childAssetElement.getIdx());
					if (!AssetPlacementUtil.isTransformation(placement)) {
						boolean canPlaceAttributes = (targetBox != null) && targetBox.canPlaceAttributes();
						childAssetElementRel.setStorageAttributes(placement.getStorage(), canPlaceAttributes);
					}
				}
			}
		}
		// Each data link gets exactly one update command, appended after all relations are
		// processed.
		for (Map.Entry<DataLink, String> entry : dataLinkUpdateMap.entrySet()) {
			message.appendCmdUpdateDataLink(entry.getKey(), entry.getValue());
		}
		// fix content update flag:
		if (resetContentUpdateFlag || layoutApplication.getPreferencesXml().getAttrBoolean("force-reset-content-update-flag", false)) {
			for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
				childAssetElementRel.setChildVersion(childAssetContentVersion);
			}
			// Skipped when a server-mode tag update was not done, so the asset relation stays
			// marked as needing an update.
			if (!childAssetElementRels.isEmpty()) {
				childAssetElementRels.get(0).getAssetRelEx().resetHasUpdateContent(childAssetContentVersion);
			}
		}

		if (targetDocument.isChanged()) {
			message.appendCmdExecute(targetDocument);
		}

	}

	/**
	 * Rebuilds a VFS file URL for the updated child and returns it unchanged when there is no VFS.
	 * The URL is turned into a REST URL, its asset id and version segments are corrected, and its
	 * last segment is replaced by the new file name. The result is shortened and placed under the
	 * normalized mount point.
	 */
	private String fixVfsUrl(String fileUrl, long childAssetId, int childAssetCurrVersion, int childAssetVersion, long originalChildAssetId, String newFileName) throws Exception {
		VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
		if (vfs == null) {
			return fileUrl;
		}
		String mountPointUrl = vfs.getPhysicalURL();
		mountPointUrl = FixPicturePathsImplVFS.normalizeFileURL(mountPointUrl);
		// The trailing slash lets the short URL's remainder be appended directly.
		if (!mountPointUrl.endsWith("/")) {
			mountPointUrl += "/";
		}
		String restURL = VFileSystemUtil.fileUrlToRestUrl(fileUrl); 
		assert restURL != null: "Illegal VFS URL: " + fileUrl; 
		// fix asset id if asset has changed
		if (originalChildAssetId > 0) {
			restURL = ShortUrlUtil.checkAndResolveUrlWithFilename(restURL);
			// Replaces the id segment only when it is not already the current child id. For
			// example, .../id/17/master.pdf with child 42 becomes .../id/42/master.pdf, and
			// .../id/17/version/3/x becomes .../id/42/x, because a version segment after the id is
			// cut as well.
			if (restURL.contains("/service/assets/asset/id/") && !restURL.contains("/service/assets/asset/id/" + childAssetId + "/")) {
				int idStart = restURL.indexOf("/service/assets/asset/id/") + "/service/assets/asset/id/".length();
				int idEnd = restURL.indexOf('/', idStart);
				if (restURL.startsWith("/version/", idEnd)) {
					idEnd = restURL.indexOf('/', idEnd + 9);
				}
				restURL = restURL.substring(0, idStart) + childAssetId + restURL.substring(idEnd);
			}
		}
		// Use a "/version/<childAssetVersion>/" sub-path if childAssetCurrVersion is not the current version.
		if (childAssetCurrVersion != 0) {
			restURL = ShortUrlUtil.checkAndResolveUrlWithFilename(restURL);
			int index = restURL.indexOf("/service/assets/asset/id/");
			if (index != -1) {
				index = restURL.indexOf('/', index + "/service/assets/asset/id/".length());
				if (index == -1) {
					index = restURL.length();
				}
				if (restURL.startsWith("/currversion/", index)) {
					// fix wrong currversion argument:
					restURL = restURL.substring(0, index + 1) + restURL.substring(index + 5);
				} else if (restURL.startsWith("/version/", index)) {
					// nothing to do here
				} else {
					// For example, .../id/42/x first becomes .../id/42/version//x; the lines below
					// then put the version between the two slashes.
					restURL = restURL.substring(0, index) + "/version/" + restURL.substring(index);
				}
				// 9 is the length of /version/, so the search starts just after it; an existing
				// .../version/3/x becomes .../version/5/x for version 5, and a URL ending right
				// after the id gets a trailing slash.
				int nextSlash = restURL.indexOf('/', index + 9);
				String restURLSuffix = "/";
				if (nextSlash != -1){
					restURLSuffix = restURL.substring(nextSlash);
				}
				restURL = restURL.substring(0, index + 9) + childAssetVersion + restURLSuffix;
			}
		}
		// Only the file name changes; the folder part of the REST URL stays.
		int lastSlash = restURL.lastIndexOf('/');
		restURL = restURL.substring(0, lastSlash + 1) + newFileName;
		restURL = ShortUrlUtil.checkConvertToShortUrlWithFilename(restURL);
		// The first 11 characters ("evtator:///") of the short URL are dropped and the rest is
		// appended to the normalized mount point URL, which always ends with "/".
		String newUrl = mountPointUrl + restURL.substring(11);
		return newUrl;
	}

	/**
	 * Check if this box can be updated from evtator/file or volume paths
	 */
	private boolean canUseUpdateDataLinkForBox(LayoutElementBox box) {
		// Multi-state objects can always be updated through their links; a box with a slug is a
		// placed frame and never can.
		if (box.isMultiStateObject()){
			return true;
		} else if (box.getSlug().isNull()) {
			FileLink fileLink = box.getFileLink();
			// A plain box qualifies only with a VFS file link that is not a story link and has no
			// box parameters forcing a transformation.
			if (fileLink != null && fileLink.isVirtualFileSystemURL()) {
				if (fileLink.isStoryLink()) {
					return false;
				} else if (findBoxParameters(box.getUid()) != null) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Linear search; the first entry with an equal uid wins, and a null list means no overrides.
	 */
	private BoxParameters findBoxParameters(String uid) {
		if (boxParameters == null) {
			return null;
		}
		for (BoxParameters p : boxParameters) {
			if (uid.equals(p.boxUid)) {
				return p;
			}
		}
		return null;
	}


	/**
	 * Get the root element of the asset. It is added if not yet existing.
	 */
	public static AssetElement getOrCreateMsoParentAssetElement(Asset asset) {
		AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetRelType.ACTUAL);
		return rootElement;
	}


	/**
	 * Unlike the method above, this one creates nothing and may return null.
	 */
	public static AssetElement getMsoParentAssetElement(Asset asset){
		return asset.struct().getRootAssetElement(AssetRelType.ACTUAL);
	}

	/**
	 * Collects every placement the asset offers for the element and lets the user choose when
	 * there is more than one. The target element's sequence index picks the actual element,
	 * falling back to actualElement when there is no target or the index is out of range. Storage
	 * keys are then walked in preference order, with master and opi excluding each other.
	 */
	static AssetPlacement selectAssetPlacement(Action action, final LayoutApplication layoutApplication, AssetRef assetRef, AssetElement targetElement,
			AssetElement actualElement, boolean showDialog, String title, String caption) throws UserCancelledException {

		Asset asset = assetRef.getAsset();
		List<AssetPlacement> selections = new LinkedList<AssetPlacement>();

		AssetElement actualRootAssetElement = asset.struct().getRootAssetElement(AssetRelType.ACTUAL);
		AssetElement newActualElement;
		if (targetElement == null) {
			newActualElement = actualElement;
		} else {
			int sequenceIndex = targetElement.struct().getSequenceIndex();
			List<AssetElement> actualChildAssetElements = asset.struct().getActualChildSequenceIter().toList();
			if (sequenceIndex < actualChildAssetElements.size()) {
				newActualElement = actualChildAssetElements.get(sequenceIndex);
			} else {
				newActualElement = actualElement;
			}
		}

		// search for suitable storage items
		List<StorageDef> placeableStorageKeys = layoutApplication.getPlaceableStorageKeys();
		// Without configured keys, the default list from LayoutSupport is used.
		if (placeableStorageKeys == null) {
			placeableStorageKeys = LayoutSupport.DEFAULT_PLACEABLE_STORAGE_KEYS;
		}
		boolean foundOpi = false;
		boolean foundMaster = false;
		boolean foundDummy = false;
		for (StorageDef storageDef : placeableStorageKeys) {
			if ("master".equals(storageDef.key)) {
				// master and opi exclude each other: whichever of the two appears first in the key
				// list and finds a storage wins.
				if (!foundOpi) {
					boolean found = false;
					// 1) check placedAssetElement for placed assets:
					if (storageDef.mimetype == null || storageDef.mimetype.equals(layoutApplication.getMimetypeID())) {
						StorageItem storage = actualRootAssetElement.struct().getStorageItem("master", layoutApplication.getMimetypeID());
						// Once the root holds a master in the layout mimetype, the element's own
						// master storages are not searched, even for an asset that is not a frame
						// asset.
						if (storage != null) {
							found = true;
							if (LayoutSupport.isFrameAsset(assetRef)) {
								if (newActualElement == actualRootAssetElement) {
									// A placement on the root offers every element of the child
									// sequence as a separate placement of the root storage.
									for (AssetElement assetElement : actualRootAssetElement.struct().getChildSequenceIter()) {
										addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage), selections);
										foundMaster = true;
									}
								} else if (newActualElement.struct().getParent() == actualRootAssetElement) {
									addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, newActualElement, storage), selections);
									foundMaster = true;
								}
							}
						}
					}
					if (!found) {
						// get storage items
						Iterable<StorageItem> storages = getStorages(newActualElement, storageDef);
						if (storages.iterator().hasNext()) {
							addStorages(assetRef, newActualElement, storages, selections);
							foundMaster = true;
						}
					}
				}
			} else if ("opi".equals(storageDef.key)) {
				if (!foundMaster) {
					// get storage items
					Iterable<StorageItem> storages = getStorages(newActualElement, storageDef);
					if (storages.iterator().hasNext()) {
						foundOpi = true;
						addStorages(assetRef, newActualElement, storages, selections);
					}
				}
			} else {
				// get storage items:
				Iterable<StorageItem> storages = getStorages(newActualElement, storageDef);
				if (storages.iterator().hasNext()) {
					if ("dummy".equals(storageDef.key)) {
						foundDummy = true;
					}
					addStorages(assetRef, newActualElement, storages, selections);
				}
			}
		}
		
		// A dummy storage is always offered, even when the key list does not name it.
		if (!foundDummy) {
			DataObjectIterable<StorageItem> storages = newActualElement.struct().getStorageItemIter("dummy");
			if (storages.exists()) {
				addStorages(assetRef, newActualElement, storages, selections);
			}
		}
		
		// No candidates give null; exactly one is returned without a dialog; with several, the
		// dialog decides, or null when dialogs are not allowed.
		if (selections.size() == 0) {
			return null;
		} else if (selections.size() == 1) {
			return selections.get(0);
		} else {
			if (showDialog) {
				action.hide();
				AssetPlacementDialog.Config config = new AssetPlacementDialog.Config();
				config.dialogKey = "asset-placement-dialog";
				config.tableKey = "table-asset-placement-dialog";
				config.placements = selections;
				config.dialogTitle = title;
				config.dialogCaption = caption;
				config.owner = action.getOwnerWindowComponent();
				// invokeAndWait runs the dialog on the UI thread and blocks until the user closes
				// it.
				AssetPlacement item = UIUtilities.invokeAndWait(new Task<AssetPlacement>() {
						@Override
						public AssetPlacement run() throws Exception {
							return AssetPlacementDialog.showDialog(config);
						}
					});
				action.show(0);
				// Closing the dialog without a choice counts as cancellation.
				if (item == null) {
					throw new UserCancelledException();
				}
				return item;
			} else {
				return null;
			}
		}
	}


	/**
	 * Without a mimetype every storage with the key is returned; with one, at most a single item.
	 */
	private static Iterable<StorageItem> getStorages(AssetElement assetElement, StorageDef storageDef) {
		if (storageDef.mimetype == null) {
			return assetElement.struct().getStorageItemIter(storageDef.key); 
		} else {
			StorageItem storage = assetElement.struct().getStorageItem(storageDef.key, storageDef.mimetype);
			if (storage != null) {
				return Collections.singleton(storage);
			} else {
				return Collections.emptySet();
			}
		}
	}

	private static void addStorages(AssetRef assetRef, AssetElement assetElement, Iterable<StorageItem> storages, Collection<AssetPlacement> selections) {
		for (StorageItem storage : storages) {
			addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage), selections);
		}
	}

	/**
	 * Duplicates are found by object identity of asset, element and storage, so the list keeps its
	 * first occurrence.
	 */
	private static void addPlacement(AssetPlacement placement, Collection<AssetPlacement> result) {
		for (AssetPlacement o : result) {
			if (o.getAssetRef() == placement.getAssetRef() &&
				o.getAssetElement() == placement.getAssetElement() &&
				o.getStorage() == placement.getStorage()) {
				return;
			}
		}
		result.add(placement);
	}

	/**
	 * evaluate XML tags and update all target boxes with recognized placeholders
	 * 
	 * @param boxes
	 * @param document
	 * @param assetRef asset whose data is used to update the placeholders
	 */
	public static void updateXmlPlaceholderTags(Collection<LayoutElementBox> boxes, LayoutDocument document, AssetRef assetRef, boolean updateAssetFromTags) {
		if (boxes.isEmpty()) {
			return;
		}
		Map<String, AXml[]> sourceSlots = null;
		AXml targetXml = null;

		Set<String> nameFilterSet = null;
		LayoutApplication layoutApplication = document.getLayoutApplication();
		StringBuilder nonUpdatableBoxesSb = new StringBuilder();
		for (LayoutElementBox box : boxes) {
			LayoutXmlStructure xmlStructure = box.getXmlStructure();
			if (xmlStructure != null) {
				if (sourceSlots == null) {
					AXml assetXml = assetRef.getAsset().xml().cloneMutableDeep();
					DXml.applyChangesRecursive(assetXml);
					// add some formating and special XML elements for date time rendering:
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat(layoutApplication.getPlaceholderDateFormat());
					assetXml.put("date", dateFormat.format(date));
					SimpleDateFormat timeFormat = new SimpleDateFormat(layoutApplication.getPlaceholderTimeFormat());
					assetXml.put("time", timeFormat.format(date));
					nameFilterSet = new HashSet<String>();
					// Only names in this filter set are evaluated.
					nameFilterSet.add("asset");
					sourceSlots = layoutApplication.createEvaluatorSlots(assetXml, null);
					sourceSlots.put("targetasset", new AXml[] { assetXml });
				}
				LayoutXmlStructure.UpdateParameters params = new LayoutXmlStructure.UpdateParameters(layoutApplication, sourceSlots);
				params.targetXml = targetXml;
				params.nameFilterSet = nameFilterSet;
				if (box.hasModifiableXmlStructure()) {
					xmlStructure.updateValues(params);
				} else {
					// A read-only box is reported only when some of its values would actually
					// change.
					if (!layoutApplication.isServerMode() && xmlStructure.existValuesToBeUpdated(params)) {
						if (nonUpdatableBoxesSb.length() > 0) {
							nonUpdatableBoxesSb.append(", ");
						}
						nonUpdatableBoxesSb.append(box.toDialog());
					}
				}
			}
		}
		if (nonUpdatableBoxesSb.length() > 0){
			LayoutUtil.showWarningDialog(layoutApplication, "non-updatable-placeholder-tags-message", nonUpdatableBoxesSb.toString());
		}
	}

	
	/**
	 * child element of the parentElements without frames are added to the result collection
	 */
	public static void getChildBoxesRecursiveWithoutFrames(Collection<? extends LayoutElement> rootElements, Collection<LayoutElementBox> result) {
		if (rootElements.isEmpty()) {
			return;
		}
		LayoutElement[] rootElementsArr = rootElements.toArray(new LayoutElement[rootElements.size()]);
		LayoutDocument document = rootElementsArr[0].getDocument();
		for (LayoutElement element : document.getAllElements()) {
			if (element.getType() == LayoutElementBox.TYPE && !element.isFrame()) {
				if (isDescendantElement(rootElementsArr, element)) {
					result.add((LayoutElementBox) element);
				}
			}
		}
	}
	
	
	/**
	 * Walks up from the child. A root is matched before the frame test, so a root that is itself a
	 * frame still counts, while any other frame on the way ends the search with false.
	 */
	private static boolean isDescendantElement(LayoutElement[] parentElements, LayoutElement childElement) {
		final boolean frameIsNotParent = true;
		for (LayoutElement parent = childElement.getParentElement(); parent != null; parent = parent.getParentElement()) {
			for (LayoutElement p : parentElements) {
				if (parent == p) {
					return true;
				}
			}
			if (parent.isFrame() == frameIsNotParent) {
				return false;
			}
		}
		return false;
	}


	/**
	 * Creates a new layout element of type box on the given page and immediately creates it at the server part.
	 */
	public static LayoutElementBox createNewBox(final PageBasedDocument document, LayoutElementPage pageElement, LayoutRectangle rect, String contentTypeAlias)
		throws LayoutException, UserCancelledException {
		return createNewBox(document, pageElement, rect, contentTypeAlias, null);
	}

	/**
	 * @param parentUid null or an 'externalId'
	 */
	public static LayoutElementBox createNewBox(final PageBasedDocument document, LayoutElementPage pageElement, LayoutRectangle rect,
												String contentTypeAlias, String parentUid)
		throws LayoutException, UserCancelledException {

		// The box is created locally first; the server then assigns its uid and final state.
		LayoutElementBox box = document.createBoxElement(pageElement, rect, contentTypeAlias, parentUid);

		// create box on server
		AXml documentXml;
		LayoutMessage message = document.getLayoutApplication().createMessage();
		String documentKey = message.appendCmdExecuteWithDocumentKey(box).getDocumentKey();
		document.getLayoutApplication().executeMessage(message);
		// The document key identifies this document's part in the response.
		documentXml = message.getOutputXml().find("documents.document@key", documentKey); 
		Check.notNull(documentXml, "document with key {0} not found", documentKey); 
		AXml elementXml = documentXml.find("element");
		Check.notNull(elementXml, "element node not found"); 
		// The command attribute is removed from the XML before the box reads it.
		LayoutPathQueryElement.removeCmdAttr(elementXml);
		box.updateMeFromXml(elementXml);

		logger.info("created box '" + box.getUid() + "'");
		// Called after updateMeFromXml, once the box has its server-assigned uid.
		document.uidWasAssignedToElement(box);

		return box;
	}

	/**
	 * sends create box commands for the given page at the server part
	 * @param pageElement
	 * @param rectangles
	 * @param contentTypeAlias the content type of the box 
	 * @param parentUid null or an 'externalId'
	 */
	public static void createNewBoxes(final PageBasedDocument document, LayoutElementPage pageElement, Collection<LayoutRectangle> rectangles,
									  String contentTypeAlias, String parentUid, Collection<LayoutElementBox> result) throws LayoutException, UserCancelledException {
		// The same page repeated once per rectangle.
		List<LayoutElementPage> pages = Collections.nCopies(rectangles.size(), pageElement);
		createNewBoxes(document, pages, rectangles, contentTypeAlias, parentUid, result);
	}
	
	public static void createNewBoxes(PageBasedDocument document, Collection<LayoutElementPage> pages, Collection<LayoutRectangle> rectangles,
			String contentTypeAlias, String parentUid, Collection<LayoutElementBox> result) throws LayoutException, UserCancelledException {
		// Null layers and z-orders mean the server defaults.
		List<String> targetLayers = Collections.nCopies(rectangles.size(), (String)null);
		List<Integer> targetZOrders = Collections.nCopies(rectangles.size(), (Integer)null);
		createNewBoxes(document, pages, rectangles, targetLayers, targetZOrders,
					   contentTypeAlias, parentUid, result);
	}
			
	/**
	 * @param contentTypeAlias the content type of the box
	 * @param parentUid null or an 'externalId'
	 */
	public static void createNewBoxes(PageBasedDocument document, Collection<LayoutElementPage> pages,
									  Collection<LayoutRectangle> rectangles, Collection<String> targetLayerUids, List<Integer> targetZOrders,
									  String contentTypeAlias, String parentUid, Collection<LayoutElementBox> result)
		throws LayoutException, UserCancelledException {
		// All four lists must have the same size, because they are walked in step.
		Check.isEqual(pages.size(), rectangles.size(), "sizes of page list and rectangle list differ");
		Check.isEqual(pages.size(), targetLayerUids.size(), "sizes of page list and target layer list differ");
		Check.isEqual(pages.size(), targetZOrders.size(), "sizes of page list and target z-order list differ");
		
		ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(rectangles.size());

		// create boxes in document
		Iterator<LayoutRectangle> rectIter = rectangles.iterator();
		Iterator<String> layersIter = targetLayerUids.iterator();
		Iterator<Integer> zOrderIter = targetZOrders.iterator();
		for (LayoutElementPage page : pages) {
			LayoutRectangle rect = rectIter.next();
			String layerUid = layersIter.next();
			Integer zOrder = zOrderIter.next();
			LayoutElementBox newBox = document.createBoxElement(page, rect, contentTypeAlias, parentUid);
			// Empty layer uids are ignored, and z-orders are set only when positive.
			if (layerUid != null && !layerUid.isEmpty()) {
				newBox.setLayerUid(layerUid);
			} 
			if (zOrder != null && zOrder > 0) {
				newBox.setZOrder(zOrder);
			}
			boxes.add(newBox);
		}

		// create boxes in server
		
		AXml documentXml;
		LayoutMessage message = document.getLayoutApplication().createMessage();
		// All boxes go to the server in a single message.
		String documentKey = message.appendCmdExecuteWithDocumentKey(boxes).getDocumentKey();
		document.getLayoutApplication().executeMessage(message);
		documentXml = message.getOutputXml().find("documents.document@key", documentKey); 
		Check.notNull(documentXml, "document with key {0} not found", documentKey);
		int i = 0;
		// Response elements are matched to the boxes by position, so the i-th element updates the
		// i-th created box.
		for (AXml elementXml : documentXml.findAll("element")) {
			LayoutPathQueryElement.removeCmdAttr(elementXml);
			LayoutElementBox box = boxes.get(i++);
			box.updateMeFromXml(elementXml);
			document.uidWasAssignedToElement(box);
			logger.info("created box " + box);
		}
		
		result.addAll(boxes);
		
	}

	/**
	 * @return new collection with layer elements
	 */
	public static LayoutElementSet<LayoutElement> getLayerElements(Iterable<? extends LayoutElement> elements) {
		// One layer element is added per input element.
		LayoutElementSet<LayoutElement> result = new LayoutElementSet<LayoutElement>();
		for (LayoutElement element : elements) {
			LayoutElement layerElement = element.getLayerElement();
			result.add(layerElement);
		}
		return result;
	}

	/**
	 * Optimal return a relation which already exists for exactly this parent-document (ref), parentindex (key), child-Index (key) and storage (value) combination.
	 * Otherwise create new one, add into the parent asset.
	 * @param parentAssetRef asset on which ChildAssetElementRel is created on 
	 * @param target the target of the placement
	 * @param assetPlacement new asset which should be referenced by the relation 
	 * @return exact persistent relation which wasn't added up to now into the parents relations set
	 * @throws LayoutException
	 */
	public static ChildAssetElementRel createChildElementRelForPlacement(final AssetRef parentAssetRef, final PlaceTarget target, final AssetPlacement assetPlacement,
	                                                                     Object... properties) throws LayoutException {
		PageBasedDocument document = (PageBasedDocument) target.getDocument();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("create actual element relation " + parentAssetRef + " <-- " + assetPlacement); 
		}
		final Asset parentAsset = parentAssetRef.getAsset();

		AssetRef placedAssetRef = assetPlacement.getAssetRef();
		// A negative element index is treated as element 0.
		final int placedAssetElementIndex = assetPlacement.getElementIndex() < 0 ? 0 : assetPlacement.getElementIndex();

		// this possibly new record might be empty
		ChildAssetRel assetRel = parentAsset.struct().createOrGetChildAssetRel(placedAssetRef.getAsset(), AssetRelType.ACTUAL);

		boolean hasPlacedAttributes = assetPlacement.hasPlacedMetadata();
		// fix missing asset version
		int placedVersion = hasPlacedAttributes ? placedAssetRef.getVersion() : placedAssetRef.getAsset().getContentVersion();
		// For example, with content version 4 and existing relations at 6 and 5, all of them and
		// the new one end at version 6.
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				placedVersion = Math.max(placedVersion, elemRel.getChildVersion());
			}
		}
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				elemRel.setChildVersion(placedVersion);
			}
		}
		assetRel.setChildVersion(placedVersion);

		int dropAssetElementIndex = -1;
		hasPlacedAttributes = assetPlacement.hasPlacedMetadata();
		ChildAssetElementRel assetElementRel = null;
		final LayoutElementBox targetBox = target.saveCast(LayoutElementBox.class);
		if (targetBox == null || targetBox.isMultiStateObject()) {
			// no box or multi-state object: reuse a matching relation on the root element
			dropAssetElementIndex = getOrCreateMsoParentAssetElement(parentAsset).getIdx();
			String storageKey = assetPlacement.getStorage() != null ? assetPlacement.getStorage().getKey() : null;
			outerloop: for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(
					placedAssetRef.getId(), 0, AssetRelType.ACTUAL)) {
				// A relation is reused only when parent element, child element and storage key all
				// match.
				if (elemRel.getParentIdx() == dropAssetElementIndex && elemRel.getChildIdx() == placedAssetElementIndex 
						&& TypeConversion.equals(storageKey, elemRel.getChildStorageKey())) {
					assetElementRel = elemRel;
					break outerloop;
				}
			}
		} else {
			// A box that can carry attributes forces the placed-attribute flag on.
			hasPlacedAttributes |= targetBox.canPlaceAttributes();
			boolean isInsideAsset = false;
			// Boxes of a document whose asset differs from the parent asset, and anchored boxes of
			// an asset checked out inside another, are inside an asset.
			if (document.getAssetID() != -1 && parentAssetRef.getId() != document.getAssetID()) {
				isInsideAsset = true;
			} else if (hasProperty(CHECKED_OUT_INSIDE, properties) && targetBox.isAnchoredBox()) {
				isInsideAsset = true;
			}
			
			if (!isInsideAsset) {
				if (document.getLayoutApplication().isServerMode() && targetBox.getUid() != null) {
					AssetElement targetAssetElement = parentAssetRef.struct()
							.getAssetElementByExternalId(AssetRelType.ACTUAL, targetBox.getUid());
					if (targetAssetElement != null) {
						dropAssetElementIndex = targetAssetElement.getIdx();
					}
				}
				// top-level frame:
				if (dropAssetElementIndex == -1) {
					dropAssetElementIndex = parentAsset.struct().createOrGetPage(0, AssetRelType.ACTUAL).getIdx();
				}

			} else {
				// inline image, frame, formula in text or table:
				LayoutElementBox frame = targetBox.getParentAssetBox();
				if (frame != null && frame.getAssetID() == parentAsset.getId()) {
					dropAssetElementIndex = frame.getAssetElementIndex();
				}
			}
		}
		// Any target that found no element falls back to page 0 of the parent asset.
		if (dropAssetElementIndex == -1) {
			// default solution: 
			dropAssetElementIndex = parentAsset.struct().createOrGetPage(0, AssetRelType.ACTUAL).getIdx();
		}

		if (assetElementRel == null) {
			assetElementRel = parentAsset.struct().createChildAssetElementRel(dropAssetElementIndex, placedAssetRef.getAsset(), placedAssetElementIndex, AssetRelType.ACTUAL);
		}

		assetElementRel.setChildVersion(placedVersion);
		assetElementRel.setStorageAttributes(assetPlacement.getStorage(), hasPlacedAttributes);

		// Copies the box state, such as image geometry and overset, into the relation.
		setActualAssetElementRelAttributes(assetElementRel, target);
		
		if (logger.isLoggable(Level.INFO) && assetElementRel.isNew()) {
			logger.info("---> new " + assetElementRel);
		}
		return assetElementRel;
	}
	

	/** Constant for CHECKED_OUT_INSIDE property used in methods like {@link #createChildElementRelForPlacement(AssetRef, PlaceTarget, AssetRef, AssetPlacementI, Object...)} */
	public static final Object CHECKED_OUT_INSIDE = "CHECKED_OUT_INSIDE";
	/** Constant for ALLOW_CONTENT_UPDATE property used in methods like {@link #createChildElementRelForPlacement(AssetRef, PlaceTarget, AssetRef, AssetPlacementI, Object...)} */
	public static final Object ALLOW_CONTENT_UPDATE = "ALLOW_CONTENT_UPDATE";

	/**
	 * @param parentAssetRef asset on which ChildAssetElementRel is created on 
	 * @param assetPlacement new asset which should be referenced by the relation 
	 * @return exact persistent relation which wasn't added up to now into the parents relations set
	 * @throws LayoutException
	 *
	 * @see #createChildElementRelForPlacement(AssetRef, AssetPlacement, Object...)
	 */
	public static ChildAssetElementRel createChildElementRelForPlacement(final AssetRef parentAssetRef, final PlaceTarget target,
																		 AssetRef placedAssetRef, AssetPlacementI assetPlacement, Object... properties) 
	    throws LayoutException {
		assert placedAssetRef.getId() == assetPlacement.getAssetId();

		PageBasedDocument document = (PageBasedDocument) target.getDocument();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("create actual element relation " + parentAssetRef + " <-- " + assetPlacement); 
		}
		final Asset parentAsset = parentAssetRef.getAsset();

		int placedAssetElementIndex = assetPlacement.getAssetElementIndex();
		if (placedAssetElementIndex == -1) {
			AssetElement element = placedAssetRef.struct().getRootAssetElement(AssetRelType.ACTUAL);
			placedAssetElementIndex = element != null ? element.getIdx() : 0;
		}

		// this possibly new record doesn't exists in database up to now - get existing or create new instance
		ChildAssetRel assetRel = parentAsset.struct().createOrGetChildAssetRel(placedAssetRef.getAsset(), AssetRelType.ACTUAL);
		// ALLOW_CONTENT_UPDATE skips this refusal.
		if (assetRel.isHasUpdateContent() && !hasProperty(ALLOW_CONTENT_UPDATE, properties)) {
			// do not allow placing if content was updated and element rels still exist in document
			boolean isStillPlaced = false;
			outerloop: for (ChildAssetElementRel elemRel : assetRel.getAssetElementRelIter()) {
				if (document.getBoxByElementRel(elemRel) != null) {
					isStillPlaced = true;
					break outerloop;
				}
			}
			if (isStillPlaced) {
				throw new LayoutException("action-layout-drop-error-different-placed-content-version", 
					"An older version of asset {0} is already placed. A content update must be done first.",
					placedAssetRef.getDisplayName());
			}
		}

		boolean hasPlacedAttributes = assetPlacement.hasPlacedMetaData();
		// fix missing asset version
		int placedVersion = hasPlacedAttributes ? placedAssetRef.getVersion() : placedAssetRef.getAsset().getContentVersion();
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				placedVersion = Math.max(placedVersion, elemRel.getChildVersion());
			}
		}
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				elemRel.setChildVersion(placedVersion);
			}
		}
		assetRel.setChildVersion(placedVersion);
		
		int targetAssetElementIndex = -1;
		ChildAssetElementRel assetElementRel = null;
		final LayoutElementBox targetBox = target.saveCast(LayoutElementBox.class);
		if (targetBox == null || targetBox.isMultiStateObject()) {
			// no box or multi-state object: reuse a matching relation on the root element
			targetAssetElementIndex = getOrCreateMsoParentAssetElement(parentAsset).getIdx();
			String storageKey = assetPlacement.getStorageKey();
			outerloop: for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(placedAssetRef.getId(), 0, AssetRelType.ACTUAL)) {
				if (elemRel.getParentIdx() == targetAssetElementIndex && elemRel.getChildIdx() == placedAssetElementIndex 
						&& TypeConversion.equals(storageKey, elemRel.getChildStorageKey())) {
					assetElementRel = elemRel;
					break outerloop;
				}
			}
		} else {
			hasPlacedAttributes |= targetBox.canPlaceAttributes();
			boolean isTextOrInsideAsset = false;
			// In a text asset every box target is handled as being inside the asset.
			if (LayoutSupport.isTextAsset(parentAsset)) {
				isTextOrInsideAsset = true;
			}
			if (document.getAssetID() != -1 && parentAssetRef.getId() != document.getAssetID()) {
				isTextOrInsideAsset = true;
			} else if (hasProperty(CHECKED_OUT_INSIDE, properties) && targetBox.isAnchoredBox()) {
				isTextOrInsideAsset = true;
			}
			
			if (!isTextOrInsideAsset) {
				if (document.getLayoutApplication().isServerMode() && targetBox.getUid() != null) {
					AssetElement targetAssetElement = parentAssetRef.struct()
							.getAssetElementByExternalId(AssetRelType.ACTUAL, targetBox.getUid());
					if (targetAssetElement != null) {
						targetAssetElementIndex = targetAssetElement.getIdx();
					}
				}

			} else {
				// inline image, frame, formula in text or table:
				LayoutElementBox frame = targetBox.getParentAssetBox();
				if (frame != null && frame.getAssetID() == parentAsset.getId()) {
					targetAssetElementIndex = frame.getAssetElementIndex();
				}
			}
		}
		if (targetAssetElementIndex == -1) {
			targetAssetElementIndex = parentAsset.struct().createOrGetPage(0, AssetRelType.ACTUAL).getIdx();
		}

		StorageItem placedStorage = null;
		// Only storage-item placements carry a storage; it is looked up by key and element index.
		if (assetPlacement.getPlacementType() == PlacementType.StorageItem) {
			placedStorage = placedAssetRef.struct().getStorageItem(assetPlacement.getStorageKey(), placedAssetElementIndex);
		}
		if (assetElementRel == null) {
			assetElementRel = parentAsset.struct().createChildAssetElementRel(targetAssetElementIndex, placedAssetRef.getAsset(), placedAssetElementIndex,
																			  AssetRelType.ACTUAL);
		}

		assetElementRel.setChildVersion(placedVersion);
		assetElementRel.setStorageAttributes(placedStorage, hasPlacedAttributes);

		setActualAssetElementRelAttributes(assetElementRel, target);
		if (assetPlacement.getPlacementType() == PlacementType.Transformation) {
			assetElementRel.setUrl(assetPlacement.toEvtatorURL(false));
			ResourceAsset ra = AssetTransformationUtil.getResourceAsset(assetPlacement.getTransformationKey());
			String mimetype = null;
			if (ra != null) {
				String format = assetPlacement.getTransformationFormat();
				if (format == null) {
					// Without a format, the resource asset's default format decides; if no
					// mimetype is known at all, a fixed package mimetype is used.
					mimetype = ra.getDefaultDestinationFormatMimetype();
				} else {
					mimetype = ra.getDestinationFormatMimetype(format);
				}
			}
			if (mimetype == null) {
				mimetype = "application/vnd.adobe.indesign-idml-package";
			}
			assetElementRel.setChildStorageMimetype(mimetype);
		}
		
		if (logger.isLoggable(Level.INFO) && assetElementRel.isNew()) {
			logger.info("---> new " + assetElementRel);
		}
		return assetElementRel;
	}

	/**
	 * Matches by reference equality; a null or empty array means no properties.
	 */
	private static boolean hasProperty(final Object prop, Object[] properties) {
		if (properties == null || properties.length == 0) {
			return false;
		}
		for (Object p : properties) {
			if (p == prop) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param parentAssetRef asset on which ChildAssetElementRel is created on 
	 * @param assetPlacement new asset which should be referenced by the relation 
	 * @return exact persistent relation which wasn't added up to now into the parents relations set
	 * @throws LayoutException
	 */
	public static ChildAssetElementRel createChildElementRelForPlacement(final AssetRef parentAssetRef, AssetPlacement assetPlacement, Object... properties)
		throws LayoutException {
		
		final Asset parentAsset = parentAssetRef.getAsset();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("create actual element relation " + parentAssetRef + " <-- " + assetPlacement); 
		}

		AssetRef placedAssetRef = assetPlacement.getAssetRef();
		final int placedAssetElementIndex = assetPlacement.getElementIndex() < 0 ? 0 : assetPlacement.getElementIndex();

		// this possibly new record might be empty
		ChildAssetRel assetRel = parentAsset.struct().createOrGetChildAssetRel(placedAssetRef.getAsset(), AssetRelType.ACTUAL);
		// do not allow placing while a content update of the asset is pending
		if (assetRel.isHasUpdateContent() && !hasProperty(ALLOW_CONTENT_UPDATE, properties)) {
			throw new LayoutException("action-layout-drop-error-different-placed-content-version", 
										"An older version of asset {0} is already placed. A content update must be done first.",
										placedAssetRef.getDisplayName());

		}

		boolean hasPlacedAttributes = assetPlacement.hasPlacedMetadata();
		// fix missing asset version
		int placedVersion = hasPlacedAttributes ? placedAssetRef.getVersion() : placedAssetRef.getAsset().getContentVersion();
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				placedVersion = Math.max(placedVersion, elemRel.getChildVersion());
			}
		}
		for (ChildAssetElementRel elemRel : parentAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			if (elemRel.getChildAsset() == placedAssetRef.getId()) {
				elemRel.setChildVersion(placedVersion);
			}
		}
		assetRel.setChildVersion(placedVersion);

		final int dropAssetElementIndex = parentAsset.struct().createOrGetPage(0, AssetRelType.ACTUAL).getIdx();

		ChildAssetElementRel assetElementRel = parentAsset.struct().createChildAssetElementRel(dropAssetElementIndex, placedAssetRef.getAsset(), placedAssetElementIndex,
																							   AssetRelType.ACTUAL);

		assetElementRel.setChildVersion(placedVersion);
		assetElementRel.setStorageAttributes(assetPlacement.getStorage(), assetPlacement.hasPlacedMetadata());
		
		if (logger.isLoggable(Level.INFO) && assetElementRel.isNew()) {
			logger.info("---> new " + assetElementRel);
		}
		return assetElementRel;
	}

	/**
	 * Describes a layout process from a process element. Each setting except app-params falls back
	 * to the same attribute on the parent element, then to a default; quit-on-close defaults to
	 * true, all others to false, 0 or null. Equality uses only id, protocol and URL.
	 */
	public static final class LayoutProcessDesc {
		public static final String PROTOCOL_LOCAL = "local";
		public static final String PROTOCOL_SOAP = "soap";

		public final String id;
		public final String protocol;
		public final String url;
		public final boolean autostart;
		public final boolean use32BitApp;
		public final boolean quitOnClose;
		public final String appParams;
		public final String restartPatternCron;
		public final int restartAfterCalls;
		public final int restartAfterErrors;
		public final int restartMaxWaitCancel;

		private static final String ATTR_AUTO_START = "auto-start";
		private static final String ATTR_QUIT_ON_CLOSE = "quit-on-close";
		private static final String ATTR_USE_32_BIT = "use-32bit";
		private static final String ATTR_RESTART_CRON = "restart-pattern-cron";
		private static final String ATTR_RESTART_CALLS = "restart-after-calls";
		private static final String ATTR_RESTART_ERRORS = "restart-after-errors";
		private static final String ATTR_RESTART_MAX_WAIT = "restart-max-wait-after-cancel";
		private static final String ATTR_APP_PARAMS = "app-params";

		/**
		 * Create an local process without any parameters
		 * 
		 * @param id
		 */
		public LayoutProcessDesc(String id) {
			// A local process with all settings at their defaults.
			this(id, PROTOCOL_LOCAL, null, null);
		}

		private LayoutProcessDesc(String id, String protocol, String url, AXml xml) {
			this.id = id;
			this.protocol = protocol;
			this.url = url;
			if (xml == null) {
				this.autostart = false;
				this.use32BitApp = false;
				this.quitOnClose = false;
				this.restartPatternCron = null;
				this.restartAfterCalls = 0;
				this.restartAfterErrors = 0;
				this.restartMaxWaitCancel = 0;
				this.appParams = null;
			} else {
				// The parent element supplies defaults that are shared by its process elements.
				AXml parentXml = xml.getParentNode();
				this.autostart = xml.getAttrBoolean(ATTR_AUTO_START, parentXml.getAttrBoolean(ATTR_AUTO_START, false));
				this.quitOnClose = xml.getAttrBoolean(ATTR_QUIT_ON_CLOSE, parentXml.getAttrBoolean(ATTR_QUIT_ON_CLOSE, true));
				this.use32BitApp = xml.getAttrBoolean(ATTR_USE_32_BIT, parentXml.getAttrBoolean(ATTR_USE_32_BIT, false));
				this.restartPatternCron = xml.getAttr(ATTR_RESTART_CRON, parentXml.getAttr(ATTR_RESTART_CRON, null));
				this.restartAfterCalls = xml.getAttrInt(ATTR_RESTART_CALLS, parentXml.getAttrInt(ATTR_RESTART_CALLS, 0));
				this.restartAfterErrors = xml.getAttrInt(ATTR_RESTART_ERRORS, parentXml.getAttrInt(ATTR_RESTART_ERRORS, 0));
				this.restartMaxWaitCancel = xml.getAttrInt(ATTR_RESTART_MAX_WAIT, parentXml.getAttrInt(ATTR_RESTART_MAX_WAIT, 0));
				this.appParams = xml.getAttr(ATTR_APP_PARAMS, null);
			}
		}

		/**
		 * @param xml &lt;process/&gt; element
		 * @return the process description or null if the element is invalid
		 */
		public static LayoutProcessDesc create(AXml xml) {
			// Returns null for a missing id, a protocol other than local or soap, or a soap
			// process without a URL.
			String id = xml.getAttr("id");
			String protocol = xml.getAttr("protocol", PROTOCOL_LOCAL);
			if (id == null) {
				return null;
			}
			if (!Arrays.asList(PROTOCOL_LOCAL, PROTOCOL_SOAP).contains(protocol)) {
				return null;
			}
			String url = null;
			if (PROTOCOL_SOAP.equals(protocol)) {
				url = xml.getAttr("url");
				if (url == null) {
					return null;
				}
			}
			return new LayoutProcessDesc(id, protocol, url, xml);
		}

		@Override
		public String toString() {
			return "id=" + id + ", protocol=" + protocol + (url != null ? ", url=" + url : "");
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof LayoutProcessDesc)) {
				return false;
			}
			LayoutProcessDesc o = (LayoutProcessDesc) obj;
			return MiscUtil.isEqual(id, o.id)
				   && MiscUtil.isEqual(protocol, o.protocol)
				   && MiscUtil.isEqual(url, o.url);
		}

		@Override
		public int hashCode() {
			// Built from the same three fields as equals, so equal descriptions hash alike.
			return MiscUtil.hashCode(id, protocol, url);
		}
	};
	
	/**
	 * @param document document which contains the asset
	 * @param documentAssetRef asset of the document
	 * @param parentAssetRef parent asset of the placed assets
     * @param assetRefs asset which should be placed, are checked if changed sizes. 
     * @return child assets which should be placed
     */
    public static Collection<AssetRef> checkUpdateContentSizes(PageBasedDocument document, AssetRef documentAssetRef, AssetRef parentAssetRef, Collection<AssetRef> assetRefs) throws UserCancelledException, Exception {
    	Action action = document.getLayoutApplication().getCurrentActionEx().getActiveAction();
    	List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>();
    	for (AssetRef assetRef : assetRefs) {
			// The Ex lookup expects every asset to be placed in the parent asset.
			ChildAssetRel childRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(assetRef.getId(), 0, AssetRelType.ACTUAL);
			keys.add(new AssetCacheKey(assetRef.getId(), childRel.getChildVersion(), -1));
    	}
    	AssetRef[] oldAssetRefs = LoadAssetsAction.loadAssetsByKeys(action, keys);
    	ArrayList<PictureItem> changedItems = new ArrayList<PictureItem>();
    	boolean differentSizesFound = false;
    	int i = 0;
    	for (AssetRef assetRef : assetRefs) {
    		// The loaded array is read in the same order as the keys were built, one entry per
    		// asset.
    		AssetRef oldAssetRef = oldAssetRefs[i++];
    		ChildAssetRel childRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(assetRef.getId(), 0, AssetRelType.ACTUAL);
			for (ChildAssetElementRel childElementRel : childRel.getAssetElementRelIter()) {
				LayoutElementBox frame = document.getTargetFrameEx(childElementRel);
				// Only picture frames are checked for size changes.
				if ("pict".equals(frame.getContentType())) {
					if (hasSizeOfPictureChanged(frame, assetRef, oldAssetRef, childElementRel, changedItems)) {
						differentSizesFound = true;
					}
				}
			}
		}
    	if (!differentSizesFound) {
	    	return assetRefs;
    	}
		action.hide();
		// A null selection means the dialog was cancelled.
		List<PictureItem> selectedItems =  showSelectPictureDialog(documentAssetRef, action.getOwnerWindowComponent(), changedItems);
    	if (selectedItems == null) {
			throw new UserCancelledException();
		}
    	action.show();
    	if (selectedItems.size() == changedItems.size()) {
	    	return assetRefs;
    	}
    	List<AssetRef> resultList = new LinkedList<AssetRef>(assetRefs);
    	for (AssetRef assetRef : assetRefs) {
    		// Assets without a size change always stay in the result.
    		if (contains(assetRef, changedItems) && !contains(assetRef, selectedItems)) {
	    		resultList.remove(assetRef);
    		}
    	}
		return resultList; 
    }
    
    /**
     * Compares by reference, matching the AssetRef objects that were stored in the items.
     */
    private static boolean contains(AssetRef assetRef, List<PictureItem> list) {
    	for (PictureItem item : list) {
    		if (item.assetRef == assetRef) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * @param changedItems receives an item for each picture whose size has changed
     * @return true if the size of the picture asset has changed
     */
	public static boolean hasSizeOfPictureChanged(LayoutElementBox frame, AssetRef assetRef, AssetRef oldAssetRef, ChildAssetElementRel childElementRel, Collection<PictureItem> changedItems) {
		StorageItem oldStorage = LayoutSupport.getAssetStorage(oldAssetRef, childElementRel, frame.getDocument().getLayoutApplication().getMimetypeID(), false);
		if (oldStorage == null) {
			return false;
		}
		String storageKey = childElementRel.getChildStorageKey();
		StorageItem newStorage = assetRef.getAsset().struct().getStorageItemIter(storageKey).first();
		if (newStorage == null && "opi".equals(storageKey)) {
			newStorage = assetRef.getAsset().struct().getStorageItemIter("master").first();
		}
		if (newStorage != null) {
			AssetElement oldAssetElement = oldStorage.getElementEx();
			AssetElement newAssetElement = newStorage.getElementEx();
			if (!equals(oldAssetElement.getWidthMm(), newAssetElement.getWidthMm(), 1) || !equals(oldAssetElement.getHeightMm(), newAssetElement.getHeightMm(), 1)) {
				changedItems.add(new PictureItem(assetRef, oldAssetElement, newAssetElement));
				logger.info("size of picture has changed: " + assetRef + ", frame=" + frame.getUid());
				return true;
			}
		}
		return false;
	}

	/**
	 * The tolerance is exclusive, and a tolerance of 0 means exact equality.
	 */
	private static boolean equals(double v1, double v2, double tolerance) {
		if (tolerance == 0) {
			return v1 == v2;
		} else {
			return Math.abs(v1 - v2) < tolerance;
		}
	}
	
	/**
	 * let the user select the pictures with changed size which should be updated
	 */
    private static List<PictureItem> showSelectPictureDialog(AssetRef documentAssetRef, Window parent, ArrayList<PictureItem> items) throws XMLEditorException {
		ApplicationSession appSession = ApplicationSession.getSession();
		String title = appSession.getLocalizedString("layout-different-size-window-title");
		String message = items.size() == 1 ? appSession.getLocalizedString("layout-different-size-window-message-single", documentAssetRef.getName())
				: appSession.getLocalizedString("layout-different-size-window-message-multiple", documentAssetRef.getName(), items.size());
		TableModel model = new TableModel(appSession, items);
		return TableSelectDialog.showDialog(appSession, parent, title, message, model, false);
    }

    /**
     * Shows one row per changed picture, with name and old and new size in millimetres.
     */
    private static final class TableModel implements SimpleTableModel<PictureItem> {
    	private final String[] COLUMN_KEYS = new String[] {"name", "old-width", "old-height", "new-width", "new-height"}; 
    	private final String[] COLUMN_NAMES;
    	private final ArrayList<PictureItem> items;
		
		TableModel(ApplicationSession appSession, ArrayList<PictureItem> items) {
			COLUMN_NAMES = new String[] { 
					appSession.getLocalizedString("layout-different-size-window-columntitle-name"),
					appSession.getLocalizedString("layout-different-size-window-columntitle-old-width"),
					appSession.getLocalizedString("layout-different-size-window-columntitle-old-height"),
					appSession.getLocalizedString("layout-different-size-window-columntitle-new-width"),
					appSession.getLocalizedString("layout-different-size-window-columntitle-new-height")
				};
			this.items = items;
		}
		
		public String[] getColumnKeys() {
			return COLUMN_KEYS;
		}

		public String[] getColumnNames() {
			return COLUMN_NAMES;
		}
		
		public Object getColumnValue(PictureItem row, String columnKey) {
			if ("name".equals(columnKey)) {
				return row.assetRef.getName();
			} else if ("old-width".equals(columnKey)) {
				return row.oldWidthMm;
			} else if ("old-height".equals(columnKey)) {
				return row.oldHeightMm;
			} else if ("old-width".equals(columnKey)) {
				return row.oldHeightMm;
			} else if ("new-width".equals(columnKey)) {
				return row.newWidthMm;
			} else if ("new-height".equals(columnKey)) {
				return row.newHeightMm;
			}
			return null;
		}

		public List<PictureItem> getRows() {
			return items;
		}
		
		public int[] getColumnWidths() {
			// The name column is 240 pixels wide; each size column is as wide as a
			// twelve-character label.
			int w = new JLabel("xxxxxxxxxxxx").getPreferredSize().width;
			return new int[] {240, w, w, w, w};
		}
		
		public Class<?>[] getColumnClasses() {
			return new Class<?>[] {String.class, Number.class, Number.class, Number.class, Number.class};
		}
    }
    
    /**
     * One row of the size dialog; the sizes are rounded for display.
     */
    private static final class PictureItem {
		public final AssetRef assetRef;
    	public final Double oldWidthMm;
    	public final Double oldHeightMm;
    	public final Double newWidthMm;
    	public final Double newHeightMm;

		PictureItem(AssetRef assetRef, AssetElement oldAssetElement, AssetElement newAssetElement) {
    		this.assetRef = assetRef;
    		this.oldWidthMm = round(oldAssetElement.getWidthMm());
    		this.oldHeightMm = round(oldAssetElement.getHeightMm());
    		this.newWidthMm = round(newAssetElement.getWidthMm());
    		this.newHeightMm = round(newAssetElement.getHeightMm());
		}
		
		/**
		 * Keeps one decimal, unlike the outer round; 12.34 becomes 12.3.
		 */
		private double round(double v) {
			return Math.round(v * 10) / 10.d;
		}

		@Override
		public String toString() {
			return assetRef.getName();
		}
    }
    
	/**
	 * The first five characters of the relative path are dropped, and the rest is joined to the
	 * file-system name under storage-ref:/.
	 */
	public static String createStorageRefURI(StorageItem storage) {
		return "storage-ref:/" + storage.getFilesysName() + "/" + storage.getRelpath().substring(5);
	}
	
	/**
	 * Recognizes the URIs built above; a null URL yields false.
	 */
	private static boolean isStorageRefURI(String url) {
		return url != null && url.startsWith("storage-ref:");
	}

}
