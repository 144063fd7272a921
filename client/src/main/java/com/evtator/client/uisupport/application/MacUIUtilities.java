/*
 * Adjusts Swing look-and-feel defaults, buttons, borders and icons for Mac OS, and tracks whether
 * the application is active. Many public methods return at once unless the environment reports
 * Macintosh (or Aqua, for icon buttons), so callers can invoke them on any platform. initDefaults
 * installs fonts, UI delegates and colors, and registers a Cocoa activation listener. That
 * listener updates the shared isApplicationActivated flag, toggles tooltips and closes popup
 * windows; isApplicationActive and isApplicationInactive read the flag. windowActivated and
 * windowDeactivated switch a window's UI actions through its UIActionController.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.MouseOverButtonBorder;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.mac.CocoaUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class MacUIUtilities {

	private static Logger logger = Logger.getLogger(MacUIUtilities.class.getName());
	
	/**
	 * NULL: - initial state
	 * TRUE: - is active
	 * FALSE: - is inactive
	 */
	private static Boolean isApplicationActivated = null;

	/**
	 * Writes into the current look and feel's defaults table, so the values apply to whichever
	 * look and feel is installed at the time of the call.
	 */
	public static void initDefaults() {
		if (!AppEnvironment.isMacintosh()) {
			return;
		}
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		
		// own Aqua UI implementations ...
		if (!AppEnvironment.isSynthetica()) {
			Font defaultFont = new Font("Dialog", Font.PLAIN, 11);

			defaults.put("Label.font", defaultFont);
			defaults.put("Button.font", defaultFont);
			defaults.put("ComboBox.font", defaultFont);
			defaults.put("TextField.font", defaultFont);
			defaults.put("Table.font", defaultFont);
			defaults.put("Tree.font", defaultFont);
			defaults.put("TextArea.font", defaultFont);
			defaults.put("TextPane.font", defaultFont);
			defaults.put("CheckBox.font", defaultFont);
			defaults.put("List.font", defaultFont);
			defaults.put("Panel.font", defaultFont);
			defaults.put("TitledBorder.font", defaultFont);
			defaults.put("TableHeader.font", new Font("Dialog", Font.PLAIN, 10));

			// The Dimension read from UIManager is changed in place to a height of 10 and then
			// stored back; a missing entry is left unset.
			Dimension size = UIManager.getDimension("ProgressBar.horizontalSize");
			if (size != null) {
                size.height = 10;
				defaults.put("ProgressBar.horizontalSize", size);
			}

			defaults.put("TableHeader.foreground.deactivated", new ColorUIResource(new Color(128, 128, 128)));
			defaults.put("Table.sortIconUp", new AppDefIconUIResource("aqua-table-sort-icon-up"));
			defaults.put("Table.sortIconDown", new AppDefIconUIResource("aqua-table-sort-icon-down"));

			// Putting null for these popupHandler keys removes any handler entry for these text
			// components from the defaults table.
			defaults.put("EditorPane.popupHandler", (Object)null);
			defaults.put("TextArea.popupHandler", (Object)null);
			defaults.put("FormattedTextField.popupHandler", (Object)null);
			defaults.put("PasswordField.popupHandler", (Object)null);
			defaults.put("TextField.popupHandler", (Object)null);
			defaults.put("TextPane.popupHandler", (Object)null);
			defaults.put("SplitPane.dividerSize", 6);
				
            // These copy the Panel.background value present at this point. Because
            // useSlimTabbedPaneBorders returns true, the block below replaces both of them and
            // Panel.background itself.
            defaults.put("ScrollPane.background", defaults.get("Panel.background"));
            defaults.put("Viewport.background", defaults.get("Panel.background"));
		}
		
		// Aqua only ...
		if (!AppEnvironment.isSynthetica()) {
			defaults.put("Table.alternateRowColor", Colors.getActiveTabComponentBackground());

			// The UI delegates are stored as class-name strings, and Swing looks the classes up
			// when components create their UI.
			defaults.put("TableUI", "com.evtator.macsupport.EvtatorAquaTableUI");
			defaults.put("ViewportUI", "com.evtator.macsupport.EvtatorAquaViewportUI");
			defaults.put("ComboBoxUI", "com.evtator.macsupport.CSAquaComboBoxUI");

			if (useSlimTabbedPaneBorders()) {
				defaults.put("Panel.background", Colors.getActiveTabComponentBackground());
				defaults.put("Viewport.background", Colors.getActiveTabComponentBackground());
				defaults.put("ScrollPane.background", Colors.getActiveTabComponentBackground());
				defaults.put("OptionPane.background", Colors.getActiveTabComponentBackground());
				defaults.put("ComboBox.background", Colors.getActiveTabComponentBackground());
			}
		}

		// defaults valid for both ...
		try {
            // A failure to register, including linkage errors, is only logged. The activation flag
            // then stays null, so both isApplicationActive and isApplicationInactive return false.
            CocoaUtil.addApplicationActivationListener(new CocoaUtil.ApplicationActivationListener() {
				@Override
				public void applicationActivated() {
					isApplicationActivated = Boolean.TRUE;
					ToolTipManager.sharedInstance().setEnabled(true);
				}
				
				@Override
				public void applicationDeactivated() {
					isApplicationActivated = Boolean.FALSE;
					ToolTipManager.sharedInstance().setEnabled(false);

					// close any popup windows after losing focus
					for (Window w : getWindows()) {
						if (isPopupWindow(w)) {
							w.setVisible(false);
							w.dispose();
						}
					}
				}
			});
		} catch (Throwable t) {
			logger.warning("Failed to install application activation listener");
		}
	}
	
	/**
	 * Whether the window is one of the popup windows used on Mac OS.
	 */
	private static boolean isPopupWindow(Window w) {
		// Matches by window name only, comparing against the two fixed names.
		return "###overrideRedirect###".equals(w.getName()) ||
		       "###focusableSwingPopup###".equals(w.getName());
	}
	
	private static Window[] getWindows() {
		try {
			// The method is looked up by reflection. If it does not exist, an empty array is
			// returned; any other reflection failure is rethrown unchecked.
			Method m = Window.class.getMethod("getWindows", new Class[0]);
			return (Window []) m.invoke(null);

		} catch (NoSuchMethodException e) {
			logger.warning("Unable to get window list (Java 5?)");
			// use empty list if the method is not available
			return new Window[0];

		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	public static void initDefaults2(ApplicationSession appSession) {
		if (!AppEnvironment.isMacintosh()) {
			return;
		}

		// Needs the session for localization, so it runs separately from initDefaults. The OK
		// button text of option panes comes from the ok-button-text key.
		UIManager.put("OptionPane.okButtonText", appSession.getLocalizedString("ok-button-text"));
	}
	
	public static void windowActivated(AppWindow window, Component comp) {
		// Mac: enable UI actions and repaint if window activates
		if (!AppEnvironment.isMacintosh()) {
			return;
		}

		UIActionController uiActionController = window.getService(UIActionController.class);
		if (uiActionController != null) {
			// windowDeactivated uses the same key with false, so activation undoes exactly the
			// disabling done there.
			uiActionController.enableUIActions("windowDeactivated", true);
		}

		window.getWindowComponent().repaint();
	}

	public static void windowDeactivated(AppWindow window, Component comp) {
		// Mac: disable UI actions and repaint if window deactivates
		if (!AppEnvironment.isMacintosh()) {
			return;
		}

		// Palette windows are treated as activated
		if (window instanceof FloatingPaletteHandler.Palette || window.getWindowComponent() instanceof FloatingPaletteHandler.Palette) {
			windowActivated(window, comp);
			return;
		}

		UIActionController uiActionController = window.getService(UIActionController.class);
		if (uiActionController != null) {
			uiActionController.enableUIActions("windowDeactivated", false);
		}

		window.getWindowComponent().repaint();
	}
	
	public static Icon createArmedIcon(Icon icon) {
		// The icon is painted with a null component into an ARGB image of its own size; a zero
		// width or height makes the BufferedImage constructor throw.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		icon.paintIcon(null, g2, 0, 0);
		g2.dispose();
		
		final ColorModel cm = ColorModel.getRGBdefault();
		
		FilteredImageSource fis = 
			new FilteredImageSource(image.getSource(), 
									new RGBImageFilter() {
                                        @Override
                                        public int filterRGB(int x, int y, int rgb) {
											int a = cm.getAlpha(rgb);
											int r = cm.getRed(rgb);
											int g = cm.getGreen(rgb);
											int b = cm.getBlue(rgb);
											// Fully transparent pixels are returned unchanged.
											// Other pixels keep their alpha and have each color
											// channel halved; for example, red 200, green 101,
											// blue 0 becomes 100, 50, 0.
											if (a == 0) {
												return rgb;
											}
											r = r / 2;
											g = g / 2;
											b = b / 2;
											// Adding the shifted channels is the same as OR-ing
											// them, since each value stays in its own byte. Alpha
											// 255 shifted left by 24 sets the sign bit, which is
											// still the correct ARGB bit pattern.
											return (a << 24) + (r << 16) + (g << 8) + b;
									}
									});
		Image newImage = Toolkit.getDefaultToolkit().createImage(fis);
		return new ImageIcon(newImage);
	}
	
	/**
	 * Sets the Quaqua client property for a small visual margin on the component.
	 * @param c
	 */
	public static void setSmallVisualMargin(JComponent c) {
		c.putClientProperty("Quaqua.Component.visualMargin", new Insets(1, 1, 1, 1));
	}

	/**
	 * Reports a fixed size and paints the wrapped icon centered in it. For example, a 16-pixel
	 * icon in a 24-pixel width is drawn 4 pixels in; a larger wrapped icon gets a negative offset,
	 * and a null icon paints nothing.
	 */
	public static class PaddedIcon implements Icon {
		
		Icon icon;
		int width;
		int height;
		
		public PaddedIcon(Icon icon, int width, int height) {
			this.icon = icon;
			this.width = width;
			this.height = height;
		}

		@Override
		public int getIconWidth() {
			return width;
		}

		@Override
		public int getIconHeight() {
			return height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (icon != null) {
				icon.paintIcon(c, g, x + (width - icon.getIconWidth()) / 2,
									 y + (height - icon.getIconHeight()) / 2);
			}
		}
	}

	public static void initToolbarButton(AbstractButton button) {
		initToolbarButton(button, null);
	}

	public static void initToolbarButton(AbstractButton button, Dimension size) {
	}

	public static void initToolbarButton2(AbstractButton button) {
	}

	public static void initIconButton(AbstractButton button) {
		initIconButton(button, false);
	}

	public static void initIconButton(AbstractButton button, boolean mini) {
		if (!AppEnvironment.isAqua()) {
			return;
		}

		Icon icon = button.getIcon();
		if (icon == null) {
			return;
		}

		button.setIcon(icon);

		button.setBorderPainted(true);
		// The border and the zero margin replace the button's own spacing, and the disabled icon
		// is derived from the same icon.
		button.setBorder(new MouseOverButtonBorder(button, 5, 3, 5, 3));

		button.setMargin(new Insets(0, 0, 0, 0));

		button.setDisabledIcon(AppletUtil.createDeactivatedIcon(icon));
	}

	public static void initTextButton(AbstractButton button) {
		if (!AppEnvironment.isMacintosh()) {
			return;
		}
		button.putClientProperty("JButton.buttonType", "textured");
		button.setMargin(new Insets(2,2,2,2));
		// Combines the minimum width with the preferred height and uses the result as both
		// preferred and maximum size, so layouts keep the button at its narrowest width.
		Dimension size = button.getMinimumSize();
		size.height = button.getPreferredSize().height;
		button.setPreferredSize(size);
		button.setMaximumSize(size);
	}

	public static void setButtonPanelBorder(JComponent buttonPanel, boolean isAtBottom, boolean leaveSpaceToWindowBounds) {
	}

	public static void setButtonPanelBorder(JComponent buttonPanel, boolean isAtBottom) {
		setButtonPanelBorder(buttonPanel, isAtBottom, false);
	}

	public static void setDialogContentPaneBorder(Container contentPane) {
		setDialogContentPaneBorder(contentPane, false);
	}

	public static void setDialogContentPaneBorder(Container contentPane, boolean small) {
		if (!AppEnvironment.isMacintosh()) {
			return;
		}
		if (!(contentPane instanceof JComponent)) {
			logger.warning("setDialogContentPaneBorder: contentPane is no JComponent.)");
			return;
		}
		// Insets are top 7, left 9, bottom 7, right 9 when small, and 15, 18, 14, 18 otherwise.
		int left = small ? 9 : 18;
		int right = small ? 9 : 18;
		int top = small ? 7 : 15;
		int bottom = small ? 7 : 14; 
		((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	public static JComponent createWrappedFormComponent(JComponent c) {
		return c;
	}

	public static boolean isPopupEvent(MouseEvent e) {
		boolean ctrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		boolean meta = (e.getModifiers() & InputEvent.META_MASK) != 0;
		boolean alt = (e.getModifiers() & InputEvent.ALT_MASK) != 0;
		boolean shift = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;

		boolean button3 = e.getButton() == MouseEvent.BUTTON3;
		boolean button1 = e.getButton() == MouseEvent.BUTTON1;
		
		// A right click counts unless Control, Alt or Shift is held (Meta is allowed); a left
		// click counts only with Control alone. For example, Control with the left button gives
		// true, while Control with the right button gives false.
		return (button3 && !ctrl && !alt && !shift) ||
			   (button1 && ctrl && !meta && !alt && !shift);
	}

	public static void activateApplication() {
		if (!AppEnvironment.isMacintosh()) {
			return;
		}

		try {
			// Any failure, including errors from missing native support, is logged and otherwise
			// ignored.
			AppleEvent.activateApplication();
		} catch (Throwable e) {
			logger.log(Level.WARNING,"Activating application failed", e);
		}
		
	}

	/**
	 * Both queries return false until the activation listener has fired once, so "not active" and
	 * "inactive" differ in that initial state.
	 */
	public static boolean isApplicationActive() {
		return isApplicationActivated != null && isApplicationActivated.booleanValue();
	}
	
	public static boolean isApplicationInactive() {
		return isApplicationActivated != null && !isApplicationActivated.booleanValue();
	}
	
	public static class WindowActivationIcon implements Icon {
		private final Icon activatedIcon;
		private final Icon deactivatedIcon;
		private final int width; 
		private final int height;
		
		public WindowActivationIcon(Icon activatedIcon, Icon deactivatedIcon) {
			this.activatedIcon = activatedIcon;
			this.deactivatedIcon = deactivatedIcon;
			
			// The size is the larger of the two icons in each direction, so switching icons does
			// not change the layout. The smaller icon is drawn at the same top-left corner, not
			// centered.
			this.width = Math.max(activatedIcon.getIconWidth(), deactivatedIcon.getIconWidth());
			this.height = Math.max(activatedIcon.getIconHeight(), deactivatedIcon.getIconHeight());
		}
		
        @Override
        public int getIconWidth() { return width; }
        @Override
        public int getIconHeight() { return height; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
			// The deactivated icon is painted only when the ancestor window is neither active nor
			// focused; with no component or no window, the activated icon is used.
			if (c != null) {
				Window window = SwingUtilities.getWindowAncestor(c);
				if (window != null) {
					if (!window.isActive() && !window.isFocused()) {
						deactivatedIcon.paintIcon(c, g, x, y);
						return;
					}
				}
			}
			activatedIcon.paintIcon(c, g, x, y);
        }
	}

	/**
	 * Always returns true, so initDefaults applies the slim-border backgrounds whenever its Aqua
	 * block runs.
	 */
	public static boolean useSlimTabbedPaneBorders() {
		return 	true;
	}

}
