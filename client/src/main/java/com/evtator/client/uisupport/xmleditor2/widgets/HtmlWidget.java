/*
 * Shows HTML in a read-only editor pane within an XML-driven editor dialog. The constructor picks
 * one content source, and the first one found wins: an expression already compiled and cached on
 * the widget XML, a url attribute, an expression looked up by id, an XSL stylesheet, or literal
 * html-value text that becomes a formula when it starts with "=". updateContent first publishes
 * the component's control slot to the editor. It then loads a page, evaluates an expression on the
 * calling thread, or runs the evaluation as a background action whose result is swapped in on the
 * event thread. A custom editor kit makes every parsed br tag also insert a newline character.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.swing.HtmlViewRenderer;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator.ExprWrapper;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.XPathAdapterExpr;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A single ExprEvaluator is shared by synchronous evaluation and every background action. Each
 * evaluation fills it with slots, evaluates, then clears it, and the background actions lock on it
 * so their fill-and-clear cycles cannot interleave.
 */
public class HtmlWidget extends XMLWidget {

  /**
   * The default font of a newly created JTable, used both to configure every HTML document and as
   * this widget's default font.
   */
  public static final Font DEFAULT_FONT = new JTable().getFont();

  private JEditorPane editorPane;

  /**
   * When this holds an ExprWrapper, updateContent evaluates it into a URL in the background; any
   * other value is loaded directly through its toString.
   */
  private Object url;
  /**
   * The trimmed literal html-value text; when an expression is set, updateContent shows the
   * expression result instead of this text.
   */
  private String value;
  private List<String> cssRules;
  /**
   * The background action currently evaluating; a newer update cancels it, and a finishing action
   * clears this field only if it is still the current one.
   */
  private Action evalAction;
  private final ExprEvaluator evaluator = new ExprEvaluator();
  /**
   * When true, the control slot handed to expressions carries the component's width and height,
   * and background evaluation waits for both to become non-zero.
   */
  private final boolean includeSizeInControlSlot;
  private ExprWrapper exprWrapper;

  /**
   * @param widgetXml <code>
   *   <xew:widget type="html"
   *    <xe:attr name="url" object-type="String">filename.html</xe:attr>
   *    <xe:html-value>
   *      <![CDATA[<b>Bold! Bold!</b>]]>
   *    </xe:html-value>
   *  </xew:widget>
   * </code>
   */
  public HtmlWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
    super("html", widgetXml, xmlEditor, dialogPart, model, false);
    this.includeSizeInControlSlot = XMLEditor.getBooleanAttr(widgetXml, "include-size-in-control-slot", false);

    String cssKey = widgetXml.getAttr("css-key");
    if (cssKey != null) {
      // The UIManager entry is cast to a list of CSS rule strings; these rules are applied when
      // the pane is created and again after every new document.
      cssRules = (List<String>) UIManager.get(cssKey);
    }

    // Reusing the cached compiled expression means that another widget built from the same XML
    // skips all parsing below.
    exprWrapper = (ExprWrapper) widgetXml.getAttrObject(COMPILED_EXPR_ATTR);
    if (exprWrapper != null) {
      return;
    }

    // A url takes precedence over an expression id, a stylesheet and html-value text, because each
    // of those is only checked when no earlier source was found.
    url = widgetXml.getAttrObject("url");
    if (url != null) {
      return;
    }

    // These expressions are marked for background evaluation. A parse failure is only logged,
    // which leaves the widget with no expression and no value, so it shows empty content.
    String exprId = widgetXml.getAttr("expression-id");
    if (exprId != null) { // TODO experimental mode
      try {
        Expr expr = xmlEditor.getExpression(exprId);
        if (expr != null) {
          exprWrapper = new ExprWrapper(expr, expr.getText(), evaluator);
          exprWrapper.setEvalAsync(true);
          widgetXml.setAttr(COMPILED_EXPR_ATTR, exprWrapper);
        }
      }
      catch(Exception e) {
        logger.log(Level.WARNING, "Error parsing expression", e);
      }
      return; // RETURN
    }

    AXml xslStylesheet = widgetXml.find("xsl:stylesheet");
    if (xslStylesheet != null) { // TODO experimental mode
      try {
        XPathExpr expr;
        // The stylesheet is compiled into an XPath expression and wrapped as an Expr; its text
        // form is kept as the expression text.
        expr = new XslParser().parse(xslStylesheet);
        XPathAdapterExpr adapterExpr = new XPathAdapterExpr(expr);
        exprWrapper = new ExprWrapper(adapterExpr, xslStylesheet.toString(), evaluator);
        exprWrapper.setEvalAsync(true);
        widgetXml.setAttr(COMPILED_EXPR_ATTR, exprWrapper);
      }
      catch(Exception e) {
        logger.log(Level.WARNING, "Error parsing xsl", e);
      }
      return; // RETURN
    }

    AXml htmlValue = widgetXml.find("xe:html-value");
    if (htmlValue == null) {
      logger.warning("url, xe:html-value or xsl:stylesheet expected"); // TODO throw
      return; // RETURN
    }

    // Empty or missing text only logs a warning, so value stays empty and the pane later shows
    // nothing.
    value = htmlValue.getAllTextValues();
    if (value == null || value.length() == 0) {
      logger.warning("url, xe:html-value or xsl:stylesheet expected"); // TODO throw
      return; // RETURN
    }

    value = value.trim();
    // For example, "=a" gives the formula "a", while the wrapper keeps "=a" as its text; async
    // evaluation is not requested here, unlike the id and stylesheet sources.
    if (value.startsWith("=")) {
      String formula = value.substring(1); // cut "="
      try {
        Expr expr = ExprEvaluator.parseExpr(formula);
        exprWrapper = new ExprWrapper(expr, value, evaluator);
        widgetXml.setAttr(COMPILED_EXPR_ATTR, exprWrapper);
      }
      catch (Exception e) {
        logger.log(Level.WARNING, "Error parsing expression: " + formula, e);
      }
    }
  }

  @Override
  protected void createComponents() {
    // In headless mode no component is created; updateContent and renderEnabledAndReadonlyState
    // also return early, so component stays unused.
    if (xmlEditor.isHeadless())
      return; // RETURN
    component = editorPane = new XEditorPane("text/html", "");
    editorPane.setEditorKit(new CsHTMLEditorKit());
    Color bgColor = Colors.getHTMLPaneBackground();
    // A null background color leaves the pane transparent so the parent shows through.
    boolean isOpaque = bgColor != null;
    editorPane.setBackground(bgColor);
    editorPane.setEditable(false);
    editorPane.setOpaque(isOpaque); // TODO get color from Synthetica ColorHint

    editorPane.setBorder(null);
    editorPane.setCaretPosition(0);

    // With this Swing document property set, a charset meta tag in the loaded HTML does not make
    // the kit abort and reload the document.
    editorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);

    if (cssRules != null) {
      applyCSSRules(editorPane, cssRules);
    }

    UIUtilities.addHyperLinkListener(editorPane);
    AppletUtil.removeVisualMargin(editorPane);

    // This call sets font and background on the initial document; setHtmlResult repeats it for
    // every replacement document.
    AppletUtil.configureHTMLPane(editorPane.getDocument(), DEFAULT_FONT, bgColor);
    applyStyles(component);
  }

  /**
   * When experimental mode is on at construction, releasing the mouse with Alt held opens a menu
   * whose "Debug content" item writes the document back out as HTML and shows it in a text dialog;
   * write errors are only printed.
   */
  public static class XEditorPane extends JEditorPane {

    public XEditorPane(String type, String text) {
      super(type, text);
      if (AppEnvironment.isExperimentalMode()) {
        addMouseListener(new MouseAdapter() {

          @Override
          public void mouseReleased(MouseEvent e) {
            if ((e.getModifiers() & InputEvent.ALT_MASK) != 0) {
              JMenu menu = new JMenu();
              menu.add(new AbstractAction("Debug content") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  try {
                    StringWriter sw = new StringWriter();
                    getEditorKit().write(sw, getDocument(), 0, getDocument().getLength());
                    Window owner = SwingUtilities.getWindowAncestor(XEditorPane.this);
                    DialogFactory.showTextareaDialog(owner, "HTML Widget content", "Source:", sw.toString(), 120, 40, false);
                  }
                  catch (Exception exc) {
                    exc.printStackTrace();
                  }
                }
              });

              menu.getPopupMenu().show(XEditorPane.this, e.getX(), e.getY());
            }
          }
        });
      }
    }

    @Override
    public void addNotify() {
      super.addNotify();
      // Under Synthetica, every time the pane joins a component hierarchy its current document is
      // reconfigured with the default font and the pane's current background.
      if (AppEnvironment.isSynthetica()) {
        AppletUtil.configureHTMLPane(getDocument(), DEFAULT_FONT, getBackground());
      }
    }

    @Override
    public void removeNotify() {
      super.removeNotify();
      // The pane stays non-focusable after removal, even if it is added again, because addNotify
      // does not restore focusability.
      setFocusable(false);
    }
  }

  public static class CsHTMLEditorKit extends HTMLEditorKit
  {

    /**
     * Document method that builds with CsHTMLDocument.
     * 
     * @return Default Document
     */
    @Override
    public Document createDefaultDocument()
    {
      // Each document gets its own StyleSheet that links to the kit's shared one. Rules added
      // through applyCSSRules therefore affect only that document and are lost when it is
      // replaced.
      StyleSheet styles = getStyleSheet();

      // per-document StyleSheet that includes the kit's shared styles
      StyleSheet ss = new StyleSheet();
      ss.addStyleSheet(styles);

      HTMLDocument doc = new CsHTMLDocument(ss);
      doc.setParser(getParser());
      // These are the same load priority and token threshold that the standard HTMLEditorKit
      // document uses.
      doc.setAsynchronousLoadPriority(4);
      doc.setTokenThreshold(100);
      return doc;
    }

  } // class CsHTMLEditorKit
  
  /**
   * Customized HTML document class allows to fix bugs for the parser.
   */
  public static class CsHTMLDocument extends HTMLDocument
  {
    public CsHTMLDocument() {
      super();
    }

    public CsHTMLDocument(StyleSheet styles) {
      super(styles);
    }

    public CsHTMLDocument(AbstractDocument.Content c, StyleSheet styles) {
      super(c, styles);
    }

    /**
     * Both reader overloads return CsHTMLReader, so plain parsing and insertion at an offset both
     * get the custom br handling.
     */
    @Override
    public HTMLEditorKit.ParserCallback getReader(int pos) {
      return new CsHTMLReader(pos);
    }

    /**
     * Returns the stream to read into the document.  The Reader
     * that is returned can handle inserting html at the location
     * given, and maintaining the semantics of the document.
     * It is generally gets it's power through having a stack
     * of tags that are opened at the insertion point, and
     * closed at the end of the reader.
     *
     * @param pos the starting offset >= 0
     * @param popDepth the number of ElementSpec.EndTagType events
     * that need to be generated to properly get out of the
     * the current element structure.
     * @param pushDepth the number of ElementSpec.StartTagType events
     * that should be generated to establish the current
     * document position.
     * @param insertTag the first tag to start inserting into document
     * @return the reader
     */
    @Override
    public HTMLEditorKit.ParserCallback getReader(int pos,
                                                  int popDepth,
                                                  int pushDepth,
                                                  HTML.Tag insertTag)
    {
        return new CsHTMLReader(pos, popDepth, pushDepth, insertTag);
    }

    private class CsHTMLReader extends HTMLDocument.HTMLReader {

      public CsHTMLReader(int offset) {
        this(offset, 0, 0, null);
      }

      public CsHTMLReader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag) {
        super(offset, popDepth, pushDepth, insertTag);
        // Registering this action replaces the reader's default handling of br tags.
        registerTag(HTML.Tag.BR, new NewLineAction());
      }

    private class NewLineAction extends HTMLDocument.HTMLReader.TagAction {

      private NewLineAction() {
      }

      @Override
      public void start(HTML.Tag t, MutableAttributeSet a) {
        // The br element is kept as a special element, and a newline character is added right
        // after it.
        addSpecialElement(t, a);
        addNewline();
      }

      // Adds a newline character marked with the "CR" attribute after the BR element
        private final char[] NEWLINE = new char[] { '\n' };

        /**
         * The CR attribute is set only between the push and the pop, so it marks just this one
         * newline and the character attributes that follow are unaffected.
         */
        private void addNewline() {
          pushCharacterStyle();
          charAttr.addAttribute("CR", Boolean.TRUE);
          addContent(NEWLINE, 0, 1, true);
          popCharacterStyle();
        }
    } // NewLineAction
    } // CsHTMLReader
  } // class CsHTMLDocument

  /**
   * The key under which a compiled ExprWrapper is cached on the widget XML, so the constructor can
   * reuse it.
   */
  final String COMPILED_EXPR_ATTR = "_compiled_expr_";

  /**
   * The pane must hold an HTMLDocument, otherwise the cast fails. The rules go into that
   * document's own StyleSheet, so callers must reapply them after the document is replaced.
   */
  public static void applyCSSRules(JEditorPane pane, Collection<String> cssRules) {
    HTMLDocument doc = (HTMLDocument) pane.getDocument();
    for (String cssRule : cssRules) {
      doc.getStyleSheet().addRule(cssRule);
    }
  }

  @Override
  protected void renderEnabledAndReadonlyState(Value value) {
    if (xmlEditor.isHeadless())
      return; // RETURN
    // Deleted objects: no action allowed on these (see EditDistributedObjectAction)
    boolean newEnabled = !value.isDeletedObject();
    if (newEnabled != component.isEnabled()) {
      component.setEnabled(newEnabled);
    }
  }

  @Override
  protected void updateContent(boolean force) {
    if (xmlEditor.isHeadless())
      return; // RETURN
    // Each update rebuilds the control slot from the component and publishes it under its node
    // name, so expressions see the component's current state.
    AXml controlXml = HtmlViewRenderer.createControlSlot(component, includeSizeInControlSlot);
    xmlEditor.putSlot(controlXml.getNodeName(), new AXml[] { controlXml });
    if (url != null) {
      // A plain url is loaded synchronously; load errors are logged and the previous content
      // stays.
      if (!(url instanceof ExprWrapper)) {
        String urlString = url.toString();
        try {
          logger.info("Loading page: " + urlString);
          editorPane.setPage(urlString);
        }
        catch (IOException e) {
          logger.log(Level.WARNING, "Error loading url: ", e);
          // TODO notify in statusbar
        }
      }
      else { // url evaluate with xPath expression
        final ExprWrapper exprWrapper = (ExprWrapper) url;
        // evaluate and load url
        if (evalAction != null)
          evalAction.cancelExecution();
        final Ref<String> resRef = Ref.create();
        // The slots are copied on the calling thread so the background action works on a snapshot;
        // it expects a "control" slot with at least one entry.
        final Map<String, AXml[]> slotContext = new HashMap<String, AXml[]>(xmlEditor.getSlots());
          evalAction = new AsyncUIAction(null, "evaluating URL expression") {
            @Override
            protected void execute() throws Throwable {
              synchronized(evaluator) {
                // When sizes are required, this may replace the snapshot's control slot with one
                // carrying real width and height.
                AXml controlXml = waitForSizeAvailable(this, slotContext.get("control")[0]);
                slotContext.put(controlXml.getNodeName(), new AXml[] { controlXml });
                evaluator.putAll(slotContext);
                // evaluate the expression
                exprWrapper.setEvaluator(evaluator);
                resRef.set(createEvalResult(exprWrapper.eval()));
                exprWrapper.setEvaluator(null);
                evaluator.clear();
                // A cancelled action stops here, so its state is not COMPLETED and the computed
                // URL is never loaded.
                checkCanceled();
                slotContext.clear();
              }
            }

            protected void doInEventDispatchThread(Action.ActionState state) {
              // Only a COMPLETED action loads its result; a null or empty URL clears the pane
              // instead of loading anything.
              if (state == Action.ActionState.COMPLETED) {
                // load new url
                String urlString = resRef.get();
                try {
                  logger.info("Loading page: " + urlString);
                  if (urlString != null && !urlString.isEmpty()) {
                    editorPane.setPage(urlString);
                  }
                  else {
                    editorPane.setText(null);
                  }
                }
                catch (IOException e) {
                  logger.log(Level.WARNING, "Error loading url: " + urlString, e);
                  // TODO notify in statusbar
                }
              }
              // The field is cleared only when this is still the current action, so a newer action
              // that replaced it stays cancellable.
              if (evalAction == this) {
                evalAction = null;
              }
            }
          }.setShowProgress(false).setUseDefaultActionListener(false).start();
          // "..." is shown as a placeholder until the evaluated URL is loaded.
          setHtmlResult("...");
      }
      return; // RETURN
    }

    String htmlValue = value;
    if (exprWrapper != null) {
      // Synchronous evaluation runs on the calling thread without taking the evaluator lock.
      if (!exprWrapper.getEvalAsync()) {
        evaluator.putAll(xmlEditor.getSlots());
        exprWrapper.setEvaluator(evaluator);
        htmlValue = createEvalResult(exprWrapper.eval());
        exprWrapper.setEvaluator(null);
        evaluator.clear();
      }
      else {
        // evaluate and set content async
        if (evalAction != null)
          evalAction.cancelExecution();
        // "?" is shown if the action reaches a completed, non-cancelled state without storing a
        // result.
        final Ref<String> resRef = Ref.create("?"); // TODO getString
        // The placeholder "..." is set right away by the setHtmlResult call below, and the
        // background result replaces it later.
        htmlValue = "...";
        final Map<String, AXml[]> slotContext = new HashMap<String, AXml[]>(xmlEditor.getSlots());
        evalAction = new AsyncUIAction(null, "evaluating expression") {
          @Override
          protected void execute() throws Throwable {
            synchronized(evaluator) {
              AXml controlXml = waitForSizeAvailable(this, slotContext.get("control")[0]);
              slotContext.put(controlXml.getNodeName(), new AXml[] { controlXml });
              evaluator.putAll(slotContext);
              // evaluate the expression
              exprWrapper.setEvaluator(evaluator);
              resRef.set(createEvalResult(exprWrapper.eval()));
              exprWrapper.setEvaluator(null);
              evaluator.clear();
              checkCanceled();
              slotContext.clear();
            }
          }

          protected void doInEventDispatchThread(Action.ActionState state) {
            if (state.isCompleteState() && state != Action.ActionState.CANCELED) {
              setHtmlResult(resRef.get());
            }
            if (evalAction == this) {
              evalAction = null;
            }
          }
        }.setShowProgress(false).setUseDefaultActionListener(false).start();
      }
    }
    setHtmlResult(htmlValue);
  }

  /**
   * Each result is parsed into a new document from the kit rather than reusing the old one. Font
   * and background are set before parsing, and CSS rules are added after setDocument because they
   * live in the new document's StyleSheet. A null input becomes "", and a parse error is logged
   * while the partly filled document is still shown.
   */
  private void setHtmlResult(String htmlValue) {
    htmlValue = MiscUtil.dflt(htmlValue, ""); // protect NPE
    EditorKit k = editorPane.getEditorKit();
    Document d = k.createDefaultDocument();
    AppletUtil.configureHTMLPane(d, DEFAULT_FONT, editorPane.getBackground());
    Reader r = new StringReader(htmlValue);
    try {
      k.read(r, d, 0);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Error reading HTML document", e);
    }
    editorPane.setDocument(d);
    if (cssRules != null) {
      applyCSSRules(editorPane, cssRules);
    }
    editorPane.setCaretPosition(0);
  }

  /**
   * An AXml result is exported as HTML, and any other result uses toString. A null result stays
   * null, which setHtmlResult turns into empty text and the URL path treats as "clear the pane".
   */
  private String createEvalResult(Object res) {
    if (res instanceof AXml) {
      return ((AXml) res).toString(new CXmlUtil.ExportOptions().setAsHtml(true));
    } // TODO allow only single value in expression result
    else {
      return res != null ? res.toString() : null;
    }
  }

  private AXml waitForSizeAvailable(final Action action, AXml controlXml) throws UserCancelledException {
    // A zero width or height means the component has not been laid out yet. Each try reads the
    // size synchronously on the event thread, with no pause between tries; for example, if the
    // component stays 0x0 for all 10 tries, the original slot is returned unchanged.
    if (includeSizeInControlSlot && (controlXml.getAttrInt("width", 0) == 0 || controlXml.getAttrInt("height", 0) == 0)) {
      // retry up to 10 times until the width/height of the component is available
      for (int i = 0; i < 10; i++) {
        AXml newControlXml = UIUtilities.invokeAndWait(new Task<AXml>() {
          @Override
          public AXml run() throws Exception {
            int width = component.getWidth();
            int height = component.getHeight();
            return (width != 0 && height != 0)
                ? HtmlViewRenderer.createControlSlot(component, true)
                : null;
          }
        }); // TODO async
        // Cancellation is checked after each try, so a cancelled action stops waiting with
        // UserCancelledException.
        action.checkCanceled();
        if (newControlXml != null) {
          return newControlXml; // RETURN
        }
      }
    }
    return controlXml;
  }

  @Override
  public Font getDefaultFont() {
    return DEFAULT_FONT;
  }

  /** Override to update content after became visible, so an XPath expression can use the widget size.
   */
  @Override
  public void hasBecomeVisible() {
    // The tree is validated now and again on the next event-thread turn, and only the turn after
    // that updates the content, so layout has settled and the size is available to expressions.
    validateTree();
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        validateTree();
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            doUpdateContent();
          }
        });
      }
    });
  }

}
