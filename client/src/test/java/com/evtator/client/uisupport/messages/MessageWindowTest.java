package com.evtator.client.uisupport.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.messages.MessageUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditFieldWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Windows > Messages as its code runs against the stand-in: the list (in time order, priorities
 * by name), a message sent from the send window's editor to two parties (none refused), the
 * deletion of the own messages.
 */
public class MessageWindowTest {

    /**
     * Counts the stored message elements whose owner attribute equals the party id; a party
     * without messages gives 0.
     */
    private static int held(StandInClient client, String party) throws Exception {
        int count = 0;
        for (AXml message : CXmlUtil.parse(Files.newInputStream(client.store.resolve("messages.xml"))).findAll("message")) {
            count += party.equals(message.get("@owner")) ? 1 : 0;
        }
        return count;
    }

    /** The send window's editor over the draft (MessageSendWindow.createXmlEditor), its Send; the fields it shows. */
    private static String send(AXml draft) throws Exception {
        ApplicationSession session = ApplicationSession.getSession();
        XMLEditor editor = AbstractUIApplication.getInstance().createXMLEditor(null, "dialog-edit-reply-message",
                session.getDialogDefinitionXml(), new AXml[] { draft }, session.getCachedTableGenerator(),
                session.getFilteredCachedTableGenerator(false, true), null, false);
        // The priority levels are copied into the editor's temp slot before init; the copy leaves
        // the shared levels untouched.
        editor.getSlot("temp")[0].appendChild(MessageUtil.getPriorityLevels().cloneMutableDeep());
        editor.init();
        String shown = "";
        // Collects each edit field's value in dialog form followed by a semicolon; for the
        // two-recipient draft this gives 1;250;;Status; with one empty field.
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            if (widget instanceof EditFieldWidget) {
                shown += widget.model.getSourceValue().toDialog() + ";";
            }
        }
        RMIClientCommand command = session.createRmiCommand("message.message-command");
        AXml cmdXml = command.getDataSlotXml("");
        // A copy of the editor's content becomes the command's data, and executeSync returns only
        // after the server answered, so the store can be read right after.
        cmdXml.appendChild(editor.getContentXml()[0].cloneMutableDeep());
        command.setDataSlot("", cmdXml);
        command.executeSync();
        return shown;
    }

    @Test
    public void listsSendsAndDeletesMessages() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            AXml listed = MessageUtil.getMessagesFromDB();
            // Two messages in time order, with their priority numbers returned as level names.
            assertEquals(2, listed.findAll("message").size());
            assertEquals("Harbor pictures", listed.find("message").get("@title"));
            assertEquals("Normal", listed.find("message").get("@message_level"));
            assertEquals("High", listed.findAll("message").get(1).get("@message_level"));

            AXml draft = AXml.createElement("messages").setAttr("subject", "Status").setAttr("content", "Done");
            draft.appendNewChild("message").setAttr("target", "1");
            draft.appendNewChild("message").setAttr("target", "250");
            assertEquals("1;250;;Status;", send(draft));
            // Party 1 now holds three, its two listed messages plus the new one, and party 250
            // holds two.
            assertEquals(3, held(client, "1"));
            assertEquals(2, held(client, "250"));
            assertEquals("Status", MessageUtil.getMessagesFromDB().findAll("message").get(2).get("@title"));
            try {
                // A draft without message children has no recipient; the server refuses it with
                // the error code noRecipient.
                send(AXml.createElement("messages").setAttr("subject", "Nobody"));
                fail("a message without recipient is refused");
            } catch (DetailedException expected) {
                assertEquals("noRecipient", expected.getErrorCode());
            }

            // Deleting every listed message empties party 1's share while party 250 keeps its two,
            // so listing and deletion cover only the logged-in party's messages.
            MessageUtil.deleteMessagesCommand(MessageUtil.getMessagesFromDB().findAll("message").toArray(new AXml[0]));
            assertEquals(0, held(client, "1"));
            assertEquals(2, held(client, "250"));
        } finally {
            client.stop();
        }
    }
}
