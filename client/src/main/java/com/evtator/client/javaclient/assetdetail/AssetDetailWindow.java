/*
 * Keeps at most one palette window that shows the currently selected assets in an XML editor built
 * from a dialog definition. The static instance field links the static open and toggle entry
 * points to the live window. The constructor builds the status strip and editor, registers a
 * selection listener and an asset-manager listener, and then shows the window. Selection changes
 * go through loadDetails, which ignores unchanged selections and queues showDetails on the Swing
 * event thread; change events for shown assets also queue showDetails. The inner window forwards
 * dispose and cleanupOnClose to the outer class, so listeners are removed and instance cleared,
 * and any connection-state change closes the window.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.DialogDefinitionItem;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.PaletteFactory;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

///CLOVER:OFF
/**
 * Shows details of the currently selected asset.
 * <p/>
 * The implementation uses an ApplicationWindow which contains a XMLEditor.
 *
 */
public final class AssetDetailWindow implements SelectionListener {
    /** The window key. */
    public static final String WINDOW_KEY = "assetdetail";

    /** The logger instance.  */
    private static Logger logger = Logger.getLogger(AssetDetailWindow.class.getName());

    /** The key of the asset detail dialog in the dialog definition xml. */
    private static final String DIALOG_TYPE = "dialog-asset-detail";

    /** The dummy assets. */
    private static final AXml[] DUMMY_ASSETS = new AXml[]{
        // Empty asset as editor definition target
        AXml.createElement("asset")
    };

    /** The Window's Application Session instance. */
    private ApplicationSession appSession;

    /** The top panel of the asset detail window. */
    private JPanel topPane;

    /** The panel that displays status information. */
    private JPanel statusPane;

    /** The XMLEditor for the current asset. */
    private XMLEditor xmlEditor;

    /** The current assets. */
    private AssetRef[] assetRefs = {};

    /** The asset listener */
    private AssetEventListener assetListener;

    /** The single instance of the AssetDetailWindow. */
    private static AssetDetailWindow instance;

    /** The application window instance to display the detail. */
    private AbstractWindow window;

    /**
     * The openOrClose method toggles the open state of the asset detail window.
     *
     * @param appSession The Application Session instance.
     * @throws XMLEditorException
     */
    public static void openOrClose(ApplicationSession appSession) throws XMLEditorException {
        // Toggles: with no instance a new window is built and shown; otherwise the window is
        // closed and the reference dropped, so the next call builds a fresh one.
        if (instance == null) {
            instance = new AssetDetailWindow(appSession);
        } else {
            instance.window.close();
            instance = null;
        }
    }

    /**
     * Opens the window.
     * @return			the window.
     * @throws XMLEditorException 
     */
    public static AbstractWindow open() throws XMLEditorException{
    	// Unlike openOrClose, an existing window is only brought forward, never closed; either way
    	// the current instance's window is returned.
    	if (instance == null) {
    		instance = new AssetDetailWindow(ApplicationSession.getSession());
    	} else {
            instance.window.showWindow();
    	}
    	return instance.window;
    }

	/**
     * Creates a new AssetDetailWindow with the given Application Session instance.
     *
     * @param appSession The Application Session instance.
     */
    @SuppressWarnings("cast")
    private AssetDetailWindow(ApplicationSession appSession) throws XMLEditorException {
    	this.appSession = appSession;
    	window = new AssetDetailWindowImpl();
    	window.initWindow();

        // If editor setup throws, the window is force-closed before the exception is rethrown, so
        // the caller is not left with an open window that has no editor.
        try {
            logger.fine("init asset detail window");
            // The selection listener and asset listener registered in this block are removed again
            // in dispose.
            AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);
            setupMenus();
            assetListener = new AssetManagerListenerImpl();
            JavaClientApplication.getInstance().getAssetManager().addListener(assetListener);
            window.showWindow();
        } catch (XMLEditorException e) {
        	AppWindowBase.CloseParameters params = new AppWindowBase.CloseParameters();
        	params.force = true;
        	window.close(params);
            throw e;
        }
    }

	/**
     * Sets up the follower menus and buttons.
     */
    private void setupMenus() throws XMLEditorException {
        // The status label sits at the west end of a strip along the top; the editor is later
        // added to the center of the same main pane.
        topPane = new JPanel(new BorderLayout());
        statusPane = new JPanel();
        topPane.add(statusPane, BorderLayout.WEST);
        window.getMainPane().add(topPane, BorderLayout.NORTH);

        // show initial details
        AssetSelection assetSelection = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);
        // The initial selection is loaded before the editor is created because assetRefs, which it
        // may set, feeds the domain filter passed to createXMLEditor below.
        if (assetSelection != null) {
            loadDetails(assetSelection);
        }

        DialogDefinitionItem dialogDefItem = appSession.getDialogItem(DIALOG_TYPE);
        if (dialogDefItem != null) {
            DomainAccess[] domains = AssetUtil.getUniqueDomains(assetRefs);
            // The editor is first built against DUMMY_ASSETS, a single empty asset element, so it
            // has a target before real assets arrive; showDetails later rebuilds it with the real
            // asset XML.
            xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(
                    window, dialogDefItem.getKey(), appSession.getDialogDefinitionXml(),
                    DUMMY_ASSETS, appSession.getCachedTableGenerator(),
                    appSession.getFilteredCachedTableGenerator(domains, true, false), null, false);
            xmlEditor.init();
            window.getMainPane().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        } else {
            // Without the dialog definition xmlEditor stays null and the window shows only the
            // status strip.
            logger.warning("No dialog of type '" + DIALOG_TYPE + "' " + "found in dialog definition.");
        }
    }

    /**
     * Loads the details for the given asset selection.
     *
     * @param assetSelection The asset selection.
     */
    private void loadDetails(final AssetSelection assetSelection) {
        // While offline the selection is ignored and assetRefs is left as it was, so the previous
        // details stay on screen.
        if (!appSession.isOnline()) {
            return;
        }

        // update only if asset references have changed
        AssetRef[] newAssetRefs = assetSelection.getAssets();

        // if selection is empty, show the "no assets" state with an empty editor
        if(assetSelection.isEmpty()) {
            // An empty selection replaces assetRefs without the comparison below and resets the
            // editor to the dummy asset.
            assetRefs = newAssetRefs;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The runnable runs later on the event thread, and the window may have been
                    // closed in between, so a disposed window is left alone.
                    if(window.isDisposed()) {
                        return;
                    }

                    JLabel assetLabel = new JLabel();
                    assetLabel.setText(appSession.getLocalizedString("assetdetail-noassets"));

                    statusPane.removeAll();
                    statusPane.add(assetLabel);
                    statusPane.revalidate();
                    statusPane.repaint();

                    xmlEditor.setContentXml(DUMMY_ASSETS);
                    xmlEditor.rebuildAll();
                }
            });
            return;
        }

        // Arrays of equal length are compared element by element in order; if every pair is equal
        // nothing is reloaded. For example, a selection changing from [A, B] to [B, A] counts as
        // different and reloads, while arrays of different lengths skip the check and always
        // reload.
        if(assetRefs.length == newAssetRefs.length) {
            boolean isDifferent = false;
            for (int ii = 0; ii < newAssetRefs.length; ii++) {
                if (!newAssetRefs[ii].equals(assetRefs[ii])) {
                    isDifferent = true;
                    break;
                }
            }
            if (!isDifferent) {
                return;
            }
        }
        assetRefs = newAssetRefs;

        // Only a non-empty set of references schedules a rebuild; the editor work is moved onto
        // the Swing event thread.
        if (assetRefs.length > 0) {
            SwingUtilities.invokeLater (new Runnable () {
                public void run () {
                    if(window.isDisposed()) {
                        return;
                    }
                    showDetails();
                }
            });
        }
    }

    /**
     * Shows the details for the current assets.
     */
    private void showDetails() {
        // dispose clears instance, so a rebuild queued before the window closed does nothing
        // afterwards.
        if (instance == null) {
            return;
        }

        DomainAccess[] domains = AssetUtil.getUniqueDomains(assetRefs);
        // The editor receives copies made with cloneMutableDeep, not the assets' own XML objects.
        AXml[] assetsXml = new AXml[assetRefs.length];
        for (int ii = 0; assetRefs != null && ii < assetRefs.length; ii++) {
            assetsXml[ii] = assetRefs[ii].getAsset().xml().cloneMutableDeep();
        }

        JLabel assetLabel = new JLabel();
        // The label depends on the count: 0 shows the no-assets text, 1 shows that asset's name
        // and icon, and more shows the multi-assets text formatted with the count, so 3 selected
        // assets pass 3 as its argument.
        if (assetRefs.length == 0) {
            assetLabel.setText(appSession.getLocalizedString("assetdetail-noassets"));
        } else if (assetRefs.length == 1) {
            assetLabel.setText(assetRefs[0].getAsset().getName());
            assetLabel.setIcon(appSession.getAssetIcon(assetRefs[0].getAsset()));
        } else {
            assetLabel.setText(appSession.getLocalizedString("assetdetail-multiassets", new Object[]{new Integer(assetRefs.length)}));
        }

        // Children of the status pane change after layout, so it is revalidated and repainted to
        // show the new label.
        statusPane.removeAll();
        statusPane.add(assetLabel);
        statusPane.revalidate();
        statusPane.repaint();

        AXml editorDefXml = appSession.getDialogDefinitionXml();
        DialogDefinitionItem dialogDefItem = appSession.getDialogItem(DIALOG_TYPE);
        // A failed rebuild is only logged, leaving the editor with whatever content it had before.
        try {
            if (dialogDefItem != null) {
                AbstractUIApplication.getInstance().rebuildXMLEditor(
                        xmlEditor, dialogDefItem.getKey(), editorDefXml, assetsXml,
                        appSession.getCachedTableGenerator(), appSession.getFilteredCachedTableGenerator(domains, true, false), true);
            } else {
                logger.warning("No dialog of type '" + DIALOG_TYPE + "' " + "found in dialog definition.");
            }
        } catch (XMLEditorException e) {
            logger.log(Level.SEVERE, "Cannot rebuild XMLEditor", e);
        }
    }

    /**
     * Disposes this window.
     */
    public void dispose() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("AssetDetailWindow: disposing...");
        }

        // Removes both listeners and clears the singleton so open and openOrClose build a new
        // window next time; AssetDetailWindowImpl.dispose calls this.
        AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);

        if (assetListener != null) {
            JavaClientApplication.getInstance().getAssetManager().removeListener(assetListener);
        }

        instance = null;
    }

    /**
     * Cleanup if on close the window - calls XMLEditor.destroy() on following XMLEditors.
     *
     * @see XMLEditor#destroy()
     */
    public void cleanupOnClose() {
        // xmlEditor is null when no dialog definition was found during setup.
        if (xmlEditor != null) {
            xmlEditor.destroy();
        }
    }

    // implement SelectionListener

    /**
     * Shows the details of the changed selection.
     *
     * @param selection The changed selection.
     */
    public void selectionChanged(Selection selection) {
        // Selections of any other type are ignored.
        if (selection != null && selection instanceof AssetSelection) {
            loadDetails((AssetSelection)selection);
        }
    }

    /**
     * Asset manager listener implementation.
     */
    class AssetManagerListenerImpl implements AssetEventListener {
        public AssetManagerListenerImpl () {
        }

        // implement AssetEventListener

        public void assetsAssigned(long[] assetIDs, int[] partyIDs) { }

        /**
         * @see com.evtator.client.support.asset.control.AssetEventListener#assetsChanged(com.evtator.client.support.asset.data.AssetRef[])
         */
        public void assetsChanged(AssetRef[] updRefs) {
            // Checks every update against the shown references and stops at the first match. For
            // example, with [A, B] shown and an update of [C, B], B matches and one refresh is
            // queued, however many references match.
            boolean doUpdate = false;
            for (int ii = 0; ii < updRefs.length; ii++) {
                AssetRef updRef = updRefs[ii];
                for (int jj = 0; jj < assetRefs.length; jj++) {
                    if (updRef.equals(assetRefs[jj])) {
                        doUpdate = true;
                        break;
                    }
                }
                if (doUpdate) {
                    break;
                }
            }

            if (doUpdate) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("updating detail window asset");
                }
                // showDetails is used instead of loadDetails because the references are unchanged
                // and only the asset content must be reread; the call is queued on the event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showDetails();
                    }
                });
            }
        }

        /**
         * @see com.evtator.client.support.asset.control.AssetEventListener#assetsNew(com.evtator.client.support.asset.data.AssetRef[])
         */
        public void assetsNew(AssetRef[] newRefs) { }

        /**
         * @see com.evtator.client.support.asset.control.AssetEventListener#assetsRemoved(com.evtator.client.support.asset.data.AssetRef[])
         */
        public void assetsRemoved(AssetRef[] removedRefs) { }
    }
    
    /**
     * Palette window whose lifecycle hooks forward to the enclosing AssetDetailWindow.
     */
    private class AssetDetailWindowImpl extends AbstractWindow {

        private ConnectionObservable connectionObservable;
        private ConnectionObserver connectionObserver;
        
    	AssetDetailWindowImpl() {
			super(WINDOW_KEY);
		}

		/** @see com.evtator.client.support.application.AppWindowBase#createWindowComponent() */
        @Override
        protected WindowImpl createWindowComponent() {
        	// Creates a focusable palette as the Swing container for this window.
        	return PaletteFactory.createPalette(window, new PaletteFactory.PaletteConfig().setFocusable(true));
        }

        /** @see com.evtator.client.support.application.AppWindowBase#init(java.util.Map) */
        @Override
        protected void init(Map<String,Object> properties) {
            // add key binding for closing palette
            InputMap inputMap = ((JComponent) getRootPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = getRootPane().getActionMap();

            // Ctrl+0, or Cmd+0 on Macintosh, closes the window; WHEN_IN_FOCUSED_WINDOW lets the
            // binding fire from any component inside it.
            KeyStroke qvKs = KeyStroke.getKeyStroke(KeyEvent.VK_0,
                    AppEnvironment.isMacintosh() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK);
            inputMap.put(qvKs, "close");
            actionMap.put("close", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    AssetDetailWindowImpl.this.close();
                }
            });
            
            // The connection listener registered here is removed in dispose.
            connectionObserver = new ConnectionObserver(this);
            connectionObservable = appSession.getApplication().getConnectionObservable();
            connectionObservable.addConnectionListener(connectionObserver);
        }

        /**
         * @see com.evtator.client.support.application.AppWindowBase#refresh(boolean)
         */
        @Override
        public void refresh(boolean showProgressDialog) {
        	// Rebuilds from the current assetRefs without rereading the selection.
        	AssetDetailWindow.this.showDetails();
        }

        @Override
        public void dispose() {
            // The outer dispose runs first, removing the listeners and clearing the singleton
            // before the base window is torn down.
            AssetDetailWindow.this.dispose();
        	super.dispose();
        	connectionObservable.removeConnectionListener(connectionObserver);
        }

        @Override
        protected void cleanupOnClose() {
        	// Destroys the editor before the base class cleanup runs.
        	AssetDetailWindow.this.cleanupOnClose();
        	super.cleanupOnClose();
        }
    }
    
    /**
     * The inner class ConnectionObserver observes the connection.
     * When the connection state changes, the window will be closed.
     */
    public class ConnectionObserver implements ConnectionListener {
        private AbstractWindow activeWindow;
        public ConnectionObserver(AbstractWindow activeWindow) {
            this.activeWindow = activeWindow;
        }
        /**
         * Any connection change, whether going online, offline or reconnecting, closes the window;
         * the selection and asset listeners are removed here before close, and dispose removes
         * them again.
         */
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (activeWindow != null) {
                        AbstractUIApplication.getInstance().getSelections().removeSelectionListener(AssetDetailWindow.this);
                        JavaClientApplication.getInstance().getAssetManager().removeListener(assetListener);
                        activeWindow.close();
                    }
                }
            });
        }
    };
}
