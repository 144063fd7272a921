package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.websocket.WebSocketClient;
import com.evtator.client.support.websocket.WebSocketClientImpl;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.swing.filechooser.FileSystemView;

/**
 * Implementation of layout application communication with WebSocket.
 */
public final class LayoutAppCommunicationWebSocket extends LayoutAppCommunication {

    /**
     * Minimum version of the plugin required to use websocket communication
     */
    public static final VersionNumber minPluginVersion = new VersionNumber(2, 9, 0);

    /** The layout application type for which applications shall be looked upon */
    private final LayoutProcessId.Application type;
    /** The time in milliseconds after which the start of the application is expected to time out. */
    private final long startTimeoutMs;
    /** If set, only the port for the process with this identifier is returned. */
    private final LayoutProcessId processId;
    /** The WebSocket client to send messages with */
    private WebSocketClient webSocketClient;
    /** Message sent to the server for which we are awaiting a response */
    private AXml sentMessageXml;
    /** The response received from the server for the currently sent message */
    private AXml receivedResponseXml;
    /** Handler for calls of layout events */
    private final AtomicReference<Consumer<AXml>> eventHandlerRef = new AtomicReference<>();

    /**
     * Creates an layout application communication peer object (using WebSocket) 
     * of the specified layout application type for which a WebSocket application process  
     * is expected to start at least within the specified startTimeoutMs. Additionally, 
     * a processId must be specified which identifies the InDesign WebSocket application 
     * that is relevant to search for.
     * @param processId The process id which identifies the InDesign WebSocket application. 
     * @param type The layout application type for which applications shall be looked upon.
     * @param startTimeoutMs The time in milliseconds after which the start of the 
     * application is expected to time out.
     */
    LayoutAppCommunicationWebSocket(LayoutProcessId processId, LayoutProcessId.Application type, long startTimeoutMs) {
        this.processId = processId;
        this.type = type;
        this.startTimeoutMs = startTimeoutMs;
    }

    /**
     * Creates an layout application communication peer object (using WebSocket) 
     * of the specified layout application type for which a WebSocket application process  
     * is expected to start at least within the specified startTimeoutMs.
     * @param type The layout application type for which applications shall be looked upon.
     * @param startTimeoutMs The time in milliseconds after which the start of the 
     * application is expected to time out.
     */
    LayoutAppCommunicationWebSocket(LayoutProcessId.Application type, long startTimeoutMs) {
        this(null, type, startTimeoutMs);
    }

    /**
     * Checks and initialises the WebSocket communication. If initialization fails
     * it is retried until the start timeout is exceeded.
     * Initialization may take some seconds.
     * @throws com.evtator.client.support.exception.UserCancelledException if user cancelled operation
     * @see LayoutAppCommunication#initLayoutCommunicationInternal
     */
    @Override
    protected void initLayoutCommunicationInternal() throws UserCancelledException {
        long start = System.currentTimeMillis();
        // Retry interval is a tenth of the start timeout, e.g. 30000 ms gives a pause of 3000 ms
        // and about ten attempts.
        long restartDelayMs = startTimeoutMs / 10;
        logger.finer(() -> "Initializing WebSocket communication.");
        while (true) {
            try {
                initLayoutCommunicationInternalEx();
            }
            catch (Exception e) {
                // Counts the coming sleep in advance, so the loop gives up when the next retry
                // would finish past the timeout instead of sleeping beyond it.
                long duration = System.currentTimeMillis() + restartDelayMs - start;
                if (duration > startTimeoutMs) {
                    throw new IllegalStateException("WebSocket communication could not be initialzed.", e);
                }
                try {
                    Thread.sleep(restartDelayMs);
                }
                catch (InterruptedException ex) {
                    // Interrupting the retry sleep is treated as a user cancellation; the
                    // interrupt flag is not restored.
                    throw new UserCancelledException(false);
                }
                logger.finer(() -> "Retry initializing WebSocket communication after " + duration + " ms.");
                continue;
            }
            logger.finer(() -> "Initializing WebSocket communication succeeded.");
            // ok
            break;
        }
    }

    /**
     * Checks and initialises the WebSocket communication.
     * Initialization may take some seconds.
     * @throws java.lang.Exception if anything goes wrong
     */
    protected void initLayoutCommunicationInternalEx() throws Exception {
        File documentsDir = null;
        if (AppEnvironment.isWindows()) {
            // On Windows the system default directory is tried first; elsewhere, or if it is
            // missing, "Documents" under the home directory is used.
            documentsDir = FileSystemView.getFileSystemView().getDefaultDirectory();
        }
        if (documentsDir == null || !documentsDir.exists()) {
            documentsDir = new File(System.getProperty("user.home") + File.separator + "Documents");
        }
        if (!documentsDir.exists()) {
            throw new IllegalStateException("Documents directory could not be found: " + documentsDir);
        }
        // well, we continue if this is not existing - we will wait if it appears
        File pluginWebSocketFile = Paths.get(documentsDir.getPath(), "evtator Plug-In Data", "ApplicationRegistry.xml").toFile();
        if (!pluginWebSocketFile.exists()) {
            throw new IllegalStateException("The Plug-In WebSocket configuration file could not be found: " + pluginWebSocketFile);
        }
        AXml xml = CXmlUtil.parse(pluginWebSocketFile);
        // Without a processId the newest launch of the type is chosen, otherwise the best version
        // match.
        Integer webSocketPort = getWebSocketPort(xml, type, processId);
        if (webSocketPort == null) {
            throw new IllegalStateException("WebSocket port could not be found for process " + processId);
        }

        // re-create websocket if it is not open or the port has changed
        if (webSocketClient == null) {
            webSocketClient = createWebSocketClient(webSocketPort);
        }
        else if (!webSocketClient.isOpen() || webSocketClient.getURI().getPort() != webSocketPort) {
            tryCloseWebSocketClient(webSocketClient);
            webSocketClient = createWebSocketClient(webSocketPort);
        }
    }

    /**
     * Check the registry port and re-initialise the communication if needed.
     */
    @Override
    public void update() throws Exception {
        initLayoutCommunicationInternal();
    }

    /**
     * Closes the websocket
     */
    @Override
    public void stop() {
        tryCloseWebSocketClient(webSocketClient);
        webSocketClient = null;
    }

    /**
     * Sets the layout application event handler that is called if an event is received
     * by the layout app.
     */
    @Override
    public void setEventHandler(LayoutAppEventHandler eventHandler) {
        // Stored in an AtomicReference so the message handler, running on the client's thread, can
        // read the handler without holding a lock for it.
        this.eventHandlerRef.set(eventHandler::fireLayoutEvent);
    }

    /**
     * Executes the layout message by sending it to the layout application
     * and storing the received response as output.
     * @param message The message to execute.
     * @param processId The process to apply the message to.
     * @param logErrors whether or not errors shall be written into log/console
     * @param timeoutSec The timeout in seconds to apply.
     * @throws java.lang.Exception if anything goes wrong
     * @see LayoutAppCommunication#executeLayoutMessageInternal
     */
    @Override
    protected void executeLayoutMessageInternal(LayoutMessage message, LayoutProcessId processId, boolean logErrors, int timeoutSec) throws Exception {
        try {
            AXml messageXml = message.getInputXml();
            // Sending messages of name "report" may conflict with event reports received from the layout app.
            if (messageXml.getNodeName().equals("report")) {
                throw new IllegalStateException("Layout message with node \"report\" is conflicting with event node.");
            }

            String forcedEncoding = processId.getForcedMessageEncoding();
            boolean isUTF16 = message.getApplication().isUTF16Communication(processId);
            // A forced UTF-16 encoding overrides the application's own setting.
            if (StandardCharsets.UTF_16.name().equalsIgnoreCase(forcedEncoding)) {
                isUTF16 = true;
            }

            // Any forced encoding is used as given; only when none is forced is UTF-16 or UTF-8
            // chosen from the application setting.
            String encoding = forcedEncoding;
            if (encoding == null) {
                encoding = isUTF16 ? StandardCharsets.UTF_16.name() : StandardCharsets.UTF_8.name();
            }
            logger.info(() -> "WebSocket message to be sent to " + webSocketClient);
            // A value of zero or less means the application's own message timeout is used.
            timeoutSec = timeoutSec > 0 ? timeoutSec : message.getApplication().getMessageTimeoutSec();
            AXml responseXml = sendMessage(messageXml, encoding, timeoutSec);

            if (responseXml == null) {
                throw new LayoutException("LayoutManager.no-result", "No result received from communication with {0}", message.getApplication().getName());
            }
            message.setOutputXml(responseXml);
        }
        catch (Exception e) {
            if (logErrors) {
                logger.log(Level.SEVERE, "communication error", e);
            }
            throw e; // re-throwing
        }
    }

    @Override
    public boolean canHandleProcess(LayoutProcessId processId) {
        return !processId.isSoap();
    }

    /**
     * Get the WebSocket port for the URL currently running for layout application type. Returns <code>null</code> if no process or the process is not running.
     *
     * @param xml The XML configuration for WebSocket ports.
     * @param type The layout application type for which a WebSocket port is requested.
     * @param processId The process identifier to filter for application launches. May be <code>null</code> or an unknown process. In this case the InDesign version is not filtered for matching.
     * @return Returns the WebSocket port for type or <code>null</code> if no process is running or the process is not running.
     */
    private Integer getWebSocketPort(AXml xml, LayoutProcessId.Application type, LayoutProcessId processId) {

        VersionNumber processIdAppVersion = processId == null ? VersionNumber.UNKNOWN : processId.getAppVersion();
        String applicationProduct = getApplicationProduct(type);
        Iterable<AXml> applications = IterableFj.filter(xml.findAll("application"), application -> applicationProduct.equals(application.getAttr("application-product")));
        AXml applicationXml = null;
        // Starting at Integer.MIN_VALUE makes sure the first entry is always taken, whatever its
        // launch id.
        int lastLaunchId = Integer.MIN_VALUE;
        if (processIdAppVersion == VersionNumber.UNKNOWN) {
            for (AXml anyApplicationXml: applications) {
                int launchId = anyApplicationXml.getAttrInt("application-launch-id");
                if (launchId > lastLaunchId) {
                    applicationXml = anyApplicationXml;
                    lastLaunchId = launchId;
                }
            }
        }
        else {
            // Match score: 3 for same major, minor and subMinor, 2 for same major and minor, 1 for
            // same major, 0 otherwise; ties go to the highest launch id. Entries that score 0 can
            // still be chosen when nothing matches better.
            int bestVersionMatch = 0;
            for (AXml anyApplicationXml: applications) {
                VersionNumber appVersion = new VersionNumber(anyApplicationXml.getAttr("application-version"));
                int launchId = anyApplicationXml.getAttrInt("application-launch-id");
                int versionMatch = 0;
                if (appVersion.major == processIdAppVersion.major) {
                    if (appVersion.minor == processIdAppVersion.minor) {
                        if (appVersion.subMinor == processIdAppVersion.subMinor) {
                            versionMatch = 3;
                        }
                        else {
                            versionMatch = 2;
                        }
                    }
                    else {
                        versionMatch = 1;
                    }
                }
                if (versionMatch > bestVersionMatch) {
                    applicationXml = anyApplicationXml;
                    lastLaunchId = launchId;
                    bestVersionMatch = versionMatch;
                }
                else if (versionMatch == bestVersionMatch && launchId > lastLaunchId) {
                    applicationXml = anyApplicationXml;
                    lastLaunchId = launchId;
                }
            }
        }

        // Returns null when no registry entry has the wanted product.
        return applicationXml == null ? null : applicationXml.getAttrInt("plugin-websocket-port");
    }

    /**
     * Get the "application-product" attribute value for the type.
     * @param type The layout application type.
     * @throws java.lang.IllegalArgumentException if the type is not supported
     */
    private String getApplicationProduct(LayoutProcessId.Application type) {
        switch (type) {
            case INCOPY:
                return "InCopy";
            case INDESIGN:
                return "InDesign";
            case INDESIGN_SERVER:
                return "InDesignServer";
            default:
                throw new IllegalArgumentException("Application type \"" + type + "\" is not supported.");
        }
    }

    /**
     * Creates and opens a new WebSocketClient with handlers for received messages and errors.
     * @param port The port to connect with.
     * @return A newly created WebSocketClient.
     * @throws java.lang.Exception When the connection cannot be established.
     */
    private WebSocketClient createWebSocketClient(int port) throws Exception {
        WebSocketClient webSocketClient = null;
        try {
            webSocketClient = new WebSocketClientImpl("ws://localhost:" + port);
            webSocketClient.setOpenHandler(openInfo -> logger.finer(() -> "WebSocket opened: " + openInfo));
            webSocketClient.setCloseHandler(closedInfo -> logger.finer(() -> "WebSocket closed: " + closedInfo));
            webSocketClient.setErrorHandler(exception -> logger.log(Level.FINER, exception, () -> "WebSocket error occured"));
            webSocketClient.setMessageHandler(this::messageReceived);
            // The result of a failed open is not used here; any exception closes the half-built
            // client and is rethrown.
            webSocketClient.openConnection(20);
        }
        catch (Exception e) {
            tryCloseWebSocketClient(webSocketClient);
            throw e;
        }
        return webSocketClient;
    }

    /**
     * Tries to close WebSocketClient. Logs when an exception occured but does not rethrow the exception
     * in order to ignore this issue.
     * @param webSocketClient WebSocketClient to be closed.
     */
    private void tryCloseWebSocketClient(WebSocketClient webSocketClient) {
        if (webSocketClient == null || webSocketClient.isClosed()) {
            return;
        }
        try {
            webSocketClient.closeConnection(20);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "WebSocket could not be closed.", e);
        }
    }

    /**
     * Sends WebSocket message and waits up to timeout ms till response has been received.
     * @param messageXml The message content.
     * @param encoding The encoding to be used for communication.
     * @param timeoutSec Maximum time to wait for response.
     * @return The response XML element.
     * @throws java.lang.Exception When communication is interrupted, times out or no response was received after sending.
     */
    private synchronized AXml sendMessage(AXml messageXml, String encoding, int timeoutSec) throws Exception {
        // Only one request may wait for its response at a time, since replies are matched by node
        // name alone.
        if (sentMessageXml != null) {
            throw new IllegalStateException("WebSocket message sending already in progress.");
        }
        String message = messageXml.toString(encoding);
        logger.finer(() -> "Sending WebSocket message: \"" + message + "\"");
        long start = System.currentTimeMillis();
        webSocketClient.sendMessage(message);
        // Set only after sending succeeds, so a send failure leaves no request pending.
        sentMessageXml = messageXml;
        receivedResponseXml = null;
        while (!checkResponse(sentMessageXml, receivedResponseXml)) {
            // Remaining wait, e.g. a 30 s timeout with 12000 ms already spent gives 18000 ms; the
            // loop also rechecks after spurious wakeups.
            long waitingTime = timeoutSec * 1000 - System.currentTimeMillis() + start;
            if (waitingTime <= 0) {
                sentMessageXml = null;
                throw new TimeoutException("WebSocket timeout: Sending message took longer than " + timeoutSec + " seconds.");
            }
            // wait releases this object's lock, which lets messageReceived run and store the
            // response.
            try {
                wait(waitingTime);
            }
            catch (InterruptedException e) {
                sentMessageXml = null;
                throw e;
            }
        }
        sentMessageXml = null;
        logger.finer(() -> "Received WebSocket response: \"" + receivedResponseXml + "\"");
        return receivedResponseXml;
    }

    /**
     * Compare the currently sent message with the just received message. When
     * they are synchronous this is a valid response.
     * @param sentMessageXml The currently sent message.
     * @param receivedMessageXml The message just received.
     * @return Whether the local top-node names match.
     */
    private boolean checkResponse(AXml sentMessageXml, AXml receivedMessageXml) {
        return sentMessageXml != null && receivedMessageXml != null && sentMessageXml.getNodeName().equals(receivedMessageXml.getNodeName());
    }

    /**
     * This is called by the WebSocketClient, when a message is received.
     * When message is a response to a sent message the thread waiting for a response is notified.
     * Otherwise the message is treated as an event and forwarded to the layout app event handler, if one is set.
     * @param message The message to process.
     */
    private synchronized void messageReceived(String message) {
        logger.finer(() -> "WebSocket message received: \"" + message + "\"");
        AXml receivedMessageXml = null;
        try {
            receivedMessageXml = parseIgnoreNamespaces(message);
        }
        catch(Exception e) {
            logger.log(Level.WARNING, e, () -> "Received message could not be parsed as XML: \"" + message + "\"");
            return;
        }
        // A message whose top node name matches the pending request is taken as its response; all
        // others, including those arriving while nothing is pending, go to the event handler.
        if (checkResponse(sentMessageXml, receivedMessageXml)) {
            receivedResponseXml = receivedMessageXml;
            this.notify();
        }
        else {
            Consumer<AXml> eventHandler = eventHandlerRef.get();
            if (eventHandler != null) {
                // The event handler runs while this object's lock is held, so a handler that waits
                // for a sendMessage call would block it.
                eventHandler.accept(receivedMessageXml);
            }
        }
    }
}
