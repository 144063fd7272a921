/*
 * Wraps one row of role_permission, which grants a permission set to a role for a range of
 * workflow states, read as from/to pairs for the state and for the target state.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the role_permission table.
 */
public class RolePermission extends CorpusDataObject<RolePermission> {

    private static final long serialVersionUID = 1L;

    public RolePermission(AXml xml) {
        super(xml);
    }


    /**
     * Holds the same kind of value that PermissionSet.newPk takes as its key.
     */
    public String getPermissionSet() {
        return xml().getAttr("permission_set");
    }

    public String getRole() {
        return xml().getAttr("role");
    }

    public int getWfStateFrom() {
        return xml().getAttrInt("wf_state_from");
    }

    public int getWfStateTo() {
        return xml().getAttrInt("wf_state_to");
    }

    public int getWfTargetStateFrom() {
        return xml().getAttrInt("wf_target_state_from");
    }

    public int getWfTargetStateTo() {
        return xml().getAttrInt("wf_target_state_to");
    }
}
