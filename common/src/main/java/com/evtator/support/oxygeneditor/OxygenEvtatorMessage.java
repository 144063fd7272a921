package com.evtator.support.oxygeneditor;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

/**
 * A message of commands exchanged with the XML editor plugin over IPC, as XML:
 * <pre>
 * &lt;message&gt;&lt;cmd id="1" method="open" path=".." asset-id=".."/&gt;...&lt;/message&gt;
 * reply: &lt;message&gt;&lt;result id="1" state="success|error" .../&gt;...&lt;/message&gt;
 * </pre>
 * Methods: register (key, http-port, local-folder), open (path, asset-id), save (path), close
 * (path); the plugin sends checkin and checkout-abort (asset-id).
 */
public class OxygenEvtatorMessage {

    private static final long DEFAULT_TIMEOUT_S = 30;

    private final SharedMemIPC.BidirectionalEndPoint ipc;
    private final Logger logger;
    private final AXml messageXml;
    private final String inputString;
    private AXml resultXml;
    /**
     * Ids start at 1 in each message; replies are matched to commands by this id.
     */
    private int nextCmdId = 1;

    /** A message to send. */
    public OxygenEvtatorMessage(SharedMemIPC.BidirectionalEndPoint ipc, Logger logger) {
        this.ipc = ipc;
        this.logger = logger;
        this.messageXml = AXml.createElement("message");
        this.inputString = null;
    }

    /** A message received. */
    public OxygenEvtatorMessage(SharedMemIPC.BidirectionalEndPoint ipc, long messageId, byte[] messageBytes,
            Logger logger) {
        this.ipc = ipc;
        this.logger = logger;
        this.inputString = new String(messageBytes, StandardCharsets.UTF_8);
        // Bytes that do not parse as XML make the constructor throw IllegalArgumentException.
        this.messageXml = parse(inputString);
    }

    public String getInputString() {
        return inputString;
    }

    /** The commands of the message. */
    public Iterable<AXml> getCmdNodes() {
        return messageXml.findAll("cmd");
    }

    public int appendCmdRegister(String key, int httpPort, String localFolderUrl) {
        AXml cmd = appendCmd("register");
        cmd.setAttr("key", key);
        cmd.setAttr("http-port", httpPort);
        cmd.setAttr("local-folder", localFolderUrl);
        // The id to pass to getCmdResult once the message has been executed.
        return cmd.getAttrInt("id", 0);
    }

    public int appendCmdOpen(String path, long assetId) {
        AXml cmd = appendCmd("open");
        cmd.setAttr("path", path);
        cmd.setAttr("asset-id", assetId);
        return cmd.getAttrInt("id", 0);
    }

    public int appendCmdSave(String path) {
        AXml cmd = appendCmd("save");
        cmd.setAttr("path", path);
        return cmd.getAttrInt("id", 0);
    }

    public int appendCmdClose(String path) {
        AXml cmd = appendCmd("close");
        cmd.setAttr("path", path);
        return cmd.getAttrInt("id", 0);
    }

    private AXml appendCmd(String method) {
        AXml cmd = messageXml.appendNewChild("cmd");
        cmd.setAttr("id", nextCmdId++);
        cmd.setAttr("method", method);
        return cmd;
    }

    public void execute(boolean waitForResult) {
        execute(waitForResult, DEFAULT_TIMEOUT_S);
    }

    /**
     * Sends the message; when waiting, the reply gives the results of the commands. A failure or a
     * missing reply leaves the results empty (state null).
     */
    public void execute(boolean waitForResult, long timeOutInSeconds) {
        // All commands appended so far go out together, as UTF-8.
        byte[] bytes = messageXml.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (waitForResult) {
                // Seconds to milliseconds, e.g. 30 s gives 30000.
                byte[] reply = ipc.sendAndWait(bytes, timeOutInSeconds * 1000);
                // Without a reply, the results from any earlier execute stay in place.
                if (reply == null) {
                    logger.warning("no reply from the editor plugin within " + timeOutInSeconds + " s");
                } else {
                    resultXml = parse(new String(reply, StandardCharsets.UTF_8));
                }
            } else {
                ipc.send(bytes);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "message to the editor plugin failed", e);
        }
    }

    private static AXml parse(String xml) {
        try {
            return CXmlUtil.parse(xml);
        } catch (Exception e) {
            // The whole text is put into the exception message.
            throw new IllegalArgumentException("not an XML message: " + xml, e);
        }
    }

    /** The result element of the command, null if there is none. */
    public AXml getCmdResult(int cmdId) {
        // The id is compared as a string.
        return resultXml == null ? null : resultXml.find("result@id", String.valueOf(cmdId));
    }

    /** The state of the command's result ("success", "error"), null if there is none. */
    public String getCmdResultState(int cmdId) {
        AXml result = getCmdResult(cmdId);
        return result == null ? null : result.getAttr("state");
    }
}
