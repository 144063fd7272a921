/*
 * Paints a title bar: a background filled with a Paint or stretched from an Image, with the text
 * drawn at a fixed left inset over a one-pixel black shadow, in light gray when deactivated. Every
 * change to text, font or background goes through refresh, which measures a throwaway JLabel and
 * stores the result in the preferred size the layout reads. Background images come from the
 * application's icon set; without an activated one the label uses dark gray and gray fills and a
 * text-based height. A non-positive preferred height always means the measured text height is
 * used.
 */
package com.evtator.client.uisupport.swing;

import com.evtator.client.uisupport.application.AbstractUIApplication;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class TitleLabel extends JComponent {
    
	private static final Color  FOREGROUND_DEACTIVATED = new Color(0xdc, 0xdc, 0xdc);  // light gray
	
	private static final int    X_OFFSET = 8; 

	private static final Font   DEFAULT_FONT = new JLabel().getFont().deriveFont(Font.BOLD);
	
	private Image			defaultBackgroundImageActivated;
	private Image			defaultBackgroundImageDeactivated;
	private String		    text;

	private Paint			backgroundPaintActivated; 
	private Paint			backgroundPaintDeactivated; 
	private Image			backgroundImageActivated; 
	private Image			backgroundImageDeactivated; 
	private int             prefHeight; 
	/**
	 * A single instance returned by getPreferredSize and changed in place by refresh.
	 */
	private Dimension       prefSize = new Dimension(); // is updated when font and/or text changes
    private int             fontHeight;

    private boolean         activated = true;

	public TitleLabel(String text) {
		this.text = text;
		// The image's own height sets the bar height; Image.getHeight returns -1 while that height
		// is still unknown, which refresh treats like no fixed height. A missing deactivated image
		// reuses the activated one.
		defaultBackgroundImageActivated = AbstractUIApplication.getInstance().getIconImage("title-background");
		defaultBackgroundImageDeactivated = AbstractUIApplication.getInstance().getIconImage("title-background-disabled");
		if (defaultBackgroundImageActivated != null) {
			prefHeight = defaultBackgroundImageActivated.getHeight(null);
			backgroundImageActivated = defaultBackgroundImageActivated;
			if (defaultBackgroundImageDeactivated != null) {
				backgroundImageDeactivated = defaultBackgroundImageDeactivated;
			} else {
				// if disabled-background image is not available use enabled-background image
				backgroundImageDeactivated = defaultBackgroundImageActivated; 
			}
		} else {
			prefHeight = -1;
			backgroundPaintActivated = Color.DARK_GRAY;
			backgroundPaintDeactivated = Color.GRAY;
		}
		setOpaque(true);
		setForeground(Color.WHITE);
		setFont(DEFAULT_FONT);
		refresh();
	}
	
	public void setTitle(String title) {
	    // Skipping an unchanged title, null included, avoids a needless relayout and repaint.
	    if (isEqual(title, text)) {
	        return;
	    }
		text = title;
		refresh();
		revalidate();
		repaint();
	}
	
	public String getTitle() {
		return text;
	}
	
	/**
	 * Set background image 
	 * If <code>activatedImage</code> and <code>deactivatedImage</code> are both null default colors are used.
	 */
	public void setBackgroundImage(Image activatedImage, Image deactivatedImage) {
	    if (activatedImage == null && deactivatedImage == null) {
	        prefHeight = -1;
	        backgroundPaintActivated = Color.DARK_GRAY;
	        backgroundPaintDeactivated = Color.GRAY;
	        backgroundImageActivated = null;
	        backgroundImageDeactivated = null;
	    } else {
	        backgroundPaintActivated = null;
	        backgroundPaintDeactivated = null;
	        // The bar takes the smaller height of the given images, e.g. 24 and 20 give 20; with
	        // only one image, Integer.MAX_VALUE makes the min yield that image's height. An image
	        // not passed here keeps whatever was set before.
	        int height = Integer.MAX_VALUE;
	        if (activatedImage != null) {
	            height = activatedImage.getHeight(null);
	            backgroundImageActivated = activatedImage;
	        }
	        if (deactivatedImage != null) {
	            height = Math.min(height, deactivatedImage.getHeight(null));
	            backgroundImageDeactivated = deactivatedImage;
	        }
	        prefHeight = height;
	    }
	    refresh();
	    revalidate();
	    repaint();
	}

   /**
     * Set background paint, replacing any background images.
     * The preferred height is only changed if <code>preferredHeight</code> is positive.
     */
	public void setBackgroundPaint(Paint activatedPaint, Paint deactivatedPaint, int preferredHeight) {
	    // A zero or negative height keeps the current one, which may still be an earlier image
	    // height.
	    if (preferredHeight > 0) {
	        prefHeight = preferredHeight;
	    }
		backgroundPaintActivated = activatedPaint;
		backgroundPaintDeactivated = deactivatedPaint;
		backgroundImageActivated = null;
		backgroundImageDeactivated = null;
		refresh();
		revalidate();
		repaint();
	}
	
	@Override
	public void setFont(Font font) {
        // Identity check only; an equal but distinct Font still triggers a refresh.
        if (getFont() == font) {
            return;
        }
	    super.setFont(font);
	    refresh();
	    revalidate();
	    repaint();
	}
	
	/*
	 * If text or font changes we need to update prefSize for BorderLayout manager
	 */
	private void refresh() {
		// Measures a JLabel with the same text and font; the width gets the inset on both sides,
		// so 100 pixels of text give a 116-pixel width.
		JLabel peer = new JLabel(text);
		peer.setFont(getFont());
		prefSize.height = prefHeight > 0 
		                  ? prefHeight 
		                  : peer.getPreferredSize().height;
		prefSize.width = peer.getPreferredSize().width + 2 * X_OFFSET;
		fontHeight = peer.getFontMetrics(getFont()).getHeight();
	}
	
	private static boolean isEqual(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null);
        } else {
            return s1.equals(s2);
        }
	}


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        int width = getWidth();
        int height = getHeight();
        // Centres the text vertically by font height, shifted up 3 pixels: a 24-pixel bar with a
        // 16-pixel font gives (24+16)/2-3 = 17.
        int baseline = (height + fontHeight) / 2 - 3; 
        // background
        Paint bpaint = activated
                        ? backgroundPaintActivated 
                        : backgroundPaintDeactivated;
        // A Paint wins over an image; the setters null the paints whenever images are in use.
        if (bpaint != null) {
            g2.setPaint(bpaint);
            g2.fillRect(0, 0, width, height);
        } else {
            Image img = activated
                        ? backgroundImageActivated 
                        : backgroundImageDeactivated;
            g2.drawImage(img, 0, 0, width, height, null);
        }

        // text
        if (text != null && text.length() > 0) {
            g2.setFont(getFont());
            // Shadow first, one pixel lower, so the foreground text is drawn over it.
            g2.setPaint(Color.BLACK); // shadow
            g2.drawString(text, X_OFFSET, baseline + 1);
            Color fcolor = activated ? getForeground() : FOREGROUND_DEACTIVATED;
            g2.setColor(fcolor);
            g2.drawString(text, X_OFFSET, baseline);
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return prefSize;
    }

    public void setActivated(boolean activated) {
        // Only a real change triggers relayout and repaint.
        if (this.activated != activated) {
            this.activated = activated;
            revalidate();
            repaint();
        }
    }
}
