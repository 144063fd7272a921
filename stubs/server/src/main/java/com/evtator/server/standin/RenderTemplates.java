package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Stands in for the server's layout renderer (the layout program the server runs to open, change,
 * save and export a layout document), which cannot be had: a plain renderer that renders no
 * content. client.common.render answers each renderer.command of the request: the box commands
 * (place, detach, edit-placement, move-box) and rename-group change the document asset's
 * relations and elements, copy-pagearea-asset and detach-pagearea put a stored pagearea's elements
 * in the document and take one out,
 * save writes a copy
 * of the layout's own master file, preview a blank picture of each page, text-content the names of
 * each page's boxes, all as temp files (@corpus:asset-temp-filesystem/-filepath); assets keeps only
 * the opened document assets, as sent. renderer.render-pdf-command writes a PDF with the box frames
 * of the layout's pages; renderer.check-renderer-available tells whether the renderer takes the
 * given asset (one with a master file); translation.preview-ind a blank picture of each text box
 * (param.box) of the layout in the data slot, at param@scale, with the paragraphs of the story
 * file of the text asset sent with it; script answers the names of the boxes it ran on. The second
 * step of a render drops the files not taken.
 */
final class RenderTemplates implements TemplateSet, CommandStates {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "client.common.render":
            if (step == 0) {
                render(cmd);
                return CMD_COMPLETED;
            }
            dropFiles(cmd, cmd.cmdXml().findAll("renderer.command"));
            return CMD_FINISHED;
        case "renderer.render-pdf-command":
            if (step == 0) {
                renderPdf(cmd);
                return CMD_COMPLETED;
            }
            dropFiles(cmd, cmd.cmdXml().findAll("renderer-commands.command"));
            return CMD_FINISHED;
        case "translation.preview-ind":
            if (step == 0) {
                previewBoxes(cmd);
                return CMD_COMPLETED;
            }
            for (AXml preview : cmd.cmdXml().findAll("param.format.preview")) {
                Files.deleteIfExists(cmd.session.server.store.file(preview.get("@fsname"), preview.get("@url")));
            }
            return CMD_FINISHED;
        case "renderer.check-renderer-available":
            AXml asset = cmd.cmdXml().find("asset");
            cmd.cmdXml().put("result@rendererAvailable", asset == null || asset.find("storage_item@key", "master") != null);
            return CMD_FINISHED;
        default:
            return null;
        }
    }

    /** Runs the renderer commands on the documents they open (assets.asset of open@asset_id). */
    private static void render(Command cmd) throws Exception {
        AXml cmdXml = cmd.cmdXml();
        Map<String, AXml> documents = new HashMap<>();
        for (AXml command : cmdXml.findAll("renderer.command")) {
            String method = command.get("@method", "");
            String ref = command.get("@document_ref_id", "1");
            if (method.equals("open")) {
                AXml document = cmdXml.find("assets.asset@id", command.get("@asset_id"));
                if (document == null) {
                    throw new RMIServerException("srv-ex-layout-unavailable", "No document asset " + command.get("@asset_id") + " to open");
                }
                documents.put(ref, document);
                continue;
            }
            AXml document = documents.get(ref);
            if (document == null) {
                continue;
            }
            switch (method) {
            case "save":
                AXml master = document.find("storage_item@key", "master");
                Path source = master == null ? null : cmd.session.server.store.file(master.get("@filesys_name"), master.get("@relpath"));
                if (source == null || !Files.isRegularFile(source)) {
                    throw new RMIServerException("notFound", "No master file of layout " + document.get("@id"));
                }
                Files.copy(source, tempFile(cmd, command, source.getFileName().toString()));
                command.setAttr("corpus:app_version", master.get("@app_version", ""));
                break;
            case "preview":
                int resolution = command.getInt("@resolution", 72);
                if (command.getAttr("asset_element_id") != null) {
                    writePreview(page(document, command.get("@asset_element_id")), resolution, tempFile(cmd, command, "preview.jpg"));
                } else {
                    for (AXml page : elements(document, "kind", "page")) {
                        AXml file = command.appendNewChild("file").setAttr("element_idx", page.get("@idx"));
                        writePreview(page, resolution, tempFile(cmd, file, "preview.jpg"));
                    }
                }
                break;
            case "text-content":
                for (AXml page : elements(document, "kind", "page")) {
                    AXml file = command.appendNewChild("file").setAttr("element_idx", page.get("@idx")).setAttr("mimetype", "text/plain");
                    StringBuilder text = new StringBuilder();
                    for (AXml box : elements(document, "parent_idx", page.get("@idx"))) {
                        text.append(box.get("@name", "")).append('\n');
                    }
                    Files.writeString(tempFile(cmd, file, "content.txt"), text);
                }
                break;
            case "rename-group":
                for (AXml group : document.findAll("asset_element.placeholder_group_xml")) {
                    if (command.get("@group_id", "").equals(group.getAttr("group-id"))) {
                        group.setAttr("group-name", command.get("@group_name"));
                        DXml.setModified(group.getParentNode(), true);
                    }
                }
                break;
            case "place":
            case "detach":
            case "edit-placement":
            case "move-box":
                changeBox(document, command, method);
                break;
            case "copy-pagearea-asset":
                copyPagearea(cmd, document, command);
                break;
            case "detach-pagearea":
                for (AXml element : subtree(document, elements(document, "id_extern", command.get("@uid")))) {
                    for (AXml rel : document.findAll("child_asset_element_rel")) {
                        if (element.get("@idx").equals(rel.getAttr("parent_idx")) && "actual".equals(rel.getAttr("type")) && !DXml.isDeleted(rel)) {
                            drop(document, rel);
                        }
                    }
                    remove(element);
                }
                break;
            case "script":
                // the layout program would run the script asset's file: the stand-in answers the names of the boxes it was given
                List<String> names = new ArrayList<>();
                for (AXml box : command.findAll("boxes.box")) {
                    for (AXml element : elements(document, "id_extern", box.get("@uid"))) {
                        names.add(element.get("@name", box.get("@uid")));
                    }
                }
                command.create("script").setAttr("result", String.join(", ", names));
                break;
            default:
                // the stand-in renders no content: other commands leave the document as the client sent it
                break;
            }
        }
        for (AXml element : cmdXml.findAll("assets.asset.asset_element")) {
            // new elements named by the client's temporary uid get a uid of the document
            if (element.get("@id_extern", "").startsWith("#")) {
                cmdXml.create("uid-map").appendNewChild("uid-mapping").setAttr("from", element.get("@id_extern")).setAttr("to", "u" + element.get("@idx"));
                element.setAttr("id_extern", "u" + element.get("@idx"));
            }
        }
        for (AXml asset : cmdXml.findAll("assets.asset")) {
            if (!documents.containsValue(asset)) {
                asset.remove();
            }
        }
    }

    /**
     * Applies a box command (@uid the box element's id_extern) to the document, marking what it
     * changes for the client's update: place puts the asset place_asset_id (its element
     * place_asset_element_id) in the box, detach takes the box's placement away, edit-placement
     * sets its scale, offset (points) and rotation, move-box the box's offset and size (points).
     */
    private static void changeBox(AXml document, AXml command, String method) throws RMIServerException {
        List<AXml> boxes = elements(document, "id_extern", command.get("@uid"));
        if (boxes.isEmpty()) {
            throw new RMIServerException("notFound", "No box " + command.get("@uid") + " in layout " + document.get("@id"));
        }
        AXml box = boxes.get(0);
        AXml rel = null;
        for (AXml candidate : document.findAll("child_asset_element_rel")) {
            rel = "actual".equals(candidate.getAttr("type")) && box.get("@idx").equals(candidate.getAttr("parent_idx")) && !DXml.isDeleted(candidate)
                    ? candidate : rel;
        }
        float mm = 25.4f / 72;
        switch (method) {
        case "move-box":
            box.setAttr("xoffsmm", command.getDouble("@xoffset", 0) * mm).setAttr("yoffsmm", command.getDouble("@yoffset", 0) * mm);
            if (command.getAttr("width") != null) {
                box.setAttr("width_mm", command.getDouble("@width", 0) * mm).setAttr("height_mm", command.getDouble("@height", 0) * mm);
            }
            DXml.setModified(box, true);
            break;
        case "edit-placement":
            if (rel == null) {
                throw new RMIServerException("notFound", "No placement in box " + command.get("@uid"));
            }
            rel.setAttr("scale_x", command.get("@xscale")).setAttr("scale_y", command.get("@yscale")).setAttr("rotation", command.get("@rotation"));
            rel.setAttr("xoffsmm", command.getDouble("@xoffset", 0) * mm).setAttr("yoffsmm", command.getDouble("@yoffset", 0) * mm);
            DXml.setModified(rel, true);
            break;
        default:
            if (rel != null) {
                drop(document, rel);
            }
            if (method.equals("place")) {
                String child = command.get("@place_asset_id");
                boolean related = false;
                for (AXml assetRel : document.findAll("child_asset_rel")) {
                    related |= child.equals(assetRel.getAttr("child_asset")) && "actual".equals(assetRel.getAttr("type")) && !DXml.isDeleted(assetRel);
                }
                if (!related) {
                    DXml.setNew(document.appendNewChild("child_asset_rel").setAttr("parent_asset", document.get("@id")).setAttr("parent_currversion", 0)
                            .setAttr("child_asset", child).setAttr("child_currversion", 0).setAttr("type", "actual"), true);
                }
                DXml.setNew(document.appendNewChild("child_asset_element_rel").setAttr("parent_asset", document.get("@id")).setAttr("parent_currversion", 0)
                        .setAttr("parent_idx", box.get("@idx")).setAttr("child_asset", child).setAttr("child_currversion", 0)
                        .setAttr("child_idx", command.get("@place_asset_element_id", "0")).setAttr("type", "actual").setAttr("rel_idx", 0)
                        .setAttr("xoffsmm", 0).setAttr("yoffsmm", 0).setAttr("manual_placement", command.get("@is_manual_placement", "false")), true);
            }
            break;
        }
    }

    /**
     * Copies the pagearea element place_asset_element_id of the stored asset place_asset_id, with
     * its child elements and their element relations, under the element parent_uid at
     * xoffset/yoffset (points); the copies take the uids the command gives (@uid, uid-mapping).
     */
    private static void copyPagearea(Command cmd, AXml document, AXml command) throws Exception {
        AXml source = cmd.session.server.store.readAsset(command.getInt("@place_asset_id", 0));
        List<AXml> parents = elements(document, "id_extern", command.get("@parent_uid"));
        List<AXml> roots = source == null ? List.of() : elements(source, "idx", command.get("@place_asset_element_id"));
        if (parents.isEmpty() || roots.isEmpty()) {
            throw new RMIServerException("notFound", "No pagearea " + command.get("@place_asset_id") + "/" + command.get("@place_asset_element_id")
                    + " or parent " + command.get("@parent_uid") + " for layout " + document.get("@id"));
        }
        Map<String, String> uids = new HashMap<>();
        for (AXml mapping : command.findAll("uid-mapping")) {
            uids.put(mapping.get("@from"), mapping.get("@to"));
        }
        int next = 0;
        for (AXml element : document.findAll("asset_element")) {
            next = Math.max(next, element.getInt("@idx", 0) + 1);
        }
        Map<String, String> idx = new HashMap<>();
        List<AXml> copied = subtree(source, roots);
        for (AXml element : copied) {
            idx.put(element.get("@idx"), String.valueOf(next++));
        }
        float mm = 25.4f / 72;
        for (AXml element : copied) {
            AXml copy = element.cloneMutableDeep();
            copy.setAttr("idx", idx.get(element.get("@idx")));
            copy.setAttr("parent_idx", element == roots.get(0) ? parents.get(0).get("@idx") : idx.get(element.get("@parent_idx")));
            if (copy.getAttr("next_idx") != null) {
                copy.setAttr("next_idx", idx.get(element.get("@next_idx")));
            }
            if (element == roots.get(0)) {
                copy.setAttr("id_extern", command.get("@uid"));
                copy.setAttr("xoffsmm", command.getDouble("@xoffset", 0) * mm).setAttr("yoffsmm", command.getDouble("@yoffset", 0) * mm);
                if (command.getAttr("width") != null) {
                    copy.setAttr("width_mm", command.getDouble("@width", 0) * mm).setAttr("height_mm", command.getDouble("@height", 0) * mm);
                }
            } else {
                copy.setAttr("id_extern", uids.getOrDefault(element.get("@id_extern"), element.get("@id_extern")));
            }
            document.appendChild(copy);
            DXml.setNew(copy, true);
        }
        for (AXml rel : source.findAll("child_asset_element_rel")) {
            if ("actual".equals(rel.getAttr("type")) && idx.containsKey(rel.getAttr("parent_idx"))) {
                AXml copy = rel.cloneMutableDeep();
                copy.remove("@sid");
                copy.setAttr("parent_asset", document.get("@id")).setAttr("parent_currversion", 0).setAttr("parent_idx", idx.get(rel.getAttr("parent_idx")));
                document.appendChild(copy);
                DXml.setNew(copy, true);
            }
        }
    }

    /** The actual elements given and all their descendants, parents first. */
    private static List<AXml> subtree(AXml document, List<AXml> roots) {
        List<AXml> result = new ArrayList<>(roots);
        for (int i = 0; i < result.size(); i++) {
            result.addAll(elements(document, "parent_idx", result.get(i).get("@idx")));
        }
        return result;
    }

    /** Takes the placement away, and the asset's relation with it when no other box shows the asset. */
    private static void drop(AXml document, AXml rel) {
        String child = rel.getAttr("child_asset");
        remove(rel);
        for (AXml other : document.findAll("child_asset_element_rel")) {
            if (child.equals(other.getAttr("child_asset")) && "actual".equals(other.getAttr("type")) && !DXml.isDeleted(other)) {
                return;
            }
        }
        for (AXml assetRel : document.findAll("child_asset_rel")) {
            if (child.equals(assetRel.getAttr("child_asset")) && "actual".equals(assetRel.getAttr("type"))) {
                remove(assetRel);
            }
        }
    }

    /** A new child goes, a stored one is marked deleted. */
    private static void remove(AXml child) {
        if (DXml.isNew(child)) {
            child.remove();
        } else {
            DXml.setDeleted(child, true);
        }
    }

    /**
     * Answers a picture of each param.box (@id_extern, @element_idx) of the layout among the
     * data slot's assets, of the box's size at 72 dpi times param@scale, showing the paragraphs of
     * the story file of the other asset sent (the text asset), as param.format.preview
     * (@fsname, @url) in the order of the boxes.
     */
    private static void previewBoxes(Command cmd) throws Exception {
        AXml cmdXml = cmd.cmdXml();
        AXml data = (AXml) cmd.slot("data");
        AXml format = cmdXml.create("param.format");
        List<String> lines = new ArrayList<>();
        for (AXml asset : data == null ? List.<AXml>of() : data.findAll("assets.asset")) {
            AXml master = asset.find("storage_item@key", "master");
            Path file = master == null ? null : master.getAttr("temp_relpath") != null
                ? cmd.session.server.store.file(master.getAttr("temp_filesys_name"), master.getAttr("temp_relpath"))
                : cmd.session.server.store.file(master.getAttr("filesys_name"), master.getAttr("relpath"));
            if (lines.isEmpty() && file != null && Files.isRegularFile(file) && !asset.get("@type", "").equals("layout")) {
                try (java.io.InputStream in = Files.newInputStream(file)) {
                    paragraphs(Store.parse(in), lines);
                } catch (IOException ex) {
                    // not a story file: the box stays blank
                }
            }
        }
        for (AXml box : cmdXml.findAll("param.box")) {
            AXml element = null;
            for (AXml asset : data == null ? List.<AXml>of() : data.findAll("assets.asset")) {
                List<AXml> boxes = elements(asset, "id_extern", box.get("@id_extern"));
                element = boxes.isEmpty() ? element : boxes.get(0);
            }
            if (element == null) {
                throw new RMIServerException("notFound", "No box " + box.get("@id_extern") + " in the layout");
            }
            AXml preview = format.appendNewChild("preview");
            writePreview(element, (int) Math.round(72 * cmdXml.getDouble("param@scale", 1)), tempFile(cmd, preview, "box.jpg"), lines);
            preview.setAttr("fsname", preview.getAttr("corpus:asset-temp-filesystem")).setAttr("url", preview.getAttr("corpus:asset-temp-filepath"));
        }
    }

    /** Writes a PDF of the layout params.layout-assets.asset@id: a page a page element with its box frames. */
    private static void renderPdf(Command cmd) throws Exception {
        AXml cmdXml = cmd.cmdXml();
        AXml layout = cmdXml.find("assets.asset@id", cmdXml.get("params.layout-assets.asset@id"));
        if (layout == null) {
            throw new RMIServerException("srv-ex-layout-unavailable", "No layout asset to render");
        }
        AXml command = cmdXml.create("renderer-commands").appendNewChild("command").setAttr("method", "pdf");
        command.setAttr("pdf_stylename", cmdXml.get("params@pdf_stylename"));
        float pt = 72 / 25.4f;
        try (PDDocument pdf = new PDDocument()) {
            for (AXml page : elements(layout, "kind", "page")) {
                PDPage pdfPage = new PDPage(new PDRectangle(mm(page, "width_mm", 210) * pt, mm(page, "height_mm", 297) * pt));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    float height = pdfPage.getMediaBox().getHeight();
                    for (AXml box : elements(layout, "parent_idx", page.get("@idx"))) {
                        content.addRect(mm(box, "xoffsmm", 0) * pt, height - (mm(box, "yoffsmm", 0) + mm(box, "height_mm", 0)) * pt,
                                mm(box, "width_mm", 0) * pt, mm(box, "height_mm", 0) * pt);
                    }
                    content.stroke();
                }
            }
            pdf.save(tempFile(cmd, command, "layout.pdf").toFile());
        }
    }

    /** A new temp file of the session, named on target as @corpus:asset-temp-filesystem/-filepath. */
    private static Path tempFile(Command cmd, AXml target, String name) throws IOException {
        String fsName = cmd.session.getTempFilesystemName(null, null);
        String relPath = UUID.randomUUID() + "-" + name;
        Path file = cmd.session.server.store.file(fsName, relPath);
        Files.createDirectories(file.getParent());
        target.setAttr("corpus:asset-temp-filesystem", fsName);
        target.setAttr("corpus:asset-temp-filepath", relPath);
        return file;
    }

    /** Deletes the temp files the commands name that the client did not take. */
    private static void dropFiles(Command cmd, Iterable<AXml> commands) throws IOException {
        for (AXml command : commands) {
            ArrayList<AXml> named = new ArrayList<>(command.findAll("file"));
            named.add(command);
            for (AXml file : named) {
                if (file.getAttr("corpus:asset-temp-filepath") != null) {
                    Files.deleteIfExists(cmd.session.server.store.file(file.getAttr("corpus:asset-temp-filesystem"), file.getAttr("corpus:asset-temp-filepath")));
                }
            }
        }
    }

    /** The texts (Content) of each paragraph (ParagraphStyleRange) of a story file. */
    private static void paragraphs(AXml node, List<String> lines) {
        for (AXml child = node.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (child.getNodeName().equals("ParagraphStyleRange")) {
                lines.add("");
            }
            if (child.getNodeName().equals("Content") && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + child.getTextValue());
            }
            paragraphs(child, lines);
        }
    }

    private static void writePreview(AXml page, int resolution, Path file) throws IOException {
        writePreview(page, resolution, file, List.of());
    }

    /** A white picture of the page's size at the resolution, with the lines of text from its top left. */
    private static void writePreview(AXml page, int resolution, Path file, List<String> lines) throws IOException {
        int width = Math.max(1, Math.round(mm(page, "width_mm", 210) / 25.4f * resolution));
        int height = Math.max(1, Math.round(mm(page, "height_mm", 297) / 25.4f * resolution));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(g.getFont().deriveFont(resolution / 7f));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), resolution / 10, (i + 1) * resolution / 5);
        }
        g.dispose();
        ImageIO.write(image, "jpeg", file.toFile());
    }

    /** The actual element of the index. */
    private static AXml page(AXml document, String idx) throws RMIServerException {
        List<AXml> pages = elements(document, "idx", idx);
        if (!pages.isEmpty()) {
            return pages.get(0);
        }
        throw new RMIServerException("notFound", "No page " + idx + " in layout " + document.get("@id"));
    }

    /** The actual elements of the document whose attribute has the value. */
    private static List<AXml> elements(AXml document, String attr, String value) {
        List<AXml> elements = new ArrayList<>();
        for (AXml element : document.findAll("asset_element")) {
            if ("actual".equals(element.getAttr("type")) && value != null && value.equals(element.getAttr(attr))) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static float mm(AXml element, String name, float missing) {
        String value = element.getAttr(name);
        return value == null ? missing : Float.parseFloat(value);
    }
}
