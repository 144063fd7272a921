package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.dialogs.AssetQueryDialog4;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.Expr;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * 
 * Widget to display and change queries. It is a simple HTML editor pane. Use the
 * "source" attribute to specify the place where the query will be found in the
 * node.  
 * 
     <p>
     Attributes:
     <ul>
     	<li><code>source</code> (optional): XPath to find the query node. The default is "".
     	<li><code>dialog-type</code> (optional): string of a dialog template name to specify where to get the dialog from for the query editing 
     	<li><code>css-key</code> (optional): key to rules in the UIManager to apply for the text display (set in java code)
     	<li><code>set-flags-on-parent</code> (optional): Boolean value instead of setting the "deleted" flag on the query itself, it is set on the
     															parent node. Default is "true".
     	<li><code>expression-id</code> (optional): key to an Expr model in this XMLEditor to evaluate HTML text for the query description
     	<li><code>_compiled_expr_</code> (internal): the compiled expression is put in this hidden attribute to be evaluated again more efficiently later
     </ul>
 * 
 */
public class EditQueryWidget extends XMLWidget implements FocusListener
{
  private static final Font DEFAULT_FONT = new JTextField().getFont();
  
	private JEditorPane editorPane;
	private TextComponentMouseListener mouseListener;
	private final String sourceKey;
	private final String dialogType;
	private final boolean setFlagsOnParent;
	private List<String> cssRules;
  private XMLEditorExprEvaluator.ExprWrapper exprWrapper;

  /**
   * Attribute of the widget XML that caches the compiled expression. Widgets built later from the
   * same XML reuse it instead of compiling again.
   */
  final String COMPILED_EXPR_ATTR = "_compiled_expr_";
  
		
  /**
   * Constructor.
   * @param widgetXml XML configuration of the widget
   * @param xmlEditor the editor
   * @param dialogPart dialog part
   * @param model widget model
   */
	@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
  public EditQueryWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("edit-query", widgetXml, xmlEditor, dialogPart, model, false);
		this.sourceKey = widgetXml.getAttr("source", "");
		dialogType = widgetXml.getEx("@dialog-type");
		setFlagsOnParent = widgetXml.getAttrBoolean("set-flags-on-parent", true);
		String cssKey = widgetXml.getAttr("css-key");
		if (cssKey != null) {
			// The UIManager entry under css-key is expected to be a List of CSS rule strings. Any
			// other type fails with a ClassCastException here.
			this.cssRules = (List<String>) UIManager.get(cssKey);
		}
    exprWrapper = getOrCreateExpressionWrapper();
    // Stores the wrapper, possibly null, so getOrCreateExpressionWrapper finds it next time.
    widgetXml.setAttr(COMPILED_EXPR_ATTR, this.exprWrapper);
	}
	
  /**
   * Get expression to generate HTML output or null if no expression given.
   * Reuses an already compiled expression from the widget attribute if present.
   */
  private XMLEditorExprEvaluator.ExprWrapper getOrCreateExpressionWrapper() {
    XMLEditorExprEvaluator.ExprWrapper exprWrapper = (XMLEditorExprEvaluator.ExprWrapper) widgetXml.getAttrObject(COMPILED_EXPR_ATTR);
    if (exprWrapper != null) return exprWrapper;
    
    String expressionId = widgetXml.getAttr("expression-id");
    // Without expression-id, the description falls back to the escaped query XML.
    if (expressionId == null) return null;
    Expr expr = xmlEditor.getExpression(expressionId);
    if (expr != null) {
      exprWrapper = new XMLEditorExprEvaluator.ExprWrapper(expr, expr.getText());
      return exprWrapper;
    }
    return null;
  }
	
  
  @Override
  public Font getDefaultFont() {
    return DEFAULT_FONT;
  }
  
  
	@Override
	public void destroy(boolean removeFromTree) {
		if (editorPane != null) {
			editorPane.removeMouseListener(mouseListener);
		}
		super.destroy(removeFromTree);
	}


  @Override
  protected void createComponents() {
    if (xmlEditor.isHeadless()) {
      return;
    }
		editorPane = new HtmlWidget.XEditorPane("text/html", "");
		editorPane.setEditable(false);
		editorPane.setOpaque(false);
		editorPane.setCaretPosition(0);
	    // Stops a charset meta tag in the HTML from making the Swing HTML kit reject or reload the
	    // document.
	    editorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
	    if (cssRules != null) {
	      HtmlWidget.applyCSSRules(editorPane, cssRules);
	    }
	    AppletUtil.removeVisualMargin(editorPane);
	    AppletUtil.configureHTMLPane(editorPane.getDocument(), DEFAULT_FONT, editorPane.getBackground());
    
	    EScrollPane scrollPane = new EScrollPane(editorPane);
	    scrollPane.setAlignmentX(0.0f);
	    scrollPane.setAlignmentY(0.0f);
	    TransparentPanel myPanel = new TransparentPanel();
	    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.X_AXIS));
	    myPanel.add(scrollPane);
	    // The outer panel is the layout component. widgetComponent, the editor pane, receives the
	    // focus and color handling.
	    this.component = myPanel;
    
	    widgetComponent = editorPane;
	    applyColorStyles(editorPane);
	    applyFontStyle(editorPane);
	    applyBorderStyles(scrollPane);
	    backgroundColor = editorPane.getBackground();
	    foregroundColor = editorPane.getForeground();
    
	    mouseListener = new TextComponentMouseListener();
	    // Clicking the read-only pane is the only way to open the query dialog.
	    editorPane.addMouseListener(mouseListener);
  }

		
	@Override
  protected void updateContent(boolean force) {
    if (!xmlEditor.isHeadless()) {
      updateQueryDescription();
      updateEnabledStates();
    }
	}
  
	@Override
	public void focusGained(FocusEvent e)
	{
    if (!isDestroyed()) {
      changeFocus(this, e);
    }
	}
  
	@Override
	public void focusLost(FocusEvent event)
	{
	}
	

  /**
   * Listen to clicks in the editor pane
   */
  private final class TextComponentMouseListener extends MouseAdapter {
  	@Override
  	public void mouseClicked(MouseEvent e) {
  		openQueryDialog();
  	}
  }
  
  
	/**
	 * Open edit query dialog.
	 */
	private void openQueryDialog() {
		AXml queryXml = null;
  	WidgetModel.SlotContext slotContext = model.setSlotContext();
		try {
          // Editing is refused when several sources hold differing queries.
          if (!canEdit()) {
          	// Editing impossible, e.g. multiselect with different queries
          	return;
          }
  		for (AXml xml : getSourceXmls()) {
  			AXml qxml = xml.find(sourceKey);
  			if (!isEmptyOrDeletedQuery(qxml)) {
					// got something to edit -> show edit dialog
  				queryXml = qxml.cloneMutableDeep();
				// Remove the flags from the copy to edit
  				DXml.removeFlagsRecursive(queryXml);
  				break;
  			}
  		}
  		if (queryXml == null) {
  			// No open query -> create a new one
  			final AXml node = AXml.createElement("dummy");
  			queryXml = node.create(sourceKey);
  			queryXml.remove();
  		}
		} finally {
			model.restoreSlotContext(slotContext);
		}
    final AXml finalQueryXml = queryXml;
		AssetQueryDialog4.showDialog(dialogType, finalQueryXml, false, this.getXmlEditor().getAppWindow(), new AbstractWindow.DialogCloseHandler() {
      @Override
      public void onOk(AbstractWindow myDialog) {
			// Note: changes were immediately written into queryXml
			myDialog.close();
			XMLAssetQuery query = new XMLAssetQuery(finalQueryXml, false);
			updateQueryXmlInModel(query);
      }
      
      @Override
      public void onCancel(AbstractWindow myDialog) {
			myDialog.close();
      }
		});
	}
		
	/**
	 * Put query xml into the model.
	 * @param query query xml
	 */
	private void updateQueryXmlInModel(XMLAssetQuery query) {
    if (xmlEditor.isHeadless() || isReadonly()) {
			return;
		}

		query.cleanupSearchXmlForSave();
		AXml newQueryXml = query.getSearchXml();
		// With several sources, each one needs its own copy, since one node cannot be inserted
		// into several trees.
		boolean mustClone = getSourceXmls().length > 1;
	  WidgetModel.SlotContext slotContext = model.setSlotContext();
	  try {
		xmlEditor.startModelUpdate();
		try {
			for (AXml xml : getSourceXmls()) {
				// Recorded before create, because create adds the node when it is missing.
				boolean exists = xml.find(sourceKey) != null;
				AXml oldQueryXml = xml.create(sourceKey);
				boolean isTransactional = DXml.isTransactional(oldQueryXml);
				AXml newXml = mustClone ? newQueryXml.cloneMutableDeep() : newQueryXml;
				// The old node is detached from transaction tracking before the new one is
				// attached and swapped in.
				DXml.detachDXml(oldQueryXml);
				DXml.attachDXml(newXml);
				oldQueryXml.replace(newXml);
        AXml parentXml = newXml.getParentNode();
        // With set-flags-on-parent, the parent's transactional state decides the flag handling
        // instead of the query's.
        if (setFlagsOnParent && parentXml != null) {
          // Alternative flag handling
          isTransactional = DXml.isTransactional(parentXml);
        }
        if (isTransactional) {
          if (setFlagsOnParent) {
            // Remove deleted flag from parents
            if (parentXml != null) {
              // A parent that is already new stays new and is not also marked modified. Any
              // deleted flag is cleared.
              if (!DXml.isNew(parentXml)) {
                DXml.setModified(parentXml, true);
              }
              DXml.setDeleted(parentXml, false);
            }
          }
          else {
            // set flags on newly created query xml
            DXml.setTransactional(newXml, true);
            // A replaced existing query counts as modified, while one created by create above
            // counts as new.
            if (exists) {
              DXml.setModified(newXml, true);
            } else {
              DXml.setNew(newXml, true);
            }
          }
			}
			}
		} finally {
			// endModelUpdate runs even if the replacement throws, so the editor is not left inside
			// a model update.
			xmlEditor.endModelUpdate();
		}
		updateQueryDescription();
		updateEnabledStates();
	  } finally {
	    model.restoreSlotContext(slotContext);
	  }
	}

	private boolean canEdit() {
		return isSameQueries();
	}
	
	/**
	 * No sources means nothing to edit. A single source is always consistent. Otherwise every
	 * query must equal the first one.
	 */
	private boolean isSameQueries() {
        AXml[] sourceXmls = getSourceXmls();
        if (sourceXmls.length == 0) {
            return false;
        }
        if (sourceXmls.length == 1) {
            return true;
        }
        AXml firstQueryXml = sourceXmls[0].find(sourceKey);
        for (int i = 1; i < sourceXmls.length; i++) {
            AXml queryXml = sourceXmls[i].find(sourceKey);
            if (!isEqual(firstQueryXml, queryXml)) {
                return false;
            }
        }
        return true;
	}


    private boolean isEqual(AXml query1, AXml query2) {
        // Both Empty or deleted are considered equal.
        if (isEmptyOrDeletedQuery(query1)) {
            return isEmptyOrDeletedQuery(query2);
        }
        if (isEmptyOrDeletedQuery(query2)) {
            return false;
        }
        // Flags are ignored, so transactional state alone does not make queries differ.
        return CXmlUtil.isEqualXmlIgnoringFlags(query1, query2);
    }

	private boolean isEmptyOrDeletedQuery(AXml query) {
		if (query == null) {
			return true;
		}
		if (DXml.isDeleted(query)) {
		  return true;
		}
		// With set-flags-on-parent, deletion is marked on the parent, so a deleted parent also
		// hides the query.
		if (setFlagsOnParent && query.getParentNode() != null && DXml.isDeleted(query.getParentNode())) {
		    return true;
		}
		return false;
	}
	

	private void updateEnabledStates() {
		editorPane.setEnabled(canEdit());
	}

	private void updateQueryDescription() {
		String htmlString = getQueryDescription();
		if (htmlString == null || htmlString.length() == 0) {
			// An empty description still needs a valid HTML document for the pane.
			htmlString = "<html><body></body></html>";
		}	
		editorPane.setText(htmlString);
	}

  private String getQueryDescription() {
    if (getSourceXmls().length == 0) {
      return "";
    }
    if (!isSameQueries()) {
      return xmlEditor.MULTIVALUE_TEXT;
    }
    AXml firstQueryXml = getSourceXmls()[0].find(sourceKey);
    if (isEmptyOrDeletedQuery(firstQueryXml)) {
      return "";
    }
    if (exprWrapper != null) {
      // The expression is evaluated with the first query as its default context.
      AXml[] defaultXml = { firstQueryXml };
      WidgetModel.SlotContext slotContext = xmlEditor.setSlotContext(this, defaultXml, defaultXml, null, null, null);
      try {
        Object res = exprWrapper.eval();
        if (res instanceof AXml) {
          
        }
        return res != null ? res.toString() : "";
      } finally {
        xmlEditor.restoreSlotContext(slotContext);
      }
    }
    // Normalizes a deep copy so the model's query is left untouched. The pretty XML is escaped so
    // it shows as text inside the HTML.
    AXml xml = firstQueryXml.cloneMutableDeep();
    xml.normalize();
    return MiscUtilities.escapeHtml("<html>", xml.toStringPretty(), "</html>");
  }
    
}
