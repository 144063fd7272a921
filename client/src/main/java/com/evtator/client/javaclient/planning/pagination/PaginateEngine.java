/*
 * Turns planning tiles or asset elements into ads, runs a pagination layout over target pages, and
 * writes the placements back into the planning model. Callers build ads with createAdsFromPages or
 * createAdsFromElements, pick pages with getPageTileList, wrap both in createEnvironment, then
 * call performPagination. That method formats the pages and hands the first result to
 * processResult on the Swing event thread. Each ad and header carries its AssetElement and output
 * channel in a PropertySet under private keys, which sorting, header lookup and placement read
 * back. Tiles that are locked, or not in a non-null selection, count as fixed: they are never
 * detached and become reserved areas on their page.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.PlanningException;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.misc.formatter.FormatterEngine;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.pagination.Ad;
import com.evtator.client.support.planning.pagination.Environment;
import com.evtator.client.support.planning.pagination.Header;
import com.evtator.client.support.planning.pagination.LayoutObject;
import com.evtator.client.support.planning.pagination.Page;
import com.evtator.client.support.planning.pagination.Pagination;
import com.evtator.client.support.planning.pagination.PaginationUtil;
import com.evtator.client.support.planning.pagination.Placement;
import com.evtator.client.support.planning.pagination.Section;
import com.evtator.client.support.planning.pagination.State;
import com.evtator.client.support.planning.pagination.TargetPage;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.FeatureValue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class PaginateEngine {

	/**
	 * Keys for the output-channel FeatureValue and the source AssetElement stored in each ad's
	 * client properties; sortAds, the Environment's header methods and getAssetElement read them
	 * back.
	 */
	private static final Key<FeatureValue> KEY_OUTPUT_CHANNEL = Key.create("output-channel");
	private static final Key<AssetElement> KEY_ELEMENT = Key.create("element");

	private static Logger logger = Logger.getLogger(PaginateEngine.class.getName());

	/**
	 * Supplies the planning model, the spacing, header and comparator rules; every method and the
	 * Environment built here read from it.
	 */
	private final PaginationSettings settings;

	public PaginateEngine(PaginationSettings settings) {
		this.settings = settings;
	}

	/**
	 * Target pages are built once, when this is called, so their reserved areas reflect the fixed
	 * tiles at that moment; the returned Environment otherwise asks settings on each call, except
	 * for frame step and minimum height, which are constants.
	 */
	public Environment createEnvironment(final Tile[] selectedTiles, List<Tile> targetPageTileList, final List<Ad> ads) {
		final List<TargetPage> targetPageList = new ArrayList<TargetPage>();
		for (Tile pageTile : targetPageTileList) {
			targetPageList.add(createTargetPage(pageTile, selectedTiles));
		}
		return new Environment() {
			@Override
			public double adAdSep(Section section) {
				return settings.adAdSep(section);
			}
			@Override
			public double adHeaderSep(Section section) {
				return settings.adHeaderSep(section);
			}
			@Override
			public double headerAdSep(Section section) {
				return settings.headerAdSep(section);
			}
			@Override
			public double headerHeaderSep(Section section) {
				return settings.headerHeaderSep(section);
			}
			@Override
			public boolean repeatHeaderOnNewColumn() {
				return settings.repeatHeaderOnNewColumn();
			}
			@Override
			public boolean repeatHeaderOnNewPage() {
				return settings.repeatHeaderOnNewPage();
			}
			@Override
			public AllowReordering allowReordering() {
				return settings.allowReordering();
			}
			@Override
			public double frameHeightStep() {
				return 10;
			}
			@Override
			public double minFrameHeight() {
				return 20;
			}
			@Override
			public List<Ad> ads() {
				return ads;
			}
			@Override
			public Header header(Ad ad, Section section, int colSpan, int pageColSpan) {
				// The header type depends on the asset type of the ad's element, so every ad
				// passed in must carry KEY_ELEMENT, or getAssetDTO is called on null.
				AssetElement element = ad.clientProperties().get(KEY_ELEMENT);
				return settings.header(element.getAssetDTO().getType(), section, colSpan, pageColSpan);
			}
			@Override
			public boolean hasHeader(Ad ad) {
				AssetElement element = ad.clientProperties().get(KEY_ELEMENT);
				return needsHeader(element);
			}
			@Override
			public List<TargetPage> getTargetPageList() {
				return targetPageList;
			}
		};
	}

	/**
	 * Makes one ad per movable, non-header sub-tile of every page tile, sized by the tile's
	 * element width and height; null page tiles, null sub-tile arrays and tiles with no resolvable
	 * output channel are skipped silently.
	 */
	public List<Ad> createAdsFromPages(Tile[] selectedTiles, double columnSep, double columnWidth) {
		Tile[] pageTiles = settings.getPlanningModel().getPageTiles();
		List<Ad> result = new ArrayList<Ad>();
		for (Tile pageTile : pageTiles) {
			if (pageTile != null) {
				Tile[] subTiles = pageTile.getSubTiles();
				if (subTiles != null) {
					for (Tile tile : subTiles) {
						// Fixed tiles keep their place and reach the layout as reserved areas
						// through createTargetPage; header tiles are left out because the
						// Environment supplies headers through hasHeader and header.
						if (isFixedTile(tile, selectedTiles) == false && isHeader(tile) == false) {
							double width = tile.getElementWidth();
							double height = tile.getElementHeight();
							String outputChannelId = outputChannelId(tile);
							if (outputChannelId != null) {
								Section section = section(outputChannelId);
								PropertySet propertySet = new PropertySet();
								propertySet.put(KEY_ELEMENT, tile.getElement());
								propertySet.put(KEY_OUTPUT_CHANNEL, outputChannel(outputChannelId));
								propertySet.put(LayoutObject.KEY_NAME, "" + section);
								result.add(new Ad(width, height, section, propertySet));
							}
						}
					}
				}
			}
		}
		sortAds(result, columnSep, columnWidth);
		return result;
	}

	/**
	 * Same as createAdsFromPages but from bare elements sized by getWidthMm and getHeightMm; no
	 * fixed or header filtering applies here.
	 */
	public List<Ad> createAdsFromElements(AssetElement[] elements, double columnSep, double columnWidth) {
		List<Ad> result = new ArrayList<Ad>();
		for (AssetElement element : elements) {
			double width = element.getWidthMm();
			double height = element.getHeightMm();
			String outputChannelId = outputChannelId(element);
			if (outputChannelId != null) {
				Section section = section(outputChannelId);
				PropertySet propertySet = new PropertySet();
				propertySet.put(KEY_ELEMENT, element);
				propertySet.put(KEY_OUTPUT_CHANNEL, outputChannel(outputChannelId));
				propertySet.put(LayoutObject.KEY_NAME, "" + section);
				result.add(new Ad(width, height, section, propertySet));
			}
		}
		sortAds(result, columnSep, columnWidth);
		return result;
	}

	private boolean needsHeader(AssetElement element) {
		return settings.hasHeader(element.getAssetDTO().getType());
	}

	private void sortAds(List<Ad> adList, final double columnSep, final double columnWidth) {
		// stable sorting, so we do the ad sorting first (by asset id and index), then
		// move all ads of the same output channel together
		Collections.sort(adList, new Comparator<Ad>() {
			// Orders by asset id, then by element index within one asset; for example asset 5
			// index 2 comes before asset 5 index 3, and both come before asset 7.
			public int compare(Ad o1, Ad o2) {
				AssetElement element1 = o1.clientProperties.get(KEY_ELEMENT);
				AssetElement element2 = o2.clientProperties.get(KEY_ELEMENT);
				if (element1.getAssetId() < element2.getAssetId()) {
					return -1;
				}
				if (element1.getAssetId() > element2.getAssetId()) {
					return 1;
				}
				return Double.compare(element1.getIdx(), element2.getIdx());
			}
		});
		// Collections.sort is stable, so ads this pass treats as equal keep the asset and index
		// order from the first pass.
		Collections.sort(adList, new Comparator<Ad>() {
			public int compare(Ad o1, Ad o2) {
				// Lower output-channel sorting comes first, so every ad needs a non-null
				// output-channel FeatureValue here; for example sorting 1 ads all precede sorting
				// 2 ads.
				int sorting1 = o1.clientProperties.get(KEY_OUTPUT_CHANNEL).getSorting();
				int sorting2 = o2.clientProperties.get(KEY_OUTPUT_CHANNEL).getSorting();
				if (sorting1 < sorting2) {
					return -1;
				} else if (sorting1 == sorting2) {
					// Within one channel sorting value, the comparators configured for the two
					// sections' common parent are tried in order and the first nonzero result
					// wins; if there are none, or all return 0, the ads keep their earlier order.
					Section sortSection = PaginationUtil.mostSpecificCommonParentSection(o1.section(), o2.section());
					List<PaginationSettings.AdComparator> comparatorList = settings.comparatorList(sortSection);
					for (PaginationSettings.AdComparator comparator : comparatorList) {
						int c = comparator.compare(o1, o2, columnSep, columnWidth);
						if (c != 0) {
							return c;
						}
					}
					return 0;
				} else {
					return 1;
				}
			}
		});
	}

	/**
	 * A tile is a header when its asset id is among the configured header asset ids; a tile with
	 * no asset never is.
	 */
	private boolean isHeader(Tile tile) {
		Asset asset = tile.getAsset();
		if (asset == null) {
			return false;
		}
		return settings.headerAssetIDs().contains(asset.getIdO());
	}

	/**
	 * Tiles without an element rel are never fixed and locked rels always are. Otherwise, with a
	 * selection given, only selected tiles, matched by identity, are movable, while a null
	 * selection leaves every unlocked tile movable. For example, with selection {A}, unlocked A
	 * moves and unlocked B stays fixed.
	 */
	private boolean isFixedTile(Tile tile, Tile[] selectedTilesOpt) {
		if (tile.getElementRel() == null) {
			return false;
		}
		if (tile.getElementRel().isLocked()) {
			return true;
		}
		if (selectedTilesOpt != null) {
			for (Tile selectedTile : selectedTilesOpt) {
				if (selectedTile == tile) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds a nested Section chain from a dotted id, outermost part first, and returns the
	 * innermost section. Empty parts are skipped, so "a..b" nests like "a.b", and an id with no
	 * non-empty part returns null. For example "a.b" gives new Section(new Section(null, "a"),
	 * "b").
	 */
	public static Section section(String id) {
		if (id == null) {
			return null;
		}
		String[] path = id.split("\\.");
		Section s = null;
		for (int i = 0; i < path.length; i++) {
			if (path[i].length() > 0) {
				s = new Section(s, path[i]);
			}
		}
		return s;
	}

	/**
	 * Needs a page element with an asset format, which getPageTileList ensures for the pages it
	 * returns. The left margin is the outside margin on left pages and the inside margin
	 * otherwise; with no format the page counts as a right page. Rectangles of fixed sub-tiles go
	 * to the TargetPage as reserved areas.
	 */
	private TargetPage createTargetPage(Tile pageTile, Tile[] selectedTiles) {
		AssetFormat pageFormat = AssetUtil.getAssetFormat(pageTile.getElement());
		Integer page = null;
		if (pageTile.getElement() != null) {
			page = pageTile.getElement().getPagingO();
		}
		boolean isLeftPage = pageFormat != null && pageFormat.isLeftPage(page);
		AssetFormat assetFormat = AssetUtil.getAssetFormat(pageTile.getElement());
		double topMargin = assetFormat.getMarginTopMm();
		double bottomMargin = assetFormat.getMarginBottomMm();
		double paperHeight = assetFormat.getPaperHeightMm();
		double leftMargin = isLeftPage ? assetFormat.getMarginOutsideMm() : assetFormat.getMarginInsideMm();
		double columnWidth = assetFormat.getColumnWidthMm();
		double columnSep = assetFormat.getColumnGutterMm();
		int columnCount = assetFormat.getColumnCount();
		List<Rectangle2D.Double> reservedAreaList = new ArrayList<Rectangle2D.Double>();
		for (Tile tile : pageTile.getSubTiles()) {
			if (isFixedTile(tile, selectedTiles)) {
				double x = tile.getElementXOffset();
				double y = tile.getElementYOffset();
				double w = tile.getElementWidth();
				double h = tile.getElementHeight();
				reservedAreaList.add(new Rectangle2D.Double(x, y, w, h));
			}
		}
		return new TargetPage(topMargin, bottomMargin, paperHeight, leftMargin, columnWidth, columnSep, columnCount, reservedAreaList);
	}

	/**
	 * Precedence is the element rel's channel, then the element's own, then the first
	 * output-channel feature of the tile's asset; null when none yields one.
	 */
	private String outputChannelId(Tile tile) {
		String outputChannelId = null;
		if (tile.getElementRel() != null) {
			outputChannelId = tile.getElementRel().getOutputChannel();
		}
		if (outputChannelId == null && tile.getElement() != null) {
			outputChannelId = tile.getElement().getOutputChannel();
		}
		if (outputChannelId == null && tile.getAsset() != null) {
			outputChannelId = outputChannelId(tile.getAsset());
		}
		return outputChannelId;
	}

	/**
	 * Return all movable tiles.
	 */
	public Tile[] getDetachTiles(Tile[] selectedTiles) {
		// Movable tiles follow the same fixed-tile rule as createAdsFromPages, but header tiles
		// are included here; processResultEx detaches all of them before placing the pages.
		List<Tile> resultList = new ArrayList<Tile>();
		Tile[] pageTiles = settings.getPlanningModel().getPageTiles();
		for (Tile pageTile : pageTiles) {
			if (pageTile != null) {
				Tile[] subTiles = pageTile.getSubTiles();
				if (subTiles != null) {
					for (Tile tile : subTiles) {
						if (!isFixedTile(tile, selectedTiles)) {
							resultList.add(tile);
						}
					}
				}
			}
		}
		return resultList.toArray(new Tile[resultList.size()]);
	}

	public static AssetElement getAssetElement(Ad ad) {
		return ad.clientProperties().get(KEY_ELEMENT);
	}

	public static AssetElement getAssetElement(Placement p) {
		return p.object.clientProperties().get(KEY_ELEMENT);
	}

	public static Header createHeader(double width, double height, Section section, AssetElement element) {
		PropertySet ps = new PropertySet();
		ps.put(KEY_ELEMENT, element);
		return new Header(width, height, section, ps);
	}

	/**
	 * Starts at firstPageTileOpt, matched by identity, or at the first page when it is null, and
	 * keeps only pages with an element that has an asset format. If the given tile is not among
	 * the page tiles, the scan ends empty and the MessageException below is thrown.
	 */
	public List<Tile> getPageTileList(Tile firstPageTileOpt) {
		Tile[] pageTiles = settings.getPlanningModel().getPageTiles();
		List<Tile> result = new ArrayList<Tile>();
		int pageIdx = 0;
		if (firstPageTileOpt != null) {
			while (pageIdx < pageTiles.length && pageTiles[pageIdx] != firstPageTileOpt) {
				pageIdx++;
			}
		}
		for (; pageIdx < pageTiles.length; pageIdx++) {
			Tile pageTile = pageTiles[pageIdx];
			if (pageTile != null && pageTile.getElement() != null && AssetUtil.getAssetFormat(pageTile.getElement()) != null) {
				result.add(pageTile);
			}
		}
		if (result.size() == 0) {
			throw new MessageException("planning-pagination-error-no-target-pages");
		}
		return result;
	}

	/**
	 * Runs the formatter from an empty State with the pagination's first page sequence and uses
	 * only the first returned state. No state, or a first state not at end of input, raises a
	 * MessageException. Applying the pages is queued with invokeLater, so this method can return
	 * before the model changes.
	 */
	public void performPagination(final PlanningComponent component, final Tile[] selectedTiles, final List<Tile> targetPageTileList,
			Environment environment) throws Exception {
		Pagination pagination = new Pagination(environment);
		FormatterEngine<State> engine = new FormatterEngine<State>(false);
		List<State> result = engine.format(new State(), pagination.new PageSeq0F());
		if (result.size() == 0) {
			throw new MessageException("planning-pagination-error-failed");
		}
		if (result.get(0).isEndOfInput(environment) == false) {
			throw new MessageException("planning-pagination-error-more-ads");
		}
		final List<Page> pageList = result.get(0).pageList;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processResult(component, pageList, targetPageTileList, selectedTiles);
			}
		});
	}

	/**
	 * Runs inside the invokeLater task, so failures are not rethrown: the model's asset tree is
	 * restored and an exception dialog is shown instead.
	 */
	final void processResult(PlanningComponent component, List<Page> pageList, List<Tile> pageTileList, Tile[] selectedTiles) {
		try {
			processResultEx(component, pageList, pageTileList, selectedTiles);
		} catch (Exception e) {
			component.getModel().restoreAssetTree();
			ExceptionDialog.showDialog(component.getController().getAppWindow(), e, null, logger);
		}
	}

	private void processResultEx(PlanningComponent component, List<Page> pageList, List<Tile> pageTileList, Tile[] selectedTiles)
			throws PlanningException {
		// One set gathers assets touched by detaching and by every page placement; it is passed to
		// each NoStore call and finally to storeAssetChanges.
		Set<AssetRef> changedAssets = new HashSet<AssetRef>();
		Tile[] detachTiles = getDetachTiles(selectedTiles);
		settings.getPlanningModel().detachAssetElementsNoStore(detachTiles, changedAssets);
		// Pages and target tiles pair up by index and the shorter list limits the loop; for
		// example 3 pages onto 2 target tiles places only the first two pages.
		for (int i = 0; i < pageList.size() && i < pageTileList.size(); i++) {
			logger.fine("Start placing on page #"+i);
			Tile targetTile = pageTileList.get(i);
			Page page = pageList.get(i);
			List<Placement> placements = new ArrayList<Placement>();
			// Flattens the page's placements into parallel arrays: index j of elements and
			// positions describes the same placement, at its x and y.
			page.collectPlacements(placements);
			AssetElement[] elements = new AssetElement[placements.size()];
			Point2D.Double[] positions = new Point2D.Double[placements.size()];
			for (int j = 0; j < placements.size(); j++) {
				Placement p = placements.get(j);
				elements[j] = getAssetElement(p);
				positions[j] = new Point2D.Double(p.x, p.y);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Place "+p.object+" at "+p.x+"/"+p.y+", element: "+p.object.clientProperties().get(KEY_ELEMENT));
				}
			}
			settings.getPlanningModel().placeTargetElementsNoStore(targetTile, elements, positions, false, changedAssets);
		}
		settings.getPlanningModel().showUIFeedback();
		settings.getPlanningModel().storeAssetChanges(changedAssets);
	}

	/**
	 * Gets the first output-channel from the asset.
	 * @param asset Non null
	 */
	public static String outputChannelId(Asset asset) {
		// Feature values are cast to String; none gives null, and several log a warning before the
		// first is used.
		List<Object> outputChannels = AssetUtil.getFeatureValues(asset, "evtator:output-channel");
		if (outputChannels.size() == 0) {
			return null;
		}
		if (outputChannels.size() > 1) {
			logger.warning("Asset with more than one output channel encountered (using first): " + asset);
		}
		return (String)outputChannels.get(0);
	}

	/**
	 * @return The manually or from asset fetched output-channel for element.
	 */
	public static String outputChannelId(AssetElement element) {
		// An output channel set on the element itself wins; the asset's first output-channel
		// feature is used only when that is null.
		String outputChannelId = element.getOutputChannel();
		if (outputChannelId == null) {
			outputChannelId = outputChannelId(element.getAssetDTO());
		}
		return outputChannelId;
	}

	/**
	 * Looks up the FeatureValue for the "evtator:output-channel" feature and this id in the
	 * session's cached table; a null id returns null before the session is touched.
	 */
	public static FeatureValue outputChannel(String id) {
		if (id == null) {
			return null;
		}
		CachedTable<FeatureValue> featureValueTable = ApplicationSession.getSession().getCachedTables().getTable(FeatureValue.class);
		return featureValueTable.getEntry(FeatureValue.newPk("evtator:output-channel", id));
	}

}
