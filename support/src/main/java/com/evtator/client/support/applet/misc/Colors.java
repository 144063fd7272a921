/*
 * Static helpers that pick or derive colors so they stay readable under the current Swing look and
 * feel. isDarkLookAndFeel judges dark versus bright from the luminance of the UIManager
 * "List.background" color on every call, with nothing cached, and the scheme-dependent getters
 * branch on it, so their results follow a look-and-feel switch. Fixed colors come in dark and
 * bright pairs. Derived colors are built by stepping grays by 16 per level, by scaling channels
 * toward black or white, or by blending with the luminance weights used in avgColor.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;

import javax.swing.UIManager;

public class Colors {
    
    /**
     * Base gray for dark schemes; getBackground(level) steps up from its value of 32.
     */
    private static final Color BACKGROUND0_COLOR_DARK = new Color(32, 32, 32);
    private static final Color FOREGROUND0_COLOR_DARK = Color.WHITE;

    private static final Color BACKGROUND0_COLOR_BRIGHT = Color.WHITE;
    private static final Color FOREGROUND0_COLOR_BRIGHT = Color.BLACK;
    
    private static final Color BACKGROUND_COLOR_RED_DARK = new Color(128, 0, 0);
    private static final Color BACKGROUND_COLOR_GREEN_DARK = new Color(0, 80, 0);
    private static final Color BACKGROUND_COLOR_YELLOW_DARK = new Color(128, 128, 0);
    private static final Color BACKGROUND_COLOR_BLUE_DARK = new Color(0, 0, 128);
    private static final Color BACKGROUND_COLOR_ORANGE_DARK = Color.decode("#B06000");
    
    private static final Color BACKGROUND_COLOR_RED_BRIGHT = new Color(255, 192, 192);
    private static final Color BACKGROUND_COLOR_GREEN_BRIGHT = new Color(173, 240, 122);
    private static final Color BACKGROUND_COLOR_YELLOW_BRIGHT = new Color(255, 255, 128);
    private static final Color BACKGROUND_COLOR_BLUE_BRIGHT = new Color(192, 192, 255);
    private static final Color BACKGROUND_COLOR_ORANGE_BRIGHT = Color.decode("#FFBB00");
    
    public static Color getBackground() {
        return isDarkLookAndFeel() ? BACKGROUND0_COLOR_DARK : BACKGROUND0_COLOR_BRIGHT;
    }

    /**
     * Steps the base gray by 16 per level, lighter on dark schemes and darker on bright ones, so
     * level 2 gives (64,64,64) on dark and (223,223,223) on bright. The Color constructor rejects
     * components outside 0..255, so level must stay within -2..13 on dark schemes and 0..15 on
     * bright ones.
     */
    public static Color getBackground(int level) {
        if (isDarkLookAndFeel()) {
            return new Color(BACKGROUND0_COLOR_DARK.getRed() + level * 16, BACKGROUND0_COLOR_DARK.getGreen() + level * 16, BACKGROUND0_COLOR_DARK.getBlue() + level * 16);
        }
        return new Color(BACKGROUND0_COLOR_BRIGHT.getRed() - level * 16, BACKGROUND0_COLOR_BRIGHT.getGreen() - level * 16, BACKGROUND0_COLOR_BRIGHT.getBlue() - level * 16);
    }

    public static Color getForeground() {
        return isDarkLookAndFeel() ? FOREGROUND0_COLOR_DARK : FOREGROUND0_COLOR_BRIGHT;
    }

    /**
     * Chooses by the given background's brightness, not by the look and feel: white minus 16 per
     * level on dark backgrounds, black plus 16 per level on bright ones, so level 2 gives
     * (223,223,223) or (32,32,32). Levels outside 0..15 push components out of 0..255.
     */
    public static Color getForeground(Color bgColor, int level) {
        if (!isBrightColor(bgColor)) {
            return new Color(FOREGROUND0_COLOR_DARK.getRed() - level * 16, FOREGROUND0_COLOR_DARK.getGreen() - level * 16, 
                    FOREGROUND0_COLOR_DARK.getBlue() - level * 16);
        }
        
        return new Color(FOREGROUND0_COLOR_BRIGHT.getRed() + level * 16, FOREGROUND0_COLOR_BRIGHT.getGreen() + level * 16, 
                FOREGROUND0_COLOR_BRIGHT.getBlue() + level * 16);
    }

    public static Color getForeground(int level) {
        return getForeground(getBackground(), level);
    }
    
    public static Color getTextBackground() {
        return UIManager.getColor("TextField.background");
    }
    
    public static Color getTextPaneBackground() {
        return UIManager.getColor("TextPane.background");
    }
    
    /**
     * Dark schemes use the fixed base background instead of the UIManager panel color.
     */
    public static Color getPanelBackground() {
        if (isDarkLookAndFeel()) {
            return getBackground();
        }
        return getPanelBackground2();
    }

    /**
     * Reads the look-and-feel panel color; under the Windows UI it is rebuilt from its RGB
     * channels, which yields a plain opaque Color. Color.LIGHT_GRAY is passed to MiscUtil.dflt
     * along with it.
     */
    private static Color getPanelBackground2() {
        Color c = UIManager.getColor("Panel.background");
        // Fix buggy color
        if (c != null && AppEnvironment.isWindowsUI()) {
            c = new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return MiscUtil.dflt(c, Color.LIGHT_GRAY);
    }
    
    public static Color getInfoPanelBackground() {
        return getPanelBackground2();
    }
    
    public static Color getListBackground() {
        return UIManager.getColor("List.background");
    }

    /** Alternate row color for list views */
    public static Color getListAlternateBackground() {
        return MiscUtil.dflt(UIManager.getColor("Table.alternateRowColor"), getListBackground());
    }

    /** Get list background including alternate backgrounds */
    public static Color getListBackground(int row, boolean selected, boolean active) {
        if (selected) {
            return active ? getListSelectionBackground() : getListSelectionBackgroundInactive();
        }
        // Even rows, starting at row 0, take the alternate color and odd rows the plain list
        // background; a selected row never reaches this striping.
        return row % 2 == 0 ? getListAlternateBackground() : getListBackground();
    }
    
    public static Color getListForeground(int row, boolean selected, boolean active) {
        if (selected) {
            return active ? getListSelectionForeground() : getListSelectionForegroundInactive();
        }
        return getListForeground();
    }

    public static Color getListForeground() {
        return UIManager.getColor("List.foreground");
    }
    
    public static Color getListSelectionBackground() {
        return UIManager.getColor("List.selectionBackground");
    }

    public static Color getListSelectionForeground() {
        return UIManager.getColor("List.selectionForeground");
    }
    
    // Fixed inactive selection background per look and feel brightness
    public static Color getListSelectionBackgroundInactive() {
        // Light gray of 212 on bright schemes, Color.GRAY (128) on dark ones.
        if (!isDarkLookAndFeel()) {
            return new Color(212, 212, 212);
        }
        return Color.GRAY;
    }

    public static Color getListSelectionForegroundInactive() {
        // Both inactive selection backgrounds have a luminance of at least 128 (212 and 128), so
        // getForegroundColor treats them as bright and this returns black under either scheme.
        return Colors.getForegroundColor(Colors.getListSelectionBackgroundInactive());
    }

	/**
	 * Adapts the input color to the given background: darkened on dark backgrounds, brightened on bright ones.
	 * @param bgColor the background color
	 * @param color the input color
	 * @return the adapted color
	 */
    public static Color getLookAndFeelColor(Color bgColor, Color color) {
        // Each darker pass keeps 70% of a channel and each brighter pass moves it 30% toward 255,
        // so four passes turn a channel of 200 into 140, 98, 69, 48 and a channel of 100 into 147,
        // 179, 202, 218. Any alpha is dropped.
        if (!isBrightColor(bgColor)) {
            color = darker(color);
            color = darker(color);
            color = darker(color);
            color = darker(color);
        } else {
            color = brighter(color);
            color = brighter(color);
            color = brighter(color);
            color = brighter(color);
        }
        return color;
    }

    public static Color getLookAndFeelColor(Color color) {
        return getLookAndFeelColor(getBackground(), color);
    }
    
    /**
     * Works opposite to getLookAndFeelColor: two brighter passes on dark schemes and one darker
     * pass on bright ones, raising contrast against the base background.
     */
    public static Color getLookAndFeelForegroundColor(Color color) {
        if (isDarkLookAndFeel()) {
            color = brighter(color);
            color = brighter(color);
        } else {
            color = darker(color);
        }
        return color;
    }

    /**
     * Moves each channel toward the base background by 0.8 times its luminance weight, so green
     * shifts most (about 57% of the gap) and blue least (about 6%). On white, (200,0,0) becomes
     * (209,146,15). Alpha is not carried over, unlike in getForegroundHighlightColor.
     */
    public static Color getBackgroundHighlightColor(Color color) {

        Color bgColor = getBackground();

        float factor = 0.8f;
        return new Color(
                color.getRed() + Math.round(0.2125f * factor * (bgColor.getRed() - color.getRed())),
                color.getGreen() + Math.round(0.7154f * factor * (bgColor.getGreen() - color.getGreen())),
                color.getBlue() + Math.round(0.0721f * factor * (bgColor.getBlue() - color.getBlue())));
    }

    /**
     * Same blend, but toward the base foreground (white or black), and it keeps the input's alpha.
     */
    public static Color getForegroundHighlightColor(Color color) {

        Color bgColor = getForeground();

        float factor = 0.8f;
        return new Color(
                color.getRed() + Math.round(0.2125f * factor * (bgColor.getRed() - color.getRed())),
                color.getGreen() + Math.round(0.7154f * factor * (bgColor.getGreen() - color.getGreen())),
                color.getBlue() + Math.round(0.0721f * factor * (bgColor.getBlue() - color.getBlue())),
                color.getAlpha());
    }

    public static Color getBackgroundRed() {
        return isDarkLookAndFeel() ? BACKGROUND_COLOR_RED_DARK : BACKGROUND_COLOR_RED_BRIGHT;
    }

    public static Color getBackgroundGreen() {
        return isDarkLookAndFeel() ? BACKGROUND_COLOR_GREEN_DARK : BACKGROUND_COLOR_GREEN_BRIGHT;
    }

    public static Color getBackgroundYellow() {
        return isDarkLookAndFeel() ? BACKGROUND_COLOR_YELLOW_DARK : BACKGROUND_COLOR_YELLOW_BRIGHT;
    }

    public static Color getBackgroundBlue() {
        return isDarkLookAndFeel() ? BACKGROUND_COLOR_BLUE_DARK : BACKGROUND_COLOR_BLUE_BRIGHT;
    }
    
    public static Color getBackgroundOrange() {
        return isDarkLookAndFeel() ? BACKGROUND_COLOR_ORANGE_DARK : BACKGROUND_COLOR_ORANGE_BRIGHT;
    }
    
    public static Color getForeground(Color c) {
        return getForeground(c, getBackground());
    }

    /**
     * Rescales all three channels by one factor so the luminance lands on the readable side: at
     * most 96 on a bright background, at least 160 on a dark one. Colors already on that side keep
     * their channels. Black (luminance 0) cannot be scaled, so it gets a fixed black or gray
     * instead.
     */
    public static Color getForeground(Color c, Color bgColor) {
        float avg = avgColor(c);
        if (avg == 0) {
            return isBrightColor(bgColor) ? new Color(0, 0, 0) : new Color(160, 160, 160);
        }
        // Example: (255,255,0) has luminance 237, so on a bright background f = 96/237 and the
        // result is (103,103,0).
        float f = isBrightColor(bgColor) ? Math.min(avg, 96) / avg : Math.max(160, avg) / avg;

        int rr = Math.round(f * c.getRed());
        int gg = Math.round(f * c.getGreen());
        int bb = Math.round(f * c.getBlue());

        // Scaling up can overshoot: (0,0,128) has luminance 9, so on a dark background f = 160/9
        // and blue becomes 2276, which is clamped to 255.
        int r = constrain(rr);
        int g = constrain(gg);
        int b = constrain(bb);

        return new Color(r, g, b);
    }

    private static int constrain(int v) {
        v = Math.max(0, v);
        v = Math.min(255, v);
        return v;
    }

    /**
     * Reads List.background directly, since getBackground itself depends on this check.
     */
    public static boolean isDarkLookAndFeel() {
        return !isBrightColor(UIManager.getColor("List.background"));
    }
    
    /**
     * Returns one of the two base foregrounds, white for dark and black for bright; a null
     * argument stands for the look-and-feel base background.
     */
    public static Color getForegroundColor(Color backgroundColor) {
        if (backgroundColor == null) {
            backgroundColor = getBackground();
        }
        return isBrightColor(backgroundColor) ? FOREGROUND0_COLOR_BRIGHT : FOREGROUND0_COLOR_DARK;
    }

    public static Color brighter(Color c) {
        int r = brighter(c.getRed());
        int g = brighter(c.getGreen());
        int b = brighter(c.getBlue());

        return new Color(r, g, b);
    }

    /**
     * Moves the channel 30% of the way toward 255, so 100 becomes 147 (146.5 rounded up).
     */
    private static int brighter(int c) {
        return Math.min(255, Math.round(c + (255 - c) * 0.3f));
    }

    /**
     * Scales each channel to 70%, so black stays black; alpha is dropped.
     */
    public static Color darker(Color c) {
        int r = Math.max(Math.round(c.getRed() * 0.7f), 0);
        int g = Math.max(Math.round(c.getGreen() * 0.7f), 0);
        int b = Math.max(Math.round(c.getBlue() * 0.7f), 0);

        return new Color(r, g, b);
    }

    /**
     * Pushes a color away from the scheme's background, brighter on dark and darker on bright;
     * weaker does the reverse.
     */
    public static Color stronger(Color c) {
        return isDarkLookAndFeel() ? brighter(c) : darker(c);
    }

    /**
     * Applies one step per level; zero or negative levels return c unchanged.
     */
    public static Color stronger(Color c, int level) {
        while (level-- > 0) {
            c = stronger(c);
        }
        return c;
    }

    public static Color weaker(Color c) {
        return isDarkLookAndFeel() ? darker(c) : brighter(c);
    }

    public static Color weaker(Color c, int level) {
        while (level-- > 0) {
            c = weaker(c);
        }
        return c;
    }
    
    /**
     * A luminance of 128 or more counts as bright, so (128,128,128) is bright and (32,32,32) is
     * dark.
     */
    public static boolean isBrightColor(Color color) {
        if (color == null) {
            color = Colors.getBackground();
        }
        int avgColor = avgColor(color);
        return avgColor >= 128;
    }

    /**
     * Weighted luminance whose weights sum to 1, so the result stays in 0..255. Green dominates:
     * pure green (0,255,0) gives 182, while pure blue gives 18.
     */
    public static int avgColor(Color color) {
        int avgColor = Math.round(0.2125f * color.getRed() + 0.7154f * color.getGreen()
                + 0.0721f * color.getBlue());
        return avgColor;
    }
    
    /**
     * Takes the gray halfway between the two luminances, with the half-difference truncated, and
     * uses the same value as alpha, so black on white gives (127,127,127,127).
     */
    public static Color inactiveColor(Color color, Color background) {
        int avgColor1 = avgColor(color);
        int avgColor2 = avgColor(background);
        avgColor1 = avgColor1 + (avgColor2 - avgColor1) / 2;
        return new Color(avgColor1, avgColor1, avgColor1, avgColor1);
    }

    /**
     * Null on dark schemes; on bright ones, the base gray stepped two levels, (223,223,223).
     */
    public static Color getDockableBackground() {
        if (Colors.isDarkLookAndFeel()) {
            return null;
        }
        return getBackground(2);
    }

    public static Color getDockableBackgroundOpaque() {
        return MiscUtil.dflt(getDockableBackground(), getPanelBackground());
    }

    public static Color getActiveTabComponentBackground() {
        return isDarkLookAndFeel() ? getBackground(2) : new Color(248, 248, 248);
    }
    
    /**
     * Dark schemes give (64,64,64); bright ones give getBackground(6), which is (159,159,159).
     */
    public static Color getTabComponentBorderColor() {
        return isDarkLookAndFeel() ? getBackground(2) : getBackground(6);
    }

    public static String getBackgroundStr() {
        return isDarkLookAndFeel() ? "dark" : "bright";
    }

    public static Color getETextPaneBackground() {
        return isDarkLookAndFeel() ? getPanelBackground2() : BACKGROUND0_COLOR_BRIGHT;
    }

    /**
     * Null on bright schemes.
     */
    public static Color getHTMLPaneBackground() {
        return isDarkLookAndFeel() ? new Color(42, 42, 42) : null;
    }

    /**
     * Two levels off the base foreground: (223,223,223) on dark, (32,32,32) on bright.
     */
    public static Color getGroupTitleForeground() {
        return getForeground(2);
    }

    /**
     * a must lie in 0..255, as the Color constructor requires.
     */
    public static Color withAlpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    public static Color getBrightFocusBorderColor() {
        return new Color(126, 175, 221);
    }
}
