/*
 * Frame for the quick view, kept as a single instance, whose center holds either a DetailPanel or
 * a GalleryPanel. init creates the QuickViewController, starts on the detail panel, subscribes to
 * selection changes and binds the close and arrow keys. toggleView swaps the panels, and setup
 * forwards a rebuild to whichever panel the controller's flag names, so the gallery panel must
 * exist before setup is called in gallery mode. Closing removes the listener, disposes the detail
 * panel and clears the instance.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class QuickViewWindow extends AbstractWindow implements DetailPanelDelegate {

	public static final String WINDOW_KEY = "quickview-window";

	public final AssetSelection assetSelection;
	
	private QuickViewController quickViewController;
	private DetailPanel detailPanel;
	private GalleryPanel galleryPanel;

	private QuickViewAssetSelectionListener listener;
	
	/**
	 * The open quick view window, or null; cleared in cleanupOnClose.
	 */
	private static QuickViewWindow instance;
	
	private QuickViewWindow(AssetSelection assetSelection) {
		super(WINDOW_KEY);
		this.assetSelection = assetSelection;
	}

	
	/**
	 * Builds a new window only when none exists or the previous one is disposed or closing;
	 * otherwise the existing window is reused with the selection it was created with, and the
	 * argument is ignored. Either way the window is shown and returned.
	 */
	public static QuickViewWindow createInstance(AssetSelection assetSelection) {
		if (instance == null || instance.isDisposed() || instance.isClosing()) {
			QuickViewWindow quickViewWindow = new QuickViewWindow(assetSelection);
			quickViewWindow.initWindow();
			instance = quickViewWindow;
		}
		instance.showWindow();

		return instance;
	}

	@Override
	protected void init(Map<String, Object> properties) {
		
		// The controller is created first because initKeyListener binds its prevAction and
		// nextAction.
		quickViewController = new QuickViewController(assetSelection, this);
		detailPanel = new DetailPanel(this);
		getWindowContentPane().setLayout(new BorderLayout());
		getWindowContentPane().add(detailPanel, BorderLayout.CENTER);

		listener = new QuickViewAssetSelectionListener(quickViewController);
		assetSelection.addSelectionListener(listener);

		initKeyListener(); 
	}

	
	/**
	 * Binds Space, Escape and the platform menu shortcut with Y or W to force-close the window,
	 * and the left and right arrows to the controller's previous and next actions. All bindings
	 * are at window scope, so they fire whichever child has focus.
	 */
	private void initKeyListener() {
		ActionMap actionMap = this.getRootPane().getActionMap();
		InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		KeyStroke qvKs = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
		inputMap.put(qvKs, "quick-view-window-close");
		actionMap.put("quick-view-window-close", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
				closeParameters.force = true; // on close windows ask if the windows should actually be closed, this disables that question
				close(closeParameters);
			}
		});

		int modifiers = this.getRootPane().getContentPane().getToolkit().getMenuShortcutKeyMask();
		KeyStroke qvKs2 = KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifiers); 
		inputMap.put(qvKs2, "quick-view-window-close2");
		actionMap.put("quick-view-window-close2", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
				closeParameters.force = true;
				close(closeParameters);
			}
		});

		KeyStroke qvKs3 = KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers); 
		inputMap.put(qvKs3, "quick-view-window-close3");
		actionMap.put("quick-view-window-close3", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
				closeParameters.force = true;
				close(closeParameters);
			}
		});

		// add escape as close action
		KeyStroke qvKs4 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		inputMap.put(qvKs4, "quick-view-window-close4");
		actionMap.put("quick-view-window-close4", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
				closeParameters.force = true;
				close(closeParameters);
			}
		});

		// The same four keystrokes are stripped from the content pane's own bindings, so that only
		// the window-level close actions handle them.
		UIUtilities.removeKeyBinding((JComponent) this.getRootPane().getContentPane(), qvKs);
		UIUtilities.removeKeyBinding((JComponent) this.getRootPane().getContentPane(), qvKs2);
		UIUtilities.removeKeyBinding((JComponent) this.getRootPane().getContentPane(), qvKs3);
		UIUtilities.removeKeyBinding((JComponent) this.getRootPane().getContentPane(), qvKs4);

		UIUtilities.setupWindowKeybordAction(this.getRootPane(), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "prev", quickViewController.prevAction);
		UIUtilities.setupWindowKeybordAction(this.getRootPane(), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next", quickViewController.nextAction);
	}

	
	/**
	 * Rebuilds whichever panel the controller says is showing; galleryPanel stays null until the
	 * first switch to the gallery.
	 */
	public void setup() {
		boolean viewOnDetail = quickViewController.isViewOnDetail();

		if(viewOnDetail) {
			detailPanel.setup();
		} else {
			galleryPanel.setup();
		}
	}


	@Override
	protected void cleanupOnClose() {
		assetSelection.removeSelectionListener(listener);
		detailPanel.dispose();

		// Only clears the static reference when it still points to this window, so a newer window
		// is kept.
		if (instance == this) {
			instance = null;
		}
	}

	
	public DetailPanel getDetailPanel() {
		return detailPanel;
	}

	public GalleryPanel getGalleryPanel() {
		return galleryPanel;
	}
	

	/**
	 * The argument is the view being left. true hides and removes the detail panel and puts a new
	 * GalleryPanel, which lays itself out in its constructor, in the center; false removes the
	 * gallery and creates a fresh DetailPanel. Each switch builds a new panel instead of reusing
	 * the old one, and validate and repaint make the swap visible at once.
	 */
	public void toggleView(boolean viewOnDetail) { 	
		if(viewOnDetail) {
			detailPanel.handleHidden();
			getWindowContentPane().remove(detailPanel);
			galleryPanel = new GalleryPanel(this);
			getWindowContentPane().add(galleryPanel, BorderLayout.CENTER);

			getWindowContentPane().validate(); 
			getWindowContentPane().repaint();
		} else {		
			getWindowContentPane().remove(galleryPanel);
			detailPanel = new DetailPanel(this); 
			getWindowContentPane().add(detailPanel, BorderLayout.CENTER);

			getWindowContentPane().validate(); 
			getWindowContentPane().repaint();
		}
	}


	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}


	@Override
	public QuickViewController getQuickViewController() {
		return quickViewController;
	}


	@Override
	public AssetSelection getDetailPanelAssetSelection() {
		return assetSelection;
	}


	@Override
	public String getExpressionId() {
		// Both settings come from the window definition and fall back to "asset-info" when not
		// configured.
		return getWindowDefinition().get("config@asset-info-expression-id", "asset-info");
	}


	@Override
	public String getCSSKey() {
		return getWindowDefinition().get("config@css-key", "asset-info");
	}
	
	
}
