/*
 * Lets the user move, scale and rotate a picture inside its layout box, previewed over a render of
 * the surrounding page. init copies the box placement into the transformation fields, with offsets
 * converted from millimetres to points and rotation sign-inverted, and computes the preview's
 * clipping area with doLayoutPage. It also fetches the preview image, either at once or later
 * through the file cache callback. Keyboard keys, mouse drag, the mouse wheel, the scale spinner
 * and the public fill, fit and rotate methods change the transformation fields, and each ends in
 * transformationChanged, which refreshes the label, spinner, DPI warning and preview. The OK
 * button converts the fields back into a Transformation result. The preview zoom (viewScale and
 * orgViewScale) is kept separate from the picture scale (scaleX and scaleY).
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.layouteditor.uiactions.ScaleUIAction;
import com.evtator.client.javaclient.pictureeditor.PictureInfoTransparentPanel;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.actions.TransformPicturePlacementAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog to edit transformation of a picture in a layout.
 *
 */
public final class EditPictureSectionDialog extends AbstractWindow 
implements ImageScalingUIAction.ImageViewerWindow, ActionListener, FileCacheCallbackEDT {

    /**
     * Passed to the superclass constructor as this window's key.
     */
    public static final String KEY = "layout-editor-edit-picture-section-dialog";
    
    private AbstractWindow layoutEditorWindow;
    private LayoutEditorModel model;
    private AssetRef registeredAssetRef;
    private JPanel mainPane;
    private EScrollPane previewScrollPane;
    private PreviewComponent previewComponent;
    private PictureInfoTransparentPanel infoPane;
    private JLabel transformationInfoLabel;
    private ScaleUIAction scaleUIAction;
    /**
     * Filled once in the constructor from localized strings; used as prefixes in the
     * transformation info label.
     */
    private final String LABEL_XPOS; 
    private final String LABEL_YPOS; 
    private final String LABEL_SCALING; 
    private final String LABEL_ROTATION; 
    /**
     * Picture-scale change per wheel notch, as a scale factor: the default 0.01 is one percent.
     */
    private double mouseWheelScaleVelocity;
    /**
     * Picture-scale change per '+' or '-' key press, as a scale factor.
     */
    private double keyPressScaleVelocity;
    /**
     * Extra margin in unscaled pixels around the box, showing more of the page behind the picture;
     * doLayoutPage scales it by viewScale.
     */
    private int previewMargin;
    /**
     * Step for Shift+arrow moves, in preview (view) pixels; plain arrows move by one view pixel.
     */
    private int keyboardMovePixel;
    private Rectangle scaledPageClippingBounds; // Scaled bounds of the layout page, with additional margins for more background preview image
    private double orgViewScale = 1.; // >0: Scaling factor. <0 fit to window
    /**
     * When orgViewScale is negative, fitScaleToWindow computes this value, never above 1.
     */
    private double viewScale = 1.; // Scaling factor
    private Box targetBox;
    private Image previewImage;
    private JButton buttonOK;
    private JButton buttonCancel;
    private FileCache2 fileCache;
    /**
     * After doLayoutPage, the box bounds at viewScale, relative to the clipping rectangle's
     * origin; used both for painting and for hit-testing the start of a drag.
     */
    private Rectangle scaledBoxBounds = new Rectangle();
    private int previewDpi;
    
    // Transformation
    /**
     * The actual asset element (might be different from {@link #registeredAssetRef}).
     */
    private AssetElement actualElement;
    /**
     * Picture size from the asset element, converted from millimetres to points; all scale and
     * center calculations use these two values.
     */
    private double pictureWidth; // In points
    private double pictureHeight; // In points
    /**
     * adjustScale, fillBoxProportional and fitImageProportional always set scaleY equal to scaleX;
     * only init copies the two values separately from the placement.
     */
    private double scaleX;
    private double scaleY;
    /**
     * Set in init and returned in actionPerformed through Units.mm2point and Units.point2mm, so
     * these values are in points.
     */
    private double xOffset; // Pixels.
    private double yOffset; // Pixels.
    /**
     * Stored with the opposite sign from the placement's rotation; actionPerformed flips it back.
     */
    private double rotation; // degrees
    
    /**
     * False when the viewport had no width or height at the last fit attempt; paintComponent then
     * retries the fit before painting.
     */
    private boolean validSize = true; // valid component size for fit scale

    /** Used for minimal DPI check. */
    private int dpi = -1;
    /**
     * Stays -1 unless init finds a placed storage with DPI and colour and a positive minimal DPI;
     * checkMinimalDPI does nothing in that case.
     */
    private int minimalDPI = -1;
    private String minimalDPIWarningText;

    /**
     * A second LayoutEditorPanel that is never shown; it is used only to compute the box's pixel
     * bounds and to paint the page behind the picture.
     */
    private LayoutEditorPanel headlessPanel;
    
    /**
     * Only captures the inputs; the UI and transformation state are built later in init. The model
     * comes from casting the service to LayoutEditorServiceImpl, so any other implementation
     * causes a ClassCastException.
     */
    public EditPictureSectionDialog(LayoutEditorService service, Box box, AbstractWindow layoutEditorWindow) {
        super(KEY);
        LABEL_XPOS = appSession.getLocalizedString("edit-picture-section-xpos");        
        LABEL_YPOS = appSession.getLocalizedString("edit-picture-section-ypos");        
        LABEL_SCALING = appSession.getLocalizedString("edit-picture-section-scaling");        
        LABEL_ROTATION = appSession.getLocalizedString("edit-picture-section-rotation");        

        this.layoutEditorWindow = layoutEditorWindow;
        this.targetBox = box;
        this.fileCache = AbstractApplication.getInstance().getFileCache2();
        ComponentPreview preview = box.getPreview();
        this.previewImage = preview != null ? preview.getImage() : null;
        this.model = ((LayoutEditorServiceImpl) service).getModel();
    }

    public double getScaleX() {
        return this.scaleX;
    }

    /**
     * Re-entrancy guard between the spinner and this dialog: transformationChanged sets it while
     * pushing a value into the spinner, so the spinner's change callback does not adjust the scale
     * a second time.
     */
    private boolean isSettingScaleValue;
    
    /** Scale spinner value changed */
    public void scaleSpinnerChanged(double scale) {
        // The flag stays set during adjustScale, so a spinner change fired from inside it is
        // ignored.
        if (!isSettingScaleValue) {
            isSettingScaleValue = true;
            adjustScale(scale, false);
            isSettingScaleValue = false;
        }
    }
    
    @Override
    protected WindowImpl createWindowComponent() {
        // Creates a dialog owned by the layout editor's window component.
        return DialogImpl.create(this, this.layoutEditorWindow.getWindowComponent());
    }

    @Override
    protected void init(Map<String, Object> properties) {
        // May resolve to null; transformationChanged and setScaleWarningText check for null before
        // using it.
        this.scaleUIAction = (ScaleUIAction) getUIActionController().getUIAction("layout-editor-scale-picture"); 
        this.registeredAssetRef = this.targetBox.getPlacedAsset().ensureRegistered(this, true);
        // Must run before the headless panel is created and before doLayoutPage, because both need
        // viewScale and previewMargin from the preferences.
        initFromPreferences();

        // Prepare headless panel to paint the component
        LayoutEditorComponent layoutEditor = (LayoutEditorComponent) this.layoutEditorWindow.getDockableComponentsController()
                .getComponentByKey("layout-editor");
        assert layoutEditor != null : "LayoutEditorComponent not found";
        // Created at the current viewScale; double buffering is off because it paints straight
        // into the preview's Graphics during PreviewComponent.paintComponent.
        this.headlessPanel = new LayoutEditorPanel(layoutEditor, null, true, viewScale);
        this.headlessPanel.setDoubleBuffered(false);
        this.headlessPanel.setPreviewMode(true);
        
        // Prepare data
        StorageItem previewStorage = AssetPermissionManager.getPreviewStorage(registeredAssetRef.getAsset());
        if (previewStorage != null && previewStorage.getDpi() > 0) {
            this.previewDpi = previewStorage.getDpi();
        }
        // Falls back to 72 DPI when the preview storage is missing or reports 1 DPI or less.
        if (previewDpi <= 1) { previewDpi = 72; } // Set default 72 DPI

        Placement placement = this.targetBox.getPlacement();
        
        // Initialize scale and rotation data
        actualElement = placement.getElement();
        // Fails right away if the placement has no element, because every size and center
        // calculation below needs its dimensions.
        Check.notNull(actualElement, "no actual asset element found");
        pictureWidth = Units.mm2point(actualElement.getWidthMm());
        pictureHeight = Units.mm2point(actualElement.getHeightMm());
        scaleX = placement.getScaleX();
        scaleY = placement.getScaleY();
        xOffset = Units.mm2point(placement.getXOffsetMm());
        yOffset = Units.mm2point(placement.getYOffsetMm());
        rotation = - placement.getRotation();

        StorageItem placedStorage = placement.getAssetPlacement().getStorage(); 
        // The minimal-DPI check is set up only when the placed storage is present, getDpi(-1) is
        // not negative and a colour space is known.
        if (placedStorage != null && placedStorage.getDpi(-1) >= 0 && placedStorage.getColor() != null) {
            minimalDPI = getMinimalDPI(placedStorage.getMimetype(), 
                    placedStorage.getColor(),
                    placement.getAssetRef().getAsset().getDomainAccess());
            if (minimalDPI > 0) {
                dpi = placedStorage.getDpi();
                // A reported DPI below 1 is treated as 72, so checkMinimalDPI never divides a zero
                // DPI.
                if (dpi < 1) {
                    dpi = 72;
                }
                minimalDPIWarningText = appSession.getLocalizedString("layout-editor-warning-dpi-below-limit", minimalDPI);
            }
        }
        // Must come before initComponents, because the PreviewComponent constructor reads
        // scaledPageClippingBounds.
        doLayoutPage();
                
        // Fetched only when the box had no preview image of its own. If the cache returns no image
        // yet, handleFileCacheLoadingCompleted supplies it later.
        if (previewImage == null && previewStorage != null) {
            FileCacheResult fcResult = fileCache.getImage(previewStorage, this);
            if (fcResult != null) {
                previewImage = fcResult.image;
            }
        }
        
        // Register window
        AssetSelectionImpl assetSelection = new AssetSelectionImpl();
        assetSelection.setSelection(new AssetRef[] {this.registeredAssetRef}, null, appSession.isOnline());
        getSelections().put(assetSelection);
        // Set title
        String title = appSession.getLocalizedString("edit-picture-section-title", this.registeredAssetRef.getName());
        setTitle(title);

        // Order matters: initComponents creates infoPane and previewComponent, which later calls
        // use. checkMinimalDPI runs last so a low-resolution warning shows as soon as the dialog
        // opens.
        initComponents();
        initKeyboardActions();
        checkMinimalDPI();
    }

    private int getMinimalDPI(String mimetype, String colorspace, DomainAccess domains) {
        return appSession.getCachedTables().getImageResolutionUtil()
                .getMinimalDPI(mimetype, colorspace, domains);
    }
    
    /** Scale pixel */
    private int scalePx(int px) {
        return (int) Math.round(px * viewScale);
    }

    /**
     * Computes the clipping rectangle as the box bounds plus a scaled margin on each side. The
     * left and top edges are clamped to 0, or to the box's own coordinate if that is negative. The
     * right and bottom edges are not clamped. Example at viewScale 1 with margin 100: a box at
     * (30,40) sized 200x100 gives clip (0,0,330,240) and relative box (30,40); a box at (300,400)
     * gives clip (200,300,400,300) and relative box (100,100).
     */
    private void doLayoutPage() {
        this.headlessPanel.setScaleFactor(viewScale);
        this.headlessPanel.getComponentBoundsPixel(targetBox, scaledBoxBounds); 
        int margin = scalePx(previewMargin);

        int px1 = scaledBoxBounds.x - margin;
        int py1 = scaledBoxBounds.y - margin;
        int px2 = scaledBoxBounds.x + scaledBoxBounds.width + margin;
        int py2 = scaledBoxBounds.y + scaledBoxBounds.height + margin;
        
        if (px1 < 0) px1 = Math.min(scaledBoxBounds.x, 0);
        if (py1 < 0) py1 = Math.min(scaledBoxBounds.y, 0);
        
        // Get clipping bounds 
        scaledPageClippingBounds = new Rectangle(px1, py1, px2 - px1, py2 - py1);
        
        // Makes the box bounds relative to the clipping origin, which becomes the preview
        // component's (0,0).
        scaledBoxBounds.x = scaledBoxBounds.x - scaledPageClippingBounds.x;
        scaledBoxBounds.y = scaledBoxBounds.y - scaledPageClippingBounds.y;    
    }
        
    private void initFromPreferences() {
        AXml prefXml = model.getPreferencesXml();
        // Preference defaults: 1 percent per wheel notch and per key press, 100 px margin, 10 px
        // Shift+arrow step.
        this.mouseWheelScaleVelocity = prefXml.getAttrDouble("edit-pic-mouse-wheel-scale-velocity", 0.01f);
        this.keyPressScaleVelocity = prefXml.getAttrDouble("edit-pic-keypress-scale-velocity", 0.01f);
        this.previewMargin = prefXml.getAttrInt("edit-pic-margin-background-preview", 100);
        this.keyboardMovePixel = prefXml.getAttrInt("edit-pic-keyboard.move-pixel", 10);
        // Initialize view scale, on preference "viewscale"
        // <0 fit, >0 scale factor
        AXml windowPrefs = getInstancePreferenceElement(true);
        // A value of 0 or below selects fit-to-window, leaving viewScale at 1 until
        // fitScaleToWindow runs; 100 leaves both scales at 1; for example 150 sets both to 1.5.
        int percent = windowPrefs.getAttrInt("viewscale", 100);
        if (percent <= 0) {
            this.orgViewScale = -1;
        } else if (percent != 100) {
            this.orgViewScale = percent / 100.0;
            this.viewScale = this.orgViewScale;
        }
    }
    
    
    @Override
    protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
        // Inverse of initFromPreferences: fit mode is stored as -1 and 1.5 as 150. Only the
        // requested zoom is stored, not the computed fit scale.
        int percent = this.orgViewScale <= 0. ? -1 : (int) Math.round(this.orgViewScale * 100);
        instancePrefXml.setAttr("viewscale", percent);
    }

    private void initComponents() {
        getRootPane().setFocusable(true);
        mainPane = getMainPane();
        
        JComponent topPanel = createStatusPanels();
        mainPane.add(topPanel, BorderLayout.NORTH);
        JComponent buttonPane = createOkCancelButtons();
        mainPane.add(buttonPane, BorderLayout.SOUTH);

        this.previewComponent = new PreviewComponent();
        previewScrollPane = new EScrollPane(previewComponent);
        AppletUtil.removeVisualMargin(previewScrollPane);
        JPanel centerPane = new JPanel(new BorderLayout());
        centerPane.setBackground(Colors.getBackground(1));
        centerPane.setOpaque(true);
        centerPane.add(previewScrollPane, BorderLayout.CENTER);
        mainPane.add(centerPane, BorderLayout.CENTER);
        
        // In fit mode the scale depends on the viewport size, so every resize recomputes it.
        ComponentAdapter componentAdapter = new ComponentAdapter() {                       
            public void componentResized(ComponentEvent e) {
                if (orgViewScale < 0) { 
                    // <0 == fit size
                    setImageScaleFactor(orgViewScale);
                }
            }
        };
        previewScrollPane.addComponentListener(componentAdapter);
        
        // The listeners go on the viewport, not the preview component, so event points are
        // viewport-relative; mousePressed adds the scroll offsets to compensate.
        JViewport viewport = previewScrollPane.getViewport();
        ViewportMouseListener viewportMouseListener = new ViewportMouseListener(viewport);
        viewport.addMouseListener(viewportMouseListener);
        viewport.addMouseMotionListener(viewportMouseListener);

        ViewportMouseWheelListener viewportMouseWheelListener = new ViewportMouseWheelListener();
        viewport.addMouseWheelListener(viewportMouseWheelListener);
    }

    private JComponent createStatusPanels() {
        infoPane = new PictureInfoTransparentPanel(true);
        infoPane.setBackground(Colors.getBackground());
        infoPane.setShowName(false);
        refreshInfoPane();
        JComponent transformationInfoPane = createTransformationInfoPane();
        transformationInfoPane.setBackground(Colors.getBackground());
        JComponent topPanel = new TransparentPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(infoPane);
        topPanel.add(transformationInfoPane);

        return topPanel;
    }
    
    private JComponent createOkCancelButtons() {
        buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonOK.addActionListener(this);
        buttonCancel.addActionListener(this);
        getRootPane().setDefaultButton(buttonOK);
        JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
        buttonPane.setBackground(Colors.getBackground());
        // Capping the size at its preferred size stops BoxLayout from stretching the buttons; the
        // glue before them pushes them to the right.
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        JPanel bottomPane = new JPanel();
        bottomPane.setBackground(Colors.getBackground());
        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
        bottomPane.add(javax.swing.Box.createHorizontalGlue());
        bottomPane.add(buttonPane);


        return bottomPane;
    }

    private void initKeyboardActions() {
        //------------------------------------------------------------------------------------------------------ 
        // Keyboard actions
        
        UIUtilities.setupWindowKeyboardAction(getRootPane(), '+', 0, new AbstractAction("scale-up") {
            public void actionPerformed(ActionEvent e) {
                double newScale = incrScale(scaleX, keyPressScaleVelocity);
                adjustScale(newScale, true);
            }});

        UIUtilities.setupWindowKeyboardAction(getRootPane(), '-', 0, new AbstractAction("scale-down") {
            public void actionPerformed(ActionEvent e) {
                double newScale = incrScale(scaleX, -keyPressScaleVelocity);
                adjustScale(newScale, true);
            }});
        
        KeyStroke ks;
        // Shift+arrow moves by keyboardMovePixel view pixels; the plain arrow keys registered
        // after each one move by a single view pixel.
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-left", 
                new AbstractAction("move-left") {
            public void actionPerformed(ActionEvent e) {
                moveImage(-keyboardMovePixel, 0);
            }});
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-left-1", 
                new AbstractAction("move-left-1") {
            public void actionPerformed(ActionEvent e) {
                moveImage(-1, 0);
            }});

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK); 
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-right", 
                new AbstractAction("move-right") {
            public void actionPerformed(ActionEvent e) {
                moveImage(keyboardMovePixel, 0);
            }});
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-right-1", 
                new AbstractAction("move-right-1") {
            public void actionPerformed(ActionEvent e) {
                moveImage(1, 0);
            }});
        
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-up", 
                new AbstractAction("move-up") {
            public void actionPerformed(ActionEvent e) {
                moveImage(0, -keyboardMovePixel);
            }});
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-up-1", 
                new AbstractAction("move-up-1") {
            public void actionPerformed(ActionEvent e) {
                moveImage(0, -1);
            }});
        
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-down", 
                new AbstractAction("move-down") {
            public void actionPerformed(ActionEvent e) {
                moveImage(0, keyboardMovePixel);
            }});
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        getRootPane().registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtilities.setupWindowKeybordAction(getRootPane(), ks, "move-down-1", 
                new AbstractAction("move-down-1") {
            public void actionPerformed(ActionEvent e) {
                moveImage(0, 1);
            }});
    }

    /** Move image. Unit pixel in view scale */
    private void moveImage(int deltaX, int deltaY) {
        if (viewScale != 1.) { 
            double deltaXf = deltaX / viewScale; 
            double deltaYf = deltaY / viewScale; 
            xOffset = xOffset + deltaXf;
            yOffset = yOffset + deltaYf;
        } else {
            // more readable calculation
            xOffset = xOffset + deltaX;
            yOffset = yOffset + deltaY;
        }
        transformationChanged(false);
    }

    private JComponent createTransformationInfoPane() {
        JComponent transformationInfoPane = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
        transformationInfoLabel = new JLabel();
        updateTransformationInfoLabel();
        transformationInfoPane.add(transformationInfoLabel);        
        return transformationInfoPane;
    }

    private void updateTransformationInfoLabel() {
        final StringBuilder buf = new StringBuilder();
        // Offsets are shown as raw doubles, scale as a rounded percentage and rotation as rounded
        // degrees.
        buf.append(LABEL_XPOS).append(": ").append(xOffset).append("px, ");
        buf.append(LABEL_YPOS).append(": ").append(yOffset).append("px, ");
        buf.append(LABEL_SCALING).append(": ").append(Math.round(scaleX * 100)).append("%, ");
        buf.append(LABEL_ROTATION).append(": ").append(Math.round(rotation)).append("\u00b0");
        transformationInfoLabel.setText(buf.toString());
    }

    private void refreshInfoPane() {
        // Takes the master storage item's pixel size and DPI for the info pane; previewImage may
        // still be null here if the cache has not delivered it yet.
        StorageItem master = registeredAssetRef.getAsset().struct().getStorageItem("master");
        Picture picture = new Picture(previewImage, master.getWidthPx(), master.getHeightPx(), master.getDpi());
        infoPane.setup(picture, registeredAssetRef.getAsset());
        infoPane.revalidate();
        infoPane.repaint();
    }

    /**
     * Called by the file cache when an asynchronous load finishes; a null image is ignored and the
     * current preview is kept.
     */
    public void handleFileCacheLoadingCompleted(FileCacheResult result) {
        if (result.image != null) {
            setPreviewImage(result.image);
        }
    }

    @Override
    public void handleFileCacheLoadProgress(float progress) {
    }

    private void setPreviewImage(Image image) {
        // Swing components are updated here, so this must run on the event dispatch thread.
        assert SwingUtilities.isEventDispatchThread() : "setPreviewImage not called in EDT";
        this.previewImage = image;
        refreshInfoPane();
        previewComponent.refresh();
    }

    /**
     * The common end of every transformation change. Pass updateSpinner=false when the change came
     * from the spinner itself, to avoid writing the value back.
     */
    private void transformationChanged(boolean updateSpinner) {
        updateTransformationInfoLabel();
        if (updateSpinner && scaleUIAction != null) {
            double scalePercent = scaleX * 100;
            isSettingScaleValue = true; // Don't fire again
            // The spinner takes a percentage, so scale 1.25 is shown as 125.
            scaleUIAction.setSpinnerValue((scalePercent));
            isSettingScaleValue = false;
        }
        checkMinimalDPI();
        previewComponent.refresh();
    }
    
    private void checkMinimalDPI() {
        if (minimalDPI <= 0) {
            return;
        }
        // Effective DPI is the storage DPI divided by the larger scale. Example: 300 DPI at scale
        // 1.5 gives 200; with a minimum of 250 the warning appears, and an empty string clears it.
        int actualDPI = (int) Math.round(dpi / Math.max(scaleX, scaleY));
        if (actualDPI >= minimalDPI) {
            setScaleWarningText("");
        } else {
            setScaleWarningText(minimalDPIWarningText);
        }
    }
    
    /** Set the warning text shown in the toolbar scaling text field */
    private void setScaleWarningText(String text) {
        if (scaleUIAction != null) {
            scaleUIAction.setScaleWarningText(text);
        }
    }
    
    /*********************************************************************************************
     * Inner classes
     * *******************************************************************************************/
    private final static Stroke thinLineStroke = new BasicStroke(1);

    /**
     * Sized to the clipping rectangle. It paints the headless page first, then the transformed
     * picture, then the box border, all in clipping coordinates.
     */
    private class PreviewComponent extends JComponent implements Scrollable {
        private Dimension size;
        public PreviewComponent() {
            this.updateSize();
        }

        private void updateSize() {
            this.size = new Dimension(scaledPageClippingBounds.width, scaledPageClippingBounds.height);
        }

        void refresh() {
            updateSize();
            this.revalidate();
            this.repaint();
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            // In fit mode the scale can only be computed once the viewport has a size, so painting
            // is skipped until a fit succeeds.
            if (orgViewScale < 0) {
                if (!validSize) {
                    fitScaleToWindow();
                    if (!validSize) { return; }
                    updateSize();
                }
            }
            Graphics2D g2 = (Graphics2D) g;
            Shape orgClip = g2.getClip();
            // Clips painting to the clipping rectangle. The translate makes page coordinates line
            // up with the component origin and is undone before the picture, because
            // scaledBoxBounds is already relative.
            g2.clipRect(0, 0, scaledPageClippingBounds.width, scaledPageClippingBounds.height);

            // draw actual layout picture element (background)
            g2.translate(-scaledPageClippingBounds.x, -scaledPageClippingBounds.y);
            headlessPanel.paintComponent(g2);
            g2.translate(scaledPageClippingBounds.x, scaledPageClippingBounds.y);

            // paint transformed preview image
            if (previewImage != null) {
                // The picture is drawn relative to the box with the current offsets, rotation and
                // scales, multiplied by viewScale.
                LayoutEditorSupport.paintTransformedImage(g2, previewImage, scaledBoxBounds,
                        (int) Math.round(pictureWidth), (int) Math.round(pictureHeight),
                        xOffset, yOffset, rotation, 
                        scaleX, scaleY, viewScale);
            }

            g2.setStroke(thinLineStroke);
            g2.setColor(Color.BLACK);
            // Draw box border in screen pixel. So: Rect + 1 px
            g2.drawRect(scaledBoxBounds.x - 1, scaledBoxBounds.y - 1, scaledBoxBounds.width+1, scaledBoxBounds.height+1);

            g2.setClip(orgClip);
        }

        @Override
        public Dimension getPreferredSize() {
            return this.size;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll moves by one full visible page in that direction.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // In fit mode the component follows the viewport size, so no scrollbars appear.
            return orgViewScale < 0;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return orgViewScale < 0;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 50;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (buttonCancel == e.getSource()) {
            cancel();
        } else if (buttonOK == e.getSource()) {
            // Packs the edited values into the result. Offsets go back from points to millimetres,
            // and the rotation sign is flipped back to the placement's convention. The close is
            // forced.
            TransformPicturePlacementAction.Transformation trans = new TransformPicturePlacementAction.Transformation();
            trans.scaleX = scaleX;
            trans.scaleY = scaleY;
            trans.rotationAngle = -rotation; // only inverse sign compared to display 
            // In mm
            trans.xOffsetMm = Units.point2mm(xOffset);
            trans.yOffsetMm = Units.point2mm(yOffset);
            result.setObject(trans);
            AppWindowBase.CloseParameters p = new AppWindowBase.CloseParameters();
            p.force = true;
            close(p);
        }
    }
    
    @Override
    public TransformPicturePlacementAction.Transformation getResult() {
        return (TransformPicturePlacementAction.Transformation) super.getResult();
    }

    @Override
    public boolean isImageScalingEnabled() {
        return true;
    }

    @Override
    public boolean canScaleImageToFit() {
        return true;
    }

    @Override
    public double getImageScaleFactor() {
        // Returns the requested zoom, so callers see a negative value while fit mode is active.
        return orgViewScale;
    }

    @Override
    public void setImageScaleFactor(double scale) {   
        // Ignored until initComponents has created the preview component.
        if (this.previewComponent == null) { return; }
        setScaleFactorInternal(scale);
        this.previewComponent.refresh();
    }

    private void setScaleFactorInternal(double scale) {
        this.orgViewScale = scale;
        // A negative value selects fit mode; a positive value is used directly as viewScale, and
        // the clipping bounds are recomputed.
        if (scale < 0) { 
            fitScaleToWindow();
        } else {
            this.viewScale = scale;
            doLayoutPage();
        }
    }
    
    /** Set scale to fit within the empty scroll pane window area */
    private void fitScaleToWindow() {
        // Computes the largest viewScale, capped at 1, at which the whole clipping area fits the
        // viewport. Example: a 400x300 viewport and 800x400 unscaled bounds give min(0.5, 0.75) =
        // 0.5.
        Dimension visibleSize = previewScrollPane.getViewport().getExtentSize();
        int visibleWidth = visibleSize.width;
        int visibleHeight = visibleSize.height;
        validSize = visibleWidth > 0 && visibleHeight > 0;
        if (!validSize) { // Strange: called while being invisible
            return; // Wait for component resized
        }
        
        // Add scroll window sizes
        if (previewScrollPane.getVerticalScrollBar().isVisible()) {
            // Scrollbar sizes are added back because in fit mode the component tracks the viewport
            // and the bars will disappear.
            visibleWidth += previewScrollPane.getVerticalScrollBar().getWidth();
        }
        if (previewScrollPane.getHorizontalScrollBar().isVisible()) {
            visibleHeight += previewScrollPane.getHorizontalScrollBar().getHeight();
        }

        // Restore 1. Neccessary for correct fit scale factor 
        if (viewScale != 1) { 
            // The ratios must be measured against unscaled bounds; otherwise the previous zoom
            // would affect the result.
            viewScale = 1;
            doLayoutPage();
        }

        double wScale = (double) visibleWidth / scaledPageClippingBounds.width;
        double hScale = (double) visibleHeight / scaledPageClippingBounds.height;
        // Limit maximal scale to 1
        this.viewScale = Math.min(1, Math.min(wScale, hScale));
        // Recomputes the clipping and box bounds at the new scale.
        doLayoutPage();
    }
    
    /*********************************************************************************************
     * Inner classes
     * *******************************************************************************************/
    /** Handles mouse event for move picture within box */
    private final class ViewportMouseListener implements MouseListener, MouseMotionListener {
        private JViewport viewport;
        /**
         * Non-null only while a drag that started inside the box is in progress.
         */
        private Point dragStartLoc = null;
        
        public ViewportMouseListener(JViewport viewport) {
            this.viewport = viewport;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                Point p = e.getPoint(); // View port screen point
                // Adds the scroll offsets to turn the viewport point into preview coordinates,
                // because scaledBoxBounds is in preview coordinates.
                p = new Point(p.x + previewScrollPane.getHorizontalScrollBar().getValue(), 
                        p.y + previewScrollPane.getVerticalScrollBar().getValue());

                if (scaledBoxBounds.contains(p)) {
                    // Stores the raw viewport point, because mouseDragged uses only differences
                    // between consecutive points.
                    dragStartLoc = e.getPoint();
                    viewport.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragStartLoc != null) {
                Point p = e.getPoint();
                // Like moveImage, converts view pixels to offset units: a 5 px drag at viewScale
                // 0.5 adds 10.
                double deltaXf = (p.x - dragStartLoc.x) / viewScale; 
                double deltaYf = (p.y - dragStartLoc.y) / viewScale; 
                EditPictureSectionDialog.this.xOffset += deltaXf;
                EditPictureSectionDialog.this.yOffset += deltaYf;
                viewport.scrollRectToVisible(new Rectangle(p.x, p.y, 1, 1));
                // Resetting the start point means each drag event adds only its own increment.
                dragStartLoc = p;
                transformationChanged(false);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dragStartLoc != null) {
                dragStartLoc = null;
                viewport.setCursor(null);
            }
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }
    }

    /** Handles mouse wheel */
    private final class ViewportMouseWheelListener implements MouseWheelListener {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Wheel-up gives a negative rotation and so a larger scale: -1 × 0.01 = +0.01.
            double scaleDelta = -e.getWheelRotation() * mouseWheelScaleVelocity;
            double newScale = incrScale(scaleX, scaleDelta);
            adjustScale(newScale, true);
        }
    }
    
    /** Scale value in whole percent steps */
    private double incrScale(double scale, double increment) {
        // Rounds the stepped scale to whole percent. If rounding returns the same value, for
        // example when scale*100 lands at 100.9999 and is truncated back to 1.00, it retries with
        // the opposite rounding so the scale still changes. A result of 0 is returned as is.
        double r = incrScaleIntern(scale, increment);
        // Workaround cross check: Sometimes running into loop with scale increments -> zoom value is the same. So force increment
        if (r > 0. && (Math.abs(r - scale) < 0.00001)) { 
            r = incrScaleIntern2(scale, increment);
        }
        return r;
    }
    
    private double incrScaleIntern(double scale, double increment) {
        scale += increment;
        // A scale that would reach 0 or below is clamped to 0.
        if (scale <= 0) { return 0; }
        if (increment > 0) {
            // Rounding toward the old value keeps the result between the old scale and
            // scale+increment: 1.234 + 0.01 = 1.244 becomes 1.24, and 1.234 - 0.01 = 1.224 becomes
            // 1.23.
            return ((int)(scale * 100)) / 100d;
        } else {
            return ((int)Math.ceil(scale * 100)) / 100d;
        }
    }

    private double incrScaleIntern2(double scale, double increment) {
        scale += increment;
        if (scale <= 0) { return 0; }
        // Rounds away from the old value, so a step that truncation had cancelled still moves by
        // one percent.
        if (increment > 0) {
            return ((int)Math.ceil(scale * 100)) / 100d;
        } else {
            return ((int)(scale * 100)) / 100d;
        }
    }
    
    /** Adjusts scale by center different between pictures of current and new sizes. */
    private void adjustScale(double newScale, boolean updateSpinner) {
        // Keeps the picture's center fixed when scaling. Half the size change is rotated by the
        // current rotation and added to the offsets. Example with a 200x100 picture going from
        // scale 1 to 0.5: at 0° the offsets shift by (50,25), at 90° by (-25,50). The shift is
        // rounded to whole units.
        if (newScale < 0) { newScale = 0; }
        double imgX = (pictureWidth * scaleX - pictureWidth * newScale) / 2;
        double imgY = (pictureHeight * scaleY - pictureHeight * newScale) / 2;
        double cos1 = Math.cos(Math.toRadians(rotation));
        double sin1 = Math.sin(Math.toRadians(rotation));
        int xAdjust = (int) Math.round(cos1 * imgX - sin1 * imgY);
        int yAdjust = (int) Math.round(sin1 * imgX + cos1 * imgY);
        scaleX = scaleY = newScale;
        xOffset += xAdjust;
        yOffset += yAdjust;
        transformationChanged(updateSpinner);
    }
    
    /** Fill picture within box. Keep aspect ratio. */
    public void fillBoxProportional() {
        Rectangle2D.Double boxBounds = this.targetBox.getBounds();
        // The larger ratio makes the picture cover the whole box, then it is centered and rotation
        // reset. Example: a 300x200 box and a 100x100 picture give scale 3 and offsets (0,-50).
        scaleX = scaleY = Math.max(boxBounds.width / pictureWidth, boxBounds.height / pictureHeight);
        rotation = 0;
        xOffset = (boxBounds.width  - pictureWidth  * scaleX) / 2;
        yOffset = (boxBounds.height - pictureHeight * scaleX) / 2;
        transformationChanged(true);
    }

    /** Fit image within box. Keep aspect ratio. */
    public void fitImageProportional() {
        Rectangle2D.Double boxBounds = this.targetBox.getBounds();
        // The smaller ratio fits the whole picture inside the box. With the same example this
        // gives scale 2 and offsets (50,0).
        scaleX = scaleY = Math.min(boxBounds.width / pictureWidth, boxBounds.height / pictureHeight);
        rotation = 0;
        xOffset = (boxBounds.width  - pictureWidth  * scaleX) / 2;
        yOffset = (boxBounds.height - pictureHeight * scaleX) / 2;
        transformationChanged(true);
    }

    /** Rotate by degrees around the picture center */
    public void rotateImage(int degrees) {
        // Computes the picture center relative to its origin before and after the rotation, then
        // shifts the offsets by the difference so the center stays in place. Example with
        // half-size (100,50) rotating from 0 to 90: the center moves from (100,50) to (-50,100),
        // so the offsets shift by (150,-50).
        double imgX = (pictureWidth * scaleX) / 2;
        double imgY = (pictureHeight * scaleY) / 2;
        double cos1 = Math.cos(Math.toRadians(rotation));
        double sin1 = Math.sin(Math.toRadians(rotation));
        double cx1 = cos1 * imgX - sin1 * imgY;
        double cy1 = sin1 * imgX + cos1 * imgY;
        
        rotation += degrees;
        // Adding 360 before the modulo maps a rotation down to -360 into 0..360, so -90 becomes
        // 270.
        rotation = (rotation + 360) % 360; // Make positive
        double cos2 = Math.cos(Math.toRadians(rotation));
        double sin2 = Math.sin(Math.toRadians(rotation));
        double cx2 = cos2 * imgX - sin2 * imgY;
        double cy2 = sin2 * imgX + cos2 * imgY;
        
        xOffset += (double) Math.round(cx1 - cx2);
        yOffset += (double) Math.round(cy1 - cy2);
        transformationChanged(false);
    }
}
