/*
 * Shows a frame where the user starts a transfer-speed test against the server and reads the
 * measured rates in an XML-editor form. getInstance reuses the frame found in WindowRegistry or
 * builds a new one, then resets the displayed result and clears the running-action field before
 * showing it. The Start button creates a TestTransferSpeedAction and runs it through ActionManager
 * with a progress dialog, and the frame hears about its outcome in stateChanged. On completion the
 * rounded rates are written as attributes of a transfer_rate element, which setResult swaps into
 * the editor content and redisplays; errors and cancellations open exception dialogs instead.
 */
package com.evtator.client.javaclient.transferrate;

import com.evtator.client.javaclient.actions.TestTransferSpeedAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Window to display info about server transfer rate.
 */
public class TestTransferInfoWindow extends AppFrame implements ActionStateListener {

    /**
     * Key the frame is registered under; findWindow looks it up with the same key, so the two must
     * stay equal.
     */
    private static final String WINDOW_KEY = "transferrate";
    /**
     * Size handed to each TestTransferSpeedAction; 10 * 1024 gives 10240.
     */
    public static final int DATA_TRANSFER_KB_SIZE = 10 * 1024;

    /**
     * The test currently running; the Start handler only launches a new test while this is null,
     * which keeps one test per frame at a time.
     */
    public TestTransferSpeedAction transferSpeedAction;

    private Container contentPane;
    private JPanel buttonPanel;
    /**
     * Gives the anonymous button listener access to the frame, since inside that listener this
     * refers to the listener itself.
     */
    private final TestTransferInfoWindow window = this;

    /**
     * Built in setup from the dialog part "dialog-transfer-rate"; its fields read their values
     * from xmlEditorContent.
     */
    private XMLEditor xmlEditor;
    /**
     * Root "xml" element whose transfer_rate child holds the values shown; setResult replaces that
     * child.
     */
    private AXml xmlEditorContent;

    /**
     * Replacement definition for the dialog part: four edit fields bound to the upstream,
     * upstream-multi-threaded, downstream and latency attributes of transfer_rate, plus a label
     * showing thread-count with a default of 2.
     */
    private static final String DIALOG_PART = "<xe:part xmlns:xe=\"http://www.evtator.com/xml/3.0.0/xmleditor\" id=\"dialog-transfer-rate\" transactional=\"false\" scrollpane=\"false\">  <xe:groupbox align=\"down\" margin=\"10\">    <xe:group align=\"right\">      <xe:editfield label=\"Upstream\" label-width=\"160\" width=\"80\" source=\"transfer_rate@upstream\"/>      <xe:label value=\"Kilobytes per second\"/>    </xe:group>    <xe:group align=\"right\">      <xe:editfield label=\"Upstream (multi-threaded)\" label-width=\"160\" width=\"80\" source=\"transfer_rate@upstream-multi-threaded\"/>      <xe:label value=\"Kilobytes per second\"/>      <xe:strut width=\"10\"/>      <xe:label value=\"(\"/>      <xe:label source=\"transfer_rate@thread-count\" defaultvalue=\"2\">        <xe:listen-to source=\"transfer_rate@thread-count\"/>      </xe:label>      <xe:label value=\" Threads)\"/>    </xe:group>    <xe:group align=\"right\">      <xe:editfield label=\"Downstream\" label-width=\"160\" width=\"80\" source=\"transfer_rate@downstream\"/>      <xe:label value=\"Kilobytes per second\"/>    </xe:group>    <xe:group align=\"right\">      <xe:editfield label=\"Latency\" label-width=\"160\" width=\"80\" source=\"transfer_rate@latency\"/>      <xe:label value=\"Milliseconds\"/>    </xe:group>  </xe:groupbox></xe:part>";

    /**
     * Private, so frames come from getInstance; the content pane gets a BorderLayout before setup
     * places the buttons south and the editor in the center.
     */
    private TestTransferInfoWindow(ApplicationSession appSession)
            throws XMLEditorException {

        super(WINDOW_KEY, appSession);

        contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        setup();
    }


    /**
     * Reuses a registered frame if one exists, otherwise creates it and fires the created event
     * just that once. Each call repacks, centers, clears the displayed values to an empty
     * transfer_rate element and drops any stored action before making the frame visible.
     */
    public static TestTransferInfoWindow getInstance(ApplicationSession appSession)
            throws XMLEditorException {

        TestTransferInfoWindow instance = findWindow();
        if (instance == null) {
            instance = new TestTransferInfoWindow(appSession);
            instance.fireWinCreated();
        }
        instance.pack();
        instance.centerWindow();
        instance.setResult(AXml.createElement("transfer_rate"));
        instance.transferSpeedAction = null;
        instance.setVisible(true);

        return instance;
    }

    private static TestTransferInfoWindow findWindow() {
        return (TestTransferInfoWindow) WindowRegistry.getWindow(WINDOW_KEY);
    }


    private void setup() throws XMLEditorException {
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        JButton buttonStart = new JButton("Start");
        buttonStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A second click while a test is running does nothing, because the field is still
                // set.
                if (transferSpeedAction == null) {
                    transferSpeedAction = new TestTransferSpeedAction(appSession, DATA_TRANSFER_KB_SIZE);
                    Progress progressDialog = AbstractUIApplication.getUIInstance()
                            .getProgressDialog(window, "Testing transfer rate", transferSpeedAction, false);
                    // The frame is passed along with the action and progress dialog; its
                    // stateChanged method handles the outcome.
                    ActionManager.execute(transferSpeedAction, progressDialog, window);
                }
            }
        });
        buttonPanel.add(buttonStart);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Content starts as an empty transfer_rate element under an xml root, so the fields are
        // blank until a result arrives.
        xmlEditorContent = AXml.createElement("xml");
        xmlEditorContent.appendChild(AXml.createElement("transfer_rate"));

        AXml editorDef = appSession.getDialogDefinitionXml();

        // patch "dialog-transfer-rate"-part if it lacks the multi-threaded field
        patchDialogPart(editorDef);

        // Must come after patchDialogPart so the editor is built from the patched part definition.
        xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "dialog-transfer-rate",
                editorDef, new AXml[] {xmlEditorContent}, null, null, null, true);
        xmlEditor.init();
        contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
    }

    /**
     * If needed the content of part "dialog-transfer-rate" from the standard dialog definition
     * is patched with the new part definition.
     */
    private void patchDialogPart(AXml editorDef) {
        try {
            // Any exception from the lookup, the search or the replacement is caught below and
            // logged as a warning, and setup goes on with the definition as it stands.
            AXml dialogPartDef = editorDef.findEx("xe:part@id", "dialog-transfer-rate");
            // The part is replaced only when no node has source
            // transfer_rate@upstream-multi-threaded, so a definition that already has the field is
            // kept.
            if (dialogPartDef.findX("//node()[@source='transfer_rate@upstream-multi-threaded']") == null) {
                dialogPartDef.replace(CXmlUtil.parse(DIALOG_PART));
            }
        } catch(Exception e) {
            logger.log(Level.WARNING, String.valueOf(e), e);
        }
    }

    /**
     * Replaces the transfer_rate child of the editor content with the given element and rebuilds
     * the editor so every field rereads its attribute. Requires setup to have run, since both
     * xmlEditorContent and xmlEditor are created there.
     */
    public void setResult(AXml result) {
        AXml transferrate = xmlEditorContent.find("transfer_rate");
        transferrate.replace(result);
        xmlEditor.rebuildAll();
    }

    /**
     * Reacts only to complete states: COMPLETED turns the test result into attributes, ERROR shows
     * the action's last exception, and CANCELED shows a cancellation dialog unless the last
     * exception is a UserCancelledException that asks for none.
     */
    public void stateChanged(Action action, Action.ActionState newState) {
        if (newState.isCompleteState()) {
            if (newState == Action.ActionState.COMPLETED) {
                try {
                    TestTransferSpeedAction.TestResult testResult =
                            transferSpeedAction.getTestResult();
                    // Rates keep one decimal place: 123.456 times 10 is 1234.56, which rounds to
                    // 1235, and dividing by 10D gives 123.5.
                    double upstreamRate = Math.round(testResult.upStreamRate * 10) / 10D;
                    double upstreamRateMultiThreaded = Math.round(testResult.upStreamRateMultiThreaded * 10) / 10D;
                    double downstreamRate = Math.round(testResult.downStreamRate * 10) / 10D;
                    // Latency keeps three decimal places: 0.12345 times 1000 is 123.45, which
                    // rounds to 123 and ends as 0.123.
                    double latency = Math.round(testResult.latency * 1000) / 1000D;
                    // Clearing the field lets the Start button launch another test.
                    transferSpeedAction = null;
                    AXml results = AXml.createElement("transfer_rate");
                    results.setAttr("upstream", upstreamRate);
                    results.setAttr("upstream-multi-threaded", upstreamRateMultiThreaded);
                    results.setAttr("downstream", downstreamRate);
                    results.setAttr("latency", latency);
                    results.setAttr("thread-count", testResult.threadCount);
                    setResult(results);
                }
                catch (Exception e) {
                    // A failure while reading or applying the result is only logged, and the
                    // displayed values stay as they were.
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
            else {
                Throwable lastException = action.lastException();
                if (newState == Action.ActionState.ERROR) {
                    ExceptionDialog.showDialog(window, lastException, null, logger);
                }
                else if (newState == Action.ActionState.CANCELED) {
                    // A cancel whose exception says not to show a dialog returns quietly; any
                    // other cancel, including one with a different or no last exception, shows a
                    // fresh UserCancelledException.
                    if (lastException instanceof UserCancelledException &&
                            !((UserCancelledException) lastException).showDialog()) {
                        return;
                    }
                    ExceptionDialog.showDialog(window, new UserCancelledException(), null, logger);
                }
            }
        }
    }
    
    /**
     * Both flags return true; stateChanged updates the editor and opens dialogs, work that Swing
     * expects on its event dispatch thread.
     */
    @Override
    public boolean invokeOnEDT() {
        return true;
    }
    
    @Override
    public boolean invokeAndWait() {
        return true;
    }
}
