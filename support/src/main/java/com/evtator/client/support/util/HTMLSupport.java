/*
 * Renders HTML fragments as Swing views without a text component per fragment. createHTMLView
 * parses the text with one shared kit into an HTMLDocument and wraps the document's root view in a
 * TextViewRenderer. Each document's style sheet links to a shared default sheet that removes
 * margins, and it carries its own body rule for font and colour. HTMLViewComponent builds such
 * views on a background thread, installs them on the EDT and paints them directly, with its own
 * mouse selection, copy and select-all. The kit, the view factory and the default sheet are static
 * and created lazily, and the view factory field is set only by getFactory.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TextViewRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.StyleSheet;

/**
 * Support-class to display HTML-fragments as swing-component with low resource-consumption.
 */
public class HTMLSupport {
   private static Logger logger = Logger.getLogger(HTMLSupport.class.getName());
   
   /**
    * Taken once, at class initialisation, from a freshly created JTable, so HTML text matches the
    * font tables use by default.
    */
   private static final Font DEFAULT_FONT = new JTable().getFont();
   /**
    * Created together with basicHTMLViewFactory on the first getFactory call and reused for every
    * document afterwards.
    */
   private static BasicEditorKit basicHTMLFactory;
   /**
    * BasicEditorKit.getViewFactory returns this field, so it is null until getFactory has run at
    * least once.
    */
   private static ViewFactory basicHTMLViewFactory;

    // Ensures that there are no margins above/below/beside paragraphs and document.
   private static final String styleChanges = "p { margin-top: 0; margin-bottom: 0; margin-left: 0; margin-right: 0 }"
         + "body { margin-top: 0; margin-bottom: 0; margin-left: 0; margin-right: 0 }";

   /**
    * HTML-context specific data; the default font is the table font.
    */
   public static class HTMLContextInfo {
      /**
       * Defaults: table font and the Colors foreground, with no base URL, no extra CSS and
       * asynchronous loading.
       */
      private Font   defaultFont     = DEFAULT_FONT;
      private Color  defaultFgColor  = Colors.getForeground();
      private URL    baseURL;
      /**
       * Null means no extra rules; otherwise each string is added, in iteration order, to the
       * style sheet of the one document being created.
       */
      private Collection<String> cssRules;
      /**
       * When true, createHTMLView sets the document's load priority to -1, and a negative priority
       * makes the document load synchronously.
       */
      private boolean isSynchronousLoading = false;

      public URL getBaseURL() {
         return baseURL;
      }

      public void setBaseURL(URL baseURL) {
         this.baseURL = baseURL;
      }

      public Color getDefaultFgColor() {
         return defaultFgColor;
      }

      public void setDefaultFgColor(Color defaultFgColor) {
         this.defaultFgColor = defaultFgColor;
      }

      public Font getDefaultFont() {
         return defaultFont;
      }

      public void setDefaultFont(Font defaultFont) {
         this.defaultFont = defaultFont;
      }
      
      public Collection<String> getCssRules() {
         return cssRules;
      }
      
      public void setCssRules(Collection<String> cssRules) {
         this.cssRules = cssRules;
      }

      public boolean isSynchronousLoading() {
         return isSynchronousLoading;
      }

      public void setSynchronousLoading(boolean synchronous) {
         this.isSynchronousLoading = synchronous;
      }

   }

   /**
    * Creates a HTMLDocumentView from the given html-text,
    * e.g. suitable to display a stack of HTML's in an e.g. table
    * with one minimal JComponent (in a cell-renderer)
    */
   public static HTMLDocumentView createHTMLView(String html, HTMLContextInfo contextInfo) {
      // Calling getFactory here also initialises the static view factory that kit.getViewFactory
      // returns further down.
      BasicEditorKit kit = HTMLSupport.getFactory();
      // Each call yields a new document with its own style sheet, already holding a body rule for
      // the context's font and foreground colour.
      HTMLDocument doc   = (HTMLDocument)kit.createDefaultDocument(contextInfo.getDefaultFont(), contextInfo.getDefaultFgColor());
      // Tells the HTML reader to skip charset directives in the markup, since the input is already
      // a decoded Java string.
      doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE); // ignore charset directives contained in the HTML
      // Relative links and image sources in the fragment are resolved against this URL.
      doc.setBase(contextInfo.getBaseURL());
      if (contextInfo.isSynchronousLoading()) {
         // Overrides the Integer.MAX_VALUE priority that createDefaultDocument sets, so this
         // document loads synchronously.
         doc.setAsynchronousLoadPriority(-1);
      }
      // The rules go into this document's own sheet, not the shared default sheet, so they affect
      // only this view.
      if (contextInfo.cssRules != null) {
         for (String cssRule : contextInfo.getCssRules()) {
            doc.getStyleSheet().addRule(cssRule);
         }
      }
      
      Reader r = new StringReader(html);
      try {
         // Reading starts at offset 0. Any Throwable is logged together with the full text, and
         // whatever was parsed up to that point is still rendered.
         kit.read(r, doc, 0);
      } catch (Throwable e) {
         logger.log(Level.WARNING, "Unable to parse html: " + html, e);
      }
      
      ViewFactory f = kit.getViewFactory();
      // The view tree comes from the shared factory, so any image view in it loads synchronously.
      View hview = f.create(doc.getDefaultRootElement());
      TextViewRenderer v = new TextViewRenderer(f, hview);

      // The document serves text and offsets for selection and copying, and the renderer serves
      // painting, layout and hit testing.
      return new HTMLDocumentView(doc, v);
   }
   
   /**
    * The first call creates the view factory and the kit together, and later calls return the same
    * kit. Nothing here guards concurrent first calls.
    */
   static BasicEditorKit getFactory() {
      if (basicHTMLFactory == null) {
          basicHTMLViewFactory = new BasicHTMLViewFactory();
          basicHTMLFactory = new BasicEditorKit();
      }
      return basicHTMLFactory;
  }

   /**
    * Simple Kit used by the simple renderers; shares one default style sheet
    * without margins between all documents.
    */
   @SuppressWarnings("serial")
   static class BasicEditorKit extends HTMLEditorKit {

     /**
      * Built on the first getStyleSheet call and shared by every BasicEditorKit instance and,
      * through linking, by every document.
      */
     private static StyleSheet defaultStyles;

     @Override
     public StyleSheet getStyleSheet() {
         // Loads the margin rules from styleChanges into a new sheet, then links the standard
         // HTMLEditorKit sheet into it.
         if(defaultStyles == null) {
             defaultStyles = new StyleSheet();
             StringReader r = new StringReader(styleChanges);
             try {
                defaultStyles.loadRules(r, null);
            } catch (Throwable e) {
            }
             r.close();
             defaultStyles.addStyleSheet(super.getStyleSheet());
         }
         return defaultStyles;
     }

     /**
      * Creates a document using the given default font and foreground color.
      */
     public Document createDefaultDocument(Font defaultFont, Color foreground) {
         // Each document gets its own StyleSheet that is based on the shared default styles.
         StyleSheet     styles = getStyleSheet();
         // A per-document sheet linked to the shared defaults, so rules added later for one
         // document never reach the shared sheet or other documents.
         StyleSheet ss = new StyleSheet();

         ss.addStyleSheet(styles);

         BasicDocument doc = new BasicDocument(ss, defaultFont, foreground);
         // Positive priority means asynchronous loading; createHTMLView lowers it to -1 when
         // synchronous loading is requested.
         doc.setAsynchronousLoadPriority(Integer.MAX_VALUE);
         // Tags the parser does not recognise are dropped, not kept in the document.
         doc.setPreservesUnknownTags(false);
         return doc;
     }

     @Override
     public ViewFactory getViewFactory() {
         // Returns the static factory, not a new HTMLFactory, so every document of this kit gets
         // synchronously loading images.
         return basicHTMLViewFactory;
     }
   }

  /**
   * View factory that makes images load synchronously.
   */
  @SuppressWarnings("serial")
  static class BasicHTMLViewFactory extends HTMLEditorKit.HTMLFactory {

    @Override
    public View create(Element elem) {
        // The standard HTMLFactory view is kept, and only image views are changed, so image pixels
        // and size are loaded when the view is used instead of arriving later from a background
        // load.
        View view = super.create(elem);
        if (view instanceof ImageView) {
            ((ImageView)view).setLoadsSynchronously(true);
        }
        return view;
    }
  }

  /**
   * HTMLDocument that adds a body rule for the given default font and foreground color.
   */
  @SuppressWarnings("serial")
  static class BasicDocument extends HTMLDocument {

      BasicDocument(StyleSheet s, Font defaultFont, Color foreground) {
          super(s);
          setPreservesUnknownTags(false);
          // The rule from displayPropertiesToCSS goes into this document's own sheet, which links
          // to the shared defaults.
          setFontAndColor(defaultFont, foreground);
      }

      private void setFontAndColor(Font font, Color fg) {
          getStyleSheet().addRule(displayPropertiesToCSS(font, fg));
      }
  }

  public static class HTMLViewComponent extends JComponent {
     /**
      * Returned as minimum, preferred and maximum size while no view has been installed yet.
      */
     private static final Dimension dfltSize     = new Dimension(100,100);
     private HTMLDocumentView docView;
     /**
      * Builds views off the EDT; setView installs the result later.
      */
     private Updater updater = new Updater();
     /**
      * Document offsets of the selection anchor and end, with -1 meaning unset. The anchor may lie
      * after the end after a backward drag, and painting and copying order the two.
      */
     private int selStart;
     private int selEnd;

     public HTMLViewComponent() {
        MouseAdapter ml = new MouseAdapter() {
           @Override
           public void mousePressed(MouseEvent e) {
              // Clicks before the first view arrives are ignored.
              if (docView == null) return;
              if (e.getButton() == MouseEvent.BUTTON1) {
                 if (e.getClickCount() == 1) {
                    // Focus is needed for the copy and select-all key bindings. Setting selEnd to
                    // -1 hides any selection until a drag sets a new end.
                    requestFocusInWindow();
                    selEnd = -1;
                    // Maps the click point to a document offset, using the whole component as the
                    // view's allocation.
                    selStart = docView.view.viewToModel(e.getX(), e.getY(), new Rectangle(getWidth(), getHeight()), new Position.Bias[1]);
                    repaint();
                 } else if (e.getClickCount() == 2) {
                    // select the word at the clicked position
                    int pos = docView.view.viewToModel(e.getX(), e.getY(), new Rectangle(getWidth(), getHeight()), new Position.Bias[1]);
                    // Offsets outside the text, and a negative result from viewToModel, end the
                    // handler without changing the selection.
                    if (pos < 0 || pos >= docView.document.getLength()) return;
                    try {
                       int wordStartPos=pos;
                       // Walks back while the preceding character is not whitespace. For text "ab
                       // cd ef", a click at 3 stops the start at 3 (offset 2 is a space), and the
                       // loop below moves the end from 3 to 5, selecting "cd".
                       for (; wordStartPos-1 > 0 && docView.document.getText(wordStartPos-1, 1).trim().length() > 0; wordStartPos--) {} ;
                       int wordEndPos=pos;
                       for (; wordEndPos < docView.document.getLength()-1 && docView.document.getText(wordEndPos, 1).trim().length() > 0; wordEndPos++) {};
                       selStart = wordStartPos;
                       selEnd = wordEndPos;
                       repaint();
                    } catch (BadLocationException exc) {
                       // The offset was checked against the document length above, so the
                       // exception is rethrown unchecked.
                       throw new RuntimeException(exc);
                    }
                 }
              }
           }
           @Override
           public void mouseDragged(MouseEvent e) {
              if (docView == null) return;
              // For motion events getButton() may return NOBUTTON on some platforms, so the
              // modifiers are checked for the left button instead.
              if (SwingUtilities.isLeftMouseButton(e)) {
                 // Only the end follows the pointer, and the anchor from the press stays.
                 // scrollRectToVisible scrolls any enclosing viewport to a 16x16 square at the
                 // pointer.
                 selEnd = docView.view.viewToModel(e.getX(), e.getY(), new Rectangle(getWidth(), getHeight()), new Position.Bias[1]);
                 scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 16, 16));
                 repaint();
              }
           }
        };
        addMouseListener(ml);
        addMouseMotionListener(ml);
        
        // setContents needs an owner; losing ownership requires no action here.
        final ClipboardOwner clipboardOwner = new ClipboardOwner() {
           @Override
           public void lostOwnership(Clipboard clipboard, Transferable contents) {
           }
        };
        // Menu shortcut key plus C, with Ctrl or Command depending on the platform. The binding
        // sits in the focused input map, so it works only after the component has focus.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, getToolkit().getMenuShortcutKeyMask()), "copy");
        getActionMap().put("copy", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Without a view, or with an unset or empty selection, nothing is copied.
               if (docView == null || selStart < 0 || selEnd < 0 || selStart == selEnd) return;
               try {
                  // min and abs handle a backward selection; for example selStart 10 and selEnd 4
                  // copy getText(4, 6).
                  String text = docView.document.getText(Math.min(selStart, selEnd), Math.abs(selEnd-selStart));
                  getToolkit().getSystemClipboard().setContents(new StringSelection(text), clipboardOwner);
               } catch (BadLocationException exc) {
                  throw new RuntimeException(exc);
               }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, getToolkit().getMenuShortcutKeyMask()), "select-all");
        getActionMap().put("select-all", new AbstractAction() {
           @Override
           public void actionPerformed(ActionEvent e) {
              if (docView == null) return;
              selStart = 0;
              // Selects the whole document, offsets 0 to getLength(), and paint shows it.
              selEnd = docView.document.getLength();
              repaint();
           }
        });
        setFocusable(true);
        
        setBackground(Colors.getBackground(2));
        // Opaque, so paint fills the background itself before drawing the selection and text.
        setOpaque(true);
     }

     /**
      * Returns at once; the new view is installed later on the EDT, and a still-running update for
      * an older text is interrupted.
      */
     public void setText(String text) {
        updater.setText(text);
     }

     /**
      * Reached only through invokeLater from Updater, so it runs on the EDT. The selection is
      * reset because old offsets refer to the previous document.
      */
     private void setView(HTMLDocumentView docView) {
        this.selEnd = -1;
        this.selStart = -1;
        this.docView = docView;
        docView.view.setContainer(this);
        // The preferred and minimum sizes come from the new view's spans, so layout must be
        // redone.
        revalidate();
        repaint();
     }
     
     @Override
     public void paint(Graphics g) {
        if (docView == null) return;
        if (getBackground() != null && isOpaque()) {
           g.setColor(getBackground());
           g.fillRect(0,0,getWidth(),getHeight());
           g.setColor(getForeground());
        }
        DesktopRenderingHints.setHints(g);
        Rectangle allocation = new Rectangle(getWidth(),getHeight());
        if (selStart >= 0 && selEnd >= 0) {
           paintSelection(g, selStart, selEnd, allocation);
        }
        docView.view.paint(g, allocation);
     }

     /**
      * One line fills a single box from start to end. Several lines fill the rest of the first
      * line, a full-width band in between, and the last line up to the end. With r0 at (40,0) and
      * r1 at (20,30), line height 15 and width 200, the fills are (40,0,160,15), (0,15,200,15) and
      * (0,30,20,15).
      */
     private void paintSelection(Graphics g, int start, int end, Shape allocation) {
        if (start > end) {
           // swap 
           int tmp = start;
           start = end;
           end = tmp;
        }
        try {
           Rectangle r0=null;
           Rectangle r1=null;
           // Forward bias at the start and Backward bias at the end place the end box on the line
           // where the selection stops, not at the start of the next line.
           r0 = docView.view.modelToView(start, allocation, Position.Bias.Forward).getBounds();
           r1 = docView.view.modelToView(end, allocation, Position.Bias.Backward).getBounds();
           if (r0 == null || r1 == null) return;
           g.setColor(Colors.getBackground(5));
           int width = getWidth();
           if (r0.y == r1.y) {
              g.fillRect(r0.x, r0.y, r1.x-r0.x, r0.height);
           } else {
              g.fillRect(r0.x, r0.y, width-r0.x, r0.height);
              g.fillRect(0,     r0.y+r0.height, width, r1.y-r0.y-r0.height);
              g.fillRect(0,     r1.y,           r1.x,  r1.height);
           }
        } catch (BadLocationException e) {
           throw new RuntimeException(e);
        }
        
     }

     /**
      * <p>
      * Returns the minimum size of the view, or a default size if no view is set.
      * <p>
      * The returned <code>Dimension</code>'s are specified in the coordinate system of this component.
      */
     @Override
     public Dimension getMinimumSize() {
        if (docView == null) {
           return dfltSize;
        }
        // Float spans of the view, rounded to whole pixels.
        return new Dimension(Math.round(docView.view.getMinimumSpan(View.X_AXIS)), Math.round(docView.view.getMinimumSpan(View.Y_AXIS)));
     }

     /**
      * <p>
      * Returns the preferred size of the view.
      * <p>
      * The returned <code>Dimension</code> is specified in the coordinate system of this component.
      */
     @Override
     public Dimension getPreferredSize() {
        if (docView == null) {
           return dfltSize;
        }
        return new Dimension(Math.round(docView.view.getPreferredSpan(View.X_AXIS)), Math.round(docView.view.getPreferredSpan(View.Y_AXIS)));
     }

     /**
      * <p>
      * Returns the maximum size of this component.
      * <p>
      * The returned <code>Dimension</code>'s are specified in the coordinate system of this component.
      */
     @Override
     public Dimension getMaximumSize() {
        if (docView == null) {
           return dfltSize;
        }
        return new Dimension(Math.round(docView.view.getMaximumSpan(View.X_AXIS)), Math.round(docView.view.getMaximumSpan(View.Y_AXIS)));
     }
     
     /**
      * The "no-brainer" approach to update the docView:
      * just initiate a thread and when ready, update.
      * If the text is modified (setText) before the thread has finished, simply interrupt and restart.
      */
     private class Updater {
        /**
         * The most recently started build; starting a new one interrupts it.
         */
        private Thread thread;
        public void setText(String text) {
           if (this.thread != null) {
              // Interruption is checked only after createHTMLView returns, so an outdated thread
              // still parses its text but then does not install its view.
              this.thread.interrupt();
           }
           this.thread = new Thread() {
              @Override
              public void run() {
                 // A fresh default context: table font, default foreground, no base URL, no extra
                 // CSS and asynchronous loading.
                 final HTMLDocumentView view = HTMLSupport.createHTMLView(text, new HTMLSupport.HTMLContextInfo());
                 if (isInterrupted()) return;
                 // setView changes Swing state and must run on the EDT.
                 SwingUtilities.invokeLater(new Runnable() {
                     @Override
                    public void run() {
                        setView(view);
                    }
                 });
              }
           };
           this.thread.setPriority(Thread.MIN_PRIORITY);
           this.thread.start();
        }
     }

  }
  
   /**
    * View to display an HTML.
    */
   public static class HTMLDocumentView {
      /**
       * Both are fixed at construction and read directly by HTMLViewComponent.
       */
      public final HTMLDocument document;
      public final TextViewRenderer view;

      public HTMLDocumentView(HTMLDocument document, TextViewRenderer view) {
         this.document = document;
         this.view = view;
      }
      
   }

   /**
    * Demo that paints a fragment into a fixed 200x400 box, outlines the box in black and draws a
    * blue line at the view's preferred height to show where the laid-out text ends.
    */
   public static void main(String[] args) {
      JFrame f = new JFrame("Test-HTML display");
      HTMLContextInfo contextInfo = new HTMLContextInfo();

      final HTMLDocumentView docView = HTMLSupport.createHTMLView("test <b>test</b> test bla bla bla bla bla <i>bla bla</i> bla bla bla", contextInfo);
      f.getContentPane().add(new JComponent() {
         @Override
         protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Rectangle rectangle = new Rectangle(0,0,200,400);
            docView.view.paint(g, rectangle);
            
            g.setColor(Color.BLACK);
            g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            float preferredHeight = docView.view.getPreferredSpan(View.Y_AXIS);
            g.setColor(Color.BLUE);
            g.drawLine(0, (int)preferredHeight, rectangle.width, (int)preferredHeight);
         }
         @Override
         public Dimension getPreferredSize() {
            return new Dimension(500,500);
         }
      });
      f.pack();
      f.setVisible(true);
   }
   
   /**
    * Builds a single body rule. For a bold 12pt Dialog font and colour (0,128,255) it yields
    * font-family Dialog, font-size 12pt, font-weight 700 and color #0080ff. A null font or colour
    * leaves out its part.
    */
   private static String displayPropertiesToCSS(Font font, Color color) {
      StringBuffer stringbuffer = new StringBuffer("body {");
      if (font != null) {
         stringbuffer.append(" font-family: ");
         stringbuffer.append(font.getFamily());
         stringbuffer.append(" ; ");
         stringbuffer.append(" font-size: ");
         stringbuffer.append(font.getSize());
         stringbuffer.append("pt ;");
         if (font.isBold())
            stringbuffer.append(" font-weight: 700 ; ");
         if (font.isItalic())
            stringbuffer.append(" font-style: italic ; ");
      }
      if (color != null) {
         stringbuffer.append(" color: #");
         // Pads each channel to two hex digits, so red 5 becomes "05". Alpha is not written.
         if (color.getRed() < 16)
            stringbuffer.append('0');
         stringbuffer.append(Integer.toHexString(color.getRed()));
         if (color.getGreen() < 16)
            stringbuffer.append('0');
         stringbuffer.append(Integer.toHexString(color.getGreen()));
         if (color.getBlue() < 16)
            stringbuffer.append('0');
         stringbuffer.append(Integer.toHexString(color.getBlue()));
         stringbuffer.append(" ; ");
      }
      stringbuffer.append(" }");
      return stringbuffer.toString();
  }
   
   /**
    * Same hex form with a trailing " ; " so it can be spliced into a declaration; Color(255,0,16)
    * gives "#ff0010 ; ".
    */
   public static String colorToCSS(Color color) {
      StringBuilder sb = new StringBuilder();
      sb.append("#");
      if (color.getRed() < 16)
         sb.append('0');
      sb.append(Integer.toHexString(color.getRed()));
      if (color.getGreen() < 16)
         sb.append('0');
      sb.append(Integer.toHexString(color.getGreen()));
      if (color.getBlue() < 16)
         sb.append('0');
      sb.append(Integer.toHexString(color.getBlue()));
      sb.append(" ; ");
     return sb.toString();
  }
}
