/*
 * Builds one horizontal row of Swing labels that describe a picture and its asset: the optional
 * name, the mimetype name, the size in pixels and millimetres, the resolution, the color model and
 * the file size. Each call to setup clears the row and rebuilds it. Width, height and dpi come
 * from the edited Picture. Mimetype key, color, file length and master pixel size come from the
 * asset's "master" storage item. Fixed struts separate the facts, and the alignment chosen at
 * construction decides how the row is padded. setShowName must be called before setup to have any
 * effect.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Units;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Panel to contain pictureeditor info, each fact separated by space.
 */
public class PictureInfoTransparentPanel extends TransparentPanel {

    /**
     * Width of each strut between labels, and of the leading strut when the row is left-aligned.
     */
    private static final int HGAP = 10;

    /**
     * Used only by formatFileSize; the constructor limits it to one fraction digit.
     */
    NumberFormat fileSizeNumberFormat;

    private boolean showName = true;
    /**
     * Fixed at construction: true puts glue at both ends of the row, false puts a strut only at
     * the start.
     */
    private boolean centerAlign;

    public PictureInfoTransparentPanel() {
        this(false);
    }

    public PictureInfoTransparentPanel(boolean centerAlign) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // DecimalFormat.getInstance gives the default locale's format, so separators follow the
        // locale; for example, a German locale shows "1,5 MB".
        fileSizeNumberFormat = DecimalFormat.getInstance();
        fileSizeNumberFormat.setMaximumFractionDigits(1);
        this.centerAlign = centerAlign;
    }

    public final boolean isShowName() {
        return showName;
    }

    /**
     * Only the next setup call reads this flag; labels that already exist are not changed.
     */
    public final void setShowName(boolean showName) {
        this.showName = showName;
    }

    public void setup(Picture picture, Asset asset) {
        // Clearing first makes a repeated setup replace the row instead of adding to it.
        removeAll();
        if (centerAlign) {
            add(Box.createHorizontalGlue());
        } else {
            add(Box.createHorizontalStrut(HGAP));
        }

        // The master storage item must exist; its mimetype, color, size and pixel dimensions all
        // feed the labels below.
        StorageItem masterStorage = asset.struct().getStorageItem("master");

        // Icon stays null for the name and mimetype labels, so those labels show text only.
        Icon icon = null;
        String text;

        if (showName) {
            text = asset.getName();
            add(createInfoLabel(icon, text));
            add(Box.createHorizontalStrut(HGAP));
        }

        // A missing storage item or mimetype entry shows a blank label instead of failing the
        // whole panel.
        try {
            Mimetype mt = 
                    ApplicationSession.getSession().getCachedTables().getEntry(masterStorage.getMimetypeKey());
            text = mt.getName();
        } catch (NullPointerException npe) {
            // Only the exception text is logged, at INFO, with no stack trace.
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, npe.toString());
            text = " ";
        }

        add(createInfoLabel(icon, text));
        add(Box.createHorizontalStrut(HGAP));

        icon = getIcon("size");
        // Converts pixels at the picture's dpi to millimetres; for example, 300 px at 300 dpi is
        // 25.4 mm.
        float widthMM = Units.pixel2mm(picture.getWidth(), 1.f, (float) picture.getDpi());
        String widthMMString = PictureEditorUtil.formatFloat(widthMM);
        float heightMM = Units.pixel2mm(picture.getHeight(), 1.f, (float) picture.getDpi());
        String heightMMString = PictureEditorUtil.formatFloat(heightMM);
        text = picture.getWidth() + "x" + picture.getHeight() + " Pixel, "
                + widthMMString + "x" + heightMMString + " mm";
        add(createInfoLabel(icon, text));
        add(Box.createHorizontalStrut(HGAP));

        icon = getIcon("resolution");
        // Rounds to a whole number; for example, a dpi of 299.6 shows as "300dpi".
        text = Math.round(picture.getDpi()) + "dpi";
        add(createInfoLabel(icon, text));
        add(Box.createHorizontalStrut(HGAP));

        String color = masterStorage.getColor();
        if ("bw".equals(color)) {
            icon = getIcon("color-model-bw");
            text = "B/W";
        } else if ("gs".equals(color)) {
            icon = getIcon("color-model-grey");
            text = "Grey";
        } else if ("idx".equals(color)) {
            icon = getIcon("color-model-idx");
            text = "Indexed";
        } else if ("rgb".equals(color)) {
            icon = getIcon("color-model-rgb");
            text = "RGB";
        } else if ("lab".equals(color)) {
            icon = getIcon("color-model-lab");
            text = "LAB";
        } else if ("cmyk".equals(color)) {
            icon = getIcon("color-model-cmyk");
            text = "CMYK";
        } else {
            // An unrecognized color code is shown as it is, without an icon, and a null color
            // gives an empty label.
            icon = null;
            text = color != null ? color : "";
        }
        add(createInfoLabel(icon, text));
        add(Box.createHorizontalStrut(HGAP));

        icon = getIcon("file");
        int bytes = (int) masterStorage.getFilelength(0L);
        // When the edited picture differs from the master in size, the file size is scaled by the
        // pixel-area ratio and marked "~"; for example, a 2,000,000-byte master at 1000x1000
        // cropped to 500x500 shows about 500,000 bytes.
        if (picture.getWidth() == masterStorage.getWidthPx()
                && picture.getHeight() == masterStorage.getHeightPx()) {
            text = formatFileSize(bytes);
        } else {
            // Both factors of the numerator are cast to double before they are multiplied; the
            // master's width and height are multiplied as ints and converted afterwards.
            double ratio = (double) picture.getWidth() * (double) picture.getHeight()
                    / (double) (masterStorage.getWidthPx() * masterStorage.getHeightPx());
            bytes = (int) Math.round(bytes * ratio);
            text = "~" + formatFileSize(bytes);
        }
        add(createInfoLabel(icon, text));
        // This trailing glue balances the leading glue so the labels sit centered; left-aligned
        // rows get no trailing filler.
        if (centerAlign) {
            add(Box.createHorizontalGlue());
        }
    }

    private Icon getIcon(String key) {
        return AbstractApplication.getInstance().getIcon(key);
    }

    private JLabel createInfoLabel(Icon icon, String text) {
        // The icon, when present, appears before the text because that is JLabel's default, and
        // the label's content is left-aligned.
        return new JLabel(text, icon, SwingConstants.LEFT);
    }

    private String formatFileSize(int bytes) {
        // Thresholds are powers of 1024: 1,572,864 bytes shows as "1.5 MB" and 2048 as "2 KB",
        // with at most one fraction digit.
        if (bytes >= 1024 * 1024) {
            float f = bytes / 1024.f / 1024.f;
            return fileSizeNumberFormat.format(f) + " MB";
        }

        if (bytes >= 1024) {
            float f = bytes / 1024.f;
            return fileSizeNumberFormat.format(f) + " KB";
        }
        // Values under 1024 show the exact count, for example "512 Bytes".
        return bytes + " Bytes";
    }
}
