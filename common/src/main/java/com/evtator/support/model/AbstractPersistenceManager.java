package com.evtator.support.model;

import com.evtator.support.xml.AXml;

/**
 * Maps XML elements to the data objects of a schema.
 */
public abstract class AbstractPersistenceManager {

    protected final SchemaDefinition schemaDef;

    protected AbstractPersistenceManager(SchemaDefinition schemaDef) {
        this.schemaDef = schemaDef;
    }

    /** Marks a data object as to be stored. */
    public abstract void makePersistent(DataObject<?> dataObject);

    /** Makes the data object and all data objects below it persistent. */
    public void makePersistentRecursive(DataObject<?> dataObject) {
        makePersistent(dataObject);
        // Children marked deleted are included as well.
        for (DataObject<?> child : dataObject.getAll().setFilterDeleted(false)) {
            makePersistentRecursive(child);
        }
    }

    /** Called for each data object this manager creates. */
    protected void initDataObject(DataObject<?> dto) {
    }

    /**
     * Creates the data object of the element's table for the element (which it becomes the data
     * interface of).
     *
     * @throws IllegalArgumentException if the schema has no table of that element name
     */
    public static DataObject<?> createDataObjectForNode(SchemaDefinition schemaDef, AXml xml) {
        SchemaDefinition.TableDefinition tableDef = schemaDef.getTableDefinition(xml.getNodeName());
        if (tableDef == null) {
            throw new IllegalArgumentException("no table for element '" + xml.getNodeName() + "'");
        }
        return tableDef.getDTOFactory().newDTOInstance(xml);
    }

    public DataObject<?> createDataObjectForNode(AXml xml) {
        // The manager is set before initDataObject, so overrides can already use it.
        DataObject<?> dto = createDataObjectForNode(schemaDef, xml);
        dto.setPersistenceManager(this);
        initDataObject(dto);
        return dto;
    }

    /** Creates the data objects of the element and of all elements below it that have a table. */
    public DataObject<?> mapRecursive(AXml xml) {
        DataObject<?> dto = createDataObjectForNode(xml);
        mapChildren(dto, false);
        return dto;
    }

    /** Like {@link #mapRecursive(AXml)}, and makes every created data object persistent. */
    public DataObject<?> mapAndMakePersistentRecursive(AXml xml) {
        DataObject<?> dto = createDataObjectForNode(xml);
        // The parent is marked before its children, so persistence is requested top-down.
        makePersistent(dto);
        mapChildren(dto, true);
        return dto;
    }

    private void mapChildren(DataObject<?> parent, boolean persistent) {
        // The child elements of a DataObjectXmlAttr are never mapped.
        if (parent instanceof DataObjectXmlAttr) {
            return;
        }
        for (AXml child : parent.xml().findAll()) {
            // An element without a table is skipped with everything below it. Elements with a
            // table that sit under such an element get no data object.
            if (schemaDef.getTableDefinition(child.getNodeName()) != null) {
                DataObject<?> dto = createDataObjectForNode(child);
                if (persistent) {
                    makePersistent(dto);
                }
                mapChildren(dto, persistent);
            }
        }
    }
}
