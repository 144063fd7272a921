/*
 * Shows a caption row with a toggle button and a label above a panel that holds the child widgets,
 * and collapses or expands the group by hiding or showing that panel. The constructor keeps the
 * alignment set up by the superclass for the child panel and makes the group itself stack
 * downward. createComponents builds both panels and then applies the state from initiallyExpanded.
 * When save-state is on, that state prefers a stored preference over the XML attribute.
 * setExpanded writes the state back to the preferences and, on expanding, notifies every
 * descendant widget. In headless mode no Swing components are built.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.Constraints;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A group of widgets that can be expanded or collapsed.
<pre>
	&lt;expandgroup caption="Name der Gruppe" expanded="true" save-state="true"&gt;
		&lt;widget/&gt;
		&lt;widget/&gt;
	&lt;/expandgroup&gt;
</pre>
 */
public class ExpandGroup extends AbstractContainerWidget {
	private static final String SAVE_STATE_ATTR = "save-state";
	private static final String EXPANDED_ATTR = "expanded";
	/**
	 * Alignment for the child panel, taken from the superclass field align before the constructor
	 * replaces it with DOWN.
	 */
	private Align componentPanelAlign;

    private String caption;
    private TransparentPanel buttonPanel;
    private TransparentPanel componentPanel;
	private JButton expandButton;
	private JLabel titleLabel;
    private boolean expanded = true;
	private boolean saveState = true;

	public ExpandGroup(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("expandgroup", widgetXml, xmlEditor, dialogPart, model);
    	// Must run before the next line, which overwrites align for the group as a whole.
    	this.componentPanelAlign = align;
    	this.align = Align.DOWN;
        this.caption = widgetXml.getAttr("caption", "");
	}

	@Override
	protected void createComponents() {
		if (xmlEditor.isHeadless()) {
			return;
		}
		super.createComponents();
		// Read here, before initiallyExpanded at the end of this method depends on it; in headless
		// mode this line is skipped and the field keeps its default of true.
		saveState = XMLEditor.getBooleanAttr(widgetXml, SAVE_STATE_ATTR, true);

		// Add panel for button with caption
		buttonPanel = new TransparentPanel();
    	WeightedBoxLayout layout = new WeightedBoxLayout(buttonPanel, Align.RIGHT, 2);
    	buttonPanel.setLayout(layout);
        this.component.add(buttonPanel, this.constr);

        // Add panel for all child components
		componentPanel = new TransparentPanel();
    	// Children are laid out with the configured alignment and gap, while the caption row above
    	// uses a fixed gap of 2.
    	layout = new WeightedBoxLayout(componentPanel, componentPanelAlign, gap.intValue());
    	componentPanel.setLayout(layout);
        Constraints constr = new Constraints();
        constr.setMargin(2, 10, 0, 0);
        this.component.add(componentPanel, constr);

        // Make collapse/expand button
        expandButton = new JButton() {
            @Override
            public void paint(Graphics g) {
				Icon icon = getIcon();
				if (icon != null) {
					int x = getWidth() / 2 - icon.getIconWidth() / 2;
					int y = getHeight() / 2 - icon.getIconHeight() / 2;
					icon.paintIcon(this, g, x, y);
				}
            }
        };
        Icon icon = UIManager.getIcon("Tree.expandedIcon");
        expandButton.setIcon(icon);
        expandButton.setText("");
        // The button is fixed to the larger of the two tree icons in each direction, so it keeps
        // one size when the icon switches, e.g. 9x9 and 7x9 give 9x9.
        Dimension size1 = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        Icon icon2 = UIManager.getIcon("Tree.collapsedIcon");
        Dimension size2 = new Dimension(icon2.getIconWidth(), icon2.getIconHeight());
		Dimension size = new Dimension(Math.max(size1.width, size2.width), Math.max(size1.height, size2.height));
		expandButton.setMinimumSize(size);
		expandButton.setMaximumSize(size);
		expandButton.setPreferredSize(size);
        expandButton.setBorderPainted(false);
        expandButton.setContentAreaFilled(false);
        expandButton.setFocusable(false);
        expandButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling goes through setExpanded so the icon, the stored preference and the
				// child notification all follow.
				setExpanded(!expanded);
			}
        });

        buttonPanel.add(expandButton);

        titleLabel = new JLabel(this.caption);
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
            	// Releasing the mouse on the caption label toggles the group just like the button.
            	setExpanded(!expanded);
            }
        });
        applyColorStyles(titleLabel, style);
        applyFontStyle(titleLabel, style);
        buttonPanel.add(titleLabel);

    	// Runs last because setExpanded needs componentPanel and expandButton to exist.
    	setExpanded(initiallyExpanded());
	}

	public void setExpanded(boolean expanded) {
		// The flag is kept even in headless mode, where no panel exists to hide.
		this.expanded = expanded;
		if (xmlEditor.isHeadless()) {
			return;
		}
		componentPanel.setVisible(expanded);
        if (expanded) {
            expandButton.setIcon(UIManager.getIcon("Tree.expandedIcon"));
        }
        else {
            expandButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
        }
        saveState();
        if (expanded) {
        	// Only expanding notifies descendants, recursively; collapsing sends no notification.
        	for (XMLWidget widget : getChildWidgetsRecursive()) {
        		widget.hasBecomeVisible();
			}
        }
	}
	/* Check if there is stored a state AND if we're supposed to use it (only then do we save the current state) */
	private boolean initiallyExpanded() {
		// Example: save-state on, stored expanded "false", XML expanded="true" gives false; with
		// nothing stored the XML attribute is used, defaulting to collapsed.
		if (saveState) {
			AXml preferenceXml = getPreferenceXml(false);
			if (preferenceXml != null) {
				Object state = preferenceXml.getAttrObject(EXPANDED_ATTR);
				if (state != null) {
					return TypeConversion.toBoolean(state, false);
				}
			}
		}
		return widgetXml.getAttrBoolean(EXPANDED_ATTR, false);
	}
	@Override
	public void handleEditorClosed() {
		// Stores the current state again when the editor closes, subject to the save-state
		// setting.
		saveState();
	}
	private void saveState() {
		if (!saveState) {
			return;
		}
		// Passes true here, unlike the read in initiallyExpanded, which passes false.
		AXml preferenceXml = getPreferenceXml(true);
		if (preferenceXml != null) {
			preferenceXml.setAttr(EXPANDED_ATTR, expanded);
		}
	}
	@Override
	protected void removeAllChildComponentsFromAWTContainer() {
		// Children live in componentPanel, not in the group component; the null check covers
		// headless mode, where that panel is never built.
		if (componentPanel != null) {
			componentPanel.removeAll();
		}
	}
	@Override
	protected void addChildToAWTContainer(LayoutComponent childComponent) {
		if (componentPanel != null) {
			componentPanel.add(childComponent.getSwingComponent(), childComponent.constr);
		}
	}
	@Override
	public void makeDescendantWidgetVisible(XMLWidget widget) {
		// Any descendant request simply expands this group; which descendant asked is not used.
		if (!expanded) {
			setExpanded(true);
		}
	}

}
