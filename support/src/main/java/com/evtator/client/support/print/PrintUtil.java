package com.evtator.client.support.print;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * Utility methods for printing.
 *
 */
public class PrintUtil
{
	public static final Color BRIGHT_FOREGROUND_COLOR = Color.WHITE;

	/**
	 * Per-thread printing flag, so isPrinting() without a Graphics still reports true for code
	 * drawn on the thread that called setPrintingRenderingHint. It stays set until
	 * unsetPrintingRenderingHint runs on the same thread.
	 */
	private static ThreadLocal<Boolean> isPrintingTL = new ThreadLocal<Boolean>();
	
	/**
	 * Rendering hint key that marks a graphics context as being used for printing.
	 */
	private static class PrintingRenderingHint extends RenderingHints.Key
	{
		public static final RenderingHints.Key KEY = new PrintingRenderingHint();
	
		/**
		 * Singleton.
		 */
		private PrintingRenderingHint() 
		{
			super(0);
		}
	
		/**
		 * @see java.awt.RenderingHints.Key#isCompatibleValue(java.lang.Object)
		 */
		@Override
		public boolean isCompatibleValue(Object val)
		{
			// Null must be accepted because unsetPrintingRenderingHint clears the hint by setting
			// it to null. Any other non-Boolean value is rejected by setRenderingHint.
			return val == null || val instanceof Boolean;
		}
	
		/**
		 * Returns whether the hint is set to true on the given graphics context.
		 */
		public static boolean isPaintingDragImage(Graphics g)
		{
			// Throws ClassCastException if g is not a Graphics2D.
			Graphics2D g2 = (Graphics2D)g;
			Object hint = g2.getRenderingHint(KEY);
			return (hint instanceof Boolean) && ((Boolean)hint).booleanValue();
		}
	
		/**
		 * Set rendering hint to true.
		 */
		public static void setRenderingHint(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(KEY, Boolean.TRUE);
		}	
	}

	/**
	 * Sets the print rendering hint on the given graphics context.
	 */
	public static void setPrintingRenderingHint(Graphics2D g2)
	{
		g2.setRenderingHint(PrintingRenderingHint.KEY, Boolean.TRUE);
		isPrintingTL.set(Boolean.TRUE);
	}

	/**
	 * Unsets the print rendering hint on the given graphics context.
	 */
	public static void unsetPrintingRenderingHint(Graphics2D g2)
	{
		g2.setRenderingHint(PrintingRenderingHint.KEY, null);
		isPrintingTL.set(Boolean.FALSE);
	}

	/**
	 * True if either the hint on this context or the per-thread flag is set. Contexts derived
	 * without the hint still count as printing on a flagged thread. Throws ClassCastException for
	 * a non-Graphics2D context.
	 */
	public static boolean isPrinting(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		Object hint = g2.getRenderingHint(PrintingRenderingHint.KEY);
		if ((hint instanceof Boolean) && ((Boolean)hint).booleanValue())
		{
			return true;
		}
		
		return isPrinting();
	}
	
	public static boolean isPrinting()
	{
		Boolean b = isPrintingTL.get();
		if (b!=null && b.booleanValue())
		{
			return true;
		}
		return false;
	}

	//--- drawRect ---------------------------------------------------------------------------------
	
	public static void drawRect(Graphics g, double x, double y, double width, double height)
	{
		Graphics2D g2 = (Graphics2D)g;
		if (isPrinting(g2))
		{
			Stroke s = g2.getStroke();
			// The previous stroke is saved and restored so the print line stroke does not leak
			// into later drawing on this context.
			g2.setStroke(ApplicationSession.getDefaultPrintLineStroke());
			Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
			g2.draw(r);
			g2.setStroke(s);
		}
		else
		{
			// Screen path rounds each value on its own, so a rectangle from 0.4 to 10.6 (x 0.4,
			// width 10.2) becomes x 0, width 10.
			g.drawRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width), (int)Math.round(height));
		}
	}

	//--- fillRect ---------------------------------------------------------------------------------
	
	public static void fillRect(Graphics g, double x, double y, double width, double height)
	{
		Graphics2D g2 = (Graphics2D)g;
		if (isPrinting(g2))
		{
			Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
			g2.fill(r);
		}
		else
		{
			g.fillRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width), (int)Math.round(height));
		}
	}

	/**
	 * Fill a rectangle without touching the outline.
	 */
	public static void fillRectInner(Graphics g, double x, double y, double width, double height)
	{
		Graphics2D g2 = (Graphics2D)g;
		if (isPrinting(g2))
		{
			// The fill is inset by half the print line width on every side, so it ends where an
			// outline drawn with that stroke begins. With a width of 1.0 the inset is 0.5 and the
			// size shrinks by 1.0.
			double halfStrokeWidth = ApplicationSession.getDefaultPrintLineStroke().getLineWidth() / 2f;
			
			Rectangle2D.Double r = new Rectangle2D.Double(x + halfStrokeWidth, y + halfStrokeWidth, width - 2 * halfStrokeWidth, height - 2 * halfStrokeWidth);
			g2.fill(r);
		}
		else
		{
			// The screen outline covers x..x+width inclusive, so the fill starts one pixel in and
			// is one pixel smaller. It keeps the right and bottom edge pixel of a drawRect
			// outline.
			g.fillRect((int)Math.round(x) + 1, (int)Math.round(y) + 1, (int)Math.round(width) - 1, (int)Math.round(height) - 1);
		}
	}

	public static void clipRect(Graphics g, double x, double y, double width, double height)
	{
		Graphics2D g2 = (Graphics2D)g;
		if (isPrinting(g2))
		{
			// extend the clip by half a print line width on each side
			double halfStrokeWidth = ApplicationSession.getDefaultPrintLineStroke().getLineWidth() / 2f;
			// With a line width of 1.0 the clip grows by 0.5 on each side. A rectangle stroked on
			// the given bounds is then not cut in half.
			Rectangle2D.Double r = new Rectangle2D.Double(x - halfStrokeWidth, y - halfStrokeWidth, width + 2 * halfStrokeWidth, height + 2 * halfStrokeWidth);
			g2.clip(r);
		}
		else
		{
			// The extra pixel keeps the right and bottom edge of a drawRect outline, which lies at
			// x+width, inside the clip.
			g.clipRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width) + 1, (int)Math.round(height) + 1);
		}
	}

	//--- drawLine ---------------------------------------------------------------------------------
	
	public static void drawLine(Graphics g, double x1, double y1, double x2, double y2)
	{
		Graphics2D g2 = (Graphics2D)g;
		if (isPrinting(g2))
		{
			Stroke s = g2.getStroke();
			g2.setStroke(ApplicationSession.getDefaultPrintLineStroke());
			Line2D.Double l = new Line2D.Double(x1, y1, x2, y2);
			g2.draw(l);
			g2.setStroke(s);
		}
		else
		{
			g.drawLine((int)Math.round(x1), (int)Math.round(y1), (int)Math.round(x2), (int)Math.round(y2));
		}
	}

	//--- imageableWidth ----------------------------------------------------------------------------------------------
	
	/**
	 * Returns the stored print scalefactor. 100% is interpreted as no scaling.
	 */
	public static double getPrintScaleFactor(ApplicationSession appSession)
	{
		AXml userPrefsXml = appSession.getUserPreferences().getXml();
		// The preference is stored in whole percent, so 150 gives 1.5 and a missing value gives
		// 1.0. A stored 0 gives 0.0 and makes getImageableWidth divide by zero, giving infinity.
		int scaleFactorPercent = userPrefsXml.getInt("printing@scale-factor", 100);
		return (double)scaleFactorPercent / 100d;
	}
	
	/**
	 * Returns the imageable width of the page format divided by the stored print scalefactor.
	 */
	public static double getImageableWidth(ApplicationSession appSession, PageFormat pageFormat)
	{
		// Content is laid out in unscaled units. At a factor of 0.5, a 468pt imageable width
		// yields 936 layout units.
		return pageFormat.getImageableWidth() / getPrintScaleFactor(appSession);
	}

	//--- Fonts ------------------------------------------------------------------------------------

	/**
	 * Retrieve a print style font.
	 * 
	 * @param printStylesXml
	 * @param key
	 * @return The Font.
	 */
	public static Font getPrintFont(AXml printStylesXml, String key)
	{
		return getPrintFont(printStylesXml, key, new Font("Serif", Font.PLAIN, 12));
	}

	public static Font getPrintFont(AXml printStylesXml, String key, Font dflt)
	{
		Font font = dflt;
		if (printStylesXml != null)
		{
			// Only the first print-style whose key attribute matches is used. Without a match,
			// dflt is returned unchanged, even if it is null.
			AXml printStyle = printStylesXml.find("print-style@key", key);
			
			if (printStyle != null)
			{
				// Absent attributes fall back to Serif 12 plain, not to dflt. A style present with
				// no attributes therefore replaces the caller's default.
				String fontName  = printStyle.get("@font-name", "Serif");
				int fontSize  = printStyle.getAttrInt("font-size", 12);
				boolean bold = printStyle.getAttrBoolean("bold", false);
				boolean italic = printStyle.getAttrBoolean("italic", false);
				
				int fontStyle = 0;
				if (bold)
					fontStyle |= Font.BOLD;
				
				if (italic)
					fontStyle |= Font.ITALIC;
					
				font = new Font(fontName, fontStyle, fontSize);
			}
		}
		
		return font;
	}
	
	/**
	 * Retrieve a print style attribute.
	 * 
	 * @param printStylesXml
	 * @param styleKey
	 * @param attr
	 * @return The attribute value, or an empty string if not found.
	 */
	public static String getPrintStyleAttribute(AXml printStylesXml, String styleKey, String attr)
	{
		if (printStylesXml == null)
			return "";
			
		// An empty string stands for both a missing style and a missing attribute, so callers
		// cannot tell them apart.
		String value = "";
		
		AXml printStyle = printStylesXml.find("print-style@key", styleKey);
		
		if (printStyle != null)
			value = printStyle.getAttr(attr, "");
		
		return value;
	}
	
	/**
	 * A null background is treated as bright and gets black text.
	 */
	public static Color getForegroundColor(Color backgroundColor)
	{
		if (backgroundColor == null)
		{
			return Color.BLACK;
		}
		else
		{
			return isBrightColor(backgroundColor) ? Color.BLACK : BRIGHT_FOREGROUND_COLOR;
		}
	}

	public static boolean isBrightColor(Color color)
	{
		// Weighted luminance on a 0-255 scale, with green dominant. Pure green gives about 182 and
		// is bright. Pure blue gives about 18 and is dark. Alpha is ignored.
		int avgColor = Math.round(0.2125F * color.getRed() + 0.7154F * color.getGreen() + 0.0721F * color.getBlue());
		boolean isBright = (avgColor >= 128);
		return isBright;
	}
	
	/**
	 * Draws a String fitted into the given width, with the position rounded to whole pixels.
	 * @param g the Graphics to draw to.
	 * @param text the String to draw.
	 * @param x the horizontal start position.
	 * @param y the vertical start position.
	 * @param width the width the String should fit into.
	 */
	public static void drawStringFit(Graphics g, String text, float x, float y, int width)
	{
		GraphicsUtil.drawStringFit(g, text, Math.round(x), Math.round(y), width);
	}

	public static void drawStringFit2D(Graphics g, String text, float x, float y, float width)
	{
		GraphicsUtil.drawStringFit2D(g, text, x, y, width);
	}
	
	/**
	 * Draws a String as multiple lines into the given area.
	 * @param g2 the Graphics2D to draw to.
	 * @param text the String to draw.
	 * @param x the left horizontal start point of each line.
	 * @param y the top vertical start point of each line.
	 * @param width the maximum width the String should fit into.
	 * @param height the maximum height the String should fit into.
	 * @param hAlign horizontal alignment of the text lines
	 * @param vAlign vertical alignment of the text lines
	 */
	public static void drawTextLines(Graphics2D g2, String text, float x, float y, float width, float height, int hAlign, int vAlign)
	{
		GraphicsUtil.drawTextLines(g2, text, x, y, width, height, hAlign, vAlign);
	}
	
	/**
	 * Like Graphics2D.hitClip, with the float rectangle coordinates rounded to int.
	 * @return true if the rectangle intersects the clip, false otherwise.
	 */
	public static boolean hitClip(Graphics2D g2, float x, float y, float width, float height) 
	{
		// Each value is rounded on its own, so a width of 10.4 from x 0.6 checks x 1, width 10 and
		// can miss the last partial pixel.
		return g2.hitClip(Math.round(x), Math.round(y), Math.round(width), Math.round(height));
	}
}
