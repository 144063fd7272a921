package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

//##
//#########################################################################################################################
//##
//##  PUBLIC
//##
//##    CLASS


public class CueTextPainter {

  protected Object cueText; // Object to make a lazy evaluation possible, see getCueText()
  protected boolean paintCueTextWhenFocused;    // whether to paint the cue text when the component is focused
  protected final JComponent component;

  //#########################################################################################################################
  //##
  //##  PUBLIC
  //##
  //##    CONSTRUCTORS
  
  
  
  public CueTextPainter(JComponent component) {
    this(component, null);
  }
  
  public CueTextPainter(JComponent component, Object cueText) {
    this.component = component;
    this.cueText = cueText;

    // What is painted depends on focus unless paintCueTextWhenFocused is set, so every focus
    // change needs a repaint.
    component.addFocusListener(new FocusListener() {
      public void focusLost(FocusEvent e)
      {
        CueTextPainter.this.focusLost();
      }
      public void focusGained(FocusEvent e)
      {
        CueTextPainter.this.focusGained();
      }
    });
  }

  //#
  //#########################################################################################################################
  //##
  //##  PUBLIC
  //##
  //##    METHODS

  /**
   * @param cueText cue text to set
   */
  public void setCueText(Object cueText) {
    this.cueText = cueText;
  }

  /**
   * @return cue text
   */
  public String getCueText() {
    // toString() is called on every paint, so an object whose toString() computes the text is
    // evaluated lazily.
    return (this.cueText != null) ? this.cueText.toString() : null;
  }

  /**
   * @param paintCueTextWhenFocused The paintCueTextWhenFocused to set.
   */
  public void setPaintCueTextWhenFocused(boolean paintCueTextWhenFocused) {
    this.paintCueTextWhenFocused = paintCueTextWhenFocused;
  }
  
  //##  End of PUBLIC / METHODS
  //#
  //#########################################################################################################################
  //##
  //##  PROTECTED
  //##
  //##    METHODS

  /**
   * Focus gained
   */
  protected void focusGained() {
    component.repaint();
  }

  /**
   * Focus lost
   */
  protected void focusLost() {
    component.repaint();
  }

  /**
   * Tells whether the field should repaint to show his cue text.
   */
  protected boolean mustPaintCueTextForComponent()
  {
    // The cue is shown only for an empty text component or a combo box with no selection. Any
    // other component never shows it.
    if (component instanceof JTextComponent) {
      return ((JTextComponent) component).getDocument().getLength() == 0;
    }
    else if (component instanceof JComboBox) {
      return ((JComboBox) component).getSelectedIndex() == -1;
    }
    else {
      return false;
    }
  }

  /**
   * This point is reused on every paint instead of being allocated each time.
   */
  private final Point textPosition = new Point();
  
  /**
   * Computes the position at which the cue text is drawn. This method can be overridden to customize the drawing. 
   * @param g Graphics used to output the text.
   */
  protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getHeight();
    position.x = insets.left;
    // This centres the text vertically and returns the baseline. For example, a height of 30,
    // insets of 2 and 2, and a font height of 16 give (30-2-2-16)/2 + 16 + 1 = 22.
    position.y = (component.getHeight() - insets.top - insets.bottom - h) / 2 + h + 1;
  }
  
  /**
   * Draw the cue text at the adequat position.
   * @param g Graphics used to output the cue text.
   */
  public void paintCueText(Graphics g) 
  {        
    if (!mustPaintCueTextForComponent())
      return;

    if (paintCueTextWhenFocused || !component.hasFocus())
    {
      String cueText = getCueText(); 

      if (cueText != null && !cueText.isEmpty())
      {
        Graphics2D g2 = (Graphics2D)g;
        Insets insets = component.getInsets();
        int width = component.getWidth();
    
        Color prevColor = g2.getColor();
        // Falls back to gray when the look and feel defines no "textInactiveText" colour.
        Color inactiveColor = UIManager.getColor("textInactiveText");
        if (inactiveColor == null)
          inactiveColor = Color.GRAY;
    
        g2.setColor(inactiveColor);

        getTextDrawPosition(g2, insets, textPosition);
        
        // The text must fit between the left and right insets.
        int avail = width - insets.left - insets.right;
        
        // The hints and colour are restored afterwards because the same Graphics goes on to paint
        // the rest of the component.
        RenderingHints prevHints = g2.getRenderingHints();
        AppletUtil.setDesktopRenderingHints(g2);

        AppletUtil.drawStringFit(g2, cueText, textPosition.x, textPosition.y, avail, ".");

        g2.setRenderingHints(prevHints);
        g2.setColor(prevColor);
      }
    }
  }
}
