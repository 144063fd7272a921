/*
 * A test window for resource URLs. The user types or picks a URL in an editable combo box, and the
 * window fetches its bytes and shows them in the first result panel that accepts them. Text edits
 * feed a DelayedUpdater that calls reEvaluate, which cancels the running action, snapshots the
 * input and the asset selection, and starts a new Action. A state listener sends completed results
 * to handleCompleted and errors to handleFailure, and both switch cards in one CardLayoutPanel.
 * Selection changes re-run URLs that contain the asset-id token.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIResource2;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.CardLayoutPanel;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class URLTestWindow2 extends AbstractWindow implements SelectionListener {

    public static final String WINDOW_KEY = "url-test-window";

    /**
     * Delay in milliseconds given to the DelayedUpdater that re-runs reEvaluate after the URL text
     * is edited.
     */
    private static final int UPDATE_DELAY_MS = 500;

    /**
     * Preset combo entries. The ${asset-id} token is replaced in reEvaluate by the ID of the
     * single selected asset, and URLs that contain it are re-fetched when the selection changes.
     */
    private static final String[] exampleURLs = new String[] {
            "evtator:///service/assets/asset/id/${asset-id}",
            "evtator:///service/assets/asset/id/${asset-id}/storage/master/file",
            "evtator:///service/assets/asset/id/${asset-id}/storage/text-preview/file",
            "evtator:///service/assets/asset/id/${asset-id}/icon/iconset/default/minsize/16/file",
            "evtator:///service/assets/asset/id/${asset-id}/icon/iconset/default/minsize/128/file",
            "evtator:///service/resources/icon/add-to-basket/iconset/default/background/dark/minsize/16/file",
            "evtator:///service/resources/icon/assettype-adobe-pdf/iconset/default/background/bright/minsize/128/file",
            "evtator:///service/assets/asset/id/${asset-id}/transform;key=identity;format=xml",
            "evtator:///service/assets/asset/id/${asset-id}/transform;key=xml2icml;format=icml",
            "evtator:///service/assets/asset;evtator:resource-key=some-key",
            "evtator:///service/assets/asset;evtator:resource-key=some-key/storage/master/file",
            "evtator:///service/filesystem/temp/123456.jpg"
    };

    private JComboBox inputField;
    private DelayedUpdater delayedUpdater;


    /**
     * Holds one card per result panel, keyed by ResultPanel.key(), plus an "error" card used for
     * failures and for data that no panel accepts.
     */
    private CardLayoutPanel resultPane;
    private ResultPanel xhtmlResultPane;
    private ResultPanel imageResultPane;
    private ResultPanel textResultPane;

    /**
     * Dispatch order for handleCompleted: the first panel whose setup returns true is the one
     * shown.
     */
    private List<ResultPanel> resultPanels;
    private AssetSelection assetSelection;
    private JTextPane errorPane;
    /**
     * The action started by the latest reEvaluate, kept so the next evaluation can cancel it
     * before starting another.
     */
    private Action currentAction;

    public URLTestWindow2() {
        super(WINDOW_KEY);
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        setTitle("URL Test");

        // Passed to the XHTML panel, which stores its source-view and find-dialog settings under
        // this element.
        AXml prefXml = getPreferenceElement(true);

        AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);
        // Read once here and replaced in selectionChanged. It may be null, which reEvaluate treats
        // as no selected assets.
        assetSelection = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);

        delayedUpdater = new DelayedUpdater(UPDATE_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                reEvaluate();
            }
        });

        inputField = new JComboBox<String>(exampleURLs);
        inputField.setEditable(true);
        ((JTextComponent) inputField.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                delayedUpdater.updateLater();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                delayedUpdater.updateLater();
            }

            // Attribute-only changes do not alter the URL text, so they trigger no re-evaluation.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });


        resultPane = new CardLayoutPanel();
        xhtmlResultPane = new XHTMLResultPanel(prefXml);
        imageResultPane = new ImageResultPanel();
        textResultPane = new PlainTextResultPanel();

        // Order matters. The XHTML panel gets first look, so XML or HTML with a text/ or null type
        // is not taken by the text panel. The text panel accepts any text/ or untyped data, so it
        // must come last.
        resultPanels = Arrays.asList(xhtmlResultPane, imageResultPane, textResultPane);
        for(ResultPanel p : resultPanels) {
            resultPane.addCard(p.component(), p.key());
        }

        errorPane = new JTextPane();
        errorPane.setForeground(Color.RED);
        // Failures and unhandled data share this single card, with the text shown in red.
        resultPane.addCard(errorPane, "error");

        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.add(new JLabel("URL:"), BorderLayout.NORTH);
        inputPanel.add(inputField);

        JPanel resultPanel = new JPanel(new BorderLayout());
        resultPanel.add(new JLabel("Result:"), BorderLayout.NORTH);
        resultPanel.add(resultPane);

        JPanel mainGrid = new JPanel(new BorderLayout());
        mainGrid.add(inputPanel, BorderLayout.NORTH);
        mainGrid.add(resultPanel, BorderLayout.CENTER);

        getMainPane().add(mainGrid);

        // Evaluates once right away so the result area reflects the initial combo entry as soon as
        // the window opens.
        reEvaluate();
    }

    /**
     * Evaluates the input and starts the corresponding RMI.
     */

    private void reEvaluate() {

        log("reEvaluate()");

        // Requests cancellation of the previous fetch before a new one is started for the changed
        // input.
        if (currentAction != null) {
            currentAction.cancelExecution();
        }

        // immutable inputs
        final String fUrlStr = (String) inputField.getEditor().getItem();
        // Captured as finals so the action works on a fixed snapshot of the input and selection.
        // The asset ID is used only when exactly one asset is selected; for example, two or zero
        // selected assets give -1.
        final AssetRef[] assets = (assetSelection != null) ? assetSelection.getAssets() : new AssetRef[0];
        final long selectedAssetId = (assets.length == 1) ? assets[0].getId() : -1;

        // Ref holders carry the bytes and content type out of execute to the state listener,
        // because the anonymous classes can only capture final variables.
        final Ref<byte[]> result = Ref.create();
        final Ref<String> contentType = Ref.create();

        currentAction = new Action() {
            protected void execute() throws UserCancelledException, Throwable {

                // nothing entered yet.
                if (fUrlStr.trim().length() == 0) {
                    // Blank or whitespace-only input yields a text/plain message instead of a
                    // request. The XHTML and image panels refuse it, so the text panel shows it.
                    contentType.set("text/plain");
                    result.set("No URL".getBytes());
                    return;
                }

                String urlStr = fUrlStr;

                // Anything without the "evtator:" prefix is fetched with a standard
                // URLConnection; its content type is left null, so panels decide by content.
                if (!urlStr.startsWith("evtator:")) {

                    // plain URL like http:

                    URL url = new URL(urlStr);
                    // A malformed URL or a failing connection throws out of execute, and the
                    // listener's ERROR branch then passes action.lastException() to handleFailure.
                    URLConnection conn = url.openConnection();

                    // For example, an HTTP page with "<html" in its first 200 bytes is accepted by
                    // the XHTML panel, because the null type lets every panel sniff the bytes.
                    result.set(MiscUtil.loadBytes(conn.getInputStream()));

                } else if (urlStr.contains("${asset-id}")) {

                    if (selectedAssetId >= 0) {

                        // execute resource query with replacing ${asset-id}
                        // by the ID of the currently selected asset.
                        Map<String, String> tokenMap = MiscUtil.newHashMap();
                        tokenMap.put("asset-id", String.valueOf(selectedAssetId));
                        // For example, with asset 4711 selected,
                        // .../asset/id/${asset-id}/storage/master/file becomes
                        // .../asset/id/4711/storage/master/file.
                        urlStr = TextUtil.replaceTokens(fUrlStr, tokenMap, "${", "}");

                        // Requests the resource as raw bytes. The cast below relies on
                        // RMIResultType.BYTES producing a byte array.
                        RMIResource2 resource = appSession.getRMIConnection().getResourceAs(RMIResultType.BYTES, urlStr);

                        logger.info("mimetype=" + resource.mimetype() + ", length=" + resource.length() + ", last-modified=" + TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, resource.lastModified()));
                        // The server's mimetype becomes the content type that decides which panel
                        // accepts the data.
                        contentType.set(resource.mimetype());
                        byte[] b = (byte[]) resource.getResult();
                        result.set(b);

                    } else {

                        // validate even if not used
                        new URL(urlStr);

                        contentType.set("text/plain");
                        // The URL syntax was checked above, so an invalid template still reaches
                        // handleFailure even though nothing is fetched.
                        result.set("No asset selected".getBytes());
                    }

                } else {

                    // execute simple evtator: resource

                    RMIResource2 resource = appSession.getRMIConnection().getResourceAs(RMIResultType.BYTES, urlStr);

                    logger.info("mimetype=" + resource.mimetype() + ", length=" + resource.length() + ", last-modified=" + TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, resource.lastModified()));
                    contentType.set(resource.mimetype());
                    byte[] b = (byte[]) resource.getResult();
                    result.set(b);
                }
            }
        };

        ActionStateListener stateListener = new AbstractActionStateListener(true, false) {
            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                // Only COMPLETED and ERROR change the display. Any other state is ignored, so the
                // previous result stays visible.
                switch (newState) {
                    case COMPLETED:
                        handleCompleted(result.get(), contentType.get());
                        break;

                    case ERROR:
                        handleFailure(action.lastException());
                        break;

                    default:
                }
            }
        };

        ActionManager.execute(currentAction, null, stateListener);
    }

    /**
     * Result dispatching for the different result panels.
     *
     * @param data        - The result
     * @param contentType - The content type of the result as returned by the RMI call.
     */

    private void handleCompleted(byte[] data, String contentType) {

        log("handleCompleted contentType: {0}, length: {1}", contentType, String.valueOf(data.length));

        boolean handled = false;
        for(ResultPanel p : resultPanels) {
            // setup both tests and loads: a panel that returns true has already filled itself, so
            // the loop stops at the first match and later panels are left untouched.
            if (p.setup(data, contentType)) {
                resultPane.showCard(p.key());
                handled = true;
                log("handled: {0}", p.key());
                break;
            }
        }

        if (!handled) {
            // Reached only when every panel refused. An example is application/octet-stream data
            // that is neither XML by its prefix nor HTML nor an image type.
            errorPane.setText("No handler for content type '" + contentType + "' and received data (" + data.length + " bytes.");
            resultPane.showCard("error");
            log("not handled");
        }

        resultPane.repaint();
    }

    private void handleFailure(Throwable e) {

        log("handleFailure");
        // The message is followed by the full stack trace. select(0, 0) keeps the view at the top,
        // where the message is.
        errorPane.setText(e.getMessage() + "\n" + AppletUtil.getStackTraceAsString(e));
        errorPane.select(0, 0);
        resultPane.showCard("error");
        resultPane.repaint();
    }

    @Override
    public void selectionChanged(Selection selection) {

        log("selection changed");

        // Only an AssetSelection is stored, but the re-run check below runs for any selection
        // type.
        if (selection instanceof AssetSelection) {
            assetSelection = (AssetSelection) selection;
        }

        // Re-fetches only URLs that depend on the asset token. This reads the combo's selected
        // item rather than the editor text that reEvaluate uses.
        if (((String) inputField.getSelectedItem()).contains("${asset-id}")) {
            reEvaluate();
        }
    }

    @Override
    protected void dispose() {
        // Removes the listener added in init so selection changes no longer reach a disposed
        // window.
        AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);
        super.dispose();
    }


    private void log(String msg, Object... args) {
        // MessageFormat fills {0}, {1} and so on from args. Messages go out at FINE level with a
        // window tag in front.
        logger.fine("** [URLTestWindow2] " + MessageFormat.format(msg, args));
    }
}
