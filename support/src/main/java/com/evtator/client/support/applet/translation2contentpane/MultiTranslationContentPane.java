/*
 * Shows one translation view for each editor model built from the original document, either alone
 * or in numbered tabs, and passes workflow actions on to each pane's controller. setup must run
 * before the other calls, because it builds contentPanes: one model, controller and view for each
 * original model. It also tracks which view is shown. Export methods gather results from all
 * controllers into one tree. Loading original segment infos and confirming edits act on the
 * current view only.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.structureeditor.StructureEditorBuilder2;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.translationeditor.TranslationEditorModel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.DetailedMessage;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MultiTranslationContentPane extends JPanel {

	private static Logger logger = Logger.getLogger(MultiTranslationContentPane.class.getName());

	/**
	 * Passed to every controller created here; it is also told when a fatal translation memory
	 * load failure occurs.
	 */
	private TranslationContentControllerDelegate controllerDelegate;

	private final boolean isTrainingMode;
	private final boolean ignoreStyles;
	private TranslationEnvironment env;
	private ElementTreeNode origDocument;

	/**
	 * One entry for each original editor model, filled by createContentPanes; null until setup
	 * runs.
	 */
	private TranslationContentPane[] contentPanes;
	/**
	 * Set on the first translation memory load failure, so later failures are only logged instead
	 * of showing another dialog.
	 */
	private boolean loadTMFailed;

	/**
	 * The view being shown: the first pane right after setup, then whichever tab the user selects.
	 */
	private TranslationContentView currentContentView;

	public MultiTranslationContentPane(TranslationContentControllerDelegate controllerDelegate,
	      boolean isTrainingMode, boolean ignoreStyles)
	{
		super(new BorderLayout());

		this.controllerDelegate = controllerDelegate;
		this.isTrainingMode = isTrainingMode;
		this.ignoreStyles = ignoreStyles;

		setOpaque(false);
	}

	public void setup(TranslationEnvironment env, ElementTreeNode origContent, final Handler<DetailedMessage> messageHandler) {
		this.env = env;

		// Clears the components from an earlier setup, so a repeated call replaces the layout
		// instead of adding to it.
		removeAll();

		createContentPanes(origContent, messageHandler);

		// A single pane is added directly; with several, e.g. three stories, tabs labeled 1, 2 and
		// 3 hold the panes in order.
		if (contentPanes.length == 1)
			add(contentPanes[0].view, BorderLayout.CENTER);
		else {
			final JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.putClientProperty("Quaqua.TabbedPane.shortenTabs", Boolean.FALSE);
			tabbedPane.setFont(CSSwingUtilities.getSmallSystemFont());

			for (int i = 0; i < contentPanes.length; ++i)
				tabbedPane.add("" + (i+1), contentPanes[i].view);

			add(tabbedPane, BorderLayout.CENTER);

			// Switching tabs makes the selected view current and loads its original segment infos
			// as it becomes visible.
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					currentContentView = (TranslationContentView) tabbedPane.getSelectedComponent();
					ensureOrigSegmentInfosLoaded(currentContentView);
				}
			});
		}

		currentContentView = contentPanes[0].view;

		// Runs after currentContentView is set and the views are added, and gives each controller
		// its own original editor model.
		setupContentPanes();

		validate();
		repaint();
	}

	public TranslationContentView getCurrentView() {
		return currentContentView;
	}

	public void setupContentPanes() {
		for (TranslationContentPane cp : contentPanes)
			cp.controller.setupEditors(cp.origEditorModel);
	}

	/**
	 * Builds the original editor models from origContent and wraps each one in its own model,
	 * controller and view.
	 */
	private void createContentPanes(ElementTreeNode origContent, final Handler<DetailedMessage> messageHandler) {
		origDocument = origContent;

		TranslationEditorModel[] origModels;
		// XML content yields a single structure model whose root element name comes from the first
		// element under content. Any other content is read as ICML stories, with one model for
		// each model the reader returns.
		if ("xml".equals(origContent.getAttr("content-type"))) {
			StructureEditorBuilder2 seb = new StructureEditorBuilder2("text/xml",
					origContent.findChild("content").findFirstChildElement().elementName, messageHandler);
			try {
				// A template child is preferred and a config child is used only when template is
				// missing; if neither exists, no template is loaded.
				ElementTreeNode templateNode = origContent.findChild("template");
				if (templateNode == null)
					templateNode = origContent.findChild("config");
				if (templateNode != null)
					seb.loadTemplate(templateNode);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			StructureModel origModel = seb.createStructureModel(
					XMLContentUtil.createContent(origContent.findChild("content").findFirstChildElement()), null, null);
			origModels = new TranslationEditorModel[] { origModel };
		} else {
			ICMLReader reader = new ICMLReader(null);
			reader.setChangeTrackingDisabled(true);
			reader.loadStories(origContent.copySubtree());
			origModels = reader.createRichTextEditorModelsNoLocale();
		}

		contentPanes = new TranslationContentPane[origModels.length];
		for (int i = 0; i < origModels.length; ++i) {
			TranslationEditorModel origModel = origModels[i];
			TranslationContentModel model = new TranslationContentModel(env);
			TranslationContentController controller = new TranslationContentController(this, model, controllerDelegate, isTrainingMode, ignoreStyles);
			TranslationContentView view = new TranslationContentView(model, controller);
			// The controller and view refer to each other, so the view is set on the controller
			// after both exist.
			controller.setView(view);

			contentPanes[i] = new TranslationContentPane(origModel, model, view, controller);
		}
	}

	/**
	 * Collects each controller's result and merges only their trans-unit children into one trans
	 * node, in pane order; any other child elements are dropped.
	 */
	public ElementTreeNode buildUpdateTranslationMemoryParam() {
		ElementTreeNode[] params = new ElementTreeNode[contentPanes.length];
		for (int i = 0; i < contentPanes.length; ++i)
			params[i] = contentPanes[i].controller.buildUpdateTranslationMemoryParam();

		ElementTreeNode result = ElementTreeNode.createBranchNode("trans");
		for (ElementTreeNode param : params)
			for (ElementTreeNode child : param.children)
				if ("trans-unit".equals(child.elementName)) result.addChild(child.copySubtree());
		return result;
	}

	public ElementTreeNode buildContent() {
		// All controllers export into this one tree; the node passed to exportContent is the
		// result of copySubtree, not origDocument itself.
		ElementTreeNode documentNode = origDocument.copySubtree();

		for (TranslationContentPane cp : contentPanes)
			cp.controller.exportContent(documentNode);

		return documentNode;
	}

	public void createSegments() {
		for (TranslationContentPane cp : contentPanes)
			cp.controller.createSegments();
	}

	public void updateContentPanes() {
		for (TranslationContentPane cp : contentPanes)
			cp.controller.updateContentPane();
	}

	/**
	 * Acts only on the current view; other panes load their infos when their tab is selected.
	 */
	public void loadOrigSegmentInfos() {
		ensureOrigSegmentInfosLoaded(currentContentView);
	}

	public void reloadTM() {
		for (TranslationContentPane cp : contentPanes)
			cp.controller.reloadTM();
	}

	public void handleCheckout() {
		for (TranslationContentPane cp : contentPanes) cp.controller.handleCheckout();
	}

	public void handleCheckin() {
		for (TranslationContentPane cp : contentPanes) cp.controller.handleCheckin();
	}

	public void handleSave() {
		for (TranslationContentPane cp : contentPanes) cp.controller.handleSave();
	}

	public void handleCheckoutAbort() {
		for (TranslationContentPane cp : contentPanes) cp.controller.handleCheckoutAbort();
	}

	public boolean confirmSegmentEditorChanges() {
		// Only the current view's pending segment edits are confirmed.
		return currentContentView.getController().confirmSegmentEditorChanges();
	}

	public void initDividerLocation(int pos) {
		for (TranslationContentPane cp : contentPanes)
			cp.view.initDividerLocation(pos);
	}

	/**
	 * The work is deferred to the Swing event thread. Only the first failure shows an error
	 * dialog, and a fatal failure also tells the delegate that loading perfect matches failed.
	 */
	public void handleLoadTMFailure(final Exception e, final boolean isFatalError) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (loadTMFailed) {
					logger.log(Level.SEVERE, "Loading TM failed");
					return;
				}
				loadTMFailed = true;
				String message = TranslationContentView.localizer.getLocalizedString(isFatalError ?
				      "error-loadtm-fatal" :"error-loadtm");
				AppletUtil.showErrorDialog(MultiTranslationContentPane.this, message, e);
				if (isFatalError)
					controllerDelegate.handleLoadPerfectMatchesFailure();
			}
		});
	}

	private void ensureOrigSegmentInfosLoaded(TranslationContentView contentView) {
		contentView.getController().loadOrigSegmentInfos();
	}

	/**
	 * Groups the four objects built for one original editor model.
	 */
	private static class TranslationContentPane {
		public final TranslationEditorModel origEditorModel;
		public final TranslationContentModel model;
		public final TranslationContentView view;
		public final TranslationContentController controller;

		public TranslationContentPane(TranslationEditorModel origEditorModel,
		      TranslationContentModel model, TranslationContentView view, TranslationContentController controller)
		{
			this.origEditorModel = origEditorModel;
			this.model = model;
			this.view = view;
			this.controller = controller;
		}
	}

	public boolean isAssetChanged() {
	   // Returns false before setup has created any panes; otherwise returns true as soon as one
	   // controller reports commits.
	   if (contentPanes == null) return false;
	   for (TranslationContentPane cp : contentPanes)
			if (cp.controller.hasCommits())
				return true;
		return false;
	}

	public void setCheckedOut(boolean b) {
	   for (TranslationContentPane cp : contentPanes)
	   	cp.controller.setCheckedOut(b);
	}
}
