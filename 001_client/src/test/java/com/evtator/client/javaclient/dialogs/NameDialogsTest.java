package com.evtator.client.javaclient.dialogs;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The Name fields of Save Version (dialog-asset-save-version) and Save Search As
 * (dialog-new-search): EditFieldWidget writes an emptied field as null unless set-null-if-empty is
 * false, and a null name ends in a NullPointerException (the local file name, the sorted searches).
 */
public class NameDialogsTest {

    @Test
    public void anEmptiedNameStaysAnEmptyText() throws Exception {
        Document dialogs;
        try (InputStream in = getClass().getResourceAsStream("/javaclient-dialogs.xml")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            dialogs = factory.newDocumentBuilder().parse(in);
        }
        for (String part : new String[] { "dialog-asset-save-version", "dialog-new-search" }) {
            String field = "//*[name()='xe:part'][@id='" + part + "']//*[name()='xe:editfield'][@source='@name']/@set-null-if-empty";
            assertEquals(part, "false", XPathFactory.newInstance().newXPath().evaluate(field, dialogs));
        }
    }
}
