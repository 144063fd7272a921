/*
 * Wraps one row of permission_key, holding an int permission under a string key within a named
 * permission set.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the permission_key table.
 */
public class PermissionKey extends CorpusDataObject<PermissionKey> {

    private static final long serialVersionUID = 1L;

    public PermissionKey(AXml xml) {
        super(xml);
    }


    public String getKey() {
        return xml().getAttr("key");
    }

    public int getPermission() {
        return xml().getAttrInt("permission");
    }

    /**
     * Reads the same permission_set column that PermissionSet uses as its primary key.
     */
    public String getPermissionSet() {
        return xml().getAttr("permission_set");
    }
}
