/*
 * Provides the up/down or previous/next button in a table row, which moves its row by one position
 * through the ForEachWidget's reordering. The element name fixes the direction and the table's
 * alignment picks the icon. When added to a container, the widget looks up its ForEachRowWidget,
 * adjusts the icon to the alignment and registers in the row's list of move widgets. destroy
 * removes it from that list again. coverWidget forces it read-only behind a same-sized empty icon,
 * or restores it.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Widget for buttons to move a row up or down in tables.
 */
public class MovePrevOrNextWidget extends XMLWidget implements ActionListener
{
    private JButton button;
    /**
     * True only for the xe:move-prev element; any other node name makes this a move-next button.
     */
    private boolean isMovePrev; // else isMoveNext
    /**
     * Set in addedToContainer. While it is null, clicks do nothing and coverWidget uses the DOWN
     * icons.
     */
    private ForEachRowWidget forEachRowWidget;

    public MovePrevOrNextWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("move-prev-or-next", widgetXml, xmlEditor, dialogPart, model, false);

        String nodeName = widgetXml.getNodeName();
        if (nodeName != null && nodeName.equals("xe:move-prev"))
        {
            isMovePrev = true;
        }

    }

    @Override
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }
        // create button
        button = new JButton();
        component = button;

        // Starts with the vertical icon; addedToContainer replaces it when the table is not
        // aligned DOWN.
        Icon icon = getNormalIcon(Align.DOWN);
        if (icon != null)
        {
            setIcon(icon);
        }
        button.addActionListener(this);
    }

    private void setIcon(Icon icon)
    {
        // There is no button in headless mode, and the call then does nothing.
        if (button != null)
        {
            button.setIcon(icon);
            applyStyles(component);
            if (AppEnvironment.isMacintosh())
            {
                MacUIUtilities.initIconButton(button);
            }
        }
    }

    private Icon getNormalIcon(Align align)
    {
        String iconKey = "";
        // Only RIGHT alignment uses the horizontal previous/next icons; every other alignment uses
        // up/down.
        if (align == Align.RIGHT)
        {
            iconKey = isMovePrev ? "previous" : "next";
        }
        else
        {
            iconKey = isMovePrev ? "up" : "down";
        }
        Icon icon = xmlEditor.getIcon(iconKey);
        if (icon == null)
        {
            logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
        }
        return icon;
    }

    private Icon getCoverIcon(Align align)
    {
        Icon normalIcon = getNormalIcon(align);
        Icon icon = null;
        if (normalIcon != null)
        {
            // Built from the normal icon's dimensions but empty, so the button keeps its size
            // while covered.
            icon = new DragHandleWidget.EmptyIcon(normalIcon.getIconHeight(), normalIcon.getIconWidth());
        }
        return icon;
    }

    public void coverWidget(boolean doCover)
    {
        // Without a row widget the DOWN icons are used.
        Align align = Align.DOWN;
        if (forEachRowWidget != null)
        {
            align = forEachRowWidget.getForEachWidget().align;
        }
        Icon icon = null;
        if (doCover)
        {
            setReadonlyForce(true);
            icon = getCoverIcon(align);
        }
        else
        {
            setReadonlyForce(false);
            icon = getNormalIcon(align);
        }
        if (icon != null)
        {
            setIcon(icon);
        }
        doUpdateContent(); // update actions and state
    }

    /* @see com.evtator.client.uisupport.xmleditor2.XMLWidget#addedToContainer(com.evtator.client.uisupport.xmleditor2.LayoutComponent) */
    @Override
    protected void addedToContainer(LayoutComponent container)
    {
        super.addedToContainer(container);
        // register with ForEachRowWidget
        forEachRowWidget = findParentWidget(ForEachRowWidget.class);
        if (forEachRowWidget != null)
        {
            ForEachWidget forEachWidget = forEachRowWidget.getForEachWidget();
            if (forEachWidget != null)
            {
                Align align = forEachWidget.align;
                if (align != Align.DOWN)
                {
                    // change icon
                    Icon icon = getNormalIcon(align);
                    // Unlike createComponents and coverWidget, a null icon is passed on here and
                    // clears the button's icon.
                    setIcon(icon);
                }
            }
            forEachRowWidget.getMovePrevOrNextWidgets().add(this);
        }
    }

    /* @see com.evtator.client.uisupport.xmleditor2.XMLWidget#destroy(boolean) */
    @Override
    public void destroy(boolean removeFromTree)
    {
        super.destroy(removeFromTree);
        
        // unregister from forEachRowWidget
        if (forEachRowWidget != null)
        {
            forEachRowWidget.getMovePrevOrNextWidgets().remove(this);
        }
    }

    /* @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (forEachRowWidget != null)
        {
            ForEachWidget foreEachWidget = forEachRowWidget.getForEachWidget();
            List<ForEachRowWidget> rowWidgets = foreEachWidget.getRowWidgets();
            int draggedRowIndex = rowWidgets.indexOf(forEachRowWidget);
            // Row 3 gives a drop index of 2 when moving back and 5 when moving forward; these are
            // the indexes handed to changeRowSortingAfterDnD.
            int droppedRowIndex = isMovePrev ? draggedRowIndex - 1 : draggedRowIndex + 2; 

            foreEachWidget.changeRowSortingAfterDnD(draggedRowIndex, droppedRowIndex);
        }
    }

    /**
     * @return Returns the isMovePrev.
     */
    public boolean isMovePrev()
    {
        return isMovePrev;
    }

}
