package com.evtator.server.standin;

import static com.evtator.server.rmi.CommandStates.CMD_COMPLETED;
import static com.evtator.server.rmi.CommandStates.CMD_FINISHED;

import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

/**
 * The commands of the client's general area that the stand-in server answers: the user messages,
 * kept in the store's messages.xml (message elements, each held by the party of its @owner;
 * message-levels the priorities), the messages of assets (message children of an asset), and the
 * Image Info window's asset.extract-metadata and the metadata mapping of new assets (asset.metadata-mapper).
 */
final class GeneralTemplates implements TemplateSet {

    /** The messages' time stamps, as the client reads them. */
    static final String TIMESTAMP_FORMAT = "dd.MM.yyyy-HH:mm:ss Z";

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        Store store = cmd.session.server.store;
        switch (template != null ? template : "") {
        case "message.get-user-messages":
            AXml cmdXml = cmd.cmdXml();
            cmdXml.remove("messages");
            cmdXml.appendChild(userMessages(store, cmd.session.user("id", "0")));
            return CMD_FINISHED;
        case "message.message":
            return CMD_FINISHED;
        case "message.message-command":
            sendMessages(cmd, store);
            return CMD_FINISHED;
        case "message.update-user-messages":
            updateMessages(store, cmd.session.user("id", "0"), cmd.cmdXml().findAll("data.message"));
            return CMD_FINISHED;
        case "message.delete-messages":
            deleteMessages(cmd, store);
            return CMD_FINISHED;
        case "asset.extract-metadata":
            cmd.setSlot("data", extractMetadata(cmd.cmdXml(), store));
            return CMD_FINISHED;
        case "asset.metadata-mapper":
            mapMetadata((AXml) cmd.slot("data"), store);
            return CMD_FINISHED;
        case "server.asset-statistics":
        case "server.message-statistics":
            return showStatistics(cmd, template, step);
        default:
            return null;
        }
    }

    /**
     * The server actions of server-actions.xml: step 0 asks the client to show the figures counted
     * in the store (a target of method showMessage), the next step ends the command.
     */
    private static int showStatistics(Command cmd, String template, int step) throws IOException {
        AXml cmdXml = cmd.cmdXml();
        cmdXml.remove("target");
        if (step > 0) {
            return CMD_FINISHED;
        }
        Map<String, Integer> counts = new TreeMap<>();
        if ("server.asset-statistics".equals(template)) {
            for (AXml asset : cmd.session.server.store.readAllAssets()) {
                counts.merge(asset.get("@type", "?"), 1, Integer::sum);
            }
        } else {
            for (AXml message : userMessages(cmd.session.server.store, cmd.session.user("id", "0")).findAll("message")) {
                counts.merge(message.getInt("@notice", 0) == 0 ? "unread" : "read", 1, Integer::sum);
            }
        }
        StringBuilder text = new StringBuilder();
        counts.forEach((key, count) -> text.append(key).append(": ").append(count).append('\n'));
        cmdXml.appendNewChild("target").setAttr("method", "showMessage").setAttr("message", text.length() > 0 ? text.toString() : "none");
        return CMD_COMPLETED;
    }

    /**
     * The metadata of the uploaded picture (files.file@filesystem/@relpath): its size, format and the
     * metadata javax.imageio reads from it, params@iptc-charset, and the stored assets whose
     * storage item holds the same bytes.
     */
    static AXml extractMetadata(AXml cmdXml, Store store) throws IOException, RMIServerException {
        AXml fileNd = cmdXml.find("files.file");
        Path upload = store.file(fileNd != null ? fileNd.get("@filesystem") : null, fileNd != null ? fileNd.get("@relpath") : null);
        AXml metadata = fileMetadata(upload);
        if (metadata.getAttr("format") == null) {
            throw new RMIServerException("unsupportedFormat", "No picture format reads " + upload.getFileName());
        }
        metadata.setAttr("iptc-charset", cmdXml.get("params@iptc-charset", ""));
        byte[] bytes = Files.readAllBytes(upload);
        for (AXml asset : store.readAllAssets()) {
            for (AXml item : asset.findAll("storage_item")) {
                Path stored = item.get("@relpath") != null ? store.file(item.get("@filesys_name"), item.get("@relpath")) : null;
                if (stored != null && Files.isRegularFile(stored) && Files.size(stored) == bytes.length
                        && java.util.Arrays.equals(Files.readAllBytes(stored), bytes)) {
                    metadata.appendNewChild("asset").setAttr("id", asset.get("@id")).setAttr("name", asset.get("@name", ""))
                        .setAttr("storage", item.get("@key", ""));
                }
            }
        }
        AXml data = AXml.createElement("data");
        data.appendChild(metadata);
        return data;
    }

    /** The file's length and, if a javax.imageio reader takes it, its format, size in pixels and standard metadata tree. */
    static AXml fileMetadata(Path file) throws IOException {
        AXml metadata = AXml.createElement("metadata");
        metadata.setAttr("filelength", Files.size(file));
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                metadata.setAttr("format", reader.getFormatName()).setAttr("width_px", reader.getWidth(0)).setAttr("height_px", reader.getHeight(0));
                IIOMetadata imageMetadata = reader.getImageMetadata(0);
                if (imageMetadata != null && imageMetadata.isStandardMetadataFormatSupported()) {
                    appendNode(metadata, imageMetadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName));
                }
                reader.dispose();
            }
        }
        return metadata;
    }

    /**
     * Each asset of the data slot (answered in place, in the order sent) takes the metadata of its
     * master file, the upload or else the stored file: @format its name's extension, the storage
     * item its filelength and, for a picture, width_px and height_px.
     */
    static void mapMetadata(AXml data, Store store) throws IOException {
        for (AXml asset : data.findAll("assets.asset")) {
            AXml master = asset.find("storage_item@key", "master");
            if (master == null) {
                continue;
            }
            boolean upload = master.getAttr("temp_relpath") != null;
            Path file = store.file(master.getAttr(upload ? "temp_filesys_name" : "filesys_name"), master.getAttr(upload ? "temp_relpath" : "relpath"));
            AXml metadata = fileMetadata(file);
            String name = master.get("@original_name", file.getFileName().toString());
            asset.setAttr("format", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            for (String attr : new String[] { "filelength", "width_px", "height_px" }) {
                if (metadata.getAttr(attr) != null) {
                    master.setAttr(attr, metadata.getAttr(attr));
                }
            }
        }
    }

    private static void appendNode(AXml parent, Node node) {
        AXml element = parent.appendNewChild(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            element.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            appendNode(element, child);
        }
    }

    /** A new message.message command holds the priorities of the store. */
    @Override
    public void created(Command cmd, String template) throws IOException {
        if ("message.message".equals(template)) {
            AXml levels = readMessages(cmd.session.server.store).find("message-levels");
            cmd.cmdXml().appendChild(levels != null ? levels.cloneMutableDeep() : AXml.createElement("message-levels"));
        }
    }

    static synchronized AXml readMessages(Store store) throws IOException {
        AXml messages = store.readXml("messages.xml");
        return messages != null ? messages : AXml.createElement("messages");
    }

    static synchronized void writeMessages(Store store, AXml messages) throws IOException {
        Path file = store.resolve("messages.xml");
        Path temp = file.resolveSibling("messages.tmp");
        Files.write(temp, messages.toBytes("UTF-8"));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The messages the party holds, without @owner. */
    static AXml userMessages(Store store, String partyId) throws IOException {
        AXml result = AXml.createElement("messages");
        for (AXml message : readMessages(store).findAll("message")) {
            if (partyId.equals(message.get("@owner"))) {
                AXml copy = message.cloneMutableDeep();
                copy.remove("@owner");
                result.appendChild(copy);
            }
        }
        return result;
    }

    /**
     * Sends each messages element of the command (@subject, @content, @message_level, message@target
     * children): a copy for each target party, unread, and a user-message event to its sessions.
     */
    private static void sendMessages(Command cmd, Store store) throws IOException, RMIServerException {
        List<AXml> sent = new ArrayList<>();
        synchronized (GeneralTemplates.class) {
            AXml all = readMessages(store);
            int nextId = all.getInt("@next-id", 1);
            for (AXml draft : cmd.cmdXml().findAll("messages")) {
                Set<String> targets = new LinkedHashSet<>();
                for (AXml target : draft.findAll("message")) {
                    if (target.get("@target") != null && !target.get("@target").isEmpty()) {
                        targets.add(target.get("@target"));
                    }
                }
                if (targets.isEmpty()) {
                    throw new RMIServerException("noRecipient", "The message has no recipient.");
                }
                String timestamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
                for (String target : targets) {
                    AXml message = all.appendNewChild("message");
                    message.setAttr("id", nextId++);
                    message.setAttr("owner", target);
                    message.setAttr("source_party", cmd.session.user("id", "0"));
                    message.setAttr("target_party_list", String.join(",", targets));
                    message.setAttr("title", draft.get("@subject", ""));
                    message.setAttr("message", draft.get("@content", ""));
                    message.setAttr("message_level", draft.get("@message_level", "0"));
                    message.setAttr("timestamp", timestamp);
                    message.setAttr("notice", 0);
                    sent.add(message);
                }
            }
            all.setAttr("next-id", nextId);
            writeMessages(store, all);
        }
        for (AXml message : sent) {
            notifyOwner(cmd, message.get("@owner"), new String[] { message.get("@id"), message.get("@source_party"),
                message.get("@title"), message.get("@timestamp"), message.get("@message_level"), message.get("@owner") });
        }
    }

    /** A user-message event (the owner's party id as param 5) to each session of the owner. */
    private static void notifyOwner(Command cmd, String owner, String[] params) {
        for (Session session : cmd.session.server.sessions) {
            if (owner.equals(session.user("id", "0"))) {
                AXml event = AXml.createElement("event");
                event.setAttr("target", "message");
                event.setAttr("method", "user-message");
                event.setAttr("server", cmd.session.server.setting("server-name", "stand-in"));
                for (String param : params) {
                    event.appendNewChild("param").setTextValue(param);
                }
                session.events.add(event);
            }
        }
    }

    /** Sets @notice of the party's messages to the @read of the given message elements (by @id). */
    private static synchronized void updateMessages(Store store, String partyId, List<AXml> changes) throws IOException {
        AXml all = readMessages(store);
        for (AXml change : changes) {
            for (AXml message : all.findAll("message")) {
                if (partyId.equals(message.get("@owner")) && message.get("@id").equals(change.get("@id"))) {
                    message.setAttr("notice", change.getInt("@read", 0));
                }
            }
        }
        writeMessages(store, all);
    }

    /**
     * Deletes the messages of data.message (by @id): with data@user_id those that party holds,
     * without it the message children of the stored assets, then sends an AssetEvent of each changed
     * asset to all sessions.
     */
    private static void deleteMessages(Command cmd, Store store) throws IOException {
        AXml data = cmd.cmdXml().find("data");
        if (data == null) {
            return;
        }
        Set<String> ids = new LinkedHashSet<>();
        for (AXml message : data.findAll("message")) {
            ids.add(message.get("@id"));
        }
        if (data.get("@user_id") != null) {
            synchronized (GeneralTemplates.class) {
                AXml all = readMessages(store);
                for (AXml message : all.findAll("message")) {
                    if (data.get("@user_id").equals(message.get("@owner")) && ids.contains(message.get("@id"))) {
                        message.remove();
                    }
                }
                writeMessages(store, all);
            }
            notifyOwner(cmd, data.get("@user_id"), new String[] { "", "", "", "", "", data.get("@user_id") });
            return;
        }
        for (AXml asset : store.readAllAssets()) {
            boolean changed = false;
            for (AXml message : asset.findAll("message")) {
                if (ids.contains(message.get("@id"))) {
                    message.remove();
                    changed = true;
                }
            }
            if (changed) {
                // the event names the new version the asset is stored as, with its ccn
                store.writeAsset(store.prepareAsset(asset));
                AXml event = LayoutTemplates.changeEvent(cmd, asset);
                for (Session session : cmd.session.server.sessions) {
                    session.events.add(event.cloneMutableDeep());
                }
            }
        }
    }
}
