package com.evtator.stubs.oxygen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the client's plug-in in the Oxygen XML editor (a host program that cannot be had
 * here). It is the other end of the client's shared-memory channel
 * ({@code ~/evtator/evtator-oxygen-communication.send/.receive}): it answers the client's
 * register, open, save and close commands, and edits the open document from its standard input:
 * {@code edit ELEMENT TEXT} sets the text of the first element of that name and saves the file.
 */
public final class OxygenPluginStandIn {

    private static final int SIZE = 1 << 20;
    private static final int HEADER = 4 + 8 + 8 + 4;

    private final MappedByteBuffer in;
    private final MappedByteBuffer out;
    private volatile String openPath;
    private long nextId = System.currentTimeMillis();

    private OxygenPluginStandIn(File base) throws IOException {
        base.getParentFile().mkdirs();
        // the client sends into .receive and reads .send (named as seen from the plug-in)
        in = map(new File(base.getPath() + ".receive"));
        out = map(new File(base.getPath() + ".send"));
    }

    private static MappedByteBuffer map(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        return raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
    }

    public static void main(String[] args) throws Exception {
        File base = new File(System.getProperty("user.home"), "evtator" + File.separator + "evtator-oxygen-communication");
        OxygenPluginStandIn plugin = new OxygenPluginStandIn(base);
        Thread editor = new Thread(plugin::readEdits, "edits");
        editor.setDaemon(true);
        editor.start();
        System.out.println("Oxygen plug-in stand-in listening on " + base + ".receive");
        plugin.serve();
    }

    /** Answers each message of the client with a result element per command. */
    private void serve() throws Exception {
        while (true) {
            if (in.getInt(0) != 1) {
                Thread.sleep(20);
                continue;
            }
            long id = in.getLong(4);
            byte[] data = new byte[in.getInt(20)];
            in.position(HEADER);
            in.get(data);
            in.putInt(0, 0);
            Document message = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
            Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) result.appendChild(result.createElement("message"));
            NodeList cmds = message.getElementsByTagName("cmd");
            for (int i = 0; i < cmds.getLength(); i++) {
                Element cmd = (Element) cmds.item(i);
                Element answer = (Element) root.appendChild(result.createElement("result"));
                answer.setAttribute("id", cmd.getAttribute("id"));
                String path = cmd.getAttribute("path");
                boolean done = true;
                switch (cmd.getAttribute("method")) {
                case "register":
                    answer.setAttribute("key", cmd.getAttribute("key"));
                    break;
                case "open":
                    done = new File(path).isFile();
                    openPath = done ? path : openPath;
                    break;
                case "save":
                case "close":
                    done = path.equals(openPath);
                    openPath = cmd.getAttribute("method").equals("close") && done ? null : openPath;
                    break;
                default:
                    done = false;
                }
                answer.setAttribute("state", done ? "success" : "failed");
                System.out.println(cmd.getAttribute("method") + " " + path + ": " + answer.getAttribute("state"));
            }
            reply(id, toBytes(result));
        }
    }

    private synchronized void reply(long replyTo, byte[] data) throws InterruptedException {
        while (out.getInt(0) != 0) {
            Thread.sleep(20);
        }
        out.putLong(4, ++nextId);
        out.putLong(12, replyTo);
        out.putInt(20, data.length);
        out.position(HEADER);
        out.put(data);
        out.putInt(0, 1);
        out.force();
    }

    private static byte[] toBytes(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** "edit ELEMENT TEXT" lines from standard input change and save the open document. */
    private void readEdits() {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String[] parts = line.trim().split(" ", 3);
                String path = openPath;
                if (parts.length < 3 || !parts[0].equals("edit") || path == null) {
                    System.out.println("usage: edit ELEMENT TEXT (with a document open)");
                    continue;
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
                NodeList elements = doc.getElementsByTagName(parts[1]);
                if (elements.getLength() == 0) {
                    System.out.println("no element " + parts[1] + " in " + path);
                    continue;
                }
                elements.item(0).setTextContent(parts[2]);
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
                System.out.println("saved " + path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
