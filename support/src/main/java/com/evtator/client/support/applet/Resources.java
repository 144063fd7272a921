package com.evtator.client.support.applet;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Localizer;

import java.awt.Color;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Access resources, predominately icons.
 *
 */
public class Resources {

  /**
   * Message lookups for this class go through this shared localizer.
   */
  public static final Localizer localizer = new Localizer(Resources.class);

  /**
   * See {@code Localizer.getLocalizedString(String, Object[])}.
   */
  public static String getLocalizedString(String key, Object... messageParams) {
    return localizer.getLocalizedString(key, messageParams);
  }

  /**
   * Get icon resource from default class {@code Resources} and the current background color.
   *
   * @param name
   *          name of the resource, will be prefixed with "res/"
   * @return an Icon instance or null if not found
   */
  public static Icon getIcon(String name) {
    return getIcon("res/" + name, Resources.class);
  }

  /**
   * Get icon resource from a specified {@link Class} and the current background color.
   *
   * @param name
   *          name of the resource
   * @param clazz
   *          class for resource lookup
   * @return an Icon instance or null if not found
   */
  public static Icon getIcon(String name, Class<?> clazz) {
    return getIcon(name, clazz, Colors.getBackground());
  }

  /**
   * Get icon resource from a default {@link Class} and specified background color.
   *
   * @param name
   *          name of the resource
   * @param bgColor
   *          current background color
   * @return an Icon instance or null if not found
   */
  public static Icon getIcon(String name, Color bgColor) {
    return getIcon(name, Resources.class, bgColor);
  }

  /**
   * Get icon resource from a specified {@link Class} and background color.
   * <br />
   * If background color indicates a dark background color the associated bright icon (name -Bright)
   * is searched without notifying. Only if this could not be found the original icon is used.
   *
   * @param name
   *          name of the resource
   * @param clazz
   *          class for resource lookup
   * @param bgColor
   *          current background color
   * @return an Icon instance or null if not found
   */
  public static Icon getIcon(String name, Class<?> clazz, Color bgColor) {
    URL resource = null;
    // On a dark background the "-Bright" variant is tried first, falling back to the plain icon.
    if (!Colors.isBrightColor(bgColor)) {
      String brightIconRes = brightIconRes(name);
      if (brightIconRes != null) {
        // A missing bright variant yields null here and no warning is printed; only the final
        // lookup warns.
        resource = clazz.getResource(brightIconRes);
      }
    }
    if (resource == null) {
      resource = clazz.getResource(name);
    }
    if (resource != null) {
      return new ImageIcon(resource);
    }
    // Only the requested name is reported, even when a bright variant was also tried.
    System.err.println("Warning: icon resource '" + name + "' does not exist for class " + clazz);
    return null;
  }

  private static String brightIconRes(String iconRes) {
    // The suffix goes before the last dot, for example "res/a.png" becomes "res/a-Bright.png"; a
    // name without a dot has no bright variant.
    int idx = iconRes.lastIndexOf('.');
    if (idx >= 0) {
      return iconRes.substring(0, idx) + "-Bright" + iconRes.substring(idx);
    }
    return null;
  }

  public static Icon getBigThrobberIcon() {
    return getIcon("throbber-big.gif");
  }

  public static Icon getMiniThrobberIcon() {
    return getIcon("mini-throbber.gif");
  }

  public static Icon getThrobberIcon() {
    return getIcon("throbber.gif");
  }

  public static Icon[] getAnimatedThrobberIcons() {
    // Twelve animation frames, loaded as Throbber-32-01.png up to Throbber-32-12.png.
    Icon[] icons = new Icon[12];
    for (int i = 1; i <= icons.length; ++i) {
      // Indices below 10 are zero-padded so names have two digits, for example 7 becomes "07".
      icons[i-1] = getIcon("Throbber-32-" + (i < 10 ? "0" + i : i) + ".png");
      // Only checked when assertions are enabled; otherwise a missing frame leaves a null in the
      // array.
      assert icons[i-1] != null : "Throbber icon with index " + i + " not found";
    }
    return icons;
  }
}
