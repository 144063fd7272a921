/*
 * Window that parses a typed expression and evaluates it in a background action against either the
 * XML of the currently selected assets or XML typed into an input field, with system information
 * XML added under "system". The result, or the error stack trace in red, is shown in the result
 * pane, optionally as pretty-printed XML. The window listens for selection changes to keep
 * assetSelection current and stops listening in dispose. Starting a new evaluation cancels an
 * earlier one that has not finished yet.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class ExpressionTestWindow extends AbstractTestWindow implements SelectionListener, ActionListener {

	public static final String WINDOW_KEY = "expression-test-window";

	/**
	 * A new evaluator is created for each evaluation and cleared afterwards.
	 */
	private ExprEvaluator exprEv;
	private ETextPane inputField;
	private JCheckBox useAssetXmlsCheckBox;
	private JCheckBox prettyPrintCheckBox;
	private JPanel mainGrid;
	private AbstractButton executeButton;

	/**
	 * Last started evaluation, kept so that the next Execute can cancel it if it is still running.
	 */
	private ExprEvalAction prevStartedAction;


	/** Create a new Expression Evaluation Test Window */
	public ExpressionTestWindow() {
		super(WINDOW_KEY);
	}

	@Override
	protected void init(Map<String, Object> properties) {
		setTitle("Expression Evaluator Test");
		// Set before the expression panel below builds its label from expressionLabel.
		setExpressionLabel("Expression");

		assetSelection = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);
		// Registered here and removed in dispose, so the window stops receiving selection updates
		// once it is gone.
		AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);

		//Get current assets
		assetSelection   = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);

		//==> Expression
		expressionField = new ETextPane();
		expressionField.setLineWrap(true);
		EScrollPane esp1 = new EScrollPane(expressionField);

		//==> Result
		plainResultPane = new JTextPane();
		plainResultPane.setForeground(Colors.getForeground());
		plainResultPane.setEditable(false);
		EScrollPane esp2 = new EScrollPane(plainResultPane);

		// Build: expression panel: label + expression in scroll pane :Expression
		final JPanel expressionPanel = new JPanel(new BorderLayout());
		expressionPanel.add(new JLabel(expressionLabel), BorderLayout.NORTH);
		expressionPanel.add(esp1);

		// Build: result panel: label + result in scroll pane :Result
		final JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(new JLabel("Result"), BorderLayout.NORTH);
		resultPanel.add(esp2);

		inputField = new ETextPane();
		final EScrollPane esp3 = new EScrollPane(inputField);

		final JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.add(new JLabel("Input"), BorderLayout.NORTH);
		inputPanel.add(esp3);

		useAssetXmlsCheckBox = new JCheckBox(new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Rebuilds the grid: two rows (expression, result) when checked, or three rows
				// with the input panel first when unchecked; validate and repaint lay out the new
				// children.
				mainGrid.removeAll();
				if (useAssetXmlsCheckBox.isSelected()) {
					mainGrid.setLayout(new GridLayout(2, 1, 10, 10));
					mainGrid.add(expressionPanel);
					mainGrid.add(resultPanel);
				} else {
					// Flush input field contents
					inputField.setText("");
					mainGrid.setLayout(new GridLayout(3, 1, 10, 10));
					mainGrid.add(inputPanel);
					mainGrid.add(expressionPanel);
					mainGrid.add(resultPanel);
				}
				mainGrid.validate();
				mainGrid.repaint();
			}
		});
		useAssetXmlsCheckBox.setText("Use XML of current asset selection");
		// setSelected fires no action event, so the initial two-row grid is built explicitly
		// further down.
		useAssetXmlsCheckBox.setSelected(true);

		prettyPrintCheckBox = new JCheckBox();
		prettyPrintCheckBox.setText("Result as 'pretty-print XML'");
		prettyPrintCheckBox.setSelected(true);

		executeButton = new JButton("Execute");
		executeButton.addActionListener(this);

		final JPanel jPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanel2.add(prettyPrintCheckBox);
		jPanel2.add(useAssetXmlsCheckBox);
		jPanel2.add(executeButton);

		mainGrid = new JPanel(new GridLayout(2, 1, 10, 10));
		mainGrid.add(expressionPanel);
		mainGrid.add(resultPanel);

		getMainPane().add(jPanel2, BorderLayout.NORTH);
		getMainPane().add(mainGrid);
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == executeButton) {
			reEvaluate();
		}

	}


	@Override
	protected void dispose() {
		AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);
		super.dispose();
	}


	//=======================================================================================================================
	// Iimplementation of SelectionListener

	public void selectionChanged(Selection selection) {
		if (selection instanceof AssetSelection) {
			assetSelection = (AssetSelection)selection;
		}
	} // selectionChanged

	//=======================================================================================================================
	// Implementation of AbstractTestWindow

	@Override
	protected void reEvaluate() {
		// The pane is cleared before parsing, so a parse error message from the handler is the
		// only text shown.
		plainResultPane.setText("");

		Expr expr = createExpression(expressionField.getText());
		if (expr != null) {
			ExprEvalAction asyncAction = new ExprEvalAction(this, "evaluation of expression", expr);
			// Cancel previous evaluation, if any
			if (prevStartedAction != null && !prevStartedAction.isFinished()) {
				prevStartedAction.cancelExecution();
			}
			prevStartedAction = asyncAction;
			asyncAction.start();
		}
	}

	/**
	 * @param expression Expr to be evaluated
	 * @return result of expression
	 */
	protected Object evalExpr(Expr expression) throws Exception {
		exprEv = new ExprEvaluator();
		if (useAssetXmlsCheckBox.isSelected()) {
			// Each selected asset's XML is deep-cloned, so the evaluation works on copies rather
			// than on the assets' own XML.
			AssetRef[] assetRefs  = assetSelection.getAssets();
			AXml[] xmls = new AXml[assetRefs.length];
			for (int i = 0; i < assetRefs.length; i++) {
				final AXml xml = assetRefs[i].getAsset().xml();
				xmls[i] = xml.cloneMutableDeep();
			}
			exprEv.putXmls("", xmls);
		} else {
			// Use inputField contents as XML
			AXml inputXml = CXmlUtil.parse(inputField.getText());
			exprEv.putXml("", inputXml);
		}
		exprEv.putXml("system", AbstractApplication.getInstance().getSystemInfoXML("system"));
		try {
			return exprEv.evalExprEx(expression);
		} finally {
			// Cleared in finally so the loaded XML is released even when evaluation throws.
			exprEv.clear();
		}
	}

	/**
	 * Parses the expression; parse errors are shown in the result pane.
	 *
	 * @param expression the expression text
	 * @return the parsed expression, or null if the text is blank
	 */
	protected Expr createExpression(String expression) {
		// A blank expression yields null, and reEvaluate then starts nothing and leaves the pane
		// empty.
		if (expression.trim().length()==0) {
			return null;
		} else {
			Expr expr = ExprEvaluator.parseExpr(expression, new String[0], new ExprParseErrorHandler() {
				public void handleExprParseError(String compileMessage, Exception e) {
					plainResultPane.setText(e.getMessage());
					// The red color stays until a successful result resets the foreground.
					plainResultPane.setForeground(Color.RED);
				}
			}
			);
			return expr;
		}
	}

	private class ExprEvalAction extends AsyncUIAction {
		private volatile Object result;
		private final Expr expression;
		protected ExprEvalAction(AppWindowBase window, String description, Expr expr) {
			super(window, description);
			expression = expr;
			// With the default listener off, results reach the UI only through
			// doInEventDispatchThread.
			setUseDefaultActionListener(false);
		}

		@Override
		public void execute() throws Exception {
			result = evalExpr(expression);
		}

		@Override
		protected void doInEventDispatchThread(final Action.ActionState actionState) {
			if (actionState == Action.ActionState.CANCELED) {
				return; // Ignore result of canceled action
			}
			if (actionState == Action.ActionState.ERROR) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				lastException().printStackTrace(pw);
	    		plainResultPane.setText(sw.toString());
	    		plainResultPane.setForeground(Color.RED);
	    		return;
			}

			if (prettyPrintCheckBox.isSelected()) {
				Object tmp = result;
				// An iterable with exactly one element is unwrapped, so a one-node list prints as
				// that node's pretty XML while a two-node list falls through to plain string
				// conversion.
				if (tmp instanceof Iterable && IterableFj.toList((Iterable<?>) tmp).size() == 1) {
					tmp = IterableFj.first((Iterable<?>) tmp);
				}
				if (tmp instanceof Node) {
					Object nodeImpl = ((Node) tmp).getNodeImpl();
					// A node implementation that is not AXml is replaced by its mutable deep copy,
					// which is pretty-printed only if it is an AXml.
					if (!(nodeImpl instanceof AXml)) {
						nodeImpl = ((Node) nodeImpl).cloneMutableDeep();
					}
					if (nodeImpl instanceof AXml) {
						result = ((AXml) nodeImpl).toStringPretty();
					}
				}
			}

			if (result == null) {
				result = "";
			}

			plainResultPane.setText(TypeConversion.toString(result));
			plainResultPane.setForeground(Colors.getForeground());
			// The selection is moved to the start so the pane shows the beginning of a long
			// result.
			plainResultPane.select(0, 0);
		}

	}
}
