/*
 * Builds a Swing test window where the user edits an XSLT stylesheet, chooses input XML either
 * from the current asset selection or from a typed text field, and runs the transform locally or
 * through a server RMI command. Pressing Execute calls reEvaluate, which gathers the input,
 * cancels any unfinished run and hands a new XSLTExprEvalAction to ActionManager. That action's
 * execute calls evalExpr and keeps the result or exception in volatile fields, and
 * doInEventDispatchThread then writes them to the Text, HTML and XML result tabs. The selection
 * listener keeps assetSelection current until dispose unregisters it, and the executeOnServer flag
 * is shared between a toolbar checkbox and evalExpr.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.misc.ETextPaneUtil;
import com.evtator.client.uisupport.misc.MimeTypeHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslParser;
import com.evtator.support.xml.xpath.XslSerializer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.xml.sax.SAXException;

/**
 * XSLT evaluation test window.
 */
public class XSLTTestWindow extends AbstractTestWindow implements SelectionListener, ActionListener {

	// Constants and Enumerations ......................................................................................

    public static final String WINDOW_KEY = "xslt-test-window"; //$NON-NLS-1$

    // Fields ..........................................................................................................

    private  JCheckBox                     prettyXMLCheckBox;
    /**
     * Text typed by the user; it is parsed as the single input document only when the asset
     * checkbox is cleared.
     */
    private  JTextPane                     inputField;
    private  JCheckBox                     useAssetXmlsCheckBox;
    /**
     * Its children are rebuilt by the asset checkbox action: two rows (expression, result) when
     * asset XML is used, three rows with the input panel on top otherwise.
     */
    private  JPanel                        mainGrid;
    private  ETextPane                     xmlResultPane;

    /**
     * The most recently started evaluation, kept so reEvaluate can cancel it while it is still
     * running before starting the next one.
     */
    private  XSLTExprEvalAction            evalAction;
    /**
     * Starts true to match the initially selected server checkbox; evalExpr reads it when the
     * action runs, not when Execute is pressed.
     */
    private boolean executeOnServer = true;
    private AbstractButton executeButton;


    // Constructors ....................................................................................................

    public XSLTTestWindow() {
        super(WINDOW_KEY);
    }


    // Overrides .......................................................................................................


    @Override
    protected void init(Map<String, Object> properties){
        setTitle("XSLT Evaluator Test");
        setExpressionLabel("XSLT");
        // This registration must be paired with the removal in dispose, or the application keeps
        // notifying a closed window.
        AbstractUIApplication.getInstance().getSelections().addSelectionListener(this);
        // Takes the current asset selection right away so reEvaluate has assets to read before any
        // selectionChanged event arrives.
        this.assetSelection = AbstractUIApplication.getInstance().getSelections().get(AssetSelection.class);

        this.expressionField = new ETextPane();
        // Starts from the bundled template; if the resource cannot be read the editor simply
        // starts empty.
        this.expressionField.setText(loadStringResource("template-xslt.xsl"));
        EScrollPane expressionScrollPane = new EScrollPane(this.expressionField);

        // Window preferences live under a "settings" child; the XML result pane nests its own
        // nodes below it, for syntax settings and the find dialog.
        AXml prefXml = getPreferenceElement(true).create("settings"); //$NON-NLS-1$
        PrefsNode settingsPrefsNode = new XmlPrefsNode(prefXml);
        ETextPaneUtil.setupForMimetype(this.expressionField,
                                       expressionScrollPane,
                                       settingsPrefsNode,
                                       "application/xslt+xml");

        this.plainResultPane = new JTextPane();
        this.plainResultPane.setForeground(Colors.getForeground());
        this.plainResultPane.setEditable(false);
        EScrollPane plainResultScrollPane = new EScrollPane(this.plainResultPane);

        this.previewResultPane = new JEditorPane();
        this.previewResultPane.setEditable(false);
        UIUtilities.addHyperLinkListener(this.previewResultPane);
        EScrollPane previewResultScrollPane = new EScrollPane(this.previewResultPane);

        JPanel expressionPanel = new JPanel(new BorderLayout());
        expressionPanel.add(new JLabel(this.expressionLabel), BorderLayout.NORTH);
        expressionPanel.add(expressionScrollPane);

        AXml sourcePrefXml = prefXml.create("xml-resultpane");
        PrefsNode sourceSettingsPrefsNode = new XmlPrefsNode(sourcePrefXml.create("settings")); //$NON-NLS-1$

        this.xmlResultPane = new ETextPane();
        this.xmlResultPane.setLineWrap(false);
        this.xmlResultPane.setForeground(Colors.getForeground());
        this.xmlResultPane.setEditable(false);
        EScrollPane xmlResultScrollPane = new EScrollPane(this.xmlResultPane);
        Gutter gutter = new Gutter(this.xmlResultPane);
        xmlResultScrollPane.setRowHeaderView(gutter);
        // The XML tab only displays output, so line numbers and validation are switched off while
        // highlighting and find/replace remain.
        MimeTypeHandler mimeTypeHandler = new MimeTypeHandler(null, this.xmlResultPane, gutter, "text/xml",
                                                              sourceSettingsPrefsNode);
        mimeTypeHandler.setLineNumberDisplayDisabled(true);
        mimeTypeHandler.setValidationDisabled(true);
        mimeTypeHandler.install();
        this.xmlResultPane.install(new FindReplaceSupport(this.xmlResultPane, new XmlPrefsNode(sourcePrefXml.create("find-dialog"))));

		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(new JLabel("Result:"), BorderLayout.NORTH);

        JTabbedPane tp = new JTabbedPane();
        resultPanel.add(tp);
        tp.add("Text", plainResultScrollPane);
        tp.add("HTML", previewResultScrollPane);
        tp.add("XML", xmlResultScrollPane);

		this.inputField = new JTextPane();
        EScrollPane inputScrollPane = new EScrollPane(this.inputField);

        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.add(new JLabel("Input"), BorderLayout.NORTH); //$NON-NLS-1$
        inputPanel.add(inputScrollPane);

        this.prettyXMLCheckBox = new JCheckBox();
        this.prettyXMLCheckBox.setText("Result as 'pretty-print XML'"); //$NON-NLS-1$
        this.prettyXMLCheckBox.setSelected(true);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));

        this.useAssetXmlsCheckBox = new JCheckBox(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Every child is removed and re-added in the new order, which is why validate and
				// repaint must follow.
				XSLTTestWindow.this.mainGrid.removeAll();

				if (XSLTTestWindow.this.useAssetXmlsCheckBox.isSelected()) {
					XSLTTestWindow.this.mainGrid.setLayout(new GridLayout(2, 1, 10, 10));
					XSLTTestWindow.this.mainGrid.add(expressionPanel);
					XSLTTestWindow.this.mainGrid.add(resultPanel);
				}
				else {
					// Switching to manual input always clears the old input text.
					XSLTTestWindow.this.inputField.setText(""); //$NON-NLS-1$
					XSLTTestWindow.this.mainGrid.setLayout(new GridLayout(3, 1, 10, 10));
					XSLTTestWindow.this.mainGrid.add(inputPanel);
					XSLTTestWindow.this.mainGrid.add(expressionPanel);
					XSLTTestWindow.this.mainGrid.add(resultPanel);
				}
				XSLTTestWindow.this.mainGrid.validate();
				XSLTTestWindow.this.mainGrid.repaint();
			}
		});

        this.useAssetXmlsCheckBox.setText("Use XML of current asset selection"); //$NON-NLS-1$
        // setSelected does not fire the checkbox action, so the matching two-row layout is built
        // separately below.
        this.useAssetXmlsCheckBox.setSelected(true);

        JCheckBox onServerCheckBox = new JCheckBox(new AbstractAction() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		executeOnServer = ((JCheckBox)e.getSource()).isSelected();
        	}
        });
        onServerCheckBox.setText("Evaluate on server");
        // Also set without firing the action, so it agrees with the initial value of
        // executeOnServer.
        onServerCheckBox.setSelected(true);

        this.executeButton = new JButton("Execute"); //$NON-NLS-1$
        this.executeButton.addActionListener(this);

        toolbar.add(this.prettyXMLCheckBox);
        toolbar.add(this.useAssetXmlsCheckBox);
        toolbar.add(onServerCheckBox);
        toolbar.add(executeButton);

        // Initial layout for the selected asset checkbox: no input panel.
        this.mainGrid = new JPanel(new GridLayout(2 , 1, 10, 10));
        this.mainGrid.add(expressionPanel);
        this.mainGrid.add(resultPanel);

        // add main structure to the window
        this.getMainPane().add(toolbar, BorderLayout.NORTH);
        this.getMainPane().add(this.mainGrid);
    }

    /**
     * Reads a resource found relative to this class, decoding it as UTF-8 one character at a time;
     * any IOException is logged as a warning and yields an empty string.
     */
    private String loadStringResource(String resourceName) {
		try {
			URL url = getClass().getResource(resourceName);
			if (url == null) {
				// Turns a missing resource into an IOException so it takes the same
				// warning-and-empty-string path below.
				throw new FileNotFoundException();
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8")); //$NON-NLS-1$
			StringBuilder buf = new StringBuilder();
			int c;

			while ((c = in.read()) != -1) {
				buf.append((char)c);
			}
			in.close();
			return buf.toString();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to load resource file " + resourceName, e); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
	}


	@Override
	protected void dispose() {
	    // Stops selection events reaching this window before the base class tears it down.
	    AbstractUIApplication.getInstance().getSelections().removeSelectionListener(this);
	    super.dispose();
	}

	// SelectionListener Management ............................................................................

	@Override
	public void selectionChanged(Selection selection) {
		// Other selection types are ignored; the stored asset selection is only read on the next
		// Execute.
		if (selection instanceof AssetSelection) {
			this.assetSelection = (AssetSelection)selection;
		}
	}

	/**
	 * Asynchronous running action which performs the actual XSLT evaluation.
	 */
	private class XSLTExprEvalAction extends AsyncUIAction {
		private final boolean pretty;
		private final String   expression;
		private final List<AXml> input;
		/**
		 * Volatile so values written by execute are visible when doInEventDispatchThread reads
		 * them; a run sets the exception only if evalExpr throws.
		 */
		private volatile String result;
		private volatile Throwable exception;

	    protected XSLTExprEvalAction(String expression,
	                                 AppWindowBase window,
	                                 List<AXml> input,
	                                 boolean pretty) {
	    	super(window, "XSLT Evaluation");
	        this.expression = expression;
	        this.input = input;
	        this.pretty = pretty;
	    }

	    /**
	     * Every Exception from evalExpr is caught and stored, so failures reach the display step
	     * as data instead of ending the action.
	     */
	    @Override
		public void execute() throws UserCancelledException {
	    	try {
				this.result = evalExpr(this.expression, this.input, this.pretty);
			} catch (Exception e) {
				this.exception = e;
			}
	    }

	    @Override
	    protected void doInEventDispatchThread(Action.ActionState status) {
	    	// A cancelled run, for example one replaced by a newer Execute, leaves the panes to
	    	// the newer run.
	    	if (isCanceled()) {
				return;
			}
	        String textToShow = null;
	        String xmlToShow = null;
	        String contentTypeToSet = null;
	        Color colorToShow = null;

	        // On success the same string goes to all three tabs, and the HTML tab renders it as
	        // text/html.
	        if (this.exception == null) {
	        	textToShow = this.result;
	        	xmlToShow = textToShow;
	        	colorToShow = Colors.getForeground();
	        	contentTypeToSet = "text/html";
	        } else {
	        	// Parse errors get a prefixed message, server-reported errors show the server text
	        	// alone, and anything else shows a full stack trace.
	        	if (this.exception instanceof XPathException
	        		|| this.exception instanceof SAXException) {
	        		textToShow = "Error when reading XSLT:\n" + this.exception.getMessage() + "\n"; //$NON-NLS-1$
				}
	        	else if (this.exception instanceof RemoteEvaluationException) {
	        		textToShow = this.exception.getMessage();
	        	}
	        	else {
	        		textToShow = AppletUtil.getStackTraceAsString(this.exception);
	        	}
	        	// The XML tab is emptied on error rather than showing the message.
	        	xmlToShow = ""; //$NON-NLS-1$
	        	colorToShow = Color.RED;
	        	contentTypeToSet = "text/plain";
	        }
	        // textToShow is null only when evalExpr returned null, in which case every pane keeps
	        // its previous content.
	        if (textToShow != null) {
				XSLTTestWindow.this.plainResultPane.setText(textToShow);
				XSLTTestWindow.this.plainResultPane.setForeground(colorToShow);
				// Resetting the selection to offset 0 moves the caret to the start so the view
				// opens at the top.
				XSLTTestWindow.this.plainResultPane.select(0, 0);

				XSLTTestWindow.this.previewResultPane.setContentType(contentTypeToSet);
				XSLTTestWindow.this.previewResultPane.setText(textToShow);
				XSLTTestWindow.this.previewResultPane.setForeground(colorToShow);
				XSLTTestWindow.this.previewResultPane.select(0, 0);

				XSLTTestWindow.this.xmlResultPane.setText(xmlToShow);
				XSLTTestWindow.this.xmlResultPane.setForeground(colorToShow);
				XSLTTestWindow.this.xmlResultPane.select(0, 0);

			}
	    }
    }

    @Override
	protected void reEvaluate()  {
        // A blank or whitespace-only stylesheet does nothing: no cancel, no error, panes
        // unchanged.
        String expression = this.expressionField.getText().trim();
        try {
            if (!expression.isEmpty()) {
                // The old action is cancelled before its reference is overwritten, so its late
                // result is dropped by the isCanceled check.
                if (this.evalAction != null
                    && !this.evalAction.isFinished()) {
                    this.evalAction.cancelExecution();
                }
                List<AXml> input = new ArrayList<AXml>();
                if (useAssetXmlsCheckBox.isSelected()) {
                	// One document per selected asset, in selection order; an empty selection
                	// yields an empty input list.
                	for (AssetRef ref : this.assetSelection.getAssets()) {
						input.add(ref.xml());
					}
                } else {
                	// A bad input document fails here, before any action starts, and is reported
                	// by the catch below; stylesheet syntax errors only appear later inside the
                	// action.
                	AXml inputXml = CXmlUtil.parse(this.inputField.getText());
                	input.add(inputXml);
                }
                boolean pretty = prettyXMLCheckBox.isSelected();

                this.evalAction = new XSLTExprEvalAction(expression,
                                                         this,
                                                         input,
                                                         pretty);
                ActionManager.execute(this.evalAction);
            }
        } catch (Throwable e) {
            // Errors here are written only to the Text and HTML tabs; the XML tab keeps its old
            // content.
            String errorText;
            if (e instanceof XPathException
        		|| e instanceof SAXException) {
                errorText = "Error when reading input XML:\n" + e.getMessage() + "\n"; //$NON-NLS-1$
			}
            else {
	            errorText = AppletUtil.getStackTraceAsString(e);
            }
            this.plainResultPane.setForeground(Color.RED);
            this.plainResultPane.setText(errorText);
            this.plainResultPane.select(0, 0);
            this.previewResultPane.setContentType("text/plain");
            this.previewResultPane.setForeground(Color.RED);
            this.previewResultPane.setText(errorText);
            this.previewResultPane.select(0, 0);
        }
    }

    protected String evalExpr(String expression, List<AXml> input, boolean pretty) throws Exception {
    	// The stylesheet is parsed on the calling side in both modes, so a malformed stylesheet
    	// fails before any server call.
    	AXml xsl = CXmlUtil.parse(expression);
    	if (!this.executeOnServer) {
    		return evalExprLocal(xsl, input, pretty);
    	}
    	else {
    		return evalExprServer(xsl, input, pretty);
    	}
    }

    private String evalExprLocal(AXml xsl, List<AXml> input, boolean pretty) throws Exception {
		// All input documents together form the context node set; messages from the stylesheet go
		// both to standard output and to the logger at their own level.
		XPathContext context = new XPathContext(new XPathNodes(input));
		context.messageWriter = new XPathContext.LoggingMessageWriter() {
			@Override
			public void write(String message, Level level) {
				System.out.println(message);
				logger.log(level, message);
			}
		};
		XslParser parser = new XslParser();
		XslExprImpl.XslStylesheet expr = parser.parse(xsl);

		ArrayList<AXml> list = new ArrayList<AXml>();
        // Exposes the system info XML to the stylesheet as the variable system, wrapped as a
        // one-node set.
        list.add(AbstractApplication.getInstance().getSystemInfoXML("system")); //$NON-NLS-1$
		context.setVariable("system", new XPathNodes(list)); //$NON-NLS-1$

		// A node result is serialized with the stylesheet's own serializer; indentation is forced
		// on when pretty is true but left as the stylesheet set it otherwise; any other value is
		// converted with String.valueOf.
		Object result = expr.eval(context);
		if (result instanceof AXml) {
			XslSerializer xslSerializer = expr.getXslSerializer();
			if (pretty) {
				xslSerializer.setIndent(true);
			}
			return xslSerializer.toString((AXml) result);
		} else {
			return String.valueOf(result);
		}
	}

    /**
     * Marks errors that the server reported, so the display shows just the message without a stack
     * trace.
     */
    private static class RemoteEvaluationException extends Exception {
	    RemoteEvaluationException(String error) {
	    	super(error);
	    }
    }

    private String evalExprServer(AXml xsl, List<AXml> input, boolean pretty) throws Exception {
    	// configure XSLT output settings
    	AXml context = AXml.createElement("context");
    	context.appendNewChild("variable")
    	       .setAttr("name", "xsl.output.pretty")
    	       .setAttr("value", pretty);

		RMIRequest request = new RMIRequest();
		request.setSlot("stylesheet", xsl);
		// Exactly one input is sent as a single element; any other count, including zero assets,
		// is sent as an array.
		if (input.size() == 1) {
			request.setSlot("data", input.get(0));
		}
		else {
			request.setSlot("data", input.toArray(new AXml[input.size()]));
		}
		request.setSlot("context", context);
		request.expectResultSlots(new String[] { "data", "error" });

        // The action running this evaluation is passed to the synchronous RMI call through a
        // CancelerImpl.
        Action action = Action.getCurrentThreadActionEx();
		request = this.appSession.executeSyncRmiCommand("client.common.evaluate-xsl",
													    request,
														new CancelerImpl(action))
									   .getRequest();

		// A non-null error slot becomes a RemoteEvaluationException; otherwise the data slot is
		// converted with String.valueOf, so a missing slot shows as "null".
		String error = request.getSlot("error");
		if (error != null) {
			throw new RemoteEvaluationException(error);
		}

		return String.valueOf(request.getSlot("data"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Execute button is registered with this listener, and the check keeps other
		// sources from triggering an evaluation.
		if (e.getSource() == this.executeButton) {
			reEvaluate();
		}

	}
}
