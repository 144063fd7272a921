/*
 * An admin-only action that opens one debug palette with tabs for inspecting the Swing component
 * hierarchy and keyboard focus, plus scene-graph demos. The palette lives in a static field: the
 * first invocation builds and shows it, later ones bring its window to front, and the palette's
 * dispose clears the field so the next invocation builds a fresh one. Tabs implementing Disposable
 * are collected as they are added and disposed with the palette. The text tabs in turn install
 * application-wide AWT key listeners and queue their removal in their own disposable list.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.option.ui.BooleanSelectorToggleButton;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.Fct;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.PaletteImpl2;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.scenegraph.EvtatorLogoTest;
import com.evtator.client.uisupport.scenegraph.SGEasingDemoComponent;
import com.evtator.client.uisupport.scenegraph.SGSwingComponent;
import com.evtator.client.uisupport.scenegraph.SGTransitionDemoComponent;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.xml.AXml;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class SwingDebugUIAction extends UIAction {

  /**
   * The open palette, or null when none is open; it is static, so it is shared by every instance
   * of this action.
   */
  private static DebugPalette instance;

  public SwingDebugUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  public boolean calculateEnabledState() {
    // The action is enabled only while the environment reports admin mode.
    return AppEnvironment.isAdminMode();
  }

  public void uiActionPerformed(ActionEvent e) throws Exception {
    // Null both before first use and after the palette has disposed itself; in either case a new
    // palette is built and shown.
    if (instance == null) {
      instance = new DebugPalette();
      instance.initWindow();
      instance.showWindow();
    }
    else
      instance.getWindowComponent().toFront();
  }



  private static class DebugPalette extends AbstractWindow {

    /**
     * Tabs that implement Disposable, filled by addComponent and released in dispose.
     */
    private List<Disposable> disposables;

    public DebugPalette() {
      super("swing-debug");
      disposables = MiscUtil.newArrayList();
    }
    
    @Override
    protected WindowImpl createWindowComponent() {
      return new PaletteImpl2(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
      getMainPane().setLayout(new BorderLayout());
      JTabbedPane tabbedPane = new JTabbedPane();
      // Every tab goes through addComponent so that Disposable tabs are released with the palette;
      // a tab added straight to tabbedPane would keep its global key listener installed after the
      // palette closes.
      addComponent(tabbedPane, "Component hierarchy", new ComponentHierarchyPanel());
      addComponent(tabbedPane, "Keyboard focus", new FocusComponent());
      addComponent(tabbedPane, "SG - evtator Logo", new SGLogoDemo());
      addComponent(tabbedPane, "SG - Easing", new SGEasingDemoComponent());
      addComponent(tabbedPane, "SG - Transition effect", new SGTransitionDemoComponent());
      addComponent(tabbedPane, "SG - Shadow test", new SGShadowTest());
      getMainPane().add(tabbedPane);
    }

    private void addComponent(JTabbedPane tabbedPane, String name, JComponent c) {
      tabbedPane.add(name, c);
      if (c instanceof Disposable)
        disposables.add((Disposable) c);
    }

    @Override
    public void dispose() {
      // Tabs are released first, which for the text tabs removes their global AWT listeners. Then
      // the static reference is cleared so the action builds a new palette next time, and finally
      // the superclass disposes the window.
      for (Disposable d : disposables)
        d.dispose();
      instance = null;
      super.dispose();
    }

  }


  /**
   * Base for the text tabs: a text area in a scroll pane under a toolbar with a clear button and,
   * when pausable, a pause toggle bound to pausedOption. Subclasses hook global events through
   * createAWTEventListener or createKeyboardAction, and each hook records a Disposable that
   * dispose runs to unhook it.
   */
  private abstract static class TextPanel extends TransparentPanel implements Disposable {

    private JTextArea textArea;
    /**
     * When set, setText drops new text. It starts false and can only change through the toggle,
     * which exists only for pausable panels.
     */
    private BooleanOption pausedOption = new BooleanOption(false);
    private List<Disposable> disposables;

    public TextPanel(boolean pausable) {
      super(new BorderLayout());

      disposables = MiscUtil.newArrayList();

      textArea = new JTextArea();
      add(new EScrollPane(textArea), BorderLayout.CENTER);

      JToolBar toolBar = new JToolBar();
      toolBar.setFloatable(false);
      toolBar.add(CSSwingUtilities.createMiniButton(null, ApplicationSession.getSession().getIcon("delete"),
         new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // The clear button empties the text area without touching the pause state.
              textArea.setText("");
            }
        }));

      // Glue pushes the pause toggle to the right end of the toolbar, away from the clear button.
      toolBar.add(Box.createHorizontalGlue());

      if (pausable) {
        BooleanSelectorToggleButton toggleButton = new BooleanSelectorToggleButton(pausedOption,
           ApplicationSession.getSession().getIcon("pause"), ApplicationSession.getSession().getIcon("play"));
        toolBar.add(toggleButton);
        CSSwingUtilities.setupToolbarButton(toggleButton);
      }

      add(toolBar, BorderLayout.NORTH);
    }

    protected void setText(String s) {
      // While paused, incoming text is discarded so the text on display stays put for reading.
      if (pausedOption.getValue(Boolean.FALSE))
        return;
      textArea.setText(s);
      // Moves the caret to the start so the scroll pane shows the top of the new text.
      textArea.select(0, 0);
    }


    /**
     * Installs a toolkit-wide listener for the given mask and forwards only events of class c,
     * cast, to f. The mask alone can deliver other event subclasses, hence the isInstance check.
     * The matching removal is queued in disposables, so the listener stays active for the whole
     * application until dispose runs.
     */
    protected <T extends AWTEvent> void createAWTEventListener(final Class<T> c, long mask, final Fct<T,Void> f) {
      final AWTEventListener awtEventListener =  new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent e) {
          if (c.isInstance(e))
            f.f(c.cast(e));
        }
      };

      Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, mask);
      disposables.add(new Disposable() {
        @Override
        public void dispose() {
          Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
        }
      });
    }

    protected void createKeyboardAction(final int keyCode, final int modifiers, final Runnable r) {
      createAWTEventListener(KeyEvent.class, AWTEvent.KEY_EVENT_MASK, new Fct<KeyEvent,Void>() {
        @Override
        public Void f(KeyEvent ke) {
          // Fires only on key press, with exactly the given modifiers. For example, with F1 and
          // modifiers 0, Shift+F1 does not match because getModifiers returns a non-zero value.
          if (ke.getID() == KeyEvent.KEY_PRESSED && ke.getKeyCode() == keyCode && ke.getModifiers() == modifiers)
            r.run();
          return null;
        }
      });
    }

    @Override
    public void dispose() {
      for (Disposable disposable : disposables)
        disposable.dispose();
    }
  }


  /**
   * Tab that, when F1 is pressed, lists the component under the mouse pointer and all of its
   * parents.
   */
  private static class ComponentHierarchyPanel extends TextPanel implements Disposable {

    public ComponentHierarchyPanel() {
      super(false);
      init();
    }

    private void init() {
      createKeyboardAction(KeyEvent.VK_F1, 0, new Runnable() {
        @Override
        public void run() {
          // The listener sees F1 anywhere in the application. A tabbed pane keeps unselected tabs
          // invisible, so only the selected tab reacts.
          if (!isVisible())
            return;
          Point location = MouseInfo.getPointerInfo().getLocation();
          Window[] ws = Window.getWindows();
          // Windows are scanned from the end of Window.getWindows, and the first active window
          // whose bounds contain the pointer is used; if none matches, the text is cleared.
          for (int i = ws.length-1; i >= 0; i--) {
            Window w = ws[i];
            if (w.isActive() && w.getBounds().contains(location)) {
              // Converts the screen point in place into the window's coordinates, which
              // getDeepestComponentAt needs.
              SwingUtilities.convertPointFromScreen(location, w);
              setText(debugInfo(w, location));
              return;
            }
          }
          setText("");
        }
      });
      add(new JLabel("Press F1 to get information about component under cursor."), BorderLayout.SOUTH);
    }

    /**
     * Walks from the deepest component at p up through its parents, one line each: the class, the
     * background only if the component is opaque (non-JComponents always show it), and the border
     * for JComponents. If nothing lies at p, c becomes null and only the header line is returned.
     */
    private String debugInfo(Component c, Point p) {
      c = SwingUtilities.getDeepestComponentAt(c, p.x, p.y);
      StringBuilder sb = new StringBuilder();
      sb.append("Component path:\n");
      while (c != null) {
        sb.append(c.getClass());
        boolean showBackground = true;
        if (c instanceof JComponent)
          showBackground = ((JComponent)c).isOpaque();
        if (showBackground)
          sb.append(" [bg:").append(c.getBackground()).append(']');
        if (c instanceof JComponent)
          sb.append(" [border:").append(((JComponent)c).getBorder()).append("]");
        sb.append('\n');
        c = c.getParent();
      }
      return sb.toString();
    }

  }



  /**
   * Tab that, when F1 is pressed, reports the current keyboard focus owner and the window
   * containing it.
   */
  private static class FocusComponent extends TextPanel implements Disposable {

    public FocusComponent() {
      super(false);
      init();
    }

    private void init() {
      createKeyboardAction(KeyEvent.VK_F1, 0, new Runnable() {
        @Override
        public void run() {
          if (!isVisible())
            return;
          setText(debugInfo());
        }
      });
      add(new JLabel("Press F1 to get information about current focus owner."), BorderLayout.SOUTH);
    }

    private String debugInfo() {
      StringBuilder sb = new StringBuilder();
      // May be null, for example when no window of this application has focus. Then only the first
      // line is written.
      Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      sb.append("Current focus owner: " + component).append('\n');
      if (component != null) {
        sb.append("visible=" + component.isVisible() + ", displayable=" + component.isDisplayable()).append('\n');
        // Without a window ancestor the owner is reported as having no focused window.
        Window focusWindow = SwingUtilities.getWindowAncestor(component);
        if (focusWindow != null)
          sb.append("window: " + focusWindow + " (visible=" + focusWindow.isVisible() + ", displayable=" +
             focusWindow.isDisplayable() + ")\n");
        else
          sb.append("no focused window\n");
      }
      return sb.toString();
    }

  }



  /**
   * Shows the logo animation component with a button above it that runs the animation; dispose
   * passes on to that component.
   */
  private static class SGLogoDemo extends JComponent implements Disposable {

    private EvtatorLogoTest testComponent;

    public SGLogoDemo() {
      setLayout(new BorderLayout());
      testComponent = new EvtatorLogoTest();
      add(testComponent, BorderLayout.CENTER);

      TransparentPanel buttonPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
      @SuppressWarnings("serial")
      Action runAction = new AbstractAction("\u25B8") {
        @Override
        public void actionPerformed(ActionEvent e) {
          testComponent.runAnimation();
        }
      };
      JButton runButton = new JButton(runAction);
      UIUtilities.initTextButton(runButton);
      buttonPanel.add(runButton);
      add(buttonPanel, BorderLayout.NORTH);
    }

    @Override
    public void dispose() {
      testComponent.dispose();
    }

  }



  /**
   * Static scene test: an 800 by 600 scene holding one white 100 by 100 rectangle at 200,200 with
   * the factory's shadow effect, shown through a Swing wrapper that dispose releases.
   */
  private static class SGShadowTest extends JComponent implements Disposable {

    private SGSwingComponent sgComponent;

    public SGShadowTest() {
      setLayout(new BorderLayout());
      SGScene scene = new SGScene(800, 600);
      SGRectNode rectNode = new SGRectNode(100, 100, null, null, SGFactory.white());
      rectNode.setLocation(200, 200);
      rectNode.setEffect(SGFactory.shadowEffect());
      scene.add(rectNode);
      sgComponent = new SGSwingComponent(scene);
      add(sgComponent, BorderLayout.CENTER);
    }

    @Override
    public void dispose() {
      sgComponent.dispose();
    }

  }


}
