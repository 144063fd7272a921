package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

import java.net.ServerSocket;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The messages window's commands on the sample store: send, list, refuse without recipient, delete. */
public class GeneralMessagesTest {

    private StandInServer server;
    private Session admin;

    @Before
    public void startServer() throws Exception {
        Properties config = new Properties();
        config.load(StandInServer.class.getResourceAsStream("/standin-server.properties"));
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(socket.getLocalPort()));
        }
        config.setProperty("store-initial", "store");
        config.setProperty("definitions", "");
        server = StandInServer.start(config);
        admin = new Session(server, "admin", Locale.ENGLISH);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Command run(String template, AXml input) throws Exception {
        Command cmd = new Command(admin, template);
        if (input != null) {
            cmd.cmdXml().appendChild(input);
        }
        Templates.run(cmd, template, 0);
        return cmd;
    }

    private int count(String partyId) throws Exception {
        return GeneralTemplates.userMessages(server.store, partyId).findAll("message").size();
    }

    @Test
    public void sendsListsAndDeletesMessages() throws Exception {
        assertEquals(2, run("message.get-user-messages", null).cmdXml().findAll("messages.message").size());
        assertEquals("Normal", new Command(admin, "message.message").cmdXml().get("message-levels.message-level@name"));

        AXml draft = AXml.createElement("messages").setAttr("subject", "Status").setAttr("content", "Done");
        draft.appendNewChild("message").setAttr("target", "1");
        draft.appendNewChild("message").setAttr("target", "250");
        run("message.message-command", draft);
        assertEquals(3, count("1"));
        assertEquals(2, count("250"));

        try {
            run("message.message-command", AXml.createElement("messages").setAttr("subject", "Nobody"));
            fail("a message without recipient is refused");
        } catch (RMIServerException expected) {
            assertEquals("noRecipient", expected.getKey());
        }

        AXml data = AXml.createElement("data").setAttr("user_id", "1");
        for (AXml message : GeneralTemplates.userMessages(server.store, "1").findAll("message")) {
            data.appendChild(message.cloneMutableDeep());
        }
        run("message.delete-messages", data);
        assertEquals(0, count("1"));
        assertEquals(2, count("250"));
    }
}
