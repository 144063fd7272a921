package com.evtator.support.model;

/** A table in a query; subclasses declare its columns. */
public abstract class QTable {

    public final SchemaDefinition.TableDefinition tableDef;

    protected QTable(SchemaDefinition.TableDefinition tableDef) {
        this.tableDef = tableDef;
    }

    @Override
    public String toString() {
        // Used by QColumn.toString as the part before "@".
        return tableDef.getNodeName();
    }
}
