/*
 * Builds a Swing Metal theme from a parsed element tree whose children are font and color
 * definitions. The constructor first gathers every color child into a key-to-color map, then reads
 * the six text fonts and all the theme colors from that map, and stores each in a final field.
 * Problems found while reading, such as a missing font, key or value, or an unparsable color, are
 * recorded in an ErrorHandler rather than thrown, and a default value is used instead. getErrors
 * exposes those messages afterwards. Colors that were not defined stay null and their getters fall
 * back to the inherited Metal values.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Implements a (Java) Swing {@link MetalTheme} from XML. Sample XML:
 * <pre>
 * &lt;metal-theme name="Start Theme"&gt;
 *   &lt;font key="controlTextFont" name="Arial" style="plain|bold|italic|bold,italic" size="10" /&gt;
 *   &lt;font key="systemTextFont" name="Arial" style="plain" size="10" /&gt;
 *   &lt;font key="userTextFont" name="Arial" style="plain" size="10" /&gt;
 *   &lt;font key="menuTextFont" name="Arial" style="plain" size="10" /&gt;
 *   &lt;font key="subTextFont" name="Arial" style="plain" size="9" /&gt;
 *   &lt;font key="windowTitleFont" name="Arial" style="plain" size="10" /&gt;
 *   &lt;color key="primary1" value="#6699CC" /&gt;
 * &lt;/metal-theme&gt;
 * </pre>
 */
public class XMLMetalTheme extends MetalTheme
{
    /**
     * Theme name from the "name" attribute of the root element, or a fixed default title when that
     * attribute is absent.
     */
    private final String name;

    /**
     * Text fonts, one per font child whose "key" matches the field name; never null, because an
     * undefined font becomes plain 12-point "Dialog".
     */
    private final FontUIResource controlTextFont;
    private final FontUIResource menuTextFont;
    private final FontUIResource subTextFont;
    private final FontUIResource systemTextFont;
    private final FontUIResource userTextFont;
    private final FontUIResource windowTitleFont;

    /**
     * Six colors the constructor treats as required; each is either the defined color or gray, so
     * these getters never return null.
     */
    private final ColorUIResource primary1;
    private final ColorUIResource primary2;
    private final ColorUIResource primary3;
    private final ColorUIResource secondary1;
    private final ColorUIResource secondary2;
    private final ColorUIResource secondary3;
    /**
     * Optional colors: null when the spec has no color with this key, in which case the matching
     * getter returns the superclass value instead.
     */
    private final ColorUIResource acceleratorForeground;
    private final ColorUIResource acceleratorSelectedForeground;
    private final ColorUIResource black;
    private final ColorUIResource control;
    private final ColorUIResource controlDarkShadow;
    private final ColorUIResource controlDisabled;
    private final ColorUIResource controlHighlight;
    private final ColorUIResource controlInfo;
    private final ColorUIResource controlShadow;
    private final ColorUIResource controlTextColor;
    private final ColorUIResource desktopColor;
    private final ColorUIResource focusColor;
    private final ColorUIResource highlightedTextColor;
    private final ColorUIResource inactiveControlTextColor;
    private final ColorUIResource inactiveSystemTextColor;
    private final ColorUIResource menuBackground;
    private final ColorUIResource menuDisabledForeground;
    private final ColorUIResource menuForeground;
    private final ColorUIResource menuSelectedBackground;
    private final ColorUIResource menuSelectedForeground;
    private final ColorUIResource primaryControl;
    private final ColorUIResource primaryControlDarkShadow;
    private final ColorUIResource primaryControlHighlight;
    private final ColorUIResource primaryControlInfo;
    private final ColorUIResource primaryControlShadow;
    private final ColorUIResource separatorBackground;
    private final ColorUIResource separatorForeground;
    private final ColorUIResource systemTextColor;
    private final ColorUIResource textHighlightColor;
    private final ColorUIResource userTextColor;
    private final ColorUIResource white;
    private final ColorUIResource windowBackground;
    private final ColorUIResource windowTitleBackground;
    private final ColorUIResource windowTitleForeground;
    private final ColorUIResource windowTitleInactiveBackground;
    private final ColorUIResource windowTitleInactiveForeground;

    /**
     * Collects every message raised by the constructor's helpers; it is created before the
     * constructor body runs, so the helpers can write to it during construction.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    public XMLMetalTheme(ElementTreeNode spec)
    {
        // Uses the two-argument getAttr so that a root element without a name still gets a usable
        // theme name.
        this.name = spec.getAttr("name", "Untitled Metal theme");

        // Filled once by collectColors, then only read by the color lookups below, so it must be
        // complete before any color field is assigned.
        Map<String,Color> colorMap = new HashMap<>();
        collectColors(spec, colorMap, errorHandler);

        // Each font is looked up independently; a missing one adds an error line but does not stop
        // the others from being read.
        this.controlTextFont = getFontUIResource("controlTextFont", spec, errorHandler);
        this.menuTextFont = getFontUIResource("menuTextFont", spec, errorHandler);
        this.subTextFont = getFontUIResource("subTextFont", spec, errorHandler);
        this.systemTextFont = getFontUIResource("systemTextFont", spec, errorHandler);
        this.userTextFont = getFontUIResource("userTextFont", spec, errorHandler);
        this.windowTitleFont = getFontUIResource("windowTitleFont", spec, errorHandler);

        // these colors are required 
        this.primary1 = getRequiredColorUIResource("primary1", colorMap, errorHandler);
        this.primary2 = getRequiredColorUIResource("primary2", colorMap, errorHandler);
        this.primary3 = getRequiredColorUIResource("primary3", colorMap, errorHandler);
        this.secondary1 = getRequiredColorUIResource("secondary1", colorMap, errorHandler);
        this.secondary2 = getRequiredColorUIResource("secondary2", colorMap, errorHandler);
        this.secondary3 = getRequiredColorUIResource("secondary3", colorMap, errorHandler);

        // Absent optional keys produce no error, unlike the six required colors above.
        this.acceleratorForeground = getColorUIResource("acceleratorForeground", colorMap);
        this.acceleratorSelectedForeground = getColorUIResource("acceleratorSelectedForeground", colorMap);
        this.black = getColorUIResource("black", colorMap);
        this.control = getColorUIResource("control", colorMap);
        this.controlDarkShadow = getColorUIResource("controlDarkShadow", colorMap);
        this.controlDisabled = getColorUIResource("controlDisabled", colorMap);
        this.controlHighlight = getColorUIResource("controlHighlight", colorMap);
        this.controlInfo = getColorUIResource("controlInfo", colorMap);
        this.controlShadow = getColorUIResource("controlShadow", colorMap);
        this.controlTextColor = getColorUIResource("controlTextColor", colorMap);
        this.desktopColor = getColorUIResource("desktopColor", colorMap);
        this.focusColor = getColorUIResource("focusColor", colorMap);
        this.highlightedTextColor = getColorUIResource("highlightedTextColor", colorMap);
        this.inactiveControlTextColor = getColorUIResource("inactiveControlTextColor", colorMap);
        this.inactiveSystemTextColor = getColorUIResource("inactiveSystemTextColor", colorMap);
        this.menuBackground = getColorUIResource("menuBackground", colorMap);
        this.menuDisabledForeground = getColorUIResource("menuDisabledForeground", colorMap);
        this.menuForeground = getColorUIResource("menuForeground", colorMap);
        this.menuSelectedBackground = getColorUIResource("menuSelectedBackground", colorMap);
        this.menuSelectedForeground = getColorUIResource("menuSelectedForeground", colorMap);
        this.primaryControl = getColorUIResource("primaryControl", colorMap);
        this.primaryControlDarkShadow = getColorUIResource("primaryControlDarkShadow", colorMap);
        this.primaryControlHighlight = getColorUIResource("primaryControlHighlight", colorMap);
        this.primaryControlInfo = getColorUIResource("primaryControlInfo", colorMap);
        this.primaryControlShadow = getColorUIResource("primaryControlShadow", colorMap);
        this.separatorBackground = getColorUIResource("separatorBackground", colorMap);
        this.separatorForeground = getColorUIResource("separatorForeground", colorMap);
        this.systemTextColor = getColorUIResource("systemTextColor", colorMap);
        this.textHighlightColor = getColorUIResource("textHighlightColor", colorMap);
        this.userTextColor = getColorUIResource("userTextColor", colorMap);
        this.white = getColorUIResource("white", colorMap);
        this.windowBackground = getColorUIResource("windowBackground", colorMap);
        this.windowTitleBackground = getColorUIResource("windowTitleBackground", colorMap);
        this.windowTitleForeground = getColorUIResource("windowTitleForeground", colorMap);
        this.windowTitleInactiveBackground = getColorUIResource("windowTitleInactiveBackground", colorMap);
        this.windowTitleInactiveForeground = getColorUIResource("windowTitleInactiveForeground", colorMap);
    }

    /**
     * Overrides the table hook with an empty body, so this theme puts nothing into UIDefaults
     * beyond what the standard getters provide.
     */
    @Override
    public void addCustomEntriesToTable(UIDefaults table)
    {
        // no custom entries
    }

    /**
     * Returns null when construction raised no problem; otherwise returns one "- message" line per
     * problem, in the order they were found.
     */
    public String getErrors()
    {
        return errorHandler.getErrorText();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public FontUIResource getWindowTitleFont()
    {
        return windowTitleFont;
    }

    @Override
    public FontUIResource getUserTextFont()
    {
        return userTextFont;
    }

    @Override
    public FontUIResource getSubTextFont()
    {
        return subTextFont;
    }

    @Override
    public FontUIResource getMenuTextFont()
    {
        return menuTextFont;
    }

    @Override
    public FontUIResource getSystemTextFont()
    {
        return systemTextFont;
    }

    @Override
    public FontUIResource getControlTextFont()
    {
        return controlTextFont;
    }

    /**
     * The six primary and secondary getters return their fields directly, with no inherited
     * fallback, because the constructor substitutes gray for any that are missing.
     */
    @Override
    protected ColorUIResource getPrimary1()
    {
        return primary1;
    }

    @Override
    protected ColorUIResource getPrimary2()
    {
        return primary2;
    }

    @Override
    protected ColorUIResource getPrimary3()
    {
        return primary3;
    }

    @Override
    protected ColorUIResource getSecondary1()
    {
        return secondary1;
    }

    @Override
    protected ColorUIResource getSecondary2()
    {
        return secondary2;
    }

    @Override
    protected ColorUIResource getSecondary3()
    {
        return secondary3;
    }

    /**
     * Every optional getter follows this pattern: the color from XML if one was given, otherwise
     * whatever the Metal superclass computes. The fallback is evaluated again on each call.
     */
    @Override
    public ColorUIResource getAcceleratorForeground()
    {
        return dflt(acceleratorForeground, super.getAcceleratorForeground());
    }

    @Override
    public ColorUIResource getAcceleratorSelectedForeground()
    {
        return dflt(acceleratorSelectedForeground, super.getAcceleratorSelectedForeground());
    }

    @Override
    protected ColorUIResource getBlack()
    {
        return dflt(black, super.getBlack());
    }

    @Override
    public ColorUIResource getControl()
    {
        return dflt(control, super.getControl());
    }

    @Override
    public ColorUIResource getControlDarkShadow()
    {
        return dflt(controlDarkShadow, super.getControlDarkShadow());
    }

    @Override
    public ColorUIResource getControlDisabled()
    {
        return dflt(controlDisabled, super.getControlDisabled());
    }

    @Override
    public ColorUIResource getControlHighlight()
    {
        return dflt(controlHighlight, super.getControlHighlight());
    }

    @Override
    public ColorUIResource getControlInfo()
    {
        return dflt(controlInfo, super.getControlInfo());
    }

    @Override
    public ColorUIResource getControlShadow()
    {
        return dflt(controlShadow, super.getControlShadow());
    }

    @Override
    public ColorUIResource getControlTextColor()
    {
        return dflt(controlTextColor, super.getControlTextColor());
    }

    @Override
    public ColorUIResource getDesktopColor()
    {
        return dflt(desktopColor, super.getDesktopColor());
    }

    @Override
    public ColorUIResource getFocusColor()
    {
        return dflt(focusColor, super.getFocusColor());
    }

    @Override
    public ColorUIResource getHighlightedTextColor()
    {
        return dflt(highlightedTextColor, super.getHighlightedTextColor());
    }

    @Override
    public ColorUIResource getInactiveControlTextColor()
    {
        return dflt(inactiveControlTextColor, super.getInactiveControlTextColor());
    }

    @Override
    public ColorUIResource getInactiveSystemTextColor()
    {
        return dflt(inactiveSystemTextColor, super.getInactiveSystemTextColor());
    }

    @Override
    public ColorUIResource getMenuBackground()
    {
        return dflt(menuBackground, super.getMenuBackground());
    }

    @Override
    public ColorUIResource getMenuDisabledForeground()
    {
        return dflt(menuDisabledForeground, super.getMenuDisabledForeground());
    }

    @Override
    public ColorUIResource getMenuForeground()
    {
        return dflt(menuForeground, super.getMenuForeground());
    }

    @Override
    public ColorUIResource getMenuSelectedBackground()
    {
        return dflt(menuSelectedBackground, super.getMenuSelectedBackground());
    }

    @Override
    public ColorUIResource getMenuSelectedForeground()
    {
        return dflt(menuSelectedForeground, super.getMenuSelectedForeground());
    }

    @Override
    public ColorUIResource getPrimaryControl()
    {
        return dflt(primaryControl, super.getPrimaryControl());
    }

    @Override
    public ColorUIResource getPrimaryControlDarkShadow()
    {
        return dflt(primaryControlDarkShadow, super.getPrimaryControlDarkShadow());
    }

    @Override
    public ColorUIResource getPrimaryControlHighlight()
    {
        return dflt(primaryControlHighlight, super.getPrimaryControlHighlight());
    }

    @Override
    public ColorUIResource getPrimaryControlInfo()
    {
        return dflt(primaryControlInfo, super.getPrimaryControlInfo());
    }

    @Override
    public ColorUIResource getPrimaryControlShadow()
    {
        return dflt(primaryControlShadow, super.getPrimaryControlShadow());
    }

    @Override
    public ColorUIResource getSeparatorBackground()
    {
        return dflt(separatorBackground, super.getSeparatorBackground());
    }

    @Override
    public ColorUIResource getSeparatorForeground()
    {
        return dflt(separatorForeground, super.getSeparatorForeground());
    }

    @Override
    public ColorUIResource getSystemTextColor()
    {
        return dflt(systemTextColor, super.getSystemTextColor());
    }

    @Override
    public ColorUIResource getTextHighlightColor()
    {
        return dflt(textHighlightColor, super.getTextHighlightColor());
    }

    @Override
    public ColorUIResource getUserTextColor()
    {
        return dflt(userTextColor, super.getUserTextColor());
    }

    @Override
    protected ColorUIResource getWhite()
    {
        return dflt(white, super.getWhite());
    }

    @Override
    public ColorUIResource getWindowBackground()
    {
        return dflt(windowBackground, super.getWindowBackground());
    }

    @Override
    public ColorUIResource getWindowTitleBackground()
    {
        return dflt(windowTitleBackground, super.getWindowTitleBackground());
    }

    @Override
    public ColorUIResource getWindowTitleForeground()
    {
        return dflt(windowTitleForeground, super.getWindowTitleForeground());
    }

    @Override
    public ColorUIResource getWindowTitleInactiveBackground()
    {
        return dflt(windowTitleInactiveBackground, super.getWindowTitleInactiveBackground());
    }

    @Override
    public ColorUIResource getWindowTitleInactiveForeground()
    {
        return dflt(windowTitleInactiveForeground, super.getWindowTitleInactiveForeground());
    }

    /**
     * Scans only the direct children named "color" and processes them in document order. A later
     * entry with the same key replaces an earlier one.
     */
    private static void collectColors(ElementTreeNode spec, Map<String,Color> colorMap, ErrorHandler errorHandler)
    {
        for (ElementTreeNode child: spec.children)
        {
            // Font children and any other element types are skipped here; fonts are located
            // separately by getFontUIResource.
            if (!"color".equals(child.elementName))
            {
                continue;
            }
            String key = child.getAttr("key");
            // Entries without a key or without a value are reported and skipped completely, so no
            // map entry is created for them.
            if (key == null)
            {
                errorHandler.handleError("Color definition with missing key found");
                continue;
            }
            String value = child.getAttr("value");
            if (value == null)
            {
                errorHandler.handleError("Value missing for color " + key);
                continue;
            }
            // A value may name an earlier key instead of a color literal. For example, if primary1
            // is "#6699CC", a later entry key="focusColor" value="primary1" reuses that same
            // color. Only keys defined above this entry can be referenced this way.
            Color c = colorMap.get(value);
            if (c != null)
            {
                colorMap.put(key, c);
                continue;
            }
            try
            {
                // Color.decode accepts numeric strings such as "#6699CC" or "0x6699CC" and yields
                // the RGB value 0x6699CC.
                c = Color.decode(value);
                colorMap.put(key, c);
            }
            catch (NumberFormatException e)
            {
                errorHandler.handleError("Unable to parse color value '" + value + "' for color " + key);
            }
            // c is still null only when decoding threw an exception, so the key is mapped to gray.
            // A required color with a bad value therefore becomes gray without a second "not
            // defined" error.
            if (c == null)
            {
                colorMap.put(key, Color.GRAY);
            }
        }
    }

    /**
     * Finds the first font child whose "key" attribute equals name. Attributes missing on that
     * child default to the name "Dialog", no style and size 12.
     */
    private static FontUIResource getFontUIResource(String name, ElementTreeNode spec, ErrorHandler errorHandler)
    {
        ElementTreeNode fontNode = ElementTreeUtil.findChildWithAttr(spec, "font", "key", name);
        if (fontNode == null)
        {
            errorHandler.handleError("Font not defined: " + name);
            return new FontUIResource(new Font("Dialog", Font.PLAIN, 12));
        }

        String fontName = fontNode.getAttr("name", "Dialog");
        String fontStyle = fontNode.getAttr("style", "");
        int fontSize = fontNode.getAttrInt("size", 12);

        // Style is built by substring tests on the style text, so "bold,italic" gives BOLD|ITALIC.
        // "plain", an empty string or any unrecognised word leaves the style as PLAIN.
        int style = Font.PLAIN;
        if (fontStyle.indexOf("bold") >= 0)
        {
            style |= Font.BOLD;
        }
        if (fontStyle.indexOf("italic") >= 0)
        {
            style |= Font.ITALIC;
        }
        return new FontUIResource(fontName, style, fontSize);
    }

    /**
     * Required lookup: an absent key is reported as an error and replaced by gray, so the theme
     * never ends up with a null value in these six slots.
     */
    private static ColorUIResource getRequiredColorUIResource(String name, Map<String,Color> colorMap,
        ErrorHandler errorHandler)
    {
        Color c = colorMap.get(name);

        if (c == null)
        {
            errorHandler.handleError("Required color not defined: " + name);
            return new ColorUIResource(Color.GRAY);
        }
        return new ColorUIResource(c);
    }

    /**
     * Optional lookup: returns null rather than a default, which leaves the fallback to the
     * getters through dflt.
     */
    private static ColorUIResource getColorUIResource(String name, Map<String,Color> colorMap)
    {
        Color c = colorMap.get(name);
        if (c != null)
        {
            return new ColorUIResource(c);
        }
        return null;
    }

    /**
     * Returns v unless it is null, in which case it returns d.
     */
    private static <T> T dflt(T v, T d)
    {
        return (v != null ? v : d);
    }

    /**
     * Accumulates messages as text. The builder is created on the first error, which lets
     * getErrorText tell "no errors" (null) apart from any message.
     */
    public static class ErrorHandler
    {
        private StringBuilder errorText;

        public void handleError(String message)
        {
            if (errorText == null)
            {
                errorText = new StringBuilder();
            }
            errorText.append("- ");
            errorText.append(message);
            errorText.append('\n');
        }

        /**
         * Returns null if handleError was never called; otherwise returns the full text, with each
         * line ending in a newline.
         */
        public String getErrorText()
        {
            if (errorText == null)
            {
                return null;
            }
            return errorText.toString();
        }

    }

}
