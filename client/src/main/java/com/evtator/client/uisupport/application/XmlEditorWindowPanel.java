/*
 * Builds the content of an editor window: an XML editor built from an XMLDialogDescription, with
 * OK and Cancel buttons below it. When the session's dialog definitions list more than one dialog
 * of the same type, the editor sits in a tabbed pane, and switching tabs moves the shared editor
 * container into the new tab and rebuilds the editor for that tab's key. The current dialogKey is
 * the shared state: the constructor resolves it before the editor is built, and both tab switches
 * and the registered AppWindowView service change it and rebuild. OK runs doSubmit, which
 * validates later on the event thread before calling the subclass's submit, while Cancel calls
 * cancel directly.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.DialogDefinitionItem;
import com.evtator.client.uisupport.etabbedpane.TabItem;
import com.evtator.client.uisupport.etabbedpane.TabbedPane;
import com.evtator.client.uisupport.etabbedpane.TabbedPaneListener;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Subclasses implement submit and cancel. The constructor calls createXmlEditor and
 * configureXmlEditor, so overrides run before any subclass field initialisers.
 */
@SuppressWarnings("serial")
public abstract class XmlEditorWindowPanel extends JPanel {

    protected final static Logger logger = Logger.getLogger(XmlEditorWindowPanel.class.getName());

    // -- tabbed view support
    private TabbedPane tabbedPane;

    /**
     * Keeps only the dialog key of one tab. The title is used only for the TabItem.
     */
    private static final class TabView {
        final String key;

        TabView(String title, String key) {
            this.key = key;
        }
    }

    /**
     * Filled in the same order tabs are added, so a tab index maps straight to its key.
     */
    private List<TabView> tabbedViewList;

    public static final int DEFAULT_SIZE = 400;

    protected final XMLDialogDescription dialogDesc;

    protected final AbstractWindow window;

    private ActionListener actionListener;

    // container holding the editor component, moved between tabs
    protected JComponent contentPane;

    protected JButton buttonOK;
    protected JButton buttonCancel;

    /**
     * Resolved in the constructor and later replaced by tab switches and changeWindowView.
     * rebuildAll is called with each new value.
     */
    protected String dialogKey;

    /** The editor component */
    protected XMLEditor xmlEditor;

    protected int contentIndex = 0;

    public XmlEditorWindowPanel(XMLDialogDescription dialogDesc, AbstractWindow window) {
        this.dialogDesc = dialogDesc;
        this.window = window;
        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAction(e);
            }
        };

        // The window component must be a JFrame or JDialog, otherwise getRootPane throws
        // IllegalArgumentException and construction fails.
        JRootPane rootPane = getRootPane(window.getWindowComponent());

        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_FOCUSED);
        // Binds Space to a named action in the root pane's focused input map, so the key goes to
        // that action name when the root pane itself holds focus.
        KeyStroke qvKs = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
        inputMap.put(qvKs, "empty-key-stroke");
        getRootPane(window.getWindowComponent()).requestFocus();

        ApplicationSession appSession = ApplicationSession.getSession();

        // This must come before key resolution and editor creation, because both read editorDef.
        if (dialogDesc.editorDef == null) {
            dialogDesc.editorDef = appSession.getDialogDefinitionXml();
        }

        // The key comes from the description, then the definition item's key, then the type. For
        // example, with key null and no definition item for type "orders", dialogKey becomes
        // "orders".
        if (dialogDesc.key != null) {
            dialogKey = dialogDesc.key;
        } else {

            DialogDefinitionItem dialogItem = ApplicationSession.getDialogItem(dialogDesc.type, dialogDesc.editorDef);
            if (dialogItem != null) {
                dialogKey = dialogItem.getKey();
            } else {
                dialogKey = dialogDesc.type;
            }
        }

        logger.info("init XmlEditor dialog component: type=" + dialogDesc.type + ", key=" + dialogKey);

        // createXmlEditor reads dialogKey, so the key must be resolved first.
        xmlEditor = createXmlEditor();

        buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonOK.addActionListener(actionListener);
        buttonCancel.addActionListener(actionListener);

        JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
        // Capping the maximum size stops BoxLayout from stretching the buttons, and the glue added
        // before them pushes them to the right.
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        TransparentPanel bottomPane = new TransparentPanel();
        if (!Colors.isDarkLookAndFeel()) {
            bottomPane.setBackground(Colors.getDockableBackgroundOpaque());
        }
        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(buttonPane);

        contentPane = new JPanel(new BorderLayout());
        // main area with dialog contents
        contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

        // Makes Enter trigger OK through the same action listener.
        rootPane.setDefaultButton(buttonOK);
        setLayout(new BorderLayout());

        if (initTabbedViews()) {
            add(tabbedPane, BorderLayout.CENTER);
            add(bottomPane, BorderLayout.SOUTH);
        } else {
            JPanel xmlEditorPanel = new JPanel();
            xmlEditorPanel.setLayout(new BorderLayout());
            // A Swing component has only one parent, so adding the editor here takes it out of
            // contentPane. In this branch contentPane is not shown.
            xmlEditorPanel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
            add(xmlEditorPanel, BorderLayout.CENTER);
            add(bottomPane, BorderLayout.SOUTH);

            xmlEditorPanel.setBorder(BorderFactory.createLineBorder(Colors.getTabComponentBorderColor()));
        }

        adjustTitle();

        // Lets other code ask this window to switch to another dialog key through AppWindowView.
        window.registerService(AppWindowView.class, new AppWindowViewImpl());
    }

    private static JRootPane getRootPane(java.awt.Window window) {
        if (window instanceof JFrame) {
            return ((JFrame)window).getRootPane();
        } else if (window instanceof JDialog) {
            return ((JDialog)window).getRootPane();
        } else {
            throw new IllegalArgumentException("window must be either JFrame or JDialog");
        }
    }

    public final XMLEditor getXmlEditor() {
        return xmlEditor;
    }

    /**
     * The builder takes the editor definition, resolved key, content, readonly flag and slots from
     * the description, and also loads the user preferences slot. configureXmlEditor runs after
     * build but before init, so overrides see an editor that is not yet initialised. The
     * constructor declares no throws clause, so XMLEditorException is unchecked here and aborts
     * construction.
     */
    protected XMLEditor createXmlEditor() throws XMLEditorException {

        AXml[] content = dialogDesc.content;

        xmlEditor = AbstractUIApplication.AppXMLEditorBuilder.create()
            .setEditorDefXml(dialogDesc.editorDef)
            .setCachedTablesGenerator(dialogDesc.cachedTableGenerator)
            .setFilteredCachedTablesGenerator(dialogDesc.filteredCachedTableGenerator)
            .setOwnerWindow(window)
            .setDialogKey(dialogKey)
            .setContentXml(content)
            .setReadonly(dialogDesc.readonly)
            .setSlots(dialogDesc.slots)
            .setWithUserPreferencesSlot(true)   // load user preferences
        .build();

        this.configureXmlEditor(xmlEditor);

        xmlEditor.init();

        return xmlEditor;
    }

    protected void configureXmlEditor(XMLEditor editor) {
    }

    protected void adjustTitle() {
    }

    /**
     * Returns true only when more than one tab was created. Tabs come from the session's dialog
     * definition, not from dialogDesc.editorDef. For example, two dialog elements of the window's
     * type, one marked experimental-mode-only while experimental mode is off, give one tab and
     * false, so the plain layout is used.
     */
    private boolean initTabbedViews() {

        tabbedPane = new TabbedPane();
        tabbedViewList = new ArrayList<TabView>();

        AXml xml = ApplicationSession.getSession().getDialogDefinitionXml();
        if (xml == null)
            return false;

        AXml parentElement = xml.find("dialogs");
        if (parentElement == null) {
            return false;
        }

        // build viewlist/tablist
        String winType = dialogDesc.type;

        for (AXml dialogElement : parentElement.findAll("dialog")) {
            String type = dialogElement.get("@type", "");
            if (type.equals(winType)) {
                // skip experimental-only dialogs unless in experimental mode
                boolean isExperimental = dialogElement.getAttrBoolean("experimental-mode-only", false);
                if (isExperimental && !com.evtator.client.support.applet.AppEnvironment.isExperimentalMode())
                    continue;

                String title = dialogElement.get("@title", "");
                String key = dialogElement.get("@key", "");
                TabView tabView = new TabView(title, key);
                tabbedViewList.add(tabView);

                // Each tab starts with an empty panel, and the shared contentPane is moved into
                // whichever tab becomes active.
                Component comp = new JPanel(new BorderLayout());

                TabItem tabItem = new TabItem(title, null, comp, false, null);
                tabbedPane.addTab(tabItem);
            }
        }

        tabbedPane.addListener(new TabbedPaneListener() {

            public void tabWillBeShown(TabbedPane tabbedPane, int tabIndex) {
            }

            public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int tabIndex) {
            }

            // No tab can be closed, so the tab indexes stay aligned with tabbedViewList.
            public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int tabIndex) {
                return false;
            }

            public void activeTabChanged(TabbedPane tabbedPane, int prevTabIndex, int newTabIndex) {
                // Moving components and rebuilding can fire tab events again, so the flag ignores
                // nested calls until the finally block clears it.
                if (tabChangeActive)
                    return;

                tabChangeActive = true;
                try {
                    JPanel panel = (JPanel)tabbedPane.getComponentAtIndex(prevTabIndex);
                    panel.removeAll();
                    panel = (JPanel)tabbedPane.getComponentAtIndex(newTabIndex);
                    panel.add(contentPane, BorderLayout.CENTER);
                    // Commits any edit in progress before the editor is rebuilt for the new key.
                    xmlEditor.stopEditing();

                    dialogKey = tabbedViewList.get(newTabIndex).key;
                    xmlEditor.rebuildAll(dialogKey);

                } catch (XMLEditorException e1) {
                    // On a rebuild error the exception is shown to the user, but contentPane has
                    // already moved and dialogKey has already changed.
                    ExceptionDialog.showDialog(window, e1, null, logger);
                } finally {
                    tabChangeActive = false;
                }
            }
        });

        // With a single tab the tabbed pane is discarded by the caller, so contentPane is placed
        // only when tabs are actually used.
        if (tabbedPane.getTabCount() > 1) {
            // insert content into 1st tab
            ((JPanel)tabbedPane.getComponentAtIndex(0)).add(contentPane, BorderLayout.CENTER);
            return true;
        } else {
            return false;
        }
    }

    private boolean tabChangeActive;

    /**
     * Unlike a tab switch, this also writes the new key into dialogDesc.key and leaves the
     * selected tab unchanged.
     */
    private final class AppWindowViewImpl implements AppWindowView {

        public final void changeWindowView(String key, String caption) {
            // The key must be non-null. When it equals the current key, no rebuild happens.
            if (!key.equals(XmlEditorWindowPanel.this.dialogKey)) {
                try {
                    XmlEditorWindowPanel.this.dialogKey = key;
                    XmlEditorWindowPanel.this.dialogDesc.key = key;
                    xmlEditor.rebuildAll(key);
                } catch (XMLEditorException e1) {
                    ExceptionDialog.showDialog(window, e1, null, logger);
                }
            }
        }

        public boolean canChangeView() {
            return true;
        }

        public final String getWindowViewKey() {
            return dialogKey;
        }

        public String getViewType() {
            return dialogDesc.type;
        }

    }

    /**
     * Destroys the editor when the window closes. The null check covers a constructor that failed
     * before the editor existed.
     */
    public void cleanupOnClose() {
        if (xmlEditor != null) {
            xmlEditor.destroy();
        }
    }

    /**
     * Validity comes from the editor's own hasValidContent check. On failure the user sees the
     * error dialog and the caller stops the submit.
     */
    protected boolean checkXmlEditorContent(AXml[] contentXmls) {
        if (!xmlEditor.hasValidContent()) {
            showValidationErrorDialog();
            return false;
        }
        return true;
    }

    protected void showValidationErrorDialog() {
        logger.fine("xmleditor data failed validation");
        ApplicationSession appSession = ApplicationSession.getSession();
        String title = appSession.getLocalizedString("invalid-title");
        String msg = appSession.getLocalizedString("invalid-desc");
        // The localized title and message are looked up by fixed keys, and the dialog is shown
        // over this window.
        DialogFactory.showErrorDialog(title, msg, window.getWindowComponent());
    }

    protected void previousContent(int contentIndex, AXml newContent) {
    }

    protected void nextContent(int index, AXml newContent) {
    }

    public void doSubmit() {

        // Moving focus to OK and clearing the global focus owner makes a focused editing field
        // give up focus before editing is stopped.
        buttonOK.requestFocusInWindow();

        // Reset the global Focus owner
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

        xmlEditor.stopEditing();

        // Fire the callback later
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // the window may already be closed; do not submit again
                if (window.isClosed())
                    return;

                if (!checkXmlEditorContent(xmlEditor.getContentXml())) {
                    return;
                }

                // Set before submit, so getResult already reports TRUE while the subclass handles
                // the submit.
                result = Boolean.TRUE;

                submit();
            }
        });
    }

    protected abstract void submit();

    protected abstract void cancel();

    /**
     * Cancel sets the result to FALSE at once. OK only starts doSubmit, so the result stays
     * unchanged until validation passes later.
     */
    protected void doAction(ActionEvent ae) {
        if (window.isClosed()) {
            // ignore actions once the window is closed
            return;
        }
        Object eventSource = ae.getSource();
        if (eventSource == buttonCancel) {
            logger.info(window.getKey() + ": cancel");
            result = Boolean.FALSE;
            cancel();
        } else if (eventSource == buttonOK) {
            logger.info(window.getKey() + ": ok");
            doSubmit();
        }
    }

    /** Set to TRUE on submit and to FALSE on cancel. */
    private volatile Boolean result;

    /**
     * Null until Cancel is pressed or a validated submit happens. A failed validation leaves it
     * unchanged. Volatile because it is written from event-thread code and may be read from
     * another thread.
     */
    public Boolean getResult() {
        return result;
    }

}
