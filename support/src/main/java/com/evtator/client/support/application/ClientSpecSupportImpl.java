/*
 * Installs itself as the global PlatformSupport so dialog-def loading on the client gets client
 * behaviour. Item defs get their expressions set, while column defs and length checks are left
 * alone. getPx turns a length and unit into screen pixels, and parseLength parses strings such as
 * "1.5cm" into a LengthAttribute and reports bad input through the ErrorHandler.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.support.util.PlatformSupport;
import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.LengthAttribute;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Client side implementation of PlatformSupport; sets up the expressions of dialog-def items when they are loaded.
 */
public class ClientSpecSupportImpl implements PlatformSupport {

  /**
   * Font metrics for EM, EX and LN are measured with this context, which uses anti-aliasing and
   * integer metrics; the results are in points.
   */
  private static final FontRenderContext frc =
      new FontRenderContext(/*Transform*/ null, /*isAntiAliased*/ true, /*usesFractionalMetrics*/ false);

  public static void install() {
    // This must run before dialog defs are loaded, because parseLength and loading code look up
    // the instance stored here.
    PlatformSupportInstance.instance = new ClientSpecSupportImpl();
  }

  @Override
  public void init(ItemDef itemDef, ErrorHandler errorHandler) {
    DialogDefUtil.setExpr(itemDef, errorHandler);
  }

  @Override
  public void init(ColumnDef columnDef, ErrorHandler errorHandler) {
    // do nothing on client
  }

  @Override
  public void checkLength(LengthAttribute lengthAttribute, ErrorHandler errorHandler) {
    // do nothing on client
  }

  @Override
  public int getPx(float value, LengthAttribute.Unit unit, Font f) {
    int dpi;
    if (AppEnvironment.isWeb()) {
      // Web runs use a fixed 72 dpi, so one point is one pixel there.
      dpi = 72;
    } else {
      dpi = CSSwingUtilities.getDPI();
    }
    if (unit == null) {
      // A missing unit counts as pixels.
      unit = LengthAttribute.Unit.PX;
    }
    switch (unit) {
      case CM:
        // For example, at 96 dpi 2.54 cm gives 1 inch, which is 96 px.
        return Math.round(value / 2.54f * dpi);
      case EM:
        if (f != null) {
          // The width of "M" in points is scaled to the dpi. For example, a 10pt "M" at 96 dpi
          // gives about 13 px per em.
          return (int) Math.round(value * f.getStringBounds("M", frc).getWidth() / 72d * dpi);
        } else {
          throw new IllegalStateException("Missing font when accessing EM size");
        }
      case EX:
        if (f != null) {
          return (int) Math.round(value * f.getStringBounds("x", frc).getHeight() / 72d * dpi);
        } else {
          throw new IllegalStateException("Missing font when accessing EX size");
        }
      case IN:
        return Math.round(value * dpi);
      case LN:
        if (f != null) {
          // line height of the font
          float ln = f.getLineMetrics("Ag", frc).getHeight();
          return Math.round(value * ln / 72f * dpi);
        } else {
          throw new IllegalStateException("Missing font when accessing LN size");
        }
      case MM:
        return Math.round(value / 25.4f * dpi);
      case PC:
        return Math.round(value * 12f / 72f * dpi);
      case PT:
        // For example, 10 pt at 96 dpi is 13.33, which rounds to 13 px.
        return Math.round(value / 72f * dpi);
      case PX:
        return Math.round(value);
      default:
        throw new IllegalStateException("Unhandled unit of measure: " + unit);
    }
  }

  @Override
  public void parseLength(String strValue, float defaultValue, LengthAttribute.Unit defaultUnit, ErrorHandler errorHandler,
      LengthAttribute lengthAttr) {
    float value;
    LengthAttribute.Unit unit;
    try {
      strValue = strValue.trim(); // trim whitespace
      ParsePosition pos = new ParsePosition(0);
      // A US number format is used so that '.' is always the decimal separator, whatever the
      // default locale.
      NumberFormat nf = NumberFormat.getInstance(Locale.US);
      try {
        // NumberFormat.parse with a ParsePosition returns null when no number is found. The
        // resulting NullPointerException is how empty or non-numeric input is detected.
        value = nf.parse(strValue, pos).floatValue();
      } catch (NullPointerException npe) {
        // empty or unparsable value
        throw new LengthParseException("Invalid value '" + strValue + "'");
      }
      // Whatever follows the number is the unit. For example, "1.5 cm" leaves "cm", which becomes
      // CM when upper-cased.
      String unitStr = strValue.substring(pos.getIndex()).trim();
      if (unitStr.length() > 0) {
        try {
          unit = LengthAttribute.Unit.valueOf(unitStr.toUpperCase());
        } catch (IllegalArgumentException iae) {
          throw new LengthParseException("Invalid unit of measure '" + unitStr + "'");
        }
      } else {
        unit = LengthAttribute.Unit.PX;
      }
    } catch (LengthParseException exc) {
      errorHandler.error("Invalid dimension '" + strValue + "' (" + exc.getMessage() + ")", null);
      // Invalid input is reported, and the attribute falls back to the caller's default value and
      // unit instead of failing.
      value = defaultValue;
      unit = defaultUnit;
    }
    lengthAttr.set(value, unit);

    // When this class is the installed instance, the check does nothing.
    if (PlatformSupportInstance.instance != null) {
      PlatformSupportInstance.instance.checkLength(lengthAttr, errorHandler);
    }
  }

  private static class LengthParseException extends Exception {

    public LengthParseException(String msg) {
      super(msg);
    }
  }

}
