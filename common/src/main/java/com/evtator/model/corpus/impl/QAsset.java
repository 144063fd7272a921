/*
 * Gives queries one shared table handle for asset, built from the schema's table definition the
 * first time getInstance runs.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.QTable;

/** The asset table in queries. */
public class QAsset extends QTable {

    private static QAsset instance;

    private QAsset() {
        super(QSchemaDef.SCHEMA_DEF.getTableDefinition("asset"));
    }

    /**
     * The method is synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized QAsset getInstance() {
        if (instance == null) {
            instance = new QAsset();
        }
        return instance;
    }
}
