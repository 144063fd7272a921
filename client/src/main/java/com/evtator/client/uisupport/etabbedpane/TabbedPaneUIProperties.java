/*
 * Holds the tab header's painters, colours, fonts and icons as one lazily created instance,
 * picking dark or bright styling once, when it is constructed. UIManager entries override the
 * fonts and defaults fill in when the entries are absent.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.misc.AreaPainter;
import com.evtator.client.uisupport.misc.AreaPainterFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

public class TabbedPaneUIProperties {

	private final AreaPainter activeTabBackgroundPainter;
	private final AreaPainter inactiveTabBackgroundPainter;
	private final Color background;
	private final Color foreground;
	private final Color iconForeground;
	private final Font tabFont;
	private final Font activeTabFont;
	private final Icon addTabIcon;


	/**
	 * Shared 7 by 7 close icon that draws an X from (1,1) to (5,5) and from (1,5) to (5,1),
	 * restoring the previous graphics colour afterwards.
	 */
	static final Icon closeIcon = new Icon() {
		private int width = 7;
		private int height = 7;

		@Override
		public int getIconWidth() {
			return this.width;
		}

		@Override
		public int getIconHeight() {
			return this.height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color orgColor = g.getColor();

			// The colour comes from the shared instance each time the icon paints, so painting it
			// creates the instance if none exists yet.
			g.setColor(TabbedPaneUIProperties.getInstance().getForeground());
			g.drawLine(x+1, y+1, x+this.width-2, y+this.height-2);
			g.drawLine(x+1, y+this.height-2, x+this.width-2, y+1);
			g.setColor(orgColor);
		}
	};


	private static TabbedPaneUIProperties instance;


	/**
	 * Creates the instance on the first call and returns it afterwards; checkOnEDTEx runs on every
	 * call before the unlocked null check.
	 */
	public static TabbedPaneUIProperties getInstance() {
		CSSwingUtilities.checkOnEDTEx();
		if (instance == null) {
			instance = new TabbedPaneUIProperties();
		}
		return instance;
	}


	/**
	 * All fields are final and computed here, so later look-and-feel changes do not affect an
	 * instance already created.
	 */
	private TabbedPaneUIProperties() {
	    // Dark styling paints tab backgrounds from UIManager icons; bright styling uses
	    // BrightTabAreaPainter with a lighter grey (248) for the active tab than for inactive ones
	    // (233).
	    if (Colors.isDarkLookAndFeel()) {
	        Icon tabBackgroundIconActive = UIManager.getIcon("ETabbedPane.tabBackgroundIconActive");
	        Icon tabBackgroundIcon = UIManager.getIcon("ETabbedPane.tabBackgroundIcon");
	        this.activeTabBackgroundPainter = AreaPainterFactory.createAreaPainter(tabBackgroundIconActive);
	        this.inactiveTabBackgroundPainter = AreaPainterFactory.createAreaPainter(tabBackgroundIcon);
	    } else {
	        Color activeBg = new Color(248, 248, 248);
	        Color inactiveBg = new Color(233, 233, 233);
	        Color borderColor = Color.WHITE;
	        Color shadowColor1 = Colors.getTabComponentBorderColor();
	        Color shadowColor2 = new Color(206, 206, 206);

	        this.activeTabBackgroundPainter = new BrightTabAreaPainter(activeBg, borderColor, shadowColor1, shadowColor2);
	        this.inactiveTabBackgroundPainter = new BrightTabAreaPainter(inactiveBg, borderColor, shadowColor1, shadowColor2);
	    }

		this.background = Colors.getPanelBackground();
		this.foreground = Colors.getForeground();
		this.iconForeground = Colors.getForeground(1);

		// Defaults are Dialog 11 point, plain for inactive tabs and bold for the active tab.
		Font dfltTabFont = new Font(Font.DIALOG, Font.PLAIN, 11);
		Font dfltActiveTabFont = dfltTabFont.deriveFont(Font.BOLD, dfltTabFont.getSize());
		this.tabFont = getFont("ETabbedPane.tabFont", dfltTabFont);
		this.activeTabFont = getFont("ETabbedPane.activeTabFont", dfltActiveTabFont);
        // Requires AbstractUIApplication's instance to exist when this is first created.
        this.addTabIcon = AbstractUIApplication.getInstance().getIcon("add-small");
	}


	public AreaPainter getActiveTabBackgroundPainter() {
		return this.activeTabBackgroundPainter;
	}


	public AreaPainter getInactiveTabBackgroundPainter() {
		return this.inactiveTabBackgroundPainter;
	}

	public Color getBackground() {
		return this.background;
	}


	public Color getForeground() {
		return this.foreground;
	}


	public Color getIconForeground() {
		return this.iconForeground;
	}


	public Font getInactiveTabFont() {
		return this.tabFont;
	}


	public Font getActiveTabFont() {
		return this.activeTabFont;
	}


	/**
	 * MiscUtil.dflt chooses between the UIManager font for key and the given default.
	 */
	private static Font getFont(String key, Font dflt) {
		Font f = UIManager.getFont(key);

		return MiscUtil.dflt(f, dflt);
	}


	public Icon getTabCloseIcon() {
		return closeIcon;
	}


	/**
	 * @return the icon to use for the add tab button
	 */
    public Icon getAddTabIcon() {
        return this.addTabIcon;
    }


}
