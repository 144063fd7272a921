/*
 * Implements the picture editor's scale mode, which keeps a pending pixel width, pixel height and
 * dpi and turns them into a ScaleOperation when they differ from the picture. The mode is itself
 * the Observable: setParameters stores new values and notifies the registered observers, which are
 * the preview component and the edit panel. The edit panel turns user text in the chosen units
 * into pixels and dpi through the commit methods, and its update method turns the stored pixels
 * and dpi back into unit text. A lock flag on each text field and the lastEdited field stop the
 * text that update writes from being committed again, and stop update from overwriting the field
 * the user is typing in.
 */
package com.evtator.client.javaclient.pictureeditor.editmode;

import com.evtator.client.javaclient.pictureeditor.EditMode;
import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.PreviewPanel;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorUtil;
import com.evtator.client.support.pictureeditor.ScalableComponent;
import com.evtator.client.support.pictureeditor.ScaleOperation;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.support.util.Units;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Scale operation edit mode.
 */
public class ScaleEditMode extends Observable implements EditMode {

    /**
     * Size units
     */
    protected static enum SizeUnit {
        /**
         * Each constant carries the text shown in the size unit combo box; declaration order is
         * the combo order, so the index 0 chosen by EditPanel makes PROZ the default unit.
         */
        PROZ("%"),
        PX("px"),
        MM("mm"),
        CM("cm"),
        INCH("inch");
        /**
         * The display text is both the combo item and the lookup key for valueOfString.
         */
        private String value;

        private SizeUnit(String anInValue) {
            value = anInValue;
        }

        /**
         * Linear search by display text; returns null when no constant matches, which the unit
         * switches downstream do not handle.
         */
        public static SizeUnit valueOfString(String anInValue) {
            for (SizeUnit aUnit : values()) {
                if ( aUnit.value.equals(anInValue) ) {
                    return aUnit;
                }
            }
            return null;
        }

        /**
         * Builds the combo items in declaration order, so the combo index matches ordinal().
         */
        public static String[] getStringValues() {
            String[] theValues = new String[values().length];
            for (int i = 0; i < values().length; i++) {
                theValues[i] = values()[i].value;
            }
            return theValues;
        }
    }

    /**
     * Resolution units
     */
    protected static enum ResolutionUnit {
        /**
         * PX_INCH comes first and is therefore the resolution unit selected by default in
         * EditPanel.
         */
        PX_INCH("px/inch"),
        PX_CM("px/cm");
        private String value;

        private ResolutionUnit(String anInValue) {
            value = anInValue;
        }

        /**
         * Same null-on-miss lookup as SizeUnit.valueOfString.
         */
        public static ResolutionUnit valueOfString(String anInValue) {
            for (ResolutionUnit aUnit : values()) {
                if ( aUnit.value.equals(anInValue) ) {
                    return aUnit;
                }
            }
            return null;
        }

        public static String[] getStringValues() {
            String[] theValues = new String[values().length];
            for (int i = 0; i < values().length; i++) {
                theValues[i] = values()[i].value;
            }
            return theValues;
        }
    }

    /**
     * Window given at construction; its session supplies localized strings and its model supplies
     * the picture.
     */
    private PictureEditorWindow window;

    /**
     * Picture read once at construction; hasChange and every percentage and proportion calculation
     * compare against its width, height and dpi.
     */
    private Picture picture;

    // edit state
    private float widthPx;
    private float heightPx;

    /**
     * Together with widthPx and heightPx, this is the pending target in pixels and dots per inch,
     * not what the picture currently holds.
     */
    private float dpi;

    /**
     * Creates the ScaleEditMode
     * @param aWindow
     */
    public ScaleEditMode(PictureEditorWindow aWindow) {
        super();
        window = aWindow;
        picture = window.getModel().getPicture();

        // Starts with the picture's own values, so hasChange is false until the user edits
        // something.
        resetChanges();
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#getDescription()
     */
    public String getDescription() {
        // Looks up the mode description in the window session's localized strings.
        return window.getSession().getLocalizedString("pictureeditor-editmode-scale-descr");
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#createEditPanel(com.evtator.client.javaclient.pictureeditor.PictureEditorWindow)
     */
    public JComponent createEditPanel(PictureEditorWindow aWindow) {
        return new EditPanel(aWindow);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#createPreviewComponent(com.evtator.client.javaclient.pictureeditor.PictureEditorWindow)
     */
    public JComponent createPreviewComponent(PictureEditorWindow aWindow) {
        PreviewComponent aPreviewComponent = new PreviewComponent(aWindow);
        // The preview component is wrapped in a PreviewPanel before being returned to the window.
        return new PreviewPanel(aPreviewComponent);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#getEditOperation()
     */
    public EditOperation getEditOperation() {
        // With no pending change there is no operation, so the caller receives null rather than an
        // identity scale.
        if (!this.hasChange()) {
            return null;
        }
        return new ScaleOperation(widthPx, heightPx, dpi);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#getEditPaletteKey()
     */
    public String getEditPaletteKey() {
        return "pictureeditor-scalepalette";
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#hasChange()
     */
    public boolean hasChange() {
        // Exact float comparison: any difference in width, height or dpi counts as a change,
        // including fractional pixel sizes from unit conversion.
        if (widthPx == picture.getWidth() && heightPx == picture.getHeight() && dpi == picture.getDpi()) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.pictureeditor.EditMode#getObservable()
     */
    public Observable getObservable() {
        return this;
    }

    public void setParameters(float aWidthPx, float aHeightPx, float aDpi) {
        // Returning early when nothing differs means observers run only on real changes, so a
        // commit that reproduces the current values causes no refresh.
        if (aDpi == dpi && aWidthPx == widthPx && aHeightPx == heightPx) {
            return;
        } else {
            widthPx = aWidthPx;
            heightPx = aHeightPx;
            dpi = aDpi;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Sets the resolution without notifying observers.
     */
    public void setResolution(float aDpi) {
        // Lets commitResolution switch dpi before converting unit text to pixels, so those
        // conversions use the new resolution.
        dpi = aDpi;
    }

    /**
     * Restores the picture's values but does not notify observers, so open panels keep showing the
     * old text until something else calls update.
     */
    public void resetChanges() {
        dpi = (float) picture.getDpi();
        widthPx = picture.getWidth();
        heightPx = picture.getHeight();
    }

    /**
     * Preview for the ScaleEditMode.
     */
    private class PreviewComponent extends JComponent implements Observer, ScalableComponent {

        private Picture previewComponentPicture;
        /**
         * Scaled-down image of the picture that is drawn in place of the full picture.
         */
        private Image previewImage;
        /**
         * Native pixel size of the preview image, used as the base for the component size.
         */
        private Dimension size;
        /**
         * Zoom factor supplied by the window through setScale.
         */
        private float previewScale;
        /**
         * Cached size returned as preferred, minimum and maximum size; it is recomputed on every
         * model change and every scale change.
         */
        private Dimension componentSize;

        /**
         * @param aWindow
         */
        public PreviewComponent(PictureEditorWindow aWindow) {
            super();
            previewComponentPicture = aWindow.getModel().getPicture();
            previewImage = previewComponentPicture.getPreviewImage();
            // Passing null as the image observer means the preview image must already be fully
            // loaded for these sizes to be valid.
            size = new Dimension(previewImage.getWidth(null), previewImage.getHeight(null));
            // setScale also computes componentSize, so the size getters have a value before the
            // first layout.
            setScale(aWindow.getPreviewScale());
            // Registers on the enclosing mode so every setParameters change resizes and repaints
            // the preview.
            addObserver(this);
        }

        private void updateComponentSize() {
            // The preview grows or shrinks by the same ratio as the pending pixel size against the
            // picture's real size.
            double widthScaleFactor = widthPx / picture.getWidth();
            double heightScaleFactor = heightPx / picture.getHeight();
            // Adds a 10 pixel margin on each side; for example, a 100 pixel wide preview, widthPx
            // twice the picture width and scale 0.5 give ceil(2 × 0.5 × 100) + 20 = 120.
            int width = (int) Math.ceil(widthScaleFactor * previewScale * size.width) + 20;
            int height = (int) Math.ceil(heightScaleFactor * previewScale * size.height) + 20;
            componentSize = new Dimension(width, height);
        }

        protected void paintComponent(Graphics g) {
            paintPreview(g);
        }

        private void paintPreview(Graphics g) {
            int previewImageWidth = previewImage.getWidth(null);
            int previewImageHeight = previewImage.getHeight(null);
            // Draws at offset 10,10, the left and top half of the 20 pixel margin added in
            // updateComponentSize.
            int dx1 = 10;
            int dy1 = 10;
            float widthScaleFactor = widthPx / picture.getWidth();
            float heightScaleFactor = heightPx / picture.getHeight();
            // Destination width is the preview width times the pending scale ratio and zoom,
            // rounded, so the whole preview image is stretched into it.
            int dx2 = dx1 + Math.round(previewImageWidth * widthScaleFactor * previewScale);
            int dy2 = dy1 + Math.round(previewImageHeight * heightScaleFactor * previewScale);
            int sx1 = 0;
            int sy1 = 0;
            int sx2 = previewImageWidth;
            int sy2 = previewImageHeight;
            // The source rectangle is always the full preview image; only the destination changes
            // with the edit.
            g.drawImage(previewImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);

        }

        /* (non-Javadoc)
         * @see java.awt.Component#getPreferredSize()
         */
        public Dimension getPreferredSize() {
            // The same fixed size for preferred, minimum and maximum stops the layout from
            // stretching the preview.
            return componentSize;
        }

        /* (non-Javadoc)
         * @see java.awt.Component#getMinimumSize()
         */
        public Dimension getMinimumSize() {
            return componentSize;
        }

        /* (non-Javadoc)
         * @see java.awt.Component#getMaximumSize()
         */
        public Dimension getMaximumSize() {
            return componentSize;
        }

        /* (non-Javadoc)
         * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
         */
        public void update(Observable aObservable, Object aArgument) {
            // Recomputes the size first so that revalidate lays out the new size before the
            // repaint.
            updateComponentSize();
            revalidate();
            repaint();
        }

        /* (non-Javadoc)
         * @see com.evtator.client.support.pictureeditor.ScalableComponent#setScale(float)
         */
        public void setScale(float aScale) {
            // Stores the zoom, then resizes and repaints exactly as a model change does.
            previewScale = aScale;
            updateComponentSize();
            revalidate();
            repaint();
        }
    }

    /**
     * Edit panel for the scale edit mode.
     */
    private class EditPanel extends TransparentPanel implements Observer {

        private FloatValueTextField widthTextField;
        private FloatValueTextField heightTextField;
        private FloatValueTextField resolutionTextField;
        private JComboBox sizeUnitComboBox;
        private JComboBox resolutionUnitComboBox;
        private JCheckBox resamplePictureCheckBox;
        private JCheckBox keepProportionsCheckBox;

        /**
         * Field the user most recently typed into; update skips it so partly typed text is not
         * replaced, and losing focus clears it.
         */
        private FloatValueTextField lastEdited = null;

        /**
         * Creates the EditPanel
         * @param aWindow
         */
        public EditPanel(PictureEditorWindow aWindow) {
            super();

            ApplicationSession appSession = aWindow.getSession();

            widthTextField = createTextField();
            heightTextField = createTextField();
            resolutionTextField = createTextField();
            // Combo items are the enums' display texts, so getSelectedItem can be mapped back with
            // valueOfString.
            sizeUnitComboBox = new javax.swing.JComboBox(SizeUnit.getStringValues());
            resolutionUnitComboBox = new javax.swing.JComboBox(ResolutionUnit.getStringValues());
            resamplePictureCheckBox = new JCheckBox();
            resamplePictureCheckBox.setText(appSession.getLocalizedString("pictureeditor-editmode-scale-recompute-picture"));

            keepProportionsCheckBox = new JCheckBox();
            keepProportionsCheckBox.setText(appSession.getLocalizedString("pictureeditor-editmode-scale-keep-proportion"));

            JPanel panel = new TransparentPanel();
            panel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0;
            c.anchor = GridBagConstraints.EAST;
            panel.add(createLabel(appSession.getLocalizedString("width") + ": "), c);
            c.gridy = 1;
            panel.add(createLabel(appSession.getLocalizedString("height") + ": "), c);
            c.gridy = 2;
            panel.add(createLabel(appSession.getLocalizedString("pictureeditor-editmode-scale-resolution") + " "), c);
            c.gridx = 1; c.gridy = 0; c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            panel.add(widthTextField, c);
            c.gridy = 1;
            panel.add(heightTextField, c);
            c.gridy = 2;
            panel.add(resolutionTextField, c);
            c.gridy = 3;

            c.fill = GridBagConstraints.BOTH;
            JPanel tmpPanel = new JPanel();
            tmpPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            tmpPanel.add(keepProportionsCheckBox);
            panel.add(tmpPanel, c);

            c.gridy = 4;
            tmpPanel = new JPanel();
            tmpPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            tmpPanel.add(resamplePictureCheckBox);
            // Gives the resample row the combo box's preferred size, so the row keeps its height
            // when update hides the check box.
            tmpPanel.setPreferredSize(resolutionUnitComboBox.getPreferredSize());
            panel.add(tmpPanel, c);

            // The lock panel spans all five rows; LockImagePanel divides its height by five to
            // find the width and height rows.
            c.gridx = 2; c.gridy = 0; c.weightx = 0.0; c.gridheight = 5; c.fill = GridBagConstraints.BOTH;
            final JPanel lockImagePanel = new LockImagePanel();
            // Fixed width of 40 with height left to the grid; the bracket and icon are drawn
            // inside this column.
            lockImagePanel.setPreferredSize(new Dimension(40, 0));
            panel.add(lockImagePanel, c);

            c.gridx = 3; c.gridy = 0; c.weightx = 0.0; c.gridheight = 2; c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(sizeUnitComboBox, c);

            c.gridx = 3; c.gridy = 2; c.weightx = 0.0; c.gridheight = 1;
            panel.add(resolutionUnitComboBox, c);

            add(panel, BorderLayout.PAGE_START);

            // Every change of the check box state refreshes the lock panel so the bracket appears
            // or disappears with it.
            keepProportionsCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    lockImagePanel.updateUI();
                }

            });
            // Checked before the action listener is added, so the initial selection does not run
            // commitWidth.
            keepProportionsCheckBox.setSelected(true);

            sizeUnitComboBox.setSelectedIndex(0);
            resolutionUnitComboBox.setSelectedIndex(0);

            // Fills the fields from the current state before any document listener exists, so this
            // first fill commits nothing.
            update(null, null);

            // From here on each setParameters call rewrites the text fields in the selected units.
            addObserver(this);

            // Each field commits on every insert or remove; the matching focus listener restores
            // the field's text if it cannot be parsed when focus leaves.
            resolutionTextField.getDocument().addDocumentListener(new DocumentListenerResolution(resolutionTextField, this));
            resolutionTextField.addFocusListener(new DefaultFocusListener(resolutionTextField));
            widthTextField.getDocument().addDocumentListener(new DocumentListenerWidth(widthTextField, this));
            widthTextField.addFocusListener(new DefaultFocusListener(widthTextField));
            heightTextField.getDocument().addDocumentListener(new DocumentListenerHeight(heightTextField, this));
            heightTextField.addFocusListener(new DefaultFocusListener(heightTextField));

            // Toggling the check box recommits the width; when it is checked this forces the
            // height back to the picture's aspect ratio.
            keepProportionsCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    commitWidth();
                }
            });

            // Changing a unit only redisplays the stored pixel and dpi values in the new unit; the
            // model is not changed.
            sizeUnitComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        update(null, null);
                    }
                }
            });

            resolutionUnitComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        update(null, null);
                    }
                }
            });
        }

        /**
         * Convert pixels to units.
         * @param valuePx
         * @param valueOriginalPx
         * @param unit
         * @return unit value
         */
        private float convertPxToUnit(float valuePx, float valueOriginalPx, SizeUnit unit) {
            // PROZ is relative to the picture's own size; for example, 300 pixels against an
            // original 200 gives 150.
            float value = 0;
            switch(unit) {
                case PROZ:
                    value = valuePx / valueOriginalPx * 100.0f;
                    break;
                case PX:
                    value = valuePx;
                    break;
                case MM:
                    // The physical units depend on the pending dpi, so the same pixel count shows
                    // a different length after the resolution changes.
                    value = Units.pixel2mm(valuePx, 1, dpi);
                    break;
                case CM:
                    value = Units.pixel2mm(valuePx, 1, dpi) / 10.0f;
                    break;
                case INCH:
                    value = Units.mm2Inch(Units.pixel2mm(valuePx, 1, dpi));
                    break;
            }
            return value;
        }

        /**
         * Convert units to pixels.
         * @param value
         * @param valueOriginalPx
         * @param unit
         * @return pixel value
         */
        private float convertUnitToPx(float value, float valueOriginalPx, SizeUnit unit) {
            float valuePx = 0;
            switch(unit) {
                case PROZ:
                    // Inverse of the PROZ case above: 150 percent of an original 200 pixels gives
                    // 300 pixels.
                    valuePx = valueOriginalPx * value / 100.0f;
                    break;
                case PX:
                    valuePx = value;
                    break;
                case MM:
                    valuePx = Units.mm2PixelF(value, 1, dpi);
                    break;
                case CM:
                    valuePx = Units.mm2PixelF(value * 10.0f, 1, dpi);
                    break;
                case INCH:
                    // Dividing inches by Units.mm2Inch(1.0f) turns them into millimetres, which
                    // are then converted to pixels at the current dpi.
                    valuePx = Units.mm2PixelF(value / Units.mm2Inch(1.0f), 1, dpi);
                    break;
            }
            return valuePx;
        }

        /**
         * Convert dpi value to unit
         * @param valueDpi dpi value
         * @param unit resolution unit
         * @return unit resolution value
         */
        private float convertDpiToUnit(float valueDpi, ResolutionUnit unit) {
            float value = 0;
            switch(unit) {
                case PX_CM:
                    // Multiplies by Units.mm2Inch(1) times ten to scale a per-inch value to a
                    // per-centimetre value; convertUnitToDpi divides by the same factor.
                    value = valueDpi * Units.mm2Inch(1) * 10.0f;
                    break;
                case PX_INCH:
                    value = valueDpi;
                    break;
            }
            return value;
        }

        /**
         * Convert unit resolution value to dpi value.
         * @param value unit resolution value
         * @param unit resolution unit
         * @return dpi value
         */
        private float convertUnitToDpi(float value, ResolutionUnit unit) {
            float valueDpi = 0;
            switch(unit) {
                case PX_CM:
                    valueDpi = value / (Units.mm2Inch(1) * 10.0f);
                    break;
                case PX_INCH:
                    valueDpi = value;
                    break;
            }
            return valueDpi;
        }

        /**
         * @param text
         * @return JLabel
         */
        private JLabel createLabel(String text) {
            return new JLabel(text);
        }

        /**
         * @return FloatValueTextField
         */
        private FloatValueTextField createTextField() {
            return new FloatValueTextField();
        }

        public void update(Observable aObservable, Object aArgument) {
            // Reads both units from the combo boxes on each call, so it serves as the model
            // observer and as the handler for a unit change.
            String tmpString = (String)sizeUnitComboBox.getSelectedItem();
            SizeUnit sizeUnit = SizeUnit.valueOfString(tmpString);
            tmpString = (String)resolutionUnitComboBox.getSelectedItem();
            ResolutionUnit resolutionUnit = ResolutionUnit.valueOfString(tmpString);

            String widthString;
            String heightString;
            // Pixel sizes are shown rounded to whole numbers; all other units are formatted with
            // two decimals.
            if (sizeUnit == SizeUnit.PX) {
                widthString = Integer.toString(Math.round(convertPxToUnit(widthPx, picture.getWidth(), sizeUnit)));
                heightString = Integer.toString(Math.round(convertPxToUnit(heightPx, picture.getHeight(), sizeUnit)));
            } else {
                widthString = PictureEditorUtil.formatFloat(convertPxToUnit(widthPx, picture.getWidth(), sizeUnit),2);
                heightString = PictureEditorUtil.formatFloat(convertPxToUnit(heightPx, picture.getHeight(), sizeUnit),2);
            }

            // Resolution is always displayed as a rounded whole number, whichever unit is chosen.
            String resolution = Integer.toString(Math.round(convertDpiToUnit(dpi, resolutionUnit)));

            // The lock inside setTextWithoutEvents keeps these writes from being committed back to
            // the model, and the field in lastEdited is left as typed.
            resolutionTextField.setTextWithoutEvents(resolution, lastEdited);
            widthTextField.setTextWithoutEvents(widthString, lastEdited);
            heightTextField.setTextWithoutEvents(heightString, lastEdited);

            // The resample option is shown only for physical units; with PROZ or PX a dpi change
            // has no effect on the displayed size text.
            boolean canResamplePicture = (sizeUnit == SizeUnit.CM || sizeUnit == SizeUnit.MM || sizeUnit == SizeUnit.INCH);

            resamplePictureCheckBox.setVisible(canResamplePicture);
        }

        private boolean commitResolution() {
            try {
                // Parsing with two decimals matches the format used by update; a parse failure
                // falls to the beep below and leaves the model unchanged.
                float dpiValue = PictureEditorUtil.parseFloat(resolutionTextField.getText(), 2);
                dpiValue = Math.round(convertUnitToDpi(dpiValue, ResolutionUnit.valueOfString((String)resolutionUnitComboBox.getSelectedItem())));
                // Rounds to a whole dpi and keeps it at least 1, so the unit conversions never
                // divide by or multiply with zero dpi.
                dpiValue = Math.max(1.0f, dpiValue);
                // With resampling, the width and height text keeps its physical meaning and is
                // converted back to pixels at the new dpi, so the pixel size changes.
                if (resamplePictureCheckBox.isSelected()) {
                    // Since dpi already holds the new value here, the setParameters call below
                    // notifies observers only if the recomputed width or height differ.
                    setResolution(dpiValue);
                    float width = PictureEditorUtil.parseFloat(widthTextField.getText(), 2);
                    SizeUnit unit = SizeUnit.valueOfString((String)sizeUnitComboBox.getSelectedItem());
                    float newWidth = convertUnitToPx(width, picture.getWidth(), unit);
                    float height = PictureEditorUtil.parseFloat(heightTextField.getText(), 2);
                    float newHeight = convertUnitToPx(height, picture.getHeight(), unit);
                    setParameters(newWidth, newHeight, dpiValue);
                } else {
                    // Without resampling the pixel size is kept and only dpi changes; the physical
                    // sizes shown then change through update.
                    setParameters(widthPx, heightPx, dpiValue);
                }
                return true;
            } catch (ParseException ex) {
                // Invalid input only beeps; the field keeps its text until focus is lost and the
                // focus listener restores it.
                this.getToolkit().beep();
                return false;
            }
        }

        private boolean commitWidth() {
            try {
                float width = PictureEditorUtil.parseFloat(widthTextField.getText(), 2);
                SizeUnit unit = SizeUnit.valueOfString((String)sizeUnitComboBox.getSelectedItem());
                float newWidthPx = convertUnitToPx(width, picture.getWidth(), unit);
                // Widths below one pixel, including zero and negative input, are clamped to 1.
                newWidthPx = Math.max(1.0f, newWidthPx);

                float newHeightPx = heightPx;
                if (keepProportionsCheckBox.isSelected()) {
                    // The ratio comes from the original picture, not the pending size; a 400 by
                    // 300 picture and a new width of 200 px give a height of 150.
                    float ratio = (float)picture.getWidth() / (float)picture.getHeight();
                    newHeightPx = Math.max(newWidthPx / ratio, 1.0f);
                }

                // dpi is passed unchanged, so a width edit never alters the resolution.
                setParameters(newWidthPx, newHeightPx, dpi);
                return true;
            } catch (ParseException ex) {
                this.getToolkit().beep();
                return false;
            }
        }

        private boolean commitHeight() {
            try {
                float height = PictureEditorUtil.parseFloat(heightTextField.getText(), 2);
                SizeUnit unit = SizeUnit.valueOfString((String)sizeUnitComboBox.getSelectedItem());
                float newHeightPx = convertUnitToPx(height, picture.getHeight(), unit);
                newHeightPx = Math.max(1.0f, newHeightPx);

                float newWidthPx = widthPx;
                if (keepProportionsCheckBox.isSelected()) {
                    float ratio = (float)picture.getWidth() / (float)picture.getHeight();
                    // Mirror of commitWidth: a 400 by 300 picture and a new height of 150 px give
                    // a width of 200, also clamped to at least 1.
                    newWidthPx = Math.max(newHeightPx * ratio, 1.0f);
                }

                setParameters(newWidthPx, newHeightPx, dpi);
                return true;
            } catch (ParseException ex) {
                this.getToolkit().beep();
                return false;
            }
        }

        /**
         * Commit hook for the resolution field; super.doCommit marks the field as lastEdited
         * before the values are committed.
         */
        private class DocumentListenerResolution extends DefaultDocumentListener {
            public DocumentListenerResolution(FloatValueTextField textField, EditPanel panel) {
                super(textField, panel);
            }

            /**
             * Marking the field first makes the update triggered by the commit leave this field's
             * text alone.
             */
            public void doCommit() {
                super.doCommit();
                commitResolution();
            }
        }

        private class DocumentListenerWidth extends DefaultDocumentListener {
            public DocumentListenerWidth(FloatValueTextField textField, EditPanel panel) {
                super(textField, panel);
            }

            protected void doCommit() {
                super.doCommit();
                commitWidth();
            }
        }

        private class DocumentListenerHeight extends DefaultDocumentListener {
            public DocumentListenerHeight(FloatValueTextField textField, EditPanel panel) {
                super(textField, panel);
            }

            protected void doCommit() {
                super.doCommit();
                commitHeight();
            }
        }

        /**
         * FocusListener that resets the text field to the current parameter value
         * if input is not valid.
         */
        private class DefaultFocusListener implements FocusListener {

            /**
             * The field this listener checks when focus leaves.
             */
            FloatValueTextField textField;

            public DefaultFocusListener(FloatValueTextField textField) {
                this.textField = textField;
            }

            public void focusGained(FocusEvent e) {
            }

            /**
             * Clearing lastEdited lets the next update rewrite the field just left, for example
             * reformatting "10" as "10.00".
             */
            public void focusLost(FocusEvent e) {
                lastEdited = null;
                try {
                    PictureEditorUtil.parseFloat(textField.getText(), 2);
                } catch (ParseException ex) {
                    // Only unparsable text forces a refresh here; valid text was already committed
                    // as it was typed.
                    EditPanel.this.update(null, null);
                }
            }
        }

        private class LockImagePanel extends JPanel {

            private Icon icon;

            public LockImagePanel() {
                Map<String,IconSet> aIconMap;
                // Dark look and feels use the bright icon set so the lock icon stays visible.
                if (Colors.isDarkLookAndFeel()) {
                    aIconMap = ApplicationSession.getSession().getBrightIconMap();
                } else {
                    aIconMap = ApplicationSession.getSession().getIconMap();
                }
                // The icon may be null; paintComponent then draws nothing beyond the standard
                // background.
                icon = AbstractUIApplication.getIcon(aIconMap, "locked");
            }

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The null check covers painting before the check box field has been assigned.
                if (keepProportionsCheckBox == null || !keepProportionsCheckBox.isSelected()) {
                    return;
                }
                if (icon == null) {
                    return;
                }

                // Divides the height into the five grid rows; with a height of 100, lineHeight is
                // 20, y1 is 7 and y2 is 33.
                int lineHeight = getHeight() / 5;
                int offset = 3;
                int width = 5;

                int x1 = 0;
                int y1 = lineHeight / 2 - offset;
                int x2 = x1;
                int y2 = lineHeight + lineHeight / 2 + offset;

                // Draws a bracket open to the left from just above the width row to just below the
                // height row.
                g.drawLine(x1 + offset, y1, x1 + offset + width, y1);
                g.drawLine(x1 + offset + width, y1, x2 + offset + width, y2);
                g.drawLine(x2 + offset + width, y2, x2 + offset, y2);

                // The icon sits right of the bracket, centred vertically between its two ends.
                icon.paintIcon(this, g, x1 + offset * 2 + width, (y1 + y2) / 2 - icon.getIconHeight() / 2);
            }

        }
    }

    /**
     * DocumentListener that commits text field value to picture model if
     * text field contains a valid input.
     */
    private class DefaultDocumentListener implements DocumentListener {

        /**
         * Field whose edits this listener commits.
         */
        private FloatValueTextField textField;
        /**
         * Panel whose lastEdited field doCommit updates.
         */
        private EditPanel panel;

        public DefaultDocumentListener(FloatValueTextField textField, EditPanel panel) {
            this.textField = textField;
            this.panel = panel;
        }

        /**
         * Attribute changes do not change the text, so there is nothing to commit.
         */
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * Every keystroke commits immediately unless the text came from setTextWithoutEvents.
         */
        public void insertUpdate(DocumentEvent e) {
            if (textField.locked) {
                return;
            }
            doCommit();
        }

        /**
         * A replacement through setText fires a remove and then an insert, so both handlers need
         * the same lock check.
         */
        public void removeUpdate(DocumentEvent e) {
            if (textField.locked) {
                return;
            }
            doCommit();
        }

        /**
         * allow overriding in concrete implementations
         */
        protected void doCommit() {
            // Base commit only records which field the user edits; subclasses then call the
            // matching commit method.
            panel.lastEdited = textField;
        }
    }

    private class FloatValueTextField extends JTextField {

        /**
         * True only while setTextWithoutEvents writes text, during which the document listeners
         * ignore events.
         */
        private boolean locked = false;

        public void setTextWithoutEvents(String t, FloatValueTextField lastEdited) {
            // The flag works because the text field fires its document events synchronously inside
            // setText, before the flag is cleared.
            locked = true;
            // Skips the field being typed in and text that is already equal, so the user's input
            // and caret are not disturbed needlessly.
            if (lastEdited != this && !getText().equals(t)) {
                setText(t);
            }
            locked = false;
        }
    }
}
