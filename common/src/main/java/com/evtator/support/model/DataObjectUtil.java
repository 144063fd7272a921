package com.evtator.support.model;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

/**
 * Operations on trees of data objects.
 */
public final class DataObjectUtil {

    private DataObjectUtil() {
    }

    /** Whether the data object or any element below it is new, deleted or modified. */
    public static boolean isModifiedRec(DataObject<?> dto) {
        return DXml.isNewDeletedOrModifiedRecursive(dto.xml());
    }

    /**
     * Creates data objects (through the data object's persistence manager) for the elements below
     * it that have a table but no data object yet, and sets them transactional or not.
     */
    public static void createDataObjectsRec(DataObject<?> dto, boolean transactional) {
        AbstractPersistenceManager pm = dto.getPersistenceManager();
        // A DataObjectXmlAttr keeps its child elements as part of its own value, and with no
        // persistence manager nothing can be created, so both stop here.
        if (pm == null || dto instanceof DataObjectXmlAttr) {
            return;
        }
        // Children that already carry a data object keep it and its transactional flag; only
        // elements whose name has a table definition get a new one.
        for (AXml child : dto.xml().findAll()) {
            Object di = child.getDataInterface();
            DataObject<?> childDto;
            if (di instanceof DataObject) {
                childDto = (DataObject<?>) di;
            } else if (pm.schemaDef.getTableDefinition(child.getNodeName()) != null) {
                childDto = pm.createDataObjectForNode(child);
                childDto.setTransactional(transactional);
            } else {
                continue;
            }
            // Recursion continues below both existing and newly created data objects.
            createDataObjectsRec(childDto, transactional);
        }
    }

    /**
     * Applies the changes recorded in the transactional tree of <code>src</code> to the tree of
     * <code>dst</code>: changed attribute values, deleted data objects and new data objects. Data
     * objects are matched by element name and primary key, else by reference id.
     */
    public static void mergeChangesRec(DataObject<?> src, DataObject<?> dst) {
        AXml srcXml = src.xml();
        AXml dstXml = dst.xml();
        for (String name : srcXml.getAttrNames()) {
            // Attributes in the DXml namespace are skipped; only modified values are copied, as
            // their current value.
            if (!name.startsWith(DXml.NS_PREFIX + ":") && DXml.UpdateValue.isModified(srcXml.getDataAttr(name))) {
                dstXml.setAttr(name, DXml.UpdateValue.as(srcXml.getDataAttr(name)).getValue());
            }
        }
        // A DataObjectXmlAttr has no child data objects to match; its children travel with its
        // value.
        if (src instanceof DataObjectXmlAttr) {
            return;
        }
        // Deleted children must be visited too, or deletions would not reach the destination.
        for (DataObject<?> srcChild : src.getAll().setFilterDeleted(false)) {
            DataObject<?> dstChild = findMatch(srcChild, dst);
            if (dstChild == null) {
                // A child that was created and deleted in the same transaction adds nothing. An
                // unmatched child that is not new is ignored.
                if (srcChild.isNew() && !srcChild.isDeleted()) {
                    AXml copy = srcChild.xml().cloneMutableDeep();
                    // The copy enters the destination without the source's change flags.
                    DXml.removeFlagsRecursive(copy);
                    dstXml.appendChild(copy);
                    AbstractPersistenceManager pm = dst.getPersistenceManager();
                    if (pm != null) {
                        pm.mapRecursive(copy);
                    }
                }
            } else if (srcChild.isDeleted()) {
                dstChild.delete();
            } else {
                mergeChangesRec(srcChild, dstChild);
            }
        }
    }

    /**
     * Matches by primary key only when every key value is set; otherwise it matches by reference
     * id, and a null reference id matches nothing. The element name must be equal, and the first
     * match wins.
     */
    private static DataObject<?> findMatch(DataObject<?> srcChild, DataObject<?> dst) {
        DataObjectKey<?> key = srcChild.getPrimaryKeyUnchecked();
        boolean useKey = key != null && !key.hasNullValue();
        Integer refId = srcChild.getRefId();
        for (DataObject<?> dstChild : dst.getAll()) {
            if (!dstChild.xml().getNodeName().equals(srcChild.xml().getNodeName())) {
                continue;
            }
            if (useKey ? key.equals(dstChild.getPrimaryKeyUnchecked()) : refId != null && refId.equals(dstChild.getRefId())) {
                return dstChild;
            }
        }
        return null;
    }
}
