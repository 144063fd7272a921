/*
 * Shows a reorder icon in a label that for-each rows use as a drag handle. When the widget is
 * added inside a for-each row, it adds itself to that row's drag handle list. For an alignment
 * other than DOWN it also swaps to the matching icon, and destroy removes it from the list again.
 * coverWidget hides the handle by putting in an EmptyIcon of the same size, so the row keeps its
 * layout, and it restores the normal icon when uncovering. In headless mode no label exists, so
 * every icon change is skipped.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Shows a drag handle icon for reordering for-each rows.
 */
public class DragHandleWidget extends XMLWidget {
    /**
     * Null in headless mode; setIcon checks for that before touching it.
     */
    private JLabel label;
    /**
     * Enclosing row, found in addedToContainer; null when the widget is not inside a for-each row.
     */
    private ForEachRowWidget forEachRowWidget;

    public DragHandleWidget(final AXml widgetXml, final XMLEditor xmlEditor, final XMLDialogPart dialogPart, final WidgetModel model) {
        super("drag-handle", widgetXml, xmlEditor, dialogPart, model, false);
    }

    @Override
    protected void createComponents() {
        if (xmlEditor.isHeadless()) {
            return;
        }

        label = new JLabel();
        component = label;
        widgetComponent = label;

        UIUtilities.addMouseEventForwarder(label);

        // The first icon always assumes the DOWN layout; addedToContainer replaces it once the
        // for-each alignment is known.
        Icon icon = getNormalIcon(Align.DOWN);
        if (icon != null) {
            setIcon(icon);
        }
    }

    /** Sets the icon, adjusts alignment and styling. */
    private void setIcon(final Icon icon) {
        if (label != null) {
            label.setIcon(icon);
            label.setHorizontalAlignment(style.getTextAlign());
            applyStyles(label);
        }
    }

    /** Gets the drag-handle icon for the given direction (align). */
    @SuppressWarnings("null")
    private Icon getNormalIcon(final Align align) {
        Icon icon;
        // RIGHT selects the horizontal icon; DOWN and every other alignment select the vertical
        // one.
        String iconKey = align == Align.RIGHT ? "reorder-horizontal" : "reorder-vertical";
        icon = xmlEditor.getIcon(iconKey);
        if (icon == null) {
            logger.warning("icon " + "\"" + iconKey + "\"" + " not found for widget " + toDebugString());
        }
        return icon;
    }

    /** Gets the "covered" drag handle icon (an empty icon with the size of {@link #getNormalIcon(Align)}). */
    @SuppressWarnings("null")
    private Icon getCoverIcon(final Align align) {
        Icon normalIcon = getNormalIcon(align);
        Icon icon = null;
        if (normalIcon != null) {
            // The EmptyIcon constructor takes height before width, matching the argument order
            // here.
            icon = new EmptyIcon(normalIcon.getIconHeight(), normalIcon.getIconWidth());
        }
        return icon;
    }

    public void coverWidget(final boolean doCover) {
        // Outside a for-each row, the default DOWN alignment decides which icon is used.
        Align align = Align.DOWN;
        if (forEachRowWidget != null) {
            align = forEachRowWidget.getForEachWidget().align;
        }
        Icon icon = doCover ? getCoverIcon(align) : getNormalIcon(align);
        // A missing icon leaves the current one in place rather than clearing it.
        if (icon != null) {
            setIcon(icon);
        }
    }

    /**
     * An empty icon for covering for-each-row drag handles.
     *
     * @see #coverWidget(boolean)
     */
    public static class EmptyIcon implements Icon {
        private int iconHeight;
        private int iconWidth;

        public EmptyIcon(final int iconHeight, final int iconWidth) {
            this.iconHeight = iconHeight;
            this.iconWidth = iconWidth;
        }

        /**
         * Draws nothing, so only the reported width and height affect layout.
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            // Paint no icon.
        }

        @Override
        public int getIconWidth() {
            return iconWidth;
        }

        @Override
        public int getIconHeight() {
            return iconHeight;
        }
    }

    @Override
    protected void addedToContainer(final LayoutComponent parent) {
        super.addedToContainer(parent);

        // The row is remembered so that coverWidget can read its alignment and destroy can
        // unregister from it.
        forEachRowWidget = findParentWidget(ForEachRowWidget.class);
        if (forEachRowWidget != null) {
            ForEachWidget forEachWidget = forEachRowWidget.getForEachWidget();
            if (forEachWidget != null) {
                Align align = forEachWidget.align;
                if (align != Align.DOWN) {
                    // use non-default icon
                    Icon icon = getNormalIcon(align);
                    setIcon(icon);
                }
            }
            // The handle is registered in the row's drag handle list; destroy removes it again so
            // the list keeps no destroyed widgets.
            forEachRowWidget.getDragHandleWidgets().add(this);
        }
    }

    @Override
    public void destroy(final boolean fromTree) {
        super.destroy(fromTree);

        if (forEachRowWidget != null) {
            forEachRowWidget.getDragHandleWidgets().remove(this);
        }
    }

}
