/*
 * Shows the laid-out pages of one placement as a scrollable Swing panel and draws its text frames
 * over them. Clicking a frame publishes a GoToTextPositionEvent. If the frame's character start is
 * still unknown, text previews are generated first and the event follows. Preview and PDF
 * generation run as Actions through previewPanel. The preview action computes on its own thread,
 * then hands the results back through invokeLater so that pagePreviewInfos is updated and the
 * callback runs on the event dispatch thread. Each viewport change records the scroll position
 * into previewPanel, and scrollToSelectedElement restores it when no selected frame can be found.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.javaclient.contenteditor.SaveContentAndUpdateAssetService;
import com.evtator.client.javaclient.incopyeditor.EditorEvents.GoToTextPositionEvent;
import com.evtator.client.javaclient.util.RendererAvailability;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.contenteditor.ContentEditorType.ContentNotValidException;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayManager;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.applet.util.EDTCallBack;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil.OversetInfo;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil.PagePreviewInfo;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil.TextBoxPreviewInfo;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil.TextFrameInfo;
import com.evtator.client.support.layouteditor.LayoutPreviewUtil;
import com.evtator.client.support.layouteditor.LayoutPreviewUtil.PDFPreferences;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.misc.PreviewPreferences;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIActionUtil;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.preview.PagePreviewsPanel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as both the page view and the controller the preview panel talks to. Frame geometry comes
 * from pagePreviewInfos and is converted to pixels using the inherited scaleFactor and each page's
 * dpi.
 */
public class LayoutPreviewComponentController extends PagePreviewsPanel
		implements PreviewComponentController, OverlayComponent {

    private static final Logger logger = Logger.getLogger(LayoutPreviewComponentController.class.getName());

    private final PreviewPanel previewPanel;
    private final ActualPlacement placement;
    /**
     * Indexed by page index. Painting, hit testing and tooltips read the entry for a page without
     * a null check, so each page of pageModel needs an entry here.
     */
    private final PagePreviewInfo[] pagePreviewInfos;
    private final PageModel pageModel;
	/**
	 * Receives the throbber overlay attached to each GeneratePreviewAction started by
	 * createPreview.
	 */
	private final OverlayManager overlayManager = new OverlayManager(this);
    private Painter overlayPainter;
    /**
     * Set when a click has to generate previews before it can navigate, and cleared in that
     * preview's callback. While it is true, further clicks on frames are ignored.
     */
    private boolean previewCreationActive;

	public LayoutPreviewComponentController(PreviewPanel previewPanel, EScrollPane scrollPane, ActualPlacement placement,
			PagePreviewInfo[] pagePreviewInfos, PageModel pageModel) {
		super(scrollPane, pageModel);
		this.previewPanel = previewPanel;
		this.placement = placement;
        this.pagePreviewInfos = pagePreviewInfos;
		this.pageModel = pageModel;

		setLeftMargin(10);
		setRightMargin(10);
		setTopMargin(10);
		setBottomMargin(10);
		setPageRowGap(10);
		setAllowScalingUpToFitWindow(true);

		// Swing asks a component for tooltip text only after it is registered with the shared
		// ToolTipManager, so the overset tooltips depend on this call.
		ToolTipManager.sharedInstance().registerComponent(this);
        UIUtilities.fixTooltipsForScrolledComponent(this);
		this.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
                // Returns null when the click lands on no frame, so clicks on empty page area do
                // nothing.
                final TextFrameInfo box = getTextFrameAtPixelPos(e.getX(), e.getY());
                if (box != null) {
                    handleKlickOnBox(box, e);
                }
            }
        });
		
		// Records every scroll change so scrollToSelectedElement can return to it later, for
		// example when the panel is shown again through onShow.
		scrollPane.getViewport().addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				Object source = e.getSource();
				// The listener acts only on events whose source is this viewport. Anything else is
				// ignored.
				if(!scrollPane.getViewport().equals(source)){
					return;
				}
				int x = scrollPane.getHorizontalScrollBar().getValue();
				int y = scrollPane.getVerticalScrollBar().getValue();
				Rectangle visibleRect = scrollPane.getViewport().getVisibleRect();
				// Stores both scroll bar values together with the visible size.
				// scrollToSelectedElement rebuilds a rectangle of that size at that point.
				LayoutPreviewComponentController.this.previewPanel.setLastPreviewScrollLocation(new LastScrollPosRecord(new Point(x, y),visibleRect));
			}
			
		});
	}

	@Override
	public JComponent getComponent() {
		return this;
	}
	
	public void setOverlayPainter(Painter painter) {
		this.overlayPainter = painter;
		repaint();
	}
	
	/**
	 * Repaints the whole component, which makes paintComponent call overlayPainter again.
	 */
	public void repaintOverlay() {
		repaint();
	}

	@Override
	public void onShow() {
		scrollToSelectedElement();
	}
	
	@Override
	public PageModel getPageModel() {
		return pageModel;
	}
	
	@Override
	public boolean canCreatePreview(Handler<String> messageHandler) {
		boolean rendererAvailable = RendererAvailability.getIsRendererAvailableProperty().getValue();
		// With a null handler the check is silent. handleKlickOnBox uses this to quietly skip
		// navigation when no renderer is available.
		if (!rendererAvailable && messageHandler != null)
			messageHandler.handle(ApplicationSession.getSession().getLocalizedString("no-renderer-available"));

		return rendererAvailable;
	}

	@Override
	public void createPreview(AssetRef textAssetRef, boolean saveContent, CallBack<CreatePreviewResult> callback) {
		// The window is passed to the action so that saving content, when requested, can use it.
		AppWindow window = previewPanel.getDockableComponent().getController().getAppWindow();
		GeneratePreviewAction action = new GeneratePreviewAction(this, placement, textAssetRef, saveContent, window, callback);
		// The throbber shows on this component while the action runs.
		AsyncUIActionUtil.attachThrobberOverlay(action, overlayManager);
		previewPanel.executeAction(action);
	}
	
	@Override
	public boolean canCreatePDF() {
		return RendererAvailability.getIsRendererAvailableProperty().getValue();
	}

	@Override
	public void createPDF() {
		PDFPreferences pdfPrefs = LayoutPreviewUtil.getPDFPreferences();
		String pdfProfileName = pdfPrefs.profileName;

		// When the PDF preferences give no profile name, it falls back to the pdf-profile-name
		// attribute of the user preferences' content-editor element, keeping the original
		// replaceOPI setting.
		if (pdfProfileName == null || pdfProfileName.length() == 0) {
			UserPreferences userPreferences = ApplicationSession.getSession().getUserPreferences();
			AXml prefXml = userPreferences.getXml().find("content-editor");
			if (prefXml != null) {
				pdfProfileName = prefXml.get("@pdf-profile-name");
				pdfPrefs = new PDFPreferences(pdfProfileName, pdfPrefs.replaceOPI);
			}
		}

		// Still empty after the fallback means there is no profile at all, so the error is raised
		// before any action is started.
		if (pdfProfileName == null || pdfProfileName.length() == 0)
			throw new MessageException("incopy-editor-error-pdfstyle-not-defined");

		AppWindow window = previewPanel.getDockableComponent().getController().getAppWindow();
		previewPanel.executeAction(new GeneratePDFAction(ApplicationSession.getSession(), placement, pdfPrefs, window));
	}

    /**
     * Nothing is prepared per page here, because each page image is painted directly from its
     * CachedPreviewImage.
     */
    @Override
    protected void preparePage(int pageIndex) {
    }
    @Override
    protected void releasePage(int pageIndex) {
    }

	@Override
	public void paintComponent(Graphics g) {
		DesktopRenderingHints.setHints(g);
		
		// The pages are painted first. The overlay painter runs last so it draws on top of pages
		// and frames.
		super.paintComponent(g);
		
		// Every page whose bounds miss the clip gets resetKeepingImage. If there is no clip
		// (null), no page is reset.
		Rectangle clipBounds = g.getClipBounds();
		for(int i = 0; i < pageModel.getPageCount(); i++){
			Rectangle pageBounds = getPageBounds(i);
			CachedPreviewImage p = (CachedPreviewImage)pageModel.getPagePreview(i);
			if(clipBounds != null && !clipBounds.intersects(pageBounds)){
				p.resetKeepingImage();
			}
		}
		
		if (overlayPainter != null)
			overlayPainter.paint(g, this);
	}

    @Override
    protected void paintPagePhase1(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
        CachedPreviewImage p = (CachedPreviewImage)pageModel.getPagePreview(pageIndex);
    	// The owner is set to this component before painting.
    	p.setOwner(this);
    	p.paint(g2, scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height, false); 
    	
    	// restrict clipping region if we will paint boxes - else they will be clipped if they extend the page
        GeneralPath clipArea = new GeneralPath();
        // The clip starts as this page's bounds. In a double-sided model, the facing page of the
        // spread is added. For example, a right-side page 3 adds page 2 and a left-side page 4
        // adds page 5. A frame that crosses the spine therefore shows on both pages.
        clipArea.append(getPageBounds(pageIndex), false);
        if (pageModel.isDoubleSided()) {
	        if (pageModel.isRightSidePage(pageIndex) && pageIndex > 0)
	            clipArea.append(getPageBounds(pageIndex - 1), false);
	        if (!pageModel.isRightSidePage(pageIndex) && pageIndex < pageModel.getPageCount() - 1)
	            clipArea.append(getPageBounds(pageIndex + 1), false);
        }
        // A copy is used so the clip and colors do not leak into the caller's Graphics. It is
        // disposed at the end.
        g2 = (Graphics2D)g2.create();
        g2.clip(clipArea);

        PreviewPreferences previewPreferences = previewPanel.getPreviewPreferences();
        // In a read-only model, the selected frame uses frameColorSelected. Otherwise it uses
        // frameColorCheckedOut.
        Color selectedFrameColor = previewPanel.getModel().isReadOnly()
            ? previewPreferences.frameColorSelected
            : previewPreferences.frameColorCheckedOut;

        final PagePreviewInfo info = pagePreviewInfos[pageIndex];
        for (TextFrameInfo textFrame : info.textFrames) {
            // Millimetre positions are converted to pixels using the current scale and the page's
            // dpi, then offset by the page's on-screen origin.
            final int x = scaledBounds.x + Units.mm2Pixel(textFrame.xMM, scaleFactor, info.dpi);
            final int y = scaledBounds.y + Units.mm2Pixel(textFrame.yMM, scaleFactor, info.dpi);
            final int w = Units.mm2Pixel(textFrame.widthMM, scaleFactor, info.dpi);
            final int h = Units.mm2Pixel(textFrame.heightMM, scaleFactor, info.dpi);
            // A frame without a generated preview gets only its outline.
            if (textFrame.preview != null) {
                g2.drawImage(textFrame.preview.image, x, y, w, h, null);
            }

            int selectedElementIdx = previewPanel.getSelectedElementIndex();
            g2.setColor(textFrame.childIdx == selectedElementIdx ? selectedFrameColor : previewPreferences.frameColor);
            g2.setStroke(previewPreferences.frameStroke);
            int fw = previewPreferences.frameWidthPx;
            // The outline grows by the stroke width around the frame. With fw 3, fw/2 is 1, so the
            // rect starts 1 px left and above and is w+3 by h+3, extending 1 px before and 2 px
            // after the frame.
            g2.drawRect(x - fw/2, y - fw/2, w + fw, h + fw);

            OversetInfo oi = TextAssetPreviewUtil.getOversetInfoOpt(textFrame);
            // An overset indicator, if any, is drawn over the frame's bounds.
            TextAssetPreviewUtil.paintOversetInfo2(ApplicationSession.getSession(), g2, oi, x, y, w, h);
        }

        g2.dispose();
    }
	
	/**
	 * Scrolls to the first frame, in page and list order, whose childIdx matches the selected
	 * element index. Index 0 never counts as a match. If no frame matches, it falls back to the
	 * last recorded scroll position.
	 */
	@Override
	public void scrollToSelectedElement(){
		// first - check if selected element is on page 
		for (int i = 0; i < pageModel.getPageCount(); i++) {
            PagePreviewInfo pageInfo = pagePreviewInfos[i];
            if (pageInfo != null) {
            	int selectedElementIdx = previewPanel.getSelectedElementIndex();
                for (TextFrameInfo textFrame : pageInfo.textFrames) {
                	if(textFrame.childIdx == selectedElementIdx && 
                		(textFrame.childIdx != 0) && (selectedElementIdx != 0)
                		){
                		Rectangle scaledBounds = getPageBounds(i);
                        int x = scaledBounds.x + Units.mm2Pixel(textFrame.xMM, scaleFactor, pageInfo.dpi);
                        int y = scaledBounds.y + Units.mm2Pixel(textFrame.yMM, scaleFactor, pageInfo.dpi);
                        int w = Units.mm2Pixel(textFrame.widthMM, scaleFactor, pageInfo.dpi);
                        int h = Units.mm2Pixel(textFrame.heightMM, scaleFactor, pageInfo.dpi);
                        // A 20 px margin is added on every side. A 100 by 50 frame at 300,400
                        // becomes the rect 280,380,140,90.
                        final Rectangle r = new Rectangle(x - 20, y - 20, w + 40, h + 40);
                        scrollRectToVisible(r);
                        // The same scroll is issued again once the currently queued events have
                        // run. The rectangle is then applied to the layout those events may have
                        // changed.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                scrollRectToVisible(r);
                            }
                        });
                        // It stops after the first match, so a selected element split over several
                        // frames scrolls to its first frame.
                        return;
                	}
                }
            }
        }

		// Nothing was recorded yet, so the scroll position stays as it is.
		LastScrollPosRecord lastScrollPosInfo = previewPanel.getLastPreviewScrollLocation();
		if (lastScrollPosInfo == null) return;
		
		// restore - last scroll pos
		Point selectedLastPoint = lastScrollPosInfo.lastPreviewScrollPoint;
		if(selectedLastPoint != null && lastScrollPosInfo.lastVisibleRect != null){
			// Uses the recorded scroll bar values as the origin and the recorded visible size as
			// the extent.
			final Rectangle newRectangle = new Rectangle(selectedLastPoint.x,selectedLastPoint.y,lastScrollPosInfo.lastVisibleRect.width,lastScrollPosInfo.lastVisibleRect.height);
			scrollRectToVisible(newRectangle);
			
			SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scrollRectToVisible(newRectangle);
                }
            });
			return;
		}
	}

    /**
     * Returns the first frame, in list order, whose half-open pixel box contains the point.
     * Otherwise it returns null. The point is made page-local before the frames, which are
     * positioned without the page offset, are tested.
     */
    public TextFrameInfo getTextFrameAtPixelPos(int x, int y) {
        for (int i = 0; i < pageModel.getPageCount(); i++) {
            Rectangle r = getPageBounds(i);
            if (r.x <= x && x < r.x + r.width && r.y <= y && y < r.y + r.height) {
                x -= r.x;
                y -= r.y;

                PagePreviewInfo info = pagePreviewInfos[i];
                for (TextFrameInfo textFrame : info.textFrames) {
                    int boxX = Units.mm2Pixel(textFrame.xMM, scaleFactor, info.dpi);
                    int boxY = Units.mm2Pixel(textFrame.yMM, scaleFactor, info.dpi);
                    int boxW = Units.mm2Pixel(textFrame.widthMM, scaleFactor, info.dpi);
                    int boxH = Units.mm2Pixel(textFrame.heightMM, scaleFactor, info.dpi);
                    if (boxX <= x && x < boxX + boxW && boxY <= y && y < boxY + boxH) {
                        return textFrame;
                    }
                }
            }
        }
        return null;
    }

    /**
     * uid must not be null, since uid.equals is called on it. It returns the first frame with an
     * equal uid, or null.
     */
    public TextFrameInfo getTextFrameByUid(String uid) {
        for (PagePreviewInfo page : pagePreviewInfos) {
            for (TextFrameInfo textFrame : page.textFrames) {
                if (uid.equals(textFrame.uid)) {
                    return textFrame;
                }
            }
        }
        return null;
    }

    /**
     * The new box results are merged into the page infos by TextAssetPreviewUtil. refresh then
     * shows them. A null array or list leaves everything unchanged.
     */
    private void updateTextPreviews(List<TextBoxPreviewInfo> textPreviewInfos) {
        if (pagePreviewInfos == null || textPreviewInfos == null)
            return;

        TextAssetPreviewUtil.updatePagePreviewInfos(pagePreviewInfos, textPreviewInfos);
        refresh();
    }

    @Override
    protected String getToolTipText(int pageIndex, int pixelX, int pixelY) {
        PagePreviewInfo info = pagePreviewInfos[pageIndex];
        for (TextFrameInfo textFrame : info.textFrames) {
            OversetInfo oi = TextAssetPreviewUtil.getOversetInfoOpt(textFrame);
                if (oi != null && oi.hasOverset()) {
                int x = Units.mm2Pixel(textFrame.xMM, scaleFactor, info.dpi);
                int y = Units.mm2Pixel(textFrame.yMM, scaleFactor, info.dpi);
                int w = Units.mm2Pixel(textFrame.widthMM, scaleFactor, info.dpi);
                int h = Units.mm2Pixel(textFrame.heightMM, scaleFactor, info.dpi);

                ApplicationSession appSession = ApplicationSession.getSession();
                Rectangle frameOversetBounds = TextAssetPreviewUtil.oversetIndicatorBounds(appSession, x, y, w, h);
                boolean hit = frameOversetBounds.contains(pixelX, pixelY);
                if (hit) {
                    return TextAssetPreviewUtil.getOversetInfoText(appSession, oi);
                }
            }
        }
        return null;
    }

	@Override
	public void savePreferences() {
		previewPanel.savePreferences();
	}

    /**
     * An inner class, so it can read previewPanel and call updateTextPreviews on the controller
     * that created it.
     */
    private class GeneratePreviewAction extends Action {

		private final LayoutPreviewComponentController controller;
		private final boolean saveContent;
        private final ActualPlacement placement;
        private final double scaleFactor;
        private final CallBack<CreatePreviewResult> callback;
        private final AssetRef textAssetRef;
        private final AXml contentXml;
        private final AppWindow window;
        /**
         * Written in execute and read by the Runnable on the event dispatch thread. volatile makes
         * that write visible there.
         */
        private volatile List<TextBoxPreviewInfo> previewInfos;

		public GeneratePreviewAction(LayoutPreviewComponentController previewComponent,
				ActualPlacement placement, AssetRef textAssetRef, boolean saveContent,
				AppWindow window, CallBack<CreatePreviewResult> callback) {
			super(ApplicationSession.getSession());
			this.controller = previewComponent;
			this.saveContent = saveContent;
            this.placement = placement;
            // The scale factor and preview content are captured when the action is built. Edits
            // made afterwards are not part of this preview.
            this.scaleFactor = previewComponent.getActualScaleFactor();
            this.callback = callback;
            this.textAssetRef = textAssetRef;
            try {
                this.contentXml = previewPanel.getModel().getPreviewContent();
            }
            catch (ContentNotValidException e) {
                throw new MessageException("incopy-editor-error-create-preview-invalid-content");
            }
            this.window = window;
        }

        /**
         * dispose uses this to find and cancel only the actions started by its own controller.
         */
        public LayoutPreviewComponentController getController() {
			return controller;
		}

		@Override
        public String getDescription() {
            return appSession.getLocalizedString("incopy-editor-preview-action-name-generate-text-previews");
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            try {
                progressMessage(getDescription());

                // Previews are never generated below scale 1. Zoom 0.5 gives 1, and zoom 2.0 gives
                // 2.
                double previewScale = Math.max(scaleFactor, 1);

                // Content is saved before generation so the preview reflects the current edits.
                if (saveContent) {
                    SaveContentAndUpdateAssetService.saveContentAndUpdateAsset(
                            window, this, contentXml, textAssetRef);
                }

                // The layout is the placement's parent asset. Text previews are generated for
                // textAssetRef inside it.
                AssetRef layoutAssetRef = LoadAssetsAction.loadAsset(this, new AssetCacheKey(placement.parentAssetId));
                previewInfos = TextAssetPreviewUtil.generateTextPreviews(
                        appSession, layoutAssetRef, textAssetRef, previewScale);
            }
            finally {
                // The finally block makes sure the callback runs on the event dispatch thread in
                // every outcome. previewInfos is assigned last, so a failure or cancellation
                // leaves it null and the callback receives null.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (previewInfos != null) {
                            updateTextPreviews(previewInfos);
                            CallBackUtil.call(callback, new CreatePreviewResult(hasOverset(previewInfos)));
                        }
                        else {
                            CallBackUtil.call(callback, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * An empty list returns false. One box with overset is enough for true.
     */
    private boolean hasOverset(List<TextBoxPreviewInfo> previewInfos) {
        for (TextBoxPreviewInfo tbpi : previewInfos) {
            if (tbpi.oversetInfoOpt != null && tbpi.oversetInfoOpt.hasOverset()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exports the layout with this text to a PDF and opens it. The profile name, content, asset
     * ref and read-only flag are all fixed when the action is built.
     */
    private class GeneratePDFAction extends Action {
        private final ActualPlacement placement;
		private final PDFPreferences pdfPrefs;
        private final AppWindow window;
        private AssetRef textAssetRef;
        private final AXml contentXml;
		private final boolean isReadOnly;

        public GeneratePDFAction(ApplicationSession appSession, ActualPlacement placement, PDFPreferences pdfPrefs, AppWindow window) {
            super(appSession);
            this.placement = placement;
            this.pdfPrefs = pdfPrefs;
            // The null profile check runs before any content is read, so a missing profile aborts
            // before anything else.
            if (pdfPrefs == null || pdfPrefs.profileName == null)
                throw new IllegalArgumentException("No PDF profile name given");
            try {
                this.contentXml = previewPanel.getModel().getPreviewContent();
            }
            catch (ContentNotValidException e) {
                throw new MessageException("incopy-editor-error-create-preview-invalid-content");
            }
			this.textAssetRef = previewPanel.getModel().getAssetRef();
			this.isReadOnly = previewPanel.getModel().isReadOnly();
            this.window = window;
        }

        @Override
        public String getDescription() {
            return appSession.getLocalizedString("incopy-editor-preview-action-name-generate-pdf");
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            progressMessage(getDescription());
            // The target folder is resolved from the original asset, before textAssetRef may be
            // swapped for a temporary ref.
            FileBase targetFolder = AbstractApplication.getInstance().getAssetManager().getLocalAssetFolder(textAssetRef.getAsset(), false);
			// Editable content is saved first. A registered asset is swapped for a temporary ref
			// so the save goes there, not to the registered asset. Read-only content is exported
			// as stored.
			if (!isReadOnly) {
				if (textAssetRef.isRegistered())
					textAssetRef = textAssetRef.createTempAssetRef();
				SaveContentAndUpdateAssetService.saveContentAndUpdateAsset(window, this, contentXml, textAssetRef);
			}
            AssetRef layoutAssetRef = LoadAssetsAction.loadAsset(this, new AssetCacheKey(placement.parentAssetId));
            FileBase pdfFile = LayoutPreviewUtil.createLayoutPreview(
                    appSession, layoutAssetRef, new AssetRef[]{ textAssetRef }, pdfPrefs, targetFolder);
            // The PDF is opened with the desktop's handler for the file.
            UIUtilities.launchFile(pdfFile);
        }
    }

	/**
	 * Navigates to the clicked frame's text. When its character start is not known yet, previews
	 * are generated first, and navigation happens only if the frame is found with a known start
	 * afterwards.
	 */
	private void handleKlickOnBox(TextFrameInfo box, MouseEvent e) {
        // The frame's debug XML is logged only in admin mode at INFO level.
        if (AppEnvironment.isAdminMode() && logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "box " + box.uid + " (elem " + box.elemIdx + ")", box.toDebugXml());
        }

        if (previewCreationActive) {
            // Preview creation already in progress, ignore additional clicks
            return;
        }

        // A non-negative character start means the frame's text position is already known. The
        // event carries childIdx as a string plus that offset.
        if (box.getBoxCharStart() >= 0) {
            // Textbox is already fully loaded, can navigate immediately
            GoToTextPositionEvent event = new GoToTextPositionEvent(this, String.valueOf(box.childIdx), box.getBoxCharStart());
            NotificationCenter.defaultInstance().publish(event);
            return;
        }
        if (! canCreatePreview(null)) {
            return;
        }

        // The uid is kept so the frame can be looked up again in the updated pagePreviewInfos
        // after generation.
        final String uid = box.uid;
        previewCreationActive = true;
        // Passing false and a null asset ref generates previews without saving first.
        previewPanel.createPreview(null, false, new EDTCallBack<CreatePreviewResult>() {
            @Override
			public void call(CreatePreviewResult result) {
                // The flag is cleared for every result, including a null one from a failed
                // preview, so later clicks work again.
                previewCreationActive = false;
                if (result != null) {
                    TextFrameInfo box = getTextFrameByUid(uid);
                    // A frame missing from the result is only logged, and no navigation happens.
                    if (box == null) {
                        logger.warning("Box " + uid + " not found in preview result");
                    }
                    else if (box.getBoxCharStart() >= 0) {
                        GoToTextPositionEvent event = new GoToTextPositionEvent(
                                this, String.valueOf(box.childIdx), box.getBoxCharStart());
                        NotificationCenter.defaultInstance().publish(event);
                    }
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Cancels every registered GeneratePreviewAction owned by this controller before the
        // superclass disposes. PDF actions are left running.
        ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
        for (Action action : registry.getActions()) {
            if (action instanceof GeneratePreviewAction a && a.getController() == this) {
                ((GeneratePreviewAction)action).cancelExecution();
            }
        }
        super.dispose();
    }

}
