/*
 * Holds the reader's colors, borders, fonts and default refresh interval, read from a Properties
 * object. The constructor resolves each public final field once through an overloaded
 * getConfigProperty, chosen by the type of the default value. Each overload returns the default
 * when the key is absent, and prints a warning and returns the default when the text cannot be
 * parsed, so a bad entry never stops construction. Colors go through Color.decode, while borders
 * and fonts are comma-separated lists.
 */
package com.evtator.client.support.applet.rssreader;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class RSSReaderConfig {

    /**
     * Kept so the String overload can still be queried after construction.
     */
    private final Properties configProperties;

    public final Color configPanelBg;
    public final Color configMenuBarFg;
    public final Color configMenuBarArmedFg;
    public final Color configMenuBarBg;
    public final Color configMenuBarArmedBg;
    public final Border configMessageBorder;
    public final Color configLogoBg;
    public final Border configLogoBorder;
    public final Border configMenuBarBorder;
    public final Font configMenuBarFont;
    public final Border configChannelInfoBorder;
    public final Font configLinkFont;
    public final Border configLinkBorder;
    public final Font configChannelTitleFont;
    public final Font configChannelDateFont;
    public final Border configItemImageBorder;
    public final int configDefaultRefreshInterval;
    public final Color configActiveButtonFg;
    public final Border configIndexLabelBorder;
    public final String configKeyMessageTemplate;
    public final Border configStatusBarBorder;

    public RSSReaderConfig(Properties properties) {
        configProperties = properties;
        
        configPanelBg = getConfigProperty("panel-background", Color.LIGHT_GRAY);
        configMenuBarFg = getConfigProperty("menubar-foreground-color", Color.WHITE);
        configMenuBarArmedFg = getConfigProperty("menubar-armed-foreground-color", Color.WHITE);
        configMenuBarBg = getConfigProperty("menubar-background-color", Color.BLACK);
        configMenuBarArmedBg = getConfigProperty("menubar-armed-background-color", Color.DARK_GRAY);
        configMessageBorder = getConfigProperty("message-insets", BorderFactory.createEmptyBorder());
        configLogoBg = getConfigProperty("logo-background", Color.WHITE);
        configLogoBorder = getConfigProperty("logo-insets", BorderFactory.createEmptyBorder(8, 8, 8, 8));
        configMenuBarBorder = getConfigProperty("menubar-insets", BorderFactory.createEmptyBorder(5, 0, 5, 0));
        configMenuBarFont = getConfigProperty("menubar-font", new Font("Dialog", Font.BOLD, 12));
        configChannelInfoBorder = getConfigProperty("channel-info-insets", BorderFactory.createEmptyBorder(8, 8, 2, 8));
        configLinkFont = getConfigProperty("link-font", new Font("Dialog", Font.PLAIN, 11));
        configLinkBorder = getConfigProperty("link-insets", BorderFactory.createEmptyBorder(0, 4, 2, 0));
        configChannelTitleFont = getConfigProperty("channel-title-font", new Font("Dialog", Font.PLAIN, 11));
        configChannelDateFont = getConfigProperty("channel-date-font", new Font("Dialog", Font.PLAIN, 11));
        configItemImageBorder = getConfigProperty("item-image-insets", BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Used as the fallback value 5 when the key is missing or not a plain integer.
        configDefaultRefreshInterval = getConfigProperty("default-refresh-interval", 5);
        configActiveButtonFg = getConfigProperty("active-button-foreground-color", Color.RED);
        configIndexLabelBorder = getConfigProperty("index-label-insets", BorderFactory.createEmptyBorder());
        // A fixed key name, not read from the properties.
        configKeyMessageTemplate = "message.template";
        configStatusBarBorder = getConfigProperty("statusbar-insets", BorderFactory.createEmptyBorder());
    }

    /**
     * Returns the raw text with no parsing and no warning.
     */
    public String getConfigProperty(String key, String dflt) {
        return configProperties.getProperty(key, dflt);
    }

    /**
     * Color.decode takes forms such as "#FF0000" or "0xFF0000", so "#FF0000" gives red; anything
     * else prints a warning and yields the default.
     */
    public Color getConfigProperty(String key, Color dflt) {
        String value = configProperties.getProperty(key);
        if (value == null) {
            return dflt;
        } else {
            try {
                return Color.decode(value);
            } catch (NumberFormatException e) {
                System.err.println("Warning: unable to parse color value '" + value + "' for key " + key);
                return dflt;
            }
        }
    }

    /**
     * Expects "top,left,bottom,right" and builds an empty border with those insets; "8, 8, 2, 8"
     * gives insets 8,8,2,8 because each part is trimmed. Fewer than four parts or a non-number
     * falls into the catch and returns the default, and parts after the fourth are ignored.
     */
    public Border getConfigProperty(String key, Border dflt) {
        String value = configProperties.getProperty(key);
        if (value == null) {
            return dflt;
        } else {
            try {
                String[] parts = value.split(",");
                int top = Integer.parseInt(parts[0].trim());
                int left = Integer.parseInt(parts[1].trim());
                int bottom = Integer.parseInt(parts[2].trim());
                int right = Integer.parseInt(parts[3].trim());
                return BorderFactory.createEmptyBorder(top, left, bottom, right);
            } catch (Exception e) {
                System.err.println("Warning: unable to parse border value '" + value + "' for key " + key);
                return dflt;
            }
        }
    }
    
    /**
     * The value is not trimmed, so " 5" fails to parse and the default is returned.
     */
    public int getConfigProperty(String key, int dflt) {
        String value = configProperties.getProperty(key);
        if (value == null) {
            return dflt;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                System.err.println("Warning: unable to parse int value '" + value + "' for key " + key);
                return dflt;
            }
        }
    }

    /**
     * Expects "name, style, size". For "Dialog, bold italic, 12" the style part lowercases to "
     * bold italic", splits on spaces into "", "bold" and "italic", and yields BOLD plus ITALIC at
     * size 12. Unknown style words are ignored, and " plain" with its leading space misses the
     * plain test but still ends as PLAIN because no style word matches.
     */
    public Font getConfigProperty(String key, Font dflt) {
        String value = configProperties.getProperty(key);
        if (value == null) {
            return dflt;
        } else {
            try {
                String[] parts = value.split(",");
                String name = parts[0].trim();
                int style = Font.PLAIN;
                if (!"plain".equalsIgnoreCase(parts[1].toLowerCase())) {
                    List<String> styles = Arrays.asList(parts[1].toLowerCase().split(" "));
                    if (styles.contains("bold")) {
                        style |= Font.BOLD;
                    }
                    if (styles.contains("italic")) {
                        style |= Font.ITALIC;
                    }
                }
                int size = Integer.parseInt(parts[2].trim());
                return new Font(name, style, size);
            } catch (Exception e) {
                System.err.println("Warning: unable to parse Font value '" + value + "' for key " + key);
                return dflt;
            }
        }
    }

}
