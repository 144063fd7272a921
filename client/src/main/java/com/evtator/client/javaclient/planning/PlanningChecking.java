package com.evtator.client.javaclient.planning;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.pagination.PaginationUtil;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which performs checking operations on a planning.
 */
public class PlanningChecking {

	/**
	 * The Application Session
	 */
	private ApplicationSession appSession = null;

	/**
	 * The PlanningModel
	 */
	private PlanningModel model = null;

	private static final Logger logger = Logger.getLogger(PlanningChecking.class.getName());

	/**
	 * Constructor.
	 *
	 * @param model	  The model for which the element should be checked.
	 * @param appSession Application Session object
	 */
	public PlanningChecking(PlanningModel model, ApplicationSession appSession) {
		this.model = model;
		this.appSession = appSession;
	}

	/**
	 * This method checks the planning for canceled elements.
	 *
	 * @param results the result
	 */
	private void checkCanceledElements(PlanningCheckResults results) {

		Tile[] pages = model.getPlanningCanvas().getTiles();
		if (pages == null || pages.length == 0) {
			return;
		}

		for (Tile page : pages) {
			checkCanceledElements(page, results);
		}
	}

	/**
	 * This method checks the given page for canceled elements.
	 *
	 * @param tile	the checked tile
	 * @param results the results
	 */
	private void checkCanceledElements(Tile tile, PlanningCheckResults results) {

		Tile[] subTiles = tile.getSubTiles();
		if (subTiles == null) {
			return;
		}

		for (Tile subTile : subTiles) {
			if (subTile.isCancellation()) {
				results.addCheckResult(subTile, appSession.getLocalizedString("planning-canceled-elements"));
			}
			this.checkCanceledElements(subTile, results);
		}
	}

	/**
	 * This method checks if there are coupons positioned on the wrong side of the magazine.
	 *
	 * @param results result
	 */
	private void checkIncorrectCouponElements(PlanningCheckResults results) {

		Tile[] pages = model.getPlanningCanvas().getTiles();
		if (pages == null || pages.length <= 1) {
			return;
		}

		// The loop starts at 1 because every page is compared with the page before it, and the
		// first page has none.
		for (int ii = 1; ii < pages.length; ii++) {

			Tile page = pages[ii];
			Boolean isRightSide = ((PageTile)page).isRightSide();
			// When a page reports no side (null), it is treated as not being a left page and is
			// skipped.
			boolean isLeftSide = isRightSide != null ? !isRightSide : false;
			if (isLeftSide) {
				Tile prevPage = pages[ii - 1];
				Tile couponTile = null;
				// Only the coupon on the left page is reported. The coupon on the preceding page
				// is used solely as a condition and is never marked.
				if (containsCoupon(prevPage) != null && (couponTile = containsCoupon(page)) != null) {
					results.addCheckResult(couponTile, appSession.getLocalizedString("planning-incorrect-coupon"));
				}
			}
		}
	}

	/**
	 * this methods searches recursively for a coupon.
	 * <p>
	 * There can be more than one coupon position on a page. If there's more than one coupon on a page, the recursive
	 * search will recognize this and return the first found tile which then will be marked as "problem".
	 *
	 * @param tile the tile to be checked
	 *
	 * @return if the given tile contains a coupon, the tile will be returned. in all other cases, null will be returned
	 */
	private Tile containsCoupon(Tile tile) {

		if (tile.getElement() != null) {
			if (tile.getElement().getCoupon() != null) {
				return tile;
			}
		}

		Tile[] subTiles = tile.getSubTiles();
		if (subTiles == null) {
			return null;
		}

		for (Tile subTile : subTiles) {
			Tile couponTile = containsCoupon(subTile);
			if (couponTile != null) {
				return couponTile;
			}
		}

		return null;
	}

	/**
	 * Checks if there are overlapping elements on the page. The intersection of the bounds of the elements is used
	 * to detect an overlapping.
	 *
	 * @param results results
	 */
	private void checkOverlappingElements(PlanningCheckResults results) {

		Tile[] pages = model.getPlanningCanvas().getTiles();
		if (pages == null || pages.length == 0) {
			return;
		}

		checkOverlappingElements(pages, results);
	}

	/**
	 * Checks recursively for overlapping elements on a page.
	 *
	 * @param tiles	 the page or the element to check
	 * @param results the results
	 */
	private void checkOverlappingElements(Tile[] tiles, PlanningCheckResults results) {

		for (int ii = 0; ii < tiles.length; ii++) {

			Tile[] subTiles = tiles[ii].getSubTiles();
			for (int s1 = 0; subTiles != null && s1 < subTiles.length; s1++) {

				// Each unordered pair of sibling tiles is compared exactly once. When two tiles
				// overlap, both are reported, and each result names the other tile's asset.
				for (int s2 = s1 + 1; s2 < subTiles.length; s2++) {
					// An equal tile is skipped so it is not flagged as overlapping itself. This
					// matters if the same tile appears twice in one sub-tile array.
					if (!subTiles[s1].equals(subTiles[s2])) {
						if (subTiles[s1].getBounds().intersects(subTiles[s2].getBounds())) {
							results.addCheckResult(subTiles[s1], appSession.getLocalizedString("planning-coupon-overlapping", subTiles[s2].getAsset().getName()));
							results.addCheckResult(subTiles[s2], appSession.getLocalizedString("planning-coupon-overlapping", subTiles[s1].getAsset().getName()));
						}
					}
				}

				// recursive call
				this.checkOverlappingElements(new Tile[]{subTiles[s1]}, results);
			}
		}
	}

	/**
	 * this method checks if elements are placed more than once in the planning
	 *
	 * @param results The results
	 */
	private void checkMultiplePlacements(PlanningCheckResults results) {

		/*
		 * A list to store already reported elements to avoid reporting the same element
		 * multiple times
		 */
		List<AssetElement> multiPlacedElements = new ArrayList<AssetElement>();

		// iterate through all tiles of the planning
		for (Tile tile : model.getSubTiles()) {
			Asset asset = tile.getAsset();
			AssetElement element = tile.getElement();

			// Header assets are excluded, so repeated headers are never reported as multiple
			// placements.
			if (asset != null && element != null && !PaginationUtil.isHeader(asset)) {
				List<Tile> tiles = PlanningUtil.getPlacement(model.getPlanningCanvas(), asset, element, model.getElementType());
				if (tiles != null && tiles.size() > 1) {
					// Each element is reported only once, even though every one of its placed
					// tiles leads back to the same placement list. The lookup uses equals() and
					// has linear cost.
					if (multiPlacedElements.indexOf(element) < 0) {
						multiPlacedElements.add(tile.getElement());
						results.addCheckResult(tiles, appSession.getLocalizedString("planning-multiplacement"));
					}
				}
			}
		}
	}

	/**
	 * returns the pages, the element is placed on, as a comma separated string of the localized page label followed
	 * by the page number.
	 *
	 * @param tiles				 the list with all tiles
	 * @param appSession appSession
	 * @return string with the pages
	 */
	public static String getPages(List<Tile> tiles, ApplicationSession appSession) {

		StringBuilder pages = new StringBuilder();
		for (Tile tile : tiles) {

			if (pages.length() != 0) {
				pages.append(", ");
			}

			int page = PlanningUtil.getTilePage(tile);
			pages.append(appSession.getLocalizedString("planning-page") + " " + page);
		}
		return pages.toString();
	}

	/**
	 * Checks if all placed elements follow the placement rules.
	 *
	 * @param results All error results are added to this figure
	 */
	private void checkPlacementRules(PlanningCheckResults results) {

		for (Tile tile : model.getAllTiles()) {
			Asset asset = tile.getAsset();
			AssetElement element = tile.getElement();
			AssetRel<?> rel = (AssetRel<?>)tile.getAssetRel();

			// don't check close and cancel elements
			if (asset == null || element == null || asset.isCancellation() || rel != null && rel.isCancellation() || asset.isCancellation() || rel != null && rel.isCancellation()) {
				continue;
			}

			// A fresh PlanningModelElement is built for each tile, so its error messages belong
			// only to that tile.
			PlanningModelElement m = new PlanningModelElement(model, tile);
			if (!m.checkPlacementRules()) {
				for (String s : m.getErrorMessages()) {
					results.addCheckResult(m.getTile(), s);
				}
			}
		}
	}

	/**
	 * Checks the planned elements that are not yet placed.
	 *
	 * @param results the results
	 */
	private void checkNotYetPlacedElement(PlanningCheckResults results) {

		List<Tile> plannedTiles = getPlannedTiles();

		for (Tile plannedTile : plannedTiles) {
			PlanningModelElement modelElement = new PlanningModelElement(model, plannedTile, plannedTile.getElementRel());
			if (!modelElement.checkNotYetPlacedElement()) {
				for (String s : modelElement.getErrorMessages()) {
					results.addCheckResult(modelElement.getTile(), s);
				}
			}
		}
	}

	/**
	 * Builds temporary tiles for every child element under the root asset's element of the model's
	 * element type. Children that are missing from the asset ref tree map, or whose asset or
	 * relation is cancelled, are left out. The result is an empty list when the root or its root
	 * element is missing.
	 */
	private List<Tile> getPlannedTiles() {

		List<Tile> plannedTiles = new ArrayList<Tile>();

		if (model.getRootAssetRef() == null) {
			return plannedTiles;
		}

		AssetElement rootElement = model.getRootAssetRef().getAsset().struct().getRootAssetElement(model.getElementType());

		if (rootElement == null) {
			return plannedTiles;
		}

		for (ChildAssetElementRel orderElementRel : rootElement.struct().getChildAssetElementRelIter()) {
			AssetRef childAssetRef = model.getAssetRefTreeMap().get(orderElementRel.getChildAsset());

			if (childAssetRef == null) {
				continue;
			}

			Asset childAsset = childAssetRef.getAsset();

			if (childAsset.isCancellation() || orderElementRel.isCancellation()) {
				continue;
			}

			// The child element is looked up by the relation's child index within the model's
			// element type.
			AssetElement childElement = childAsset.struct().getAssetElementByIndex(model.getElementType(), orderElementRel.getChildIdx());
			AssetRel<?> orderRel = model.getRootAssetRef().getAsset().struct().getChildAssetRel(childAssetRef.getAsset(), model.getRelType());

			// These tiles are built only for checking and are never added to the canvas.
			Tile unregTile = new Tile(childElement, childAsset, orderRel, orderElementRel, model.getPlanningCanvas());
			plannedTiles.add(unregTile);
		}

		return plannedTiles;
	}

	/**
	 * checks, if elements in a sequence are placed on pages that do not follow the order of the sequence
	 *
	 * @param results results
	 */
	private void checkForWrongPagingElements(PlanningCheckResults results) {

		// check elements
		Map<Asset, List<Tile>> map = new HashMap<Asset, List<Tile>>();

		for (Tile tile : model.getSubTiles()) {
			Asset asset = tile.getAsset();

			if (asset == null) {
				continue;
			}

			AssetElement element = tile.getElement();

			if (element == null || PaginationUtil.isHeader(asset)) {
				continue;
			}

			// Elements with a negative paging are left out of the sequence check entirely.
			if (element.getPaging() < 0) {
				continue;
			}

			// find the previous element
			AssetElement prevElement;
			// Walks back through the sequence, skipping elements that are not planned under the
			// root asset, and stops at the nearest planned element or at null when none is planned
			// before this one.
			for (prevElement = element.struct().getPreviousInSequence(); prevElement != null && !isPlanned(prevElement); prevElement = prevElement.struct()
				.getPreviousInSequence())
				;

			// find the next element
			AssetElement nextElement;
			for (nextElement = element.struct().getNextInSequence(); nextElement != null && !isPlanned(nextElement); nextElement = nextElement.struct()
				.getNextInSequence())
				;

			boolean violationFlag = false;
			// A violation is either a planned predecessor with a higher paging or a planned
			// successor that has a positive paging lower than this one. A successor with paging 0
			// or below is never counted, so elements that are unpaged do not trigger the check.
			// For example, paging 5 with a next element at 3 is reported, while paging 5 with a
			// next element at 0 is not.
			if (prevElement != null && prevElement.getPaging() > element.getPaging() || nextElement != null && nextElement.getPaging() > 0
				&& nextElement.getPaging() < element.getPaging()) {
				violationFlag = true;
			}

			if (violationFlag) {
				// Tiles are grouped per asset so that each asset produces a single result that
				// lists all of its offending tiles.
				List<Tile> tiles = map.get(asset);
				if (tiles == null) {
					tiles = new ArrayList<Tile>();
					map.put(asset, tiles);
				}
				tiles.add(tile);
			}
		}

		// add errors
		for (Asset asset : map.keySet()) {
			results.addCheckResult(map.get(asset), appSession.getLocalizedString("planning-wrong-pages"));
		}
	}

	private boolean isPlanned(AssetElement element) {

		int index = element.getIdx();
		// An element counts as planned only if the root asset has a target element relation to the
		// element's asset whose child index matches the element's index. This relies on
		// getRootAssetRef() being non-null.
		for (ChildAssetElementRel elemRel : model.getRootAssetRef().struct().getChildAssetElementRelIter(element.getAssetId(), 0, AssetTyping.AssetRelType.TARGET)) {
			if (elemRel.getChildIdx() == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get all check transformations matching the root asset of the flat plan
	 */
	private IterableFj<ResourceAsset> findCheckXSLTAssets(AssetRef rootAssetRef) {

		ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();

		filter.setSourceAsset(rootAssetRef.getAsset());
		// Restricts the search to check transformations whose domain matches the source asset's
		// domain.
		filter.setCheckDomainOnSourceAsset(true);
		filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
		filter.setResourceUsage("evtator:flatplan-check");

		// Resources are read from the session's cached tables, not queried fresh, so the lookup
		// reflects whatever the cache holds at that moment.
		FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
		return filter.filter(tables.getRecords(ResourceAsset.class));
	}

	private AXml callTransformationForRoot(ResourceAsset resourceAsset) {

		AssetRef rootAssetRef = model.getRootAssetRef();
		if (rootAssetRef == null) {
			logger.info("model.getRootAssetRef() returns null, can't call transformation");
			return null;
		}

		logger.info("Calling transformation \"" + resourceAsset.getKey() + "\" on asset " + rootAssetRef);

		String transformationKey = resourceAsset.getKey();
		AXml xml = null;
		// A resource without a key cannot be called. An error XML is returned in its place so the
		// problem still appears among the check results.
		if (transformationKey == null) {
			String errorMessage = "Missing transformation key at asset " + resourceAsset;
			xml = generateErrorMessage(errorMessage);
			logger.info(errorMessage);
			return xml;
		}
		TransformationInput input = new TransformationInput(rootAssetRef);
		try {
			xml = AssetTransformationUtil.callTransformation(transformationKey, input);
		}
		catch (Exception e) {
			String errorMessage = "Asset transformation (\"" + transformationKey + "\") failed: " + e.getMessage();
			xml = generateErrorMessage(errorMessage);
			logger.log(Level.WARNING, errorMessage, e);
		}
		return xml;
	}

	/**
	 * generates an xml representing an error message
	 *
	 * @return xml with error
	 */
	private AXml generateErrorMessage(String errorMassage) {

		AXml xml = AXml.createElement("errors");
		AXml errorXml = AXml.createElement("error");
		AXml messageXml = AXml.createElement("message");
		messageXml.setNodeValue(errorMassage);
		errorXml.appendChild(messageXml);
		xml.appendChild(errorXml);
		return xml;
	}

	/**
	 * Call transformation on flat plan root asset
	 */
	private void checkWithXSLT(PlanningCheckResults results) {

		if (model.getRootAssetRef() == null) {
			return;
		}

		IterableFj<ResourceAsset> resourceAssets = findCheckXSLTAssets(model.getRootAssetRef());

		for (ResourceAsset resourceAsset : resourceAssets) {
			AXml xml = callTransformationForRoot(resourceAsset);
			// A null result only occurs when the root asset ref is missing, and in that case the
			// transformation is skipped without any error.
			if (xml == null) {
				continue;
			}
			PlanningCheckResultsBuilder.addResultsFromXml(model, xml, results);
		}
	}

	/**
	 * Perform checking of planning, according to selected options
	 *
	 * @return results of checking
	 */
	public PlanningCheckResults checkPlanning() {

		PlanningCheckResults results = new PlanningCheckResults(model);

		if (model.isCheckCancelledElements()) {
			this.checkCanceledElements(results);
		}

		if (model.isCheckCoupons()) {
			this.checkIncorrectCouponElements(results);
		}

		if (model.isCheckOverlappingElements()) {
			this.checkOverlappingElements(results);
		}

		if (model.isCheckMutiplePlacements()) {
			this.checkMultiplePlacements(results);
		}

		if (model.isCheckPlacementRules()) {
			this.checkPlacementRules(results);
		}

		// The remaining checks run on every call, whichever options are selected. The XSLT checks
		// run last and add their results to those already collected.
		checkNotYetPlacedElement(results);

		checkForWrongPagingElements(results);

		checkWithXSLT(results);

		return results;
	}
}
