/*
 * Builds and serves a sorted, filtered tree of planning assets for a tree-table view: a root node
 * for the first asset, one child node per shown asset, and optional element and planned-element
 * nodes below each child. initModel rebuilds the whole tree from PlanningModel.getAssetRefTree()
 * whenever the planning model reports a change or a show flag changes. The rebuild applies the
 * show/hide filters, carries selection and expansion over to the new nodes, sorts, and fires a
 * structure change. getValueAt computes every cell from its ColumnDef, using a special key, an
 * expression over the asset XML, or a plain XML attribute, and coerces and formats number columns.
 * TreeState holds the selected and expanded node sets shared with listeners, and NodeComparator
 * sorts siblings by the current sort column using the same cell values.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.util.Timing;
import com.evtator.client.uisupport.etable.SortedTable;
import com.evtator.client.uisupport.etable.SortedTableListener;
import com.evtator.client.uisupport.treetable.AbstractTreeTableModel;
import com.evtator.client.uisupport.treetable.TreeTableModel;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.PrintRegion;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreeNode;

/**
 * TreeModel for the planning asset list.
 */
public class PlanningTreeModel extends AbstractTreeTableModel 
	implements PlanningTreeChangeListener, SortedTable {
	/**
	 * Keys under which savePrefs writes the six show flags and initPrefs reads them back from the
	 * list preference element.
	 */
	private static final String PREFKEY_LIST_SHOW_NOTPLACED = "list@show-notplaced";
	private static final String PREFKEY_LIST_SHOW_PLACED = "list@show-placed";

	private static final String PREFKEY_LIST_SHOW_NOTCANCELED = "list@show-notcanceled";
	private static final String PREFKEY_LIST_SHOW_CANCELED = "list@show-canceled";
	private static final String PREFKEY_LIST_SHOW_NOTPLANNED = "list@show-notplanned";
	private static final String PREFKEY_LIST_SHOW_PLANNED = "list@show-planned";

	/**
	 * Read from the planning preferences, not the list element; when that boolean is true,
	 * initModel hides assets flagged as section headers.
	 */
	private static final String PREFKEY_LIST_SHOW_HEADERS = "@list-hide-section-headers";
	
    private final static transient Logger logger = Logger.getLogger(PlanningTreeModel.class.getName());

    ApplicationSession appSession;
    PlanningModel planningModel;
    
	private List<ColumnDef> columns;
	
	/**
	 * Replaced by a new node on every successful initModel and mirrored into the inherited root
	 * field, so node references held elsewhere go stale after a rebuild.
	 */
	PlanningTreeNode rootNode;
	
	/**
	 * When sortColumn is null the comparator treats all nodes as equal, and the stable sort keeps
	 * the order built by initModel.
	 */
	private ColumnDef sortColumn = null;
	private boolean isSortOrderAscending = true;
	private Comparator<PlanningTreeNode> nodeComparator;

	/**
	 * One evaluator is shared by all formula cells; its variables are filled just before each
	 * evaluation and cleared afterwards in a finally block.
	 */
	private ExprEvaluator exprEvaluator;
    
	/**
	 * Flags work in pairs: an asset is shown only if the flag for its side of each pair is true,
	 * so clearing both flags of a pair hides every asset.
	 */
	private boolean showPlaced = true;
	private boolean showNotPlaced = true;
	private boolean showCanceled = true;
	private boolean showNotCanceled = true;
	private boolean showPlanned = true;
	private boolean showNotPlanned = true;
	
	// hide assets that are children of cancelled assets which are not placed
	private boolean filterChildrenOfNotPlacedCancellations = false;
	
	/**
	 * True while initModel runs. The previous value is saved and restored, so a nested call leaves
	 * it true until the outermost rebuild ends.
	 */
	private boolean insideInitModel = false;
	/**
	 * Maps print region path ids to display names for the region-variant-key column; rebuilt at
	 * the start of each initModel.
	 */
	private Map<String, String> mapKeyToName;

	/**
	 * Assigned in initModel before any early return, so it is non-null once the constructor has
	 * finished.
	 */
	private TreeState treeState;
	
	/**
	 * Preferences are read before the first initModel so the filters apply to the first build, and
	 * the listener is registered last so no change event reaches the model before the tree exists.
	 */
	public PlanningTreeModel(ApplicationSession appSession, PlanningModel planningModel, List<ColumnDef> columns, AXml prefElement) {
		super(null);
		nodeComparator = new NodeComparator();
		this.appSession = appSession;
		this.planningModel = planningModel;
		this.columns = columns;
		
        exprEvaluator = new ExprEvaluator();
		
		initPrefs(prefElement);
		
		initModel();
		
		planningModel.addPlanningTreeChangeListener(this);
	}
	
	private void initPrefs(AXml prefElement) {
		// With no preference element all six flags keep their default of true, and the
		// cancellation-children filter also stays false because its planning preference is not
		// read.
		if (prefElement == null) {
			return;
		}
		showPlaced = prefElement.getBoolean(PREFKEY_LIST_SHOW_PLACED, true);
		showNotPlaced = prefElement.getBoolean(PREFKEY_LIST_SHOW_NOTPLACED, true);

		showCanceled = prefElement.getBoolean(PREFKEY_LIST_SHOW_CANCELED, true);
		showNotCanceled = prefElement.getBoolean(PREFKEY_LIST_SHOW_NOTCANCELED, true);

		showPlanned = prefElement.getBoolean(PREFKEY_LIST_SHOW_PLANNED, true);
		showNotPlanned = prefElement.getBoolean(PREFKEY_LIST_SHOW_NOTPLANNED, true);
		
        AXml planningPrefs = PlanningUtil.getPlanningPreferences(appSession);
		// Planning-wide setting, not stored per list; savePrefs does not write it.
		filterChildrenOfNotPlacedCancellations = planningPrefs.getBoolean("@filter-childs-of-not-placed-and-cancelled-assets", false);
	}
	
	/**
	 * Only the six show flags are written; the cancellation-children and section-header settings
	 * live in the planning preferences.
	 */
	public void savePrefs(AXml prefElement) {
		prefElement.put(PREFKEY_LIST_SHOW_PLACED, showPlaced);
		prefElement.put(PREFKEY_LIST_SHOW_NOTPLACED, showNotPlaced);
		prefElement.put(PREFKEY_LIST_SHOW_CANCELED, showCanceled);
		prefElement.put(PREFKEY_LIST_SHOW_NOTCANCELED, showNotCanceled);
		prefElement.put(PREFKEY_LIST_SHOW_PLANNED, showPlanned);
		prefElement.put(PREFKEY_LIST_SHOW_NOTPLANNED, showNotPlanned);
	}
	
	/**
	 * Without fireUpdate the caller must refresh the view. sortColumn keeps pointing at the
	 * ColumnDef it was resolved from and is not looked up again in the new list.
	 */
	public void setColumns(List<ColumnDef> columns, boolean fireUpdate) {
		logger.finest("set columns");
		this.columns = columns;
		
		if (fireUpdate) {
			fireTreeChanged(rootNode);
			fireColumnsChanged();
		}
	}
	
	public ColumnDef getColumn(int index) {
		return columns.get(index);
	}

    @Override
	public Class<?> getColumnClass(int col) {
		// The tree column reports TreeTableModel.class so the tree-table draws the tree there; any
		// other or out-of-range index reports the node class.
		if (col >= 0 && col < columns.size() && columns.get(col).isTree.getValue()) {
			return TreeTableModel.class;
		}
		else {
			return PlanningTreeNode.class;
		}
	}

    @Override
	public int getItemDefCount() {
		return columns.size();
	}

    @Override
	public Object getValueAt(Object node, int col) {
		return getValueAt(node, columns.get(col));
	}

	/**
	 * The tree column gets the node itself. For other columns a null node, or a node without an
	 * asset, yields null. Otherwise the value comes from the first matching source in order: a
	 * special key, a formula, or the XML attribute named by source.
	 */
	public Object getValueAt(Object node, ColumnDef col) {
		if (col == null) {
			return null;
		}
		if (col.isTree.getValue()) {
			return node;
		}
		else {
			PlanningTreeNode pNode = (PlanningTreeNode)node;
			if (pNode == null || pNode.getAsset() == null) {
				return null;
			}
			
			String key = col.key.getValue(null);

			String source = col.source.getValue();

			String formula = col.formula.getValue();

			Expr expr = DialogDefUtil.getExpr(col);

			Object retVal;
			// Special keys are checked before formula and source, so a column with one of these
			// keys ignores any formula or source it also defines.
			if ("count-elements".equals(key) || "countelements".equals(key)) {
				retVal = Integer.valueOf(pNode.getElementCount());
			}
			else if ("count-actual-placements".equals(key) || "countplacements".equals(key)) {
				retVal = Integer.valueOf(pNode.getPlacementCountForRegionalVariants());
			}
			else if ("countplannedplacements".equals(key)) {
				retVal = Integer.valueOf(pNode.getPlannedPlacementCount());
			}
			else if ("cancellation".equals(key)) {
				// Yields the cancelled icon or null, so a text sort places cancelled rows after
				// the empty ones in ascending order.
				boolean isCancellation = isCanceled(pNode.getAsset());
				retVal = isCancellation ? appSession.getIcon("cancelled-flag") : null;
			}
			else if ("first-target-paging".equals(key) || "firstpaging".equals(key)) {
				// Level 1 is an asset node and level 2 an element node; other levels keep -1. Only
				// positive pagings are shown: tiles on pages 12 and 4 give "4", and -1 or 0 give
				// "".
				int paging = -1;
				switch (pNode.m_level) {
					case 1:
						paging = getFirstPlacedPaging(pNode.getAssetRef());
						break;
					case 2:
						paging = getFirstPlacedPaging(pNode.getAssetElement());
						break;
				}
				if (paging > 0) {
					retVal = ""+paging;
				}
				else {
					retVal = "";
				}
			}
			else if ("region-variant-key".equals(key)) {
				// The raw key is turned into a display name through mapKeyToName.
				retVal = PlanningUtil.createDisplayName(getRegionalVariantKeyForNode(pNode), mapKeyToName);
			}
			else if ("first-target-paging-with-prefix".equals(key)) {
				// Returns a PagingWithPrefix rather than a string so NodeComparator sorts by
				// prefix and page number. Unplaced nodes get ("", -1), which prints as empty and
				// sorts after placed ones in ascending order.
				AssetElement page;
				switch (pNode.m_level) {
					case 1:
						page = getFirstPlacedPageElement(pNode.getAssetRef());
						break;
					case 2:
						page = getFirstPlacedPageElement(pNode.getAssetElement());
						break;
					default:
						page = null;
						break;
				}
				if (page != null) {
					String pagingPrefix = getPagingPrefix(page);
					retVal = new PagingWithPrefix(pagingPrefix, page.getPaging());
				}
				else {
					retVal = new PagingWithPrefix("", -1);
				}
			}
			else if ("checkedout".equals(key)) {
				// Only asset nodes show a status. The icon depends on whether the checking-out
				// user id equals the session user id.
				if (pNode.m_level == 1) {
					Asset asset = pNode.getAsset();
					AssetBase.AssetState state = asset.getState();
					if (state == AssetBase.AssetState.AVAILABLE) {
						retVal = "";
					}
					else if (state == AssetBase.AssetState.CHECKED_OUT || state == AssetBase.AssetState.CHECKED_OUT_VERSION) {
						int checkedOutBy = asset.getCheckedOutBy();
						if (checkedOutBy == appSession.getRMIConnection().getUserID()) {
							retVal = appSession.getIcon("open-self");
						}
						else {
							retVal = appSession.getIcon("open-other");
						}
					}
					else {
						// TODO: check for other states
						retVal = "";
					}
				}
				else {
					retVal = "";
				}
			}
			else if (formula != null) {
				// TODO: cache return values
				retVal = null;
				// Without a parsed expression the cell stays null. Both relation variables are
				// first set to null so they exist for the expression even when no relation is
				// found.
				if (expr != null) {
					Asset asset = pNode.getAsset();
					AssetElement assetElement = pNode.getAssetElement();
					exprEvaluator.putXml("asset", asset.xml());
					// The unnamed variable is the node's element when there is one, otherwise the
					// asset itself.
					exprEvaluator.putXml("", assetElement == null ? asset.xml() : assetElement.xml());
					exprEvaluator.putXml("parent_rel", null);
					exprEvaluator.putXml("parent_element_rel", null);
					AssetRef rootAssetRef = planningModel.getRootAssetRef();
					if (rootAssetRef != null) {
						exprEvaluator.putXml("root-asset", rootAssetRef.xml());
					}

					AssetRel<?> parentRel = getParentRel(asset);
					if (parentRel != null) {
						exprEvaluator.putXml("parent_rel", parentRel.xml());
						Tile plannedElement = pNode.getPlannedElement();
						// The planned tile's element relation is preferred. Otherwise the first
						// parent element relation to the same parent asset is taken, matched by
						// element index and type for element nodes or by the model's element
						// relation type for asset nodes.
						if (plannedElement != null && plannedElement.getElementRel() != null) {
							exprEvaluator.putXml("parent_element_rel", plannedElement.getElementRel().xml());
						}
						else {
							DataObjectIterable<ParentAssetElementRel> parentElementRels;
							if (assetElement != null) {
								parentElementRels = AssetUtil.getParentAssetElementRelIter(asset, parentRel.getParentAsset(), 0, assetElement.getIdx(), assetElement.getType());
							}
							else {
								parentElementRels = asset.struct().getParentAssetElementRelIter(parentRel.getParentAsset(), 0, planningModel.getElementRelType());
							}
							ParentAssetElementRel parentElementRel = parentElementRels.first();
							if (parentElementRel != null) {
								exprEvaluator.putXml("parent_element_rel", parentElementRel.xml());
							}
						}
					}

					// An evaluation failure is logged and the cell shows "evalerror". The
					// evaluator is cleared in any case so the next cell starts with no leftover
					// variables.
					try {
						retVal = exprEvaluator.evalExpr(expr);
					}
					catch (Exception e) {
						logger.log(Level.FINE, "Evaluation error", e);
						logger.warning("Error when evaluating expr '" + formula + "': " + e);
						retVal = "evalerror";
					}
					finally {
						exprEvaluator.clear();
					}
				}
			}
			else {
				AXml sourceXml;
				// Element and planned-element nodes read their element's XML, where "@id" is
				// mapped to "@idx". A node with no element returns "" directly and skips the
				// number handling below.
				if (pNode.m_level > 1) {
					AssetElement el = pNode.getAssetElement();
					if (el == null) {
						return "";
					}
					sourceXml = el.xml();
					if ("@id".equals(source)) {
						source = "@idx";
					}
				}
				else {
					sourceXml = pNode.getAsset().xml();
				}
				if (source == null) {
					// A column with neither key, formula nor source shows "?".
					retVal = "?";
				}
				else {
					retVal = sourceXml.get(source, "");
                    // For the workflow step attribute the raw id is replaced by a CellData with
                    // the step name and a "color:" plus RGB-int icon key. A step of -1, or one
                    // missing from the cached table, keeps the raw attribute text.
                    if (source.equals("@wf_step")) {
                        // look up wf-step in cached table and use its color
                        Asset asset = pNode.getAsset();
                        int wfStep = asset.getWfStep();
                        if (wfStep != -1) {
            				WorkflowStep step = ApplicationSession.getSession().getCachedTables().getEntry(WorkflowStep.newPk(asset.getWfId(), wfStep));
            				if (step != null) {
            					CellData cellData = new CellData();
            					String iconKey = null;
            					Color color = step.getAWTColor();
            					if (color != null) {
            						iconKey = "color:"+color.getRGB();
            					}
            					cellData.setIconKey(iconKey);
            			        cellData.setText(step.getName());
            					retVal = cellData;
            				}
                        }
                    }
				}
			}
			
			// Number columns convert non-numbers to Integer first and fall back to Double. With a
			// format the number is wrapped: value 7 with format "000" displays "007" but still
			// sorts as 7.
			if (ColumnType.NUMBER.equals(col.type.getValue())) {
				if (!(retVal instanceof Number)) {
					Integer intValue = TypeConversion.toInteger(retVal);
					if (intValue != null) {
						retVal = intValue;
					}
					else {
						retVal = TypeConversion.toDouble(retVal);
					}
				}

				String format = col.format.getValue();
				if (format != null && retVal != null) {
					String text = new DecimalFormat(format).format(((Number)retVal).doubleValue());
					retVal = new FormattedValue(retVal, text);
				}
			}

			return retVal;
		}
	}

	/**
	 * Level 1 scans the asset's target child elements and their parent element relations; level 2
	 * scans the node's own element relations. The first non-empty print-region value wins, and any
	 * other level gives "".
	 */
	private String getRegionalVariantKeyForNode(PlanningTreeNode pNode) {
		String retVal = "";
		switch (pNode.m_level) {
			case 1:
				// iterate through the children elements till we find one with a key
				for (AssetElement elem: pNode.getAssetRef().struct().getTargetChildSequenceIter()) {
					for (ParentAssetElementRel parentElemRel : elem.struct().getParentAssetElementRelIter()) {
						retVal = PlanningUtil.getPrintRegionVarValueFromElemRel((AssetElementRel<?>) parentElemRel);
						if (!"".equals(retVal)) {
							return retVal;
						}
					}
				}
				break;
			case 2:
				for (AssetElementRel<?> elemRel : pNode.getAssetElement().struct().getParentAssetElementRelIter()) {
					retVal = PlanningUtil.getPrintRegionVarValueFromElemRel(elemRel);
					if (!"".equals(retVal)) {
						return retVal;
					}
				}
				break;
		}
		return retVal;
	}

	/**
	 * Prefers the relation to the model's root asset of the model's relation type. Failing that,
	 * takes the first parent relation of that type whose parent asset is in the model's asset map.
	 * Returns null if there is no root or no such relation.
	 */
	private ParentAssetRel getParentRel(Asset asset) {
		AssetRef rootAssetRef = planningModel.getRootAssetRef();
		if (rootAssetRef == null) {
			return null;
		}
		ParentAssetRel parentRel = asset.struct().getParentAssetRel(rootAssetRef.getAsset(), planningModel.getRelType());
		if (parentRel == null) {
			for (ParentAssetRel rel : asset.struct().getParentAssetRelIter(planningModel.getRelType())) {
				if (planningModel.getAssetRefTreeMap().get(rel.getParentAsset()) != null) {
					// last ressort: just take the first rel with a parent found in the model
					parentRel = rel;
					break;
				}
			}
		}
		return parentRel;
	}

	/**
	 * Sort value for paging-with-prefix cells. Placed pagings (>= 0) come before unplaced ones,
	 * then entries order by prefix string, then by number, so ("A",3) sorts before ("B",1).
	 */
	private static class PagingWithPrefix implements Comparable<Object> {
		private final String prefix;
		private final int paging;
		
		public PagingWithPrefix(String prefix, int paging) {
			this.prefix = prefix;
			this.paging = paging;
		}

		public int compareTo(Object o) {
			if (!(o instanceof PagingWithPrefix)) {
				// Comparing with any other type reports equality.
				return 0;
			}
			final PagingWithPrefix other = (PagingWithPrefix)o;
			
			// empty should be at the end
			if (this.paging < 0 && other.paging >= 0) {
				return +1;
			}
			else if (other.paging < 0 && this.paging >= 0) {
				return -1;
			}
			
			int c = prefix.compareTo(other.prefix);
			if (c != 0) {
				return c;
			}
			return Double.compare(paging, other.paging);
		}

		public String toString() {
			// Paging 0 prints as empty yet sorts as placed, because the ordering above uses >= 0.
			String pagingStr = (paging > 0) ? String.valueOf(paging) : "";
			if (prefix.length() == 0) {
				return pagingStr;
			}
			return prefix + "-" + pagingStr;
		}
	}
	
	/**
	 * Cancellation is judged against the parent asset id and version from getParentRel, falling
	 * back to the model's root asset when no parent relation is found.
	 */
	private boolean isCanceled(Asset asset) {
		long parentAssetID;
		int parentAssetCurrVersion;
		ParentAssetRel parentRel = getParentRel(asset);
		if (parentRel != null) {
			parentAssetID = parentRel.getParentAsset();
			parentAssetCurrVersion = parentRel.getParentCurrversion();
		}
		else {
			Asset parentAsset = planningModel.getRootAssetRef().getAsset();
			parentAssetID = parentAsset.getId();
			parentAssetCurrVersion = parentAsset.getCurrversion();
		}
		return AssetUtil.isCancelled(asset, parentAssetID, parentAssetCurrVersion, planningModel.getRelType());
	}
	
	/**
	 * Nodes without an AssetRef are treated as not planned.
	 */
	private boolean isPlanned(PlanningTreeNode node) {
		AssetRef assetRef = node.getAssetRef();
		if (assetRef == null) {
			return false;
		}
		return planningModel.getIsPlanned(assetRef);
	}
	
	/**
	 * Determine the first placed paging for the given asset.
	 * Returns -1 if it is not placed at all.
	 */
	private int getFirstPlacedPaging(AssetRef assetRef) {
		// The model's element type selects the actual or target child sequence. The minimum
		// positive paging over all elements is returned: elements giving -1, 7 and 3 yield 3.
		int result = -1;
		DataObjectIterable<AssetElement> assetElements;
		if (planningModel.getElementType() == AssetTyping.AssetRelType.ACTUAL) {
			assetElements = assetRef.getAsset().struct().getActualChildSequenceIter();
		}
		else {
			assetElements = assetRef.getAsset().struct().getTargetChildSequenceIter();
		}
		for (AssetElement assetElement : assetElements) {
			int paging = getFirstPlacedPaging(assetElement);
			if (paging > 0) {
				result = result < 0 ? paging : Math.min(result, paging);
			}
		}
		return result;
	}

	/**
	 * Determine the page element with the first placed paging for the given asset.
	 * Returns null if it is not placed at all.
	 */
	private AssetElement getFirstPlacedPageElement(AssetRef assetRef) {
		// Keeps the page element with the smallest non-negative paging; on a tie the element
		// reached first wins.
		DataObjectIterable<AssetElement> assetElements;
		if (planningModel.getElementType() == AssetTyping.AssetRelType.ACTUAL) {
			assetElements = assetRef.getAsset().struct().getActualChildSequenceIter();
		}
		else {
			assetElements = assetRef.getAsset().struct().getTargetChildSequenceIter();
		}
		AssetElement firstPage = null;
		for (AssetElement assetElement : assetElements)  {
			AssetElement page = getFirstPlacedPageElement(assetElement);
			if (page != null && page.getPaging() >= 0 && (firstPage == null || page.getPaging() < firstPage.getPaging())) {
				firstPage = page;
			}
		}
		return firstPage;
	}

	private int getFirstPlacedPaging(AssetElement assetElement) {
		// Tiles placed for the element itself are preferred; if the canvas has none, tiles of the
		// matching layout element found through an issue are used instead.
		List<Tile> tiles = planningModel.getPlanningCanvas().getTileByElement(assetElement);
		if (tiles == null) {
			tiles = getCurrentDisplayRegionalLayoutTiles(assetElement);
			if (tiles == null) {
				return -1;
			}
		}
		int result = -1;
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			int paging = getPaging(tile);
			if (paging > 0) {
				result = result < 0 ? paging : Math.min(paging, result);
			}
		}
		return result;
	}
	
	/**
	 * Unlike the int variant, a page with paging 0 is accepted here because the check is >= 0.
	 */
	private AssetElement getFirstPlacedPageElement(AssetElement assetElement) {
		List<Tile> tiles = planningModel.getPlanningCanvas().getTileByElement(assetElement);
		if (tiles == null) {
			tiles = getCurrentDisplayRegionalLayoutTiles(assetElement);
			if (tiles == null) {
				return null;
			}
		}
		AssetElement result = null;
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			AssetElement page = getPage(tile);
			if (page != null && page.getPaging() >= 0 && (result == null || page.getPaging() < result.getPaging())) {
				result = page;
			}
		}
		return result;
	}
	
	private List<Tile> getCurrentDisplayRegionalLayoutTiles(AssetElement assetElement) {
		// Walks from the element to its parent element on an issue asset in the model, then to
		// that issue element's children on layout assets in the model. Returns the canvas tiles of
		// the first such layout element that has any, or null.
		for (AssetElementRel<?> elemRel : assetElement.struct().getParentAssetElementRelIter()) {
			// rel.getParentAsset has to be an issue
			AssetRef parentAssetRef = planningModel.getAssetRefTreeMap().get(elemRel.getParentAsset());
			if (parentAssetRef == null || !Asset.AssetType.ISSUE.hasMainType(parentAssetRef.getType())) {
				continue;
			}
			AssetElement parentAssetElem = parentAssetRef.struct().getAssetElementByIndex(planningModel.getElementType(), elemRel.getParentIdx());
			if (parentAssetElem == null) continue;

			for (ChildAssetElementRel childRel: parentAssetElem.struct().getChildAssetElementRelIter()) {
				// childAsset has to be a layout
				AssetRef childAssetRef = planningModel.getAssetRefTreeMap().get(childRel.getChildAsset());
				if (childAssetRef == null || !Asset.AssetType.LAYOUT.hasMainType(childAssetRef.getType())) {
					continue;
				}
				AssetElement childAssetElem = childAssetRef.struct().getAssetElementByIndex(planningModel.getElementType(), childRel.getChildIdx());
				if (childAssetElem == null) continue;

				List<Tile> tiles = planningModel.getPlanningCanvas().getTileByElement(childAssetElem);
				if (tiles != null) {
					return tiles;
				}
			}
		}
		return null;
	}
	
	private int getPaging(Tile tile) {
		// walk up to the enclosing page tile
		while (tile != null && !(tile instanceof PageTile)) {
			tile = tile.getParentTile();
		}
		if (!(tile instanceof PageTile)) {
			return -1;
		}
		PageTile pageTile = (PageTile)tile;
		AssetElement pageElement = pageTile.getElement();
		if (pageElement == null) {
			return -1;
		}
		return pageElement.getPaging();
	}

	private AssetElement getPage(Tile tile) {
		// Same upward walk as getPaging, returning the page element or null.
		while (tile != null && !(tile instanceof PageTile)) {
			tile = tile.getParentTile();
		}
		if (!(tile instanceof PageTile)) {
			return null;
		}
		PageTile pageTile = (PageTile)tile;
		AssetElement pageElement = pageTile.getElement();
		return pageElement;
	}

	private String getPagingPrefix(AssetElement pageElement) {
		if (pageElement == null) {
			return "";
		}
		// A null prefix is normalised to "" so PagingWithPrefix can compare and print it.
		String prefix = pageElement.getPagingPrefix();
		if (prefix != null) {
			return prefix;
		}
		return "";
	}

    public PlanningTreeNode getRootNode() {
        return rootNode;
    }
	
    /**
     * Tree structure queries are delegated to PlanningTreeNode, which holds its own children.
     */
    @Override
    public boolean isLeaf(Object node) {
        return ((PlanningTreeNode)node).isLeaf();
    }
    
    @Override
    public String getColumnName(int column) {
    	// Every column name is the empty string.
    	return "";
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((PlanningTreeNode)parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((PlanningTreeNode)parent).getChildCount();
    }
    
    //
    // Methods to fire events.
    //

    public void fireTreeChanged(PlanningTreeNode root) {
    	// A null root is ignored. The state is cloned before the structure event and put back
    	// afterwards, so any change listeners make to treeState while handling the event is
    	// undone; state listeners are then told to reapply it.
    	logger.finest("fireTreeChanged");
    	if (root == null) {
    		return;
    	}
    	TreeState savedTreeState = treeState.cloneState();

		fireTreeStructureChanged(this, new Object[] { root }, 
				null, null);
		treeState = savedTreeState;
		fireTreeStateChanged();
    }
    
	@Override
	public void updatedAsset() {
		initModel();
	}

	@Override
	public void addedAsset(AssetRef assetRef) {
		initModel();
	}

	@Override
	public void removedAsset(AssetRef assetRef) {
		initModel();
	}

	@Override
	public void modelChanged(boolean onlyForImmediateUpdate) {
		// Notifications meant only for an immediate update leave the tree untouched.
		if (!onlyForImmediateUpdate) {
			initModel();
		}
	}

	@Override
    public void assetRefTreeSet() {
    	initModel();
    }

    /**
     * Initialize the model. It enlists all AssetRefs from PlanningModel.getAssetRefTree()
     * and creates the tree nodes.
     */
    public void initModel() {
    	// Rebuild order: read region names, keep the old state, reorder assets, create the root,
    	// filter and create the child nodes, restore selection and expansion, sort, then fire.
    	logger.fine("initModel()");
		boolean savedInsideInitModel = this.insideInitModel;
		insideInitModel = true;

		// If reading the cached table fails, the map stays empty or partial and the rebuild goes
		// on; region names then fall back to whatever createDisplayName does with unmapped keys.
		mapKeyToName = new HashMap<String, String>();
		try 
		{
			List<PrintRegion> printRegionValues = CachedTableUtil.getCachedTableRecordsSortedLocal(PrintRegion.class);
			for (PrintRegion featureVal: printRegionValues)
			{
				mapKeyToName.put(featureVal.getPathid(), featureVal.getName());
			}
		}
		catch (Exception e)
		{
			logger.warning("error by trying to read the print_region cached table: " + e.getMessage());
		}
		
    	try {
			// The new empty TreeState is installed before the empty-tree check, so an empty asset
			// tree clears the state but keeps the old rootNode and fires nothing.
			TreeState savedTreeState = treeState;
			treeState = new TreeState();
	    	
	    	AssetRef[] assetRefTree = planningModel.getAssetRefTree();
	    	if (assetRefTree == null || assetRefTree.length == 0) {
	    		return;
	    	}
	    	
			// Keeps the root first, then assets in their previous child order, then new assets in
			// model order. Previous children B, A with a model tree [R, A, B, C] give [R, B, A,
			// C]. Because the sort is stable, this order survives when no sort column is set and
			// among equal keys.
			if (rootNode != null) {
				// Try to keep the previous order of the children assets.
				List<AssetRef> assetRefList = new ArrayList<AssetRef>();
				
				// The first asset is the root asset; keep it first.
				assetRefList.add(assetRefTree[0]);

				for (int i = 0; i < rootNode.getChildCount(); i++) {
					PlanningTreeNode childNode = (PlanningTreeNode) rootNode.getChildAt(i);
					if (childNode.getAssetRef() != null) {
						for (AssetRef assetRef : assetRefTree) {
							if (childNode.getAssetRef().equals(assetRef)) {
								assetRefList.add(assetRef);
								break;
							}
						}
					}
				}
				for (AssetRef assetRef : assetRefTree) {
					if (!assetRefList.contains(assetRef)) {
						assetRefList.add(assetRef);
					}
				}

				// Put the sorted result back to assetRefTree
				assetRefTree = assetRefList.toArray(new AssetRef[assetRefList.size()]);
			}

			// The first entry is always the root asset, which is why the filter loop starts at
			// index 1.
			Long assetID = assetRefTree[0].getAsset().getIdO();
			rootNode = new PlanningTreeNode(assetID, planningModel, appSession, this);
			this.root = rootNode;
	
			// A null set means no id filter; otherwise only the listed asset ids are shown.
			Set<Long> filteredAssets = planningModel.getFilteredAssets();
			AXml planningPrefs = PlanningUtil.getPlanningPreferences(appSession);
			boolean hideSectionHeaders = planningPrefs.getBoolean(PREFKEY_LIST_SHOW_HEADERS, false);
			
			// Measures node creation and logs it at FINER.
			Timing timing = new Timing("initModel", logger, Level.FINER);
			for (int ii = 1; ii < assetRefTree.length; ii++) {
				// Each check can only clear doShow. Every check runs regardless, except the
				// cancellation filter, which runs only while the asset is still shown.
				boolean doShow = true;
				
				if (filteredAssets != null) {
					if (!filteredAssets.contains(assetRefTree[ii].getAsset().getIdO())) {
						doShow = false;
					}
				}
	
				Asset asset = assetRefTree[ii].getAsset();
				Long childAssetID = asset.getIdO();
				
				PlanningTreeNode node = new PlanningTreeNode(childAssetID, planningModel, appSession, this);
				// With the planning preference on, an asset is hidden unless it reaches the root
				// through target parents none of which is both cancelled and unplaced.
				if (filterChildrenOfNotPlacedCancellations && !isNotChildOfNotPlacedCancellation(node.getAsset())) {
					doShow = false;
				}
				// The placed and not-placed flags split on zero placements versus one or more.
				int placementCount = node.getPlacementCount();
				if (placementCount == 0 && !showNotPlaced) {
					doShow = false;
				}
				if (placementCount > 0 && !showPlaced) {
					doShow = false;
				}
		
				boolean isCanceled = isCanceled(node.getAsset());
				if (isCanceled && !showCanceled) {
					doShow = false;
				}
				if (!isCanceled && !showNotCanceled) {
					doShow = false;
				}
				
				boolean isPlanned = isPlanned(node);
				if (isPlanned && !showPlanned) {
					doShow = false;
				}
				if (!isPlanned && !showNotPlanned) {
					doShow = false;
				}
				
				if (doShow && isFilteredCancellation(node)) {
					doShow = false;
				}
		
				if (hideSectionHeaders) {
					// Only consulted when the section-header preference is true.
					boolean isSectionHeader = AssetUtil.getFeatureValues(node.getAsset(), "evtator:asset-flag").contains("is-section-header");
					if (isSectionHeader) {
						doShow = false;
					}
				}
		
				if (doShow) {
					createNodesOfAsset(assetRefTree[ii]);
				}
			}
			timing.stepEnd("createNodes");
	
			// Restoring happens before sorting because nodes are matched by asset id and element
			// index, not by position.
			if (savedTreeState != null) {
				restoreSavedTreeState(savedTreeState);
			}
			// fireTreeChanged clones the restored state, so the view receives the selection and
			// expansion just rebuilt.
			doSort(rootNode);
			fireTreeChanged(rootNode);
    	}
    	finally {
    		// Runs on the empty-tree return as well, keeping the flag accurate.
    		insideInitModel = savedInsideInitModel;
    	}
    }

    private void createNodesOfAsset(AssetRef assetRef) {
		// Element nodes appear only when the asset has more than one element or the element has
		// more than one planned tile, and tile nodes only when an element has more than one tile.
		// One element with one tile gives just the asset node; one element with three tiles gives
		// an element node with three tile children.
		Long assetID = assetRef.getAsset().getIdO();
		PlanningTreeNode node = new PlanningTreeNode(assetID, planningModel, appSession, this);
		rootNode.add(node);

    	AssetElement[] childElements = PlanningUtilities.getChildElements(assetRef.getAsset(), planningModel.getElementType());
    	for (AssetElement childElement : childElements) {
    		List<Tile> plannedElements = planningModel.getPlannedElements(childElement);
    		PlanningTreeNode childNode = null;
    		if (childElements.length > 1 || plannedElements.size() > 1) {
    			// create child element node
    			childNode = new PlanningTreeNode(assetID, childElement.getIdx(), planningModel, appSession, this);
    			node.add(childNode);
    		}
    		for (Tile plannedElement : plannedElements) {
    			// The asset node's planned element becomes the first tile of the first element
    			// that has any tiles; each element node likewise keeps its first tile.
    			if (node.getPlannedElement() == null) {
    				node.setPlannedElement(plannedElement);
    			}
    			if (childNode != null && childNode.getPlannedElement() == null) {
    				childNode.setPlannedElement(plannedElement);
    			}
    			// create planned element node
    			if (childNode != null && plannedElements.size() > 1) {
    				PlanningTreeNode grandChildNode = new PlanningTreeNode(assetID, childElement.getIdx(), plannedElement, planningModel, appSession, this);
    				childNode.add(grandChildNode);
    			}
    		}
    	}
    }

    /**
     * Filter out cancelled assets that are not placed, if the planning model filters cancellations.
     */
	private boolean isFilteredCancellation(PlanningTreeNode node) {
		// Applies only when the planning model filters cancellations; then a cancelled asset with
		// zero placements is hidden.
		if (!planningModel.filterCancellations()) {
			return false;
		}
		return (isCanceled(node.getAsset()) && node.getPlacementCount() == 0);
	}

    /**
     * Recurses up the target parent relations, skipping parents not in the model. It is true as
     * soon as one parent is the root, or one parent is not both cancelled and unplaced and itself
     * passes; an asset with no usable parent gives false.
     */
    private boolean isNotChildOfNotPlacedCancellation(Asset asset) {
		DataObjectIterable<ParentAssetRel> parentIter;
		parentIter = asset.struct().getParentAssetRelIter(AssetTyping.AssetRelType.TARGET);
		for (ParentAssetRel rel : parentIter) {
			AssetRef parentAssetRef = planningModel.getAssetRefTreeMap().get(rel.getParentAsset());
			if (parentAssetRef == null) {
				continue;
			}
			Asset parentAsset = parentAssetRef.getAsset();
			if (parentAssetRef.getId() == planningModel.getRootAssetRef().getId()) {
				return true;
			}
			if (!(isCanceled(parentAsset) && PlanningUtil.getPlacementCount(planningModel.getPlanningCanvas(), parentAsset, null, planningModel.getElementType()) == 0) && isNotChildOfNotPlacedCancellation(parentAsset)) {
				return true;
			}
		}
    	return false;
    }
    
    public TreeState getTreeState() {
		return treeState;
	}

	/**
	 * Replacing the state notifies state listeners at once so the view can apply it.
	 */
	public void setTreeState(TreeState treeState) {
		this.treeState = treeState;
		fireTreeStateChanged();
	}

	/**
	 * setSelectionBeingRestored is called with true before and false after a restore, letting
	 * listeners tell restored selection apart from user selection.
	 */
	public interface TreeStateListener {
		public void treeStateChanged(TreeState treeState);

		public void setSelectionBeingRestored(boolean selectionBeingRestored);
	}
	
	private List<TreeStateListener> treeStateListeners = new ArrayList<TreeStateListener>();
	
	public void addTreeStateListener(TreeStateListener listener) {
		treeStateListeners.add(listener);
	}
	
	public void removeTreeStateListener(TreeStateListener listener) {
		treeStateListeners.remove(listener);
	}
	
	private void fireTreeStateChanged() {
		for (int i = 0; i < treeStateListeners.size(); i++) {
			TreeStateListener listener = treeStateListeners.get(i);
			listener.treeStateChanged(treeState);
		}
	}
	
	private void fireSelectionBeingRestored(boolean b) {
		logger.fine("fireSelectionBeingRestored: " + b);
		for (int i = 0; i < treeStateListeners.size(); i++) {
			TreeStateListener listener = treeStateListeners.get(i);
			listener.setSelectionBeingRestored(b);
		}
	}
	
	/**
	 * The false notification sits in finally, so listeners are released even when restoring
	 * throws.
	 */
	private void restoreSavedTreeState(TreeState savedTreeState) {
		fireSelectionBeingRestored(true);
		try {
			TreeNode[] oldSelectedNodes = savedTreeState.getSelectedNodes();
			TreeNode[] oldExpandedNodes = savedTreeState.getExpandedNodes();
	    	restoreSavedSubtreeState(oldSelectedNodes, oldExpandedNodes, rootNode);
		}
		finally {
			fireSelectionBeingRestored(false);
		}
	}
    
    /**
     * Check which nodes were selected or expanded before the tree structure was updated
     * and check in the new tree structure for matching nodes.
     * These still have to be selected or expanded.
     */
    private void restoreSavedSubtreeState(TreeNode[] selected, TreeNode[] expanded, PlanningTreeNode node) {
		boolean isSelected = false;
		for (int i = 0; i < selected.length; i++) {
			PlanningTreeNode oldNode = (PlanningTreeNode)selected[i];
			if (isPeerNode(oldNode, node)) {
				isSelected = true;
				break;
			}
		}
		treeState.setSelectedState(node, isSelected);
		
		boolean isExpanded = false;
		for (int i = 0; i < expanded.length; i++) {
			PlanningTreeNode oldNode = (PlanningTreeNode)expanded[i];
			if (isPeerNode(oldNode, node)) {
				isExpanded = true;
				break;
			}
		}
		treeState.setExpandedState(node, isExpanded);

		for (int i = 0; i < node.getChildCount(); i++) {
    		restoreSavedSubtreeState(selected, expanded, (PlanningTreeNode)node.getChildAt(i));
    	}
    }
    
    /**
     * Peers share asset id and element index, so the tile nodes of one element all match each
     * other.
     */
    private boolean isPeerNode(PlanningTreeNode node1, PlanningTreeNode node2) {
		Asset asset1 = node1.getAsset();
		Asset asset2 = node2.getAsset();
		if (asset1 == null || asset2 == null) {
			return false;
		}
		return asset1.getId() == asset2.getId() && node1.getElementIndex() == node2.getElementIndex();
    }
    
	/**
	 * Selection and expansion held in hash sets of nodes, so entries refer to node objects and
	 * must be moved onto new nodes after each rebuild.
	 */
	public class TreeState {
		private Set<TreeNode> selectedNodes = new HashSet<TreeNode>();

		private Set<TreeNode> expandedNodes = new HashSet<TreeNode>();
		
		public void setSelectedState(TreeNode node, boolean isSelected) {
			if (isSelected) {
				selectedNodes.add(node);
			}
			else {
				selectedNodes.remove(node);
			}
		}
		
		public boolean isSelected(TreeNode node) {
			return selectedNodes.contains(node);
		}
		
		public TreeNode[] getSelectedNodes() {
			TreeNode[] selectedNodesArray = selectedNodes.toArray(new TreeNode[selectedNodes.size()]);
			return selectedNodesArray;
		}
		
		public TreeNode[] getExpandedNodes() {
			TreeNode[] expandedNodesArray = expandedNodes.toArray(new TreeNode[expandedNodes.size()]);
			return expandedNodesArray;
		}
		
		public void setExpandedState(TreeNode node, boolean isExpanded) {
			if (isExpanded) {
				expandedNodes.add(node);
			}
			else {
				expandedNodes.remove(node);
			}
		}
		
		public boolean isExpanded(TreeNode node) {
			// A parentless node, such as the root, always counts as expanded.
			return node.getParent() == null || expandedNodes.contains(node);
		}

		/* methods for clearing or manipulating the sets that store node specific information. */
		public void clear() {
			expandedNodes.clear();
			selectedNodes.clear();
		}

		public void clearSelection() {
			selectedNodes.clear();
		}

		/** Clean stale references on nodes that have been disposed */
		public void disposeStatesForSubtree(TreeNode node) {
			// Removes the node and all its descendants from both sets; a null node is ignored.
			if (node == null) {
				return;
			}
			expandedNodes.remove(node);
			selectedNodes.remove(node);
			for (int i = 0; i < node.getChildCount(); i++) {
				disposeStatesForSubtree(node.getChildAt(i));
			}
		}

		/** Clean stale references on nodes that have been disposed */
		public void nodeDisposed(TreeNode node) {
			selectedNodes.remove(node);
			expandedNodes.remove(node);
		}
		
		
		public TreeState cloneState() {
			// The new sets hold the same node objects, so later changes to one state's sets do not
			// affect the other.
			TreeState clone = new TreeState();
			
			clone.selectedNodes = new HashSet<TreeNode>(selectedNodes);
			clone.expandedNodes = new HashSet<TreeNode>(expandedNodes);
			
			return clone;
		}
	}
	
	public void setSorting(String sortColumnKey, boolean isAscending, boolean fireUpdate) {
		// Repeating the current key and direction does nothing, and a null key keeps the current
		// sort. Otherwise the tree is re-sorted even when fireUpdate is false.
		if (sortColumn != null && MiscUtil.isEqual(sortColumnKey, sortColumn.key.getValue()) && isAscending == isSortOrderAscending) {
			return;
		}
		if (sortColumnKey == null) {
			// If no sort key is specified, keep existing sort order
			return;
		}
		this.sortColumn = DialogDefUtil.getColumnDef(columns, sortColumnKey);
		isSortOrderAscending = isAscending;
		if (rootNode != null) {
			doSort(rootNode);
			if (fireUpdate) {
				fireTreeChanged(rootNode);
			}
		}
	}

	/**
	 * Sorts children of every node recursively. Arrays.sort on objects is stable, so nodes the
	 * comparator treats as equal keep their built order.
	 */
	private void doSort(PlanningTreeNode node) {
		// TODO: sort only changed nodes?
		int childCount = node.getChildCount();
		PlanningTreeNode[] children = new PlanningTreeNode[childCount];
		for (int i = 0; i < node.getChildCount(); i++) {
			children[i] = (PlanningTreeNode)node.getChildAt(i);
		}
		Arrays.sort(children, nodeComparator);
		node.removeAllChildren();
		for (int i = 0; i < children.length; i++) {
			node.add(children[i]);
		}
		for (int i = 0; i < children.length; i++) {
			doSort(children[i]);
		}
	}
	
	/**
	 * Compares the cell values of the sort column. Numbers compare as doubles: 10 and 9 give +1,
	 * so 9 comes first, whereas a text compare would put "10" first, which is why number columns
	 * are coerced.
	 */
	private class NodeComparator 
    implements Comparator<PlanningTreeNode> {
		/**
		 * Uses the default locale's collator for text comparisons.
		 */
		private Collator collator = Collator.getInstance();
    	
		public int compare(PlanningTreeNode node_1, PlanningTreeNode node_2) {
			if (sortColumn == null) {
				return 0;
			}
			Object value_1 = getValueAt(node_1, sortColumn);
			Object value_2 = getValueAt(node_2, sortColumn);
			// Formatted cells are unwrapped so sorting uses the number, not the display text.
			if (value_1 instanceof FormattedValue) {
				value_1 = ((FormattedValue)value_1).value;
			}
			if (value_2 instanceof FormattedValue) {
				value_2 = ((FormattedValue)value_2).value;
			}

			int ascendingCompare = 0;
			if (value_1 instanceof Number && value_2 instanceof Number) {
				final double number_1 = ((Number)value_1).doubleValue();
				final double number_2 = ((Number)value_2).doubleValue();
				if (number_1 > number_2) {
					ascendingCompare = +1;
				}
				else if (number_1 < number_2) {
					ascendingCompare = -1;
				}
			}
			else if(value_1 != null && value_2 != null){
				// PagingWithPrefix ordering is used only when the first value is one; everything
				// else compares by its toString.
				if (value_1 instanceof PagingWithPrefix) {
					ascendingCompare = ((PagingWithPrefix)value_1).compareTo(value_2);
				}
				else {
					ascendingCompare = collator.compare(value_1.toString(), value_2.toString());
				}
			}
			else {
				// In ascending order null sorts before any value, and two nulls are equal.
				if (value_1 == null) {
					if (value_2 != null){
						ascendingCompare = -1;
					}
					else {
						ascendingCompare = 0;
					}
				}
				else {
					if (value_2 == null) {
						ascendingCompare = +1;
					}
				}
			}
			// Descending order negates the whole result, which also moves nulls and unplaced
			// pagings to the top.
			if (!PlanningTreeModel.this.isSortOrderAscending) {
				return -ascendingCompare;
			}
			return ascendingCompare;
		}
		
	};
	    
    
	@Override
	public String getSortColumnKey() {
		if (sortColumn == null) {
			return null;
		}
		return sortColumn.key.getValue();
	}

	@Override
	public String getSecondarySortColumnKey() {
		return null;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public boolean isSecondarySortOrderAscending() {
		return false;
	}

	@Override
	public boolean isSortOrderAscending() {
		return isSortOrderAscending;
	}

	@Override
	public void setSorting(String sortColumn, boolean isAscending) {
		setSorting(sortColumn, isAscending, true);
	}

	/**
	 * Sorted-table listeners are not supported; both methods throw.
	 */
	public void addSortedTableListener(SortedTableListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removeSortedTableListener(SortedTableListener listener) {
		throw new UnsupportedOperationException();
	}

	public boolean getShowPlaced() {
		return showPlaced;
	}
	
	public void setShowPlaced(boolean showPlaced) {
		// Each show-flag setter rebuilds the whole tree at once.
		this.showPlaced = showPlaced;
		initModel();
	}
	
	public boolean getShowNotPlaced() {
		return showNotPlaced;
	}
	
	public void setShowNotPlaced(boolean showNotPlaced) {
		this.showNotPlaced = showNotPlaced;
		initModel();
	}
	
	public boolean getShowCanceled() {
		return showCanceled;
	}
	
	public void setShowCanceled(boolean showCanceled) {
		this.showCanceled = showCanceled;
		initModel();
	}
	
	public boolean getShowNotCanceled() {
		return showNotCanceled;
	}
	
	public void setShowNotCanceled(boolean showNotCanceled) {
		this.showNotCanceled = showNotCanceled;
		initModel();
	}
	
	public boolean getShowPlanned() {
		return showPlanned;
	}
	
	public void setShowPlanned(boolean showPlanned) {
		this.showPlanned = showPlanned;
		initModel();
	}
	
	public boolean getShowNotPlanned() {
		return showNotPlanned;
	}
	
	public void setShowNotPlanned(boolean showNotPlanned) {
		this.showNotPlanned = showNotPlanned;
		initModel();
	}
	
    public void fireTreeNodeChanged(PlanningTreeNode node) {
    	logger.finest("fireTreeNodeChanged");
    	// A root node is reported by its own path with no child indices; any other node is
    	// reported by its parent's path and its index there.
    	PlanningTreeNode parent = (PlanningTreeNode)node.getParent();
    	if (parent == null) {
			fireTreeNodesChanged(this, node.getPath(), null, null);
    	}
    	else {
			fireTreeNodesChanged(this, parent.getPath(), new int[] { parent.getIndex(node) }, new Object[] { node });
    	}
    }

    /**
     * Reports whether a rebuild is in progress, including nested rebuilds.
     */
    public boolean insideInitModel() {
    	return insideInitModel;
    }

	/**
	 * Keeps the numeric value for sorting next to the formatted text, which toString returns for
	 * display.
	 */
	public static class FormattedValue {
		public final Object value;
		public final String text;

		public FormattedValue(Object value, String text) {
			this.value = value;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public List<ColumnDef> getColumns() {
		return columns;
	}

}
