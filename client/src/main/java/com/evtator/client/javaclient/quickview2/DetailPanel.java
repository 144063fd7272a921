/*
 * Shows a preview of one asset from a delegate's selection, with previous, next and gallery
 * controls only when the delegate supplies a QuickViewController. The constructor builds the
 * navigation bar, loads the metadata expression and the media panel, then calls setup. setup reads
 * the selection again and replaces the center component on each call. createAssetPreviewComponent
 * picks a media player, image, text or fallback view from the asset's storage items, and the
 * fallback renders the delegate's expression as HTML. setPreview wraps every preview in an overlay
 * that has its own notification manager.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.applet.misc.overlay.DefaultOverlayComponent;
import com.evtator.client.support.applet.misc.overlay.NotificationOverlayManager;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.preview.TextViewComponent;
import com.evtator.client.uisupport.util.AssetPreviewPanel;
import com.evtator.client.uisupport.util.MediaPanel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

/**
 * Panel containing an {@link AssetPreviewPanel} and navigation elements for {@link DetailPanelDelegate}
 */
public class DetailPanel extends TransparentPanel {
	private TransparentPanel navigation;
	/**
	 * Created only in QuickView mode; setup touches it only in that branch.
	 */
	private JLabel status;
	private DetailPanelDelegate delegate;
	/**
	 * One evaluator is reused for every fallback preview, and its variables are cleared after each
	 * evaluation.
	 */
	private ExprEvaluator exprEv;
	private Expr expr;
	private DefaultOverlayComponent previewOverlayComponent;
	private NotificationOverlayManager notificationOverlayManager;
	private MediaPanel mediaPanel;

	private static final Logger logger = Logger.getLogger(DetailPanel.class.getName());

	/**
	 * Creates a new DetailPanel
	 *
	 * @param delegate the <code>DetailPanelDelegate</code> connected to this
	 *            preview
	 */
	public DetailPanel(DetailPanelDelegate delegate) {
		this.delegate = delegate;
		// setup asks the delegate for the controller again on each call, so its presence decides
		// both this bar and the later layout branch.
		QuickViewController quickViewController = delegate.getQuickViewController();

		setLayout(new BorderLayout());

		navigation = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
		if (quickViewController != null) {
			// Navigation buttons are only available in QuickView.
			JButton prev = new JButton(quickViewController.prevAction);
			prev.setIcon(ApplicationSession.getSession().getIcon("previous"));
			prev.setContentAreaFilled(false);
			prev.setFocusable(false);
			prev.setToolTipText(ApplicationSession.getSession().getLocalizedString("quick-view-previous"));
			JButton next = new JButton(quickViewController.nextAction);
			next.setIcon(ApplicationSession.getSession().getIcon("next"));
			next.setContentAreaFilled(false);
			next.setFocusable(false);
			next.setToolTipText(ApplicationSession.getSession().getLocalizedString("quick-view-next"));
			status = new JLabel();

			JButton toGallery = new JButton(quickViewController.toggleView);
			toGallery.setIcon(ApplicationSession.getSession().getIcon("gallery-view"));
			toGallery.setContentAreaFilled(false);
			toGallery.setToolTipText(ApplicationSession.getSession().getLocalizedString("quick-view-gallery"));

			navigation.add(prev);
			navigation.add(status);
			navigation.add(next);
			navigation.add(toGallery);
			add(navigation, BorderLayout.SOUTH);
		}

		JComponent preview;
		// A blank label fills the center until setup supplies the real preview.
		preview = new JLabel();
		setPreview(preview);

		exprEv = new ExprEvaluator();
		// Set metadata expression given by the delegate.
		String exprId = delegate.getExpressionId();
		expr = ApplicationSession.getSession().getExpression(exprId);
		// media-support
		mediaPanel = MediaPanel.createMediaPanel();

		// Must come last: setup uses mediaPanel directly and exprEv and expr through the fallback
		// preview, all assigned just above.
		setup();
	}

	/**
	 * Creates a component with a preview for a single asset.
	 * Video and audio masters are played in the media panel; otherwise an image or text
	 * preview is used, and if neither exists, a default panel.
	 *
	 * @param assetRef the asset
	 * @return component with the asset preview
	 */
	public JComponent createAssetPreviewComponent(AssetRef assetRef) { // media-support
		EScrollPane esp = new EScrollPane();

		// media-support
		StorageItem master = assetRef.getAsset().struct().getStorageItem("master");
		// Video is detected from the master's MIME type. Every storage item whose type the media
		// panel supports as HTML5 video is offered as a source, each through a localhost URL.
		if (master != null && (master.getMimetype().startsWith("video/") || master.getMimetype().equals("application/mp4"))) {
			MediaPanel.PreviewUrls previews = new MediaPanel.PreviewUrls();
			for (StorageItem item : assetRef.struct().getStorageItemIter()) {
				if (MediaPanel.HTML5VideoMimetypes.isSupported(item.getMimetype())) {
					String url = createURL(item);
					previews.add(item, url);
				}
			}

			mediaPanel.openVideoPreviews(previews);
			TransparentPanel jp = new TransparentPanel(new BorderLayout());
			jp.add(mediaPanel.getComponent(), BorderLayout.CENTER);
			// Media previews still show the icon and metadata panel below the player.
			jp.add(createDefaultPreviewComponent(assetRef), BorderLayout.SOUTH);

			return jp;
		}
		else if (master != null && master.getMimetype().startsWith("audio/")) {
			String url = createURL(master);
			mediaPanel.open(url, master.getMimetype());
			TransparentPanel jp = new TransparentPanel(new BorderLayout());
			jp.add(mediaPanel.getComponent(), BorderLayout.CENTER);
			jp.add(createDefaultPreviewComponent(assetRef), BorderLayout.SOUTH);

			return jp;
		}

		// With no video or audio master, an image preview item is preferred over a text preview,
		// and the default panel is the last resort.
		if (assetRef.getAsset().struct().getStorageItem("preview") != null) {
			AssetPreviewPanel app = new AssetPreviewPanel(esp, assetRef, AXml.createElement("prefs"));
			app.getScaleOption().setValue(-1.0F); // scale to fit
			esp.setViewportView(app);
			return esp;
		}
		else if (assetRef.getAsset().struct().getStorageItem("text-preview") != null) {
			TextViewComponent tv = new TextViewComponent(ApplicationSession.getSession());
			tv.loadTextPreviewFromServer(assetRef);
			return tv;
		}
		else {
			return createDefaultPreviewComponent(assetRef);
		}
	}

	private String createURL(StorageItem storage) {
		int port = JavaClientApplication.getInstance().getHttpServerPort();
		String url = storage.getUrl();
		int start = url.indexOf("/service/");
		return "http://localhost:"+port+url.substring(start);
	}

	/**
	 * Creates a default preview when no image preview is available.
	 *
	 * @param assetRef the asset
	 * @return a panel containing the asset icon and the evaluated metadata expression
	 */
	private JComponent createDefaultPreviewComponent(AssetRef assetRef) {

		JComponent jp = new TransparentPanel(new BorderLayout());
		JComponent fl = new TransparentPanel(new FlowLayout());
		jp.setBackground(Colors.getPanelBackground());
		fl.setBackground(Colors.getPanelBackground());
		Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset(), 128);
		JLabel iconLabel = new JLabel(icon);
		// Adding iconLabel to fl below moves it out of jp, because a Swing component has only one
		// parent. The icon ends up beside the text.
		jp.add(iconLabel, BorderLayout.WEST);

		String info = null;
		// The asset XML is bound under the empty name and system info under system, so the
		// expression can refer to both. The finally block clears them even when evaluation throws,
		// so no asset data carries over to the next call.
		exprEv.putXml("", assetRef.getAsset().xml());
		exprEv.putXml("system", AbstractApplication.getInstance().getSystemInfoXML("system"));
		try {
			info = exprEv.evalExpr(expr) + "";
			// Convert from XHTML (CDATA section) to HTML:
			info = XMLUtil.xhtmlToHtmlNoEx(info, -1);
		}
		finally {
			exprEv.clear();
		}
		JEditorPane editorPane = new JEditorPane("text/html", info);
		editorPane.setBackground(Colors.getPanelBackground());
		AppletUtil.configureHTMLPane(editorPane.getDocument(), new JTextField().getFont(), Colors.getPanelBackground());
		editorPane.setEditable(false);
		editorPane.setCaretPosition(0);
		// Do not use the charset defined in the HTML document.
		editorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);

		// The delegate may name a UIManager entry that holds CSS rule strings, which are added to
		// this pane's stylesheet one by one. A null key or a missing entry leaves the default
		// style.
		String cssKey = delegate.getCSSKey();
		if (cssKey != null) {
			List<String> cssRules = (List<String>)UIManager.get(cssKey);
			if (cssRules != null) {
				HTMLDocument doc = (HTMLDocument)editorPane.getDocument();
				for (String cssRule : cssRules) {
					doc.getStyleSheet().addRule(cssRule);
				}
			}
		}

		fl.add(iconLabel);
		fl.add(editorPane);

		// The wrapper keeps the content from growing beyond its preferred size. The centering box
		// then places it in the middle of the scroll viewport.
		ContrainedMaxSizeComponent cmsc = new ContrainedMaxSizeComponent(fl);
		CenteredComponent cc = new CenteredComponent(cmsc);

		JScrollPane comp = new JScrollPane(cc);
		jp.add(comp);
		// The viewport is made opaque so its background color is painted behind the transparent
		// content.
		comp.getViewport().setOpaque(true);
		comp.getViewport().setBackground(Colors.getPanelBackground());
		return jp;
	}

	/**
	 * this component has a fixed max size matching the evaluated component's preferred size
	 *
	 */
	private static class ContrainedMaxSizeComponent extends TransparentPanel {

		/**
		 * @param c the wrapped component
		 */
		public ContrainedMaxSizeComponent(JComponent c) {

			super(new BorderLayout());
			this.add(c, BorderLayout.CENTER);
		}

		/* The important method! */
		@Override
		public Dimension getMaximumSize() {
			// Reporting the preferred size as the maximum keeps the BoxLayout in CenteredComponent
			// from stretching this panel. The surrounding glue takes the extra space instead.
			return super.getPreferredSize();
		}
	}

	/**
	 * Box that can sensibly center its content only if larger than its content
	 */
	private static class CenteredComponent extends TransparentPanel {

		/**
		 * @param c content which is centered in given dimensions
		 */
		public CenteredComponent(JComponent c) {

			// Glue above, below and on both sides shares the leftover space equally, which centers
			// c whenever the box is larger than it.
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			this.add(Box.createVerticalGlue());
			Box b = Box.createHorizontalBox();
			b.add(Box.createHorizontalGlue());
			b.add(c);
			b.add(Box.createHorizontalGlue());
			this.add(b);
			this.add(Box.createVerticalGlue());
		}
	}

	/**
	 * (Re)sets the preview and navigation for the current asset selection.
	 */
	public void setup() {
		mediaPanel.hide(); // stop track before new one is played
		// The selection is read anew on each call, so setup also refreshes the view after the
		// selection or index changes.
		AssetSelection assetSelection = delegate.getDetailPanelAssetSelection();

		AssetRef[] selectedAssets = assetSelection.getAssets();
		int assetCount = selectedAssets.length;

		if (delegate.getQuickViewController() != null) {
			// Navigation is available in QuickView.
			int index = delegate.getQuickViewController().getIndex();
			// The index is zero-based, so the first of 3 assets passes 1 and 3 to the localized
			// n-of-n text.
			status.setText(ApplicationSession.getSession().getLocalizedString("n-of-n", (index+1), assetCount));

			JComponent preview;
			if (assetCount > 0) {
				delegate.setTitle(ApplicationSession.getSession().getLocalizedString("quick-view") + " \"" + selectedAssets[index].getName() + "\"");
				preview = createAssetPreviewComponent(selectedAssets[index]);
				setPreview(preview);
				// Navigation hides when only one asset can be shown.
				navigation.setVisible(assetCount > 1);
			}
			else {
				delegate.setTitle("");
				JLabel lbl = new JLabel(ApplicationSession.getSession().getLocalizedString("quick-view-no-assets"), SwingConstants.CENTER);
				lbl.setFont(new Font("Dialog", Font.PLAIN, 12));
				preview = lbl;
				setPreview(preview);
				navigation.setVisible(false);
			}
		}
		else {
			// Outside QuickView, a preview appears only for exactly one selected asset; none or
			// several give an empty label.
			if (assetCount == 1) {
				JComponent preview = createAssetPreviewComponent(selectedAssets[0]);
				setPreview(preview);
			}
			else {
				JLabel preview = new JLabel("", SwingConstants.CENTER);
				setPreview(preview);
			}
		}

		// The center child was replaced, so layout is redone and the panel repainted.
		validate();
		revalidate();
		repaint();
	}

	private void setPreview(JComponent preview) {
		// The old overlay is removed first so the CENTER slot holds only the new one.
		if (previewOverlayComponent != null) {
			remove(previewOverlayComponent);
		}
		previewOverlayComponent = new DefaultOverlayComponent(preview);
		// A new manager is created per preview, so a manager fetched before a later setup belongs
		// to the removed overlay.
		notificationOverlayManager = new NotificationOverlayManager(previewOverlayComponent);
		add(previewOverlayComponent, BorderLayout.CENTER);
	}

	public void dispose() {
		mediaPanel.dispose();
	}

	public NotificationOverlayManager getNotificationOverlayManager() {
		return notificationOverlayManager;
	}

	/**
	 * Stops playback when the panel is hidden, the same call setup makes before showing a new
	 * preview.
	 */
	public void handleHidden() {
		mediaPanel.hide();
	}
}
