/*
 * Runs a dockable layout editor view for one document asset. During init it checks that the model
 * holds the checked-out version for editing or the current version for read-only use, builds a
 * status bar above a scrollable layout panel, and registers three selections and a set of services
 * with the component context. Those services handle undo, view options, image scaling, asset
 * events, selection and preference changes, close handling and content-editor ownership. Asset and
 * model events arrive through assetsChanged, assetsRemoved and modelChanged, which refresh the
 * panel, rebuild the model through the layout editor service, remap the box selection or schedule
 * a forced close. A volatile closing flag and the docked state stop these callbacks once a close
 * is scheduled, init must run before any other method, and dispose clears the fields they use.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.incopyeditor.IncopyEditorOwner;
import com.evtator.client.javaclient.layouteditor.uiactions.DetachPlacementUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.LayoutEditorUIAction;
import com.evtator.client.support.action.ActionInterceptor;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelectionImpl;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layouteditor.LayoutEditorCheckoutInterceptor;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The class also listens to its own two view options: varChanged writes each new value into the
 * instance preferences, and updatePreferences copies the stored values back into the options.
 */
public final class LayoutEditorComponent extends AbstractDockableComponent implements VarChangeListener
{
    /**
     * Name of this view's element in the user preferences, used by getPreferenceElement to find it
     * or create it.
     */
    static final String KEY = "layout-editor";

    public static final String PROPERTY_READONLY = "readonly";
    public static final String PROPERTY_IS_CHECKOUT = "checkout";
    public static final String PROPERTY_ASSET_REF = "documentAssetRef";
   
    /**
     * Formats the status bar measurements to one decimal place, e.g. 7 gives "7.0" and 12.34 gives
     * "12.3".
     */
    private static final NumberFormat NUMBERFORMATTER = new DecimalFormat("0.0");
    
    // Services
    private final ApplicationSession appSession = ApplicationSession.getSession();
    
    // Selection
    private AssetSelectionImpl documentAssetSelection;
    /**
     * Built in init on top of the document and element selections; updateStatusText, modelChanged
     * and the detach key read the selected components from it.
     */
    private BoxSelection boxSelection;
    private AssetElementSelectionImpl assetElementSelection;
    
    // Member
    private EScrollPane previewScrollPane;
    /**
     * Created in initGUI and set to null in dispose; updatePlanningPanel is the only method here
     * that checks it for null.
     */
    private LayoutEditorPanel planningPanel;
    private JPanel statusPane;
    private JLabel stateLabel;
    /**
     * Source of the document, its asset reference and the read-only flag, taken from the layout
     * editor service in init.
     */
    private LayoutEditorModel planningModel;
    private LayoutEditorServiceImpl layoutEditorService;
    /**
     * Last Document seen by init or modelChanged, compared by identity to detect that a model
     * refresh replaced the document.
     */
    private Document document;
    /**
     * Receives the page preview requests forwarded by the three preview methods and is cleared
     * first in dispose.
     */
    private LayoutEditorPreviewLoader previewLoader;
    private LayoutEditorUndoHandler undoHandler;
    /**
     * Both options start false and get their stored values in init before this view becomes their
     * change listener.
     */
    private BooleanOption showGuidesOption = new BooleanOption(false);
    private BooleanOption previewModeOption = new BooleanOption(false);
    /**
     * While true, canClose refuses to close the view whatever the superclass would decide.
     */
    private boolean windowDisabled;
    /**
     * Glass pane saved while a content editor is open, so the window can be restored when that
     * editor closes.
     */
    private Component origGlassPane;

    /**
     * The outer panel hosts the toolbar, which the context installs at its NORTH edge, and the
     * inner main panel at CENTER, which holds the status bar and preview area.
     */
    private static final class MyPanel extends TransparentPanel
    {
        private JComponent mainPanel;

        MyPanel()
        {
            super(new BorderLayout());
            mainPanel = new TransparentPanel(new BorderLayout());
            add(mainPanel, BorderLayout.CENTER);
        }

        /**
         * Returns the outer panel itself, so the toolbar and the main panel share one
         * BorderLayout.
         */
        JComponent getToolbarPanel()
        {
            return this;
        }

        JComponent getMainPanel()
        {
            return mainPanel;
        }
    }

    public LayoutEditorComponent()
    {
        // init casts getComponent back to MyPanel, so the view's component must stay of this type.
        super(new MyPanel());
    }

    /**
     * The order matters: the service, model and toolbar come first, the version check runs before
     * any selection or listener exists, the GUI is built before preferences and scale touch
     * planningPanel, and the listener services are registered last, once undoHandler and the panel
     * exist.
     */
    @Override
    public void init(ComponentContext context) throws Exception
    {
        super.init(context);

        // The cast requires the context's LayoutEditorService to be this implementation; if the
        // service is missing and assertions are off, the call to getModel fails with a
        // NullPointerException.
        layoutEditorService = (LayoutEditorServiceImpl)context.getService(LayoutEditorService.class);
        assert layoutEditorService != null : "no LayoutEditorService";
        
        planningModel = layoutEditorService.getModel();
        assert planningModel != null : "no layout editor model";
        // Stored so that modelChanged can later tell whether a model refresh swapped in a new
        // Document.
        document = planningModel.getDocument();
        
        AssetRef assetRef = planningModel.getDocumentAssetRef();
        MyPanel myPanel = (MyPanel)getComponent();
        // The toolbar is installed before the asset reference is checked, so a null reference
        // fails only after this step.
        context.installToolbar(myPanel.getToolbarPanel(), BorderLayout.NORTH);

        if (assetRef == null)
        {
            throw new NullPointerException("assetRef is null");
        }
        // An editable view needs the checked-out version (-2), and a read-only view needs the
        // current version (0). Any other combination fails here before selections or listeners are
        // registered.
        if (!planningModel.isReadonly() && assetRef.getCurrversion() != -2)
        {
            throw new IllegalArgumentException("PlaceholderPlanningWindow must only be created with a checkedout asset version");
        }
        if (planningModel.isReadonly() && assetRef.getCurrversion() != 0)
        {
            throw new IllegalArgumentException("Readonly PlaceholderPlanningWindow must only be created with a current asset version");
        }

        // All three selections are new for each view and are registered with the context so that
        // other components can observe them.
        documentAssetSelection = new AssetSelectionImpl();
        assetElementSelection = new AssetElementSelectionImpl();
        boxSelection = new BoxSelection(documentAssetSelection, assetElementSelection);

        context.registerSelection(documentAssetSelection);
        context.registerSelection(assetElementSelection);
        context.registerSelection(boxSelection);

        previewLoader = new LayoutEditorPreviewLoader(this);
        
        initGUI(context);

        // The option values are set while this view is not yet their listener, so this first sync
        // never runs varChanged and writes nothing back.
        updatePreferences();

        AXml prefXml = context.getInstancePreferences();
    	// viewscale is stored in percent. A value of 0 or below means "fit" (scale factor -1), and
    	// 100 needs no change. For example, 150 gives 1.5.
    	int percent = prefXml.getAttrInt("viewscale", 100);
    	if (percent <= 0)
    	{
    		planningPanel.setScaleFactor(-1);
    	}
    	else if (percent != 100)
    	{
            planningPanel.setScaleFactor(percent / 100.0);
    	}

        context.installContextMenu(planningPanel);
        // Title and status are set once here; afterwards the status changes through the selection
        // listener and the title is not updated again.
        setWindowTitle();
        updateStatusText();

        // Binds Backspace, Delete and Escape on the root pane of the controller's window.
        registerKeyboardActions();
        showGuidesOption.addChangeListener(this);
        previewModeOption.addChangeListener(this);
        
        // The panel must be focusable to take focus on a click or in windowRealized; it is not a
        // focus cycle root, so normal traversal passes through it.
        planningPanel.setFocusable(true);
        planningPanel.setFocusTraversalKeysEnabled(true);
        planningPanel.setFocusCycleRoot(false);

        // Created before the model listener service below is registered, because modelChanged
        // calls refresh on it.
        undoHandler = new LayoutEditorUndoHandler();
        context.registerService(HasUndoRedoHandler.class, new HasUndoRedoHandler()
        {
            public UndoRedoHandler getUndoRedoHandler()
            {
                return undoHandler;
            }
        });

        // Provide view settings as options
        context.registerService(OptionOwnerService.class, new OptionOwnerService()
        {
            // Returns the option for "show-guides" or "preview-mode"; any other key yields null.
            public Var<?> getOption(String key)
            {
                if ("show-guides".equals(key))
                {
                    return showGuidesOption;
                }
                else if ("preview-mode".equals(key))
                {
                    return previewModeOption;
                }

                return null;
            }
        });

        // Provide ImageViewer behaviour
        context.registerService(ImageScalingUIAction.ImageViewerWindow.class, new ImageScalingUIAction.ImageViewerWindow()
        {
            // Fit and scaling are always offered; the scale factor itself is kept in
            // planningPanel.
            public boolean canScaleImageToFit()
            {
                return true;
            }

            public boolean isImageScalingEnabled()
            {
                return true;
            }

            public double getImageScaleFactor()
            {
                return planningPanel.getScaleFactor();
            }

            public void setImageScaleFactor(double scale)
            {
                // -1 is the "fit" request. Other values of 0 or below are ignored.
                if (scale == -1)
                {
                	planningPanel.setScaleFactor(-1);
                }
                else if (scale > 0)
                {
                	planningPanel.setScaleFactor(scale);
                }
            }
        });

        // Only change and removal events are forwarded; assignment and new-asset events are
        // ignored.
        context.registerService(AssetEventListener.class, new AssetEventListener()
        {
            public void assetsAssigned(long[] assetIDs, int[] partyIDs)
            {
            }

            public void assetsChanged(AssetRef[] assetRefs)
            {
                LayoutEditorComponent.this.assetsChanged(assetRefs);
            }

            public void assetsNew(AssetRef[] assetRefs)
            {
            }

            public void assetsRemoved(AssetRef[] assetRefs)
            {
                LayoutEditorComponent.this.assetsRemoved(assetRefs);
            }
        });

        // Register selection listener
        context.registerService(SelectionListener.class, new SelectionListener()
        {
            public void selectionChanged(Selection selection)
            {
                CSSwingUtilities.checkOnEDTEx();
                // Events that arrive while the view is closing or undocked are ignored, because
                // its parts may already be released.
                if (closing || !getContext().getState().isDocked())
                {
                    return;
                }
                // Only box selection changes rewrite the status bar, but every accepted selection
                // change updates the enabled state of the layout editor UI actions.
                if (selection instanceof BoxSelection)
                {
                    updateStatusText();
                }
                getController().getWindow().getUIActionController().updateUIActions(LayoutEditorUIAction.class);
            }
        });

        // Register UserPreferences
        context.registerService(UserPreferencesListener.class, new UserPreferencesListener()
        {
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml)
            {
                if (closing || !getContext().getState().isDocked())
                {
                    return;
                }

                // The model reloads its preferences first, then the options are synced, then the
                // panel repaints from both.
                planningModel.updatePreferences();
                updatePreferences();
                planningPanel.refresh();
            }
        });

        // The isFullRefresh flag is not passed on; modelChanged decides what to do by comparing
        // Document identity.
        context.registerService(LayoutEditorService.ModelListener.class, new LayoutEditorService.ModelListener()
        {
            public void modelChanged(boolean isFullRefresh)
            {
                LayoutEditorComponent.this.modelChanged();
            }
        });

        context.registerService(AssetEditWindow.class, new AssetEditWindow()
        {
            public boolean isCloseEnabled()
            {
                return true;
            }

            // Checked out is treated as the same as editable, so a read-only view reports no
            // checkout.
            public boolean isAssetCheckedOut()
            {
                return !planningModel.isReadonly();
            }

            public boolean isAssetChanged()
            {
                return planningModel.isModified();
            }

            public boolean isNewAsset()
            {
                // This view always edits an existing document asset, never a new one.
                return false;
            }

            public void executeCloseAction(String uiActionKey, boolean showNoDialog)
            {
            	// The generic check-in and abort keys are mapped to the layout editor's own
            	// actions so closing runs the editor-specific handling.
            	if ("asset-checkin".equals(uiActionKey))
            	{
            		uiActionKey = "layout-editor-checkin";
            	}
            	else if ("asset-checkoutabort".equals(uiActionKey))
            	{
            		uiActionKey = "layout-editor-checkout-abort";
            	}
                // Any key other than the two remapped ones is fired unchanged.
                AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);
            }

            public AppWindow getAppWindow()
            {
                return LayoutEditorComponent.this.getController().getAppWindow();
            }
        });

        context.registerService(IncopyEditorOwner.class, new MyIncopyEditorOwner());

        context.registerService(AssetWindow.class, new AssetWindow()
        {
        	public AssetRef getWindowAssetRef() 
        	{
                // Read from the model on each call, so it follows model rebuilds.
                return planningModel.getDocumentAssetRef();
            }
        });
        
        // The checkout interceptor is built around this view's model.
        context.registerService(ActionInterceptor.class, new LayoutEditorCheckoutInterceptor(planningModel));
    }

    private void initGUI(ComponentContext context)
    {
        // The status bar goes above the preview inside the main panel, which sits below the
        // toolbar that init installed on the outer panel.
        JComponent mainPanel = ((MyPanel)getComponent()).getMainPanel();
        
        // Status Bar
        statusPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The 22-pixel strut keeps the status bar from collapsing while the label text is empty.
        statusPane.add(Box.createVerticalStrut(22));
        AppletUtil.removeVisualMargin(statusPane);
        stateLabel = new JLabel("", SwingConstants.LEFT);
        statusPane.add(stateLabel);
        mainPanel.add(statusPane, BorderLayout.NORTH);

        // Common Preview Area
        previewScrollPane = new EScrollPane();
        AppletUtil.removeVisualMargin(previewScrollPane);
        planningPanel = new LayoutEditorPanel(this, previewScrollPane, false, 1.0);
        // planningPanel becomes the scroll pane's view and also receives the scroll pane in its
        // constructor.
        previewScrollPane.setViewportView(planningPanel);
        mainPanel.add(previewScrollPane, BorderLayout.CENTER);

        // A click gives the panel focus, so key events that need a focused component reach it.
        planningPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // if user clicks into the panel make it the focus owner
                planningPanel.requestFocusInWindow();
            }
        });
    }

    /**
     * The preview loader and listeners are stopped before the panel and selections are released.
     * Fields are then cleared, so later calls that touch them would fail.
     */
    public void dispose()
    {
        previewLoader.clear();
        showGuidesOption.removeChangeListener(this);
        previewModeOption.removeChangeListener(this);

        planningPanel.dispose();
        // Only the scroll pane is checked for null; the loader, panel and selections are
        // dereferenced directly, so dispose expects init to have finished.
        if (previewScrollPane != null)
        {
            previewScrollPane.setViewportView(null);
        }
        boxSelection.dispose();
        boxSelection = null;
        documentAssetSelection.clear();
        documentAssetSelection = null;
        assetElementSelection.clear();
        assetElementSelection = null;
        previewScrollPane = null;
        planningPanel = null;
        statusPane = null;
        stateLabel = null;
        planningModel = null;
        document = null;
        layoutEditorService = null;
        previewLoader = null;
        showGuidesOption = null;
        previewModeOption = null;
        origGlassPane = null;
        
        // The superclass dispose runs last, after this view's own fields are cleared.
        super.dispose();
    }
    
    /**
     * The title uses the document name from the model, and read-only views get a localized suffix
     * in parentheses.
     */
    private void setWindowTitle()
    {
        String title = appSession.getLocalizedString("placeholder-planning-title",
                new Object[] { getDocumentAssetRef().getName() });
        if (planningModel.isReadonly())
        {
            title += " (" + appSession.getLocalizedString("window-read-only", new Object[0]) + ")";
        }
        getContext().setWindowTitle(title);
    }

    LayoutEditorModel getPlanningModel()
    {
        return planningModel;
    }

    LayoutEditorPanel getPlanningPanel()
    {
        return planningPanel;
    }

    AssetRef getDocumentAssetRef()
    {
        return planningModel.getDocumentAssetRef();
    }

    LayoutEditorServiceImpl getLayoutEditorController()
    {
        return layoutEditorService;
    }

    /**
     * Copies both instance preference flags into the options; called from init and again after
     * each accepted user preference change.
     */
    private void updatePreferences()
    {
        showGuidesOption.setValue(isShowGuides());
        previewModeOption.setValue(isPreviewMode());
    }

    boolean isPreviewMode()
    {
        return getContext().getInstancePreferences().getAttrBoolean("preview-mode", false);
    }

    boolean isShowGuides()
    {
        return getContext().getInstancePreferences().getAttrBoolean("show-guides", false);
    }

    /**
     * Writes the flag into the instance preferences through the context's updater callback and
     * leaves the option unchanged, since the option already holds this value.
     */
    private void setShowGuides(final boolean showGuides)
    {
        getContext().updatePreferences(new ComponentContext.PreferencesUpdater()
        {
            public void updatePreferences(AXml commonPrefXml, AXml instancePrefXml)
            {
                instancePrefXml.setAttr("show-guides", showGuides);
            }
        });
    }

    /**
     * Same as setShowGuides, but for the preview-mode attribute.
     */
    private void setPreviewMode(final boolean previewMode)
    {
        getContext().updatePreferences(new ComponentContext.PreferencesUpdater()
        {
            public void updatePreferences(AXml commonPrefXml, AXml instancePrefXml)
            {
                instancePrefXml.setAttr("preview-mode", previewMode);
            }
        });
    }

    /**
     * Binds the key under the action name "detach" on the window's root pane, and that action
     * calls handleKeyboardActionDetach.
     */
    private void registerDetachAction(KeyStroke ks, JRootPane rootPane)
    {
        // The empty listener is registered in the focused-window map first, presumably so the
        // keystroke is claimed at this root pane before the named action is set up.
        rootPane.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        }, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        UIUtilities.setupWindowKeybordAction(rootPane, ks, "detach", new AbstractAction("detach")
        {
            public void actionPerformed(ActionEvent e)
            {
                handleKeyboardActionDetach();
            }
        });
    }

    /**
     * Backspace and Delete share the detach handler; Escape uses the same two-step registration to
     * cancel a drag.
     */
    private void registerKeyboardActions()
    {
        JRootPane rootPane = getController().getWindow().getWindowImpl().getRootPane();
        registerDetachAction(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), rootPane);
        registerDetachAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), rootPane);

        final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        }, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        UIUtilities.setupWindowKeybordAction(rootPane, ks, "cancelDrag", new AbstractAction("cancelDrag")
        {
            public void actionPerformed(ActionEvent e)
            {
                // The mouse handler is looked up on the panel each time the key is pressed.
                LayoutEditorMouseHandler mouseHandler = planningPanel.getMouseHandler();
                mouseHandler.dragCanceled();
            }
        });
    }

    private void handleKeyboardActionDetach()
    {
        // With nothing selected, neither detach action is tried. Element detach is preferred over
        // page-area detach, and at most one of them runs.
        DocumentComponent[] selected = boxSelection.getComponents();
        if (selected.length == 0)
        {
            return;
        }

        // A missing action, one that is not a DetachPlacementUIAction, or one whose keyboard
        // detach is disabled is skipped.
        UIAction uiAction = getContext().getUIActionController().getUIAction(
                "layout-editor-detach-elements");
        if (uiAction instanceof DetachPlacementUIAction && ((DetachPlacementUIAction) uiAction).isKeyboardDetachEnabled())
        {
            // The action runs with a null event.
            uiAction.actionPerformed(null);
            return;
        }

        uiAction = getContext().getUIActionController().getUIAction(
                "layout-editor-detach-pageareas");
        if (uiAction instanceof DetachPlacementUIAction && ((DetachPlacementUIAction) uiAction).isKeyboardDetachEnabled())
        {
            uiAction.actionPerformed(null);
            return;
        }
    }

    // ------------------------------------------------------------------------
    // Status Bar
    // ------------------------------------------------------------------------

    private static final AXml DUMMY_STATUS_ASSET_XML = AXml.createElement("asset"); // Dummy xml to get asset icon

    // set when the view is being closed due to asset changes
    private volatile boolean closing; 
    /**
     * Status shows the position and size in mm to one decimal for a single selection, a generic
     * text for several, and empty text with no icon for none.
     */
    private void updateStatusText()
    {
        // These empty defaults remain when nothing is selected.
        String text = "";
        String assetType = null;
        DocumentComponent[] selectedComponents = boxSelection.getComponents();
        if (selectedComponents.length > 1)
        {
            text = appSession.getLocalizedString("layout-editor-state-multi-boxes", new Object[0]);
        }
        else if (selectedComponents.length == 1)
        {
            DocumentComponent component = selectedComponents[0];
            // Offsets and sizes are formatted before the type branches, so every single-selection
            // text shows the same four values.
            String xVal = NUMBERFORMATTER.format(component.getXOffsetMm());
            String yVal = NUMBERFORMATTER.format(component.getYOffsetMm());
            String widthVal = NUMBERFORMATTER.format(component.getWidthMm());
            String heightVal = NUMBERFORMATTER.format(component.getHeightMm());
            // Placeholder boxes are tested before plain boxes, so only placeholder boxes show
            // their group name and id; both branches cast to the model's Box type.
            if (component.isPlaceholderBox())
            {
                com.evtator.client.support.layouteditor.model.Box box = (com.evtator.client.support.layouteditor.model.Box)component;
                text = appSession.getLocalizedString("layout-editor-state-box",
                        new Object[] { box.getUid(), xVal, yVal, widthVal, heightVal, box.getGroupName(), box.getGroupId()});
                // Text boxes get the text asset icon; every other box gets the picture icon.
                assetType = box.isTextBox() ? Asset.AssetType.TEXT.getDBValue() : Asset.AssetType.PICTURE.getDBValue();
            }
            else if (component.isBox())
            {
                com.evtator.client.support.layouteditor.model.Box box = (com.evtator.client.support.layouteditor.model.Box)component;
            	text = appSession.getLocalizedString("layout-editor-state-box-no-group",
                        new Object[] { box.getUid(), xVal, yVal, widthVal, heightVal});
            	assetType = box.isTextBox() ? Asset.AssetType.TEXT.getDBValue() : Asset.AssetType.PICTURE.getDBValue();
            }
            else
            {
                // Any component that is neither a placeholder box nor a box is shown as a page
                // area.
                text = appSession.getLocalizedString("layout-editor-state-pagearea",
                        new Object[] { component.getUid(), xVal, yVal, widthVal, heightVal });
                assetType = Asset.AssetType.PAGEAREA.getDBValue();
            }
        }
        stateLabel.setText(text);

        // The shared static XML is mutated on each call, so this method relies on being called on
        // the EDT only. A null type leaves the icon cleared.
        DUMMY_STATUS_ASSET_XML.setAttr("type", assetType);
        // The icon follows the current light or dark look and feel.
        Icon icon = assetType != null ? appSession.getAssetIcon(DUMMY_STATUS_ASSET_XML, Colors.isDarkLookAndFeel()):null;
        stateLabel.setIcon(icon);
    }

    /**
     * The null check lets callers use this before initGUI has run or after dispose has cleared the
     * panel.
     */
    void updatePlanningPanel()
    {
        if (planningPanel != null)
        {
            // Check if planningPanel is initialized already
            planningPanel.updateGui();
        }
    }

    // ------------------------------------------------------------------------

    private void assetsChanged(AssetRef[] assetRefs)
    {
        // Same guard as the other callbacks: nothing happens while the view is closing or
        // undocked.
        if (closing || !getContext().getState().isDocked())
        {
            return;
        }

        // Reads the document from the model, not from the document field, so this method always
        // works on the current one.
        Document document = planningModel.getDocument();
        Iterable<com.evtator.client.support.layouteditor.model.Box> boxes = document.getBoxes();
        AssetRef documentAssetRef = document.getDocumentAssetRef();
        // Id of the document asset, compared with each changed asset below.
        long id = documentAssetRef.getId();
        boolean mustRebuildModel = false;
        boolean mustRefresh = false;
        // Has three states: null means no box scan has run yet, TRUE means a scan found at least
        // one box with state 2 that is a picture box, and FALSE means the first scan found none,
        // so later child assets skip the box loop.
        Boolean haveModifiedBoxes = null;
        boolean mustFireSelectionChange = false;

        // With no current asset selection the array stays empty, so mustFireSelectionChange is set
        // only when assetSelection is not null.
        AssetSelection assetSelection = getContext().getCurrentSelection(AssetSelection.class);
        AssetRef[] selectedAssets = new AssetRef[0];
        if (assetSelection != null)
        {
            selectedAssets = assetSelection.getAssets();
        }
        for (AssetRef assetRef : assetRefs)
        {
            long assetId = assetRef.getId();
            // Only the document's own asset at the current or checked-out version (version number
            // 0 or below) is checked here; other versions of the document fall through to the
            // child-asset branch below.
            if (assetRef.getId() == id && assetRef.getCurrversion() <= 0)
            {
                // A read-only view never closes on a change event. An editable view stays open
                // only while the current user still holds the checkout; a change to the
                // checked-out version (-2) then forces a model rebuild.
                if (planningModel.isReadonly()
                        || (assetRef.getAsset().isCheckedout() && assetRef.getAsset().getCheckedOutBy() == appSession
                                .getUserID()))
                {
                    // A change to any other version of 0 or below, such as 0 itself, triggers no
                    // rebuild here.
                    if (assetRef.getCurrversion() == -2)
                    {
                        mustRebuildModel = true;
                    }
                }
                else
                {
                    // Current user doesn't have this document checked out anymore.
                    // Close the window.
                    closing = true;
                    // closing is already set, so every guarded callback returns from now until the
                    // deferred close runs.
                    final String message = appSession.getLocalizedString(
                            "placeholder-planning-not-checkedout", new Object[0]);
                    // The dialog and the forced close are deferred to the event queue so they run
                    // after this callback returns, not inside the event dispatch.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            DialogFactory.showWarningDialog("", message, getController().getWindowComponent());
                            AppWindowBase.CloseParameters p = new AppWindowBase.CloseParameters();
                            p.force = true;
                            getController().getWindow().close(p);
                        }
                    });
                    // Returns before the refresh flags are applied, because the window is about to
                    // close.
                    return;
                }
            }
            else if (!mustRebuildModel && haveModifiedBoxes != Boolean.FALSE
            		&& assetRef.getCurrversion() == 0 && planningModel.getChildAsset(assetRef.getId()) != null)
            {
                // Each qualifying child asset rescans all boxes of the document.
                for (com.evtator.client.support.layouteditor.model.Box box : boxes)
                {
                    if (box.hasState(2) && box.isPictureBox())
                    {
                        if (haveModifiedBoxes == null)
                        {
                            haveModifiedBoxes = Boolean.TRUE;
                        }
                        AssetRef childAsset = box.getPlacedAsset();
                        // Example: child asset 42 changes, and a picture box that places asset 42
                        // has no preview; its preview is set to null and mustRefresh is set.
                        if (childAsset != null && childAsset.getId() == assetId)
                        {
                            ComponentPreview preview = box.getPreview();
                            // A missing preview, or one with no positive width, is dropped so the
                            // panel reloads it on refresh. A preview with real size is kept.
                            if (preview == null || preview.getWidthPt() <= 0)
                            {
                                box.setPreview(null);
                                mustRefresh = true;
                            }
                        }
                    }
                }

                if (haveModifiedBoxes == null)
                {
                    haveModifiedBoxes = Boolean.FALSE;
                }
            }
            // Any changed asset that is in the current asset selection fires the selection once,
            // whatever branch handled it.
            if (!mustFireSelectionChange && AssetUtil.findById(selectedAssets, assetId) != null)
            {
                mustFireSelectionChange = true;
            }
        }

        // A model rebuild takes priority over a panel refresh, because the rebuild replaces the
        // document and modelChanged refreshes the panel anyway.
        if (mustRebuildModel)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.info("document asset was changed: " + documentAssetRef.getDisplayName());
            }
            // The model is rebuilt asynchronously through the service, not inside this callback.
            layoutEditorService.refreshModelAsync(false);
        }
        else if (mustRefresh)
        {
            planningPanel.refresh();
        }
        // assetSelection is not null here, because an empty selectedAssets array never matches.
        if(mustFireSelectionChange)
        {
            assetSelection.fireSelectionChanged();
        }
    }

    /**
     * Stops at the first removal of the document's current version, schedules the forced close and
     * ignores the remaining refs.
     */
    private void assetsRemoved(AssetRef[] assetRefs)
    {
        if (closing || !getContext().getState().isDocked())
        {
            return;
        }

        // Only the document id matters; removals of child assets do nothing here.
        long id = planningModel.getDocumentAssetRef().getId();
        for (AssetRef assetRef : assetRefs)
        {
            // Only removal of the current version (0) of the document closes the window. Removing
            // other versions is ignored.
            if (assetRef.getId() == id && assetRef.getCurrversion() == 0)
            {
                // Set right away, before the deferred close, so events that arrive in between are
                // ignored.
                closing = true;
                final String message = appSession.getLocalizedString(
                        "placeholder-planning-asset-deleted", new Object[0]);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        DialogFactory.showWarningDialog("", message, getController().getWindowComponent());
                        AppWindowBase.CloseParameters p = new AppWindowBase.CloseParameters();
                        p.force = true;
                        getController().getWindow().close(p);
                    }
                });
                return;
            }
        }
    }

    /**
     * The options are compared by identity, and a null option value is read as false.
     */
    public void varChanged(IVar var)
    {
        if (var == showGuidesOption)
        {
            setShowGuides(showGuidesOption.getValue(Boolean.FALSE).booleanValue());
        }
        else if (var == previewModeOption)
        {
            setPreviewMode(previewModeOption.getValue(Boolean.FALSE).booleanValue());
        }
    }

    /**
     * Maps the selection onto the current document, then notifies the undo listeners and refreshes
     * the panel; nothing happens while the view is closing or undocked.
     */
    private void modelChanged()
    {
        if (closing || !getContext().getState().isDocked())
        {
            return;
        }

        assert SwingUtilities.isEventDispatchThread() : "not called in EDT";
        Document currDocument = planningModel.getDocument();
        // Compared by identity: refreshing the model may swap in a new Document object. When it
        // does, the selected components must be mapped onto it.
        boolean documentReplaced = document != currDocument;
        document = currDocument;

        // Update current selection in new model
        if (boxSelection.size() > 0)
        {
            if (documentReplaced)
            {
                DocumentComponent[] oldSelected = boxSelection.getComponents();
                ArrayList<DocumentComponent> newSelected = new ArrayList<DocumentComponent>(oldSelected.length);
                // Components with no match in the new document are dropped, so the selection can
                // shrink or become empty.
                for (DocumentComponent oldComponent : oldSelected)
                {
                    // findComponent gives the counterpart of the old component in the new
                    // document, or null when there is none.
                    DocumentComponent newComponent = document.findComponent(oldComponent);
                    if (newComponent != null)
                    {
                        newSelected.add(newComponent);
                    }
                }

                // Replaces the whole selection; for example, three selected boxes of which one no
                // longer exists become a selection of two.
                boxSelection.setSelection(newSelected);
            }
            else
            {
                // With the same document the selection is kept, and listeners are only told to
                // read it again.
                boxSelection.fireSelectionChanged();
            }
        }

        // Listeners are notified after the selection is updated, so undo state reflects the new
        // model.
        undoHandler.refresh();
        if (logger.isLoggable(Level.INFO))
        {
            logger.info("modelChanged (document replaced=" + documentReplaced + ", #selected=" + boxSelection.size() + ")");
        }
        // The panel refresh comes last, after the selection and undo state have been updated.
        planningPanel.refresh();
    }

    // ------------------------------------------------------------------------
    // Preview Rendering
    // ------------------------------------------------------------------------

    void loadPagePreviewsAsync(int pageIndex)
    {
        // Preview requests are forwarded to the loader by page index; the sync and cancel variants
        // below do the same.
        previewLoader.loadPagePreviewsAsync(pageIndex);
    }

    void loadPagePreviewsSync(int pageIndex)
    {
        previewLoader.loadPagePreviewsSync(pageIndex);
    }

    void cancelPagePreviewsLoading(int pageIndex)
    {
        previewLoader.cancelPagePreviewsLoading(pageIndex);
    }

    // ------------------------------------------------------------------------
    // Preferences
    // ------------------------------------------------------------------------

    public AXml getPreferenceElement(AXml userPrefs, boolean create)
    {
        // With create set, the element is created under KEY; otherwise it is only looked up.
        return create ? userPrefs.create(KEY) : userPrefs.find(KEY);
    }

    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml)
    {
        double scale = planningPanel.getScaleFactor();
        // Stored as a rounded percent, with -1 for "fit" or any non-positive scale. For example,
        // 0.756 is saved as 76. init reads this value back.
        int percent = scale <= 0 ? -1 : (int)Math.round(scale * 100);
        // Written as an int attribute, which init reads back with a default of 100.
        instancePrefXml.setAttr("viewscale", percent);
    }

    // ------------------------------------------------------------------------
    // Close
    // ------------------------------------------------------------------------

    @Override
    public boolean canClose()
    {
        // A disabled window blocks closing before the superclass is asked.
        if (windowDisabled)
        {
            return false;
        }

        return super.canClose();
    }

    // ------------------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------------------

    BoxSelection getBoxSelection()
    {
        return boxSelection;
    }

    void setSelectedComponent(DocumentComponent component)
    {
        // Throws rather than asserts, so this EDT rule holds even when assertions are off.
        if (!SwingUtilities.isEventDispatchThread())
        {
            throw new IllegalStateException("setSelectedComponent not called on EDT");
        }

        // The user-change flag is set only around this call, so listeners can tell user selections
        // apart from programmatic ones.
        boxSelection.setChangedByUser(true);
        boxSelection.setSelection(component);
        boxSelection.setChangedByUser(false);
    }

    void setSelectedComponents(DocumentComponent[] components)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            throw new IllegalStateException("setSelectedComponents not called on EDT");
        }

        // Uses the same user-change bracketing as setSelectedComponent.
        boxSelection.setChangedByUser(true);
        boxSelection.setSelection(components);
        boxSelection.setChangedByUser(false);
    }

    // ------------------------------------------------------------------------
    // Component state
    // ------------------------------------------------------------------------

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState)
    {
        // State changes are ignored while the view is hidden; a change in focus lays out the panel
        // and scroll pane again.
        if (newState.isVisible())
        {
        	if (oldState.isActive() != newState.isActive())
        	{
        		// The box selection is enabled only while the view is active, so inactive views do
        		// not publish it.
        		boxSelection.setEnabled(newState.isActive());
        	}
            if (oldState.isFocused() != newState.isFocused())
            {
                planningPanel.updateGui();
                previewScrollPane.revalidate();
                previewScrollPane.repaint();
            }
        }
    }

    /**
     * Focus is requested right away, while the layout update is deferred to the event queue.
     */
    @Override
    public void windowRealized()
    {
        super.windowRealized();
        // make planningPanel the focus owner, so that key bindings can work
        planningPanel.requestFocusInWindow();

        // update layout and scrollbars once the realized window has been laid out
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                planningPanel.updateGui();
                previewScrollPane.revalidate();
                previewScrollPane.repaint();
            }
        });
    }


    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    private final class MyIncopyEditorOwner implements IncopyEditorOwner
    {
        /**
         * Called when a content editor opens: the service records the text asset, and this window
         * stays disabled behind a glass pane until incopyEditorClosed.
         */
        public void incopyEditorOpened(AppWindow incopyEditor, AssetRef assetRef)
        {
            logger.info("Content editor opened for " + assetRef);
            // The service is told which text asset is checked out for editing.
            layoutEditorService.setCheckedoutTextAsset(assetRef);

            AbstractWindow window = getController().getWindow();
            WindowImpl windowImpl = window.getWindowImpl();
            // disable window
            window.setWindowEnabled("incopyEditorOpened", false);
            JRootPane rootPane = windowImpl.getRootPane();
            JComponent glassPane = AppletUtil.createDisableWinGlassPane(true, false);
            // The original glass pane is kept so incopyEditorClosed can restore it. The window
            // stays disabled under the "incopyEditorOpened" key until then.
            origGlassPane = rootPane.getGlassPane();
            rootPane.setGlassPane(glassPane);
            glassPane.setVisible(true);
            rootPane.revalidate();
            rootPane.repaint();
        }

        /**
         * The window is restored only while the view is docked and not closing; otherwise the
         * recorded text asset and the glass pane are left as they are.
         */
        public void incopyEditorClosed(AppWindow incopyEditor, AssetRef assetRef, boolean isCancel)
        {
            // If the view is closing or undocked, the window's state is not restored here.
            if (closing || !getContext().getState().isDocked())
            {
                return;
            }

            // Cleared before the window is enabled again.
            layoutEditorService.setCheckedoutTextAsset(null);

            AbstractWindow window = getController().getWindow();
            WindowImpl windowImpl = window.getWindowImpl();
            // re-enable window
            window.setWindowEnabled("incopyEditorOpened", true);
            JRootPane rootPane = windowImpl.getRootPane();
            // Puts back the glass pane saved in incopyEditorOpened.
            rootPane.setGlassPane(origGlassPane);
            rootPane.revalidate();
            rootPane.repaint();

            // A cancelled edit leaves the boxes alone. Otherwise every box that shows the edited
            // asset gets its content updated.
            if (!isCancel)
            {
                // Boxes are looked up by asset id in the model's current document.
                List<com.evtator.client.support.layouteditor.model.Box> boxes = planningModel.getDocument().getBoxesByAsset(assetRef.getId());
                if (!boxes.isEmpty())
                {
                    layoutEditorService.updateContent(boxes, true, false);
                }
            }
        }
    }

    /**
     * Undo means discarding all uncommitted changes at once. Redo is never available, and
     * "changed" equals "undo possible".
     */
    private final class LayoutEditorUndoHandler implements UndoRedoHandler
    {

        /**
         * Listeners are notified only through refresh, which modelChanged calls.
         */
        private final List<UndoRedoBufferListener> listeners = new ArrayList<UndoRedoBufferListener>();

        public boolean isChanged()
        {
            // isChanged always gives the same answer as isUndoPossible.
            return isUndoPossible();
        }

        public boolean isUndoPossible()
        {
            // Guards calls that arrive after dispose has cleared the model.
            if (planningModel == null || planningModel.isDisposed())
            {
                // View already closed
                return false;
            }

            // A read-only view never offers undo.
            if (planningModel.isReadonly())
            {
                // Undo disabled for read-only LayoutEditor.
                return false;
            }
            // An editable view can undo exactly when the model has uncommitted changes.
            return planningModel.hasUncommittedChanges();
        }

        public boolean isRedoPossible()
        {
            // No redo possible
            return false;
        }

        public void performUndo()
        {
            // Undo hands off to the service, which discards all uncommitted changes.
            layoutEditorService.discardChanges();
        }

        /**
         * Does nothing, which matches isRedoPossible always returning false.
         */
        public void performRedo()
        {
        }

        public void addUndoRedoStateListener(UndoRedoBufferListener listener)
        {
            // Duplicates are kept, so a listener added twice is notified twice on each refresh.
            listeners.add(listener);
        }

        public void removeUndoRedoStateListener(UndoRedoBufferListener listener)
        {
            // ArrayList.remove drops only the first matching entry.
            listeners.remove(listener);
        }

        /**
         * Tells each registered listener that the undo state may have changed.
         */
        void refresh()
        {
            for (UndoRedoBufferListener listener : listeners)
            {
                listener.undoRedoStateChanged(this);
            }
        }
    }
}
