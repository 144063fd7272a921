/*
 * Builds the data generators that feed XML record lists to the XML editor. createGenerator
 * normally returns a Generator that reads rows from the injected CachedTableGenerator, optionally
 * narrowed by one key/value match and a caller-supplied filter. When the table is "feature_value"
 * and the source is "@feature", it looks up the matched Feature in the session's cached tables. If
 * that feature names a value-list resource, it returns a DynamicListGenerator that fetches the
 * options over the session's RMI connection instead. Both generators are inner classes, so
 * Generator reads the factory's cachedTableGenerator field directly.
 */
package com.evtator.client.uisupport.xmleditor2.generators;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDataGeneratorFactory;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlDataGenerator;
import com.evtator.support.xml.XmlDataGeneratorAdapter;

import java.util.Iterator;

/**
 * Creates data generators for xmleditor that rely on cached corpus objects.
 *
 */
public class XMLEditorCachedTablesDataGeneratorFactory implements XMLEditorDataGeneratorFactory {

    /**
     * Reads table name and match settings from generatorXml on every iterator() call, so the match
     * value reflects the editor's state at iteration time rather than at creation.
     */
    private final class Generator implements XmlDataGenerator {
        private final XMLEditor xmlEditor;
        private final AXml generatorXml;
        private final FunctionalJava.F<AXml, Boolean> filter;

        Generator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
            super();
            this.xmlEditor = xmlEditor;
            this.generatorXml = generatorXml;
            this.filter = filter;
        }

        @Override
        public Iterator<AXml> iterator() {
            // When "source" is set, its value is passed as the single key name together with the
            // value the editor currently holds at the "match-source"/"match" slot; without it the
            // whole table is requested.
            String tableName = generatorXml.getAttr("table-name");
            String genSource = generatorXml.getAttr("source");
            Iterable<AXml> iterable;
            if (genSource != null) {
                WidgetModel.SourceKeyAndSlot matchKeyAndSlot = WidgetModel.getSourceKeyAndSlot(generatorXml, "match-source", "match", null, null);
                Object matchValue = WidgetModel.getObject(xmlEditor, matchKeyAndSlot, WidgetModel.MULTIVALUE);

                String[] keys = { genSource };
                Object[] values = { matchValue };
                iterable = cachedTableGenerator.getRecordsAsXml(tableName, keys, values);
            } else {
                iterable = cachedTableGenerator.getRecordsAsXml(tableName, null, null);
            }
            if (filter != null) {
                iterable = IterableFj.filter(iterable, filter);
            }
            return iterable.iterator();
        }

        @Override
        public AXml get(String key, Object value) {
            String tableName = generatorXml.getAttr("table-name");
            String[] keys = key == null ? null : new String[] { key };
            Object[] values = value == null ? null : new Object[] { value };
            Iterable<AXml> iterable = cachedTableGenerator.getRecordsAsXml(tableName, keys, values);
            if (iterable != null) {
                // As in iterator(), the filter is applied only when one is given.
                if (filter != null) {
                    iterable = IterableFj.filter(iterable, filter);
                }
                Iterator<AXml> iterator = iterable.iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
            return null;
        }

    }

    /**
     * Lists the "option" elements of an XML resource fetched from the server for one asset,
     * value-list key and feature key, filtered the same way as Generator.
     */
    private final class DynamicListGenerator extends XmlDataGeneratorAdapter {
        private final Long assetId;
        private final String valueListResourceKey;
        private final FunctionalJava.F<AXml, Boolean> filter;
        private final String featureKey;

        DynamicListGenerator(Long assetId, String valueListResourceKey, FunctionalJava.F<AXml, Boolean> filter, String featureKey) {
            this.assetId = assetId;
            this.valueListResourceKey = valueListResourceKey;
            this.filter = filter;
            this.featureKey = featureKey;
        }

        @Override
        public Iterator<AXml> iterator() {
            try {
                // Only an initial capacity for the builder, sized from the variable parts plus a
                // fixed amount; the StringBuilder grows if the text turns out longer.
                int len = 52 + valueListResourceKey.length() + String.valueOf(assetId).length();
                StringBuilder urlBuilder = new StringBuilder(len);
                // The resource path combines the asset id, the value-list key as the "key"
                // parameter and the feature key as the "feature-key" parameter.
                urlBuilder.append("evtator:///service/assets/asset/id/"); //$NON-NLS-1$
                urlBuilder.append(assetId);
                urlBuilder.append("/transform;key=").append(valueListResourceKey); //$NON-NLS-1$
                urlBuilder.append(";feature-key=").append(featureKey); //$NON-NLS-1$
                @SuppressWarnings("unchecked")
                AXml resultXml = (AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, urlBuilder.toString().trim()).getResult();
                // A null result or any exception yields a null iterator rather than an empty one;
                // failures are logged together with the resource key.
                if (resultXml == null) {
                    return null;
                }
                Iterable<AXml> iterable = resultXml.findAll("option"); //$NON-NLS-1$
                if (filter != null) {
                    iterable = IterableFj.filter(iterable, filter);
                }
                return iterable.iterator();
            } catch (Exception e) {
                ContextLogger.getLogger(getClass()).severe("Error by rest call for resource key " + valueListResourceKey + e.getMessage());
                return null;
            }
        }

    }

    /**
     * Shared by every Generator this factory creates.
     */
    private final CachedTableGenerator cachedTableGenerator;

    public XMLEditorCachedTablesDataGeneratorFactory(CachedTableGenerator cachedTableGenerator) {
        this.cachedTableGenerator = cachedTableGenerator;
    }

    @Override
    public XmlDataGenerator createGenerator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
        String tableName = generatorXml.getAttr("table-name");
        String genSource = generatorXml.getAttr("source");
        // handle the feature case
        if ("@feature".equals(genSource) && "feature_value".equals(tableName)) {
            WidgetModel.SourceKeyAndSlot matchKeyAndSlot = WidgetModel.getSourceKeyAndSlot(generatorXml, "match-source", "match", null, null);
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            // A missing cache or a missing Feature table is treated as a hard error instead of
            // falling back to the plain Generator.
            if (tables == null) {
                throw new RuntimeException("Cached tables not found");
            }
            CachedTable<Feature> table = tables.getTable(Feature.class);
            if (table == null) {
                throw new RuntimeException("Cached table not found: " + Feature.class);
            }
            Object matchValue = WidgetModel.getObject(xmlEditor, matchKeyAndSlot, WidgetModel.MULTIVALUE);
            // The match value is converted to its string form to build the Feature primary key, so
            // a match value of 42 looks up the key "42".
            DataObjectKey<Feature> primKey = Feature.newPk(String.valueOf(matchValue));
            Feature feature = table.getEntry(primKey);
            // check whether it is a feature with value list
            String valueListResourceKey = feature.getValueListResourceKey();
            if (valueListResourceKey != null) {
                // get hold of the asset
                AXml xml = xmlEditor.getContentXml()[0];
                Long id = xml.getAttrLong("id");
                if (id == null) {
                    id = xml.getAttrLong("parent_asset");
                }
                return new DynamicListGenerator(id, valueListResourceKey, filter, feature.getKey());
            }
        }
        return new Generator(xmlEditor, generatorXml, filter);
    }

}
