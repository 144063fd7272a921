package com.evtator.client.uisupport.xmleditor2.generators;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDataGeneratorFactory;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlDataGenerator;
import com.evtator.support.xml.XmlDataGeneratorAdapter;
import com.evtator.support.xml.XmlIterator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * Data generator implementation for the "alt-results" and "dynamic-value-list" metainfo attributes.<br>
 * If a "alt-results" attribute is defined as for example<br>
 * <pre>
 *   &lt;alt-results corpus:table="property_val_attribute"&gt;&lt;beans:property corpus:query="qn=./@prop_id"/&gt;&lt;/alt-results&gt;
 * </pre>
 * the alt-result data generator iterates over the empty "alt-result" nodes, takes data from these alt-result
 * nodes and fills in additional informations from a corresponding cached-table entry.<br>
 * The above example thus produces nodes that look like this:<br>
 * <pre>
 *   &lt;corpus:object corpus:display="orientation" corpus:count="5" corpus:label="Portrait"/&gt;
 * </pre>
 * <br>
 * If a "dynamic-value-list" attribute is defined as for example<br>
 * <pre>
 *   &lt;alt-results source="generator@entity" corpus:table="entity_ref_entity" value_list_resource_key="dnamic-list-test"&gt;
 *     &lt;beans:property corpus:query="qn=./@ref_entity_id" corpus:select="@value"/>
 *   &lt;/alt-results&gt;
 * </pre>
 * the dynamic-value-list data generator iterates over the empty "alt-results" nodes and generates entries
 * from a corresponding dynamic value-list option entry.
 * <pre>
 *   &lt;option value="archived" id="0" display_value="archived"&gt;!!Record obsolete&lt;/option&gt;
 * </pre>
 * <br>
 * The generated AXml objects represent a copy of the found cached-table entry, with values
 * added for the attributes "corpus:count","corpus:value" and "corpus:label".<br>
 * Example:<br>
 * <pre>
 * &lt;corpus:object corpus:pk="[(id,2000)]" corpus:display="diminished_layer" corpus:count="3" corpus:value="2000" corpus:label="(Diminished Layer)" id="2000" img_flags="0" reserved_flags_string="Diminished Layer"/&gt;
 * </pre>
 * <br>
 * The corresponding cached-table entry is determined from the primary key of a data object created
 * from the alt-result node.
 * <br><br>
 * The enumeration supports the following optional attributes:
 * <ul>
 * <li>hide-zero-count-options: skips options with a count equal 0</li>
 * <li>null-entry: A boolean indicating whether an empty {@literal <}option/{@literal >}
 * should be added to the list of options (default is true).</li>
 * </ul>
 */
public class AltResultsGeneratorFactory implements XMLEditorDataGeneratorFactory {

  /**
   * Registration name of this generator type.
   */
  public static final String NAME = "altresults";

  private static final Logger logger = Logger.getLogger(AltResultsGeneratorFactory.class.getName());

  public AltResultsGeneratorFactory() {
  }

  @Override
  public XmlDataGenerator createGenerator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
    return new Generator(xmlEditor, generatorXml, filter);
  }

  /**
   * Rebuilds its data on every iterator() call, so each iteration reflects the current editor
   * content and selection.
   */
  private static final class Generator extends XmlDataGeneratorAdapter {

    private final XMLEditor xmlEditor;
    /** Generator node */
    private final AXml generatorXml;
    private final FunctionalJava.F<AXml, Boolean> filter;


    Generator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
      this.xmlEditor = xmlEditor;
      this.generatorXml = generatorXml;
      this.filter = filter;
    }

    @Override
    public Iterator<AXml> iterator() {
      return getIterable().iterator();
    }

    /**
     * Gets the ID of a asset that is currently selected in the selections.
     */
    private Long getSelectedAssetId() {
      // Only the first selected asset is used; an empty selection or a null reference gives null.
      AssetSelection selection = xmlEditor.getAppWindow().getSelections().get(AssetSelection.class);
      if (selection == null) return null;
      if (!selection.getSelectedItems().iterator().hasNext()) return null;
      AssetRef ref = selection.getSelectedItems().iterator().next();
      if (ref != null) {
        return ref.getId();
      }
      return null;
    }

    /**
     * Resolves the asset that owns the value-list resource key; returns null when the lookup
     * fails, after logging a warning.
     */
    private Long getResourceAssetId(String valueListResourceKey) {
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append("evtator:///service/assets/asset/key/").append(valueListResourceKey);
      try {
        @SuppressWarnings("UnnecessaryLocalVariable")
        AXml resultXml =
        (AXml) ApplicationSession.getSession().getRMIConnection().<AXml>getResourceAs(
        RMIResultType.XML, urlBuilder.toString().trim()).getResult();
        // Throws NullPointerException if the service returns no XML; only I/O failures are caught.
        return resultXml.getAttrLong("id");
      } catch (FileNotFoundException e) {
        logger.warning(e.getMessage());
      } catch (IOException e) {
        logger.warning(e.getMessage());
      }
      return null;
    }

    private Iterable<AXml> getIterable() {
      Locale[] schemaLocales = QSchemaDef.SCHEMA_DEF.getLocales();
      Locale locale = MiscUtilities.getBestMatchingLocale(xmlEditor.getLocale(), schemaLocales,
        QSchemaDef.SCHEMA_DEF.getDefaultLocale());

      //////////
      // Get cached-table information from parent node 'alt-results'
      String source = generatorXml.getAttr("source");
      // Without a 'source' attribute there is nothing to locate, so the generator yields nothing.
      WidgetModel.SourceKeyAndSlot sourceKey = WidgetModel.getSourceKeyAndSlot(source, null, null);
      if (sourceKey == null) {
        logger.warning("Attribute 'source' missing for generator: " + generatorXml);
        return Collections.emptySet();
      }
      AXml altResultNd = WidgetModel.findElement(xmlEditor, sourceKey);
      if (altResultNd == null) return Collections.emptySet();

      // Table and options come from the parent 'alt-results' node, while iteration starts at the
      // located 'alt-result' child.
      AXml altResultsNd = altResultNd.getParentNode();

      String tableName = altResultsNd.getAttr("corpus:table"); // might be null for dynamic value lists

      // Dynamic value list
      String valueListResourceKey = generatorXml.getAttr("value_list_resource_key");
      // Asset id lookup order: the edited content's id, then the selected asset, then the asset
      // found by resource key. Id may still be null and then becomes the text "null" in the URL.
      if (valueListResourceKey != null) {
        AXml xml = xmlEditor.getContentXml()[0];
        Long id = xml.getAttrLong("id");
        if (id == null) {
          id = getSelectedAssetId();
        }
        if (id == null) {
          id = getResourceAssetId(valueListResourceKey);
        }
        try {
          // "evtator:///service/assets/asset/id/1145/transform;key=dnamic-list-test"
          @SuppressWarnings("StringBufferReplaceableByString")
          int len = 52 + valueListResourceKey.length() + String.valueOf(id).length();
          StringBuilder urlBuilder = new StringBuilder(len);  // initial capacity covering the literal parts
          urlBuilder.append("evtator:///service/assets/asset/id/");
          urlBuilder.append(id);
          urlBuilder.append("/transform;key=").append(valueListResourceKey);
          AXml resultXml = (AXml)ApplicationSession.getSession().getRMIConnection().<AXml>getResourceAs(
            RMIResultType.XML, urlBuilder.toString().trim()).getResult();
          // On an I/O failure this branch falls through to the table-based handling below, so a
          // failed value-list load can still produce plain alt-result nodes.
          return new DynamicValListIterable(altResultNd, filter, generatorXml, resultXml);
        } catch (FileNotFoundException e) {
          logger.warning(e.getMessage());
        } catch (IOException e) {
          logger.warning(e.getMessage());
        }
      }

      // alt-results
      if (tableName == null) {
        // Without a table the alt-result nodes themselves are returned, filtered if a filter is
        // set.
        Iterable<AXml> result = new XmlIterator(altResultNd, true);
        return filter == null ? result : IterableFj.filter(result, filter);
      }

      //////////
      SchemaDefinition.TableDefinition tableDef = QSchemaDef.SCHEMA_DEF.getTableDefinition(tableName);

      if (tableDef == null) {
        logger.warning("Definition for table '" + tableName + "' not found in schema");
        return Collections.emptySet();
      }
      //////////
      // Get access to the cached-tables
      CachedTables cachedTables = ApplicationSession.getSession().getCachedTablesEx();
      //noinspection UnnecessaryLocalVariable
      CachedTable<?> table = cachedTables.getTable(tableName);
      if (table == null) {
        logger.warning("Unknown cached table '" + tableName + "'");
        return Collections.emptySet();
      }
      // Options with a zero count are kept unless hide-zero-count-options is true.
      boolean hideZeroCountOptions = generatorXml.getAttrBoolean("hide-zero-count-options", false);
      return new MyIterable(altResultNd, table, tableDef, filter, hideZeroCountOptions, generatorXml, locale);
    }
  }

  /**
   * Iterates the sibling alt-result nodes from the first one and maps each value to the matching
   * option of the loaded value list.
   */
  private final static class DynamicValListIterable implements Iterable<AXml> {

    private final AXml firstAltResultNd;
    private final FunctionalJava.F<AXml, Boolean> filter;
    private final boolean hideZeroCountOptions;
    private final AXml generatorXml;
    private final boolean addNullEntry;
    private final AXml optionsXml;

    DynamicValListIterable(AXml firstAltResultNd, FunctionalJava.F<AXml, Boolean> filter, AXml generatorXml, AXml optionsXml) {
      this.firstAltResultNd = firstAltResultNd; // Here is the node "alt-result"
      this.filter = filter;
      // Read here from the generator node, whereas MyIterable receives it from its caller.
      this.hideZeroCountOptions = generatorXml.getAttrBoolean("hide-zero-count-options", false);
      this.generatorXml = generatorXml;
      // Defaults to true, so the empty entry appears unless null-entry is set to false.
      this.addNullEntry = XMLEditor.getBooleanAttr(generatorXml, "null-entry", true);
      this.optionsXml = optionsXml;
    }

    @Override
    public Iterator<AXml> iterator() {
      return new DynamicValsIterator();
    }

    private final class DynamicValsIterator implements Iterator<AXml> {

      private AXml nextResultNd; // "option" node
      private AXml pointer; // "alt-result" node

      /**
       * Looks one element ahead so hasNext() is a null check and next() can throw
       * NoSuchElementException at the end.
       */
      DynamicValsIterator() {
        findNext();
      }

      public boolean hasNext() {
        return nextResultNd != null;
      }

      public AXml next() {
        if (nextResultNd == null) throw new NoSuchElementException();
        AXml result = nextResultNd;
        findNext();
        return result;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }

      /**
       * Linear scan returning the first option whose value matches; null when none matches,
       * including when value is null.
       */
      private AXml getDynamicValListOption(String value) {
        for (AXml optionResult : optionsXml.findAll("option")) {
          if (value != null && value.equals(optionResult.getAttr("value"))) {
            return optionResult;
          }
        }
        return null;
      }

      private void findNext() {
        // Find next 'alt-result' that matches the criteria
        // the next one is the sibling of the last one or the initial 'alt-result'
        AXml resultNd = null;
        // pointer is the alt-result that produced the previous element (or null at the end), so
        // scanning resumes at its next sibling.
        AXml altResultNd = pointer == null ? firstAltResultNd : pointer.getNextSiblingElement();
        while (altResultNd != null) {
          // An empty-marker node is cloned flat as the null entry, or skipped when null-entry is
          // false.
          if (altResultNd.getAttrBoolean("corpus:is_empty", false)) {
            if (addNullEntry) {
              resultNd = altResultNd.cloneMutableFlat();
              break;
            }
          } else {
            // Find the corresponding option in the dynamic value list
            int count = altResultNd.getAttrInt("corpus:count");
            // A missing option is logged and the node skipped, since accept() rejects null.
            AXml optionXml = getDynamicValListOption(altResultNd.getAttr("corpus:value"));
            if (optionXml == null) {
              logger.warning("No entry found in dynamic value list for resource key= " + generatorXml
                  .getAttr("value_list_resource_key") + " and value " + altResultNd
                  .getAttr("corpus:value") + " - altResult:\n" + altResultNd.toStringPretty() + " - generator:\n" +
                  generatorXml.toStringPretty());
            }

            // Clones deeply so the attributes set below never change the shared options document.
            if (accept(optionXml, count)) {
              resultNd = optionXml.cloneMutableDeep();
              // Set undocumented attributes to be used by the alt-results/dynamic-value-list widget implementation
              resultNd.setAttr("corpus:count", count);
              resultNd.setAttr("corpus:value", optionXml.getAttr("value"));
              // The label comes from the alt-result's display_value, not from the option text.
              resultNd.setAttr("corpus:label", altResultNd.getAttr("display_value"));
              break;
            }
          }
          altResultNd = altResultNd.getNextSiblingElement();
        }
        // When the scan runs out both become null, which ends the iteration.
        this.pointer = altResultNd;
        this.nextResultNd = resultNd;
      }

      /**
       * The zero-count check runs first, so hidden zero-count options skip the filter call.
       */
      private boolean accept(AXml optionResultNd, int count) {
        if (hideZeroCountOptions && count == 0) return false;
        if (optionResultNd == null) return false;
        if (filter != null && !filter.f(optionResultNd)) {
          return false;
        }
        return true;
      }
    }
  }

  /**
   * Table-backed variant: each alt-result is turned into a data object whose primary key selects
   * the cached-table record that gets copied.
   */
  private final static class MyIterable implements Iterable<AXml> {
    private final AXml firstAltResultNd;
    private final SchemaDefinition.DTOFactory dtoFactory;
    private final CachedTable<?> table;
    private final FunctionalJava.F<AXml, Boolean> filter;
    private final boolean hideZeroCountOptions;
    private final AXml generatorXml;
    private final boolean addNullEntry;
    private final Locale locale;
      MyIterable(AXml firstAltResultNd, CachedTable<?> table, SchemaDefinition.TableDefinition tableDef, FunctionalJava.F<AXml, Boolean> filter,
      boolean hideZeroCountOptions, AXml generatorXml, Locale locale)
      {
        this.firstAltResultNd = firstAltResultNd;
        this.table = table;
        this.dtoFactory = tableDef.getDTOFactory();
        this.filter = filter;
        this.hideZeroCountOptions = hideZeroCountOptions;
        this.generatorXml = generatorXml;
        this.addNullEntry = XMLEditor.getBooleanAttr(generatorXml, "null-entry", true);
        this.locale = locale;
      }

      public Iterator<AXml> iterator() {
        return new MyIterator();
    }
    private final class MyIterator implements Iterator<AXml> {
    private AXml nextAltResultNd;
    private AXml nextResultNd;
    MyIterator() {
      findNext();
    }
      private void findNext() {
      // Find next 'alt-result' that matches the criteria
      // the next one is the sibling of the last one or the initial 'alt-result'
      AXml resultNd = null;
      // nextAltResultNd is the node that produced the pending element; the scan continues at its
      // next sibling.
      AXml altResultNd = nextAltResultNd != null ? nextAltResultNd.getNextSiblingElement() : firstAltResultNd;
      while (altResultNd != null) {
        if (altResultNd.getAttrBoolean("corpus:is_empty", false)) {
          if (addNullEntry) {
            resultNd = altResultNd.cloneMutableFlat();
            break;
          }
        } else {
          // The data object exists only to derive the primary key from the alt-result's
          // attributes.
          DataObject<?> dto = dtoFactory.newDTOInstance(altResultNd);
          // Find the corresponding entry in the cached table
          DataObjectKey<?> primKey = dto.getPrimaryKeyUnchecked();
          DataObject<?> record = table.getEntryRaw(primKey);
          // Records missing from the cached table are logged and skipped rather than ending the
          // iteration.
          if (record == null) {
            logger.warning("No entry found in cached table '" + table.getName() + "' for key " + primKey
                + " - altResult:\n" + altResultNd.toStringPretty() + " - generator:\n" + generatorXml
                .toStringPretty());
          } else {
            // Skip entries rejected by the count or filter criteria
            if (accept(altResultNd, record)) {
              // Deep clone keeps the cached-table record unchanged when corpus attributes are
              // added.
              resultNd = record.xml().cloneMutableDeep();

              Object value = altResultNd.getAttrObject("corpus:value");
              // Set undocumented attributes to be used by the alt-results widget implementation
              resultNd.setAttr("corpus:count", altResultNd.getAttrObject("corpus:count"));
              resultNd.setAttr("corpus:value", value);
              resultNd.setAttr("corpus:label", getLabel(altResultNd, record, value));
              break;
            }
          }
        }
        altResultNd = altResultNd.getNextSiblingElement();
      }
      this.nextAltResultNd = altResultNd;
      this.nextResultNd = resultNd;
    }
    /** Checks the count and filter criteria. */
    private boolean accept(AXml altResultNd, DataObject<?> record) {
      // A missing count reads as -1, so only an explicit 0 is hidden.
      if (hideZeroCountOptions && altResultNd.getAttrLong("corpus:count", -1L) == 0L) return false;
      // The filter sees the cached record, not the alt-result node.
      if (filter != null && !filter.f(record.xml())) {
        return false;
      }
      return true;
    }
    /**
     * Label precedence: the alt-result's corpus:label, then the record's localized display name
     * when the table has a display column, then the value text, finally "". For value 2000 with
     * neither label source the label is "2000".
     */
    private String getLabel(AXml altResultNd, DataObject<?> record, Object value) {
      String label = altResultNd.getAttr("corpus:label");
      if (label == null) {
        // Use the display name if the table has a display column
        QTable qTable = record.getQTable();
        if (qTable != null) {
          SchemaDefinition.TableDefinition tableDef = qTable.tableDef;
          if (tableDef.getDisplayColumn() != null) {
            label = record.getDisplayName(locale);
          }
        }
        if (label == null) {
          label = value == null ? "" : value.toString();
        }
      }
      return label;
    }
    public boolean hasNext() {
      return nextResultNd != null;
    }
    public AXml next() {
      if (nextResultNd == null) throw new NoSuchElementException();
      AXml result = nextResultNd;
      findNext();
      return result;
    }
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
}
