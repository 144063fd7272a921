package com.evtator.standin.layoutplugin;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the client's plug-in inside a layout program (InDesign, InCopy), which cannot run
 * here: a WebSocket server on this machine that registers its port in the plug-in's
 * ApplicationRegistry.xml (in "evtator Plug-In Data" of a Documents folder) and answers the
 * client's layout messages (a "layout-message" with commands.command@method) from what it was sent:
 * ping and doclist, open (an existing file becomes a document with one page), import (places the
 * file in a new box of the page), move_box (updates a box's geometry), report (the document's pages
 * and boxes), close. Unknown documents, boxes and files are answered as errors
 * (commands.errors.error@message), as the plug-in does.
 */
public final class LayoutPluginStandIn extends WebSocketServer {

    /** The plug-in interface version it answers with. */
    public static final String PLUGIN_VERSION = "2.9.0";

    private final Path documentsDir;
    private final String product;
    private final String applicationVersion;
    private final String sessionId = UUID.randomUUID().toString();
    /** The open documents by uid. */
    private final Map<String, AXml> documents = new LinkedHashMap<>();
    private int nextUid = 1;

    /**
     * @param documentsDir the Documents folder the client looks into
     * @param product "InDesign", "InCopy" or "InDesignServer"
     */
    public LayoutPluginStandIn(Path documentsDir, String product, String applicationVersion) throws IOException {
        super(new InetSocketAddress("localhost", freePort()));
        this.documentsDir = documentsDir;
        this.product = product;
        this.applicationVersion = applicationVersion;
        setReuseAddr(true);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes the registry entry with this server's port. */
    @Override
    public void onStart() {
        AXml registry = AXml.createElement("applications");
        registry.appendNewChild("application").setAttr("application-product", product).setAttr("application-version", applicationVersion)
                .setAttr("application-launch-id", 1).setAttr("plugin-websocket-port", getPort());
        try {
            Path file = documentsDir.resolve("evtator Plug-In Data").resolve("ApplicationRegistry.xml");
            Files.createDirectories(file.getParent());
            Files.write(file, registry.toBytes("UTF-8"));
        } catch (IOException ex) {
            throw new IllegalStateException("cannot write the plug-in registry", ex);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            conn.send(answer(CXmlUtil.parse(message)).toString(StandardCharsets.UTF_8.name()));
        } catch (Exception ex) {
            AXml error = AXml.createElement("layout-message");
            error.create("commands.errors").appendNewChild("error").setAttr("code", 1).setAttr("message", String.valueOf(ex.getMessage()));
            conn.send(error.toString());
        }
    }

    /** The message as sent, with the plug-in's data and each command's result. */
    synchronized AXml answer(AXml message) {
        AXml answer = message.getNodeName().equals("#document") ? message.getFirstChildElement().cloneMutableDeep() : message.cloneMutableDeep();
        answer.appendNewChild("plugin").setAttr("id", sessionId).setAttr("version", PLUGIN_VERSION)
                .setAttr("application_version", applicationVersion);
        for (AXml command : answer.findAll("commands.command")) {
            String error = run(answer, command);
            if (error != null) {
                AXml errors = answer.find("commands.errors");
                if (errors == null) {
                    errors = answer.find("commands").appendNewChild("errors");
                }
                errors.appendNewChild("error").setAttr("code", 1).setAttr("message", error);
            }
        }
        return answer;
    }

    /** Runs a command; the error message, or null. */
    private String run(AXml message, AXml command) {
        String method = command.get("@method", "");
        AXml docRef = command.find("document");
        AXml document = docRef != null ? documents.get(docRef.get("@uid")) : null;
        if (docRef != null && document == null) {
            return "No open document " + docRef.get("@uid");
        }
        switch (method) {
        case "ping":
            return null;
        case "doclist":
            documents.values().forEach(d -> command.appendChild(d.cloneMutableFlat()));
            return null;
        case "open": {
            String path = command.get("@filepath");
            if (path == null || !new File(path).isFile()) {
                return "Cannot open " + path;
            }
            AXml doc = AXml.createElement("document").setAttr("uid", "D" + nextUid++).setAttr("filepath", path)
                    .setAttr("name", new File(path).getName());
            doc.appendNewChild("element").setAttr("type", "page").setAttr("uid", doc.get("@uid") + "P1").setAttr("width", 595.3)
                    .setAttr("height", 841.9);
            documents.put(doc.get("@uid"), doc);
            AXml out = command.get("@key") != null ? message.find("documents.document@key", command.get("@key")) : null;
            (out != null ? out : command.appendNewChild("document")).setAttr("uid", doc.get("@uid")).setAttr("filepath", path)
                    .setAttr("name", doc.get("@name"));
            return null;
        }
        case "import": {
            AXml element = docRef.find("element");
            String path = element != null ? element.get("@filepath") : null;
            if (path == null || (!path.contains(":/") && !new File(path).isFile())) {
                return "Cannot place " + path;
            }
            AXml box = document.appendNewChild("element").setAttr("type", "box").setAttr("uid", document.get("@uid") + "B" + nextUid++)
                    .setAttr("content", element.get("@content", "text")).setAttr("filepath", path).setAttr("page", document.find("element").get("@uid"))
                    .setAttr("page_x", 0).setAttr("page_y", 0);
            element.setAttr("placed", box.get("@uid"));
            return null;
        }
        case "move_box": {
            AXml element = docRef.find("element");
            AXml box = element != null ? document.find("element@uid", element.get("@uid")) : null;
            if (box == null) {
                return "No box " + (element != null ? element.get("@uid") : null);
            }
            box.setAttr("page", element.get("@page")).setAttr("page_x", element.get("@page_x")).setAttr("page_y", element.get("@page_y"));
            return null;
        }
        case "report":
            if (document == null) {
                return "No document to report";
            }
            for (AXml element : document.findAll("element")) {
                docRef.appendChild(element.cloneMutableDeep());
            }
            return null;
        case "close":
            if (document == null) {
                return "No document to close";
            }
            documents.remove(document.get("@uid"));
            return null;
        default:
            return null;
        }
    }
}
