package com.evtator.model.corpus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import org.junit.Test;

/**
 * A group is a party record with isgroup=1, the field user administration builds its group nodes
 * from; Party.isGroup must read the same field, or groups show as users (mail to a group reaches
 * no one, detach and delete group stay off).
 */
public class AssetsbPartyTest {

    @Test
    public void groupIsReadFromTheIsgroupField() {
        AXml group = AXml.createElement("party").setAttr("id", 251).setAttr("name", "Picture Desk").setAttr("isgroup", "1");
        AXml user = AXml.createElement("party").setAttr("id", 250).setAttr("login", "editor");
        assertTrue(new Party(group).isGroup());
        assertFalse(new Party(user).isGroup());
    }
}
