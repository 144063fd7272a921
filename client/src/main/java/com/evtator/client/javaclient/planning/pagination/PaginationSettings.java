/*
 * Reads the "planning.pagination" publication preferences once, at construction, and gives them to
 * the pagination engine: header templates, header repetition flags, per-section ad and header
 * spacings, per-section ad comparators and the reordering option. The constructor derives the
 * layout section from the root asset's output channel and then calls load. Load runs the header,
 * repetition, spacing, sorter and option loaders in that order, and runs none of them when the
 * preference element is absent. Header assets come from an asset query and are cached per planning
 * model in a static weak map. Spacing and comparator lookups walk up a section's parent chain
 * until they find a configured value or reach a null section.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.Settings;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.planning.pagination.Ad;
import com.evtator.client.support.planning.pagination.Environment;
import com.evtator.client.support.planning.pagination.Header;
import com.evtator.client.support.planning.pagination.PaginationUtil;
import com.evtator.client.support.planning.pagination.Section;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Holds settings for pagination, which are the publication settings attributes under
 * <em>settings/.../planning.pagination...</em>  Including headers, sorter etc.
 */
public class PaginationSettings {
  private static Logger logger = Logger.getLogger(PaginationSettings.class.getName());
  /**
   * Default separations in mm. They are returned when neither a section nor any of its ancestors
   * has a spacing, and they are also the defaults for missing attributes on a spacing element.
   */
  private static double DFLT_AD_AD_SEP = 3d;
  private static double DFLT_AD_HEADER_SEP = 3d;
  private static double DFLT_HEADER_AD_SEP = 3d;
  private static double DFLT_HEADER_HEADER_SEP = 3d;

  private final Action action;
  private final PlanningModel planningModel;
  private final Settings settings;
  private final String layoutSection;

  /**
   * Filled by loadHeaders with the id of each header asset that contributed at least one header
   * template, meaning at least one element with a positive column span.
   */
  private Set<Long> headerAssetIDs = new HashSet<Long>();

  private HeaderStore headerStore = new HeaderStore();
  private boolean repeatHeaderOnNewPage = false;
  private boolean repeatHeaderOnNewLeftPage = false;
  private boolean repeatHeaderOnNewColumn = false;

  /**
   * Keyed by the configured section with a trailing "*" and then a trailing "." removed. The
   * lookup methods also store inherited values under the asking section's id, so these maps grow
   * into a memo of resolved values.
   */
  private Map<String,Double> adAdSep = new HashMap<String,Double>();
  private Map<String,Double> adHeaderSep = new HashMap<String,Double>();
  private Map<String,Double> headerAdSep = new HashMap<String,Double>();
  private Map<String,Double> headerHeaderSep = new HashMap<String,Double>();
  /**
   * Filled by loadSorters under the stripped section string. comparatorList(Section) reads it by
   * section.toString() and never writes to it.
   */
  private Map<String, List<AdComparator>> comparatorList = new HashMap<String,List<AdComparator>>(); // Sections -> List of AdComparator

  private Environment.AllowReordering allowReordering = Environment.AllowReordering.NO;

  /** Cache of header assets per planning model. */
  private static Map<PlanningModel, Set<AssetRef>> headerAssetCache = new WeakHashMap<PlanningModel, Set<AssetRef>>();

  public PaginationSettings(Action action, PlanningModel planningModel) throws Exception {
    this.action = action;
    this.planningModel = planningModel;
    this.settings = new Settings("planning.pagination");
    // The layout section falls back to an empty string when the root asset has no output channel
    // id. It drives both the best-match search in findElementForSection and the header asset
    // query.
    this.layoutSection = MiscUtil.dflt(PaginateEngine.outputChannelId(planningModel.getRootAssetRef().getAsset()), "");
    // Must come after all fields are set, because the loaders read action, planningModel, settings
    // and layoutSection.
    load();
  }

  public PlanningModel getPlanningModel() {
    return planningModel;
  }

  /** Returns the set of asset IDs for all header assets. */
  public Set<Long> headerAssetIDs() {
    return headerAssetIDs;
  }

  /** Returns the minimum separation area between ads, in mm, which is added to an ad's size, for the given section. */
  public double adAdSep(Section section) {
    // Resolution by inheritance. Suppose section "a.b" has no entry and its parent "a" is
    // configured with 5 mm: the recursion returns 5 and caches it under "a.b", so the next call is
    // a direct hit. If no ancestor is configured, the recursion reaches null and returns the 3 mm
    // default.
    if (section == null) {
      return DFLT_AD_AD_SEP;
    }
    if (!adAdSep.containsKey(section.id())) {
      double value = adAdSep(section.parent);
      adAdSep.put(section.id(), value);
      return value;
    }
    return adAdSep.get(section.id()).doubleValue();
  }

  /** Returns the minimum separation area between an ad and a header, in mm, which is added to an ad's size. */
  public double adHeaderSep(Section section) {
    // Same parent-chain lookup and memoizing as adAdSep, ending at DFLT_AD_HEADER_SEP.
    if (section == null) {
      return DFLT_AD_HEADER_SEP;
    }
    if (!adHeaderSep.containsKey(section.id())) {
      double value = adHeaderSep(section.parent);
      adHeaderSep.put(section.id(), value);
      return value;
    }
    return adHeaderSep.get(section.id()).doubleValue();
  }

  /** Returns the minimum separation area between a header and an ad, in mm, which is added to an ad's size. */
  public double headerAdSep(Section section) {
    // Same parent-chain lookup and memoizing as adAdSep, ending at DFLT_HEADER_AD_SEP.
    if (section == null) {
      return DFLT_HEADER_AD_SEP;
    }
    if (!headerAdSep.containsKey(section.id())) {
      double value = headerAdSep(section.parent);
      headerAdSep.put(section.id(), value);
      return value;
    }
    return headerAdSep.get(section.id()).doubleValue();
  }

  /** Returns the minimum separation area between a header and a header, in mm, which is added to an ad's size. */
  public double headerHeaderSep(Section section) {
    // Same parent-chain lookup and memoizing as adAdSep, ending at DFLT_HEADER_HEADER_SEP.
    if (section == null) {
      return DFLT_HEADER_HEADER_SEP;
    }
    if (!headerHeaderSep.containsKey(section.id())) {
      double value = headerHeaderSep(section.parent);
      headerHeaderSep.put(section.id(), value);
      return value;
    }
    return headerHeaderSep.get(section.id()).doubleValue();
  }

  /** Returns the flag whether the header is repeated at each new column. */
  public boolean repeatHeaderOnNewColumn() {
    return repeatHeaderOnNewColumn;
  }

  /** Returns the flag whether the header is repeated at each new page. */
  public boolean repeatHeaderOnNewPage() {
    return repeatHeaderOnNewPage;
  }

  /** Returns the flag whether the header is repeated at each new left page. */
  public boolean repeatHeaderOnNewLeftPage() {
    return repeatHeaderOnNewLeftPage;
  }

  /**
   * Returns null when no template exists for the type, section and span. When the span equals the
   * page column count, the full-width template stored at span+1 is used instead (see
   * HeaderStore.getHeader).
   */
  public Header header(String assetType, Section section, int colSpan, int pageColCount) {
    return headerStore.getHeader(assetType, section, colSpan, pageColCount);
  }

  // Shared empty list returned when no comparators are configured
  private static final List<AdComparator> EMPTY_COMPARATOR_LIST = Collections.emptyList();
  
  /**
   * Returns the nearest list configured on the section or one of its ancestors, or the shared
   * empty list once the walk passes the root. Unlike the spacing lookups, it does not cache the
   * inherited result. A sorting element with no sort children stores an empty list, and that list
   * still stops the walk.
   */
  public List<AdComparator> comparatorList(Section section) {
    if(section == null) {
      return EMPTY_COMPARATOR_LIST;
    }
    List<AdComparator> cl = comparatorList.get(section.toString());
    if(cl != null) {
      return cl;
    } else {
      return comparatorList(section.parent);
    }
  }

  public Environment.AllowReordering allowReordering() {
    return allowReordering;
  }

  /** Returns <code>true</code> if headers for the given asset type were defined. */
  public boolean hasHeader(String assetType) {
    return headerStore.hasHeaders(assetType);
  }

  /** Loads settings. */
  private void load() throws Exception {
    // Without preferences every setting keeps its field default: no headers, all repetition flags
    // false, 3 mm separations, no comparators and reordering NO. The header asset query is not run
    // at all.
    if (settings.prefElement == null) {
      return;
    }

    loadHeaders();
    loadHeaderRepetitions();
    loadSpacings();
    loadSorters();
    loadOptions();
  }

  /** Loads the configured headers. */
  private void loadHeaders() throws Exception {
    Set<AssetRef> headerAssets = getOrLoadHeaderAssets();
    // Column geometry for all headers is taken from the first target page only. If there is no
    // target page or that page has no asset format, construction fails with an exception.
    List<AssetElement> targetChildElementChain = planningModel.getRootAssetRef().getAsset().struct().getTargetChildSequenceIter().toList();
    if (targetChildElementChain.size() == 0) {
      throw new Exception("No target pages found. Needed for asset format");
    }
    AssetFormat assetFormat = AssetUtil.getAssetFormat(targetChildElementChain.get(0));
    if (assetFormat == null) {
      throw new Exception("No asset format found on first target page");
    }

    double columnWidth = assetFormat.getColumnWidthMm();
    double columnSep = assetFormat.getColumnGutterMm();
    int columnCount = assetFormat.getColumnCount();
    logger.fine("column width: " + columnWidth + ", column sep: " + columnSep + ", column count: " + columnCount);

    for (AssetRef assetRef : headerAssets) {
      // The planning model's temporary copy is preferred when it exists, so headers are measured
      // from the model's current state of the asset.
      AssetRef planningModelAssetRef = planningModel.getTempAssetRef(assetRef.getId());
      if (planningModelAssetRef != null) {
        assetRef = planningModelAssetRef; // Prefer the planning model's temporary version of the asset
      }
      
      String headerAssetType = assetRef.getAsset().getType();
      String headerSection = PaginateEngine.outputChannelId(assetRef.getAsset());
      // A header asset without an output channel has no section to attach to and contributes
      // nothing.
      if (headerSection == null) {
        continue;
      }
      Section section = PaginateEngine.section(headerSection);
      for (AssetElement elem : assetRef.getAsset().struct().getTargetChildSequenceIter()) {
        double width = elem.getWidthMm();
        double height = elem.getHeightMm();
        // The span is capped at columnCount+1, and that extra slot stands for full page width. For
        // example, with 4 columns an element whose computed span is 6 is stored under 5. A later
        // request for span 4 on a 4-column page then falls back to that template.
        int columnSpan = PaginationUtil.columnSpan(width, columnSep, columnWidth);
        columnSpan = Math.min(columnCount+1, columnSpan);
        // Elements with a span of zero or less are skipped. An element with the same type, section
        // and span as an earlier one replaces it in the store.
        if (columnSpan > 0) {
          logger.fine("Add header section:" + section + 
              " colSpan:" + columnSpan + 
              " w:" + width + 
              " h:" + height + 
              " id:" + assetRef.getId() + 
              " idx:" + elem.getIdx());
          Header header = PaginateEngine.createHeader(width, height, section, elem);
          addHeader(headerAssetType, section, columnSpan, header);
          headerAssetIDs.add(assetRef.getId());
        }
      }
    }

    logger.info(headerStore.debugInfo());
  }

  private void addHeader(String assetType, Section section, int colSpan, Header header) {
    headerStore.addHeader(assetType, section, colSpan, header);
  }

  /** Reads the header repetition config. */
  private void loadHeaderRepetitions() throws Exception {
    // The header-repetition element whose @section best matches the layout section wins. Any
    // attribute it omits keeps the current value, which is false.
    AXml headerRepetition = settings.prefElement.find("header-repetitions.header-repetition");
    headerRepetition = findElementForSection(headerRepetition);
    if (headerRepetition != null) {
      this.repeatHeaderOnNewColumn = headerRepetition.getBoolean("@each-column", this.repeatHeaderOnNewColumn);
      this.repeatHeaderOnNewPage = headerRepetition.getBoolean("@each-page", this.repeatHeaderOnNewPage);
      this.repeatHeaderOnNewLeftPage = headerRepetition.getBoolean("@each-left-page", this.repeatHeaderOnNewLeftPage);
    }
    logger.fine("Header repetition onNewColumn:" + this.repeatHeaderOnNewColumn +
        " onNewPage:" + this.repeatHeaderOnNewPage +
        " onNewLeftPage:" + this.repeatHeaderOnNewLeftPage);
  }

  /** Reads the ad spacing config. */
  private void loadSpacings() throws Exception {
    // Example: a section attribute "news.*" becomes "news." and then "news". A later spacing
    // element with the same stripped section overwrites the earlier values for all four
    // separations.
    for (AXml spacingElem = settings.prefElement.find("spacings.spacing"); spacingElem != null; spacingElem = spacingElem.findNext()) {
      // Remove a trailing "*" and then a trailing dot
      String section = settings.getRequired(spacingElem, "@section");
      if (section.endsWith("*")) {
        section = section.substring(0, section.length() - 1);
      }
      if (section.endsWith(".")) {
        section = section.substring(0, section.length() - 1);
      }
      adAdSep.put(section, spacingElem.getDouble("@ad-ad-mm", DFLT_AD_AD_SEP));
      adHeaderSep.put(section, spacingElem.getDouble("@ad-header-mm", DFLT_AD_HEADER_SEP));
      headerAdSep.put(section, spacingElem.getDouble("@header-ad-mm", DFLT_HEADER_AD_SEP));
      headerHeaderSep.put(section, spacingElem.getDouble("@header-header-mm", DFLT_HEADER_HEADER_SEP));
    }
  }

  private void loadSorters() throws Exception {
    // Section strings are stripped as in loadSpacings, and a later sorting for the same section
    // replaces the earlier list. The sort children are kept in configuration order.
    for (AXml sortingElem = settings.prefElement.find("sortings.sorting"); sortingElem != null; sortingElem = sortingElem.findNext()) {
      String section = settings.getRequired(sortingElem, "@section");
      if (section.endsWith("*")) {
        section = section.substring(0, section.length() - 1);
      }
      if (section.endsWith(".")) {
        section = section.substring(0, section.length() - 1);
      }
      
      List<AdComparator> cl = new ArrayList<AdComparator>();
      for (AXml sortElement = sortingElem.find("sort"); sortElement != null; sortElement = sortElement.findNext()) {
        // @descending defaults to false, so the sort is ascending. Only an ATTRIBUTE sort also
        // reads @slot, @source and @datatype.
        SortType type = settings.getEnumConst(sortElement, "@type", SortType.class);
        boolean isDescending = sortElement.getBoolean("@descending", false);
        switch(type) {
          case ATTRIBUTE:
            Slot slot = settings.getEnumConst(sortElement, "@slot", Slot.class);
            String source = settings.getRequired(sortElement, "@source");
            // Attribute values are compared as strings unless @datatype says otherwise.
            DataType dataType = settings.getEnumConst(sortElement, "@datatype", DataType.class, DataType.STRING);
            cl.add(new AttributeSorter(slot, source, dataType, isDescending));
            break;
          case AREA:
            cl.add(new SizeSorter(isDescending));
            break;
          case COLUMNSPAN:
            cl.add(new ColumnSpanSorter(isDescending));
            break;
        }
      }
      comparatorList.put(section, cl);      
    }
  }

  /** Configuration time sort types. */
  public enum SortType {
    ATTRIBUTE,
    AREA,
    COLUMNSPAN
  }

  /** Compares two ads using the given column geometry. */
  public interface AdComparator {
    /**
     * columnSep and columnWidth are passed in for sorters that need column geometry. Of the
     * sorters here, only ColumnSpanSorter uses them.
     */
    int compare(Ad ad1, Ad ad2, double columnSep, double columnWidth);
  }

  /** Configuration time attribute sort slots. */
  public enum Slot {
    ASSET,
    ELEMENT
  }

  /** Configuration time attribute data types. */
  private enum DataType {
    NUMBER,
    DATE,
    STRING
  }
  
  /**
   * Compares two asset elements.  Uses the given data to do that.
   */
  private class AttributeSorter implements AdComparator {
    /**
     * Reads the attribute path "source" from either the asset's XML or the element's XML,
     * depending on the slot. The value is trimmed and then ordered by ComparatorImpl, which also
     * applies the sort direction. isDescending is kept here only for toString.
     */
    private final Slot slot;
    private final String source;
    private final ComparatorImpl comparator;
    private final boolean isDescending;

    public AttributeSorter(Slot slot, String source, DataType dataType, boolean isDescending) {
      this.slot = slot;
      this.source = source;
      this.isDescending = isDescending;
      ComparatorImpl comparator = null;
      comparator = new ComparatorImpl(dataType, isDescending);
      this.comparator = comparator;
    }

    @Override
    public int compare(Ad ad1, Ad ad2, double columnSep, double columnWidth) {
      if (comparator == null) {
        return 0;
      }

      AssetElement o1 = PaginateEngine.getAssetElement(ad1);
      AssetElement o2 = PaginateEngine.getAssetElement(ad2);

      AXml xml1, xml2;
      switch (slot) {
        case ASSET:
          xml1 = o1.getAssetDTO().xml();
          xml2 = o2.getAssetDTO().xml();
          break;
        case ELEMENT:
          xml1 = o1.xml();
          xml2 = o2.xml();
          break;
          
        default: throw new RuntimeException("Unreachable");
      }

      // A missing attribute reads as an empty string, so ads without it are compared as holding an
      // empty value rather than failing.
      String v1 = xml1.get(source, "").trim();
      String v2 = xml2.get(source, "").trim();
      return comparator.compare(v1, v2);
    }

    public String toString() {
      return "AttributeSorter slot:" + slot + " source:" + source + " isDescending:" + isDescending;
    }
  }

  /**
   * Compares the area (width x height).
   */
  private class SizeSorter implements AdComparator {
    private final boolean isDescending;
    
    public SizeSorter(boolean isDescending) {
      this.isDescending = isDescending;
    }

    @Override
    public int compare(Ad ad1, Ad ad2, double columnSep, double columnWidth) {
      AssetElement o1 = PaginateEngine.getAssetElement(ad1);
      AssetElement o2 = PaginateEngine.getAssetElement(ad2);
      // Areas are in square millimetres. Example: 50x100 = 5000 against 40x120 = 4800 gives 1
      // ascending and -1 descending.
      double d1 = o1.getWidthMm() * o1.getHeightMm();
      double d2 = o2.getWidthMm() * o2.getHeightMm();
      return sortDirection(isDescending) * Double.compare(d1, d2);
    }
    
    public String toString() {
      return "SizeSorter isDescending:" + isDescending;
    }
  }

  /**
   * Compares the column span.
   */
  private class ColumnSpanSorter implements AdComparator {
    private final boolean isDescending;
    
    public ColumnSpanSorter(boolean isDescending) {
      this.isDescending = isDescending;
    }

    @Override
    public int compare(Ad ad1, Ad ad2, double columnSep, double columnWidth) {
      AssetElement e1 = PaginateEngine.getAssetElement(ad1);
      AssetElement e2 = PaginateEngine.getAssetElement(ad2);
      // Spans are computed from each ad's width with the caller's column geometry. Example: spans
      // 2 and 3 give -1 ascending and 1 descending, while equal spans give 0.
      int colSpan1 = PaginationUtil.columnSpan(e1.getWidthMm(), columnSep, columnWidth);
      int colSpan2 = PaginationUtil.columnSpan(e2.getWidthMm(), columnSep, columnWidth);
      return sortDirection(isDescending) * Double.compare(colSpan1, colSpan2);
    }

    public String toString() {
      return "ColumnSpanSorter isDescending:" + isDescending;
    }
  }


  /** Reads the options, currently the reordering option. */
  private void loadOptions() throws Exception {
    // Like the header repetitions, only the options element that best matches the layout section
    // is used. When none matches, or the attribute is absent, reordering stays NO.
    AXml optionElem = settings.prefElement.find("options.options");
    optionElem = findElementForSection(optionElem);
    if (optionElem != null) {
      allowReordering = settings.getEnumConst(optionElem, "@allow-reordering", Environment.AllowReordering.class, this.allowReordering);
    }
    logger.fine("Allow reordering: " + allowReordering);
  }

  private AXml findElementForSection(AXml firstChild) throws Exception {
    String bestMatchingSection = null;
    AXml bestChild = null;
    for (AXml child = firstChild; child != null; child = child.findNext()) {
      String section = settings.getRequired(child, "@section");
      // Remove "*" for easier comparison
      boolean isMatch;
      if (section.endsWith("*")) {
        section = section.substring(0, section.length() - 1);
        isMatch = layoutSection.startsWith(section);
      } else {
        isMatch = section.equals(layoutSection);
      }
      if (isMatch && (bestMatchingSection == null || section.length() > bestMatchingSection.length())) {
        bestMatchingSection = section;
        bestChild = child;
      }
    }
    return bestChild;
  }
  
  /**
   * Compares attribute values as numbers, dates or strings.
   */
  private class ComparatorImpl implements Comparator<String> {
    private final DataType dataType;
    private final int sortDirection;
    /**
     * String values use the default-locale Collator rather than plain char order.
     */
    private Collator collator;
    
    public ComparatorImpl(DataType dataType, boolean isDescending) {
      this.dataType = dataType;
      this.sortDirection = sortDirection(isDescending);
      this.collator = Collator.getInstance();
    }

    @Override
    public int compare(String o1, String o2) {
      int result = 0;
      switch (dataType) {
        case NUMBER: result = compareNumber(o1, o2); break;
        case DATE: result = compareDate(o1, o2); break;
        case STRING: result = collator.compare(o1, o2); break;
        default: throw new IllegalStateException("Unhandled datatype");
      }
      return sortDirection * result;
    }

    private int compareNumber(String o1, String o2) {
      // 0 is passed as the conversion's fallback value for each side.
      double x1 = TypeConversion.toDouble(o1, 0d);
      double x2 = TypeConversion.toDouble(o2, 0d);
      return Double.compare(x1, x2);
    }

    private int compareDate(String o1, String o2) {
      Date d1 = TypeConversion.toDate(o1);
      Date d2 = TypeConversion.toDate(o2);
      // If either value does not convert to a date, the pair is treated as equal.
      if(d1 == null || d2 == null) {
        return 0;
      } else {
        return d1.compareTo(d2);
      }
    }
  }
  
  /** Provide the direction for Collection.sort() sort */
  private int sortDirection(boolean isDescending) {
    // Multiplying a comparison result by -1 reverses it, which turns ascending order into
    // descending.
    return isDescending ? -1 : 1;
  }
  
  /** Stores the headers. */
  private class HeaderStore {
    /* <asset-type, <section, <column-span, header template> > > */
    private Map<String, Map<Section, Map<Integer, Header>>> map = new HashMap<String, Map<Section, Map<Integer, Header>>>();

    /** Adds the header template. */
    public void addHeader(String assetType, Section section, int colSpan, Header header) {
      // Intermediate maps are created on first use, so the first header for a type and section
      // builds both nested levels.
      Map<Section, Map<Integer, Header>> map2 = getOrCreateMap(assetType, map);
      Map<Integer, Header> map3 = getOrCreateMap(section, map2);
      map3.put(colSpan, header);
    }

    /** Returns a header template for the given arguments or null. */
    public Header getHeader(String assetType, Section section, int colSpan, int pageColCount) {
      Map<Section, Map<Integer, Header>> map2 = map.get(assetType);
      if (map2 == null) {
        return null;
      }
      Map<Integer, Header> map3 = map2.get(section);
      if (map3 == null) {
        return null;
      }

      Header header = map3.get(colSpan);
      // A span equal to the full page column count with no exact template falls back to the span+1
      // slot, which loadHeaders fills for headers wider than the page.
      if (header == null && colSpan == pageColCount) {
        // Use header for column span +1 for full page width
        header = map3.get(pageColCount +1);
      }
      return header;
    }

    /** Returns <code>true</code> if the given asset type has headers. */
    public boolean hasHeaders(String assetType) {
      // True as soon as any header was added for the type, whatever its section or span.
      return map.get(assetType) != null;
    }

    private <S, T, U> Map<T, U> getOrCreateMap(S s, Map<S, Map<T, U>> m) {
      Map<T, U> m2 = m.get(s);
      if (m2 == null) {
        m2 = new HashMap<T, U>();
        m.put(s, m2);
      }
      return m2;
    }

    /** Return debug info about the headers. */
    public String debugInfo() {
      StringBuilder sb = new StringBuilder();
      sb.append("Headers\n");
      for (Map.Entry<String, Map<Section, Map<Integer, Header>>> entry : this.map.entrySet()) {
        sb.append("Asset type '" + entry.getKey() + "'\n");
        for (Map.Entry<Section, Map<Integer, Header>> entry2 : entry.getValue().entrySet()) {
          sb.append("Section '" + entry2.getKey() + "': " + entry2.getValue().keySet() + "\n");
        }
      }
      return sb.toString();
    }
  }

  private Set<AssetRef> getOrLoadHeaderAssets() throws Exception {
    // The cache is keyed by planning model with weak keys, so an entry lasts only while the model
    // is otherwise reachable. For the same model it is never refreshed, so header assets created
    // later are not seen by new instances.
    Set<AssetRef> headerAssets = headerAssetCache.get(planningModel);
    if (headerAssets == null) {
      // The progress message appears only when the query actually runs, which is on a cache miss.
      action.progressMessage(planningModel.getApplicationSession().getLocalizedString("planning-pagination-progress-load-headers"));
      List<AssetRef> headerAssetList = QueryAssetsAction.executeQuery(action, createAssetQuery());
      headerAssets = new HashSet<AssetRef>();
      // Copying into a set drops duplicate references that the query may return.
      for (AssetRef assetRef : headerAssetList) {
        headerAssets.add(assetRef);
      }
      headerAssetCache.put(planningModel, headerAssets);
    }
    return headerAssets;
  }

  /** Creates an asset query which retrieves all assets which can be used as headers. */
  private XMLAssetQuery createAssetQuery() {
    XMLAssetQuery query = new XMLAssetQuery();
    
    // The row limit is effectively lifted so that every matching header asset is returned.
    query.setRowLimit(Integer.MAX_VALUE);
    // The pattern is the layout section followed by "*", so headers of the layout section and of
    // sections whose names extend it are found. The asset-flag condition then keeps only assets
    // flagged as section headers.
    query.addCondition("evtator:output-channel", "LIKE", layoutSection + "*");
    query.addCondition("evtator:asset-flag", "is-section-header");
    
    return query;
  }
}
