package com.evtator.client.support.etable;

import com.evtator.client.support.misc.AbstractColumnDataProvider;
import com.evtator.support.util.dialogdef.ColumnDef;

/**
 * Entry point for user defined column contents
 *
 */
public abstract class ColumnDataProvider implements AbstractColumnDataProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Object getValue(Object rowObject, ColumnDef columnDef);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void setValue(Object rowObject, Object value, ColumnDef columnDef);
}
