/*
 * Maps parsed XML into a tree of data objects over a two-table test schema and checks three
 * behaviours. First, iteration over children skips deleted records and applies filters. Second,
 * primary keys compare both the table and the key values. Third, changes made in one tree can be
 * merged into an unchanged copy. Both tables, asset and feature, produce the same Rec class
 * through one factory, and Manager's mapRecursive turns the parsed XML into Rec objects through
 * it. Elements with no table definition, such as note, do not show up among the children.
 */
package com.evtator.support.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import org.junit.Test;

public class DataObjectTest {

    /** A record of the test schema; the element name selects the table. */
    static final class Rec extends DataObject<Rec> {
        Rec(AXml xml) {
            super(xml);
        }

        public Class getBaseClass() {
            return Rec.class;
        }

        /**
         * The element name doubles as the table name, so one Rec class serves both asset and
         * feature records.
         */
        public String getBaseElementName() {
            return xml().getNodeName();
        }

        /**
         * Returns null for elements the schema does not define; otherwise it builds a fresh, empty
         * anonymous QTable over that table definition on each call.
         */
        public QTable getQTable() {
            return SCHEMA.getTableDefinition(getBaseElementName()) == null ? null
                    : new QTable(SCHEMA.getTableDefinition(getBaseElementName())) { };
        }
    }

    /**
     * Only the XML-taking newDTOInstance is implemented and the other creation methods throw, so
     * the tests create records only from parsed XML.
     */
    static final SchemaDefinition.DTOFactory FACTORY = new SchemaDefinition.DTOFactory() {
        public Class<Rec> getDTOClass() {
            return Rec.class;
        }

        public DataObject<?> newDTOInstance() {
            throw new UnsupportedOperationException();
        }

        public DataObject<?> newDTOInstance(AXml xml) {
            return new Rec(xml);
        }

        public <T extends QTable> T getQInstance() {
            throw new UnsupportedOperationException();
        }

        public <T extends QTable> T newQInstance() {
            throw new UnsupportedOperationException();
        }
    };

    static final SchemaDefinition SCHEMA = new SchemaDefinition() {
        // The tests rely on id being the asset key and name the display value. Assets with an
        // equal id and a different name have equal keys, an asset without an id has a null key
        // value, and getDisplayName returns the name.
        final TableDefinition asset = new TableDefinition("asset", FACTORY, "asset_seq", false, "name", "id");
        final TableDefinition feature = new TableDefinition("feature", FACTORY, null, false, null, "key");

        public TableDefinition getTableDefinition(String nodeName) {
            // Any other element name, such as note, gets no table definition.
            return "asset".equals(nodeName) ? asset : "feature".equals(nodeName) ? feature : null;
        }
    };

    /**
     * makePersistent only marks the record as new; nothing is stored.
     */
    static final class Manager extends AbstractPersistenceManager {
        Manager() {
            super(SCHEMA);
        }

        public void makePersistent(DataObject<?> dto) {
            dto.setNew(true);
        }
    }

    /**
     * The cast holds because every document used here has an asset or feature element at its root.
     */
    private static Rec map(String xml) throws Exception {
        return (Rec) new Manager().mapRecursive(CXmlUtil.parse(xml));
    }

    @Test
    public void iterableFiltersDeletedAndByFilter() throws Exception {
        Rec asset = map("<asset id='1'><feature key='a' v='1'/><feature key='b' v='2'/><feature key='c' v='3'/><note/></asset>");
        // Transactional mode is switched on for the whole tree before any change, as in the merge
        // test.
        asset.setTransactionalRecursive(true);
        asset.getFirst(Rec.class).delete();
        // delete marks the record rather than removing it. By default getAll leaves out deleted
        // records (2 of the 3 features), and with setFilterDeleted(false) it counts all 3. The
        // note child is in neither count.
        assertEquals(2, asset.getAll().count());
        assertEquals(3, asset.getAll().setFilterDeleted(false).count());
        // Only feature c has v above 2; getAttrInt falls back to 0 when v is missing.
        DataObjectIterable<Rec> big = asset.getAll(Rec.class).addFilter(new DataObjectIterable.Filter<Rec>() {
            public boolean filter(Rec r) {
                return r.xml().getAttrInt("v", 0) > 2;
            }
        });
        assertEquals("c", big.first().xml().getAttr("key"));
        assertEquals(1, big.size());
    }

    @Test
    public void keysCompareTableAndValuesAsText() throws Exception {
        Rec a = map("<asset id='5' name='x'/>");
        Rec b = map("<asset id='5'/>");
        assertEquals(a.getPrimaryKey(), b.getPrimaryKey());
        // getPrimaryKey reads the current attribute values, so changing id to 6 changes a's key.
        // cloneKey takes a copy that still holds 5 and therefore still equals b's key.
        DataObjectKey<Rec> fixed = a.getPrimaryKey().cloneKey();
        a.xml().setAttr("id", 6);
        assertNotEquals(fixed, a.getPrimaryKey());
        assertEquals(fixed, b.getPrimaryKey());
        // Both keys have the value 5 but come from different tables, so they differ.
        assertNotEquals(b.getPrimaryKey(), map("<feature key='5'/>").getPrimaryKey());
        // An asset without an id still yields a key from getPrimaryKeyUnchecked, and that key
        // reports a null value.
        assertTrue(map("<asset name='y'/>").getPrimaryKeyUnchecked().hasNullValue());
    }

    @Test
    public void mergeAppliesChangedAttributesNewAndDeletedChildren() throws Exception {
        String xml = "<asset id='1' name='old'><feature key='a' v='1'/><feature key='b' v='2'/></asset>";
        Rec src = map(xml);
        Rec dst = map(xml);
        src.setTransactionalRecursive(true);
        src.xml().setAttr("name", "new");
        // Index 1 is feature b; it is marked deleted, and c is appended afterwards as raw XML.
        src.getAll(Rec.class).get(1).delete();
        AXml added = AXml.createElement("feature");
        added.setAttr("key", "c");
        src.xml().appendChild(added);
        // The appended element is plain XML until createDataObjectsRec wraps it, so this call runs
        // before the modification check and the merge.
        DataObjectUtil.createDataObjectsRec(src, true);
        assertTrue(DataObjectUtil.isModifiedRec(src));
        assertFalse(DataObjectUtil.isModifiedRec(dst));

        DataObjectUtil.mergeChangesRec(src, dst);
        assertEquals("new", dst.xml().getAttr("name"));
        // After the merge dst has the new name and two live features, a and c in that order, while
        // b no longer counts.
        assertEquals(2, dst.getAll().count());
        assertEquals("c", dst.getAll(Rec.class).get(1).xml().getAttr("key"));
        assertEquals("Fresh", map("<asset id='2' name='Fresh'/>").getDisplayName(null));
    }
}
