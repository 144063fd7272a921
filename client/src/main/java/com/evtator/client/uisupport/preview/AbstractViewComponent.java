package com.evtator.client.uisupport.preview;

import com.evtator.client.uisupport.swing.AbstractDragAndDropPanel;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Abstract base class for view components which need a info label below the view.
 */
public abstract class AbstractViewComponent extends AbstractDragAndDropPanel {

    /**
     * Hidden until setInfo receives an icon or a short text, so an empty label takes no space
     * below the view.
     */
    protected JLabel infoLabel = new JLabel();
    private String toolTipText;

    protected AbstractViewComponent() {
        super(new BorderLayout());
        infoLabel.setVisible(false);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        // Forwards mouse events from the label so drag and drop and clicks on it reach this panel.
        UIUtilities.addMouseEventForwarder(infoLabel);
        add(infoLabel, BorderLayout.SOUTH);
    }

    /**
     * Set the tooltip for internal constructed components.
     * @param component the constructed the internal component
     */
    protected void internalComponentCreated(JComponent component) {
        // Only applies a tooltip already set by setInfo; components created before any setInfo
        // call get none.
        if (toolTipText != null) {
            component.setToolTipText(toolTipText);
        }
    }

    /**
     * Additional information about the view component shown in the label bellow the view.
     * @param shortText short info text which is shown directly in the label bellow the view
     * @param longText long info text which is shown in the tooltip of the component and the label
     * @param icon icon which is shown left of the short info text
     */
    public void setInfo(String shortText, String longText, Icon icon) {
        // The long text is stored so components created later through internalComponentCreated get
        // the same tooltip.
        toolTipText = longText;
        infoLabel.setToolTipText(toolTipText);
        if (icon == null && shortText == null) {
            infoLabel.setVisible(false);
        } else {
            infoLabel.setIcon(icon);
            // An icon without a short text still shows the label, with empty text beside the icon.
            infoLabel.setText(shortText != null ? shortText : "");
            infoLabel.setVisible(true);
        }
        setToolTipText(toolTipText);
    }
}
