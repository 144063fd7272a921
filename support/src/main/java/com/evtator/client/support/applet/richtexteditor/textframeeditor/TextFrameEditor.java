/*
 * Shows a non-editable preview of a text frame's content at the frame's stored width and opens an
 * edit dialog on double-click. setup rebuilds the preview and the statistics each time content is
 * set. Edits are not applied locally: commitContent hands the old and new content to the document
 * controller, and the panel keeps showing the old content until setContent is called. A separate
 * focus flag, set on click and cleared when focus returns to the enclosing text pane, draws a blue
 * double ring.
 */
package com.evtator.client.support.applet.richtexteditor.textframeeditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.tableeditor.EditCellDialog;
import com.evtator.client.support.applet.structureeditor.impl.DocumentStatistics;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class TextFrameEditor extends JPanel {

    private static final Color FOCUS_COLOR = new Color(134, 177, 218);
    /**
     * Pixel gap between the border and the preview; the preview, getRangeBounds and
     * getContentBounds all use it so their coordinates agree.
     */
    private static final int PAD = 2;

    private final RichTextEditorDef editDef;
    private final StructureNode node;
    private final StructuredDocument document;
    private final boolean readOnly;
    /**
     * Fixed for this editor's lifetime and used for the preview, range bounds and the edit dialog.
     */
    private final float scale;
    private final boolean showSpecialChars;

    private RichTextEditorUtil.PreviewEngine previewEngine;

    private ElementContentNode content;
    /**
     * Recomputed from the rendered preview document on every setup.
     */
    private StatisticsInfo statisticsInfo;

    /**
     * Only a paint flag for the focus ring, kept apart from Swing keyboard focus.
     */
    private boolean isFocused;


    public TextFrameEditor(RichTextEditorDef editDef, StructureNode node,
                           StructuredDocument document, boolean readOnly, float scale, boolean showSpecialChars,
                           ElementContentNode content) {
        super(new BorderLayout());
        this.editDef = editDef;
        this.node = node;
        this.document = document;
        this.readOnly = readOnly;
        this.scale = scale;
        this.showSpecialChars = showSpecialChars;
        this.content = content;
        init();
    }

    private void init() {
        // The engine must exist before setup runs at the end of init.
        previewEngine = new RichTextEditorUtil.PreviewEngine(editDef, document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt(), scale);

        setCursor(Cursor.getDefaultCursor());
        setOpaque(false);
        // Read-only frames take no keyboard focus and get no mouse listener, so they can be
        // neither focused nor edited.
        setFocusable(!readOnly);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Only a move to the enclosing text pane clears the ring; focus going anywhere
                // else leaves it drawn.
                if (e.getOppositeComponent() == getEnclosingEditPane()) {
                    setFocused(false);
                }
            }
        });

        if (!readOnly) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    requestFocusInWindow();
                    setFocused(true);

                    // Every release sets the ring, but only a click count of exactly 2 opens the
                    // dialog; a triple click (count 3) does not.
                    if (e.getClickCount() == 2) {
                        edit();
                    }
                }

            });
        }

        setup();
    }

    public RichTextEditorDef getRichTextEditorDef() {
        return editDef;
    }

    private JTextPane getEnclosingEditPane() {
        for (Component c = getParent(); c != null; c = c.getParent()) {
            if (c instanceof JTextPane) {
                return (JTextPane)c;
            }
        }

        return null;
    }

    private void setup() {
        // Clears the old preview first, so repeated calls replace it rather than stack components.
        removeAll();

        int width = content.getAttrInt(TextFrameContentHandler.ATTR_NAME_WIDTH, 200);
        RichTextEditorUtil.PreviewInfo previewInfo = previewEngine.createPreviewInfo(content, width, PAD, scale);
        add(new RichTextEditorUtil.PreviewComponent(previewInfo.preview));

        statisticsInfo = new DocumentStatistics(previewInfo.document);

        // Revalidate is needed because new content can change the preferred size.
        revalidate();
        repaint();
    }

    public ElementContentNode getContent() {
        return content;
    }

    /**
     * Passes a null cell ID and the content currently shown as the old value; this.content is left
     * unchanged here.
     */
    public void commitContent(ElementContentNode newContent) {
        document.getController().setCellContent(node, null, content, newContent);
    }

    public void setContent(ElementContentNode content) {
        this.content = content;
        setup();
    }

    private void setFocused(boolean f) {
        isFocused = f;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Drawn after super.paint so the bottom and right edge lines sit over the preview.
        g.setColor(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
        g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
        g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);

        if (isFocused) {
            g.setColor(FOCUS_COLOR);
            // Two nested one-pixel rectangles form a two-pixel ring: on a 100x50 panel they cover
            // x 1..98 and 2..97 and leave the edge lines at x 99 and y 49 visible.
            g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
        }
    }

    private void edit() {

        Window owner = SwingUtilities.getWindowAncestor(this);
        ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
        // Change tracking is turned on in the dialog only when a handler exists and reports itself
        // enabled.
        boolean trackChanges = cth != null && cth.isEnabled();
        EditCellDialog editDialog = EditCellDialog.create(owner, editDef, scale, showSpecialChars,
                content, trackChanges, document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt());

        // Packing before positioning gives the dialog its size, so it can be centred on the owner.
        editDialog.pack();

        editDialog.setLocationRelativeTo(owner);
        editDialog.setVisible(true);

        // The result is read as soon as setVisible returns; a null result leaves content and
        // document untouched.
        ElementContentNode newContent = editDialog.getResult();
        if (newContent == null) {
            return; // cancelled
        }

        commitContent(newContent);
    }

    @Override
    public Dimension getMaximumSize() {
        // Capping the maximum at the preferred size keeps layouts from stretching the frame beyond
        // its preview.
        return super.getPreferredSize();
    }


    /** Gets the bounds of a text-range.
     */
    public Pair<Rectangle,Rectangle> getRangeBounds(int rangeStart, int rangeEnd) {
        // Uses the same width default as setup, so the bounds match the preview on screen.
        int width = content.getAttrInt(TextFrameContentHandler.ATTR_NAME_WIDTH, 200);
        RichTextEditorUtil.PreviewEngine previewEngine2 = new RichTextEditorUtil.PreviewEngine(editDef, document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt(), scale);
        return previewEngine2.getRangeBounds(content, rangeStart, rangeEnd, width, PAD, scale);
    }

    /** Creates root attributes as a copy of the content attributes.
     */
    public Map<String,String> createRootAttributes() {
        // A new map, so changing it leaves the content's attribute map alone.
        return new HashMap<String,String>(content.getAttributes());
    }

    public Rectangle getContentBounds() {
        Insets insets = getInsets();
        // For a 100x50 panel with zero insets this yields Rectangle(2, 2, 96, 46).
        int width = getWidth() - 2*PAD - insets.left - insets.right;
        int height = getHeight() - 2*PAD - insets.top - insets.bottom;
        return new Rectangle(PAD + insets.left,PAD + insets.top,width,height);
    }

    public StatisticsInfo getStatisticsInfo() {
        return statisticsInfo;
    }

}
