/*
 * Sends layout messages to a layout application over SOAP. Each request wraps a fixed JavaScript
 * snippet and one string argument in a RunScript envelope, posts it to the process's SOAP URL and
 * returns the script's result text. executeLayoutMessageInternal converts the message XML to 7-bit
 * text. sendSOAPMessage then claims the URL so that only one request per URL runs across all
 * instances, builds and sends the envelope, and hands the reply to getSOAPResponse.
 * getSOAPResponse walks the reply DOM and turns SOAP faults and nonzero script error numbers into
 * IOExceptions. sendPing and sendQuit take the same path with their own scripts.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Implementation of layout application communication with SOAP.
 */
final class LayoutAppCommunicationSOAP extends LayoutAppCommunication {

    /**
     * The script reads the "message" argument, which holds the serialized layout XML, and passes
     * it to app.executeXML; the value the script returns comes back as scriptResult data and
     * becomes the output XML.
     */
    private static final String SCRIPT_XML_MESSAGE = 
        "var messageArg = app.scriptArgs.getValue(\"message\");" +
        "app.executeXML(messageArg);";

    /**
     * The script evaluates to its own "message" argument, so a responding endpoint echoes the text
     * it was sent, which sendPing then compares.
     */
    private static final String SCRIPT_PING = 
            "app.scriptArgs.getValue(\"message\");";

    /**
     * Quits the application and then evaluates to the argument; sendQuit discards whatever comes
     * back.
     */
    private static final String SCRIPT_QUIT = 
    "app.quit();" +
    "app.scriptArgs.getValue(\"message\");";

    /**
     * Shared by every request built through this instance; createSOAPRequestAsString clears it on
     * each call and is synchronized so that concurrent requests cannot interleave their text in
     * it.
     */
    private final StringBuilder buf = new StringBuilder(4000);

    /**
     * Checks if the SOAP library is available.
     * @throws java.lang.Exception if anything goes wrong
     * @see LayoutAppCommunication#initLayoutCommunicationInternal
     */
    @Override
    protected void initLayoutCommunicationInternal() throws Exception {
        try {
            // Creating a factory only proves that the SAAJ implementation can be loaded; the
            // instance itself is discarded.
            SOAPConnectionFactory.newInstance();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "SOAP library not found", e);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHandleProcess(LayoutProcessId processId) {
        // The WebSocket communication class in this package accepts exactly the processes rejected
        // here.
        return processId.isSoap();
    }

    /**
     * Executes SOAP message by sending it to the specified URL.
     * @throws java.lang.NullPointerException if processId is <code>null</code>
     * @throws java.lang.IllegalArgumentException if the processId has no SOAP URL
     * @see LayoutAppCommunication#executeLayoutMessageInternal
     */
    @Override
    protected void executeLayoutMessageInternal(LayoutMessage message, LayoutProcessId processId, boolean logErrors, int timeoutSec) throws Exception {
        if (processId == null) {
            throw new NullPointerException("cannot execute layout message: no processId given");
        }
        if (processId.getSoapURL() == null) {
            throw new IllegalArgumentException("cannot execute SOAP message: URL missing in processId");
        }

        // Every character above 0x7F becomes a numeric reference, so the serialized message
        // contains only 7-bit characters.
        Ascii7bitXmlWriter out = new Ascii7bitXmlWriter();
        // This string later becomes the script argument and is escaped again by appendEscaped, so
        // the receiving side gets the original markup back as plain text.
        CXmlUtil.exportXml(out, message.getInputXml(), "UTF-8", false);
        String msg = out.toString();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("send SOAP message to " + processId.getSoapURL());
        }
        String resultString = sendSOAPMessage(processId.getSoapURL(), SCRIPT_XML_MESSAGE, msg);
        // An empty result is treated like a missing one; both raise a LayoutException that names
        // the application.
        if (resultString == null || resultString.length() == 0) {
            throw new LayoutException("LayoutManager.no-result", "No result received from communication with {0}", message.getApplication().getName());
        }

        // The returned script value must itself be XML; namespaces are ignored while parsing it
        // into the output.
        AXml result = parseIgnoreNamespaces(resultString);
        message.setOutputXml(result);
    }

    /**
     * Sends a ping script to the SOAP URL of the process and checks that the message is echoed back.
     * @return <code>true</code> if the expected response was received
     */
    public boolean sendPing(LayoutProcessId processId, boolean logErrors, int timeoutSec) throws Exception {
        if (processId == null) {
            throw new NullPointerException("cannot execute layout message: no processId given");
        }
        if (processId.getSoapURL() == null) {
            throw new IllegalArgumentException("cannot execute SOAP message: URL missing in processId");
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("send SOAP ping message to " + processId.getSoapURL());
        }
        String msg = "ping";
        String resultString = sendSOAPMessage(processId.getSoapURL(), SCRIPT_PING, msg);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("ping response received from " + processId.getSoapURL());
        }
        // Check if the result string corresponds to the sent message
        if (!msg.equals(resultString)) {
            // A null result also ends up here, because equals on a non-null string never matches
            // null.
            logger.warning("wrong result received from SOAP ping to " + processId.getSoapURL() + ": \"" + resultString + "\"");
            return false;
        }
        return true;
    }

    /**
     * Sends a quit script to the SOAP URL of the process.
     * @return always <code>true</code>
     */
    public boolean sendQuit(LayoutProcessId processId, boolean logErrors, int timeoutSec) throws Exception {
        if (processId == null) {
            throw new NullPointerException("cannot execute layout message: no processId given");
        }
        if (processId.getSoapURL() == null) {
            throw new IllegalArgumentException("cannot execute SOAP message: URL missing in processId");
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("send SOAP quit message to " + processId.getSoapURL());
        }
        String msg = "quit";
        // Only an exception from sendSOAPMessage keeps this method from returning true.
        sendSOAPMessage(processId.getSoapURL(), SCRIPT_QUIT, msg);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("quit response received from " + processId.getSoapURL());
        }
        return true;
    }

    /** URLs with a SOAP request currently in progress; only one request per URL at a time */
    private static final Set<String> activeSoapRequests = new HashSet<>();

    /**
     * The check and the add happen under the class lock as one step, so two threads sending to the
     * same URL string cannot both pass; the second one gets an IllegalStateException instead of
     * waiting. URLs are compared as exact strings.
     */
    private static synchronized void checkAndRegisterAtomically(String url) {
        if (!activeSoapRequests.add(url)) {
            throw new IllegalStateException("Attempt to send SOAP message to " + url + " while other SOAP request is still active");
        }
    }
    /**
     * Called from the finally block in sendSOAPMessage, so the URL is released even when building,
     * sending or parsing fails.
     */
    private static synchronized void deregisterAtomically(String url) {
        activeSoapRequests.remove(url);
    }

    /**
     * The URL is claimed before any other work, and the reply is parsed only after the connection
     * is closed.
     */
    private String sendSOAPMessage(String url, String script, String message) throws Exception {
        checkAndRegisterAtomically(url);
        try {
            String soapRequest = createSOAPRequestAsString(script, message);

            SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
            SOAPConnection connection = scf.createConnection();

            MessageFactory msgFactory = MessageFactory.newInstance();
            SOAPMessage soapMessage = msgFactory.createMessage();
            SOAPPart soapPart = soapMessage.getSOAPPart();
            // The prebuilt envelope string is parsed in as the SOAP part's content rather than
            // assembled through the element API; saveChanges then updates the message before it is
            // sent.
            soapPart.setContent(new StreamSource(new StringReader(soapRequest)));
            soapMessage.saveChanges();

            SOAPMessage reply = connection.call(soapMessage, new URL(url));
            connection.close();

            return getSOAPResponse(reply);
        } finally {
            deregisterAtomically(url);
        }
    }

    /**
     * Script and message are escaped separately, so any '<' or '&' in them appears as text inside
     * scriptText and value rather than as markup. The element names here form the request that
     * getSOAPResponse expects to be answered by an IDSP:RunScriptResponse.
     */
    private synchronized String createSOAPRequestAsString(String script, String message) {
        buf.setLength(0);
        buf.append("<?xml version=\"1.0\" ?>");
        buf.append("<SOAP-ENV:Envelope ");
        buf.append("xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        buf.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        buf.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        buf.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" ");
        buf.append("xmlns:IDSP=\"http://ns.adobe.com/InDesign/soap/\">");
        buf.append("<SOAP-ENV:Body>");
        buf.append("<IDSP:RunScript>");
        buf.append("<IDSP:runScriptParameters>");

        buf.append("<IDSP:scriptText>");
        appendEscaped(buf, script);
        buf.append("</IDSP:scriptText>");

        buf.append("<IDSP:scriptLanguage>javascript</IDSP:scriptLanguage>");
        buf.append("<IDSP:scriptArgs>");
        buf.append("<IDSP:name>message</IDSP:name>");
        buf.append("<IDSP:value>");
        appendEscaped(buf, message);
        buf.append("</IDSP:value>");
        buf.append("</IDSP:scriptArgs>");

        buf.append("</IDSP:runScriptParameters>");
        buf.append("</IDSP:RunScript>");
        buf.append("</SOAP-ENV:Body>");
        buf.append("</SOAP-ENV:Envelope>");

        return buf.toString();
    }

    /**
     * Only '&', '<' and '>' are replaced, which is enough for text placed between tags. For
     * example, "a<b&c" is written as "a&lt;b&amp;c".
     */
    private static void appendEscaped(StringBuilder buf, String s) {
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '&') {
                buf.append("&amp;");
            }
            else if (ch == '<') {
                buf.append("&lt;");
            }
            else if (ch == '>') {
                buf.append("&gt;");
            } else {
                buf.append(ch);
            }
        }
    }

    private String getSOAPResponse(SOAPMessage reply) throws IOException {
        Node resultPartNd = reply.getSOAPPart();
        // Treats the first child of the part as the envelope and that node's first child as the
        // body; neither name is checked.
        Node soapBodyNd = resultPartNd.getFirstChild().getFirstChild();
        if (soapBodyNd == null) {
            throw new IllegalStateException("illegal SOAP result: SOAP body not found");
        }
        Node node = soapBodyNd.getFirstChild();
        if (node == null) {
            throw new IllegalStateException("illegal SOAP result: no child node found in body");
        }

        // A fault is recognised only by the literal prefixed name "SOAP-ENV:Fault", so this
        // depends on the reply using that prefix.
        if ("SOAP-ENV:Fault".equals(node.getNodeName())) {
            Node faultCodeNd = findElement(node, "faultcode");
            Node faultStringNd = findElement(node, "faultstring");
            String faultCode = getNodeValue(faultCodeNd);
            String errorString = getNodeValue(faultStringNd);
            // Without a faultstring, the message carries only the fault code, which is itself null
            // when no faultcode element exists.
            if (errorString != null) {
                throw new IOException("SOAP communication error " + faultCode + ": " + errorString);
            }
            throw new IOException("SOAP communication error" + faultCode);
        }

        Node runScriptResonseNd = node;
        if (!"IDSP:RunScriptResponse".equals(runScriptResonseNd.getNodeName())) {
            throw new IllegalStateException("illegal SOAP result: not an 'IDSP:RunScriptResponse' node: " + runScriptResonseNd.getNodeName());
        }

        // findElement searches direct children only.
        Node errorNumberNd = findElement(runScriptResonseNd, "errorNumber");
        if (errorNumberNd == null) {
            throw new IllegalStateException("illegal SOAP result: node 'errorNumber' not found");
        }
        Node errorStringNd = findElement(runScriptResonseNd, "errorString");
        Node scriptResultNd = findElement(runScriptResonseNd, "scriptResult");
        // getNodeValue trims the errorNumber text before it is parsed; text that is not numeric,
        // or is empty, throws NumberFormatException.
        long errorCode = Long.valueOf(getNodeValue(errorNumberNd));
        // The error number is checked before scriptResult, so a failed script is still reported
        // when the reply has no result. For example, errorNumber 5 with errorString "x" gives
        // "Script returned error 5: x", and with an empty errorString it gives "Script returned
        // error 5".
        if (errorCode != 0) {
            String errorString = errorStringNd != null ? getNodeValue(errorStringNd) : null;
            if (errorString != null && errorString.length() > 0) {
                throw new IOException("Script returned error " + errorCode + ": " + errorString);
            }
            throw new IOException("Script returned error " + errorCode);
        }
        if (scriptResultNd == null) {
            throw new IllegalStateException("illegal SOAP result: node 'scriptResult' not found");
        }
        Node dataNd = findElement(scriptResultNd, "data");
        if (dataNd == null) {
            throw new IllegalStateException("illegal SOAP result: node 'data' not found");
        }
        // Surrounding whitespace in the data text is trimmed, so a ping echo padded with spaces or
        // newlines still equals "ping".
        return getNodeValue(dataNd);
    }

    private Node findElement(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // getNodeName includes any prefix, so a child named "IDSP:errorNumber" would not match
            // "errorNumber"; the first matching element wins.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    private String getNodeValue(Node node) {
        if (node == null) {
            return null;
        }
        String value = node.getTextContent();
        // A node containing only whitespace yields an empty string, not null.
        return value != null ? value.trim() : null;
    }

    /**
     * Utility writer to write characters in ASCII 7bit mode, escaping unicode 
     * characters with entity references.
     */
    private static final class Ascii7bitXmlWriter extends Writer {

        private StringBuilder buf = new StringBuilder();
        /**
         * Holds a high surrogate passed to write(int) until the next char arrives; 0 means none is
         * pending.
         */
        private char highSurrogate;

        @Override
        public void write(int c) {
            // A high surrogate waits for its low half, so a supplementary character written one
            // char at a time still becomes one reference.
            if (highSurrogate != 0) {
                char high = highSurrogate;
                highSurrogate = 0;
                if (Character.isLowSurrogate((char) c)) {
                    // For example, U+1F600 written as its two halves produces the single reference
                    // "&#128512;".
                    writeEscapedChar(Character.toCodePoint(high, (char) c));
                    return;
                }
                // A high surrogate that is not followed by a low one is escaped on its own, and
                // the current char is then handled normally below.
                writeEscapedChar(high);
            }
            if (Character.isHighSurrogate((char) c)) {
                highSurrogate = (char) c;
                return;
            }
            // Characters above 0x7F become decimal references, e.g. 'ä' (228) is written as
            // "&#228;".
            if (c > 0x7f) {
                writeEscapedChar(c);
            } else {
                buf.append((char) c);
            }
        }

        @Override
        public void write(String str) {
            // Fast path: a string with no char above 0x7F is appended unchanged.
            if (!mustEscape(str)) {
                buf.append(str);
            } else {
                final int n = str.length();
                for (int i = 0; i < n; i++) {
                    int c = str.codePointAt(i);
                    // A code point above 0x7F is escaped whole, so a supplementary
                    // character becomes one reference covering both surrogates.
                    if (c > 0x7f) {
                        writeEscapedChar(c);
                        // Skips the low surrogate already covered; Character.charCount is 2 for a
                        // supplementary code point and 1 otherwise.
                        i += Character.charCount(c) - 1;
                    } else {
                        buf.append((char) c);
                    }
                }
            }
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Goes through write(int) one char at a time, so a surrogate pair split across two
            // array writes is still paired.
            for (int i = off; i < off+len; i++) {
                write(cbuf[i]);
            }
        }

        @Override
        public void flush() throws IOException {
            // nothing to do
        }

        @Override
        public void close() throws IOException {
            // nothing to do
        }

        @Override
        public String toString() {
            return buf.toString();
        }

        private void writeEscapedChar(int c) {
            buf.append("&#");
            // The code point is appended as a decimal int.
            buf.append(c);
            buf.append(';');
        }

        private boolean mustEscape(String str) {
            final int n = str.length();
            for (int i = 0; i < n; i++) {
                // Checks UTF-16 chars; surrogates are always above 0x7F, so any supplementary
                // character also forces the escaping path.
                if (str.charAt(i) > 0x7f) {
                    return true;
                }
            }
            return false;
        }
    }
}
