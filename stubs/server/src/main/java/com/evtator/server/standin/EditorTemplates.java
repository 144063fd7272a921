package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** The commands of the client's editor area that the stand-in server answers. */
final class EditorTemplates implements TemplateSet, CommandStates {

    private static final Pattern RESOURCE_URL = Pattern.compile("assets/asset/key/([^/;]+)(/storage/master/file)?");

    private static final Pattern TRANSFORM_URL = Pattern.compile("assets/asset/id/(\\d+)(?:/version/-?\\d+)?/transform;key=([^;]+)(;.*)?");

    /** The attributes that tell the children of an asset apart (storage items, elements, features). */
    private static final String[] CHILD_KEYS = { "id", "sid", "key", "element_idx", "type", "idx", "feature", "value_key", "child_asset",
        "parent_asset" };

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "client.common.pictureeditor":
            editPicture(cmd);
            return CMD_FINISHED;
        case "asset.xslfop.execute2":
            // the second step comes when the client has the files: they are dropped
            if (step == 0) {
                renderXsl(cmd);
                return CMD_COMPLETED;
            }
            dropRendered(cmd);
            return CMD_FINISHED;
        case "content_convert.content-convert-client":
            // the second step comes when the client has downloaded the stories: they are dropped
            if (step == 0) {
                convertStories(cmd);
                return CMD_COMPLETED;
            }
            Files.deleteIfExists(cmd.session.server.store.file(cmd.cmdXml().get("@fsname"), cmd.cmdXml().get("@relurl")));
            return CMD_FINISHED;
        case "content_convert.content-update-client":
            splitStories(cmd);
            return CMD_FINISHED;
        default:
            return null;
        }
    }

    /**
     * Gathers the ICML stories of an InCopy story (the master storage items of its elements) as the
     * rich-text editor reads them: a document whose normstory children (@idx the element index) hold
     * each story's Document or SnippetRoot; written as a temp file, answered as @fsname/@relurl.
     */
    private static void convertStories(Command cmd) throws IOException, RMIServerException {
        AXml cmdXml = cmd.cmdXml();
        Store store = cmd.session.server.store;
        int id = cmdXml.getInt("assets.asset@id", 0);
        AXml asset = store.readAsset(id);
        if (asset == null) {
            throw new RMIServerException("notFound", "No asset " + id);
        }
        AXml document = AXml.createElement("normdoc");
        for (AXml storage : asset.findAll("storage_item")) {
            Path file = store.file(storage.getAttr("filesys_name"), storage.getAttr("relpath"));
            if ("master".equals(storage.getAttr("key")) && Files.isRegularFile(file)) {
                AXml root;
                try (java.io.InputStream in = Files.newInputStream(file)) {
                    root = Store.parse(in);
                }
                AXml story = document.appendNewChild("normstory").setAttr("idx", storage.getInt("@element_idx", 0));
                for (AXml child = root; child != null; child = child.getFirstChildElement()) {
                    if (child.getNodeName().equals("Document") || child.getNodeName().equals("SnippetRoot")) {
                        story.appendChild(child.cloneMutableDeep());
                        break;
                    }
                }
            }
        }
        if (document.getFirstChildElement() == null) {
            throw new RMIServerException("notFound", "No story file in asset " + id);
        }
        String fsName = cmd.session.getTempFilesystemName(null, null);
        String relUrl = UUID.randomUUID() + ".xml";
        Path out = store.file(fsName, relUrl);
        Files.createDirectories(out.getParent());
        document.exportXml(out.toFile(), "UTF-8");
        cmdXml.setAttr("fsname", fsName);
        cmdXml.setAttr("relurl", relUrl);
    }

    /**
     * Splits the edited stories the client uploaded (@fsname/@relpath, normstory children) into one
     * ICML file each (its Document under a snippet root, as the story files are stored), answered
     * as targetfiles.file (@fsname, @relpath, @idx the element index).
     */
    private static void splitStories(Command cmd) throws IOException, RMIServerException {
        AXml cmdXml = cmd.cmdXml();
        Store store = cmd.session.server.store;
        Path upload = store.file(cmdXml.get("@fsname"), cmdXml.get("@relpath"));
        if (!Files.isRegularFile(upload)) {
            throw new RMIServerException("notFound", "No uploaded content " + cmdXml.get("@relpath"));
        }
        AXml document;
        try (java.io.InputStream in = Files.newInputStream(upload)) {
            document = Store.parse(in);
        }
        AXml targets = cmdXml.create("targetfiles");
        String fsName = cmd.session.getTempFilesystemName(null, null);
        for (AXml story : document.findAll("normstory")) {
            AXml snippet = AXml.createElement("snippet");
            for (AXml child = story.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                snippet.appendChild(child.cloneMutableDeep());
            }
            String relPath = UUID.randomUUID() + ".icml";
            Path out = store.file(fsName, relPath);
            Files.createDirectories(out.getParent());
            snippet.exportXml(out.toFile(), "UTF-8");
            targets.appendNewChild("file").setAttr("fsname", fsName).setAttr("relpath", relPath).setAttr("idx", story.getAttr("idx"));
        }
        if (targets.getFirstChildElement() == null) {
            throw new RMIServerException("notFound", "No normstory in the uploaded content");
        }
    }

    /**
     * Applies the picture editor's operations (ops.op: crop, rotate, flip, scale) to the file
     * param@inFsName/@inRelURL and writes the result as a new file of the temp file system,
     * answered as result@outFsName/@outRelPath.
     */
    private static void editPicture(Command cmd) throws IOException, RMIServerException {
        AXml cmdXml = cmd.cmdXml();
        Store store = cmd.session.server.store;
        Path in = store.file(cmdXml.get("param@inFsName"), cmdXml.get("param@inRelURL"));
        BufferedImage image = Files.isRegularFile(in) ? ImageIO.read(in.toFile()) : null;
        if (image == null) {
            throw new RMIServerException("notFound", "No picture " + cmdXml.get("param@inFsName") + ":" + cmdXml.get("param@inRelURL"));
        }
        for (AXml op : cmdXml.findAll("ops.op")) {
            image = applyOp(image, op);
        }
        String name = in.getFileName().toString();
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String fsName = cmd.session.getTempFilesystemName(null, null);
        String relPath = UUID.randomUUID() + "." + format;
        Path out = store.file(fsName, relPath);
        Files.createDirectories(out.getParent());
        if (!ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, out.toFile())) {
            throw new RMIServerException("unsupportedFormat", "Cannot write pictures of format " + format);
        }
        cmdXml.put("result@outFsName", fsName);
        cmdXml.put("result@outRelPath", relPath);
    }

    /**
     * Transforms the XML of parameters.format@xml-fsname/@xml-url with the stylesheet of
     * @xsl-fsname/@xsl-url and sets the lines of the result on A4 pages of a PDF; answers the PDF as
     * parameters.format@out-fsname/@out-url and a picture of each page at @preview-res dpi as
     * previews.preview@outfs/@out, all on the temp file system.
     */
    private static void renderXsl(Command cmd) throws Exception {
        AXml cmdXml = cmd.cmdXml();
        AXml format = cmdXml.find("parameters.format");
        Store store = cmd.session.server.store;
        Path xml = store.file(format.get("@xml-fsname"), format.get("@xml-url"));
        Path xsl = store.file(format.get("@xsl-fsname"), format.get("@xsl-url"));
        if (!Files.isRegularFile(xml) || !Files.isRegularFile(xsl)) {
            throw new RMIServerException("notFound", "No content " + format.get("@xml-url") + " or stylesheet " + format.get("@xsl-url"));
        }
        StringWriter text = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toFile()));
            transformer.transform(new StreamSource(xml.toFile()), new StreamResult(text));
        } catch (TransformerException ex) {
            throw new RMIServerException("transformationFailed", "The stylesheet failed: " + ex.getMessageAndLocation());
        }
        String fsName = cmd.session.getTempFilesystemName(null, null);
        String pdfPath = UUID.randomUUID() + ".pdf";
        Path pdf = store.file(fsName, pdfPath);
        Files.createDirectories(pdf.getParent());
        try (PDDocument document = new PDDocument()) {
            PDPageContentStream content = null;
            float y = 0;
            for (String line : text.toString().split("\\r?\\n", -1)) {
                if (content == null || y < 60) {
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(60, PDRectangle.A4.getHeight() - 70);
                    y = PDRectangle.A4.getHeight() - 70;
                }
                content.showText(line.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
                content.newLineAtOffset(0, -16);
                y -= 16;
            }
            content.endText();
            content.close();
            document.save(pdf.toFile());
            PDFRenderer renderer = new PDFRenderer(document);
            AXml previews = cmdXml.create("previews");
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                String previewPath = UUID.randomUUID() + ".jpg";
                ImageIO.write(renderer.renderImageWithDPI(i, Math.max(36, format.getInt("@preview-res", 72)), ImageType.RGB), "jpeg",
                        store.file(fsName, previewPath).toFile());
                previews.appendNewChild("preview").setAttr("outfs", fsName).setAttr("out", previewPath);
            }
        }
        format.setAttr("out-fsname", fsName);
        format.setAttr("out-url", pdfPath);
    }

    /** Deletes the PDF and previews renderXsl answered. */
    private static void dropRendered(Command cmd) throws IOException {
        AXml cmdXml = cmd.cmdXml();
        Store store = cmd.session.server.store;
        AXml format = cmdXml.find("parameters.format");
        if (format != null && format.get("@out-url") != null) {
            Files.deleteIfExists(store.file(format.get("@out-fsname"), format.get("@out-url")));
        }
        for (AXml preview : cmdXml.findAll("previews.preview")) {
            Files.deleteIfExists(store.file(preview.get("@outfs"), preview.get("@out")));
        }
    }

    static BufferedImage applyOp(BufferedImage image, AXml op) throws RMIServerException {
        int w = image.getWidth();
        int h = image.getHeight();
        AffineTransform tx;
        int tw = w;
        int th = h;
        switch (op.get("@op", "")) {
        case "crop":
            int x = Math.max(0, op.getInt("@cropX", 0));
            int y = Math.max(0, op.getInt("@cropY", 0));
            return copy(image.getSubimage(x, y, Math.min(w - x, op.getInt("@cropWidth", w)), Math.min(h - y, op.getInt("@cropHeight", h))));
        case "rotate":
            int quarters = Math.floorMod(op.getInt("@degrees", 0) / 90, 4);
            tw = quarters % 2 == 0 ? w : h;
            th = quarters % 2 == 0 ? h : w;
            tx = new AffineTransform();
            tx.translate(tw / 2.0, th / 2.0);
            tx.quadrantRotate(quarters);
            tx.translate(-w / 2.0, -h / 2.0);
            break;
        case "flip":
            boolean horizontal = "horizontal".equals(op.get("@orientation"));
            tx = horizontal ? new AffineTransform(-1, 0, 0, 1, w, 0) : new AffineTransform(1, 0, 0, -1, 0, h);
            break;
        case "scale":
            tw = op.getInt("@targetWidth", w);
            th = op.getInt("@targetHeight", h);
            tx = AffineTransform.getScaleInstance((double) tw / w, (double) th / h);
            break;
        default:
            throw new RMIServerException("unknownOperation", "Unknown picture operation " + op.get("@op"));
        }
        BufferedImage target = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, tx, null);
        g.dispose();
        return target;
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage target = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return target;
    }

    /**
     * The file of a resource path "assets/asset/id/{id}/transform;key={key}" (the transformed master),
     * "assets/asset/key/{key}" (the resource asset of the key) or "assets/asset/key/{key}/storage/master/file"
     * (its master); null for other paths.
     */
    static Path transformFile(Store store, String path) throws IOException {
        Matcher t = TRANSFORM_URL.matcher(path);
        if (t.matches()) {
            return transformed(store, Integer.parseInt(t.group(1)), t.group(2));
        }
        Matcher k = RESOURCE_URL.matcher(path);
        AXml resource = k.matches() ? resourceAsset(store, URLDecoder.decode(k.group(1), StandardCharsets.UTF_8)) : null;
        if (resource == null) {
            return null;
        }
        int id = resource.getInt("@asset_id", 0);
        return k.group(2) != null ? masterFile(store, id) : store.resolve("assets", id + ".xml");
    }

    /** The row of table resource_asset with the key, null if there is none. */
    private static AXml resourceAsset(Store store, String key) throws IOException {
        AXml resource = null;
        AXml tables = store.readXml("tables.xml");
        for (AXml ra : tables != null ? tables.findAll("data.resource_assets.resource_asset") : new ArrayList<AXml>()) {
            resource = key.equals(ra.getAttr("key")) ? ra : resource;
        }
        return resource;
    }

    /**
     * A temp file with the master XML of the asset transformed by the master of the transformation
     * resource asset (table resource_asset) of the key; the stylesheet gets the asset's id as
     * parameter "asset-id".
     */
    private static Path transformed(Store store, int assetId, String key) throws IOException {
        AXml resource = resourceAsset(store, key);
        Path xsl = resource != null ? masterFile(store, resource.getInt("@asset_id", 0)) : null;
        Path xml = masterFile(store, assetId);
        if (xsl == null || xml == null) {
            throw new FileNotFoundException("No transformation " + key + " of asset " + assetId);
        }
        Path out = store.file("temp", UUID.randomUUID() + ".html");
        Files.createDirectories(out.getParent());
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toFile()));
            transformer.setParameter("asset-id", assetId);
            transformer.transform(new StreamSource(xml.toFile()), new StreamResult(out.toFile()));
        } catch (TransformerException ex) {
            throw new IOException("The stylesheet failed: " + ex.getMessageAndLocation(), ex);
        }
        return out;
    }

    private static Path masterFile(Store store, int assetId) throws IOException {
        AXml asset = store.readAsset(assetId);
        AXml master = null;
        for (AXml storage : asset != null ? asset.findAll("storage_item") : new ArrayList<AXml>()) {
            master = "master".equals(storage.getAttr("key")) ? storage : master;
        }
        return master != null ? store.file(master.getAttr("filesys_name"), master.getAttr("relpath")) : null;
    }

    /**
     * Prepares an asset command of asset.execute on a stored asset: adds the asset to store on
     * commit to the command and returns the asset to answer. checkout marks it checked out by the
     * session's user (state 2; a check-out of an older version takes that version's attributes and children), checkout-abort makes it available again (state 1), update and
     * checkin take the changed attributes and children of the request, checkin as a new version,
     * available again unless its function (corpus:function) saves a version (save_version...).
     * Uploaded files (a storage item's temp_filesys_name/temp_relpath) become the storage item's
     * file. update is answered as the client takes it: the asset's attributes with the children
     * the request changed, as it sent them. An asset an earlier step of the transaction changed is
     * taken as changed. The checked-out working copy (checkout, and update/checkin of a copy sent as
     * currversion -2 that stays checked out) is answered as currversion -2. Null for other commands
     * and for assets not stored (new ones).
     */
    static AXml prepareAsset(Command cmd, Store store, AXml request, String assetCmd, String function) throws IOException {
        int id = request.getInt("@id", 0);
        AXml stored = id > 0 ? store.readAsset(id) : null;
        boolean again = false;
        for (AXml pending : cmd.pendingAssets) {
            // an earlier step of the same transaction changed it (its history entry is that step's)
            again |= pending.getInt("@id", 0) == id && !pending.getBoolean("@corpus:delete", false);
            stored = pending.getInt("@id", 0) == id && !pending.getBoolean("@corpus:delete", false)
                ? pending.cloneMutableDeep().remove("@corpus:log-function").remove("@corpus:log-party") : stored;
        }
        if (stored == null || assetCmd == null) {
            return null;
        }
        switch (assetCmd) {
        case "checkout":
            // a check-out of an older version (its @version, not the current one) starts from that version
            AXml older = !again && request.getInt("@currversion", -1) != 0 && request.getInt("@version", 0) != stored.getInt("@version", 0)
                ? store.readXml("versions", String.valueOf(id), request.get("@version") + ".xml") : null;
            if (older != null) {
                // the current version is kept as it is, before the check-out takes the older one's place
                Path kept = store.resolve("versions", String.valueOf(id), stored.get("@version") + ".xml");
                if (!Files.exists(kept)) {
                    Files.createDirectories(kept.getParent());
                    Files.write(kept, stored.cloneMutableDeep().setAttr("currversion", stored.get("@version")).setAttr("state", 1).toBytes("UTF-8"));
                }
                stored = older.setAttr("version", stored.get("@version")).setAttr("ccn", stored.get("@ccn", "0"));
            }
            stored.setAttr("state", 2);
            stored.setAttr("checked_out_by", cmd.session.user("id", "1"));
            break;
        case "checkout-abort":
            stored.setAttr("state", 1);
            stored.remove("@checked_out_by");
            stored.remove("@checked_out_application");
            dropLocal(stored);
            break;
        case "update":
        case "checkin":
            // a root marked first gets its page here too: New Content marks it only in the update after its checkin-new
            AssetTemplates.addPage(request);
            merge(stored, request, again);
            if (assetCmd.equals("checkin")) {
                stored.setAttr("version", stored.getInt("@version", 0) + 1);
            }
            for (AXml storage : stored.findAll("storage_item")) {
                ownFile(store, stored, storage);
                if (takeUpload(store, stored, storage) && "master".equals(storage.getAttr("key"))) {
                    makePreview(store, stored, storage);
                }
            }
            if (assetCmd.equals("checkin") && (function == null || !function.startsWith("save_version"))) {
                stored.setAttr("state", 1);
                stored.remove("@checked_out_by");
                stored.remove("@checked_out_application");
                dropLocal(stored);
            }
            break;
        case "read":
        case "none":
            return stored;
        default:
            return null;
        }
        DXml.removeFlagsRecursive(stored);
        stored.setAttr("ccn", stored.getInt("@ccn", 0) + 1);
        stored.setAttr("currversion", 0);
        cmd.pendingAssets.add(stored.cloneMutableDeep());
        // the checked-out working copy is answered as currversion -2 while it stays checked out
        boolean workingCopy = assetCmd.equals("checkout") || request.getInt("@currversion", 0) == -2 && stored.getInt("@state", 1) == 2;
        stored.setAttr("currversion", workingCopy ? -2 : 0);
        if (!assetCmd.equals("update")) {
            return stored;
        }
        AXml answer = stored.cloneMutableFlat();
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (!DXml.isDeleted(child)) {
                // as stored: without the request's flags and its taken uploads (temp_...)
                AXml match = find(stored, child);
                answer.appendChild(match != null ? match.cloneMutableDeep() : child.cloneMutableDeep());
            }
        }
        return answer;
    }

    /** Takes the plain attributes of the request and its new (once a transaction), changed and deleted children. */
    private static void merge(AXml stored, AXml request, boolean again) {
        for (String name : request.getAttrNames()) {
            if (!name.contains(":") && !name.equals("id") && !name.equals("version") && !name.equals("ccn")) {
                stored.setAttr(name, request.getAttr(name));
            }
        }
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            // a new child the transaction's earlier step took already is the one taken
            AXml match = DXml.isNew(child) && !again ? null : find(stored, child);
            if (DXml.isDeleted(child)) {
                if (match != null) {
                    match.remove();
                }
            } else if (match != null) {
                for (String name : child.getAttrNames()) {
                    match.setAttr(name, child.getAttr(name));
                }
                // its xml valued columns (e.g. an element's placeholder_group_xml) come as its elements
                if (child.getFirstChildElement() != null) {
                    while (match.getFirstChildElement() != null) {
                        match.getFirstChildElement().remove();
                    }
                    for (AXml column = child.getFirstChildElement(); column != null; column = column.getNextSiblingElement()) {
                        match.appendChild(column.cloneMutableDeep());
                    }
                }
            } else if (!hasSame(stored, child)) {
                // a client that has no id for a row sends it as new again with each update
                stored.appendChild(child.cloneMutableDeep());
            }
        }
    }

    /** Whether the stored asset has a child of the element name with the same attributes as child. */
    private static boolean hasSame(AXml stored, AXml child) {
        for (AXml candidate : stored.findAll(child.getNodeName())) {
            boolean same = true;
            for (String name : child.getAttrNames()) {
                same &= name.contains(":") || child.getAttr(name).equals(candidate.getAttr(name));
            }
            for (String name : candidate.getAttrNames()) {
                same &= name.contains(":") || child.getAttr(name) != null;
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the local files (local_url...) of the checked-out working copy: the client's update
     * after its checkout records them, so that a check in from the asset table finds them.
     */
    private static void dropLocal(AXml asset) {
        for (AXml child = asset.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            for (String name : child.getAttrNames()) {
                if (name.startsWith("local_")) {
                    child.setAttr(name, null);
                }
            }
        }
    }

    /** The child of the stored asset with the element name and the telling attributes of child. */
    private static AXml find(AXml stored, AXml child) {
        for (AXml candidate : stored.findAll(child.getNodeName())) {
            boolean same = true;
            boolean told = false;
            // a storage item is the one of its sid, whatever element it moved to
            for (String key : child.getAttr("sid") != null ? new String[] { "sid" } : CHILD_KEYS) {
                String value = child.getAttr(key);
                same &= value == null || value.equals(candidate.getAttr(key));
                told |= value != null;
            }
            // a row told apart by none of them (a sheet) by its sorting; others may be sorted anew (schedule steps)
            same &= told || child.get("@sorting", "").equals(candidate.get("@sorting", ""));
            if (same) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A new storage item that names a stored file and brings no upload (one copied from another
     * asset, e.g. the master of the layout template a layout is laid out from) gets a copy of the
     * file of its own, so that the asset's later uploads leave the other asset's file as it is.
     */
    private static void ownFile(Store store, AXml asset, AXml storage) throws IOException {
        if (!DXml.isNew(storage) || storage.getAttr("relpath") == null || storage.getAttr("temp_relpath") != null) {
            return;
        }
        Path source = store.file(storage.getAttr("filesys_name"), storage.getAttr("relpath"));
        String name = storage.getAttr("original_name");
        Files.copy(source, newFile(store, asset, storage, name != null ? name : source.getFileName().toString()));
    }

    /**
     * Moves an uploaded file (temp_filesys_name, temp_relpath) to a new file of the storage item in
     * the store; false if the storage item has none.
     */
    private static boolean takeUpload(Store store, AXml asset, AXml storage) throws IOException {
        String tempFs = storage.getAttr("temp_filesys_name");
        String tempPath = storage.getAttr("temp_relpath");
        if (tempFs == null || tempPath == null) {
            return false;
        }
        Path upload = store.file(tempFs, tempPath);
        if (!Files.isRegularFile(upload)) {
            throw new IOException("no uploaded file " + tempFs + ":" + tempPath);
        }
        String name = storage.getAttr("original_name");
        Path target = newFile(store, asset, storage, name != null ? name : upload.getFileName().toString());
        Files.move(upload, target);
        storage.setAttr("filelength", Files.size(target));
        storage.remove("@temp_filesys_name");
        storage.remove("@temp_relpath");
        return true;
    }

    /**
     * A file of its own for the storage item (store/&lt;asset id&gt;/&lt;storage_id&gt;/name), so that the
     * older versions keep theirs: the item gets the asset_version it is stored with, a storage_id no
     * other stored file has, and the next free sid of the asset if it has none.
     */
    private static Path newFile(Store store, AXml asset, AXml storage, String name) throws IOException {
        int sid = 0;
        for (AXml item : asset.findAll("storage_item")) {
            sid = Math.max(sid, item.getInt("@sid", 0));
        }
        int storageId = store.nextStorageId();
        String relPath = asset.get("@id") + "/" + storageId + "/" + name;
        storage.setAttr("sid", storage.get("@sid", String.valueOf(sid + 1))).setAttr("storage_id", storageId).setAttr("asset_version", asset.get("@version"));
        storage.setAttr("filesys_name", "store").setAttr("relpath", relPath);
        Path target = store.file("store", relPath);
        Files.createDirectories(target.getParent());
        return target;
    }

    /**
     * Writes the preview (at most 240 pixels wide and high, a "preview" storage item of the
     * master's element) of a new master picture, as the server renders previews of new files, and
     * gives the master's element the picture's size (width_mm, height_mm: its pixels at its
     * resolution, 72 dpi where the file states none); nothing for masters that are no pictures.
     */
    private static void makePreview(Store store, AXml asset, AXml master) throws IOException {
        Path file = store.file(master.getAttr("filesys_name"), master.getAttr("relpath"));
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            return;
        }
        AXml element = asset.find("asset_element", new String[] { "type", "idx" }, new String[] { "actual", master.get("@element_idx", "0") });
        AXml tree = GeneralTemplates.fileMetadata(file).getFirstChildElement();
        if (element != null) {
            element.setAttr("width_mm", mm(image.getWidth(), tree, "Horizontal")).setAttr("height_mm", mm(image.getHeight(), tree, "Vertical"));
        }
        double scale = Math.min(1, 240.0 / Math.max(image.getWidth(), image.getHeight()));
        AXml op = AXml.createElement("op").setAttr("op", "scale");
        op.setAttr("targetWidth", Math.max(1, (int) Math.round(image.getWidth() * scale)));
        op.setAttr("targetHeight", Math.max(1, (int) Math.round(image.getHeight() * scale)));
        BufferedImage preview;
        try {
            preview = applyOp(image, op);
        } catch (RMIServerException ex) {
            throw new IOException(ex);
        }
        AXml item = null;
        for (AXml storage : asset.findAll("storage_item")) {
            item = "preview".equals(storage.getAttr("key")) && master.get("@element_idx", "0").equals(storage.get("@element_idx", "0")) ? storage : item;
        }
        if (item == null) {
            item = asset.appendNewChild("storage_item").setAttr("asset_id", asset.get("@id")).setAttr("key", "preview")
                    .setAttr("element_idx", master.get("@element_idx", "0"));
        }
        String name = file.getFileName().toString();
        Path target = newFile(store, asset, item, "preview-" + name.substring(0, name.lastIndexOf('.') + 1) + "jpg");
        ImageIO.write(preview, "jpeg", target.toFile());
        item.setAttr("mimetype", "image/jpeg");
        item.setAttr("width_px", preview.getWidth()).setAttr("height_px", preview.getHeight());
        item.setAttr("filelength", Files.size(target));
    }

    /** Pixels in mm (two decimals) at the pixel size of the standard metadata tree, 72 dpi where it states none. */
    private static double mm(int pixels, AXml tree, String direction) {
        double pixelSize = tree != null ? tree.getDouble("Dimension." + direction + "PixelSize@value", 25.4 / 72) : 25.4 / 72;
        return Math.round(pixels * pixelSize * 100) / 100.0;
    }
}
