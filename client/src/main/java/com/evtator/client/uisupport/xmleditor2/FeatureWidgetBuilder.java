/*
 * Turns one query-mode feature widget description from the XML editor markup into a concrete
 * editor widget tree. createReplaceWidgetXml resolves the feature key, either from the descriptor
 * itself or by reading a model slot. createWidgetFromKey then loads the feature from the session's
 * cached tables, fills a FeatureParams record and picks one of the create*Widget builders by the
 * feature's value type and the requested widget type. Along the way it adds or updates the
 * per-feature condition node under the parent widget's first source node, setting its id,
 * altresults and refid attributes. The static refid counter is shared by all builders. Each
 * builder copies attributes from an optional "xe:<type>-params" child, binds the widget to the
 * condition's @value and can wrap it with a delete button in a marked group.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.data.CachedTables;
import com.evtator.model.corpus.generated.FeatureBase.FeatureValueType;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create one instance per feature widget description and call createReplaceWidgetXml to get its
 * expansion; the instance keeps no other state between calls.
 */
public final class FeatureWidgetBuilder {

  private static final Logger logger = Logger.getLogger(FeatureWidgetBuilder.class.getName());

  public static final String FEATURE_KEY_ATTR = "feature-key";

  /**
   * Both markers are set to true: the first on every generated widget, the second on the group
   * that wraps a widget and its delete button. They are package-visible so other editor classes
   * can read them.
   */
  static final String ATTR_IS_FEATURE_WIDGET    = "_is_feature_widget_";
  static final String ATTR_IS_FEATURE_CONTAINER = "_is_feature_container_";

  /**
   * The one feature key that skips value-type dispatch and becomes a map widget; needAltResults
   * also checks it for numeric value types.
   */
  private static final String GEO_SEARCH_FEATURE = "evtator:function.radius-geo-coord";

  private final XMLEditor  xmlEditor;
  private final AXml       widgetXml;
  /**
   * Its model supplies the source nodes under which condition nodes are found or created.
   */
  private final XMLWidget  parentWidget;

  /**
   * Must be called with a descriptor whose mode is "query". The mode attribute defaults to "edit",
   * so a descriptor without it is rejected too, and a mode name that matches no Mode constant
   * makes valueOf throw before the check below.
   */
  public FeatureWidgetBuilder(AXml widgetXml, XMLWidget parentWidget) {
    this.xmlEditor = parentWidget.getXmlEditor();
    this.widgetXml = widgetXml;
    this.parentWidget = parentWidget;

    XMLWidget.Mode mode = XMLWidget.Mode.valueOf(widgetXml.getAttr("mode", "edit").toUpperCase());
    if (mode != XMLWidget.Mode.QUERY) {
      throw new IllegalArgumentException("Only 'query' mode is currently supported for the feature widget");
    }
  }

  /**
   * Returns the expanded widget tree, or null when no feature key can be resolved or the feature
   * is missing from the cached tables. Callers must handle null.
   */
  public AXml createReplaceWidgetXml() {
    String featureKey = widgetXml.getAttr(FEATURE_KEY_ATTR);
    String featureKeySource = widgetXml.get("@feature-key-source");
    // The explicit attribute wins. The source path is parsed into key and slot and only read when
    // no attribute is given. If the value it points to converts to null, the next check returns
    // null.
    if (featureKey == null && featureKeySource != null) {
      WidgetModel.SourceKeyAndSlot sks = WidgetModel.getSourceKeyAndSlot(featureKeySource, null, null);
      featureKey = TypeConversion.toString(WidgetModel.getObject(xmlEditor, sks, null));
    }
    if (featureKey == null) {
      return null;
    }
    AXml replaceXml = createWidgetFromKey(featureKey);

    // Checking the level first means the descriptor is cloned and pretty-printed only when FINER
    // logging is enabled.
    if (logger.isLoggable(Level.FINER)) {
      String separator = "----------------------------------------------------------------------------------";
      logger.finer("feature widgetXml:\n" + widgetXml.cloneMutableFlat());
      if (replaceXml != null) {
        logger.finer("replaced by:\n" + replaceXml.toStringPretty() + "\n" + separator);
      } else {
        logger.finer("replaced by: null\n" + separator);
      }
    }

    return replaceXml;
  }

  /**
   * Shared by every builder and never reset. It supplies the ref ids that tie a condition node to
   * its entry in the altresults data.
   */
  static private long nextRefId = 1;

  /**
   * Collects all settings into FeatureParams, prepares the condition node, then dispatches to a
   * widget builder. It returns null only when the feature is unknown; an unsupported value type
   * yields a placeholder label instead.
   */
  private AXml createWidgetFromKey(String featureKey) {

    FeatureParams p = new FeatureParams();
    p.featureKey = featureKey;
    // Labels are added by default; a builder only fills in the feature name when the widget has no
    // label of its own.
    p.addLabels = widgetXml.getAttrBoolean("add-label", true);

    CachedTables cTables = AbstractApplication.getInstance().getSession().getCachedTables();
    Feature feature = cTables.getEntry(Feature.newPk(featureKey));
    if (feature == null) {
      logger.warning("feature not defined in the cached tables: " + featureKey);
      return null;
    }

    Locale[] schemaLocales = QSchemaDef.SCHEMA_DEF.getLocales();
    // Picks the schema locale closest to the editor's locale and falls back to the schema default,
    // so the display name always comes from a locale the schema defines.
    Locale locale = MiscUtilities.getBestMatchingLocale(xmlEditor.getLocale(), schemaLocales, QSchemaDef.SCHEMA_DEF.getDefaultLocale());
    p.featureName = feature.getDisplayName(locale);
    p.widgetType = widgetXml.get("@widget-type");
    p.valueType = feature.getValueType();
    // A feature with a value source is shown as an enumeration unless it is already enumeration or
    // hierarchical. For example, a STRING feature with a value source gets a popup menu instead of
    // a query field.
    if (feature.getValueSource() != null && 
        p.valueType != FeatureValueType.ENUMERATION && p.valueType != FeatureValueType.HIERARCHICAL) {
      p.valueType = FeatureValueType.ENUMERATION;
    }
    p.showCounts = widgetXml.getBoolean("@show-counts", true);
    p.hideZeroCountOptions = widgetXml.getBoolean("@hide-zero-count-options", true);

    // Defaults to condition nodes identified by @name, as in condition[name='<featureKey>'].
    String sourceNodeName = widgetXml.get("@source-prefix", "condition");
    String sourceIdAttr   = widgetXml.get("@source-id-attr", "name");

    // Only the first source node is used; with none, no condition node is touched and
    // p.conditionNode stays null.
    AXml sourceXmls[] = parentWidget.model.getRefPathSourceXmls();
    AXml conditionNode = (sourceXmls != null && sourceXmls.length > 0) ? sourceXmls[0] : null;

    // direct mode: the first source node already is the condition node
    boolean directMode = conditionNode != null && conditionNode.getNodeName().equals(sourceNodeName);
    if (directMode) {
      // With an empty key, every source path built later is relative to the condition node itself,
      // for example just "@value".
      p.sourceNodeKey = "";
    } else {
      // in this mode we create condition nodes (condition[@name = featureKey]) on demand
      p.sourceNodeKey = sourceNodeName + "[" + sourceIdAttr + "='" + featureKey + "']";
    }

    if (conditionNode != null) {
      if (!directMode) {
        // From here on conditionNode refers to the per-feature node addressed by the key below the
        // first source node, so the following attributes land on that node and not on the parent.
        conditionNode = conditionNode.create(p.sourceNodeKey);
      }
      // Written in direct mode as well, so the condition always carries the feature key in its id
      // attribute.
      conditionNode.setAttr(sourceIdAttr, featureKey);
      // altresults on conditions is needed in case an alternative that has results is chosen
      // it is always set if an explicit value list is defined, otherwise only where the widget needs it
      conditionNode.setAttr("altresults", feature.getValueListResourceKey() != null || needAltResults(p));
      // Kept so createHierarchicalWidget can set @op and @sepchar for a treeselector.
      p.conditionNode = conditionNode;
    }

    // The counter is read here in every case. Trace with the counter at 5 and a condition node
    // without refid: 5 is taken here, then 6 is assigned and stored as @refid, and the counter
    // ends at 7. Without a condition node the id stays 5 and appears only in the source path
    // below.
    long refId = nextRefId++;
    if (conditionNode != null) {
      // to synchronize the @altresult from altresults nodes we need ref ids on each of the condition nodes
      if (conditionNode.getAttrObject("refid") != null) {
        // An existing refid is reused, so rebuilding the widget for the same condition keeps
        // pointing at the same altresults entry. A non-numeric value falls back to 0.
        refId = conditionNode.getAttrLong("refid", 0);
      } else {
        refId = nextRefId++;
        conditionNode.setAttr("refid", refId);
      }
    }
    // With refId 6 this yields "$altresults.altresults[refid='6'].altresult". The option
    // generators and the map widget read from it.
    p.altResultSource = "$altresults.altresults[refid='" + refId + "'].altresult";

    // Builders mutate and return this clone, so the descriptor itself stays unchanged apart from
    // the condition node edits above. The behaviour child elements listed below are deep-copied
    // onto it explicitly.
    AXml replaceWidgetXml = widgetXml.cloneMutableFlat();
    replaceWidgetXml.setAttr(ATTR_IS_FEATURE_WIDGET, true);

    copyChildElements("xe:change", widgetXml, replaceWidgetXml);
    copyChildElements("xe:delete", widgetXml, replaceWidgetXml);
    copyChildElements("xe:listen-to", widgetXml, replaceWidgetXml);
    copyChildElements("xe:validate", widgetXml, replaceWidgetXml);
    copyChildElements("xe:visible-filters", widgetXml, replaceWidgetXml);
    copyChildElements("xe:readonly-filters", widgetXml, replaceWidgetXml);

    // The geo feature is decided by key before the value type is looked at, and it returns without
    // the switch below.
    if (featureKey.equals(GEO_SEARCH_FEATURE)) {
      replaceWidgetXml = createMapWidget(p, replaceWidgetXml);
      return replaceWidgetXml;
    }

    FeatureValueType valueType = p.valueType;
    // A queryfilter treats hierarchical and asset features like enumerations, so they get a flat
    // option list instead of a tree or text field.
    if ((valueType == FeatureValueType.HIERARCHICAL || valueType == FeatureValueType.ASSET) && "queryfilter".equals(p.widgetType)) {
      valueType = FeatureValueType.ENUMERATION; // make no difference in queryfilter widget for these types!
    }

    switch (valueType) {
      // The feature has no value, so a checkbox still binds the condition's @value to 1 or 0, but
      // the widget is hidden.
      case NOVALUE:
        replaceWidgetXml = createCheckboxWidget(p, replaceWidgetXml);
        replaceWidgetXml.setAttr("visible", "false");
        break;
      case BOOLEAN:
        replaceWidgetXml = createCheckboxWidget(p, replaceWidgetXml);
        break;
      case HIERARCHICAL:
        replaceWidgetXml = createHierarchicalWidget(p, replaceWidgetXml);
        break;
      case ENUMERATION:
        replaceWidgetXml = createEnumerationWidget(p, replaceWidgetXml, feature.getValueListResourceKey());
        break;
      // Asset features with a value list get an enumeration widget. Otherwise @widget-type chooses
      // the widget, and a missing or unrecognised type falls back to the auto-completion field.
      case ASSET_KEY_REF:
      case ASSET:
        String valueListResourceKey = feature.getValueListResourceKey();
        if(valueListResourceKey != null) {
          replaceWidgetXml = createEnumerationWidget(p, replaceWidgetXml, valueListResourceKey);
        } else if ("editfield".equals(p.widgetType)) {
          replaceWidgetXml = createEditFieldWidget(p, replaceWidgetXml);
        } else if ("suggestbox".equals(p.widgetType)) {
          replaceWidgetXml = createSuggestBoxWidget(p, replaceWidgetXml);
        } else if ("queryfield".equals(p.widgetType)) {
          replaceWidgetXml = createQueryFieldWidget(p, replaceWidgetXml);
        } else {
          replaceWidgetXml = createAutoCompletionFieldWidget(p, replaceWidgetXml);
        }
        break;
      case INTEGER:
      case INTEGER_PAIR:
      case DOUBLE:
      case DOUBLE_PAIR:
      case ASSET_KEY:
      case STRING:
        // The local declared in the asset case is still in scope here, because both sit in the
        // same switch block; it is assigned again since that earlier assignment does not carry
        // over to this case.
        valueListResourceKey = feature.getValueListResourceKey();
        if (valueListResourceKey != null) {
          // if there is an explicit, enumerated set of values use an enumeration widget with these values
          replaceWidgetXml = createEnumerationWidget(p, replaceWidgetXml, valueListResourceKey);
        } else if ("editfield".equals(p.widgetType)) {
          replaceWidgetXml = createEditFieldWidget(p, replaceWidgetXml);
        } else if ("suggestbox".equals(p.widgetType)) {
          replaceWidgetXml = createSuggestBoxWidget(p, replaceWidgetXml);
        } else {
          // A missing or unrecognised widget type gives a query field for numeric and string
          // features.
          replaceWidgetXml = createQueryFieldWidget(p, replaceWidgetXml);
        }
        break;
      case TIMESTAMP:
      case TIMESTAMP_PAIR:
        // Timestamps get the edit-date widget in search mode, not the typed date widget used for
        // the cases below.
        replaceWidgetXml = createEditDateWidget(p, replaceWidgetXml);
        break;
      case DATE:
      case DATE_PAIR:
      case TIME: 
      case TIME_PAIR:
      case YEAR: 
      case YEAR_PAIR:
      case MONTH: 
      case MONTH_PAIR:
      case DAY: 
      case DAY_PAIR:
      case YEAR_MONTH: 
      case YEAR_MONTH_PAIR:
      case MONTH_DAY: 
      case MONTH_DAY_PAIR:
        // The possibly remapped valueType is passed so createDateWidget can choose the date "type"
        // attribute. Single and pair variants map to the same type.
        replaceWidgetXml = createDateWidget(p, valueType, replaceWidgetXml);
        break;
      default:
        // The descriptor is turned into a label that shows the unsupported type instead of
        // throwing, so the rest of the form still renders.
        logger.warning("Unsupported value type: " + p.valueType);
        replaceWidgetXml.setNodeName("xe:label");
        replaceWidgetXml.setAttr("source", null);
        replaceWidgetXml.setAttr("value", "not implemented: " + p.valueType);
        break;
    }
    return replaceWidgetXml;
  }

  private boolean needAltResults(FeatureParams p) {
    FeatureValueType valueType = p.valueType;
    if (valueType == FeatureValueType.HIERARCHICAL && "queryfilter".equals(p.widgetType)) {
      valueType = FeatureValueType.ENUMERATION; // make no difference in queryfilter widget for these types!
    }

    switch (valueType) {
      case HIERARCHICAL:
        return true;
      case ENUMERATION:
        return true;
      case ASSET_KEY_REF:
      case ASSET:
        // Asset features need alternative results only for option-based widgets; the default
        // auto-completion field generates its own options by expression.
        if ("queryfilter".equals(p.widgetType) || "suggestbox".equals(p.widgetType)) {
          return true;
        }
        break;
      case INTEGER:
      case INTEGER_PAIR:
      case DOUBLE:
      case DOUBLE_PAIR:
        // There is no break after this check. Numeric types other than the geo feature fall
        // through to the suggestbox check below, so a DOUBLE feature with widget type "suggestbox"
        // also returns true.
        if (GEO_SEARCH_FEATURE.equals(p.featureKey)) {
          return true;
        }
      case ASSET_KEY:
      case STRING:
        if ("suggestbox".equals(p.widgetType)) {
          return true;
        }
        break;
    }
    // Boolean, no-value and date/time types, and asset types with other widget types, end up here
    // with false.
    return false;
  }

  /**
   * Each element that findAll returns for the name is deep-copied and appended to target in the
   * order found, so repeated elements such as several xe:change nodes are all kept.
   */
  private void copyChildElements(String elementName, AXml source, AXml target) {
    for (AXml element : source.findAll(elementName)) {
      target.appendChild(element.cloneMutableDeep());
    }
  }

  /**
   * Mutable record filled by createWidgetFromKey and read by the builders. sourceNodeKey is the
   * prefix for every source path ("" or "condition[...]"), altResultSource is the altresults path,
   * and conditionNode is null when there is no source node. The enumeration and hierarchical
   * builders overwrite widgetType when they apply their defaults.
   */
  private static final class FeatureParams {
    String        featureKey;
    String        featureName;
    boolean       addLabels;
    FeatureValueType valueType;
    boolean       showCounts;
    boolean       hideZeroCountOptions;
    String        widgetType;
    String        sourceNodeKey;
    String        altResultSource;
    AXml          conditionNode;
  }

  private AXml createCheckboxWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:checkbox");

    replaceWidgetXml.setAttr("checked-value", 1);
    replaceWidgetXml.setAttr("unchecked-value", 0);
    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");

    AXml widgetParamsNd = widgetXml.find("xe:checkbox-params");
    if (widgetParamsNd != null) {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    // The feature name becomes the label only when neither the descriptor nor the params gave one.
    if (p.addLabels && replaceWidgetXml.getAttrObject("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    return replaceWidgetXml;
  }

  private AXml createEditDateWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:editdate");
    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");
    // Set before the params are applied, so xe:editdate-params may still override mode and source.
    replaceWidgetXml.setAttr("mode", "search");

    AXml widgetParamsNd = widgetXml.find("xe:editdate-params");
    if (widgetParamsNd != null) {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    if (p.addLabels && replaceWidgetXml.getAttrObject("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");

      // Each of the four actions sets one condition attribute (@op, @op2, @value, @value2) to
      // "=null" when the delete button fires.
      AXml changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@op").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@op2").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@value").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@value2").setAttr("value", "=null");

      // The group holds the widget first and the button second, and is marked as a feature
      // container; the group, not the widget, is returned.
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Maps each date-like value type to the "type" string of an xe:date widget. Any other type
   * returns null before the widget tree is touched.
   */
  private AXml createDateWidget(FeatureParams p, FeatureValueType valueType, AXml replaceWidgetXml) {

    String type;
    switch (valueType) {
      case TIMESTAMP: 
      case TIMESTAMP_PAIR:
        type = "date-time";
        break;
      case DATE:
      case DATE_PAIR:
        type = "date";
        break;
      case TIME: 
      case TIME_PAIR: 
        type = "time";
        break;
      case YEAR: 
      case YEAR_PAIR: 
        type = "year";
        break;
      case MONTH: 
      case MONTH_PAIR:
        type = "month";
        break;
      case DAY: 
      case DAY_PAIR: 
        type = "day";
        break;
      case YEAR_MONTH: 
      case YEAR_MONTH_PAIR:
        type = "year-month";
        break;
      case MONTH_DAY:
      case MONTH_DAY_PAIR:
        type = "month-day";
        break;
      default:
        return null;
    }

    // Type and source are set before the params are copied, so xe:date-params can override both.
    replaceWidgetXml.setNodeName("xe:date");
    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");
    replaceWidgetXml.setAttr("type", type);

    AXml widgetParamsNd = widgetXml.find("xe:date-params");
    if (widgetParamsNd != null) {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    if (p.addLabels && replaceWidgetXml.getAttrObject("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");

      AXml changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@op").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@op2").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@value").setAttr("value", "=null");

      changeNd = deleteButtonXml.create("xe:change<*>");
      changeNd.setAttr("dest", p.sourceNodeKey + "@value2").setAttr("value", "=null");

      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Builds an option-list widget. A null widget type becomes "popupmenu"; only popupmenu, popup,
   * checkboxes, queryfilter and auto-completion-field pass, and any other value throws
   * IllegalArgumentException.
   */
  private AXml createEnumerationWidget(FeatureParams p, AXml replaceWidgetXml, String valueListResourceKey) {
    if (p.widgetType == null) {
      p.widgetType = "popupmenu";
    }
    if (!"popupmenu".equals(p.widgetType) && !"popup".equals(p.widgetType) && !"checkboxes".equals(p.widgetType) && !"queryfilter".equals(p.widgetType) && !"auto-completion-field".equals(p.widgetType)) {
      throw new IllegalArgumentException("widget type '" + p.widgetType + "' is not supported for enumeration feature values");
    }

    // The params node name follows the widget type, for example "xe:queryfilter-params". A missing
    // node is replaced by an empty element so the lookups below just return their defaults.
    AXml widgetParamsNd = widgetXml.find("xe:" + p.widgetType + "-params");

    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    // True only for popup-style menus backed by a value list. Such options take label and value
    // from @display_value and @value, and the generator gets the value list key. A queryfilter
    // with a value list still uses the corpus keys.
    boolean isDynamicValListMenu = valueListResourceKey != null 
        && ("popupmenu".equals(p.widgetType) || "popup".equals(p.widgetType) || "popupmenutree".equals(p.widgetType));

    AXml optionsXml;
    AXml existingOptionsXml = widgetParamsNd.find("xe:options");
    // A configured xe:options is used as given: no default attributes or generator are added to
    // it, though filters and sort elements are still appended below.
    if (existingOptionsXml != null) {
      // use a copy of the configured options node
      optionsXml = existingOptionsXml.cloneMutableDeep();
      replaceWidgetXml.appendChild(optionsXml);
    } else {
      optionsXml = replaceWidgetXml.create("xe:options");

      // Note: if the feature value list resource key is set we need to define display and value from other
      // attributes instead of those defined via the corpus
      String labelKey = widgetParamsNd.getAttr("label-key", "@corpus:label");
      optionsXml.setAttr("label-key", isDynamicValListMenu ? "@display_value" : labelKey);
      optionsXml.setAttr("value-key", isDynamicValListMenu ? "@value"         : "@corpus:value");
      optionsXml.setAttr("show-counts", p.showCounts);
      optionsXml.setAttr("null-entry", true);
      String nullLabel = widgetParamsNd.getAttr("null-label");
      optionsXml.setAttr("null-label", nullLabel);
      // A queryfilter with no configured null label shows the editor's localized "all" text for
      // the empty choice.
      if (nullLabel == null && "queryfilter".equals(p.widgetType)) {
        optionsXml.setAttr("null-label", xmlEditor.getLocalizedString("all"));
      }

      AXml generatorXml = optionsXml.create("xe:generator");
      generatorXml.setAttr("name", "altresults");
      generatorXml.setAttr("source", p.altResultSource);
      // Only popup-style menus hand the value list key to the generator; other widget types rely
      // on the altresults source alone.
      if (isDynamicValListMenu) {
        generatorXml.setAttr("value_list_resource_key", valueListResourceKey);
      }
      generatorXml.setAttr("hide-zero-count-options", p.hideZeroCountOptions);
      generatorXml.setAttr("null-entry", true);
      if ("queryfilter".equals(p.widgetType)) {
        generatorXml.setAttr("is-used-for-filter", true);
      }
    }

    // A single xe:option-filters element from the descriptor is copied under the options and
    // renamed to xe:filters. Each xe:sort element is copied as it is.
    AXml optionFiltersNd = widgetXml.find("xe:option-filters");
    if (optionFiltersNd != null) {
      AXml filtersNd = optionFiltersNd.cloneMutableDeep();
      filtersNd.setNodeName("xe:filters");
      optionsXml.appendChild(filtersNd);
    }

    for (AXml sortNd : widgetXml.findAll("xe:sort")) {
      optionsXml.appendChild(sortNd.cloneMutableDeep());
    }

    if (p.addLabels && replaceWidgetXml.getAttr("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    // Set after the params are copied, so unlike in the checkbox, params cannot redirect this
    // widget's source.
    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");
    if ("popupmenu".equals(p.widgetType) || "popup".equals(p.widgetType)) {
      replaceWidgetXml.setNodeName("xe:popupmenu");
    } else if ("auto-completion-field".equals(p.widgetType)) {
      replaceWidgetXml.setNodeName("xe:auto-completion-field");
    }  else if ("queryfilter".equals(p.widgetType)) {
      replaceWidgetXml.setNodeName("xe:queryfilter");
      // The title comes from the params, otherwise from the feature name unless add-title is
      // false, in which case a null title is set.
      String title = widgetParamsNd.getAttr("title");
      if (title == null && XMLEditor.getBooleanAttr(widgetParamsNd, "add-title", true)) {
        // use the feature name as default title
        title = p.featureName;
      }
      replaceWidgetXml.setAttr("title", title);
    } else {
      // The placeholder label is returned at once, so it is never wrapped with a delete button.
      replaceWidgetXml.setNodeName("xe:label");
      replaceWidgetXml.setAttr("source", null);
      replaceWidgetXml.setAttr("value", "not implemented: " + p.widgetType);
      return replaceWidgetXml;
    }

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      // This button is bound to the condition's @value only, unlike the date builders, which clear
      // op, op2, value and value2.
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Builds a tree widget. A null or "popup" widget type becomes "popupmenutree"; anything other
   * than popupmenutree or treeselector throws.
   */
  private AXml createHierarchicalWidget(FeatureParams p, AXml replaceWidgetXml) {
    if (p.widgetType == null || "popup".equals(p.widgetType)) {
      p.widgetType  = "popupmenutree";
    }
    if (!"popupmenutree".equals(p.widgetType) && !"treeselector".equals(p.widgetType)) {
      throw new IllegalArgumentException("widget type '" + p.widgetType + "' is not supported for hierarchical feature values");
    }

    AXml widgetParamsNd = widgetXml.find("xe:" + p.widgetType + "-params");
    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    AXml optionsXml;
    AXml existingOptionsXml = widgetParamsNd.find("xe:treeoptions");
    if (existingOptionsXml != null) {
      // use a copy of the configured options node
      optionsXml = existingOptionsXml.cloneMutableDeep();
      replaceWidgetXml.appendChild(optionsXml);
    } else {
      optionsXml = replaceWidgetXml.create("xe:treeoptions");

      String labelKey = widgetParamsNd.getAttr("label-key", "@corpus:label");
      optionsXml.setAttr("label-key", labelKey);
      optionsXml.setAttr("value-key", "@corpus:value");
      optionsXml.setAttr("show-counts", p.showCounts);
      // A treeselector gets no null entry in its options or generator. Zero-count options are
      // never hidden here, whatever @hide-zero-count-options says.
      optionsXml.setAttr("null-entry", !"treeselector".equals(p.widgetType));
      optionsXml.setAttr("add-joker", widgetParamsNd.getAttrBoolean("add-joker", false));

      AXml generatorXml = optionsXml.create("xe:generator");
      generatorXml.setAttr("name", "altresults");
      generatorXml.setAttr("source", p.altResultSource);
      generatorXml.setAttr("hide-zero-count-options", false);
      generatorXml.setAttr("null-entry", !"treeselector".equals(p.widgetType));
    }

    AXml optionFiltersNd = widgetXml.find("xe:option-filters");
    if(optionFiltersNd != null) {
      AXml filtersNd = optionFiltersNd.cloneMutableDeep();
      filtersNd.setNodeName("xe:filters");
      optionsXml.appendChild(filtersNd);
    }

    for (AXml sortNd : widgetXml.findAll("xe:sort")) {
      optionsXml.appendChild(sortNd.cloneMutableDeep());
    }

    if (p.addLabels && replaceWidgetXml.getAttrObject("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");

    // Only a treeselector changes the condition's operator, and only when a condition node exists.
    // query-mode "or" (the default) gives IN, "and" gives ALL, any other value gives "=". The
    // separator is set to a comma.
    if ("treeselector".equals(p.widgetType)) {
      if (p.conditionNode != null) {
        String queryMode = widgetXml.getAttr("query-mode", "or");
        if ("or".equals(queryMode)) {
          p.conditionNode.setAttr("op", "IN");
        } else if ("and".equals(queryMode)) {
          p.conditionNode.setAttr("op", "ALL");
        } else {
          p.conditionNode.setAttr("op", "=");
        }
        p.conditionNode.setAttr("sepchar", ",");
      }
    }
    // The element name is the widget type itself, for example xe:treeselector or xe:popupmenutree.
    replaceWidgetXml.setNodeName("xe:" + p.widgetType);

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  private AXml createEditFieldWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:editfield");

    AXml widgetParamsNd = widgetXml.find("xe:editfield-params");
    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    // A data type is derived only when the params give none. Integer types and ASSET give INTEGER,
    // doubles give NUMBER, and asset keys give STRING. STRING features get no data-type attribute
    // at all.
    if (widgetParamsNd.getAttrObject("data-type") == null) {
      if (p.valueType == FeatureValueType.INTEGER || p.valueType == FeatureValueType.INTEGER_PAIR || p.valueType == FeatureValueType.ASSET) {
        replaceWidgetXml.setAttr("data-type", "INTEGER");
      } else if (p.valueType == FeatureValueType.DOUBLE || p.valueType == FeatureValueType.DOUBLE_PAIR) {
        replaceWidgetXml.setAttr("data-type", "NUMBER");
      } else if (p.valueType == FeatureValueType.ASSET_KEY || p.valueType == FeatureValueType.ASSET_KEY_REF) {
        replaceWidgetXml.setAttr("data-type", "STRING");
      }
    }

    if (p.addLabels && replaceWidgetXml.getAttr("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Same data-type defaults as the edit field. It adds a title, which defaults off here: the
   * feature name is used only if add-title is true in the params.
   */
  private AXml createQueryFieldWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:queryfield");

    AXml widgetParamsNd = widgetXml.find("xe:queryfield-params");
    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    if (widgetParamsNd.getAttrObject("data-type") == null) {
      if (p.valueType == FeatureValueType.INTEGER || p.valueType == FeatureValueType.INTEGER_PAIR || p.valueType == FeatureValueType.ASSET) {
        replaceWidgetXml.setAttr("data-type", "INTEGER");
      } else if (p.valueType == FeatureValueType.DOUBLE || p.valueType == FeatureValueType.DOUBLE_PAIR) {
        replaceWidgetXml.setAttr("data-type", "NUMBER");
      } else if (p.valueType == FeatureValueType.ASSET_KEY || p.valueType == FeatureValueType.ASSET_KEY_REF) {
        replaceWidgetXml.setAttr("data-type", "STRING");
      }
    }

    if (p.addLabels && replaceWidgetXml.getAttr("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");
    String title = widgetParamsNd.getAttr("title");
    if (title == null && XMLEditor.getBooleanAttr(widgetParamsNd, "add-title", false)) {
      // use the feature name as default title
      title = p.featureName;
    }
    replaceWidgetXml.setAttr("title", title);

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * These fixed defaults come before the params are copied, so xe:auto-completion-field-params can
   * override width, max-items, sort and the other settings.
   */
  private AXml createAutoCompletionFieldWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:auto-completion-field");
    replaceWidgetXml.setAttr("internal-search", false);

    replaceWidgetXml.setAttr("search-value-source", "$temp@search");
    replaceWidgetXml.setAttr("lookup-expression", "=:cs:get-asset(condition/@value)");
    replaceWidgetXml.setAttr("width", 250);
    replaceWidgetXml.setAttr("max-items", 100);
    replaceWidgetXml.setAttr("sort", "ascending");

    AXml widgetParamsNd = widgetXml.find("xe:auto-completion-field-params");
    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    AXml optionsXml;
    AXml existingOptionsXml = widgetParamsNd.find("xe:options");
    if (existingOptionsXml != null) {
      // use a copy of the configured options node
      optionsXml = existingOptionsXml.cloneMutableDeep();
      replaceWidgetXml.appendChild(optionsXml);
    } else {
      optionsXml = replaceWidgetXml.create("xe:options");
      optionsXml.setAttr("label-key", "@name");
      optionsXml.setAttr("value-key", "@id");

      // Unless options are configured, the generated options list assets whose name contains the
      // typed search text, and only once that text is longer than two characters. For example "ab"
      // gives no options, while "abc" matches any name containing "abc".
      AXml generatorXml = optionsXml.create("xe:generator");
      replaceWidgetXml.setAttr("search-value-source", "$temp@search");
      generatorXml.setAttr("expression", "=:if ($temp/temp/@search and string-length($temp/temp/@search) > 2) then cs:asset()[@evtator:asset.name like concat('*', $temp/temp/@search, '*')] else ()");
      if ("queryfilter".equals(p.widgetType)) {
        generatorXml.setAttr("is-used-for-filter", true);
      }
    }
    // Set after both branches, so a configured options node also gets a null entry. The "-" null
    // label is added only when neither css-key nor expression-id is set on the widget.
    optionsXml.setAttr("null-entry", true);
    // only add null label if no css style class or custom expression is defined
    if (replaceWidgetXml.getAttr("css-key") == null && (replaceWidgetXml.getAttr("expression-id") == null)) {
      optionsXml.setAttr("null-label", "-");
    }

    AXml optionFiltersNd = widgetXml.find("xe:option-filters");
    if(optionFiltersNd != null) {
      AXml filtersNd = optionFiltersNd.cloneMutableDeep();
      filtersNd.setNodeName("xe:filters");
      optionsXml.appendChild(filtersNd);
    }

    for (AXml sortNd : widgetXml.findAll("xe:sort")) {
      optionsXml.appendChild(sortNd.cloneMutableDeep());
    }

    if (p.addLabels && replaceWidgetXml.getAttr("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Option-based text entry. Its generator reads the altresults source but, unlike the enumeration
   * one, sets no null entry and no filter flag.
   */
  private AXml createSuggestBoxWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:suggestbox");

    AXml widgetParamsNd = widgetXml.find("xe:suggestbox-params");
    if (widgetParamsNd == null) {
      widgetParamsNd = AXml.createElement("dummy");
    } else {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }
    }

    // use some default settings if not set yet in use markup
    if (widgetParamsNd.getAttrObject("data-type") == null) {
      if (p.valueType == FeatureValueType.INTEGER || p.valueType == FeatureValueType.INTEGER_PAIR || p.valueType == FeatureValueType.ASSET) {
        replaceWidgetXml.setAttr("data-type", "INTEGER");
      } else if (p.valueType == FeatureValueType.DOUBLE || p.valueType == FeatureValueType.DOUBLE_PAIR) {
        replaceWidgetXml.setAttr("data-type", "NUMBER");
      } else if (p.valueType == FeatureValueType.ASSET_KEY || p.valueType == FeatureValueType.ASSET_KEY_REF) {
        replaceWidgetXml.setAttr("data-type", "STRING");
      }
    }

    AXml optionsXml;
    AXml existingOptionsXml = widgetParamsNd.find("xe:options");
    if (existingOptionsXml != null) {
      // use a copy of the configured options node
      optionsXml = existingOptionsXml.cloneMutableDeep();
      replaceWidgetXml.appendChild(optionsXml);
    } else {
      optionsXml = replaceWidgetXml.create("xe:options");

      String labelKey = widgetParamsNd.getAttr("label-key", "@corpus:label");
      optionsXml.setAttr("label-key", labelKey);
      optionsXml.setAttr("value-key", "@corpus:value");
      optionsXml.setAttr("show-counts", p.showCounts);

      AXml generatorXml = optionsXml.create("xe:generator");
      generatorXml.setAttr("name", "altresults");
      generatorXml.setAttr("source", p.altResultSource);
      generatorXml.setAttr("hide-zero-count-options", p.hideZeroCountOptions);
    }

    AXml optionFiltersNd = widgetXml.find("xe:option-filters");
    if(optionFiltersNd != null) {
      AXml filtersNd = optionFiltersNd.cloneMutableDeep();
      filtersNd.setNodeName("xe:filters");
      optionsXml.appendChild(filtersNd);
    }

    for (AXml sortNd : widgetXml.findAll("xe:sort")) {
      optionsXml.appendChild(sortNd.cloneMutableDeep());
    }

    if (p.addLabels && replaceWidgetXml.getAttr("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    replaceWidgetXml.setAttr("source", p.sourceNodeKey + "@value");

    if (XMLEditor.getBooleanAttr(widgetXml, "add-delete-button", false)) {
      AXml deleteButtonXml = AXml.createElement("xe:deletebutton");
      deleteButtonXml.setAttr("source", p.sourceNodeKey + "@value");
      AXml groupXml = AXml.createElement("xe:group");
      groupXml.appendChild(replaceWidgetXml);
      groupXml.appendChild(deleteButtonXml);
      groupXml.setAttr(ATTR_IS_FEATURE_CONTAINER, true);
      return groupXml;
    } else {
      return replaceWidgetXml;
    }
  }

  /**
   * Builds the geo search map. Latitude and longitude child elements from xe:map-params are copied
   * first, so the put calls below write their source attributes onto them.
   */
  private AXml createMapWidget(FeatureParams p, AXml replaceWidgetXml) {
    replaceWidgetXml.setNodeName("xe:map");

    AXml widgetParamsNd = widgetXml.find("xe:map-params");
    if (widgetParamsNd != null) {
      for (Node attr : widgetParamsNd.getAttributes()) {
        replaceWidgetXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
      }

      AXml latXml = widgetParamsNd.find("xe:latitude");
      if (latXml != null) {
        replaceWidgetXml.appendChild(latXml.cloneMutableDeep());
      }
      AXml lngXml = widgetParamsNd.find("xe:longitude");
      if (lngXml != null) {
        replaceWidgetXml.appendChild(lngXml.cloneMutableDeep());
      }
    }

    // The map reads alternative results directly through this attribute instead of an options
    // generator.
    replaceWidgetXml.setAttr("altresults-source", p.altResultSource);

    // The condition stores the coordinate range in four attributes: latitude in @value and
    // @value2, longitude in @value3 and @value4. The map size goes into @map-width-px and
    // @map-height-px.
    replaceWidgetXml.put("xe:latitude@source",  p.sourceNodeKey + "@value");
    replaceWidgetXml.put("xe:latitude@source2", p.sourceNodeKey + "@value2");
    replaceWidgetXml.put("xe:longitude@source", p.sourceNodeKey + "@value3");
    replaceWidgetXml.put("xe:longitude@source2",p.sourceNodeKey + "@value4");
    replaceWidgetXml.put("@map-width-source",   p.sourceNodeKey + "@map-width-px");
    replaceWidgetXml.put("@map-height-source",  p.sourceNodeKey + "@map-height-px");

    if (p.addLabels && replaceWidgetXml.getAttrObject("label") == null) {
      replaceWidgetXml.setAttr("label", p.featureName);
    }

    return replaceWidgetXml;
  }

  /**
   * Shows only a flat clone of the descriptor, which keeps log lines short.
   */
  @Override
  public String toString() {
    return "[" + widgetXml.cloneMutableFlat() + "]";
  }
}
