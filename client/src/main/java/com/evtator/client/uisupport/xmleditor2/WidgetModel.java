package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.misc.IdentitySet;
import com.evtator.support.fj.FilteringIterable;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.CXmlEventManager;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the model of a widget.<br/>
 * Depending on the type of source, a WidgetModel just holds some values,
 * it provides infra-structure to access and update the data (or the XMLs linked as data source).
 *
 */
public final class WidgetModel {
	private static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.WidgetModel");
	
	public final static Object MULTIVALUE = new Object(); 
	
	private XMLWidget widget;
	private XMLEditor xmlEditor;
	final AXml widgetXml;				// the content of the xe:widget
	final private AXml[] refPathSourceXmls;
	private AbstractSource source;
	private String sourceKey;
	private String sourceSlot;
	private String sourceNodeKey;
	private Value myValue;
	private boolean readonly;
	private boolean isDirty;
	private volatile boolean isDestroyed;
	private List<MyCXmlEventListener> cxmlListeners = null;
	private OptionProvider optionProvider;
	private Map<String, Object> localVariables;
	
	/**
	 * Creates a WidgetModel. 
	 * 
	 * @param xmlEditor
	 * @param widgetXml the xe:widget element
	 * @param refPathSourceXmls the xml where to start XPath-like expressions with a leading dot
	 *  		in order to reference form fields from other pages. For a normal widget this should
	 *        be the whole form (fragment)
	 */
	public WidgetModel(XMLEditor xmlEditor, AXml widgetXml, AXml[] refPathSourceXmls) {
		Check.notNull(xmlEditor, "xmlEditor is null");
		Check.notNull(widgetXml, "widgetXml is null");
		Check.notNull(refPathSourceXmls, "refPathSourceXmls[] is null");

		this.xmlEditor = xmlEditor;
		this.widgetXml = widgetXml;
		this.refPathSourceXmls = refPathSourceXmls;
		source = NullSource.INSTANCE;
	}

	/**
	 * Creates a WidgetModel with a dummy widget element.
	 * @param xmlEditor
	 * @param refPathSourceXmls
	 */
	public WidgetModel(XMLEditor xmlEditor, AXml[] refPathSourceXmls) {
		Check.notNull(xmlEditor, "xmlEditor is null");
		Check.notNull(refPathSourceXmls, "refPathSourceXmls is null");

		this.xmlEditor = xmlEditor;
		this.widgetXml = AXml.createElement("dummy");
		this.refPathSourceXmls = refPathSourceXmls;
		source = NullSource.INSTANCE;
	}

	public WidgetModel(XMLEditor xmlEditor, AXml widgetXml, AXml[] refPathSourceXmls, String defaultSourceKey) {
		Check.notNull(xmlEditor, "xmlEditor is null");
		Check.notNull(widgetXml, "widgetXml is null");
		Check.notNull(refPathSourceXmls, "refPathSourceXmls is null");

		this.xmlEditor = xmlEditor;
		this.widgetXml = widgetXml;
		this.refPathSourceXmls = refPathSourceXmls;
		SourceKeyAndSlot keyAndSlot = getSourceKeyAndSlot(widgetXml, "source", "value", defaultSourceKey, null);
		source = (AbstractSource) createSource(xmlEditor, keyAndSlot);
		if (keyAndSlot != null) {
			sourceKey = keyAndSlot.key;
			sourceNodeKey = CXmlUtil.stripAttributeFromKey(sourceKey);
			sourceSlot = keyAndSlot.slot;
		}
	}
	
	/**
	 * Gives this model the chance to set default values for multi-instance widgets (e.g. the default value of combo-box) 
	 *
	 * @param defaultValue the default value for the widget, e.g. the Long id of an option element
	 */
	public void setDefaultValues(Object defaultValue) {
		// Read-only widgets still get defaults when they write to the "temp" slot.
		if (sourceKey != null && (!readonly || "temp".equals(sourceSlot))) {
			// The slot context must be restored in finally, otherwise later slot lookups of the
			// editor would resolve against this widget.
			SlotContext context = setSlotContext();
			try {
				source.setDefaultValues(sourceKey, defaultValue);
			} finally {
				restoreSlotContext(context);
			}
		}
	}

	/**
	 * Class holding sourceKey and sourceSlot
	 */
	public static final class SourceKeyAndSlot {
		public final String key;
		public final Object value;
		public final String slot;
		
		public SourceKeyAndSlot(String key, String slot) {
			this.key = key;
			this.value = null;
			this.slot = slot;
		}
	
		public SourceKeyAndSlot(Object value) {
			this.key = null;
			this.value = value;
			this.slot = null;
		}
	
		public String toString() {
			// Renders the parsed form back to source syntax, e.g. key "@write" and slot "access"
			// give "$access@write", key "user.text" and slot "action" give "$action.user.text".
			if (key != null && slot != null && slot.length() > 0) {
				if (key.startsWith("@"))
					return "$" + slot + key;
				return "$" + slot + "." + key;
			}
			if (key != null) {
				return key;
			}
			// Value-only entries are shown quoted to distinguish them from keys.
			return "\"" + value + "\"";
		}
	}

	/**
	 * Attach the listeners for the source XMLs
	 * and handle listen-to.
	 */
	public void attachListeners() {
		Check.notNull(widget, "attachListeners called, but widget not yet set");
		
		if (sourceKey != null) {
			widget.registerSourceXmlListeners();
		}
		handleListenTo();
	}
	
	/** Provides source-key and source-slot
	 * from given widget element (source="@action.user.text" OR source="$access.@write"). 
	 * @param widgetXml
	 * @param sourceAttrName the source-attribute to use or null if none should be evaluated
	 * @param valueAttrName the source-value-attribute to use or null if none should be evaluated
	 * @param defaultSourceKey the source-key to use if source is not available
	 * @param defaultSlot the source-slot
	 * @return the source key and slot (can be null)
	 */
	public static SourceKeyAndSlot getSourceKeyAndSlot(AXml widgetXml, String sourceAttrName, String valueAttrName, String defaultSourceKey, String defaultSlot) {
		String sourceKey = null;
		Object sourceObj = null;
		
		if (sourceAttrName != null) {
			sourceObj = widgetXml.getAttrObject(sourceAttrName);
		}
		
		// A value attribute is only consulted when no source attribute is present; a source
		// attribute always wins.
		if (sourceObj == null && valueAttrName != null) {
			Object obj = widgetXml.getAttrObject(valueAttrName);
			if (obj != null) {
				// A literal value yields a key-less SourceKeyAndSlot, which createSource turns
				// into a StaticValueSource.
				return new SourceKeyAndSlot(obj);
			}
		} else if (sourceObj != null) {
			sourceKey = sourceObj.toString();
		}

		return getSourceKeyAndSlot(sourceKey, defaultSourceKey, defaultSlot);
	}

	/** Provides source-key and source-slot
	 * from arguments.
	 * @param sourceKeyWithSlot the source-attribute String to parse (null the default is used) like "@action.user.text" OR "$access.@write"
	 * @param defaultSourceKey
	 * @param defaultSlot the source-slot (null is an empty slot)
	 * @return the source key and slot (can be null)
	 */
	public static SourceKeyAndSlot getSourceKeyAndSlot(String sourceKeyWithSlot, String defaultSourceKey, String defaultSlot) {
		// Returns null only when both the given key and the default key are null; callers treat
		// null as "no source".
		String sourceKey = sourceKeyWithSlot;
		if (sourceKey == null) {
			sourceKey = defaultSourceKey;
			if (sourceKey == null)
				return null;
		}

		String sourceSlot = null;
		if (sourceKey.startsWith("$")) {
			int atIndex = sourceKey.indexOf('@');
			int dotIndex = sourceKey.indexOf('.');
			// A leading '@' before any dot means the slot name ends at the '@', so
			// "$access.@write" and "$access@write" differ: the first gives slot "access", key
			// "@write" via the dot branch; the second gives slot "access", key "@write" via this
			// branch.
			if (atIndex > 0 && (dotIndex == -1 || dotIndex > atIndex)) {
				// slot specified, but key starts with '@'
				sourceSlot = sourceKey.substring(1, atIndex);
				sourceKey = sourceKey.substring(atIndex);
			} else if (dotIndex > 0) {
				sourceSlot = sourceKey.substring(1, dotIndex);
				sourceKey = sourceKey.substring(dotIndex + 1);
			} else {
				// A bare "$slot" with no '.' or '@' addresses the slot root, so the key becomes
				// the empty string.
				sourceSlot = sourceKey.substring(1);
				sourceKey = "";
			}
			// "$$" means no explicit slot, the default slot is used
			if ("$".equals(sourceSlot)) {
				sourceSlot = null;
			}
		}

		// The slot is never null in the result: an unspecified slot falls back to defaultSlot and
		// then to "", which names the default slot of the editor.
		if (sourceSlot == null) {
			sourceSlot = defaultSlot;
			if (sourceSlot == null) {
				sourceSlot = "";
			}
		}

		return new SourceKeyAndSlot(sourceKey, sourceSlot);
	}
	
	public XMLWidget getWidget() {
		return widget;
	}
	
	public XMLEditor getXMLEditor() {
		return xmlEditor;
	}
	
	public AXml[] getRefPathSourceXmls() {
		return refPathSourceXmls;
	}
	
	public AXml[] getSourceXmls() {
		return source.getSourceXml();
	}
	
	void attachToWidget(XMLWidget widget) {
		// A model may be attached to only one widget; a second attach fails the check.
		Check.isNull(this.widget, "widgetModel is already atached to widget {0}", widget);
		
		this.widget = widget;
	}
	
	public boolean isAttached() {
		return (widget != null);
	}
	
	/**
	 * Listeners are removed before the flag is set; listener callbacks also check isDestroyed,
	 * which is volatile so events from other threads see it.
	 */
	final void destroy() {
		removeAllCXmlListeners();
		if (optionProvider != null) {
			optionProvider.destroy();
			optionProvider = null;
		}
		if (localVariables != null) {
			localVariables.clear();
			localVariables = null;
		}
		isDestroyed = true;
	}
	
	final void removeAllCXmlListeners() {
		if (cxmlListeners != null && !cxmlListeners.isEmpty()) {
			for (MyCXmlEventListener listener: cxmlListeners) {
				unregisterCXmlEventListener(listener);
			}
			cxmlListeners.clear();
		}
	}
	
	boolean isDestroyed() {
		return isDestroyed;
	}

	/** Provides the source-key as given in the struct widget.
	 * @return the key or null if no source-key specified
	 */
	public String getSourceKey() {
		return sourceKey;
	}
	
	/** Provides the source-node-key as extracted from the model sourceKey.
	 * @return the node key
	 */
	public String getSourceNodeKey() {
		return sourceNodeKey;
	}
	
	public void registerAsCXmlEventListener(SourceKeyAndSlot source) {
		if (source != null) {
			AXml[] sourceXmls = getSlotXmls(source.slot);
			if (sourceXmls != null && sourceXmls.length > 0)
				registerAsCXmlEventListener(sourceXmls, source.key, true, null, true);
		}
	}

	public void registerAsCXmlEventListener(AXml[] xmls, String keyToListenTo) {
		registerAsCXmlEventListener(xmls, keyToListenTo, true, null, false);
	}
	
	public void registerAsCXmlEventListener(AXml[] xmls, String keyToListenTo, boolean doUpdateContent, XMLEditor.ModelUpdateCommand updateCommand, boolean doLogChanges) {
		// Headless editors never register listeners, so no change events reach a headless model.
		if (xmlEditor.isHeadless()) {
			return;
		}
		
		// A listener that neither updates content nor runs a command would do nothing.
		Check.isTrue(doUpdateContent || updateCommand != null, "registerAsCXmlEventListener: doUpdateContent or updateCommand must be set");
		
		if (logger.isLoggable(Level.FINER))
			logger.finer("registerAsCXmlEventListener: widget=" + widget + ", keyToListenTo=" + keyToListenTo + ", element=" + xmls[0].getNodeName() + ", doUpdateContent=" + doUpdateContent + ", updateCommand=" + updateCommand + ", doLogChanges=" + doLogChanges);
		// Only DXml-backed sources can be observed; other XML types are skipped, judged by the
		// first entry alone.
		if (xmls == null || xmls.length <= 0 || !(xmls[0].getDataInterface() instanceof DXml))
			return;
		for (AXml xml: xmls) {
			DXml dxml = getRootDXml(xml);
			dxml.getEventManager(true).addCXmlEventListener(new MyCXmlEventListener(keyToListenTo, xml, doUpdateContent, updateCommand, doLogChanges));
		}
	}
	
	/**
	 * Walks up to the topmost DXml ancestor, since listeners are registered with that root's event
	 * manager; stops at the first non-DXml parent.
	 */
	private static DXml getRootDXml(AXml xml) {
		DXml dxml = DXml.cast(xml);
		for (xml = xml.getParentNode(); xml != null; xml = xml.getParentNode()) {
			DXml tmp = DXml.cast(xml);
			if (tmp == null) {
				// not based on DXml
				return dxml;
			}
			dxml = tmp;
		}
		return dxml;
	}
	
	void handleListenTo() {
		handleListenTo(widgetXml);
	}

	/**
	 * Nested xe:listen-to elements are handled recursively, so inner ones register their own
	 * listeners as well.
	 */
	private void handleListenTo(AXml parentNd) {
		AXml listenTo = parentNd.find("xe:listen-to");
		while (listenTo != null) {
			SourceKeyAndSlot keyAndSlot = WidgetModel.getSourceKeyAndSlot(listenTo, "source", null, null, null);
			if (keyAndSlot != null) {
				AXml[] whatToListenTo = getSlotXmls(keyAndSlot.slot);
				if (whatToListenTo != null && whatToListenTo.length > 0) {
					// An is-key-part listen-to makes its key a second source key: changes of it
					// mark the value modified; the cached value is dropped so it is reread with
					// the extra key.
					if (listenTo.getAttrBoolean("is-key-part", false)) {
						source.additionalSourceKey = keyAndSlot.key;
						myValue = null;
					}
					// The change items of this listen-to and of its nested listen-to elements run
					// together as one command whenever the listened key changes.
					ArrayList<AbstractChangeItem> changeItems = collectChangeItemsRecursive(xmlEditor, listenTo);
					ChangeItemsUpdateCommand changeCommand = null;
					if (changeItems != null) {
						changeCommand = new ChangeItemsUpdateCommand(changeItems, this);
					}
					registerAsCXmlEventListener(whatToListenTo, keyAndSlot.key, true, changeCommand, true);
				}
			}
			handleListenTo(listenTo);
			listenTo = listenTo.findNext("xe:listen-to");
		}
	}
	
	/**
	 *  Attach a XML listener to the specified source and slot.
	 */
	public void attachXmlListener(SourceKeyAndSlot keyAndSlot) {
		if (keyAndSlot != null) {
			AXml[] whatToListenTo = getSlotXmls(keyAndSlot.slot);
			if (whatToListenTo != null && whatToListenTo.length > 0) {
				registerAsCXmlEventListener(whatToListenTo, keyAndSlot.key, true, null, true);
			}
		}
	}

	static final class ChangeItemsUpdateCommand implements XMLEditor.ModelUpdateCommand {
		private List<AbstractChangeItem> changeItemList;
		private WidgetModel model;
		
		ChangeItemsUpdateCommand(List<AbstractChangeItem> changeItemList, WidgetModel model) {
			this.changeItemList = changeItemList;
			this.model = model;
		}
		
		@Override
		public void updateModel() {
			SlotContext context = model.setSlotContext();
			try {
				for (AbstractChangeItem changeItem: changeItemList) {
					changeItem.apply(model);
				}
			} finally {
				model.restoreSlotContext(context);
			}
		}
	}

	private class MyCXmlEventListener implements CXmlEventListener {
		final AXml xml;
		
		/**
		 * The element part of the key to listen to
		 */
		private final String elementKeyToListenTo;
		private final String attrNameToListenTo;
		private final boolean haveIndexedKey;
		/**
		 * Flag, if model should be updated (and in turn: widget values) 
		 */
		private final boolean doUpdateContent;
		private final XMLEditor.ModelUpdateCommand updateCommand;
		private final boolean doLogChanges;
		private AXml element;
				
		MyCXmlEventListener(String keyToListenTo, AXml xml, boolean doUpdateContent, XMLEditor.ModelUpdateCommand updateCommand, boolean doLogChanges) {
			this.xml = xml;
			this.doLogChanges = doLogChanges;
			
			// The key is split at the first '@': "a.b@c" watches element "a.b" and attribute "c";
			// "@c" gives an empty element key, meaning the source root.
			if (keyToListenTo != null) {
				int atIndex = keyToListenTo.indexOf('@');
				if (atIndex >= 0) {
					elementKeyToListenTo = keyToListenTo.substring(0, atIndex);
					attrNameToListenTo = keyToListenTo.substring(atIndex + 1);
				} else {
					elementKeyToListenTo = keyToListenTo;
					attrNameToListenTo = null;
				}
			} else {
				elementKeyToListenTo = null;
				attrNameToListenTo = null;
			}
			haveIndexedKey = elementKeyToListenTo != null && (elementKeyToListenTo.indexOf('<') >= 0 || elementKeyToListenTo.indexOf('[') >= 0);
			if (!haveIndexedKey) {
				element = xml.find(elementKeyToListenTo);
			}
			this.doUpdateContent = doUpdateContent;
			this.updateCommand = updateCommand;
			
			// Each listener records itself so removeAllCXmlListeners can detach all of them on
			// destroy.
			if (cxmlListeners == null) {
				cxmlListeners = new ArrayList<>();
			}
			cxmlListeners.add(this);
		}
		
		@Override
		public void elementContentModified(AXml observable, AXml element) {
			// A listener without a key only reacts to removals and additions, never to content
			// changes.
			if (isDestroyed || elementKeyToListenTo == null)
				return;
			
			// For a plain key the watched element is looked up lazily, since it may not exist when
			// the listener is registered.
			if (!haveIndexedKey && this.element == null) {
				this.element = xml.find(elementKeyToListenTo);
			}
			
			// Listeners on an attribute key ignore element content changes; those are handled in
			// attributeModified.
			if (attrNameToListenTo != null)
				return;

			// A pure content listener skips events while the model is dirty, which covers the
			// model's own writes; listeners with an update command still run.
			if (updateCommand == null && isDirty) {
				return;
			}

			AXml myElement = this.element;
			// Indexed keys (containing '<' or '[') can resolve to a different element after edits,
			// so they are looked up afresh on every event instead of being cached.
			if (haveIndexedKey && myElement == null) {
				myElement = xml.find(elementKeyToListenTo);;
			}
			// Only events for the exact element the key resolves to (identity, not equality) are
			// relevant.
			if (myElement != element)
				return;
			
			if (doLogChanges && logger.isLoggable(Level.FINER))
				logger.finer(widget + "-listenTo: elementContentModified: " + element.getNodeName());
			if (updateCommand != null) {
				xmlEditor.addModelUpdateCommand(updateCommand);
			}
			// The widget is queued as dirty only once until the flag is cleared again.
			if (doUpdateContent && !isDirty) {
				setDirty(true);
				xmlEditor.addDirtyWidget(widget);
			}
		}
		
		@Override
		public void attributeModified(AXml observable, AXml element, String qName) {
			if (isDestroyed)
				return;
			
			if (!haveIndexedKey && this.element == null) {
				this.element = xml.find(elementKeyToListenTo);
			}
			if (attrNameToListenTo == null)
				return;
			
			if (updateCommand == null && isDirty)
				return;

			AXml myElement = this.element;
			if (haveIndexedKey && myElement == null) {
				myElement = xml.find(elementKeyToListenTo);;
			}
			// Only the one attribute named after '@' in the key is relevant; other attributes on
			// the same element are ignored.
			if (myElement != element || !attrNameToListenTo.equals(qName))
				return;
			
			if (doLogChanges && logger.isLoggable(Level.FINER))
				logger.finer(widget + "-listenTo: attributeModified: " + element.getNodeName() + "@" + qName);
			if (updateCommand != null) {
				xmlEditor.addModelUpdateCommand(updateCommand);
			}
			if (doUpdateContent && !isDirty) {
				setDirty(true);
				xmlEditor.addDirtyWidget(widget);
			}
		}
	
		@Override
		public void elementRemoved(AXml observable, AXml element, AXml parent) {
			// Dropping the cached element forces a fresh lookup on the next event.
			if (isDestroyed || isDirty) {
				this.element = null;
				return;
			}
			
			widget.childElementRemoved(element);

			if (elementKeyToListenTo == null)
				return;
			
			if (!haveIndexedKey && this.element == null) {
				return;
			}
			// A key like "@attr" watches the root itself, which a child removal never detaches.
			if (elementKeyToListenTo.length() == 0 && attrNameToListenTo != null)
				return;
			
			if (this.element != null) {
				// The cached element is still attached to the same document, so the removal was
				// elsewhere and does not affect this key.
				if (this.element.getRootNode() == xml.getRootNode()) {
					// the element still belongs to the same document
					return;
				}
			} else if (elementKeyToListenTo.length() > 0 && !elementKeyToListenTo.contains(element.getNodeName()) && !elementKeyToListenTo.contains("^"))
				return;
			
			this.element = null;
			if (doLogChanges && logger.isLoggable(Level.FINER))
				logger.finer(widget + "-listenTo: elementRemoved: " + element.getNodeName() + ", parent=" + parent.getNodeName());
			if (doUpdateContent) {
				setDirty(true);
				xmlEditor.addDirtyWidget(widget);
			}
		}

		@Override
		public void elementAdded(AXml observable, AXml element, AXml parent) {
			if (isDestroyed)
				return;
			if (!haveIndexedKey && this.element == null) {
				this.element = xml.find(elementKeyToListenTo);
			}
			
			// Additions are forwarded to the widget only for content listeners while the model is
			// clean.
			if (isDirty || !doUpdateContent)
				return;

			if (doLogChanges && logger.isLoggable(Level.FINER))
				logger.finer(widget + "-listenTo: elementAdded: " + element.getNodeName() + ", parent=" + parent.getNodeName());
			widget.childElementAdded(element);
		}

		@Override
		public void elementStateChanged(AXml observable, AXml element) {
			if (isDestroyed || elementKeyToListenTo == null)
				return;
			
			if (!haveIndexedKey && this.element == null) {
				this.element = xml.find(elementKeyToListenTo);
			}
			
			AXml myElement = this.element;
			if (haveIndexedKey && myElement == null) {
				myElement = xml.find(elementKeyToListenTo);;
			}
			if (myElement != element)
				return;
			
			if (doLogChanges && logger.isLoggable(Level.FINER))
				logger.finer(widget + "-listenTo: elementStateChanged: " + element.getNodeName());
			if (doUpdateContent && !isDirty) {
				widget.elementStateChanged(xml, element);
			}
		}
	}

	private static void unregisterCXmlEventListener(MyCXmlEventListener listener) {
		DXml dxml = getRootDXml(listener.xml);
		if (dxml != null) {
			CXmlEventManager em = dxml.getEventManager(false);
			if (em != null)
				em.removeCXmlEventListener(listener);
		}
	}
	
	/**
	 * Sets if the widget as readonly state.
	 *
	 * @param readonly
	 */
	public void setReadonly(boolean readonly) {
		// A readonly change marks the cached value as state-changed so the widget re-renders,
		// without rereading the value.
		if (this.readonly != readonly) {
			if (logger.isLoggable(Level.FINER))
				logger.finer(widget + ": setReadonly=" + readonly);
			if (myValue != null)
				myValue.setStateChanged(true);
			this.readonly = readonly;
		}
	}
	
	/**
	 * Returns true if readonly flag explicitly wanted to be readonly
	 */
	public boolean isReadonly() {
		return readonly;
	}
	
	/**
	 * Get dirty flag.
	 *
	 */
	public boolean isDirty() {
		return isDirty;
	}
	
	/**
	 * Set dirty flag.
	 *
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		isDirty = dirty;
	}
	
	/**
	 * Resets (invalidates) the widget-model, so that next access on values, fetches new values.
	 */
	public final void refresh() {
		this.myValue = null;
		if (optionProvider != null)
			optionProvider.refresh();
	}
	
	/**
	 * @return true if model has source for the value
	 */
	public boolean hasSource() {
		return (source != NullSource.INSTANCE);
	}
		
	public boolean isMultiSource() {
		return source.isMultiSource();
	}
	
	public Value getSourceValue() {
		// The value is read and validated once and cached until refresh, a source write, or an
		// is-key-part listen-to clears it.
		if (myValue == null) {
			myValue = new Value();
			readAndValidate(myValue);
		}
		return myValue;
	}
	
	public static Value getSourceValue(XMLWidget widget, SourceKeyAndSlot keyAndSlot, AXml validateNd) {
		Value result = new Value();
		Source source = createSource(widget.xmlEditor, keyAndSlot);
		// A missing or key-less source gives an empty result that is not validated.
		if (source instanceof NullSource)
			return result;
		
		source.getValue(keyAndSlot.key, result);
		boolean isValid = true;
		// Read-only widgets skip validation and always report valid.
		if (validateNd != null && !widget.isReadonly()) {
			isValid = widget.xmlEditor.validate(widget, Collections.singleton(validateNd), keyAndSlot.key, result);
		}
		result.setValid(isValid);
		return result;
	}
	
	private void readAndValidate(Value result) {
		if (!hasSource())
			result.setValue(null);
		else
			source.getValue(sourceKey, result);
		// Validation needs the attached widget; reading before attachToWidget fails here.
		boolean isValid = widget.validateValue(result);
		result.setValid(isValid);
	}

	public static Object evalExpr(Object value) {
		if (value instanceof XMLEditorExprEvaluator.ExprWrapper)
			return ((XMLEditorExprEvaluator.ExprWrapper) value).eval();
		return value;
	}
	
	/** Get object of the given source-key and source-slot.
	 * @param xmlEditor
	 * @param keyAndSlot the key and slot
	 * @param multiValue the value when multiple objects (e.g. more than one XML) are found
	 * @return null if source-key not found at slot-key
	 */
	public static Object getObject(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot, Object multiValue) {
		// A value that is an expression wrapper is evaluated on each read, so literal values may
		// be expressions.
		return evalExpr(getObjectInternal(xmlEditor, keyAndSlot, multiValue));
	}
	
	private static Object getObjectInternal(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot, Object multiValue) {
		if (keyAndSlot == null)
			return null;
		
		if (keyAndSlot.value != null)
			return keyAndSlot.value;
		
		AXml[] sourceXmls = xmlEditor.getSlot(keyAndSlot.slot);
		if (sourceXmls == null || sourceXmls.length == 0)
			return null;

		// Multiple slot XMLs yield one value only when all agree by isEqual, otherwise the given
		// multi-value marker; e.g. "1","1" gives "1", "1","2" gives the marker.
		Object result = sourceXmls[0].getObject(keyAndSlot.key);
		if (sourceXmls.length > 1) {
			for (int i = 1; i < sourceXmls.length; i++) {
				Object other = sourceXmls[i].getObject(keyAndSlot.key);
				if (!isEqual(result, other)) {
					result = multiValue;
					break;
				}
			}
		}

		return result;
	}
	
	/** Get all objects of the given source-key and source-slot.
	 * @param xmlEditor
	 * @param keyAndSlot the key and slot
	 * @return null if source-key not found at slot-key
	 */
	public static Object[] getObjects(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot) {
		if (keyAndSlot == null)
			return null;
	
		AXml[] sourceXmls = xmlEditor.getSlot(keyAndSlot.slot);
		if (sourceXmls == null || sourceXmls.length == 0)
			return null;
		
		Object[] result = new Object[sourceXmls.length];
		for (int i = 0; i < sourceXmls.length; i++) {
			Object o = sourceXmls[i].getObject(keyAndSlot.key);
			result[i] = o;
		}

		return result;
	}
	
	/** Set object to slot-key.
	 * @param xmlEditor
	 * @param keyAndSlot the slot key
	 * @param value the value
	 * @param overwrite overwrite existing values; otherwise set only where no value exists
	 */
	public static void setObject(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot, Object value, boolean overwrite) {
		// Static values are never written back.
		if (keyAndSlot == null || keyAndSlot.value != null)
			return;
		
		AXml[] destXmls = xmlEditor.getSlot(keyAndSlot.slot);
		if (destXmls != null) {
			for (int i = 0; i < destXmls.length; i++) {
				// Null entries in the slot array are skipped.
				if (destXmls[i] == null)
					continue;
				
				if (overwrite) {
					destXmls[i].put(keyAndSlot.key, value);
				} else {
					Object oldValue = destXmls[i].get(keyAndSlot.key);
					// Without overwrite only missing values are filled; a present value, even
					// empty text, is kept.
					if (oldValue == null) {
						destXmls[i].put(keyAndSlot.key, value);
					}
				}
			}
		}
	}

	/** Set object to slot-key.
	 * @param xmlEditor
	 * @param keyAndSlot the slot key
	 * @param value the value
	 * @param overwrite overwrite an existing value; otherwise set only where no value exists
	 * @param idx slot-xml entry to use
	 */
	public static void setObject(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot, Object value, boolean overwrite, int idx) {
		if (keyAndSlot == null || keyAndSlot.value != null)
			return;
		
		AXml[] destXmls = xmlEditor.getSlot(keyAndSlot.slot);
		// An index out of range or a null entry writes nothing and reports nothing.
		if (destXmls != null && destXmls.length > idx && destXmls[idx] != null) {
			if (overwrite) {
				destXmls[idx].put(keyAndSlot.key, value);
			} else {
				Object oldValue = destXmls[idx].get(keyAndSlot.key);
				if (oldValue == null) {
					destXmls[idx].put(keyAndSlot.key, value);
				}
			}
		}
	}

	/**
	 * Finds a node by key.
	 * @param xmlEditor
	 * @param keyAndSlot the slot key
	 * @return returns the node found by the key or null if none or multiple is found
	 */
	public static AXml findElement(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot) {
		if (keyAndSlot == null)
			return null;
		
		if (keyAndSlot.value != null)
			return null;
		
		AXml[] sourceXmls = xmlEditor.getSlot(keyAndSlot.slot);
		if (sourceXmls == null || sourceXmls.length == 0)
			return null;

		// Ambiguous when several XMLs are in the slot, so nothing is returned.
		if (sourceXmls.length > 1)
			return null;

		return sourceXmls[0].find(keyAndSlot.key);
	}

	/** Default equal function for object values
	 */
	public static boolean isEqual(Object o1, Object o2) {
		if (o1 == o2)
			return true;

		if (o1 == null || o2 == null) {
			return false;
		}

		if (o1.equals(o2))
			return true;

		// Values of different classes compare by text, so Long 5 equals "5"; same-class objects
		// rely on equals only.
		if (o1.getClass() != o2.getClass()) {
			return o1.toString().equals(o2.toString());
		}

		return false;
	}

	public static Source createSource(XMLEditor xmlEditor, SourceKeyAndSlot keyAndSlot) {
		if (keyAndSlot == null) {
			return NullSource.INSTANCE;
		}
		if (keyAndSlot.value != null) {
			return new StaticValueSource(keyAndSlot.value);
		}
		if (keyAndSlot.key == null) {
			return NullSource.INSTANCE;
		}
		// Key-based sources read the slot at each access, so a later slot change is picked up
		// without recreating the source.
		return new WidgetSource(xmlEditor.MULTIVALUE_TEXT, xmlEditor, keyAndSlot.slot);
	}

	/**
	 * Shortcut to get an XML from a slot of the XML-editor.
	 * @param slotName the name of the slot
	 * @see XMLEditor#getSlot(String)
	 */
	public AXml[] getSlotXmls(String slotName) {
		return xmlEditor.getSlot(slotName);
	}

	/** Contains all swappable contexts from widget to XMLEditor
	 */
	public static final class SlotContext {
		public final Object previousContext;
		public final XMLEditor xmlEditor;
		public final AXml[] defaultSlot;
		public final AXml[] currentSlot;
		public final AXml[] widgetSlot;
		public final AXml[] paramSlot;
		public final Map<String, Object> variables;

		public SlotContext(Object previousContext, XMLEditor xmlEditor, AXml[] defaultSlot, AXml[] currentSlot, AXml[] widgetSlot, AXml[] paramSlot, Map<String, Object> variables) {
			this.previousContext = previousContext;
			this.xmlEditor = xmlEditor;
			this.defaultSlot = defaultSlot;
			this.currentSlot = currentSlot;
			this.widgetSlot = widgetSlot;
			this.paramSlot = paramSlot;
			this.variables = variables;
		}
	}
	
	public interface SourceHandler {
		public void handle(String sourceKey, AXml[] sourceXmls);
	}

	private Map<String, Object> getVariables() {
		Map<String, Object> result = new HashMap<>();
		getVariables(result);
		return result;
	}

	private void getVariables(Map<String, Object> result) {
		getVariables(result, new IdentitySet<WidgetModel>());
	}

	private void getVariables(Map<String, Object> result, IdentitySet<WidgetModel> modelsAlreadySeen) {
		// Guards against a cycle in the parent chain; the repeat is logged and skipped instead of
		// recursing forever.
		if (!modelsAlreadySeen.add(this)) {
			logger.log(Level.WARNING, "=> stack overflow imminent! variables already collected from " + widget);
			return;
		}
		XMLWidget parent = widget.getParentWidget();
		// A widget without a parent inherits the editor's current parent, except the editor widget
		// itself, which is the top.
		if (parent == null && !(widget instanceof XMLEditorWidget)) {
			parent = xmlEditor.getCurrentParentWidget();
		}
		if (parent != null) {
			parent.model.getVariables(result, modelsAlreadySeen);
		}
		// Local variables are put after the ancestors' ones, so a child's value hides a parent's
		// of the same name.
		if (localVariables != null) {
			result.putAll(localVariables);
		}
	}

	public void setVariable(String name, Object value) {
		if (localVariables == null) {
			localVariables = new HashMap<>();
		}
		localVariables.put(name, value);
		xmlEditor.setVariable(name, value);
	}
	
	/**
	 * Calls setSlotContext(this) on owner XMLEditor with correct slots and contexts.
	 * Must always be followed by  a finally call to
	 * @see #restoreSlotContext(SlotContext)
	 *
	 */
	public SlotContext setSlotContext()  {
		return setSlotContext(this);
	}

	/**
	 * Calls setSlotContext(c) on owner XMLEditor with correct slots and contexts.
	 * Must always be followed by  a finally call to
	 * @see #restoreSlotContext(SlotContext)
	 *
	 */
	public SlotContext setSlotContext(Object c)  {
		// The form's reference XMLs serve both as default and current slot; requires an attached
		// widget.
		return xmlEditor.setSlotContext(c, refPathSourceXmls, refPathSourceXmls, widget.widgetXmlAsArray, widget.dialogPart.getParamSlot(), getVariables());
	}
	
	public void restoreSlotContext(SlotContext context) {
		xmlEditor.restoreSlotContext(context);
	}
	
	/** 
	 * Just internal calls setValue with a key.
	 * @param valObj the value to set to the key of the constructor (usually sourceKey)
	 *
	 */
	public final void setValueInternal(String sourceKey, Object valObj) {
		Check.isTrue(!(valObj instanceof Value), "setValue called with object of type Value");
		
		if (readonly || !hasSource() || !source.isWritable() || isDestroyed) {
			return;
		}
		
		Value currentValue = getSourceValue();
		// Nothing is written or fired when the value is unchanged, which also stops update loops
		// between widget and model.
		if (currentValue.isEqual(valObj)) {
			return;
		}
		
		Value newValue = new Value(valObj);
		// Unlike setSourceValue, the cached value is not reread here after writing; it is dropped so the next read fetches it.
		setDirty(true);
 		xmlEditor.startModelUpdate();
		source.setValue(sourceKey, newValue);
		myValue = null;
		setDirty(false);
		widget.contentHasChanged();

		// Order matters: readonly and visibility are recomputed from the new content before
		// rendering and before listeners are told about the change.
		widget.setReadonlyInternal(widget.checkIsWidgetReadonly(true));					// readonly can be changed based on content of field
		widget.setVisibleInternal(widget.checkIsWidgetVisible());
		widget.renderStateOfWidgetAndLabel();
		xmlEditor.fireContentChanged(widget, sourceKey);
		// Every startModelUpdate in these setters is paired with endModelUpdate; there is no
		// finally, so an exception from the source or widget leaves the update open.
		xmlEditor.endModelUpdate();
	}
	
	/**
	 * Call this method to set new content to the associated data source of this model.
	 * After this call getSourceValue will deliver the value.
	 * The call contentHasChanged will be made.
	 * The context of widget is activated.
	 * @newValue the new value to be set
	 *
	 */
	public final void setSourceValueWithCorrectContext(Object newValue) {
		SlotContext slotContext = setSlotContext();
		try {
			setSourceValue(newValue);
		} finally {
			restoreSlotContext(slotContext);
		}
	}

	/**
	 * Call this method to set new content to the associated data source of this model.
	 * After this call getSourceValue will deliver the value.
	 * The call contentHasChanged will be made.
	 * @newValue the new value to be set
	 *
	 */
	public final void setSourceValue(Object newValue) {
		Check.isTrue(!(newValue instanceof Value), "setValue called with object of type Value");

		if (readonly || !hasSource() || !source.isWritable() || isDestroyed) {
			return;
		}

		// Writing the multi-value placeholder text back would overwrite all source XMLs with it,
		// so it is ignored.
		if (newValue != null && newValue.equals(xmlEditor.MULTIVALUE_TEXT)) {
// TODO: avoid strong dependency to MULTIVALUE_TEXT			
			return;
		}
		
		Value currentValue = getSourceValue();
		if (currentValue.isEqual(newValue)) {
			return;
		}
		
		// The model is marked dirty while writing so that the CXml listeners of this model ignore
		// the events caused by its own write; it is cleared again before notifying the widget.
		setDirty(true);
 		xmlEditor.startModelUpdate();
		// The current Value object is updated in place and handed to the source, because the
		// source may adjust the value it stores; readAndValidate then rereads what was actually
		// written.
		myValue.setValue(newValue);	// setValue on source may set an other value, so instead to create a new one setValue is called here
		source.setValue(sourceKey, myValue);
		readAndValidate(myValue);
		setDirty(false);
		
		String newValueStr;
		newValueStr = (newValue == null) ? null : newValue.toString();
		// A non-null reread value whose text differs from the requested value means the source
		// stored something else; this is only logged, the stored value is kept.
		if (!myValue.isNull() && !TypeConversion.equals(myValue.toString(), newValueStr)) {
			logger.warning("internal error: actual value not equal to update value: updateValue=" + newValue + ", actualValue=" + myValue.toString());
		}
		widget.contentHasChanged();

		widget.setReadonlyInternal(widget.checkIsWidgetReadonly(true));					// readonly can be changed based on content of field
		widget.setVisibleInternal(widget.checkIsWidgetVisible());
		widget.renderStateOfWidgetAndLabel();
		xmlEditor.fireContentChanged(widget, sourceKey);
		xmlEditor.endModelUpdate();
	}

	/** Invokes handler to set values. 
	 */
	public final void setSourceValues(SourceHandler handler) {
		if (readonly || !hasSource() || !source.isWritable() || isDestroyed) {
			return;
		}

		setDirty(true);
 		xmlEditor.startModelUpdate();
 		// The handler writes the source XMLs directly, so no equality check against the current
 		// value is done.
 		handler.handle(sourceKey, getSourceXmls());
		// myValue may be null here if nothing has read the value yet since the last refresh, so it is created then.
		if (myValue == null)
			myValue = new Value();
		readAndValidate(myValue);
		setDirty(false);
	
		widget.contentHasChanged();

		widget.setReadonlyInternal(widget.checkIsWidgetReadonly(true));					// readonly can be changed based on content of field
		widget.setVisibleInternal(widget.checkIsWidgetVisible());
		widget.renderStateOfWidgetAndLabel();
		xmlEditor.fireContentChanged(widget, sourceKey);
		xmlEditor.endModelUpdate();
	}
	
	/**
	 *  Return the option provider of the current model (if it supports options, e.g. a list or choice).
	 *  This method also initializes the option provider, if not yet done.
	 *
	 */
	public OptionProvider getOptionProvider() {
		if (optionProvider == null) {
			optionProvider = new OptionProvider(this);
		}
		return optionProvider;
	}
	
	/**
	 * Wrapper for {@link FilterSet#applyFilters(AXml[])}
	 * @param xmlEditor
	 * @param parentXml the xe:widget or xe:filters
	 * @param filtersNodeName the xe:filters key or null if parentXml should be checked
	 * @param filterNodeName the xe:filter key to be applied
	 * @param needParentFiltersNode true when key must be found in xe:filters
	 * @param filterInputXml the inputXml or null if the default slot should be taken
	 * @return true if apply filter was successful (e.g. the predicate was satisfied)
	 */
	public static boolean applyFilters(XMLEditor xmlEditor, AXml parentXml, String filtersNodeName, String filterNodeName, boolean needParentFiltersNode, AXml[] filterInputXml) {
		// No matching filter means the check passes.
		FilterSet filterSet = WidgetModel.getFilterSet(xmlEditor, parentXml, filtersNodeName, filterNodeName, needParentFiltersNode);
		if (filterSet == null)
			return true;
		
		if (filterInputXml == null)
			filterInputXml = xmlEditor.getSlot("");
		
		return filterSet.applyFilters(filterInputXml);
	}

	/**
	 * Provides filterSet build from filter under the xe:filters, for whose filter with the given filterNodeName.
	 * @param xmlEditor
	 * @param parentXml the parent node (usually the xe:widget node)
	 * @param filtersNodeName name of the node (usually xe:filters)
	 * @param filterNodeName name of the filter (like xe:filter)
	 * @param needParentFiltersNode true if filtersNodeName must be existing
	 * @return the filter set or null if no filter is found
	 */
	public static FilterSet getFilterSet(XMLEditor xmlEditor, AXml parentXml, String filtersNodeName, String filterNodeName, boolean needParentFiltersNode) {
		AXml filtersNd = parentXml;
		if (filtersNodeName != null) {
			filtersNd = parentXml.find(filtersNodeName);
			if (filtersNd == null) {
				// Without a required xe:filters node, filters are searched directly under the
				// parent.
				if (needParentFiltersNode) {
					return null;
				}
				filtersNd = parentXml;
			}
		}

		AXml filterNd = filtersNd.find(filterNodeName);
		if (filterNd == null) {
			return null;
		}
		
		return FilterSet.createFilterSet(xmlEditor, filtersNd, filterNodeName);
	}

	@Override
	public String toString() {
		return "model[" + widget.getName() + "]";
	}
	
	private static abstract class AbstractSource implements Source {
		/** Additional source-source-key to be set by xe:listen-to @is-key-part
		 */
		String additionalSourceKey;
		
		/**
		 * Provides the source-nodes (the destination for the value change).
		 */
		AXml[] getSourceXml() {
			return null;
		}
		
		/**
		 * @return true if multiple sources provided
		 */
		public boolean isMultiSource() {
			return false;
		}
		
		/**
		 * @return true if the source is writable
		 */
		public boolean isWritable() {
			return false;
		}
		
		public void setValue(String sourceKey, Value value) {}

		public void setDefaultValues(String sourceKey, Object defaultValue) {
			Check.notNull(sourceKey, "Source.setDefaultValues called with sourceKey = null");
			if (defaultValue == null || !isWritable()) {
				return;
			}
			
			// Assumes getSourceXml returns non-null, which only the XML sources guarantee; other
			// sources return before, being unwritable.
			AXml[] sourceXmls = getSourceXml();
			for (int i = 0; i < sourceXmls.length; i++) {
				if (sourceXmls[i] == null) {
					continue;
				}
				
				Object currentValue = sourceXmls[i].get(sourceKey);
				if (currentValue == null) {
					sourceXmls[i].put(sourceKey, defaultValue);
				}
			}
		}
	}
	
	private static class NullSource extends AbstractSource {
		public static final NullSource INSTANCE = new NullSource();

		@Override
		public void getValue(String sourceKey, Value result) {
			result.setValue(null);
		}
	}
	
	private static class StaticValueSource extends AbstractSource {
		private Object value;
		
		StaticValueSource(Object value) {
			Check.notNull(value, "StaticValueSource created with value = null");
			this.value = value;
		}

		@Override
		public void getValue(String sourceKey, Value result) {
			result.setValue(value);
		}
	}

	static abstract class AbstractXMLSource extends AbstractSource {
		private final Object MULTIVALUE;
		
		public AbstractXMLSource(Object MULTIVALUE) {
			this.MULTIVALUE = MULTIVALUE;
		}

		@Override
		abstract AXml[] getSourceXml();
		
		/**
		 * @return true if multiple sources provided
		 */
		public boolean isMultiSource() {
			return getSourceXml().length > 1;
		}
		
		@Override
		public void getValue(String sourceKey, Value result) {
			// The first XML gives the value; any later XML that differs flips the result to the
			// multi-value marker, while the modified, new and deleted flags are or-ed across all
			// XMLs.
			AXml[] sourceXmls = getSourceXml();
			NodeValueResult nodeValueResult1 = new NodeValueResult();
			NodeValueResult nodeValueResult2 = (additionalSourceKey == null) ? null : new NodeValueResult();
			Object theValue = null;
			boolean isMultiValue = false;
			boolean isModified = false;
			boolean isNewObject = false;
			boolean isDeletedObject = false;

			Check.notNull(result, "getValue: result parameter is null");
			Check.notNull(sourceKey, "Source.getValue called with sourceKey = null");
					
			for (int i = 0; i < sourceXmls.length; i++) {
				getNodeValue(sourceKey.toString(), sourceXmls[i], nodeValueResult1);
				if (additionalSourceKey != null) {
					getNodeValue(additionalSourceKey, sourceXmls[i], nodeValueResult2);
				}
				if (i == 0) {
					theValue = nodeValueResult1.value;
				} else if (!isMultiValue) {
					if (!isEqual(theValue, nodeValueResult1.value)) {
						isMultiValue = true;
					}
				}
				// The additional key only counts as modified where the main key has a value.
				isModified = isModified 
						|| nodeValueResult1.isModifiedNode
						|| (additionalSourceKey != null && nodeValueResult2.isModifiedNode && nodeValueResult1.value != null);
				isNewObject = isNewObject || nodeValueResult1.isNewNode;
				isDeletedObject = isDeletedObject || nodeValueResult1.isDeletedNode;
			}
			if (isMultiValue) {
				result.setValue(MULTIVALUE);
				result.setNewState(true, isModified, isNewObject, isDeletedObject);
			} else {
				result.setValue(theValue);
				result.setNewState(false, isModified, isNewObject, isDeletedObject);
			}
		}
		
		private void getNodeValue(String sourceKey, AXml sourceXml, NodeValueResult result) {
			result.value = null;
			result.isModifiedNode = false;
			result.isNewNode = false;
			result.isDeletedNode = false;
			if (sourceXml == null)
				return;
			
			String relKey;
			AXml node;
			// "a.b@c" looks up element "a.b" and reads "@c" on it; "@c" reads the source root; a
			// key without '@' reads the element's own value.
			int idx = sourceKey.indexOf('@');
			if (idx > 0) {
				relKey = sourceKey.substring(idx);
				node = sourceXml.find(sourceKey.substring(0, idx));
			} else {
				if (idx == -1) {
					relKey = "";
					node = sourceXml.find(sourceKey);
				} else {
					relKey = sourceKey;
					node = sourceXml;
				}
			}
			if (node == null)
				return;
				
			DXml dxml = DXml.cast(node);
			if (dxml != null) {
				// On DXml nodes the value comes with its modified state; a null update value
				// leaves the value null but still reports new and deleted state.
				DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getData(relKey));
				if (updateValue != null) {
					result.value = updateValue.getValue();
					result.isModifiedNode = updateValue.isModified();
				}
				result.isNewNode = dxml.isNew();
				result.isDeletedNode = dxml.isDeleted();
			} else {
				result.value = node.getObject(relKey);
			}
		}
		
		@Override
		public void setValue(String sourceKey, Value value) {
			Check.notNull(sourceKey, "Source.setValue called with sourceKey = null");
			
			AXml[] sourceXmls = getSourceXml();
			// The same value is written to every non-null source XML, turning a multi-source edit
			// into one shared value.
			Object newVal = value.toObject();
			for (int i = 0; i < sourceXmls.length; i++) {
				if (sourceXmls[i] == null)
					continue;
				
				sourceXmls[i].put(sourceKey, newVal);
			}
		}

		/**
		 * @return true
		 */
		public boolean isWritable() {
			return true;
		}
	}

	private static final class NodeValueResult {
		Object value;
		boolean isModifiedNode;
		boolean isNewNode;
		boolean isDeletedNode;
	}

	static class WidgetSource extends AbstractXMLSource {
		private final XMLEditor xmlEditor;
		private final String slotName;
		
		public WidgetSource(Object MULTIVALUE, XMLEditor xmlEditor, String slotName) {
			super(MULTIVALUE);
			Check.notNull(xmlEditor, "WidgetSource created with xmlEditor=null");
			
			this.xmlEditor = xmlEditor;
			this.slotName = slotName;
		}

		@Override
		AXml[] getSourceXml() {
			AXml[] result = xmlEditor.getSlot(slotName);
			// A slot that does not exist acts as an empty source, so reads give null rather than
			// failing.
			if (result == null)
				result = new AXml[0];
			return result;
		}
	}
	
	static class XMLSource extends AbstractXMLSource {
		private final AXml[] sourceXmls;
		
		public XMLSource(Object MULTIVALUE, AXml[] sourceXmls) {
			super(MULTIVALUE);
			
			this.sourceXmls = sourceXmls;
		}

		@Override
		AXml[] getSourceXml() {
			return sourceXmls;
		}
	}
	
	/**
	 * The abstract classes represents an item that describes a change to be applied to the model data.
	 * Derived classes must construct from a change-item-element (like ChangeItem) and implement applyInternal.
	 *
	 */
	abstract static class AbstractChangeItem {
		protected XMLEditor xmlEditor;
		protected SourceKeyAndSlot srcSKS;
		protected SourceKeyAndSlot destSKS;
		protected XMLEditorExprEvaluator.ExprWrapper expression;
		protected Object condition;

		static AbstractChangeItem create(XMLEditor xmlEditor, AXml changeNd) {
			if ("xe:change".equals(changeNd.getNodeName())) {
				SourceKeyAndSlot srcSKS = WidgetModel.getSourceKeyAndSlot(changeNd, "source", "value", null, null);
				SourceKeyAndSlot destSKS = WidgetModel.getSourceKeyAndSlot(changeNd, "dest", null, null, null);
				String beanShellExpr = changeNd.get("xe:script");
				// A script item needs neither source nor dest; without a script both are required,
				// else the element is skipped with a warning.
				if (beanShellExpr == null) {
					if (srcSKS == null) {
						WidgetModel.logger.warning("missing \"source\" in change element: " + changeNd);
						return null;
					}
					if (destSKS == null) {
						WidgetModel.logger.warning("missing \"dest\" in change element: " + changeNd);
						return null;
					}
				}
				Object defaultValue = changeNd.getAttrObject("defaultvalue");
				boolean overwrite = changeNd.getAttrBoolean("overwrite", true);
				boolean allowSetNull = changeNd.getAttrBoolean("allow-set-null", true);
				Object condition = changeNd.getAttrObject("condition");
				return new ChangeItem(xmlEditor, srcSKS, destSKS, defaultValue, overwrite, allowSetNull, condition, beanShellExpr);
				
			} else if ("xe:delete".equals(changeNd.getNodeName())) {
				SourceKeyAndSlot destSKS = null;
				XMLEditorExprEvaluator.ExprWrapper expr = null;
				Object destValue = changeNd.getAttrObject("dest");
				if (destValue instanceof XMLEditorExprEvaluator.ExprWrapper) {
					expr = (XMLEditorExprEvaluator.ExprWrapper) destValue;
				} else {
					// An absent dest on xe:delete defaults to key "", which deletes the slot XMLs
					// themselves.
					destSKS = WidgetModel.getSourceKeyAndSlot(changeNd, "dest", null, "", null);
				}
				Object condition = changeNd.getAttrObject("condition");
				return new DeleteItem(xmlEditor, destSKS, expr, condition);
				
			} else {
				// Callers only pass xe:change and xe:delete nodes; any other name is a programming
				// error.
				throw new IllegalStateException("Unsupported change item: " + changeNd);
			}
		}
		
		void apply(WidgetModel model) {
			// The condition is evaluated with false as default, in the slot context set by the
			// caller.
			if (condition != null && !XMLEditor.evalCondition(condition, false)) {
				return;
			}
			
			applyInternal(model);
		}

		abstract void applyInternal(WidgetModel model);
		
		public String toString() {
			if (destSKS != null) {
				return "dest:" + destSKS;
			}
			if (srcSKS != null) {
				return "source:" + srcSKS;
			}
			return "change-item";
		}
	}
	
	private static final class ChangeItem extends AbstractChangeItem {
		private Object defaultValue;
		private boolean overwrite;
		private boolean allowSetNull;
		private String beanShellExpr;

		ChangeItem(XMLEditor xmlEditor, SourceKeyAndSlot srcSKS, SourceKeyAndSlot destSKS, Object defaultValue, boolean overwrite, boolean allowSetNull, Object condition, String beanShellExpr) {
			this.xmlEditor = xmlEditor;
			this.srcSKS = srcSKS;
			this.destSKS = destSKS;
			this.defaultValue = defaultValue;
			this.overwrite = overwrite;
			this.allowSetNull = allowSetNull;
			this.beanShellExpr = beanShellExpr;
			this.condition = condition;
		}
		
		@Override
		void applyInternal(WidgetModel model) {
			if (WidgetModel.logger.isLoggable(Level.FINER))
				WidgetModel.logger.finer("apply change item started: source=" + srcSKS + ", dest=" + destSKS);

			Object sourceValue = null;
			if (beanShellExpr == null) {
				// The source is read from all slot XMLs; disagreement gives the MULTIVALUE marker,
				// which is never written.
				sourceValue = getObject(xmlEditor, srcSKS, MULTIVALUE);
				if (sourceValue == null) {
					sourceValue = defaultValue;
				}
				
			} else {
				List<String> argNames = new LinkedList<>();
				List<Object> argValues = new LinkedList<>();
				if (srcSKS != null) {
					argNames.add("sourceXml");
					argValues.add(getSlotXmls(srcSKS));
					Object value = getObject(xmlEditor, srcSKS, MULTIVALUE);
					if (value == null) {
						value = defaultValue;
					}
					argNames.add("sourceValue");
					argValues.add(value);
				}
				if (destSKS != null) {
					argNames.add("destXml");
					argValues.add(getSlotXmls(destSKS));
				}
				sourceValue = xmlEditor.evalBeanshellExpr(beanShellExpr, argNames, argValues);
				// Script results other than the marker are stored as text.
				if (sourceValue != null && sourceValue != MULTIVALUE && !(sourceValue instanceof String)) {
					sourceValue = sourceValue.toString();
				}
				if (sourceValue == null) {
					sourceValue = defaultValue;
				}
			}
			// Null is written only when allow-set-null is on, which is the default.
			if (destSKS != null && destSKS.key != null && sourceValue != MULTIVALUE && (sourceValue != null || allowSetNull)) {
				if (WidgetModel.logger.isLoggable(Level.FINER))
					WidgetModel.logger.finer("apply change item finished: " + destSKS + " --> " + sourceValue);
				setObject(xmlEditor, destSKS, sourceValue, overwrite);
			} else {
				WidgetModel.logger.finer("apply change item finished");
			}
		}

		/**
		 * Shortcut to find Xmls in the slots of the XMLEditor
		 *
		 * @param keyAndSlot the key and slot (may be null)
		 * @return the slot XMLs, never null
		 * @see XMLEditor#getSlot(String)
		 */
		private AXml[] getSlotXmls(SourceKeyAndSlot keyAndSlot) {
			AXml[] sourceXmls = null;
			if (keyAndSlot != null && keyAndSlot.slot != null) {
				sourceXmls = xmlEditor.getSlot(keyAndSlot.slot);
			}
			if (sourceXmls == null) {
				sourceXmls = new AXml[0];
			}
			return sourceXmls;
		}
	}
	
	private static final class DeleteItem extends AbstractChangeItem {
		private XMLEditorExprEvaluator.ExprWrapper expression;

		DeleteItem(XMLEditor xmlEditor, SourceKeyAndSlot destSKS, XMLEditorExprEvaluator.ExprWrapper expression, Object condition) {
			this.xmlEditor = xmlEditor;
			this.destSKS = destSKS;
			this.expression = expression;
			this.condition = condition;
		}
		
		@Override
		void applyInternal(WidgetModel model) {
			if (WidgetModel.logger.isLoggable(Level.FINER))
				WidgetModel.logger.finer("apply delete item: dest=" + ((expression != null) ? expression.getFormula() : destSKS));

			Iterable<AXml> nodesToDelete = null;
			if (expression != null) {
				nodesToDelete = evaluateExpression(expression);
			} else if (destSKS != null && destSKS.value == null) {
				AXml[] sourceXmls = xmlEditor.getSlot(destSKS.slot);
				if (sourceXmls == null || sourceXmls.length == 0)
					return;

				// A key containing '@' deletes by nulling the attribute in every slot XML rather
				// than removing a node.
				if (destSKS.key != null && destSKS.key.indexOf('@') != -1) {
					// attribute key: remove the value by setting null
					for (AXml sourceXml: sourceXmls) {
						sourceXml.put(destSKS.key, null);
					}
					return;
				} else {
					nodesToDelete = findNodesByKey(destSKS, sourceXmls);
				}
			}
			if (nodesToDelete != null) {
				for (AXml node: nodesToDelete) {
					if (WidgetModel.logger.isLoggable(Level.INFO))
						WidgetModel.logger.info("DeleteItem: deleting node: " + node.cloneMutableFlat());
					DXml dxml = DXml.cast(node);
					if (dxml != null) {
						// DXml nodes are deleted through DXml.delete so the deletion is tracked;
						// plain nodes are removed directly.
						dxml.delete();
					} else {
						node.remove();
					}
				}
			}
		}
		
		private Iterable<AXml> findNodesByKey(SourceKeyAndSlot destSKS, AXml[] sourceXmls) {
			List<AXml> nodesToDelete = new ArrayList<>();
			for (AXml sourceXml: sourceXmls) {
				for (AXml node: findAll(sourceXml, destSKS.key)) {
					nodesToDelete.add(node);
				}
			}
			return nodesToDelete;
		}

		private static Iterable<AXml> findAll(AXml node, String key) {
			if (key == null) {
				return Collections.emptySet();
			}
			key = key.trim();
			if (key.isEmpty()) {
				return Collections.singleton(node);
			}
			// For an indexed key only the first match is found by path; '>' keys give just that
			// node, '[..]' keys continue with following siblings matched by the last path step,
			// e.g. "a.b[1]" finds the first hit then continues with "b[1]".
			if (key.endsWith("]") || key.endsWith(">")) {
				AXml firstNode = node.find(key);
				if (firstNode == null) {
					return Collections.emptySet();
				}
				if (key.endsWith(">")) {
					return Collections.singleton(firstNode);
				}
				// find index bracket
				int i1 = key.lastIndexOf('[');
				if (i1 >= 0) {
					// find last path separator before index bracket (if any)
					i1 = key.lastIndexOf('.', i1);
					if (i1 >= 0) {
						key = key.substring(i1 + 1, key.length());
					}
				}
				List<AXml> result = new ArrayList<>();
				for (AXml nd = firstNode; nd != null; nd = nd.findNext(key)) {
					result.add(nd);
				}
				return result;
				
			} else {
				return node.findAll(key);
			}
		}

		private Iterable<AXml> evaluateExpression(final XMLEditorExprEvaluator.ExprWrapper expression) {
			List<AXml> nodesToDelete = new ArrayList<>();
			for (AXml node: evaluateExpressionInternal(expression)) {
				nodesToDelete.add(node);
			}
			return nodesToDelete;
		}

		private Iterable<AXml> evaluateExpressionInternal(final XMLEditorExprEvaluator.ExprWrapper expression) {
			Object result = expression.eval();
			// Null or empty text from an expression deletes nothing.
			if (result == null || (result instanceof String && "".equals(result))) {
				return Collections.emptySet();
			}

			if (result instanceof Node) {
				AXml axml;
				if (result instanceof AXml) {
					axml = (AXml) result;
				}
				else {
					Node node = ((Node) result).getNodeImpl();
					// Nodes not backed by AXml are deleted as deep copies, so the deletion does
					// not touch the original.
					axml = (node instanceof AXml) ? (AXml) node : node.cloneMutableDeep();
				}
				return Collections.singleton(axml);
			}

			if (result instanceof Object[]) {
				// e.g. expression returns document.getChildren()
				result = Arrays.asList((Object[]) result);

			}
			if (!(result instanceof Iterable)) {
				XMLEditor.logger.warning("Expression evaluates to wrong result type. Result must be of type Iterable<AXml> or AXml[], but is of type " + result.getClass().getName() + "(" + result + ")" + "\n" + expression.getFormula());
				return Collections.emptySet();
			}

			@SuppressWarnings("unchecked")
			Iterable<Object> iter = (Iterable<Object>) result;
			
			FilteringIterable<Object> iter2 = IterableFj.filter(iter, new FunctionalJava.F<Object, Boolean>() {
				int count = 0;
				@Override
				public Boolean f(Object element) {
					if (element == null) {
						// skip null elements
						return false;
					}
					if (!(element instanceof Node)) {
						// Non-Node elements are skipped and warned about once per iteration, not
						// once per element.
						if (++count == 1) {
							XMLEditor.logger.warning("Expression evaluates to wrong result type. Elements must be of type Node, but element of type " + element.getClass().getName() + " found: " + element + "\n" + expression.getFormula());
						}
						return false;
					}
					return true;
				}
			});
			
			return IterableFj.map(iter2, new FunctionalJava.F<Object, AXml>() {
				@Override
				public AXml f(Object element) {
					Node node = ((Node) element).getNodeImpl();
					if (node instanceof AXml) {
						return (AXml) node;
					}
					return node.cloneMutableDeep();
				}
			});
		}
	}
	
	/** Parses existing change items in parent node and returns them. 
	 */
	static ArrayList<AbstractChangeItem> collectChangeItems(XMLEditor xmlEditor, AXml parentNd) {
		if (xmlEditor.isHeadless())
			return null;
		
		// Returns null, not an empty list, when nothing is found; callers test for null.
		if (parentNd.find("xe:change") == null && parentNd.find("xe:delete") == null)
			return null;
		
		ArrayList<AbstractChangeItem> result = new ArrayList<>();
		for (AXml node: parentNd.findAll()) {
			if (!("xe:change".equals(node.getNodeName())) && !("xe:delete".equals(node.getNodeName())))
				continue;
			AbstractChangeItem changeItem = AbstractChangeItem.create(xmlEditor, node);
			if (changeItem != null) {
				result.add(changeItem);
			}
		}
		if (result.isEmpty())
			result = null;
		return result;
	}
	
	/** Parses existing change items in parent node and returns them. 
	 */
	public static ArrayList<AbstractChangeItem> collectChangeItemsRecursive(XMLEditor xmlEditor, AXml parentNd) {
		if (xmlEditor.isHeadless())
			return null;
		
		// The recursive form also runs when only nested xe:listen-to elements exist.
		if (parentNd.find("xe:change") == null && parentNd.find("xe:delete") == null && parentNd.find("xe:listen-to") == null)
			return null;
		
		ArrayList<AbstractChangeItem> result = new ArrayList<>();
		collectChangeItemsRecursive(xmlEditor, parentNd, result);
		if (result.isEmpty())
			result = null;
		return result;
	}

	private static void collectChangeItemsRecursive(XMLEditor xmlEditor, AXml parentNd, List<AbstractChangeItem> result) {
		for (AXml node: parentNd.findAll()) {
			if (!("xe:change".equals(node.getNodeName())) && !("xe:delete".equals(node.getNodeName())))
				continue;
			AbstractChangeItem changeItem = AbstractChangeItem.create(xmlEditor, node);
			if (changeItem != null) {
				result.add(changeItem);
			}
		}
		AXml listenToNd = parentNd.find("xe:listen-to");
		while (listenToNd != null) {
			collectChangeItemsRecursive(xmlEditor, listenToNd, result);
			// Unlike handleListenTo, findNext has no name here, so siblings of any name after the
			// first listen-to are also scanned.
			listenToNd = listenToNd.findNext();
		}
	}
	
}
