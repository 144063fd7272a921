package com.evtator.client.uisupport.xmleditor2;

import bsh.Interpreter;
import bsh.TargetError;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.impl.SpecialCharacters;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Resource;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator.ExprWrapper;
import com.evtator.client.uisupport.xmleditor2.XMLWidget.LabelAlign;
import com.evtator.client.uisupport.xmleditor2.XMLWidget.VisibilityController;
import com.evtator.client.uisupport.xmleditor2.generators.AltResultsGeneratorFactory;
import com.evtator.client.uisupport.xmleditor2.generators.ExpressionDataGeneratorFactory;
import com.evtator.client.uisupport.xmleditor2.widgets.BoxWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.LabelWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.VariableWidget;
import com.evtator.model.corpus.generated.DbLocaleBase;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.XPathAdapterExpr;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XmlDataGenerator;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathType;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * XMLEditor
 */
public final class XMLEditor implements Resource, XMLEditorServiceInterface {

	/**
	 * Constants for getProperty/putProperty
	 */
	public interface Properties {
		/** Set this key to true, if the XMLEditor component should be encapsulated into a scrollpane */
		Key<Boolean> WITH_SCROLLPANE = Key.create("WITH_SCROLLPANE");
	}

    public static final String LOGGER_NAME = "com.evtator.client.uisupport.xmleditor";
    public static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.XmlEditor");
	private int myID;
	private static int nextID = 1;

	/** namespace prefix of the XMLEditor elements */
	public static final String NAMESPACE = "xe";
	/** namespace URI of the XMLEditor elements */
	public static final String XE_URI = "http://www.evtator.com/xml/3.0.0/xmleditor";
	/** prefix of the XMLEditor elements */
	public static final String XE = "xe:";
	/** namespace of the client scripting */
	public static final String CS = "cs:";
	/** tag of the client scripting command */
	public static final String CS_COMMAND = "cs:command";
	/** tag of the client scripting parameter */
	public static final String CS_PARAM = "cs:param";
    /** special 'none dialog' key */
    public static final String NO_DIALOG_KEY = "**NO_DIALOG**";

	private LinkedList<XMLWidget> focusComponent = new LinkedList<>();

	private final Lock lockContext = new ReentrantLock();

	private static XMLEditorDef EMPTY_EDITOR_DEF;
	public static final String SLOT_STATE_PREFIX = "state#";
	public static final String SLOT_SELECTION_PREFIX = "selection#";

	private static final XMLEditorExprEvaluator evaluator = new XMLEditorExprEvaluator();
    static {
        try {
            AXml editorDefXml = CXmlUtil.parse("<editordef xmlns:" + NAMESPACE + "=\"" + XE_URI + "\">"
                    + "<" + XE + "part id=\"" + NO_DIALOG_KEY + "\"></" + XE + "part></editordef>");
            EMPTY_EDITOR_DEF = new XMLEditorDef(editorDefXml, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "cannot parse empty editorDef", e);
        }
    }

	public String MULTIVALUE_TEXT;
	public String UNKNOWN_TEXT;
    public String PENDING_TEXT;

	private Color updateColor = new Color(200, 255, 200);
	private Color labelUpdateColor = new Color(0, 180, 0);
	private Color deleteColor = new Color(192, 192, 192);
	private Color labelDeleteColor = new Color(128, 128, 128);
	private Color insertColor = new Color(200, 255, 200);
	private Color labelInsertColor = new Color(0, 180, 0);
	private Color invalidColor = new Color(255, 200, 200);
	private Color labelInvalidColor = new Color(180, 0, 0);

	private int nextWidgetId = 1;
	private int nextWidgetSequenceNumber = 1;

	private Window window;
	private AppWindowBase appWindow;
    private DockableComponent dockableComponent;
    private boolean isServiceRegistered;

	private XMLEditorDef editorDef;
	private XMLDialogPart dialogPart;
	private Resource resource;
	private Map<String, AXml[]> slots;
	private Map<String, Object> variableContext = Collections.emptyMap();
	private Map<String, XMLEditorDataGeneratorFactory> xmlDataGenerators;

	private XMLEditorWidget xmlEditorWidget;
	private boolean useModificationColors = true;
	private boolean transactional;
	private boolean readonly;
	private boolean mustDetachDXmlFromContent;
	private boolean headless;
	private boolean editingStarted;
	private boolean isDestroyed;
	private ContentCXmlEventListener contentCXmlListener;
	private List<XMLWidget> unresolvedWidgetReferences;
	private Object currentSlotContext;
	private PropertySet properties = new PropertySet();

	/**
	 * @param dialogKey   key for the dialog widget-def from the given XMLEditorDef
	 * @param editorDef   XML define used for the editor (usually the editor.xeditor.xml file)
	 * @param contentXml  XML data that should be shown in the editor
	 * @param slots       additional slots (may be null)
	 * @param notUsed     not used
	 * @param resource    the resource for localization, icons, expressions
	 * @throws XMLEditorException if editordef is invalid or the dialog part is not found
	 */
	public XMLEditor(String dialogKey, XMLEditorDef editorDef, AXml[] contentXml, Map<String, AXml[]> slots,
					 Map<String, XMLWidgetFactory> notUsed, Resource resource) throws XMLEditorException {
		this(dialogKey, editorDef, contentXml, slots, notUsed, resource, false);
	}

	/**
	 * @param dialogKey   key for the dialog widget-def from the given XMLEditorDef
	 * @param editorDef   XML define used for the editor (usually the editor.xeditor.xml file)
	 * @param contentXml  XML data that should be shown in the editor
	 * @param slots       additional slots (may be null)
	 * @param notUsed     not used
	 * @param resource    the resource for localization, icons, expressions
	 * @param headless    whether the editor is in headless mode
	 * @throws XMLEditorException if editordef is invalid or the dialog part is not found
	 */
	public XMLEditor(String dialogKey, XMLEditorDef editorDef, AXml[] contentXml, Map<String, AXml[]> slots,
					 Map<String, XMLWidgetFactory> notUsed, Resource resource, boolean headless) throws XMLEditorException {
		XMLEditorBuilder<?> builder = XMLEditorBuilder.create().setDialogKey(dialogKey).setEditorDef(editorDef)
				.setContentXml(contentXml).setSlots(slots).setResource(resource).setHeadless(headless);
		init(builder);
	}

	/**
	 * Creates an editor without dialog part (uses NO_DIALOG_KEY).
	 * @param resource  the resource for localization, icons, expressions
	 */
	public XMLEditor(Resource resource) {
		this(resource, false);
	}

	/**
	 * Creates an editor without dialog part (uses NO_DIALOG_KEY).
	 * @param resource  the resource for localization, icons, expressions
	 * @param headless  whether the editor is in headless mode
	 */
	public XMLEditor(Resource resource, boolean headless) {
		try {
			XMLEditorBuilder<?> builder = XMLEditorBuilder.create();
			builder.setDialogKey(NO_DIALOG_KEY).setResource(resource).setHeadless(headless);
			init(builder);
		} catch (XMLEditorException e) {
			throw new IllegalStateException(e);
		}
	}

	XMLEditor(XMLEditorBuilder<?> builder) {
		init(builder);
	}

	private void init(XMLEditorBuilder<?> builder) throws XMLEditorException {
		Check.notNull(builder.dialogKey, "dialogKey is null");
		Check.notNull(builder.resource, "resource is null");
		myID = nextID++;
        XMLEditorDef theEditorDef = builder.editorDef;
        if (NO_DIALOG_KEY.equals(builder.dialogKey)) {
            theEditorDef = EMPTY_EDITOR_DEF;
        } else {
            Check.notNull(theEditorDef, "editorDef is null");
        }
        AXml[] contentXml = builder.contentXml;
        if (contentXml == null) {
            contentXml = new AXml[0];
        }
        resource = builder.resource;
        headless = builder.headless;
		dialogPart = createDialogPartEx(theEditorDef, builder.dialogKey);
		editorDef = builder.editorDef;
		transactional = dialogPart.xml.getBoolean("@transactional", false);
		setNewContent(contentXml, transactional);
		slots = new HashMap<>();
		if (builder.slots != null) {
			slots.putAll(builder.slots);
		}
        slots.put("editordef", new AXml[]{theEditorDef.getXml()});
        slots.put("widgetdef", new AXml[]{dialogPart.getXml()});
        slots.put("content", contentXml);
        slots.put("current", contentXml);
        slots.put("", contentXml);
		createTempSlot();
		String text = getLocalizedString("xmleditor-multivalue-text");
		if ("xmleditor-multivalue-text".equals(text)){
			text = "+++ multiple values +++";
		}
		MULTIVALUE_TEXT = text;
		text = getLocalizedString("xmleditor-unknown-text");
		if ("xmleditor-unknown-text".equals(text)){
			text = "unknown value";
		}
		UNKNOWN_TEXT = text;
		text = getLocalizedString("xmleditor-pending-text");
		if ("xmleditor-pending-text".equals(text)){
			text = "+++ loading is pending +++";
		}
		PENDING_TEXT = text;

        putXmlDataGeneratorFactory("altresults", new AltResultsGeneratorFactory());
        putXmlDataGeneratorFactory("expression", new ExpressionDataGeneratorFactory());
		if (builder.withScrollPane != null) {
			putProperty(Properties.WITH_SCROLLPANE, builder.withScrollPane);
		}
		if (builder.ownerWindow != null) {
			setAppWindow(builder.ownerWindow);
		}
		if (builder.readonly) {
			setReadonly(true);
		}
	}

	public <T> void  putProperty(Key<T> key, T value) {
		properties.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(Key<T> key) {
		return properties.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(Key<T> key, T defaultValue) {
		return properties.get(key, defaultValue);
	}

	/**
	 * Gets whether this editor is in headless mode
	 */
	public boolean isHeadless() {
		return headless;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "XMLEditor #" + myID;
	}

	private int contentUpdateActiveCounter;
	public boolean isContentUpdateActive() { return contentUpdateActiveCounter > 0; }
	void incrContentUpdateActiveCounter() { contentUpdateActiveCounter += 1; }
	void decrContentUpdateActiveCounter() {
		contentUpdateActiveCounter -= 1;
		assert contentUpdateActiveCounter >= 0;
	}

	/**
	 * Adds the namespace declaration 'xmlns:xe="http://www.evtator.com/xml/3.0.0/xmleditor"' to the specified XML
	 *
	 * @param xml XML the namespace declaration is added to.
	 */
	public static void addNamespaceDecl(AXml xml) {
		xml.setDataAttr("xmlns:" + NAMESPACE, XE_URI);
	}

	public void setAppWindow(AppWindowBase appWindow) {
		this.appWindow = appWindow;
		if (appWindow != null) {
			this.window = appWindow.getWindowComponent();
			AbstractWindow abstractWindow = AbstractWindow.resolve(appWindow);
			if (abstractWindow != null) {
				abstractWindow.registerUIActionController(this.uiActionController);
			}
		} else {
			window = null;
		}
	}

	public void setWindow(Window window) {
		this.window = window;
		AppWindowBase appWindow = WindowRegistry.resolve(window);
		if (appWindow != null) {
			setAppWindow(appWindow);
		}
	}

	public static boolean getBooleanAttr(AXml xml, String attrName, boolean defaultValue) {
		return evalCondition(xml.getAttrObject(attrName), defaultValue);
	}

	/**
	 * Evaluates the given condition object and returns the resulting boolean.
	 */
	public static boolean evalCondition(Object condition, boolean defaultValue) {
		Object result = condition;
		if (condition instanceof ExprWrapper) {
			result = ((ExprWrapper)condition).eval();
		}
		return TypeConversion.toBoolean(result, defaultValue);
	}

	/**
	 * Evaluates the given condition object and returns the result as string.
	 *
	 * @param value value to evaluate
	 * @param defaultString the default result if the value could not be evaluated
	 * @return evaluated value
	 */
	public static String evalString(Object value, String defaultString) {
		Object result = value;
		if (value instanceof ExprWrapper) {
			result = ((ExprWrapper)value).eval();
		}
		return TypeConversion.toString(result, defaultString);
	}

	/**
	 * Returns the <code>AbstractWindow</code> of the XML editor. May return <code>null</code>.
	 */
	public AbstractWindow getAbstractWindow() {
		return AbstractWindow.resolve(this.appWindow);
	}

	/**
	 * Returns the <code>AppWindowBase</code> of the XML editor. May return <code>null</code>.
	 */
	public AppWindowBase getAppWindow() {
		return this.appWindow;
	}

	/**
	 * Returns the <code>Window</code> of the XML editor. May return <code>null</code>.
	 */
	public Window getWindow() {
		return this.window;
	}

	/**
	 * Gets the text for the specified key in the client's language.
	 * If messageKey is not a defined text key the key string itself
	 * is returned.
	 */
	public String getLocalizedString(String key, Object... args) {
        String value = resource.getLocalizedString(key, args);
        return value != null ? value : key;
	}

	public URL getResource(String path) {
		return resource.getResource(path);
	}

	public Locale getLocale() {
		return resource.getLocale();
	}

	public Icon getIcon(Object key) {
		return resource.getIcon(key);
	}

	public Expr getExpression(String exprId) {
		return resource.getExpression(exprId);
	}

	public AXml getUserPreferencesXml() {
		return resource.getUserPreferencesXml();
	}

	private XMLDialogPart createDialogPartEx(XMLEditorDef editorDef, String dialogKey) throws XMLEditorException {
		XMLDialogPart dialogPart = editorDef.createDialogPart(dialogKey);
		if (dialogPart == null) {
			String message;
			if (editorDef.getXml().find("xe:col-def@key", dialogKey) != null) {
				message = getLocalizedString("xmleditor-old-editordef-style-no-longer-supported-for-dialog", dialogKey);
			} else if (editorDef.getXml().find("item@key", dialogKey) != null) {
				message = getLocalizedString("xmleditor-old-editordef-style-no-longer-supported-for-dialog", dialogKey);
			} else {
				message = getLocalizedString("xmleditor-dialog-part-not-found", dialogKey);
			}
			logger.severe(message);
			throw new XMLEditorException(message);
		}
		return dialogPart;
	}

	/**
	 * Sets the readonly mode of the XMLEditor (overrides editordef definition).
	 */
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/**
	 * Returns the readonly mode of the XMLEditor (overrides editordef definition).
	 */
	public boolean isReadonly() {
		return this.readonly;
	}

	/**
	 * Gets if the editor uses change indicating colors for updated, inserted and deleted values.
	 *
	 * @return true if modification colors are used.
	 */
    public boolean useModificationColors() {
        return useModificationColors;
    }

	/**
	 * Sets if the editor uses change indicating colors for updated, inserted and deleted values.
	 */
	public void setUseModificationColors(boolean use) {
		this.useModificationColors = use;
	}

	/**
	 * Gets the color highlighting changed or deleted values
	 *
	 * @param value the value to test if modified, deleted or inserted
	 * @param defaultColor default background color
	 * @return the background color
	 */
	public Color getBackgroundHighlightColor(Value value, Color defaultColor) {
		if (!value.hasValidContent()){
			return getInvalidColor();
		}
		if (useModificationColors && value.isDeletedObject()) {
			return getDeleteColor();
		}
		if (useModificationColors && value.isNewObject()) {
			return getInsertColor();
		}
		if (useModificationColors && value.isModified()) {
			return getUpdateColor();
		}
		return defaultColor;
	}

	static XMLEditorExprEvaluator getEvaluator() {
		return evaluator;
	}

	/**
	 * Gets if the XMLEditor was destroyed by calling destroy() before.
	 * @return   true if the XMLEditor was destroyed, false otherwise
	 */
	public final boolean isDestroyed() {
		return isDestroyed;
	}

	public void destroy() {
		if (SwingUtilities.isEventDispatchThread()) {
			destroyInternal();
		} else {
			SwingUtilities.invokeLater(() -> destroyInternal());
		}
	}

	private void destroyInternal() {
		logger.info("destroy XMLEditor");
		Iterator<Object> iter = properties.values().iterator();
		while (iter.hasNext()) {
			Object ditem = iter.next();
			if (ditem instanceof Disposable) {
				((Disposable)ditem).dispose();
			}
		}
        if (this.isServiceRegistered) {
        	if (dockableComponent != null) {
        		dockableComponent.getContext().deregisterService(XMLEditorServiceInterface.class, this);
        		this.dockableComponent = null;
        	} else if (appWindow instanceof AbstractWindow) {
        		((AbstractWindow)appWindow).deregisterService(XMLEditorServiceInterface.class, this);
        	}
        	this.isServiceRegistered = false;
        }

		Iterator<Runnable> iterDestroyTaks = onDestroy.iterator();
		while (iterDestroyTaks.hasNext()) {
			Runnable task = iterDestroyTaks.next();
			try {
				task.run();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error executing task on destroy: " + e.getMessage(), e);
			}
		}
		onDestroy.clear();

		if (editorListeners != null) {
			editorListeners.clear();
		}
		if (xmlContentChangeListeners != null) {
			xmlContentChangeListeners.clear();
		}

		if (xmlEditorWidget != null) {
			xmlEditorWidget.handleEditorClosedRecursive();
			xmlEditorWidget.destroyAllChildWidgets();
			xmlEditorWidget.destroy(true);
			xmlEditorWidget = null;
		}
        detachListener(getContentXml());
		if (this.mustDetachDXmlFromContent) {
			detachDXml(getContentXml());
			this.mustDetachDXmlFromContent = false;
		}
		AXml[] xmls = slots.get("temp");
		if (xmls != null) {
			detachDXml(xmls);
		}

		AbstractWindow abstractWindow = getAbstractWindow();
		if (abstractWindow != null) {
			abstractWindow.deregisterUIActionController(this.uiActionController);
		}
        this.uiActionController.dispose();
		properties.dispose();

        isDestroyed = true;
    }

	private void setNewContent(AXml[] newContent, boolean transactional) {
		mustDetachDXmlFromContent = attachDXml(newContent, transactional);
		useModificationColors = transactional && newContent != null && newContent.length > 0
				&& !DXml.cast(newContent[0]).isNew();
        attachContentCXmlEventListener(newContent);
	}

	private static boolean attachDXml(AXml[] xmls, boolean transactional) {
		if (xmls != null && xmls.length != 0) {
			boolean foundCXml = false;
			boolean foundDXml = false;
			boolean transactionalStateWrong = false;
			for (int i = 0; i < xmls.length; i++) {
				AXml root = xmls[i];
				if (root.getDataInterface() instanceof DXml) {
					foundDXml = true;
					if (((DXml)root.getDataInterface()).isTransactional() != transactional) {
						transactionalStateWrong = true;
					}
				} else {
					foundCXml = true;
				}
			}
			if (foundDXml && foundCXml) {
				throw new IllegalArgumentException("it's not allowed to mix both CXml and DXml as XMLEditor content");
			}
			if (!foundDXml) {
				for (int i = 0; i < xmls.length; i++) {
					AXml root = xmls[i];
					DXml.addNamespaceDecl(root);
					if (transactional) {
						DXml.attachDXmlTransactional(root);
					} else {
						DXml.attachDXml(root);
					}
				}
			} else {
				if (transactionalStateWrong) {
					// adjust the transactional state of existing attached DXml to new transactional state
					setTransactional(xmls, transactional);
				}
			}
			return !foundDXml;
		}
		return false;
	}

	private void createTempSlot() {
		AXml[] xmls = slots.get("temp");
		if (xmls != null && xmls.length != 1) {
			throw new IllegalArgumentException("temp slot must be of length 1, but is " + xmls.length);
		}
		if (xmls == null) {
			xmls = new AXml[] { AXml.createElement("temp") };
		}
		attachDXml(xmls, false);
		slots.put("temp", xmls);
	}

	private static void detachDXml(AXml[] xmls) {
        if (xmls != null) {
            for (AXml xml : xmls) {
                DXml.detachDXml(xml);
            }
        }
	}

	private static void setTransactional(AXml[] xmls, boolean transactional) {
		if (xmls != null) {
			for (AXml xml : xmls) {
				DXml.cast(xml).setTransactionalRecursive(transactional);
			}
		}
	}

	private void attachContentCXmlEventListener(AXml[] xmls) {
        if (isHeadless()) {
            return;
        }
        if (xmls != null && xmls.length > 0 &&
        	(logger.isLoggable(Level.FINEST) || xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0)) {
            if (contentCXmlListener == null) {
                contentCXmlListener = new ContentCXmlEventListener();
            }
            contentCXmlListener.isAttached = true;
            for (AXml xml : xmls) {
                DXml.cast(xml).getEventManager(true).addCXmlEventListener(contentCXmlListener);
            }
        }
	}

	private void detachListener(AXml[] xmls) {
        if (contentCXmlListener != null) {
           	contentCXmlListener.isAttached = false;
            for (AXml xml : xmls) {
            	DXml dxml = DXml.cast(xml);
            	if (dxml != null) {
            		dxml.getEventManager(true).removeCXmlEventListener(contentCXmlListener);
            	}
            }
        }
	}

	int nextWidgetId() {
		return nextWidgetId++;
	}

	int nextWidgetSequenceNumber() {
		return nextWidgetSequenceNumber++;
	}

	/**
	 * Gets the edited content as XML structure.
	 * @return    XML representing the edited content as an array of AXml (or an empty array)
	 */
	public AXml[] getContentXml() {
		return slots.get("content");
	}

	/**
	 * Sets the content to be edited by this editor.
	 * Be aware: This method does no convert AXml to a client version of AXml. So you have to set an AXml from the client if you
	 * set your own AXml.
	 *
	 * @param content    content to be edited
	 */
	public void setContentXml(AXml content) {
        if (content == null) {
            setContentXml(new AXml[0]);
        } else {
            setContentXml(new AXml[]{ content });
        }
	}

	/**
	 * Sets the content to be edited by this editor.
	 *
	 * @param content    content to be edited
	 */
	public void setContentXmlNoClientConvert(AXml content) {
        if (content == null) {
        	setContentXmlNoClientConvert(new AXml[0]);
        } else {
        	setContentXmlNoClientConvert(new AXml[]{ content });
        }
	}

	/**
	 * Sets the content to be edited by this editor.
	 *
	 * @param content    content to be edited
	 */
	public void setContentXml(AXml[] content) {
		if (content == null) {
			content = new AXml[0];
		}
		AXml[] oldContent = slots.get("content");
		detachListener(oldContent);
		if (xmlEditorWidget != null) {
			xmlEditorWidget.doRemoveAllCXmlListenersRecursive();
		}
		if (mustDetachDXmlFromContent) {
			detachDXml(oldContent);
		}
		setNewContent(content, transactional);
		slots.put("content", content);
	}

	/**
	 * Sets the content to be edited by this editor.
	 * Be aware: This method does no convert AXml to a client version of AXml. So you have to set an AXml from the client if you
	 * set your own AXml.
	 *
	 * @param content content to be edited
	 */
	public void setContentXmlNoClientConvert(AXml[] content) {
		setContentXml(content);
	}

	public XMLDialogPart getDialogPart() {
		return dialogPart;
	}

	public JComponent getSwingComponent() {
        Check.notNull(xmlEditorWidget, "XMLEditor not yet initialized (method 'init' not called)");
		return xmlEditorWidget.component;
	}

	public XMLEditorWidget getWidget() {
		return xmlEditorWidget;
	}

	/**
	 * Sets a user context object for this <code>XMLEditor</code>; the context is ignored.
	 *
	 * @param context   user context object
	 */
	public void setUserContext(Object context) {
	}

	public void init() {
		try {
			Check.isNull(xmlEditorWidget, "XMLEditor already initialized - init called twice", this);
            WidgetModel model = new WidgetModel(this, getContentXml());
			nextWidgetSequenceNumber = 1;
			xmlEditorWidget = XMLEditorWidget.create(this, model, Align.DOWN);
			Style style = StyleDef.createDefaultStyleFor("xmleditor", xmlEditorWidget, dialogPart);
			Constraints constraints = new Constraints(style, false);
			constraints.weightX = 1.0;
			constraints.weightY = 1.0;
			constraints.alignX = 0;
			constraints.alignY = 0;
			logMainSlots("init", dialogPart.getDialogKey());
			xmlEditorWidget.createComponents(style, constraints);
			xmlEditorWidget.setReadonlyForce(readonly);
			model.attachListeners();
			dialogPart.initDialogPart(xmlEditorWidget, this, null);

			createAndInitChildWidgets(xmlEditorWidget, dialogPart);

			logSlot("param", "init", dialogPart.getDialogKey());

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "component tree", xmlEditorWidget.debugComponentTree());
				logger.log(Level.FINEST, "AWT tree", xmlEditorWidget.debugAWTComponentTree());
			}
            if (!isHeadless()) {
            	// register service (not for a headless XMLEditor)
            	SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			if (!isServiceRegistered && !isDestroyed) {
            				DockableComponent dockable = DockingUtil.getDockableComponent(xmlEditorWidget.component);
            				if (dockable != null) {
            					dockable.getContext().registerService(XMLEditorServiceInterface.class, XMLEditor.this);
            					dockableComponent = dockable;
            					isServiceRegistered = true;
            				} else {
            					if (appWindow instanceof AbstractWindow) {
            						((AbstractWindow)appWindow).registerService(XMLEditorServiceInterface.class, XMLEditor.this);
            						isServiceRegistered = true;
            					}
            				}
            			}
            		}
            	});
            }

		} catch (RuntimeException e) {
			destroy();
			throw e;
		}
	}

	/** create and init ALL child widgets */
	public void createAndInitChildWidgets(XMLWidget parentWidget, XMLDialogPart dialogPart) {
		parentWidget.doCreateChildWidgets(dialogPart);
		if (unresolvedWidgetReferences != null) {
			Iterator<XMLWidget> iter = unresolvedWidgetReferences.iterator();
			while (iter.hasNext()) {
				XMLWidget widget = iter.next();
				String labelId = widget.widgetXml.getAttr("label-id");
				if (labelId != null) {
					XMLWidget labelWidget = getNamedWidget(labelId, true);
					if (labelWidget instanceof LabelWidget) {
						widget.setLabelWidget((LabelWidget)labelWidget);
					}
				}
			}
			unresolvedWidgetReferences = null;
		}
		updateContentRecursive(parentWidget);
		startEditingRecursive(parentWidget);
	}

	/** Updates the content and starts editing for the specified widget and its child widgets */
	public void initWidgetRecursive(XMLWidget widget, XMLDialogPart dialogPart) {
		updateContentRecursive(widget);
		startEditingRecursive(widget);
	}

	/**
	 * Creates the appropriate XMLWidget subclass from the parsed XML element 'widgetXml' which can also be
	 * an include directive which generates several child widgets (or none, depending on the filters).
	 * <p>
	 * The created widget(s) are added to parent widget as child widgets.
	 * <p>
	 * For widgets which allow(s) for child widgets the method doCreateChildWidgets() is called recursively!
	 * @param parentContainer    parent component
	 * @param parentXml    parsed XML element containing one or more widget definitions
	 * @param dialogPart   currently used dialog part
	 */
	public final void createChildWidgets(XMLWidget parentContainer, AXml parentXml, XMLDialogPart dialogPart) {
		AXml widgetXml = parentXml.getFirstChildElement();
		while (widgetXml != null) {
			String widgetName = widgetXml.getNodeName().substring(XE.length());
			if (StaticXMLWidgetFactory.isKnownWidget(widgetName)) {
				createWidgetRecursive(parentContainer, widgetXml, dialogPart);
			} else if ((XE + "include").equals(widgetXml.getNodeName())) {
				boolean doInclude = true;
				if (widgetXml.find("xe:visible-filters") != null) {
					doInclude = WidgetModel.applyFilters(this, widgetXml, "xe:visible-filters", "xe:filter",
														 true, parentContainer.model.getRefPathSourceXmls());
				}
				if (doInclude) {
					handleInclude(parentContainer, widgetXml);
				}
			}
			widgetXml = widgetXml.getNextSiblingElement();
		}
	}

	/**
	 * Get the part xml node from the desired results of an include expr. It is a flexible method because the "part xml" node
	 * could be the first node in the result node set or a descendant of some node in the node set.
	 */
	private AXml findIncludedPartXml(Iterable<AXml> resultNodes) {
		AXml partXml = null;
		Iterator<AXml> iter = resultNodes.iterator();
		while (iter.hasNext()) {
			AXml node = iter.next();
			if ("xe:part".equals(node.getNodeName())) {
				partXml = node;
				break;
			}
		}
		if (partXml == null) {
			iter = resultNodes.iterator();
			while (iter.hasNext()) {
				AXml node = iter.next();
				try {
					partXml = node.findX("//xe:part");
				} catch (IllegalArgumentException e) {
					logger.warning("included dialog part was not found: " + e.getMessage());
				}
				if (partXml != null) {
					return partXml;
				}
			}
		}
		return partXml;
	}

	/**
	 * Handles an include directive: creates the child widgets of the included dialog part, either
	 * directly (attribute 'key') or after the asynchronous evaluation of the include expression or URL.
	 */
	private void handleInclude(XMLWidget parentContainer, AXml widgetXml) {
		XMLDialogPart includedPart = null;

		String dialogKey = widgetXml.getAttr("key");
		if (dialogKey != null) {
			includedPart = editorDef.createDialogPart(dialogKey);
		} else {
			AsyncIncludeRequest request = getAsyncIncludeRequest(parentContainer, widgetXml);
			if (request != null) {
				if (!request.done) {
					// wait for the evaluation of the include control (hasn't finished yet)
					return;
				}
				if (request.result != null) {
					includedPart = new XMLDialogPart(editorDef, request.result);
				}
				synchronized (asyncIncludeRequests) { asyncIncludeRequests.remove(request); }
			}
		}

		if (includedPart == null && dialogKey == null) {
			Object expression = widgetXml.getAttrObject("expression");
			if (expression instanceof ExprWrapper) {
				includeAsync(widgetXml, parentContainer, (ExprWrapper)expression, null);
			} else if (expression instanceof String) {
				String url = expression.toString();
				int colonIndex = url.indexOf(':');
				int slashIndex = url.indexOf('/');
				if (colonIndex == -1 || slashIndex != -1 && colonIndex > slashIndex) {
					url = ApplicationSession.getSession().getEvtatorUrlPrefix() + url;
				}
				includeAsync(widgetXml, parentContainer, null, url);
			} else {
				logger.warning("include expression attribute is not a valid expression and not an URL: \""
							   +TypeConversion.toString(expression) + "\"");
				return;
			}
			return;
		}

		if (includedPart != null) {
			AXml[] currentParamSlot = getSlot("param");
			assert currentParamSlot != null;
			assert currentParamSlot.length == 1;
			try {
				AXml[] paramSlot = new AXml[] {
					currentParamSlot[0].cloneMutableDeep()
				};
				WidgetModel.SlotContext context;
				putSlot("param", paramSlot);
				AXml paramNd = widgetXml.find("xe:param");
				if (paramNd != null) {
					context = parentContainer.model.setSlotContext();
					try {
						paramNd = paramNd.cloneMutableDeep();
						includedPart.evaluateAllExpressions(paramNd);
						mergeParamSlot(paramSlot[0], paramNd, true);
					} finally {
						parentContainer.model.restoreSlotContext(context);
					}
				}
				mergeParamSlot(paramSlot[0], includedPart.getParamNode(), false);
				includedPart.setParamSlot(paramSlot);
				includedPart.initDialogPart(parentContainer, this, paramSlot[0]);
				createChildWidgets(parentContainer, includedPart.xml, includedPart);
			} finally {
				putSlot("param", currentParamSlot);
			}
		} else {
			logger.warning("included dialog part not found: \"" + dialogKey + '"');
		}
	}

	private static final class AsyncIncludeRequest {
		public final XMLWidget container;
		public final AXml widgetXml;
		public final ExprWrapper expression;
		public final String url;
		public final XMLEditorState xmlEditorState;

		public volatile boolean done;
		public volatile AXml result;

		AsyncIncludeRequest(XMLWidget container, AXml widgetXml, ExprWrapper expression, String url,
							XMLEditorState xmlEditorState) {
			this.container = container;
			this.widgetXml = widgetXml;
			this.expression = expression;
			this.url = url;
			this.xmlEditorState = xmlEditorState;
		}
	}
	private final ExprEvaluator asyncEvaluator = new ExprEvaluator();
	private final List<AsyncIncludeRequest> asyncIncludeRequests = new LinkedList<>();
	private AsyncIncludeAction currentAsyncIncludeAction;


	private AsyncIncludeRequest getAsyncIncludeRequest(XMLWidget container, AXml widgetXml) {
		synchronized (asyncIncludeRequests) {
			Iterator<AsyncIncludeRequest> iter = asyncIncludeRequests.iterator();
			while (iter.hasNext()) {
				AsyncIncludeRequest req = iter.next();
				if (req.widgetXml == widgetXml && req.container == container) {
					return req;
				}
			}
			return null;
		}
	}

	private void includeAsync(AXml widgetXml, XMLWidget parentContainer, ExprWrapper expression, String url) {
		XMLEditorState state = saveState();
		AsyncIncludeRequest request = new AsyncIncludeRequest(parentContainer, widgetXml, expression, url, state);
		synchronized (asyncIncludeRequests) {
			asyncIncludeRequests.add(request);
			if (currentAsyncIncludeAction == null) {
				AsyncIncludeAction action = new AsyncIncludeAction();
				this.currentAsyncIncludeAction = action;
				action.setBackgroundAction(true);
				action.start();
			}
		}
	}

	private final class AsyncIncludeAction extends AsyncUIAction {
		AsyncIncludeAction() {
			super(XMLEditor.this.getAppWindow(), "Evaluate include expressions");
		}

		protected void execute() throws UserCancelledException, Throwable {
			try {
				while (true) {
					AsyncIncludeRequest request = null;
					synchronized (asyncIncludeRequests) {
						Iterator<AsyncIncludeRequest> iter = asyncIncludeRequests.iterator();
						while (iter.hasNext()) {
							AsyncIncludeRequest req = iter.next();
							if (!req.done) {
								request = req;
								break;
							}
						}
						if (request == null) {
							currentAsyncIncludeAction = null;
							break;
						}
					}

					if (!request.container.isDestroyed()) {
						if (request.expression != null) {
							synchronized (asyncEvaluator) {
								asyncEvaluator.clear();
								asyncEvaluator.putAll(request.xmlEditorState.getSlots());
								asyncEvaluator.setAllVariables(request.xmlEditorState.getVariables());
								request.expression.setEvaluator(asyncEvaluator);
								Object result = request.expression.eval();
								request.expression.setEvaluator(null);
								asyncEvaluator.clear();
								request.xmlEditorState.clear();

								checkCanceled();

								Iterable<AXml> resultNodes = XPathType.toAXmls(result);
								request.result = findIncludedPartXml(resultNodes);
								if (request.result == null) {
									logger.warning("included dialog part for expression: \""
												   + request.expression.getFormula() + "\" was not found");
								}
							}
						} else {
							try {
								AXml resourceXml = (AXml) ApplicationSession.getSession().getRMIConnection()
										.getResourceAs(RMIResultType.XML, request.url).getResult();
								request.result = resourceXml.findX("//xe:part[1]");
								request.xmlEditorState.clear();
							} catch (Exception e) {
								logger.warning("include expression attribute is not a valid URL: \"" + request.url + '"');
							}
							checkCanceled();
						}
					}
					request.done = true;
				}

			} finally {
				synchronized (asyncIncludeRequests) {
					if (currentAsyncIncludeAction == this) {
						currentAsyncIncludeAction = null;
					}
				}
			}
		}

		protected void doInEventDispatchThread(Action.ActionState state) {
			List<AsyncIncludeRequest> updateList = new ArrayList<>();
			synchronized (asyncIncludeRequests) {
				if (currentAsyncIncludeAction != null) {
					return;
				}
				Iterator<AsyncIncludeRequest> iter = asyncIncludeRequests.iterator();
				while (iter.hasNext()) {
					AsyncIncludeRequest request = iter.next();
					if (request.done) {
						if (request.result == null || request.container.isDestroyed()) {
							// remove and ignore the result
							iter.remove();
						} else {
							updateList.add(request);
						}
					}
				}
			}
			if (!updateList.isEmpty()) {
				startModelUpdate();
				Iterator<AsyncIncludeRequest> iter = updateList.iterator();
				while (iter.hasNext()) {
					iter.next().container.forceUpdateContent();
				}
				endModelUpdate();
			}
		}
	}

	void createParamSlot(XMLDialogPart dialogPart) {
		AXml paramNd = dialogPart.getParamNode();
		if (paramNd == null) {
			paramNd = AXml.createElement("param");
		} else {
			paramNd = paramNd.cloneMutableDeep();
			paramNd.normalize();
		}
		AXml[] paramSlot = new AXml[] {
			paramNd
		};
		putSlot("param", paramSlot);
		dialogPart.setParamSlot(paramSlot);
	}

	private void mergeParamSlot(AXml paramSlot, AXml childParamXml, boolean allowOverwrite) {
		if (childParamXml != null) {
			for (Node attr : childParamXml.getAttributes()) {
				String name = attr.getNodeName();
				Object value = attr.getNodeValueObject();
				if (name != null && (allowOverwrite || paramSlot.getAttrObject(name) == null)) {
					paramSlot.setAttr(name, value);
				}
			}

			AXml childElement = childParamXml.getFirstChildElement();
			while (childElement != null) {
				AXml existingNode = paramSlot.find(childElement.getNodeName());
				if (existingNode == null) {
					paramSlot.appendChild(childElement.cloneMutableDeep());
				} else if (allowOverwrite) {
					existingNode.replace(childElement.cloneMutableDeep());
				}
				childElement = childElement.getNextSiblingElement();
			}
			paramSlot.normalize();
		}
	}

	public static void wrapExpressionsRecursive(AXml node) {
		for (Node attr : node.getAttributes()) {
			if (attr.getNodeValueObject() instanceof String) {
				String value = (String)attr.getNodeValueObject();
				if (value != null && value.length() > 1 && value.charAt(0) == '=' && value.charAt(1) != '=') {
					try {
						String exprString = value.substring(1);
						Expr expr = ExprEvaluator.parseExpr(exprString);
						attr.setNodeValue(new ExprWrapper(expr, value));
					} catch (Exception e) {
						logger.warning("Can't parse expression in attribute \"" + attr.getNodeName() + "\": " + value
							+ ": " + e.getMessage());
					}
				}
			}
		}
		AXml child = node.getFirstChildElement();
		while (child != null) {
			wrapExpressionsRecursive(child);
			child = child.getNextSiblingElement();
		}
	}

	private XMLWidget createWidgetRecursive(XMLWidget parentContainer, AXml widgetXml, XMLDialogPart dialogPart) {
		XMLWidget widget = createWidget(parentContainer, widgetXml, dialogPart);
		if (widget != null && widget.allowsChildWidgets()) {
			widget.doCreateChildWidgets(dialogPart);
			if (widget.mustHaveChildWidgets() && !widget.hasChildWidgets()) {
				widget.destroy(true);
				widget = null;
			}
		}
		return widget;
	}

	private XMLWidget createWidget(XMLWidget parentContainer, AXml widgetXml, XMLDialogPart dialogPart) {
		try {
			WidgetModel.SlotContext context = parentContainer.model.setSlotContext();
			assert dialogPart.getParamSlot() != null : "param slot not set in dialogPart";
			putSlot("param", dialogPart.getParamSlot());

			try {
				// NOTE: that the 'enabled' attribute is not signalized to sub widgets - so the widget isn't created
				//       but sub widgets (if any) can make their own decision to create their widgets or not
				if (!XMLEditor.getBooleanAttr(widgetXml, "enabled", true)) {
					return null;
				}

				XMLWidget widget = createWidgetInternal(parentContainer, widgetXml, dialogPart);
                if (widget != null) {
                    widgetXml = widget.getWidgetXml();
                    if (!isHeadless()) {
                        Object defaultValue = WidgetModel.evalExpr(widgetXml.getAttrObject("defaultvalue"));
                        if (defaultValue != null) {
                            widget.model.setDefaultValues(defaultValue);
                        }
                    }
                    if (widget.checkIsWidgetReadonly(true)) {
                        widget.setReadonlyInternal(true);
                    }
                    if (!widget.checkIsWidgetVisible()) {
                        widget.setVisibleInternal(false);
                    }
                }
				return widget;
			} finally {
				parentContainer.model.restoreSlotContext(context);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot create widget " + widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Gets all named slots of the editor (used for evaluation of expressions and key paths).
	 * <p>
	 * The returned map keys are the case sensitive slot names used to access the slots using
	 * the keypath.
	 * @return map containing all slots
	 */
	public Map<String, AXml[]> getSlots() {
		return Collections.unmodifiableMap(slots);
	}

	void setVariable(String name, Object value) {
		variableContext = new HashMap<>(variableContext);
		variableContext.put(name, value);
	}

	/**
	 * Gets the variable context of this <code>XMLEditor</code>.
	 *
	 * @return Map of variables
	 */
	public Map<String, Object> getVariables() {
		return variableContext;
	}

	/**
	 * Sets the context of the slots widget specifically.
	 * Returns <code>null</code> if the specified context is already the current slot context.
	 *
	 * @throws NullPointerException if context parameter is <code>null</code>
	 */
	public WidgetModel.SlotContext setSlotContext(Object context, AXml[] defaultXmls, AXml[] currentXmls,
												  AXml[] widgetXml, AXml[] paramSlot, Map<String, Object> variables) {
		if (context == null) {
			throw new NullPointerException("setSlotContext: context parameter is null");
		}
		try {
			if (!lockContext.tryLock(60, TimeUnit.SECONDS)) {
				throw new IllegalStateException("Can't acquire lock for slot context.");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException("Can't acquire lock for slot context.", e);
		}
		if (currentSlotContext == context) {
			return null;
		} else {
			XMLEditor previousXMLEditor = evaluator.setContext(this);
			Object previousContext = currentSlotContext;
			currentSlotContext = context;
			Map<String, Object> previousVariableContext = variableContext;
			if (variables != null) {
				variableContext = variables;
			} else {
				variableContext = Collections.emptyMap();
			}
			return new WidgetModel.SlotContext(previousContext, previousXMLEditor,
											   putSlot("", defaultXmls), putSlot("current", currentXmls),
											   putSlot("widgetdef", widgetXml), putSlot("param", paramSlot),
											   previousVariableContext);
		}
	}

	public void restoreSlotContext(WidgetModel.SlotContext context) {
		try {
			if (context == null) {
				return;
			}
			evaluator.setContext(context.xmlEditor);
			putSlot("", context.defaultSlot);
			putSlot("current", context.currentSlot);
			putSlot("widgetdef", context.widgetSlot);
			putSlot("param", context.paramSlot);
			variableContext = context.variables;
			currentSlotContext = context.previousContext;
		} finally {
			lockContext.unlock();
		}
	}

	private XMLWidget currentParentWidget;
	private XMLWidget createWidgetInternal(XMLWidget parentContainer, AXml widgetXml, XMLDialogPart dialogPart) {
		currentParentWidget = parentContainer;
		try {
			while (true) {
				String widgetName = widgetXml.getNodeName().substring(XE.length());
				if ("feature".equals(widgetName)){
					AXml replaceWidgetXml = new FeatureWidgetBuilder(widgetXml, parentContainer).createReplaceWidgetXml();
					if (replaceWidgetXml == null) {
						return null;
					}
					XMLEditor.wrapExpressionsRecursive(replaceWidgetXml);
					widgetXml = replaceWidgetXml;
				} else {
					XMLWidget widget = StaticXMLWidgetFactory.createWidget(widgetName, widgetXml, this, dialogPart,
																		   parentContainer.model);
					if (widget == null){
						return null;
					}
					widget.model.setSlotContext();
					try {
						if (!widget.checkMustWidgetBeCreated()){
							widget.destroy(true);
							return null;
						}

						boolean haveFeatureContainer = false;
						if (widgetXml.getAttrBoolean("_is_feature_widget_", false)) {
							final XMLWidget featureWidgetContainer = findFeatureWidgetContainer(parentContainer);
							if (featureWidgetContainer != null){
								haveFeatureContainer = true;
								widget.setVisibilityController(new VisibilityController() {
									@Override
									public void setComponentVisible(boolean visible) {
										featureWidgetContainer.setVisibleForce(visible);
                                    }
								});
							}
						}

						StyleDef.StyleDefPair styleDefPair = StyleDef.createStyleDefsForWidgetAndLabel(widgetXml);
						StyleDef.resolveParentStyle(widgetName, styleDefPair.widgetStyleDef, dialogPart);
						boolean hasLabel = styleDefPair.labelStyleDef != null;
						Style widgetStyle = styleDefPair.widgetStyleDef.createStyle(widget.getDefaultFont(), dialogPart.getCompensationValues());
						Constraints widgetConstr = new Constraints(widgetXml, widgetStyle, false);

						if (widgetXml.getAttrBoolean("autofocus", false)) {
							focusComponent.add(widget);
						}

						widget.doCreateComponents(widgetStyle, widgetConstr);

						if (!hasLabel) {
							String labelId = widgetXml.getAttr("label-id");
							if (labelId != null) {
								XMLWidget labelWidget = getNamedWidget(labelId, false);
								if (labelWidget == null) {
									// label does not yet exist - maybe it follows later (e.g. the position in the dialog
									// xml is afterwards)
									addUnresolvedWidgetReference(widget);
								} else if (labelWidget instanceof LabelWidget) {
									widget.setLabelWidget((LabelWidget)labelWidget);
								}
							}
							parentContainer.add(widget, true);
							return widget;
						} else {
							// create additional label and group widget to hold label and widget together
							LabelWidget labelWidget = new LabelWidget(AXml.createElement(XE + "label"), this, dialogPart, widget.model);
							StyleDef.resolveParentStyle("label", styleDefPair.labelStyleDef, dialogPart);
							Style labelStyle = styleDefPair.labelStyleDef.createStyle(labelWidget.getDefaultFont(),
																					  dialogPart.getCompensationValues());
							String labelValue = widgetXml.getAttr("label");
							Constraints labelConstr = new Constraints(labelStyle, false);

							// Gets the label and the box alignment - depending on the label align.
							String labelAlignStr = widgetXml.getAttr("label-align");
							LabelAlign labelAlign = getLabelAlign(labelAlignStr);
							if (labelAlign == null) {
								labelAlign = widget.getDefaultLabelAlign();
							}
							float saveAlignX = widgetConstr.alignX;
							float saveAlignY = widgetConstr.alignY;
							Align boxAlign;
							if (LabelAlign.TOP == labelAlign) {
								boxAlign = Align.DOWN;
							} else if (LabelAlign.LEFT_TOP == labelAlign) {
								boxAlign = Align.RIGHT;
								widgetConstr.alignY = 0;
								labelConstr.alignY = 0;
							} else {  // LEFT
								boxAlign = Align.RIGHT;
								widgetConstr.alignY = 0.5f;
								labelConstr.alignY = 0.5f;
							}

							int labelGap = labelStyle.getLabelGap();
							if (labelGap < 0) {
								labelGap = 0;
							}
							labelWidget.setWordWrap(getBooleanAttr(widgetXml, "label-wordwrap", false));
							labelWidget.setLabelText(labelValue);
							labelWidget.doCreateComponents(labelStyle, labelConstr);

							widget.setLabelWidget(labelWidget);

							BoxWidget boxWidget = new BoxWidget(AXml.createElement(XE + "group"), this, dialogPart,
																widget.model, true);
							Style boxStyle = StyleDef.createDefaultStyleFor(boxWidget, dialogPart);
							Constraints boxConstr = new Constraints(boxStyle, false);
							boxConstr.alignX = saveAlignX;
							boxConstr.alignY = saveAlignY;
							boxWidget.setContainerAlignment(boxAlign);
							boxWidget.setGap(labelGap);
							boxWidget.doCreateComponents(boxStyle, boxConstr);

							parentContainer.add(boxWidget, true);

							boxWidget.add(labelWidget, true);
							boxWidget.add(widget, true);
							if (parentContainer.isReadonly()) {
								boxWidget.setReadonlyInternal(true);
								labelWidget.setReadonlyInternal(true);
							}

							if (!haveFeatureContainer) {
								widget.setVisibilityController(boxWidget);
							}
							return widget;
						}
					} finally {
						widget.model.restoreSlotContext(null);
					}
				}
			}
		} finally {
			currentParentWidget = null;
		}
	}

	private XMLWidget findFeatureWidgetContainer(XMLWidget widget){
		while (widget != null) {
			if (widget.widgetXml.getAttrBoolean("_is_feature_container_", false)){
				return widget;
			}
			widget = widget.getParentWidget();
		}
		return null;
	}

	/**
	 * @return possibly <code>null</code> if labelAlign is <code>null</code>
	 */
	private LabelAlign getLabelAlign(String labelAlign) {
		if (labelAlign == null) {
			return null;
		}
		if ("left".equals(labelAlign)){
			return LabelAlign.LEFT;
		}
		if ("top".equals(labelAlign)) {
			return LabelAlign.TOP;
		}
		if ("left-top".equals(labelAlign)) {
			return LabelAlign.LEFT_TOP;
		}
		logger.warning("unknown label alignment: " + labelAlign);
		return LabelAlign.LEFT;
	}

	void putNamedWidget(XMLWidget widget) {
		namedWidgetMap.put(widget.getId(), widget);
	}

	/**
	 * Query and return the widget with the specified id (possibly returns null if the widget does not exists).
	 */
	public XMLWidget getNamedWidget(String id, boolean logWarningIfMissing) {
		XMLWidget result = namedWidgetMap.get(id);
		if (result == null && logWarningIfMissing) {
			logger.warning("named widget \"" + id + "\" does not exist");
		}
		return result;
	}

	void removeNamedWidget(XMLWidget widget) {
		namedWidgetMap.remove(widget.getId());
	}

	private void addUnresolvedWidgetReference(XMLWidget widget) {
		if (unresolvedWidgetReferences == null) {
			unresolvedWidgetReferences = new LinkedList<>();
		}
		if (!unresolvedWidgetReferences.contains(widget)) {
			unresolvedWidgetReferences.add(widget);
		}
	}

	/**
	 * Get the element part of the key without the trailing @attr
	 * @param key    key path
	 * @return key path of the element
	 */
	public static String getElementKey(String key) {
		int atIndex = key.lastIndexOf('@');
		if (atIndex == 0) {
			return "";
		} else if (atIndex < 0) {
			return key;
		} else {
			return key.substring(0, atIndex);
		}
	}

	/**
	 * Get the last element-key part of the key (without the trailing @attr if there should be one)
	 * @param key    key path
	 * @return the last element name of the key path
	 */
	public static String getLastElementKey(String key) {
		int dotIndex = key.lastIndexOf('.');
		int atIndex = key.lastIndexOf('@');
		if (atIndex == 0) {
			return "";
		} else if (atIndex < 0) {
			atIndex = key.length();
		}
		return key.substring(dotIndex + 1, atIndex);
	}

	/**
	 * Check if the java vm is running on a mac.
	 */
	public static boolean isMacintosh() {
		return System.getProperty("mrj.version", "").length() > 0;
	}

	/**
	 * Check if the java vm is running on windows.
	 */
	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		return osName.toLowerCase().startsWith("windows");
	}

	/**
	 * Check if the java vm is running on linux.
	 */
	public static boolean isLinux() {
		String osName = System.getProperty("os.name");
		return osName.toLowerCase().startsWith("linux");
	}

	static boolean isMyPlatform(String platform) {
		if (platform == null) {
			return false;
		}
		if ("windows".equalsIgnoreCase(platform)) {
			return isWindows();
		} else if ("mac".equalsIgnoreCase(platform)) {
			return XMLEditor.isMacintosh();
		} else if ("linux".equalsIgnoreCase(platform)) {
			return XMLEditor.isLinux();
		} else {
			return false;
		}
	}

	/** Start editing for all child widgets recursively (using child component enumeration) */
	public void startEditingRecursive(LayoutComponent component) {
		component.doStartEditing();
		if (component.isContainer()) {
			List<LayoutComponent> tempList = new ArrayList<>();
			Iterator<LayoutComponent> iter = component.getSubComponents();
			while (iter.hasNext()) {
				tempList.add(iter.next());
			}
			iter = tempList.iterator();
			while (iter.hasNext()) {
				LayoutComponent comp = iter.next();
				startEditingRecursive(comp);
			}
		}
		editingStarted = true;
	}

	/** Gets if the XMLEditor started editing (means widgets began to listen to changes of the content xml) */
	public final boolean isEditingStarted() {
		return editingStarted;
	}

	/** Stops editing for all widgets of the editor and logs the content slot */
	public void stopEditing() {
		stopEditingRecursive(xmlEditorWidget);
		logSlot("content", "result", dialogPart.getDialogKey());
	}

	/** Calls startEditingRecursive for the topmost XMLEditorWidget component */
	public void startEditing() {
		startEditingRecursive(xmlEditorWidget);
	}

	/** Calls stop editing only for the widget/component which owns the currently focused xe widget */
	public void writeWidgetContent() {
        if (isHeadless()) {
            return;
        }
		searchForFocusedComponentAndStop(xmlEditorWidget);
	}

	private boolean searchForFocusedComponentAndStop(LayoutComponent component) {
		if (component.isContainer()) {
			Iterator<LayoutComponent> iter = component.getSubComponents();
			while (iter.hasNext()) {
				LayoutComponent child = iter.next();
				if (child.isFocusOwner()) {
					child.doStopEditing();
					return true;
				} else {
					if (searchForFocusedComponentAndStop(child)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Stop editing for all child widgets recursively (using child component enumeration)
	 */
	public void stopEditingRecursive(LayoutComponent component) {
		component.doStopEditing();
		if (component.isContainer()) {
			LinkedList<LayoutComponent> concurentModPrevention = new LinkedList<>();
			Iterator<LayoutComponent> iter = component.getSubComponents();
			while (iter.hasNext()) {
				concurentModPrevention.add(iter.next());
			}
			iter = concurentModPrevention.iterator();
			while (iter.hasNext()) {
				LayoutComponent lc = iter.next();
				stopEditingRecursive(lc);
			}
		}
	}

	/**
	 * Updates the contents for the child tree (using the child component enumeration).
	 * The tree can be a subtree of the whole tree with this XMLEditor component as the topmost parent.
	 * <p>
	 * If the logger is loggable at level FINE, the update times are collected and logged.
	 * @param component    topmost component (can be a part of the whole widget tree)
	 */
	public void updateContentRecursive(LayoutComponent component) {
		if (!logger.isLoggable(Level.FINE)) {
			updateContentRecursiveDefault(component);
		} else {
			Map<String, ArrayList<Double>> logTimes = new HashMap<>();
			updateContentRecursiveDebug(component, logTimes);
			Double allMax = Double.MIN_VALUE;
			Double allMin = Double.MAX_VALUE;
			Double allTotal = 0d;
			int allNum = 0;
			// log
			{
				StringBuilder sb = new StringBuilder();
				sb.append("CSV: updateContentRecursive").append(component.toString()).append("{\nname\tmin\tmax\tavg\ttotal\tnum");
				Iterator<Entry<String, ArrayList<Double>>> iter = logTimes.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, ArrayList<Double>> entry = iter.next();
					Double max = Double.MIN_VALUE;
					Double min = Double.MAX_VALUE;
					Double total = 0d;
					for (Double i : entry.getValue()) {
						if (i > max) {
							max = i;
						}
						if (i < min) {
							min = i;
						}
						total += i;
					}
					allTotal += total;
					if (max > allMax) {
						allMax = max;
					}
					if (min < allMin) {
						allMin = min;
					}
					allNum += entry.getValue().size();
					Double avg = total / entry.getValue().size();
					sb.append("\n").append(entry.getKey()).append("\t").append(min).append("\t").append(max).append("\t").append(avg)
					  .append("\t").append(total).append("\t").append(entry.getValue().size());
				}
				Double allAvg = allTotal / allNum;
				sb.append("\n\n").append("TOTAL").append("\t").append(allMin).append("\t").append(allMax).append("\t")
				  .append(allAvg).append("\t").append(allTotal).append("\t").append(allNum).append("\n}");

				logger.log(Level.FINE, sb.toString());
			}
		}
	}

	/**
	 * Updates the contents for the child tree (using the child component enumeration).
	 * @param component    topmost component (can be a part of the whole widget tree)
	 */
	private void updateContentRecursiveDefault(LayoutComponent component) {
		// update children
		incrContentUpdateActiveCounter();
		try {
			component.doUpdateContent();
			if (component.isContainer()) {
				Iterator<LayoutComponent> iter = component.getSubComponents();
				while (iter.hasNext()) {
					LayoutComponent c = iter.next();
					updateContentRecursiveDefault(c);
				}
			}
		} finally {
			decrContentUpdateActiveCounter();
		}
	}

	/**
	 * Updates the contents for the child tree (using the child component enumeration) and collects
	 * the update times.
	 * @param component    topmost component (can be a part of the whole widget tree)
	 * @param logTimes A map where all update times are put in, keyed by the name of the LayoutComponent.
	 */
	private void updateContentRecursiveDebug(LayoutComponent component, Map<String, ArrayList<Double>> logTimes) {
		// update children
		incrContentUpdateActiveCounter();
		try {
			double delta = component.doUpdateContentDebug();
			ArrayList<Double> times = logTimes.get(component.getName());
			if (times == null) {
				times = new ArrayList<>();
				logTimes.put(component.getName(), times);
			}
			times.add(delta);
			if (component.isContainer()) {
				Iterator<LayoutComponent> iter = component.getSubComponents();
				while (iter.hasNext()) {
					LayoutComponent c = iter.next();
					updateContentRecursiveDebug(c, logTimes);
				}
			}
		} finally {
			decrContentUpdateActiveCounter();
		}
	}

	/**
	 * Gets the general compensation values for this XMLEditor.
	 */
	public CompensationValues getCompensationValues() {
		return editorDef.getCompensationValues();
	}

	public XMLEditorDef getEditorDef() {
		return editorDef;
	}

	// --------------------------- BEGIN VALIDATION ----------------------------

	private final ThreadSafeListeners<ValidationListener> validationListeners = new ThreadSafeListeners<>("ValidationListeners");
	
	public void addValidationListener(ValidationListener listener) {
		validationListeners.addListener(listener);
	}
	
	public void removeValidationListener(ValidationListener listener) {
		validationListeners.removeListener(listener);
	}
	
	/**
	 * Called by widgets that need validation. If validation is successful <code>true</code>
	 * is returned.
	 *
	 * @param widget       widget to validate
	 * @param validateNodes (nodes after removing all widget xml without xe: namespace)
	 * @param sourceKey    the original source key to check (the key as defined in the dialog part - not necessarily
	 *                     containing index specifiers of minoccurs elements)
	 * @param value        value to validate
	 * @return <code>true</code> if validation was successful, <code>false</code> otherwise
	 * @see ValidationListener#hasValidContent(com.evtator.client.uisupport.xmleditor2.XMLWidget, String, Value)
	 */
	public boolean validate(XMLWidget widget, Iterable<? extends AXml> validateNodes, String sourceKey, Value value) {
		boolean result = validateInternal(widget, validateNodes, sourceKey, value);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(widget + ": validate(" + value + ") ---> " + result);
		}
		return result;
	}

	private boolean validateInternal(XMLWidget widget, Iterable<? extends AXml> validateNodes, String sourceKey, Value value) {
		// first test the validation on a global level
		if (validationListeners.size() > 0 && !validateExternal(widget, sourceKey, value)) {
			return false;
		}

        if (validateNodes == null || value.isMultiValue()) {
			return true;
		}

		for (AXml validateNd : validateNodes) {
			if (!value.isDeletedObject()) {
				if (validateNd.getAttrBoolean("not-null", false)) {
					if (value.isNull()) {
						return false;
					}
				}
				if (validateNd.getAttrBoolean("not-empty", false)) {
					if (value.isEmptyTrimmed()) {
						return false;
					}
				}
				if (!value.isNull()){ // no sense to continue testing with null value
					String regExp = validateNd.getAttr("regex");
					if (regExp != null) {
						try {
							if (!value.matches(regExp)) {
								return false;
							}
						} catch (PatternSyntaxException e) {
							logger.warning("illegal regular expression pattern: " + regExp);
							return false;
						}
					}
					Number minValue = parseNumber(validateNd.getAttr("min-value"));
					Number maxValue = parseNumber(validateNd.getAttr("max-value"));
					if (minValue != null || maxValue != null) {
						Number valueNumber = parseNumber(value.toString());
						if (valueNumber == null) {
							return false;
						} else {
							if (minValue != null && compareNumbers(minValue, valueNumber) > 0) {
								return false;
							}
							if (maxValue != null && compareNumbers(maxValue, valueNumber) < 0) {
								return false;
							}
						}
					}
				}
			}
			Object condition = validateNd.getAttrObject("condition");
			if (condition != null && !evalCondition(condition, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts String <code>value</code> to a number (only <code>Long</code> or <code>Double</code> value.
	 *
	 * @return parsed <code>Number</code> or <code>null</code>
	 */
	private static Number parseNumber(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
		}
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/**
	 * Compares the two <code>Number</code>s and returns a negative value if n1 is smaller than n2,
	 * 0 if both values are equal or a positive value if n1 is larger than n2.
	 */
	private static long compareNumbers(Number n1, Number n2) {
		if (n1 instanceof Long && n2 instanceof Long) {
			return n1.longValue() - n2.longValue();
		}
		double d1 = n1.doubleValue();
		double d2 = n2.doubleValue();
		if (d1 < d2) {
			return -1L;
		} else if (d1 > d2) {
			return 1L;
		}
		return 0L;
	}

	/*
	 * Asks all registered validation listeners whether the value is valid.
	 */
	private final boolean validateExternal(XMLWidget widget, String sourceKey, Value value) {
		if (sourceKey == null || value == null) {
			return true;
		}
		for (Iterator<ValidationListener> iter = validationListeners.iterator(); iter.hasNext(); ) {
			if (!iter.next().hasValidContent(widget, sourceKey, value)) {
				return false;
			}
		}
		return true;
	}

	// ----------------------- END VALIDATION ------------------------

	public Iterable<String> getSlotNames() {
		return slots.keySet();
	}

	public AXml[] getSlot(String name) {
		return slots.get(name);
	}

	public AXml[] putSlot(String name, AXml[] xmls) {
		fireSlotChanged(name, xmls);
		return slots.put(name, xmls);
	}

	public void putXmlDataGeneratorFactory(String name, XMLEditorDataGeneratorFactory generator) {
		if (xmlDataGenerators == null) {
			xmlDataGenerators = new HashMap<>();
		}
		xmlDataGenerators.put(name, generator);
	}

	/**
	 * Calls the validation method for all widgets (in the event dispatch thread).
	 */
	public void validateAllWidgets() {
		validateAllWidgets(null);
	}

	public void validateAllWidgets(final Collection<? super XMLWidget> invalidWidgetsResult) {
		logger.info("validateAllWidgets");
		if (SwingUtilities.isEventDispatchThread()) {
			validateAllWidgetsInternal(xmlEditorWidget, invalidWidgetsResult);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					validateAllWidgetsInternal(xmlEditorWidget, invalidWidgetsResult);
				}
			});
		}
	}

	private void validateAllWidgetsInternal(XMLWidget widget, Collection<? super XMLWidget> invalidWidgetsResult) {
		WidgetModel model = widget.model;
		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try {
			if (!widget.validate() && invalidWidgetsResult != null) {
				invalidWidgetsResult.add(widget);
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, "can't validate content of widget: "
					   + widget.widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
		} finally {
			model.restoreSlotContext(slotContext);
		}

		Iterator<XMLWidget> iter = widget.getChildWidgets().iterator();
		while (iter.hasNext()) {
			validateAllWidgetsInternal(iter.next(), invalidWidgetsResult);
		}
	}

	/**
	 * Updates the edited xml content for all widgets.
	 */
	public void updateContentOfAllWidgets() {
		logger.info("updateContentOfAllWidgets");
		if (SwingUtilities.isEventDispatchThread()) {
			updateContentOfAllWidgetsInternal();
		} else  {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateContentOfAllWidgetsInternal();
				}
			});
		}
	}

	private void updateContentOfAllWidgetsInternal() {
		writeWidgetContent();
		incrContentUpdateActiveCounter();
		startModelUpdate();
		try {
			xmlEditorWidget.updateContentOfAllWidgets();
		} finally {
			endModelUpdate();
			decrContentUpdateActiveCounter();
		}
	}

	/**
	 * Completely rebuilds the content of the XMLEditor (and builds new UI widgets) using
	 * all current settings (a new dialog part instance is created with the current
	 * existing editordef). Any slots added externally are kept.
	 */
	public void rebuildAll() {
		if (SwingUtilities.isEventDispatchThread()) {
			rebuildAllInternal();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run() {
			    	rebuildAllInternal();
			    }
			});
		}
	}

	/**
	 * Completely rebuilds the content of the XMLEditor (and builds new UI widgets) using
	 * the specified editor def for the current dialog key. Any slots added externally are kept.
	 * @param editorDef editor definition to use as new edit def
	 */
	public void rebuildAll(XMLEditorDef editorDef) {
		this.editorDef = editorDef;
		if (SwingUtilities.isEventDispatchThread()) {
			rebuildAllInternal();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run() {
			    	rebuildAllInternal();
			    }
			});
		}
	}

	private void rebuildAllInternal() {
		try {
			rebuildAllInternal(dialogPart.getDialogKey(), false);
		} catch (XMLEditorException e) {
			logger.log(Level.SEVERE, "Cannot rebuild XMLEditor for dialog \""
					   + dialogPart.getDialogKey() + "\"", e);
		}
	}

	/**
	 * Completely rebuilds the content of the XMLEditor (and builds new UI widgets) using
	 * all current settings (except that you will build a new dialog part specified with
	 * dialogKey from the current existing editordef). Any slots added externally are kept.
	 */
	public void rebuildAll(final String dialogKey) throws XMLEditorException {
		Check.notNull(dialogKey, "dialogKey is null");
		if (SwingUtilities.isEventDispatchThread()) {
			rebuildAllInternal(dialogKey, false);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						rebuildAllInternal(dialogKey, false);
					} catch (XMLEditorException e) {
						logger.log(Level.SEVERE, "cannot rebuild XMLEditor", e);
					}
				}
			});
		}
	}

	/**
	 * Completely rebuilds the content of the XMLEditor (and builds new UI widgets) using
	 * the specified editor def, content and dialog key. The specified slots (if any) are
	 * added to the existing slots.
	 */
	public void rebuildAll(
			final XMLEditorDef editorDef, final AXml[] contentXml, final Map<String, AXml[]> slots,
			final String dialogKey) throws XMLEditorException {
		Check.notNull(dialogKey, "dialogKey is null");
		if (SwingUtilities.isEventDispatchThread()) {
			rebuildAllInternal(editorDef, contentXml, slots, dialogKey);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						rebuildAllInternal(editorDef, contentXml, slots, dialogKey);
					} catch (XMLEditorException e) {
						logger.log(Level.SEVERE, "cannot rebuild XMLEditor", e);
					}
				}
			});
		}
	}

	private void rebuildAllInternal(XMLEditorDef editorDef, AXml[] contentXml, Map<String, AXml[]> slots, String dialogKey) throws XMLEditorException {
		if (contentXml == null) {
			contentXml = new AXml[0];
		}
		AXml[] oldContentXml = getContentXml();
		detachListener(oldContentXml);
		xmlEditorWidget.doRemoveAllCXmlListenersRecursive();
		if (mustDetachDXmlFromContent) {
			detachDXml(oldContentXml);
		}
		AXml[] xmls = this.slots.get("temp");
		if (xmls != null) {
			detachDXml(xmls);
		}
		this.editorDef = editorDef;
		if (slots != null) {
			this.slots.putAll(slots);
		}
		if (editorDef != null) {
			this.slots.put("editordef", new AXml[]{editorDef.getXml()});
		} else {
			this.slots.remove("editordef");
		}
		this.slots.put("content", contentXml);
		rebuildAllInternal(dialogKey, true);
	}

	private void rebuildAllInternal(String dialogKey, boolean attachDXml) throws XMLEditorException {
		AXml[] contentXml = getContentXml();
		XMLEditorDef theEditorDef = editorDef;
		if (NO_DIALOG_KEY.equals(dialogKey)) {
            theEditorDef = EMPTY_EDITOR_DEF;
        }
        uiActionController.clear();
		dialogPart = createDialogPartEx(theEditorDef, dialogKey);
		boolean wasTransactional = transactional;
		if (!NO_DIALOG_KEY.equals(dialogKey)) {
			transactional = dialogPart.xml.getBoolean("@transactional", false);
		}
		if (attachDXml) {
			setNewContent(contentXml, transactional);
		} else if (wasTransactional != transactional) {
			// just adjust the transactional state of existing attached DXml to new transactional state
			setTransactional(contentXml, transactional);
			useModificationColors = transactional && contentXml != null && contentXml.length > 0
					&& !DXml.cast(contentXml[0]).isNew();

		}
		slots.put("widgetdef", new AXml[]{dialogPart.getXml()});
		slots.put("current", contentXml);
		slots.put("", contentXml);
		createTempSlot();
		logMainSlots("rebuildAll", dialogPart.getDialogKey());
		Style style = StyleDef.createDefaultStyleFor("xmleditor", xmlEditorWidget, dialogPart);
		WidgetModel model = new WidgetModel(this, contentXml);
		dirtyWidgets.clear();
		namedWidgetMap.clear();
		xmlEditorWidget.setReadonlyForce(readonly);

		// sequence number 1 is kept by the existing XMLEditorWidget
		this.nextWidgetSequenceNumber = 2;

		xmlEditorWidget.rebuildAll(model, style, Align.DOWN);
		logSlot("param", "rebuildAll", dialogPart.getDialogKey());
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "component tree", xmlEditorWidget.debugComponentTree());
			logger.log(Level.FINEST, "AWT tree", xmlEditorWidget.debugAWTComponentTree());
		}
	}

	/**
	 * Checks if all child widgets have a valid content (uses {@link XMLWidget#hasValidContent()}
	 * for all widgets).
	 */
	public boolean hasValidContent() {
		return xmlEditorWidget == null || hasValidContent(xmlEditorWidget);
	}

	/**
	 * Checks if a widget and all its child widgets have a valid content (uses
	 * {@link XMLWidget#hasValidContent()} for all widgets).
	 */
	private boolean hasValidContent(XMLWidget widget) {
		if (!widget.hasValidContent()){
			return false;
		}
		if (widget.hasChildWidgets()) {
            for (XMLWidget child : widget.getChildWidgets()) {
                if (!hasValidContent(child)) {
					return false;
				}
            }
		}
		return true;
	}

	/**
	 * Sets the color showing the background of all widgets that have
	 * modified content.
	 *
	 * @param color the color
	 */
	public void setUpdateColor(Color color) {
		updateColor = color;
	}

	/**
	 * Gets the color showing the background of all widgets that have
	 * modified content.
	 *
	 * @return the color
	 */
	public Color getUpdateColor() {
		return updateColor;
	}

	/**
	 * Sets the color showing the foreground of all labels of widgets
	 * that have modified content.
	 *
	 * @param color the color
	 */
	public void setLabelUpdateColor(Color color) {
		labelUpdateColor = color;
	}

	/**
	 * Gets the color showing the foreground of all labels of widgets
	 * that have modified content.
	 *
	 * @return the color
	 */
	public Color getLabelUpdateColor() {
		return labelUpdateColor;
	}

	/**
	 * Sets the color showing the background of all widgets that have
	 * had a new object attached as child xml.
	 *
	 * @param color the color
	 */
	public void setInsertColor(Color color) {
		insertColor = color;
	}

	/**
	 * Gets the color showing the background of all widgets that have
	 * had a new object attached as child xml.
	 *
	 * @return the color
	 */
	public Color getInsertColor() {
		return insertColor;
	}

	/**
	 * Sets the color showing the foreground of all labels of widgets
	 * that have had a new object attached as child xml.
	 *
	 * @param color the color
	 */
	public void setLabelInsertColor(Color color) {
		labelInsertColor = color;
	}

	/**
	 * Gets the color showing the foreground of all labels of widgets
	 * that have had a new object attached as child xml.
	 *
	 * @return the color
	 */
	public Color getLabelInsertColor() {
		return labelInsertColor;
	}

	/**
	 * Sets the color showing the background of all widgets that have
	 * had a object marked as deleted.
	 *
	 * @param color the color
	 */
	public void setDeleteColor(Color color) {
		deleteColor = color;
	}

	/**
	 * Gets the color showing the background of all widgets that have
	 * had a object marked as deleted.
	 *
	 * @return the color
	 */
	public Color getDeleteColor() {
		return deleteColor;
	}

	/**
	 * Sets the color showing the foreground of all labels of widgets
	 * that have had a object marked as deleted.
	 *
	 * @param color the color
	 */
	public void setLabelDeleteColor(Color color) {
		labelDeleteColor = color;
	}

	/**
	 * Gets the color showing the foreground of all labels of widgets
	 * that have had a object marked as deleted.
	 *
	 * @return the color
	 */
	public Color getLabelDeleteColor() {
		return labelDeleteColor;
	}

	/**
	 * Sets the color showing the background of all widgets that have value 
	 * that is marked as invalid.
	 *
	 * @param color the custom color
	 */
	public void setInvalidColor(Color color) {
		invalidColor = color;
	}
	
	public Color getInvalidColor() {
		return invalidColor;
	}
	

	/**
	 * Sets the color showing the background of all labels that have a value that is marked as invalid.
	 *
	 * @param color the color
	 */
	public void setLabelInvalidColor(Color color) {
		labelInvalidColor = color;
	}

	/**
	 * Gets the color showing the background of all labels that have a value which is marked as invalid.
	 *
	 * @return the color
	 */
	public Color getLabelInvalidColor() {
		return labelInvalidColor;
	}

	private ArrayList<XMLWidget> dirtyWidgets = new ArrayList<>();

	private ArrayList<ModelUpdateCommand> modelUpdateCommands = new ArrayList<>();

	/**
	 * Adds this widget to the list of dirty widgets which need to be updated
	 * when the next endModelUpdate() is called.
	 *
	 * @param widget the widget to add
	 */
	public void addDirtyWidget(XMLWidget widget) {
		if (!dirtyWidgets.contains(widget)) {
			startModelUpdate();
			dirtyWidgets.add(widget);
			endModelUpdate();
		}
	}

	/**
	 * Adds a ModelUpdateCommand that needs to be executed when the next
	 * endModelUpdate() is called.
	 *
	 * @param command the command to add
	 */
	public void addModelUpdateCommand(ModelUpdateCommand command) {
		if (!modelUpdateCommands.contains(command)) {
			startModelUpdate();
			modelUpdateCommands.add(command);
			endModelUpdate();
		}
	}

	/**
	 * Returns true if the specified widget is already in the internal list
	 * of dirty widgets.
	 *
	 * @param widget the widget to test
	 * @return true if the widget is already dirty
	 */
	public boolean isDirtyWidget(XMLWidget widget) {
		return dirtyWidgets.contains(widget);
	}

	private int modelUpdateCounter;
	private boolean modelUpdateNotificationActive;

	/** Call XMLContentChangeListeners that model update begin */
	public void startModelUpdate() {
		if (modelUpdateNotificationActive) {
			return ;
		}
	    modelUpdateCounter++;
	    if (modelUpdateCounter == 1 && xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 &&
	    	xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
	    	modelUpdateNotificationActive = true;
	    	Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
	    	while (iter.hasNext()) {
	    		XMLContentChangeListener listener = iter.next();
	    		listener.startModelUpdate(this);
	    	}
	    	modelUpdateNotificationActive = false;
	    }
	}

	private void fireSlotChanged(String slotName, AXml[] xmls) {
		if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null) {
	    	Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
	    	while (iter.hasNext()) {
	    		XMLContentChangeListener listener = iter.next();
	    		listener.slotChanged(this, slotName, xmls);
	    	}
		}
	}

	/** Call XMLContentChangeListeners that model update ended */
	public void endModelUpdate() {
		if (modelUpdateNotificationActive) {
			return ;
		}
		Check.isTrue(modelUpdateCounter > 0, "endModelUpdate called too often: counter={0}", modelUpdateCounter - 1);
		if (modelUpdateCounter == 1) {
			while (!dirtyWidgets.isEmpty() || !modelUpdateCommands.isEmpty()) {
				List<XMLWidget> variableWidgets = new ArrayList<>();
				Iterator<XMLWidget> dirtyWidgetIterator = dirtyWidgets.iterator();
				while (dirtyWidgetIterator.hasNext()) {
					XMLWidget dirtyWidget = dirtyWidgetIterator.next();
					if (dirtyWidget instanceof VariableWidget && !dirtyWidget.isDestroyed()){
						variableWidgets.add(dirtyWidget);
					}
				}
				if (!variableWidgets.isEmpty()){
					dirtyWidgets.removeAll(variableWidgets);
					dirtyWidgetIterator = variableWidgets.iterator();
					while (dirtyWidgetIterator.hasNext()) {
						XMLWidget dirtyWidget = dirtyWidgetIterator.next();
						if (!dirtyWidget.isDestroyed()){
							dirtyWidget.doUpdateContent();
						}
					}
				}
				processModelUpdateCommands();
				updateDirtyWidgets();
			}

			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 &&
				xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				modelUpdateNotificationActive = true;
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.endModelUpdate(this);
				}
				modelUpdateNotificationActive = false;
			}
		}
		modelUpdateCounter--;
	}

	private void updateDirtyWidgets() {
		for (int i = 0; i < dirtyWidgets.size(); i++) {
			XMLWidget dirtyWidget = dirtyWidgets.get(i);
            if (!dirtyWidget.isDestroyed()) {
            	dirtyWidget.doUpdateContent();
            }
		}
		dirtyWidgets.clear();
	}

	private void initDirtyWidgets() {
		ArrayList<XMLWidget> tempDirtyWidgets = new ArrayList<>(dirtyWidgets);
		Iterator<XMLWidget> iter = tempDirtyWidgets.iterator();
		while (iter.hasNext()) {
			XMLWidget dirtyWidget = iter.next();
            if (!dirtyWidget.isDestroyed()) {
            	dirtyWidget.doUpdateContent();
            	dirtyWidget.model.setDirty(true);
            }
		}
	}

	private void processModelUpdateCommands() {
		for (int i = 0; i < modelUpdateCommands.size(); i++) {
			ModelUpdateCommand command = modelUpdateCommands.get(i);
			command.updateModel();
		}
		modelUpdateCommands.clear();
	}

	private Interpreter bshInterpreter;
	private Interpreter getBeanShellInterpreter() {
		if (bshInterpreter == null) {
			bshInterpreter = new Interpreter();
		}
		return bshInterpreter;
	}

	/**
	 * Evaluates the given beanshell script and returns the result.
	 *
	 * @param scriptExpr String containing the beanshell script that will be evaluated
	 * @return result of the script or null
	 */
	public Object evalBeanshellExpr(String scriptExpr) {
		return evalBeanshellExpr(scriptExpr, (String[])null, (Object[])null);
	}

	/**
	 * Evaluates the given beanshell script and returns the result.
	 *
	 * @param scriptExpr String containing the beanshell script that will be evaluated
	 * @param argNames  names to add to the beanshell script may be null
	 * @param argObjs   values to add to the beanshell script may be null
	 * @return result of the script or null
	 */
	public Object evalBeanshellExpr(String scriptExpr, List<String> argNames, List<Object> argObjs) {
		if (argNames == null || argNames.isEmpty()) {
			return evalBeanshellExpr(scriptExpr);
		} else {
			return evalBeanshellExpr(scriptExpr, argNames.toArray(new String[argNames.size()]), argObjs.toArray(new Object[argObjs.size()]));
		}
	}

	/**
	 * Evaluates the given beanshell-script and returns the result.
	 *
	 * @param scriptExpr String containing the beanshell script that will be evaluated
	 * @param argNames names to add to the beanshell script may be null
	 * @param argObjs values to add to the beanshell script may be null
	 * @return result of the script or null
	 */
	public Object evalBeanshellExpr(String scriptExpr, String[] argNames, Object[] argObjs) {
		if (scriptExpr == null) {
			return null;
		}

		try {
			long startTime = 0;
			if (logger.isLoggable(Level.INFO)) {
				startTime = System.currentTimeMillis();
			}

			Interpreter interpreter = getBeanShellInterpreter();
			interpreter.set("xmleditor", this);

			interpreter.set("contentXml", getContentXml());
			interpreter.set("editordefXml", getEditorDef().getXml());
			interpreter.set("defaultXml", slots.get(""));
			interpreter.set("currentXml", slots.get("current"));
			interpreter.set("paramXml", getSlot("param")[0]);
			interpreter.set("tempXml", getSlot("temp")[0]);
			interpreter.set("systemXml", slots.get("system")[0]);

			Iterator<Entry<String, AXml[]>> iter = slots.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, AXml[]> entry = iter.next();
				String slotName = entry.getKey();
				if (slotName.length() > 0) {
					for (int i = 0; i < slotName.length(); i++) {
						if (!Character.isJavaIdentifierPart(slotName.charAt(i))) {
							char[] cbuf = slotName.toCharArray();
							for (int j = i; j < cbuf.length; j++) {
								if (!Character.isJavaIdentifierPart(cbuf[j])){
									cbuf[j] = '_';
								}
							}
							slotName = new String(cbuf);
							break;
						}
					}
					interpreter.set("slot_" + slotName, entry.getValue());
				}
			}
			if (argNames != null) {
				for (int i = 0; i < argNames.length; i++) {
					interpreter.set(argNames[i], argObjs[i]);
				}
			}
			Object resultObj = interpreter.eval(scriptExpr);
			if (logger.isLoggable(Level.INFO)) {
				long endTime = System.currentTimeMillis();
				logger.info("evaluated BeanShell expression in " + (endTime - startTime) + "ms: result = '" + resultObj
						 + "' (" + (resultObj != null ? resultObj.getClass().getName() : "") + ")");
			}
			return resultObj;
		} catch (TargetError e) {
			logger.log(Level.WARNING, "BeanShell script:\n" + scriptExpr);
			logger.log(Level.WARNING, "BeanShell: The script or code called by the script has thrown an exception", e.getTarget());
		} catch (Throwable e) {
			logger.log(Level.WARNING, "BeanShell script:\n" + scriptExpr);
			logger.log(Level.WARNING, "BeanShell: An error occurred when evaluating the script", e);
		}
		return null;
	}

	private ThreadSafeListeners<ActionListenerFor> actionListeners = new ThreadSafeListeners<>("WidgetActionListener");

	private static final class ActionListenerFor {
		String forAction;
		WidgetActionListener listener;

		ActionListenerFor(String forAction, WidgetActionListener listener) {
			this.forAction = forAction;
			this.listener = listener;
		}
	}

	/**
	 * Adds a widget action listener to the editor which will get all events
	 * that occur on widgets of this editor.
	 *
	 * @param listener the listener to add
	 */
	public void addActionListener(WidgetActionListener listener) {
		addActionListener(null, listener);
	}

	/**
	 * Adds a widget action listener to the editor which will get all events
	 * that occur on widgets of this editor for a specified action only.
	 *
	 * @param forAction only events for the specified action are received (null means for all actions)
	 * @param listener the listener to add
	 */
	public void addActionListener(String forAction, WidgetActionListener listener) {
		actionListeners.addListener(new ActionListenerFor(forAction, listener));
	}

	/**
	 * Removes the specified widget action listener.
	 *
	 * @param listener the listener to remove
	 */
	public void removeActionListener(WidgetActionListener listener) {
		removeActionListener(null, listener);
	}

	/**
	 * Removes the specified widget action listener for the specified action.
	 *
	 * @param forAction the action to remove or null if listener is added for all actions
	 * @param listener the listener to remove
	 */
	public void removeActionListener(String forAction, WidgetActionListener listener) {
		Iterator<ActionListenerFor> iter = actionListeners.iterator();
		while (iter.hasNext()) {
			ActionListenerFor listenerFor = iter.next();
			if (listenerFor.listener == listener) {
				if (forAction == null || forAction.equals(listenerFor.forAction)) {
					actionListeners.removeListener(listenerFor);
					if (forAction != null) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Calls all widget actionPerformed events registered at the XMLEditor
	 * with the specified parameters.
	 *
	 * @param widget      the widget for which the action needs to be executed
	 * @param action      the action
	 * @param eventParam  parameter or null
	 * @return true if the event was consumed
	 */
	public boolean fireActionPerformed(XMLWidget widget, String action, Object eventParam) {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("actionPerformed: \"" + action + "\" - " + widget);
		}
		if (actionListeners.size() == 0) {
			return false;
		}
		boolean accepted = false;
		Iterator<ActionListenerFor> iter = actionListeners.iterator();
		while (iter.hasNext()) {
			ActionListenerFor listenerFor = iter.next();
			if (listenerFor.forAction == null || listenerFor.forAction.equals(action)) {
				boolean consumed = listenerFor.listener.actionPerformed(widget, action, eventParam);
				if (consumed) {
					accepted = true;
				}
			}
		}
		return accepted;
	}


	/** Command that is executed on the next endModelUpdate(). */
	public interface ModelUpdateCommand {
		void updateModel();
	}

	// ###### test methods ######

	void printSlotNames() {
		System.out.println(slots.keySet());
	}

	void printSlot(String slotName) {
		AXml[] slotXmls = getSlot(slotName);
		StringBuilder buf = new StringBuilder("\"" + slotName + "\": ");
		if (slotXmls != null) {
			for (int i = 0; i < slotXmls.length; i++) {
				AXml slotXml = slotXmls[i];
				buf.append("[");
				buf.append(i);
				buf.append("] ");
				buf.append(slotXml.toStringPretty());
			}
		}
		System.out.println(buf);
	}

	void printSlotShort(String slotName) {
		AXml[] slotXmls = getSlot(slotName);
		StringBuilder buf = new StringBuilder("\"" + slotName + "\": ");
		if (slotXmls != null) {
			for (int i = 0; i < slotXmls.length; i++) {
				AXml slotXml = slotXmls[i];
				buf.append("[");
				buf.append(i);
				buf.append("] ");
				buf.append(slotXml.cloneMutableFlat().toStringPretty().trim());
			}
		}
		System.out.println(buf);
	}

	public void logMainSlots(String prefix, String dialogKey) {
		if (logger.isLoggable(Level.FINEST)) {
			logSlot("editordef", prefix, dialogKey);
			logSlot("widgetdef", prefix, dialogKey);
			logSlot("system", prefix, dialogKey);
			logSlot("temp", prefix, dialogKey);
			Iterator<Entry<String, AXml[]>> iter = slots.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, AXml[]> entry = iter.next();
				String name = entry.getKey();
				if (!"editordef".equals(name) && !"system".equals(name) && !"temp".equals(name)
					&& !"widgetdef".equals(name) && !"param".equals(name) && !"current".equals(name)
					&& !"".equals(name) && !"content".equals(name)) {
					logSlot(name, prefix, dialogKey);
				}
			}
			logSlot("content", prefix, dialogKey);
		}
	}

	public void logSlot(String name, String prefix, String dialogKey) {
		if (logger.isLoggable(Level.FINEST)) {
			AXml[] xmls = getSlot(name);
			if (xmls == null) {
				return;
			}
			for (int i = 0; i < xmls.length; i++) {
				logger.log(Level.FINEST, prefix + " '" + dialogKey + "' - " + name + "[" + i + "]", xmls[i]);
			}
		}
	}

	// ###### Listener stuff ######

	private ThreadSafeListeners<XMLEditorListener> editorListeners;
	private ThreadSafeListeners<XMLContentChangeListener> xmlContentChangeListeners;

	/**
	 * Adds the <code>XMLEditorListener</code> to the <code>XMLEditor</code> and gets
	 * update events of the content of this editor.
	 *
	 * @param listener a <code>XMLEditorListener</code>
	 */
	public void addListener(XMLEditorListener listener) {
		if (editorListeners == null) {
			editorListeners = new ThreadSafeListeners<>("XMLEditorContentChangeListener");
		}
		editorListeners.addListener(listener);
	}

	/**
	 * Removes the <code>XMLEditorListener</code> from the <code>XMLEditor</code>.
	 *
	 * @param listener a <code>XMLEditorListener</code>
	 * @see #addListener(XMLEditorListener)
	 */
	public void removeListener(XMLEditorListener listener) {
		if (editorListeners != null) {
			editorListeners.removeListener(listener);
		}
	}

	void fireContentChanged(XMLWidget widget, String sourceKey) {
		if (editorListeners != null && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
			Iterator<XMLEditorListener> iter = editorListeners.iterator();
			while (iter.hasNext()) {
				XMLEditorListener listener = iter.next();
				listener.contentChanged(widget, sourceKey);
			}
		}
	}

	void fireEditorRebuildBegin(String dialogKey) {
		if (editorListeners != null && xmlEditorWidget != null) {
			for (XMLEditorListener listener : editorListeners) {
				listener.editorRebuildBegin(dialogKey);
			}
		}
	}

	void fireEditorRebuildEnd(String dialogKey) {
		if (editorListeners != null && xmlEditorWidget != null) {
			for (XMLEditorListener listener : editorListeners) {
				listener.editorRebuildEnd(dialogKey);
			}
		}
	}

	public void addXMLContentChangeListener(XMLContentChangeListener listener) {
		if (xmlContentChangeListeners == null) {
			xmlContentChangeListeners = new ThreadSafeListeners<>("XMLContentChangeListener");
		}
		xmlContentChangeListeners.addListener(listener);
        if (contentCXmlListener == null || !contentCXmlListener.isAttached) {
            attachContentCXmlEventListener(getContentXml());
        }
	}

	public void removeXMLContentChangeListener(XMLContentChangeListener listener) {
		if (xmlContentChangeListeners != null) {
			xmlContentChangeListeners.removeListener(listener);
		}
	}

    private final class ContentCXmlEventListener implements CXmlEventListener {
        public boolean isAttached;

		public void attributeModified(AXml observable, AXml element, String qName) {
			if (logger.isLoggable(Level.FINEST)) {
				contentChanged(observable, "modified:" + getKeyPath(observable, element) + '@' + qName);
			}
			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.attributeModified(observable, element, qName);
				}
			}
		}

		public void elementAdded(AXml observable, AXml element, AXml parent) {
			if (logger.isLoggable(Level.FINEST)) {
				contentChanged(observable, "added:" + getKeyPath(observable, element));
			}
			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.elementAdded(observable, element, parent);
				}
			}
		}

		public void elementContentModified(AXml observable, AXml element) {
			if (logger.isLoggable(Level.FINEST)) {
				contentChanged(observable, "modified:" + getKeyPath(observable, element));
			}
			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.elementContentModified(observable, element);
				}
			}
		}

		public void elementRemoved(AXml observable, AXml element, AXml parent) {
			if (logger.isLoggable(Level.FINEST)) {
				contentChanged(observable, "deleted:" + element.getNodeName() + ", parent=" + parent.getNodeName());
			}
			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.elementRemoved(observable, element, parent);
				}
			}
		}

		public void elementStateChanged(AXml observable, AXml element) {
			if (logger.isLoggable(Level.FINEST)) {
				contentChanged(observable, "state changed:" + getKeyPath(observable, element));
			}
			if (xmlContentChangeListeners != null && xmlContentChangeListeners.size() > 0 && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
				Iterator<XMLContentChangeListener> iter = xmlContentChangeListeners.iterator();
				while (iter.hasNext()) {
					XMLContentChangeListener listener = iter.next();
					listener.elementStateChanged(observable, element);
				}
			}
		}

		private void contentChanged(AXml content, String what) {
			AXml[] contentXmls = getContentXml();
			if (contentXmls != null) {
				for (int i = 0; i < contentXmls.length; i++) {
					if (contentXmls[i] == content) {
						logger.log(Level.FINEST, "content[" + i + "] - " + what, content);
						return ;
					}
				}
			}
		}

		private String getKeyPath(AXml root, AXml element) {
			if (element == root) {
				return "";
			}
			return element.getKey(root, null);
		}
	}


	// vvvvvv--- Selection changes ---vvvvvv

	private ThreadSafeListeners<WidgetSelectionListener> selectionListeners;

	/**
	 * Adds the <code>WidgetSelectionListener</code> to the <code>XMLEditor</code>.
	 *
	 * @param listener a <code>WidgetSelectionListener</code>
	 */
	public void addSelectionListener(WidgetSelectionListener listener) {
		if (selectionListeners == null) {
			selectionListeners = new ThreadSafeListeners<>("WidgetSelectionListener");
		}
		selectionListeners.addListener(listener);
	}

	/**
	 * Removes the <code>WidgetSelectionListener</code> from the <code>XMLEditor</code>.
	 *
	 * @param listener a <code>WidgetSelectionListener</code>
	 * @see #addSelectionListener(WidgetSelectionListener)
	 */
	public void removeSelectionListener(WidgetSelectionListener listener) {
		if (selectionListeners != null) {
			selectionListeners.removeListener(listener);
		}
	}

	/**
	 * Fires a selection change event to all registered listeners.
	 *
	 * @param widget the newly selected widget
	 */
	void fireSelectionChanged(XMLWidget widget) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("selection changed: " + widget + " (" + widget.hashCode() + ")");
		}
		if (selectionListeners != null && xmlEditorWidget != null && xmlEditorWidget.isEditingStarted()) {
			Iterator<WidgetSelectionListener> iter = selectionListeners.iterator();
			while (iter.hasNext()) {
				WidgetSelectionListener listener = iter.next();
				listener.selectionChanged(widget);
			}
		}
	}

	// ^^^^^^--- end ---^^^^^^

	private Map<String, XMLWidget> namedWidgetMap = new HashMap<>();

    /** Utility method used for handling apply-init-items */
    public void applyInitItems(AXml target, AXml widgetXml) {
        if (isHeadless()) {
            return;
        }

    	AXml initItemNd = widgetXml.find("xe:inititems.xe:inititem");
    	if (initItemNd == null) {
    		return ;
    	}
    	AXml[] orgSlotContent = putSlot("", new AXml[] {
    		target
    	});

    	while (initItemNd != null) {
    	   	WidgetModel.SourceKeyAndSlot destSKS = WidgetModel.getSourceKeyAndSlot(initItemNd, "dest", null, null, null);
        	if (destSKS != null && destSKS.key != null){
        		applyInitItem(target, initItemNd, destSKS);
        	}
    		initItemNd = initItemNd.findNext();
    	}
    	putSlot("", orgSlotContent);
    }

    private void applyInitItem(AXml target, AXml initItemNd, WidgetModel.SourceKeyAndSlot destSKS) {
		boolean overwrite = initItemNd.getAttrBoolean("overwrite", false);
		if (!overwrite) {
			Object targetValue = WidgetModel.getObject(this, destSKS, WidgetModel.MULTIVALUE);
			overwrite = (targetValue == null);
		}
		if (overwrite) {
			Object condition = initItemNd.getAttrObject("condition");
			if (condition != null && !evalCondition(condition, false)) {
				overwrite = false;
			}
		}
		if (overwrite) {
			WidgetModel.SourceKeyAndSlot sourceSKS = WidgetModel.getSourceKeyAndSlot(initItemNd, "source", "value", null, null);
			if (sourceSKS != null) {
				Object value = WidgetModel.getObject(this, sourceSKS, WidgetModel.MULTIVALUE);
				if (value == null) {
					value = initItemNd.getAttrObject("defaultvalue");
				}
				if (value != WidgetModel.MULTIVALUE) {	// if value is MULTIVALUE - it is like "do nothing"
					WidgetModel.setObject(this, destSKS, value, true);
				}
			}
		}
    }

    /**
	 * Returns a <code>List</code> of all supported DBLocales as <code>Locale</code>.
	 *
	 * @return a <code>List</code> of <code>Locale</code>
	 */
	public List<Locale> getSupportedDBLocales() {
		CachedTable<DbLocaleBase> dbLocaleTable = ApplicationSession.getSession().getCachedTables().getTable(DbLocaleBase.class);
		List<Locale> result = new ArrayList<>();
		if (dbLocaleTable != null) {
            for (DbLocaleBase dbLocal : dbLocaleTable.getRecords()) {
                result.add(MiscUtilities.stringToLocale(dbLocal.getLocale()));
            }
		}
		return result;
	}

	/**
	 * Returns the server's default locale.
	 *
	 * @return the server's default locale
	 */
	public Locale getServerDefaultLocale() {
    	return AbstractApplication.getInstance().getServerDefaultLocale();
	}

    private XMLWidget focusRequestWidget;
    private Component focusRequestComponent;

	/**
	 * Requests focus to be set on the specified component for the specified widget (only on a mac).
	 * The focus is requested immediately, again later in the event dispatch thread and once more after
	 * a short delay, so that a focus change happening in between does not win.
	 */
	public void requestFocus(final XMLWidget widget, final Component component) {
        if (isHeadless()) {
            return;
        }
		if (!AppEnvironment.isMacintosh()) {
			// only use this method if the host os is a mac
			return ;
		}
		focusRequestWidget = widget;
		focusRequestComponent = component;
		component.requestFocusInWindow();
	    SwingUtilities.invokeLater(new Runnable() {
	        @Override
	        public void run() {
	        	component.requestFocusInWindow();
	        }
	    });
        UIUtilities.invokeNoWait(new Task<Void>() {
            @Override
            public Void run() throws Exception {
            	if (focusRequestWidget == widget) {
            		focusRequestComponent.requestFocusInWindow();
            		focusRequestWidget = null;
            		focusRequestComponent = null;
            	}
                return null;
            }
        }, 100);
	}

	void changeFocus(XMLWidget widget, FocusEvent e) {
        if (isHeadless() || widget.isHeadlessWidget()) {
            return;
        }
		if (focusRequestWidget == widget) {
			// requesting focus change to specified widget
			return ;
		}
		if (focusRequestWidget != null) {
			// request focus on other widget in progress - restore the requested focus
			focusRequestComponent.requestFocusInWindow();
			return ;
		}

        Component previousOwner = e.getOppositeComponent();
		// no opposite component as first focused component
		if (previousOwner != null) {
			Component newOwner = e.getComponent();
			if (newOwner != null && SwingUtilities.getRoot(previousOwner) == SwingUtilities.getRoot(newOwner)) {
	            Rectangle rec = widget.getSwingComponent().getBounds();

	            // Really scroll the scrollPane to the most left point!
	            rec.x = 0;

				Component component = widget.getSwingComponent();
				Component parent = component.getParent();
				while (component != null){
					if (component instanceof JViewport){
						JViewport jvp = (JViewport)component;
	                    jvp.scrollRectToVisible(SwingUtilities.convertRectangle(parent, rec, jvp));
					}
					component = component.getParent();
				}
			}
        }
    }

	public void transferFocusToFirstFocusableComponent() {
		if (xmlEditorWidget != null) {
        	xmlEditorWidget.getSwingComponent().transferFocus();
			if (!focusComponent.isEmpty()) {
				Iterator<XMLWidget> iter = focusComponent.iterator();
				while (iter.hasNext()) {
					XMLWidget fc = iter.next();
					JComponent swingComponent = fc.getFocusableSwingComponent();
					if (swingComponent.isFocusable() && swingComponent.isDisplayable() && swingComponent.isVisible()) {
						if(logger.isLoggable(Level.INFO)) {
							  logger.info("Requesting focus on " + fc + " (" + swingComponent.getClass().getName() + ")");
						}
						swingComponent.requestFocusInWindow();
						return ;
					}
				}
			}
		}
	}

	private Object userObject;

	/**
	 * Sets a user object for this <code>XMLEditor</code> (usually an additional component like a panel
	 * or a <code>Model</code>).
	 *
	 * @param obj object to set
	 * @see #getUserObject()
	 */
	public void setUserObject(Object obj) {
		this.userObject = obj;
	}

	/**
	 * Gets the user object for this <code>XMLEditor</code>.
	 *
	 * @return user object (or null if none is set)
	 * @see #setUserObject(Object)
	 */
	public Object getUserObject() {
		return userObject;
	}

	public Iterable<AXml> applyGenerator(AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
        String name = generatorXml.getAttr("name", "expression");
		XMLEditorDataGeneratorFactory generatorFactory = xmlDataGenerators != null ? xmlDataGenerators.get(name) : null;
        if (generatorFactory == null) {
            logger.warning("unknown xml data generator \"" + name + "\"" + generatorXml);
            return Collections.emptySet();
        }
		XmlDataGenerator generator = generatorFactory.createGenerator(this, generatorXml, filter);
        if (generator == null) {
            logger.warning("xml data generatorFactory return null: " + generatorXml);
            return Collections.emptySet();
        }

        return generator;
	}

	private List<Runnable> onDestroy = new ArrayList<>();

	/**
	 * Adds tasks that should be executed when the XMLEditor is destroyed (e.g. title changed for editor).
	 *
	 * @param task task to execute (if null task is ignored)
	 */
	public void addOnDestroyTask(Runnable task) {
		if (task == null) {
			return ;
		}
		if (!onDestroy.contains(task)) {
			onDestroy.add(task);
		}
	}

	/**
	 * Gets a list containing all widgets of the given class type in the current editor
	 * @param widgetClass  class for which the widget list should be gathered
	 * @return the list - if no widget is found the result is empty
	 */
	@SuppressWarnings("unchecked")
	public <T extends XMLWidget> Iterable<T> getWidgets(Class<T> widgetClass) {
		List<XMLWidget> result = new ArrayList<>();
		if (xmlEditorWidget != null) {
			xmlEditorWidget.getWidgetsRecursive(widgetClass, result);
		}
		return (Iterable<T>)(Iterable<?>)result;
	}

	/**
	 * Gets the widget with the id specified as parameter
	 * @param id  the widget id to search for
	 * @return the found widget or <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public <T extends XMLWidget> T getWidgetById(String id) {
		for (XMLWidget widget : xmlEditorWidget.getChildWidgetsRecursive()) {
			if (id.equals(widget.getId())){
				return (T)widget;
			}
		}
		return null;
	}

	/**
	 * Gets the widget with the sequence number specified as parameter.
	 * @param no  the widget sequence number to search for (starting with 1 for the XMLEditorWidget)
	 * @return the found widget or <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public <T extends XMLWidget> T getWidgetBySequenceNumber(int no) {
		if (no == 1) {
			return (T)xmlEditorWidget;
		}
		for (XMLWidget widget : xmlEditorWidget.getChildWidgetsRecursive()) {
			if (no == widget.getSequenceNumber()){
				return (T)widget;
			}
		}
		return null;
	}

    public AsyncCommand createCommand(AXml cmdXml, XMLWidget widget) {
        cmdXml = cmdXml.cloneMutableDeep();
        WidgetModel.SlotContext slotContext = widget.model.setSlotContext();
        try {
            evaluateAllExpressions(cmdXml);

            for (AXml nd : cmdXml.findAll(CS_PARAM)){
                AXml xslNd = nd.find("xsl:stylesheet");
                if (xslNd != null){
                    Object evalObject = null;
                    try {
                        XslParser xslParser = new XslParser();
                        XPathExpr xslExpr = xslParser.parse(xslNd);
                        XPathAdapterExpr xslAdapterExpr = new XPathAdapterExpr(xslExpr);
                        ExprWrapper xslEvalExpr = new ExprWrapper(xslAdapterExpr, xslNd.toString(), evaluator);
                        evalObject = xslEvalExpr.eval();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error parsing xsl", e);
                    }
                    if (evalObject != null && evalObject instanceof AXml){
                        for (AXml n : ((AXml) evalObject).findAll()) {
                            n.remove();
                            nd.appendChild(n);
                        }
                    }
                    xslNd.remove();
                }
            }
        } finally {
            widget.model.restoreSlotContext(slotContext);
        }

		UIActionController controller = null;

		DockableComponent component = DockingUtil.getDockableComponent(widget.getSwingComponent());
		if (component != null) {
			controller = component.getContext().getUIActionController();
		} else {
			AbstractWindow window = widget.xmlEditor.getAbstractWindow();
			if (window != null) {
				controller = window.getUIActionController();
			}
		}

		if (controller == null) {
			logger.warning("No UIActionController found. Cannot create command.");
			return null;
		}

        AsyncCommand command = AbstractUIApplication.getInstance().createCommand(cmdXml, this, controller);
        if (command == null) {
            logger.log(Level.WARNING, "Unknown command. Cannot create command.", cmdXml);
            return null;
        }
        return command;
    }

    private static void evaluateAllExpressions(AXml node) {
        for (Node attr : node.getAttributes()) {
            Object value = attr.getNodeValueObject();
            if (value instanceof ExprWrapper){
                value = WidgetModel.evalExpr(value);
                attr.setNodeValue(value);
            }
        }

        for (AXml childXml : node.findAll()) {
            evaluateAllExpressions(childXml);
        }
    }

    public final class XMLEditorUIActionController implements UIActionController {
		private final List<UIAction> uiActions = new ArrayList<>();
		private Object context;

		void clear() {
			Iterator<UIAction> iter = this.uiActions.iterator();
			while (iter.hasNext()) {
				UIAction uiAction = iter.next();
				uiAction.dispose();
			}
			this.uiActions.clear();
			disabledUIActionContextSet.clear();
		}

		@Override
		public void dispose() {
			clear();
		}

		public void addUIAction(UIAction uiAction) {
			if (!this.uiActions.contains(uiAction)) {
				this.uiActions.add(uiAction);
			}
		}

		public void removeUIAction(UIAction uiAction) {
			if (uiAction != null) {
				this.uiActions.remove(uiAction);
			}
		}

		public Object getContext() {
			return this.context;
		}

		public void setContext(Object context) {
			this.context = context;
		}

		public AppWindow getAppWindow() {
			AbstractWindow win = XMLEditor.this.getAbstractWindow();
			if (win == null) {
				return null;
			} else {
				return win.getAppWindowAdapter();
			}
		}

		public UIAction getUIActionInstance(AXml menuItemXml) {
			return null;
		}

		public UIAction getOrCreateUIActionInstance(AXml menuItemXml) {
			return null;
		}

		public UIAction getUIAction(String actionKey) {
			return null;
		}

		public UIAction getUIActionNoCreate(String key) {
			return null;
		}

		public Iterable<UIAction> getUIActions() {
			return this.uiActions;
		}

        public void getUIActions(Collection<? super UIAction> result) {
            if (!this.uiActions.isEmpty()) {
                result.addAll(this.uiActions);
            }
        }

		public void updateUIAction(String key) {
			updateUIActions(key);
		}

		public void updateUIActions(String key) {
			Iterator<UIAction> iter = this.uiActions.iterator();
			while (iter.hasNext()) {
				UIAction uiAction = iter.next();
				if (!uiAction.isDisposed() && key.equals(uiAction.getActionKey())) {
					uiAction.updateEnabledState();
				}
			}
		}

		public void updateUIActions(Class<?> uiActionClass) {
			Iterator<UIAction> iter = this.uiActions.iterator();
			while (iter.hasNext()) {
				UIAction uiAction = iter.next();
				if (!uiAction.isDisposed() && uiActionClass.isAssignableFrom(uiAction.getClass())) {
					uiAction.updateEnabledState();
				}
			}
		}

		public void updateUIActions() {
			Iterator<UIAction> iter = this.uiActions.iterator();
			while (iter.hasNext()) {
				UIAction uiAction = iter.next();
				if (!uiAction.isDisposed()) {
					uiAction.updateEnabledState();
				}
			}
		}

		private final Set<Object> disabledUIActionContextSet = new ListSet();

		public void enableUIActions(Object context, boolean enable) {
			if (context == null) {
				throw new IllegalArgumentException("no context");
			}
			if (enable) {
				if (disabledUIActionContextSet.remove(context)) {
					if (disabledUIActionContextSet.isEmpty()) {
						Iterator<UIAction> iter = this.uiActions.iterator();
						while (iter.hasNext()) {
							UIAction uiAction = iter.next();
							if (!uiAction.isDisposed()) {
								uiAction.enableAction(true);
							}
						}
					}
				}
			} else {
				if (disabledUIActionContextSet.add(context)) {
					if (disabledUIActionContextSet.size() == 1) {
						Iterator<UIAction> iter = this.uiActions.iterator();
						while (iter.hasNext()) {
							UIAction uiAction = iter.next();
							if (!uiAction.isDisposed()) {
								uiAction.enableAction(false);
							}
						}
					}
				}
			}
		}

	    @Override
        public SelectionSet getSelections() {
	        return null;
        }
	}
	private final XMLEditorUIActionController uiActionController = new XMLEditorUIActionController();
	public XMLEditorUIActionController getUiActionController() {
		return uiActionController;
	}

	public XMLWidget getCurrentParentWidget() {
		return currentParentWidget;
	}

	public EScrollPane getScrollPane() {
		return xmlEditorWidget.getScrollPane();
	}

	private RichTextEditorDef.UnicodeCharacterDef[] specialCharsDef;
	public RichTextEditorDef.UnicodeCharacterDef[] getSpecialCharacterDefs(XMLWidget widget){
		if (specialCharsDef != null){
			return specialCharsDef;
		}

		AXml prefXml = ApplicationSession.getSession().getUserPreferencesXml();
		if (prefXml != null){
			prefXml = prefXml.find("xml-editor.edit-text-widgets");
		}
		List<RichTextEditorDef.UnicodeCharacterDef> charDefs = createInvisibleUnicodeCharDefs(prefXml);

		specialCharsDef = charDefs.toArray(new RichTextEditorDef.UnicodeCharacterDef[charDefs.size()]);
		return specialCharsDef;
	}

    private static List<RichTextEditorDef.UnicodeCharacterDef> createInvisibleUnicodeCharDefs(AXml prefsOpt) {
        // use the character definitions from the preferences or the default definitions if there are none
        List<RichTextEditorDef.UnicodeCharacterDef> u = new ArrayList<>();
        AXml invisibleCharacterDefNode = null;
        if (prefsOpt != null) {
            invisibleCharacterDefNode = prefsOpt.find("special-characters");
        }
        if (invisibleCharacterDefNode != null) {
            for (AXml child : invisibleCharacterDefNode.findAll("character-def")) {
                String name = child.getAttr("name");
                if (name == null) {
                    logger.warning("character-def: Attribute 'name' missing: " + child);
                    continue;
                }
                String character = child.getAttr("character");
                if (character == null) {
                    logger.warning("character-def: Attribute 'character' missing: " + child);
                    continue;
                }
                if (character.length() != 1) {
                    logger.warning("character-def: Character attribute must consist of a single character:" + child);
                    continue;
                }
                String displayChar = child.getAttr("display-character");
                if (displayChar == null) {
                    displayChar = character;
                }
                if (displayChar.length() != 1) {
                    logger.warning("character-def: 'display-character' attribute must consist of a single character:" + child);
                    continue;
                }
                String menuPath = child.getAttr("menu-path");
                boolean isNewLine = child.getAttrBoolean("newline", false);
                boolean isBlank = child.getAttrBoolean("blank", false);
                u.add(new RichTextEditorDef.UnicodeCharacterDef(character.charAt(0), displayChar.charAt(0), menuPath, name, isNewLine, isBlank));
            }
        } else {
            u.add(new RichTextEditorDef.UnicodeCharacterDef('\u2028', '\u00ac', "/", RichTextEditor.getLocalizedString("hard-return-label"), true, false));
            u.add(new RichTextEditorDef.UnicodeCharacterDef('\u0009', '\u2023', null, RichTextEditor.getLocalizedString("tab-label"), false, false));
            u.add(new RichTextEditorDef.UnicodeCharacterDef('\u2001', '\u2023', "/", RichTextEditor.getLocalizedString("em-quad-label"), false, false));
            u.add(new RichTextEditorDef.UnicodeCharacterDef('\u2009', '\u2027', "/", RichTextEditor.getLocalizedString("thin-space-label"), false, false));
        }
        return u;
    }

    private SpecialCharacters.SpecialCharacterInfo[] specialCharsInfo;

    public SpecialCharacters.SpecialCharacterInfo[] getSpecialCharacterInfos(XMLWidget widget) {
        if (specialCharsInfo == null) {
	        List<SpecialCharacters.SpecialCharacterInfo> infos = SpecialCharacters.createSpecialCharacterInfos(Arrays.asList(getSpecialCharacterDefs(widget)));
	        specialCharsInfo = infos.toArray(new SpecialCharacters.SpecialCharacterInfo[infos.size()]);
        }
        return specialCharsInfo;
    }

    /**
     * Internal class used for state storage.
     */
    public static final class XMLEditorState {

    	private final Map<String, AXml[]> slots;
    	private final Map<String, Object> variables;

		XMLEditorState(Map<String, AXml[]> slots, Map<String, Object> variables) {
			this.slots = slots;
			this.variables = variables;
		}

    	public Map<String, AXml[]> getSlots() {
    		return Collections.unmodifiableMap(this.slots);
        }

    	public Map<String, Object> getVariables() {
    		return Collections.unmodifiableMap(this.variables);
        }

    	void clear() {
    		this.slots.clear();
    		this.variables.clear();
    	}
	}

	public XMLEditorState saveState() {
		Map<String, AXml[]> slots = new HashMap<>(getSlots());
		Map<String, Object> variables = new HashMap<>(getVariables());
		return new XMLEditorState(slots, variables);
	}

	/** Gets the "common" preference XML of the current dialog part (created if <code>create</code> is true). */
	public AXml getPreferenceXml(boolean create) {
		AppWindowBase appWindow = this.getAppWindow();
		if (appWindow == null) {
			return null;
		}
		AXml windowPrefXml = appWindow.getPreferenceElement(create);
        if (windowPrefXml == null) {
            return null;
        }
    	if (this.dialogPart == null || this.dialogPart.getDialogKey() == null) {
    		return null;
    	}
    	String dialogKey = this.dialogPart.getDialogKey();
    	AXml partPrefXml = windowPrefXml.find("xmleditor.dialogpart@key", dialogKey);
		if (partPrefXml == null) {
			if (!create) {
				return null;
			}
			partPrefXml = windowPrefXml.create("xmleditor.dialogpart<*>");
			partPrefXml.setAttr("key", dialogKey);
		}
		return partPrefXml.create("common");
	}

}
