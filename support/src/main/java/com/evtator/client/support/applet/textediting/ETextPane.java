package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Custom JTextPane with enhanced functionality in following aspects:
 * 
 * <ul>
 * <li>Add ETextRange as underlines and its error message as ToolTip mouse.
 * </ul>
 * 
 */
public class ETextPane extends JTextPane {
   private MutableTextRangeList errorRangeManager;
   private Painter errorHighlighter;
   private JPopupMenu popupMenu;
   protected Painter customErrorHighlighter;
   protected Painter backgroundHighlightPainter;
   protected Painter backgroundHighlightPainter2;
   protected Painter conditionHighlighter;
   protected List<ContextMenuItemProvider> contextMenuItemProviders = new ArrayList<ContextMenuItemProvider>();
   protected Painter overlayPainter; 
   protected PropertySet properties = new PropertySet();
   protected List<Disposable> disposableList = MiscUtil.newArrayList(); 
   protected Map<Class<? extends Installable>, Installable> installedServiceMap = MiscUtil.newHashMap();
   private boolean wrapLines = false;
   private Painter notificationOverlayPainter;
   private CueTextPainter cueTextPainter;
   private int tabSize = -1;
   

   /**
    * Create an empty text pane.
    */
   public ETextPane() {
      this.popupMenu = new JPopupMenu();
      this.popupMenu.addPopupMenuListener(new PopupMenuListener() {
         /**
          * Popup menu gets closed so set focus back to this edit pane to give
          * us focus (e.g. capture cursor keys).
          */
         @Override
         public void popupMenuCanceled(PopupMenuEvent e) {
            requestFocusInWindow();
         }
         @Override
         public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            requestFocusInWindow();
         }
         @Override
         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
         }
      });
      addMouseListener(new PopupMenuMouseListener());
      setBackground(Colors.getETextPaneBackground());
      setOpaque(true);
   }


   /**
    * Set up tab stops.
    * @param tabSize the number of spaces one tab stop corresponds to.
    */
   public void setupTabs(int tabSize) {
      this.tabSize = tabSize;
      StringBuilder sb = new StringBuilder(tabSize);
      for (int i = 0; i < tabSize; i++) sb.append(' ');
      FontMetrics fm = getFontMetrics(getFont());
      // Tab width is the pixel width of tabSize spaces in the current font, e.g. 4 spaces at 7 px
      // each gives stops at 28, 56, 84 and so on.
      int w = fm.stringWidth(sb.toString());
         
      // Only 100 stops are created, so text past the hundredth tab stop on a line falls back to
      // the default tab handling.
      TabStop[] tabStops = new TabStop[100];
      for (int i = 0; i < 100; i++) tabStops[i] = new TabStop(w * (i+1));

      // The tab set goes on the logical style so it applies at the caret's paragraph and is not
      // tied to a character run.
      Style style = getLogicalStyle(); 
      StyleConstants.setTabSet(style, new TabSet(tabStops)); 
      setLogicalStyle(style); 
   }
   
   /**
    * Get the number of spaces flush a tab character to, or -1 if tabs are not set up.
    * @see #setupTabs(int)
    */
   public int getTabSize() {
      return tabSize; 
   }
   

   /**
    * Set the new font, recalculates the tabs.
    */
   @Override
   public void setFont(Font font) {
      super.setFont(font);
      // Tab stops are in pixels of the old font, so they must be recomputed after a font change;
      // tabSize of -1 means tabs were never set up and nothing is done.
      if (tabSize > 0) setupTabs(tabSize);
   }
   
   public void addContextMenuItemProvider(ContextMenuItemProvider contextMenuItemProvider) {
      contextMenuItemProviders.add(contextMenuItemProvider);
   }
   
   
   
   /**
    * Enable and get an error range manager to show error ranges as
    * underlines with ToolTipText as the error message.
    */
   public final MutableTextRangeList getErrorRangeManager() {
      // Created lazily on first call; before that no error underlines are painted, because
      // errorHighlighter stays null.
      if (errorRangeManager == null) {
         errorRangeManager = createErrorTextRangeList();
         final HighlightPainter errorHighlightPainter = new ErrorHighlightPainter();
         final HighlightPainter warningHighlightPainter = new WarningHighlightPainter();
         errorHighlighter = new TextRangeHighlightPainter(this, errorRangeManager, "ETextPane error highlighter") {
            protected HighlightPainter highlightPainter(TextRange r) {
               // Only ranges whose info is an ErrorMessage of type WARNING get the warning look;
               // any other info, including null, is drawn as an error.
               if (r.info instanceof ErrorMessage && ((ErrorMessage)r.info).type == ErrorMessage.Type.WARNING) {
                  return warningHighlightPainter;
               } else {
                  return errorHighlightPainter;
               }
            }
         };
         repaint();
      }
      return errorRangeManager;
   }


   protected MutableTextRangeList createErrorTextRangeList() {
      DefaultTextRangeList defaultTextRangeList = new DefaultTextRangeList();
      // The list is installed on the document current at creation time, so it is not moved to a
      // document set later.
      defaultTextRangeList.install(getDocument());
      return defaultTextRangeList;
   }


   /**
    * Provide for custom underlining. 
    */
   @Override
   public void paint(Graphics g) {
      // The opaque flag is saved so it can be restored in finally even if super.paint throws.
      boolean isOpaque = isOpaque();
      if (isOpaque && getBackground() != null) {
         Color orgColor = g.getColor();
         g.setColor(getBackground()); 
         g.fillRect(0, 0, getWidth(), getHeight());
         g.setColor(orgColor); 
      }
      if (backgroundHighlightPainter != null) {
         backgroundHighlightPainter.paint(g, this);
      }
      if (backgroundHighlightPainter2 != null) {
         backgroundHighlightPainter2.paint(g, this);
      }
      // Painting order matters: background fill and background highlighters lie below the text,
      // then cue text, condition, error and overlay painters draw above it, with the notification
      // overlay last.
      setOpaque(false); // background already painted above; keep super.paint from overpainting it
      try {
         super.paint(g);
      } finally {
         setOpaque(isOpaque);
      }
      if (cueTextPainter != null) {
         cueTextPainter.paintCueText(g); 
      }
      if (conditionHighlighter != null) {
         conditionHighlighter.paint(g, this);
      }
      if (customErrorHighlighter != null) {
         customErrorHighlighter.paint(g, this);
      }
      if (errorHighlighter != null) {
         errorHighlighter.paint(g, this);
      }
      if (overlayPainter != null) {
         overlayPainter.paint(g, this);
      }
      if (notificationOverlayPainter != null) {
         notificationOverlayPainter.paint(g, this);
      }
   }
   
   
   /**
    * Set an (optional) overlay painter which paints above the text field content.
    * @param painter The painter implementation.
    */
   public void setOverlayPainter(Painter painter) {
      this.overlayPainter = painter;
      repaint();
   }
   
   
   
   /**
    * Set an (optional) overlay painter which paints above the text field content and the overlay painter.
    * @param notificationOverlayPainter The painter implementation.
    */
   public void setNotificationOverlayPainter(Painter notificationOverlayPainter) {
      this.notificationOverlayPainter = notificationOverlayPainter;
      repaint(); 
   }
   
   
   /**
    * Set an (optional) overlay painter which paints below the text content.
    * @param backgroundHighlightPainter The painter implementation.
    */
   public void setBackgroundHighlightPainter(Painter backgroundHighlightPainter) {
      this.backgroundHighlightPainter = backgroundHighlightPainter;
      repaint();
   }
   

   /**
    * Set an (optional) overlay painter which paints below the text content.
    * @param backgroundHighlightPainter The painter implementation.
    */
   public void setBackgroundHighlightPainter2(Painter backgroundHighlightPainter) {
      this.backgroundHighlightPainter2 = backgroundHighlightPainter;
      repaint();
   }
   

   /**
    * Set an (optional) overlay painter which paints above the text content.
    * @param conditionHighlighter The painter implementation.
    */
   public void setConditionHighlighter(Painter conditionHighlighter) {
      this.conditionHighlighter = conditionHighlighter;
      repaint();
   }
   
   /**
    * Set an (optional) overlay painter which paints above the text content.
    * @param errorHighlighter The painter implementation.
    */
   public void setCustomErrorHighlighter(Painter errorHighlighter) {
      // Unlike the other setters this one does not repaint, so the change shows only on the next
      // paint.
      this.customErrorHighlighter = errorHighlighter;
   }
   

   public PropertySet getProperties() {
      return this.properties;
   }

   public String getLocalizedString(String key, Object ... args) {
      return StructureEditor.localizer.getLocalizedString(key, args);
   }


   @SuppressWarnings("unchecked")
   public <T extends Installable> T getInstalledService(Class<T> clazz) {
      return (T)installedServiceMap.get(clazz);
   }

   public void install(Installable service) {
      // The key is the runtime class of the service, so getInstalledService only finds it under
      // that exact class, not a supertype.
      install(service.getClass(), service);
   }

      
   public <T extends Installable> void install(Class<? extends T> clazz, T service) {
      // Services are keyed by class, so installing a second service under the same class
      // deinstalls the first one before the new one is installed.
      T s = getInstalledService(clazz); 
      if (s != null) s.deinstall();
      service.install();
      installedServiceMap.put(clazz, service);
   }
   
   
   public void addDisposable(Disposable d) {
      disposableList.add(d);
   }
   
   

   private class PopupMenuMouseListener extends MouseAdapter {
      @Override
      public void mousePressed(MouseEvent e) {
         handle(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
         handle(e);
      }
      
      private void handle(MouseEvent e) {
         if (CSSwingUtilities.isPopupTrigger(e)) {
            showPopupMenu(ETextPane.this, e.getX(), e.getY(), e.getModifiers());
         }
      }
   }
   
   public void showPopupMenu(Component component, int x, int y, int modifiers) {
      // A location is passed on only when the menu is shown on this pane; for another component
      // the menu is filled from the selection instead.
      Point loc = (component == this) ? new Point(x, y) : null; 
      fillPopupMenu(popupMenu, loc, modifiers);
      popupMenu.show(component, x, y);
      // Deferred so it runs after the popup has taken focus and the caret has been hidden.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            getCaret().setVisible(true); // make sure that caret is visible after popup is closed.
         }
      });
   }
   

   /**
    * @return the character position clicked or double-clicked on.
    */
   public int getCharacterOffsetUnderLocation(Point loc) {
      int offset = viewToModel(loc);
      try {
         Rectangle r = modelToView(offset);
         // viewToModel may return the position after the character clicked on; if that position
         // starts to the right of the click, step back one, but never below 0.
         if (r.x > loc.getX() && offset > 0) {   // model 0 corresponds to view 0 (weird)
            offset--;
         }
      } catch (BadLocationException ex) {
      }
      return offset;
   }
   
   
      
   /**
    * Create a dynamic context menu based on contextMenuItemProviders lists.
    */
   public void fillPopupMenu(JPopupMenu popupMenu, Point loc, int modifiers) {
      popupMenu.removeAll();

      int offset;
      boolean onSelection;
      if (loc != null) {
         offset = getCharacterOffsetUnderLocation(loc);
         // The selection end is exclusive, so a click just after the last selected character
         // counts as off the selection.
         onSelection = getSelectionStart() <= offset && offset < getSelectionEnd();
         // Off the selection the caret-style position from viewToModel is used instead of the
         // character under the mouse.
         if (!onSelection) offset = viewToModel(loc);
      } else {
          offset = getSelectionStart();
          onSelection = getSelectionEnd() != getSelectionStart();
      }

      // Right-clicking outside the selection moves the caret there; this drops the selection so
      // menu actions act at the click.
      if (loc != null && !onSelection) setCaretPosition(offset);

      fillPopupMenu(popupMenu, true, offset, onSelection, null, null);
   }


   /**
    * Add the items of all context menu item providers to the popup menu,
    * separating groups of items with separators.
    *
    * @param offset the document offset at the selection or mouse position.
    */
   protected void fillPopupMenu(JPopupMenu popupMenu,
                                boolean isEmpty,
                                int offset,
                                boolean onSelection,
                                StructureNode nodeAtLocation,
                                StructureNode currentNode) {
      boolean addSeparator = false;
      for (ContextMenuItemProvider contextMenuItemProvider : contextMenuItemProviders) {
         final List<JMenuItem> items = MiscUtil.newArrayList();
         contextMenuItemProvider.provideItems(offset, onSelection, nodeAtLocation, currentNode, new Handler<JMenuItem>() {
            public void handle(JMenuItem object) {
               items.add(object);
            }
         });
         // Providers that add nothing leave no trace, not even a separator.
         if (items.size() == 0) continue;
         // A separator goes before a group of two or more items and before anything following such
         // a group; consecutive single items stay together, and nothing goes before the first
         // group when the menu starts empty.
         if (!isEmpty && (addSeparator || items.size() >= 2)) popupMenu.addSeparator();
         for (JMenuItem item : items) {
            popupMenu.add(item);
         }
         isEmpty = false;
         addSeparator = items.size() >= 2;
      }
   }



   public void replaceText(int rangeStart, int rangeEnd, String newText) {
      try {
         ((AbstractDocument)getDocument()).replace(rangeStart, rangeEnd - rangeStart, newText, null);
      } catch (BadLocationException e) {
         throw new RuntimeException(e);
      }
   }

   
   @Override
   public Dimension getPreferredSize() {
      Dimension preferredSize = super.getPreferredSize();
      if (getParent() instanceof JViewport) {
         // Inside a viewport the pane is at least as wide as the viewport, so the background and
         // highlights fill the visible area.
         preferredSize.width = Math.max(preferredSize.width, getParent().getWidth());
      }
      return preferredSize;
   }


   
   public boolean getLineWrap() {
      return this.wrapLines;
   }


   public void setLineWrap(boolean f) {
      if (f == wrapLines) return;
      wrapLines = f;
      revalidate();
      repaint();
   }

   

   /**
    * Register a new keyboard action.
    * 
    * @param ks
    *           the keystroke for this new action
    * @param actionKey  
    *           the key that identifies the action to perform (should be implemented with {@link javax.swing.plaf.ActionMapUIResource} 
    * @param action
    *           the action to add
    */
   public void addKeyboardAction(KeyStroke ks, Object actionKey, Action action) {
      getActionMap().put(actionKey, action);
      if (ks != null) {
         getInputMap().put(ks, actionKey);
      }
   }
   
   
   public void savePreferences() {
      for (Installable service : installedServiceMap.values()) {
         service.savePreferences(); 
      }
      
   }
   
   public void dispose() {
      // dispose the range manager as it is registered as listener for document
      if (errorRangeManager != null) MiscUtil.dispose(errorRangeManager);  
      for (Disposable d : disposableList) {
         MiscUtil.dispose(d);
      }
      for (Installable service : installedServiceMap.values()) {
         service.deinstall(); 
      }
      ToolTipManager.sharedInstance().unregisterComponent(this);
      // Passing null to the shared tooltip manager's mousePressed hides any tooltip still shown
      // for this pane.
      ToolTipManager.sharedInstance().mousePressed(null);      
   }
    
   
   @Override
   public Dimension getPreferredScrollableViewportSize() {
       return super.getPreferredScrollableViewportSize();
   }
   
   @Override
   public boolean getScrollableTracksViewportWidth() {
      // Without line wrap the pane never tracks viewport width, so long lines scroll horizontally.
      if (!wrapLines) return false;
      return super.getScrollableTracksViewportWidth();
   }
   
   
   @Override
   public boolean getScrollableTracksViewportHeight() {
       return super.getScrollableTracksViewportHeight();
   }

   public void setCueText(String text) {
      getCueTextPainter().setCueText(text); 
   }


   public CueTextPainter getCueTextPainter() {
      if (cueTextPainter == null) {
         cueTextPainter = new CueTextPainter(this) {
            protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
               // Cue text baseline sits one max ascent below the top inset, so its top aligns with
               // the top inset.
               int h = g.getFontMetrics().getMaxAscent();
               position.x = insets.left;
               position.y = h + insets.top;
            }
         };
      }
      return cueTextPainter; 
   }
      
}
