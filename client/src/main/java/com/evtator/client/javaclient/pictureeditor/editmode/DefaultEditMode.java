/*
 * Edit mode that changes nothing: it shows the picture's preview image at the window's preview
 * scale with a 10-pixel margin on each side. It offers no edit panel, palette key or operation and
 * always reports no change. It extends Observable only so getObservable can return it; nothing
 * here calls setChanged or notifyObservers.
 */
package com.evtator.client.javaclient.pictureeditor.editmode;

import com.evtator.client.javaclient.pictureeditor.EditMode;
import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.PreviewPanel;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.ScalableComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Observable;

import javax.swing.JComponent;

/**
 * Default EditMode without edit panel or edit operation; only shows the preview.
 */
public class DefaultEditMode extends Observable implements EditMode {

	private PictureEditorWindow window;

	public DefaultEditMode(PictureEditorWindow pictureEditorWindow) {
		super();
		this.window = pictureEditorWindow;
	}

	@Override
    public String getDescription() {
		// A missing window or session yields a null description instead of an exception.
		if (this.window == null) {
			return null;
		}
		if (this.window.getSession() == null) {
			return null;
		}
        return this.window.getSession().getLocalizedString("pictureeditor-editmode-none-descr", new Object[0]);
    }

	@Override
    public JComponent createPreviewComponent(PictureEditorWindow window) {
		return new PreviewPanel(new PreviewComponent());
	}

	@Override
    public JComponent createEditPanel(PictureEditorWindow window) {
		// Null tells the caller this mode has no edit panel.
		return null;
	}

	@Override
    public EditOperation getEditOperation() {
		// Null together with hasChange returning false means there is never anything to apply.
		return null;
	}

	@Override
	public String getEditPaletteKey() {
		return null;
	}

	@Override
	public boolean hasChange() {
		return false;
	}

	@Override
    public Observable getObservable() {
        return this;
    }


    /**
     * Component for the preview panel.
     */
    private class PreviewComponent extends JComponent implements ScalableComponent {

        private Image previewImage;
        private Dimension size;
        private Dimension scaledPreviewSize;

        public PreviewComponent() {
            // The image is read once; setScale must run here so scaledPreviewSize is set before
            // the first paint.
            this.previewImage = DefaultEditMode.this.window.getModel().getPicture().getPreviewImage();
            setScale(DefaultEditMode.this.window.getPreviewScale());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The 10-pixel offsets match the 20 added to each dimension in setScale, leaving an
            // equal margin on every side.
            int xx = 10;
            int yy = 10;

            g.drawImage(this.previewImage, xx, yy, this.scaledPreviewSize.width, this.scaledPreviewSize.height, null);
        }

	    @Override
	    public Dimension getPreferredSize() {
	    	// Preferred, minimum and maximum sizes are the same, so layouts keep the component at
	    	// exactly the scaled image plus margin.
	    	return this.size;
		}
	    @Override
	    public Dimension getMinimumSize() {
	    	return this.size;
		}

	    @Override
	    public Dimension getMaximumSize() {
	    	return this.size;
		}

		@Override
		public void setScale(float scale) {
    		// Example: a 400x300 preview at scale 1.5 is drawn at 600x450 inside a 620x470
    		// component.
    		int width = Math.round(this.previewImage.getWidth(null) * scale);
    		int height = Math.round(this.previewImage.getHeight(null) * scale);
	       	this.scaledPreviewSize = new Dimension(width, height);
	        this.size = new Dimension(width+20, height+20);
	        revalidate();
	        repaint();
		}
    }

}
