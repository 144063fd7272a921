/*
 * Holds one crop rectangle in full-resolution picture pixels and keeps two views in step with it:
 * a preview component with four corner handles in preview-image coordinates, and a panel of pixel
 * and millimetre text fields. The mode is itself the Observable, and every change goes through
 * setCropBounds, which notifies both views so they redraw from the shared cropX, cropY, cropWidth
 * and cropHeight fields. Handle drags come in through setPreviewCropBounds, which scales back to
 * pixels, while typed values are clamped to the picture in commitPx2. getEditOperation packs the
 * current rectangle into a CropEditOperation only when it differs from the whole picture.
 */
package com.evtator.client.javaclient.pictureeditor.editmode;

import com.evtator.client.javaclient.pictureeditor.EditMode;
import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.PreviewPanel;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.pictureeditor.CropEditOperation;
import com.evtator.client.support.pictureeditor.CropMouseListener;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.Handle;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorUtil;
import com.evtator.client.support.pictureeditor.PreviewComponentBasic;
import com.evtator.support.util.Units;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * EditMode implements cropping the picture
 */
public class CropEditMode extends Observable implements EditMode {

	/**
	 * Used only to log millimetre input that cannot be parsed.
	 */
	private static final Logger logger = Logger.getLogger(CropEditMode.class.getName());

	private PictureEditorWindow window;
	private Picture picture;
    /**
     * Crop rectangle in picture pixels; it starts as the whole picture, which is the state
     * hasChange reports as unchanged.
     */
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

	public CropEditMode(PictureEditorWindow window) {
		this.window = window;
		// The picture is read once here, so the default bounds and every later hasChange check use
		// this same object's dimensions.
		this.picture = window.getModel().getPicture();
		this.cropX = 0;
		this.cropY = 0;
		this.cropWidth = this.picture.getWidth();
		this.cropHeight = this.picture.getHeight();
	}

	@Override
    public String getDescription() {
        // The empty argument array passes no placeholder values to the localized text.
        return this.window.getSession().getLocalizedString("pictureeditor-editmode-crop-descr", new Object[0]);
    }

    @Override
    public JComponent createEditPanel(PictureEditorWindow window) {
        // Each call builds a new panel, which registers itself as an observer of this mode in its
        // constructor.
        return new EditPanel(window);
    }

    @Override
    public JComponent createPreviewComponent(PictureEditorWindow window) {
        PreviewPictureComponent previewComponent = new PreviewPictureComponent(window);
        return new PreviewPanel(previewComponent);
    }

    @Override
    public EditOperation getEditOperation() {
		// A rectangle covering the whole picture yields null, meaning there is no crop to apply.
		if (!hasChange()) {
			return null;
		}
		// The operation receives both the rounded preview-space rectangle and the exact pixel
		// bounds.
		Rectangle previewCropBounds = getPreviewCropBounds(this.picture, this.cropX, this.cropY, this.cropWidth, this.cropHeight);
        return new CropEditOperation(previewCropBounds, this.cropX, this.cropY, this.cropWidth, this.cropHeight);
    }

    @Override
	public String getEditPaletteKey() {
		return "pictureeditor-croppalette";
	}

	@Override
	public boolean hasChange() {
		// Only an origin of 0,0 with full width and height counts as no change; even a 1-pixel
		// trim reports a change.
		if (this.cropX==0 && this.cropY==0 && this.cropWidth==this.picture.getWidth() && this.cropHeight==this.picture.getHeight()) {
			return false;
		}
		return true;
	}

	@Override
    public Observable getObservable() {
        return this;
    }

    /**
	 * Returns the crop rectangle in preview coordinates. Attention the rectangle values may be rounded versions,
	 * thus will differ from the values set with setPreviewCropBounds().
	 */
	static private Rectangle getPreviewCropBounds(Picture picture, int cropX, int cropY, int cropWidth, int cropHeight) {
        // Scales are computed in float from preview size over picture size; without the cast,
        // integer division would give 0 for any preview smaller than the picture. Example: picture
        // 2000x1500, preview 400x300, scale 0.2; cropX 123 becomes 24.6, rounded to 25.
        Image previewImage = picture.getPreviewImage();
        float scaleX = ((float)previewImage.getWidth(null)) / picture.getWidth();
        float scaleY = ((float)previewImage.getHeight(null)) / picture.getHeight();
        int cropPreviewX = Math.round(cropX * scaleX);
        int cropPreviewY = Math.round(cropY * scaleY);
        int cropPreviewWidth = Math.round(cropWidth * scaleX);
        int cropPreviewHeight = Math.round(cropHeight * scaleY);
		return new Rectangle(cropPreviewX, cropPreviewY, cropPreviewWidth, cropPreviewHeight);
	}

	/**
	 * Single entry point for every change, from handle drags as well as text fields; observers are
	 * notified even when the values are the same as before.
	 */
	public void setCropBounds(int cropX, int cropY, int cropWidth, int cropHeight) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        // Observable only notifies after setChanged, so without it neither view would refresh.
        setChanged();
        notifyObservers();
	}

	public void setPreviewCropBounds(int previewCropX, int previewCropY, int previewCropWidth, int previewCropHeight) {
        Image previewImage = this.picture.getPreviewImage();
        float scaleX = ((float)previewImage.getWidth(null)) / this.picture.getWidth();
        float scaleY = ((float)previewImage.getHeight(null)) / this.picture.getHeight();
        // Inverse of getPreviewCropBounds, dividing by the scale. Example with scale 0.2: preview
        // x 25 becomes 125, not the 123 that produced it, so a round trip can shift bounds by a
        // few pixels.
        int cropX = Math.round(previewCropX / scaleX);
        int cropY = Math.round(previewCropY / scaleY);
        int cropWidth = Math.round(previewCropWidth / scaleX);
        int cropHeight = Math.round(previewCropHeight / scaleY);
		setCropBounds(cropX, cropY, cropWidth, cropHeight);
	}


    /**
     * Component for the preview panel.
     */
    private class PreviewPictureComponent extends PreviewComponentBasic {

		private Picture previewComponentPicture;

	    public PreviewPictureComponent(PictureEditorWindow window) {
            this.previewComponentPicture = window.getModel().getPicture();
            // previewImage and size are fields of PreviewComponentBasic; size starts as the
            // unscaled preview size before setScale is applied below.
            this.previewImage = this.previewComponentPicture.getPreviewImage();
            this.size = new Dimension(this.previewImage.getWidth(null), this.previewImage.getHeight(null));
            MARGIN = 10;

            // Initial handle positions come from the mode's current crop, so reopening the preview
            // shows the last rectangle.
            Rectangle previewCropBounds = CropEditMode.getPreviewCropBounds(previewComponentPicture, CropEditMode.this.cropX, CropEditMode.this.cropY,
            		CropEditMode.this.cropWidth, CropEditMode.this.cropHeight);

            int cropPreviewX = previewCropBounds.x;
            int cropPreviewY = previewCropBounds.y;
            int cropPreviewWidth = previewCropBounds.width;
            int cropPreviewHeight = previewCropBounds.height;
            // Of the two flags, the first is set only for the two right-hand handles and the
            // second only for the two bottom handles.
            this.topLeftHandle = new Handle(cropPreviewX, cropPreviewY,
                    false, false,
                    Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
            this.topRightHandle = new Handle(cropPreviewX+cropPreviewWidth, cropPreviewY,
                    true, false,
                    Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
            this.bottomLeftHandle = new Handle(cropPreviewX, cropPreviewY+cropPreviewHeight,
                    false, true,
                    Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
            this.bottomRightHandle = new Handle(cropPreviewX+cropPreviewWidth, cropPreviewY+cropPreviewHeight,
                    true, true,
                    Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

            // For each corner, the first array holds the two handles on the opposite left or right
            // side and the second the two on the opposite top or bottom side.
            this.topLeftHandle .setLimitHandles(new Handle[] {this.topRightHandle, this.bottomRightHandle},
                    new Handle[] {this.bottomLeftHandle, this.bottomRightHandle});
            this.topRightHandle.setLimitHandles(new Handle[] {this.topLeftHandle, this.bottomLeftHandle},
                    new Handle[] {this.bottomLeftHandle, this.bottomRightHandle});
            this.bottomLeftHandle.setLimitHandles(new Handle[] {this.topRightHandle, this.bottomRightHandle},
                    new Handle[] {this.topLeftHandle, this.topRightHandle});
            this.bottomRightHandle.setLimitHandles(new Handle[] {this.topLeftHandle, this.bottomLeftHandle},
                    new Handle[] {this.topLeftHandle, this.topRightHandle});

            // Each corner is paired with the handle sharing its x coordinate (first array) and the
            // one sharing its y coordinate (second array), which keeps the four corners a
            // rectangle.
            this.topLeftHandle .setFollowHandles(new Handle[] {this.bottomLeftHandle}, new Handle[] {this.topRightHandle});
            this.topRightHandle.setFollowHandles(new Handle[] {this.bottomRightHandle}, new Handle[] {this.topLeftHandle});
            this.bottomLeftHandle.setFollowHandles(new Handle[] {this.topLeftHandle}, new Handle[] {this.bottomRightHandle});
            this.bottomRightHandle.setFollowHandles(new Handle[] {this.topRightHandle}, new Handle[] {this.bottomLeftHandle});

            this.handles = new Handle[] {this.topLeftHandle, this.topRightHandle, this.bottomLeftHandle, this.bottomRightHandle};

            setScale(window.getPreviewScale());

            // One listener object serves both button and motion events and is given this component
            // to act on.
            CropMouseListener mouseListener = new CropMouseListener(this);
            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
            // Registering here makes update reposition the handles after any setCropBounds,
            // including changes typed into the text fields.
            CropEditMode.this.addObserver(this);
        }

	    public void setDataModel(int previewCropX, int previewCropY, int previewCropWidth, int previewCropHeight) {
	        // Converts through the outer mode; the resulting notification comes back into update,
	        // which snaps the handles to the rounded stored bounds.
	        CropEditMode.this.setPreviewCropBounds(previewCropX, previewCropY, previewCropWidth, previewCropHeight);
	    }
	    @Override
		public void update(Observable o, Object arg) {
			// Handle positions are recomputed from the pixel bounds rather than kept from the
			// drag, so they always show what the model holds after rounding.
			Rectangle r = CropEditMode.getPreviewCropBounds(this.previewComponentPicture, CropEditMode.this.cropX, CropEditMode.this.cropY,
					CropEditMode.this.cropWidth, CropEditMode.this.cropHeight);
			this.topLeftHandle.setPositionSingle(r.x, r.y);
			this.topRightHandle.setPositionSingle(r.x+r.width, r.y);
			this.bottomLeftHandle.setPositionSingle(r.x, r.y+r.height);
			this.bottomRightHandle.setPositionSingle(r.x+r.width, r.y+r.height);
			repaint();
		}
    }


    /**
     * Panel with text fields for the crop bounds in pixels and millimetres.
     */
    private class EditPanel extends TransparentPanel implements Observer {

        /**
         * The pixel row shows the integer crop values; the millimetre row shows the same values
         * converted for the picture.
         */
        private JTextField xPxTextField;
        private JTextField yPxTextField;
        private JTextField widthPxTextField;
        private JTextField heightPxTextField;
        private JTextField xMMTextField;
        private JTextField yMMTextField;
        private JTextField widthMMTextField;
        private JTextField heightMMTextField;

        public EditPanel(PictureEditorWindow window) {
            // The same column count is used for both rows so the fields line up.
            int textFieldPxColumns = 4;
            JLabel xPxLabel = createLabel("x:");
            JLabel yPxLabel = createLabel("y:");
            JLabel widthPxLabel = createLabel("w:");
            JLabel heightPxLabel = createLabel("h:");
            this.xPxTextField = new JTextField(textFieldPxColumns);
            this.yPxTextField = new JTextField(textFieldPxColumns);
            this.widthPxTextField = new JTextField(textFieldPxColumns);
            this.heightPxTextField = new JTextField(textFieldPxColumns);
            JLabel xMMLabel = createLabel("x:");
            JLabel yMMLabel = createLabel("y:");
            JLabel widthMMLabel = createLabel("w:");
            JLabel heightMMLabel = createLabel("h:");
            this.xMMTextField = new JTextField(textFieldPxColumns);
            this.yMMTextField = new JTextField(textFieldPxColumns);
            this.widthMMTextField = new JTextField(textFieldPxColumns);
            this.heightMMTextField = new JTextField(textFieldPxColumns);

            TransparentPanel panel1 = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
            panel1.add(xPxLabel);
            panel1.add(this.xPxTextField);
            panel1.add(yPxLabel);
            panel1.add(this.yPxTextField);
            panel1.add(widthPxLabel);
            panel1.add(this.widthPxTextField);
            panel1.add(heightPxLabel);
            panel1.add(this.heightPxTextField);
            panel1.add(createLabel("(px)"));

            TransparentPanel panel2 = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
            panel2.add(xMMLabel);
            panel2.add(this.xMMTextField);
            panel2.add(yMMLabel);
            panel2.add(this.yMMTextField);
            panel2.add(widthMMLabel);
            panel2.add(this.widthMMTextField);
            panel2.add(heightMMLabel);
            panel2.add(this.heightMMTextField);
            panel2.add(createLabel("(mm)"));

            // Stacks the pixel row above the millimetre row.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(panel1);
            add(panel2);
            // Initialize values
            update(null, null);
            // Registered after the initial fill, so later calls to setCropBounds keep all eight
            // fields current.
            CropEditMode.this.addObserver(this);

            // On the pixel row, losing focus commits the values; Enter commits them and, if they
            // parse, also asks the window to apply the edit.
            FocusListener focusListener = new TextFieldFocusListener1();
            this.xPxTextField.addFocusListener(focusListener);
            this.yPxTextField.addFocusListener(focusListener);
            this.widthPxTextField.addFocusListener(focusListener);
            this.heightPxTextField.addFocusListener(focusListener);

            ActionListener actionListener = new ActionListenerImpl1();
            this.xPxTextField.addActionListener(actionListener);
            this.yPxTextField.addActionListener(actionListener);
            this.widthPxTextField.addActionListener(actionListener);
            this.heightPxTextField.addActionListener(actionListener);

            // Separate listeners for the millimetre row, so leaving one of these fields parses the
            // millimetre values rather than the pixel values.
            focusListener = new TextFieldFocusListener2();
            this.xMMTextField.addFocusListener(focusListener);
            this.yMMTextField.addFocusListener(focusListener);
            this.widthMMTextField.addFocusListener(focusListener);
            this.heightMMTextField.addFocusListener(focusListener);

            actionListener = new ActionListenerImpl2();
            this.xMMTextField.addActionListener(actionListener);
            this.yMMTextField.addActionListener(actionListener);
            this.widthMMTextField.addActionListener(actionListener);
            this.heightMMTextField.addActionListener(actionListener);
        }

        private JLabel createLabel(String text) {
            return new JLabel(text);
        }

        @Override
		public void update(Observable o, Object arg) {
            // Arguments are ignored and the unqualified names read the outer mode's fields, which
            // lets callers pass nulls to redisplay the current model values.
            this.xPxTextField.setText("" + cropX);
            this.yPxTextField.setText("" + cropY);
            this.widthPxTextField.setText("" + cropWidth);
            this.heightPxTextField.setText("" + cropHeight);
            // Millimetre text is derived from the pixel values through PictureEditorUtil with this
            // picture.
            this.xMMTextField.setText(PictureEditorUtil.px2mmStr(CropEditMode.this.picture, cropX));
            this.yMMTextField.setText(PictureEditorUtil.px2mmStr(CropEditMode.this.picture, cropY));
            this.widthMMTextField.setText(PictureEditorUtil.px2mmStr(CropEditMode.this.picture, cropWidth));
            this.heightMMTextField.setText(PictureEditorUtil.px2mmStr(CropEditMode.this.picture, cropHeight));
        }

        /*
		 * Handle entered coordinates in pixel.
		 * Return true if values are valid (not necessarily within the limits), false if input is not parsable.
		 */
        private boolean commitPx() {
            try {
                // All four fields are parsed and committed together, even when only one was
                // edited; an empty or non-numeric field such as "12a" throws before anything is
                // applied.
                int xPx = Integer.parseInt(this.xPxTextField.getText());
                int yPx = Integer.parseInt(this.yPxTextField.getText());
                int widthPx = Integer.parseInt(this.widthPxTextField.getText());
                int heightPx = Integer.parseInt(this.heightPxTextField.getText());
                commitPx2(xPx, yPx, widthPx, heightPx);
                return true;
            } catch (NumberFormatException ex) {
                // On a parse failure the user hears a beep and all fields revert to the stored
                // bounds.
                getToolkit().beep();
                update(null, null);
                return false;
            }
        }

        /*
		 * Handle entered coordinates in pixel, ensure limits.
		 * Apply values.
		 */
		private void commitPx2(int xPx, int yPx, int widthPx, int heightPx) {
			// Ensure the newly entered values are within specified limits
			xPx = Math.max(xPx, 0);
			yPx = Math.max(yPx, 0);
			xPx = Math.min(picture.getWidth() - 1, xPx);
			yPx = Math.min(picture.getHeight() - 1, yPx);
			widthPx = Math.max(widthPx, 1);
			heightPx = Math.max(heightPx, 1);
			// The origin is clamped first, so the remaining space is always at least 1 and the
			// size ends between 1 and that space. Example on an 800x600 picture: x -5, y 590, w 0,
			// h 50 becomes x 0, y 590, w 1, h 10.
			widthPx = Math.min(picture.getWidth() - xPx, widthPx);
			heightPx = Math.min(picture.getHeight() - yPx, heightPx);
			// Apply new bounds
			setCropBounds(xPx, yPx, widthPx, heightPx);
		}

        /*
		 * Handle entered coordinates in mm.
		 * Return true if values are valid (not necessarily within the limits), false if input is not parsable.
		 */
        private boolean commitMM() {
            try {
                // Any unparsable field throws ParseException before conversion, leaving the model
                // untouched.
                float xMM = PictureEditorUtil.parseFloat(this.xMMTextField.getText());
                float yMM = PictureEditorUtil.parseFloat(this.yMMTextField.getText());
                float widthMM = PictureEditorUtil.parseFloat(this.widthMMTextField.getText());
                float heightMM = PictureEditorUtil.parseFloat(this.heightMMTextField.getText());
                // Each millimetre value is converted with the picture's resolution and then goes
                // through the same clamping as typed pixel values.
                int xPx = Units.mm2Pixel(xMM, 1, (float)picture.getDpi());
                int yPx = Units.mm2Pixel(yMM, 1, (float)picture.getDpi());
                int widthPx = Units.mm2Pixel(widthMM, 1, (float)picture.getDpi());
                int heightPx = Units.mm2Pixel(heightMM, 1, (float)picture.getDpi());
                commitPx2(xPx, yPx, widthPx, heightPx);
                return true;
            } catch (ParseException ex) {
            	// Unlike the pixel path, a failure here is also logged with the exception.
            	logger.log(Level.WARNING, "Cannot parse number", ex);
                getToolkit().beep();
                update(null, null);
                return false;
            }
        }


        /**
         *  Klasse zur Verarbeitung der FocusEvents des Pixelwert-TextFields.
         */
        private class TextFieldFocusListener1 implements FocusListener {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting the whole text on focus lets typing replace the value instead of
                // appending to it.
                if (e.getComponent() instanceof JTextField) {
                    ((JTextField)e.getComponent()).selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
            	// The result is ignored because a parse failure has already beeped and reverted
            	// the fields.
            	commitPx();
            }
        }


        /**
         *  Klasse zur Verarbeitung von Actions im Pixelwert-TextFeld.
         */
        private class ActionListenerImpl1 implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit is applied only when all four values parsed; clamped values still count
                // as valid.
                if (commitPx()) {
                	window.applyEditOperation();
                }
            }
        }


        /**
         *  Klasse zur Verarbeitung der FocusEvents des Millimeterwert-TextFields.
         */
        private class TextFieldFocusListener2 implements FocusListener {
            @Override
            public void focusGained(FocusEvent e) {
                // Same select-all behaviour as the pixel row.
                if (e.getComponent() instanceof JTextField) {
                    ((JTextField)e.getComponent()).selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
            	// The result is ignored because a parse failure has already beeped and reverted
            	// the fields.
            	commitMM();
            }
        }


        /**
         *  Klasse zur Verarbeitung von Actions im Millimeterwert-TextFeld.
         */
        private class ActionListenerImpl2 implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit is applied only when all four millimetre values parsed.
                if (commitMM()) {
                	window.applyEditOperation();
                }
            }
        }
    }
}
