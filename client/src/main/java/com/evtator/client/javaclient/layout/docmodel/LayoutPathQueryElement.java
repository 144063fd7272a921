/*
 * Wraps one XML element and tracks whether it is to be inserted, deleted or updated. It does this
 * for two kinds of backing node. For a DXml node, the change state and reference id are delegated
 * to the DXml object. For any other node they are stored as attributes: the pq-cmd and refid
 * attributes, plus pending values under the new-val and new-fct prefixes.
 * updatePathQueryElementFromXml reads seqID, refID and cmdState from whichever node is attached.
 * The attribute getters and setters then read the pending value ahead of the committed one, or
 * write a pending value when transactional. applyChanges folds the pending values back into the
 * committed attributes and resets the state to none.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutPathQueryElement
{
	// logging instance
	protected Logger logger = Logger.getLogger(getClass().getName());
	
	
	// DO NOT CHANGE !!!
	public static final String CMD_VALUE_NONE = "none";
	/**
	 * The pq-cmd attribute values that updatePathQueryElementFromXml maps to the CMD_STATE
	 * constants; any other value, like a missing one, maps to CMD_STATE_NONE.
	 */
	public static final String CMD_VALUE_DELETE = "del";
	public static final String CMD_VALUE_INSERT = "ins";
	public static final String CMD_VALUE_UPDATE_CHECK = "upd-check";

	/**
	 * Marker stored under new-fct to mean "attribute removed"; getAttributeObject turns it into
	 * null, so the caller's default is returned.
	 */
	public static final String FUNCTION_VALUE_NULL = "$NULL";
	public static final String FUNCTION_VALUE_AUTO = "$AUTOVAL";
	
	public static final String NS_EVTATOR = "evtator";
	public static final String NS_CORPUS = "corpus";
    /**
     * Prefixes for pending changes on plain XML; e.g. a pending width of 12 is stored as
     * new-val:width="12" beside the committed width.
     */
    public static final String NS_NEW_VALUE = "new-val";
    public static final String NS_NEW_FUNCTION = "new-fct";
    public static final String[] NS_SEARCH = {NS_NEW_VALUE, NS_NEW_FUNCTION, null};
	
	public static final String ATTRIBUTE_CMD = NS_CORPUS + ":pq-cmd"; //$NON-NLS-1$
	public static final String ATTRIBUTE_REFID = NS_CORPUS + ":refid"; //$NON-NLS-1$
	public static final String ATTRIBUTE_SEQID = "sid"; // NOI18N
	public static final String ATTRIBUTE_RECURSIVE = "recursive";
	
	
	/**
	 * Internal change state held in cmdState; at most one applies at a time, and NONE means no
	 * pending command.
	 */
	private static final int CMD_STATE_NONE = 0;
	private static final int CMD_STATE_INSERT = 1;
	private static final int CMD_STATE_UPDATE = 2;
	private static final int CMD_STATE_REMOVE = 3;

	/**
	 * Shared by all instances; nextRefID pre-increments it under the class lock, so the first id
	 * handed out is 1.
	 */
	private static int refIDCounter;

	private int cmdState;
	private boolean isTransactional = false;
	
	/**
	 * Both ids use -1 for "absent", matching the defaults passed to getAttrInt and getRefId.
	 */
	protected int seqID;
	protected int refID;
	protected AXml xml;
	/**
	 * Public and unrelated to the change state; callers set and read it through setFound and
	 * isFound.
	 */
	public boolean found;
	
	/**
	 * Creates new instance of new PathQueryElement with "dummy" xml
	 */
	public LayoutPathQueryElement()
	{
		this(AXml.createElement("dummy")); // Have to give it a name
	}

	protected LayoutPathQueryElement (final String elementName)
	{
		this(AXml.createElement(elementName));
	}

	protected LayoutPathQueryElement (final AXml xml)
	{		
		this(xml, false);
	}

	/**
	 * Central constructor; the others all end here. It fills only the base fields from the XML,
	 * while updateMeFromXml additionally calls the subclass hook updateFromXml.
	 */
	protected LayoutPathQueryElement (final AXml xml, boolean allowDXml)
	{	
		super();
		if (xml == null) {
			throw new NullPointerException("Attempt to create PathQueryElement without XML");
		}
		
		// A DXml node is rejected unless the caller opts in, because Check.isFalse fails when
		// isDXml is true.
		if (!allowDXml) {
			Check.isFalse(isDXml(xml), "DXml not allowed here: {0}", xml); //$NON-NLS-1$
		}
		
		refID = -1;
		seqID = -1;
		updatePathQueryElementFromXml(xml);
	}

	protected LayoutPathQueryElement (final LayoutPathQueryElement template)
	{	
		// Builds from a deep mutable clone of the template's XML rather than from the template's
		// own node.
		this(template.xml().cloneMutableDeep());
	}

	
	public boolean isFound()
	{
		return found;
	}
	
	public void setFound(boolean found)
	{
		this.found = found;
	}
	
	public boolean isTransactional()
	{
		return isTransactional;
	}

	public void setTransactional(boolean transactional)
	{
		isTransactional = transactional;
	}
	

	
	public final String getElementName()
	{
		return xml.getNodeName();
	}
	

	protected static final boolean isDXml(AXml xml)
	{
		// Decides between the two storage modes: every branch on isDXml in this class picks DXml
		// delegation or plain attribute handling from this test.
		return xml.getDataInterface() instanceof DXml;
	}
	
	/**
	 * Public re-binding: swaps in a new non-DXml node, re-derives seqID, refID and cmdState from
	 * it, then lets the subclass refresh its own fields.
	 */
	public void updateMeFromXml (final AXml xml)
	{
		Check.isFalse(isDXml(xml), "DXml not allowed here: {0}", xml); //$NON-NLS-1$
		updatePathQueryElementFromXml(xml);
		updateFromXml();
	}
		
	/**
	 * Updates the class-specific fields from the XML object
	 */
	protected abstract void updateFromXml();
	
	/**
	 * Re-derives all base state from the node; refID and cmdState come from DXml flags or from the
	 * refid and pq-cmd attributes depending on node type.
	 */
	protected final void updatePathQueryElementFromXml(final AXml newXml)
	{
		if (newXml == null)
		{
			throw new NullPointerException("no XML given for PathQueryElement: " + this);
		}
		
		xml = newXml;
		
		seqID = xml.getAttrInt(ATTRIBUTE_SEQID, -1);

		if (isDXml(xml)) {
			DXml dxml = DXml.cast(xml);
			this.refID = dxml.getRefId(-1);
			// Checked in this order, so a DXml node flagged as both deleted and new counts as a
			// removal.
			if (dxml.isDeleted()) {
				cmdState = CMD_STATE_REMOVE;
			} else if (dxml.isNew()) {
				cmdState = CMD_STATE_INSERT;
			} else if (dxml.isModified()) {
				cmdState = CMD_STATE_UPDATE;
			} else {
				cmdState = CMD_STATE_NONE;
			}
		} else {
			this.refID = xml.getAttrInt(ATTRIBUTE_REFID, -1);
	
			String cmd = xml.getAttr(ATTRIBUTE_CMD);
	
			if (cmd == null) {
				cmdState = CMD_STATE_NONE;
			} else if (cmd.equals(CMD_VALUE_DELETE)) {
				cmdState = CMD_STATE_REMOVE;
			} else if (cmd.equals(CMD_VALUE_INSERT)) {
				cmdState = CMD_STATE_INSERT;
			} else if (cmd.equals(CMD_VALUE_UPDATE_CHECK)) {
				cmdState = CMD_STATE_UPDATE;
			} else {
				cmdState = CMD_STATE_NONE;
			}
		}
	}

	public final AXml xml()
	{
		return xml;
	}

	/**
	 * Replaces only the node reference; unlike updatePathQueryElementFromXml it leaves seqID,
	 * refID and cmdState unchanged.
	 */
	protected final void setXml(final AXml xml)
	{
		if (xml == null)
		{
			throw new NullPointerException("no XML given for PathQueryElement: " + this);
		}
		this.xml = xml;
	}

	public final void logXml(final Level level, final String message)
	{
		if (logger.isLoggable(level))
		{
			// The XML is passed as the single log parameter, so a formatter can substitute it into
			// the message.
			logger.log(level, message, xml());
		}
	}

	public final AXml getClonedFlatXml()
	{
		return xml.cloneMutableFlat();
	}

	public final AXml getClonedDepthXml()
	{
		return xml.cloneMutableDeep();
	}

	/**
	 * Commits pending changes: DXml delegates to its own applyChanges, while plain XML rewrites
	 * prefixed attributes into their base names.
	 */
	protected void applyChanges()
	{
		if (!isNewDeletedOrModified()) {
			return; // no changes
		} else if (isDXml(xml)) {
			DXml dxml = DXml.cast(xml);
			dxml.applyChanges();
			return;
		}
		
		// Names are collected first and only changed in the second loop, so attributes are not
		// added or removed while getAttributes is being iterated.
		List<String> changedAttrs = new ArrayList<String>();
		
		for(Node attr : xml.getAttributes()) {
			String attrName = attr.getNodeName();
			if (attrName.startsWith(NS_NEW_FUNCTION) || attrName.startsWith(NS_NEW_VALUE)) {
				changedAttrs.add(attrName);
			}
		}
		
		for (String attrName : changedAttrs) {
			int prefixLength;
			if (attrName.startsWith(NS_NEW_VALUE)) {
				// The +1 skips the colon, e.g. "new-val:width" with prefix length 7+1=8 leaves
				// "width".
				prefixLength = NS_NEW_VALUE.length() + 1;
			} else {
				prefixLength = NS_NEW_FUNCTION.length() + 1;
			}
			String orgAttrName = attrName.substring(prefixLength);
			
			Object newValue = xml.getDataAttr(attrName);
			if (attrName.startsWith(NS_NEW_FUNCTION)) {
				// A pending function is not evaluated here: the committed attribute is cleared to
				// null, and the new-fct entry itself is removed on the next line.
				newValue = null;
			}
			
			xml.setAttr(orgAttrName, newValue);
			xml.setAttr(attrName, null);
		}
		xml.setAttr(ATTRIBUTE_CMD, null);
		cmdState = CMD_STATE_NONE;
	}
	
	/**
	 * Deletion overrides any earlier state, including INSERT and UPDATE; on plain XML the
	 * attribute is written only if the state is not already REMOVE.
	 */
	private void setRemoveCmd()
	{
		if (isDXml(xml)) {
			DXml.cast(xml).setDeleted(true);
		} else if (cmdState != CMD_STATE_REMOVE) {
			xml.setAttr(ATTRIBUTE_CMD, CMD_VALUE_DELETE);
		}
		
		cmdState = CMD_STATE_REMOVE;
	}
	
	/**
	 * Raises the state to UPDATE only from NONE, so a pending insert or delete is kept; on plain
	 * XML the upd-check attribute is likewise written only from NONE.
	 */
	public final void setUpdateCmd()
	{
		if (isDXml(xml)) {
			DXml.cast(xml).setModified(true);
		} else if (cmdState == CMD_STATE_NONE) {
			xml.setAttr(ATTRIBUTE_CMD,CMD_VALUE_UPDATE_CHECK);
		}
		
		if (cmdState == CMD_STATE_NONE) {
			cmdState = CMD_STATE_UPDATE;
		}
	}

	/**
	 * With force the state becomes INSERT whatever it was. Without force, only NONE or INSERT are
	 * accepted, and UPDATE or REMOVE raise IllegalStateException.
	 */
	private void setInsertCmd(boolean force)
	{
		if (isDXml(xml)) {
			DXml.cast(xml).setNew(true);
		} else if (force || cmdState == CMD_STATE_NONE) {
			xml.setAttr(ATTRIBUTE_CMD, CMD_VALUE_INSERT);
		}
		
		if (force) {
			cmdState = CMD_STATE_INSERT;
		} else { 
			switch (cmdState) {
				case CMD_STATE_NONE:
					cmdState = CMD_STATE_INSERT;
					break;
				case CMD_STATE_INSERT:
					break;
				default:
					throw new IllegalStateException(
							"Unknown current command state " + cmdState);
			}
		}
	}
	
	public final int getRefID() {
		return refID;
	}

	
	/**
	 * Passing -1 removes the id from both the field and the node instead of storing -1.
	 */
	public final void setRefID(int refID)
	{
		if (refID != -1)
		{
			this.refID = refID;
			if (isDXml(xml)) {
				DXml.cast(xml).setRefId(refID);
			} else {
				xml.setAttr(ATTRIBUTE_REFID, refID);
			}
		}
		else
		{
			removeRefID();
		}
	}

	/**
	 * Static twin of the instance setter for a bare node; it does not touch any element's refID
	 * field.
	 */
	public static void setRefID(final AXml node, int refID)
	{
		if (refID != -1)
		{
			if (isDXml(node)) {
				DXml.cast(node).setRefId(refID);
			} else {
				node.setAttr(ATTRIBUTE_REFID, refID);
			}
		}
		else
		{
			removeRefID(node);
		}
	}

	public static int getRefID(AXml node)
	{ 
		if (isDXml(node)) {
			return DXml.cast(node).getRefId(-1);
		}
		return node.getAttrInt(ATTRIBUTE_REFID, -1);
	}

	public static void removeRefID(AXml node)
	{ 
		if (isDXml(node)) {
			DXml.cast(node).setRefId(null);
		} else {
            node.setAttr(ATTRIBUTE_REFID, (Object) null);
		}
	}
	
	
	public final int getSeqID()
	{
		return seqID;
	}

	public static void removeCmdAttr(final AXml xml)
	{
		xml.setAttr(ATTRIBUTE_CMD, (Object) null);
	}


	public final boolean isNew()
	{
		return cmdState == CMD_STATE_INSERT;
	}
	
	/**
	 * Clearing only removes pq-cmd when it currently says ins, so an existing del or upd-check
	 * marker survives setNew(xml, false).
	 */
	public static void setNew(final AXml xml, boolean isNew) {
		if (isDXml(xml)) {
			DXml.cast(xml).setNew(isNew);
		} else if (isNew) {
			xml.setAttr(ATTRIBUTE_CMD, CMD_VALUE_INSERT);
		} else {
			String cmd = xml.getAttr(ATTRIBUTE_CMD);
			if (CMD_VALUE_INSERT.equals(cmd)) {
				xml.setAttr(ATTRIBUTE_CMD, (Object) null);
			}
		}
	}

	public final boolean isDeleted()
	{
		return cmdState == CMD_STATE_REMOVE;
	}
	
	public static boolean isDeleted(final AXml xml) {
		if (isDXml(xml)) {
			return DXml.cast(xml).isDeleted();
		}
		String cmd = xml.getAttr(ATTRIBUTE_CMD);
		return cmd != null && cmd.equals(CMD_VALUE_DELETE);
	}
	
	/**
	 * Same pattern as setNew: setting overwrites any command, and clearing only removes a matching
	 * del marker.
	 */
	public static void setDeleted(final AXml xml, boolean isDeleted) {
		if (isDXml(xml)) {
			DXml.cast(xml).setDeleted(isDeleted);
		} else if (isDeleted) {
			xml.setAttr(ATTRIBUTE_CMD, CMD_VALUE_DELETE);
		} else {
			String cmd = xml.getAttr(ATTRIBUTE_CMD);
			if (CMD_VALUE_DELETE.equals(cmd)) {
				xml.setAttr(ATTRIBUTE_CMD, (Object) null);
			}
		}
	}

	public final boolean isModified()
	{
		return cmdState == CMD_STATE_UPDATE;
	}

	public static void setModified(final AXml xml, boolean isModified) {
		if (isDXml(xml)) {
			DXml.cast(xml).setModified(isModified);
		} else if (isModified) {
			// no upd when ins or del
			String cmd = xml.getAttr(ATTRIBUTE_CMD);
			// An existing ins or del marker wins over an update request, so upd-check is written
			// only over an empty or different command.
			if (!(CMD_VALUE_INSERT.equals(cmd) || CMD_VALUE_DELETE.equals(cmd))) {
				xml.setAttr(ATTRIBUTE_CMD, CMD_VALUE_UPDATE_CHECK);
			}
		} else {
			String cmd = xml.getAttr(ATTRIBUTE_CMD);
			if (CMD_VALUE_UPDATE_CHECK.equals(cmd)) {
				xml.setAttr(ATTRIBUTE_CMD, (Object) null);
			}
		}
	}

	
	
	/**
	 * Both instance getters delegate to the static lookup with this element's logger; a null xml
	 * is reported as a disposed element.
	 */
	public final Object getAttributeObject(String qName) {
		if (xml == null) {
			throw new IllegalStateException("Attempt to access disposed element: " + this);
		}
		return getAttributeObject(xml, qName, null, logger);
	}

	public final Object getAttributeObject(String qName, final Object defaultValue) {
		if (xml == null) {
			throw new IllegalStateException("Attempt to access disposed element: " + this);
		}
		return getAttributeObject(xml, qName, defaultValue, logger);
	}
	
	/**
	 * Returns the effective value: for plain XML it looks in new-fct first, then new-val, then the
	 * base attribute. Example: width="10" with new-val:width="12" yields "12". If new-fct:width is
	 * "$NULL" the result is null, so defaultValue is returned.
	 */
	public static Object getAttributeObject(AXml xml, String qName, final  Object defaultValue, Logger logger) {
		Object value = null;
		
		// DXml nodes are read directly; the pending-prefix lookup applies only to plain XML.
		if (isDXml(xml)) {
			value = xml.getAttrObject(qName);
			return value != null ? value : defaultValue;
		}

		value = xml.getDataAttr(NS_NEW_FUNCTION + ":" + qName);
		if (value == null) {
			value = xml.getDataAttr(NS_NEW_VALUE + ":" + qName);
			if (value == null) {
				value = xml.getDataAttr(qName);
			}
		} else if (value.equals(FUNCTION_VALUE_NULL) ) {
			value = null;
		}
		// A DXml.UpdateValue may only appear in DXml nodes; finding one here is logged as SEVERE
		// when a logger is given and then thrown.
		if (value instanceof DXml.UpdateValue) {
			RuntimeException e = new IllegalStateException("getAttributeObject(" + xml.getNodeName() + "@" + qName + "): UpdateValue detected in plain CXml");
			if (logger != null) {
				logger.log(Level.SEVERE, "getAttributeObject(" + xml.getNodeName() + "@" + qName + ")", e);
			}
			throw e;
		}
		return value != null ? value : defaultValue;
	}

	/*
	 * Get attribute value with no "new-val" but leading namespace
	 */
	public final String getAttributeNoNewVal(final String attributeName, final String defaultValue)
	{
		// Reads only the committed attribute and ignores any pending new-val or new-fct entry.
		Object result = xml.getDataAttr(attributeName);
		return result != null ? result.toString() : defaultValue;
	}

	public final Object getAttributeObjectNoNewVal(final String attributeName, final Object defaultValue)
	{
		Object result = xml.getDataAttr(attributeName);
		return result != null ? result : defaultValue;
	}

	public final String getAttribute(final String attributeName, final String defaultValue)
	{
		Object result = getAttributeObject(attributeName, null);
		return result != null ? result.toString() : defaultValue;
	}

	public final int getAttributeInt(final String attributeName, final int defaultValue)
	{
		// Goes through the effective lookup, so a pending value is converted; a missing value
		// yields defaultValue through TypeConversion.
		return TypeConversion.toInteger(getAttributeObject(attributeName, null), defaultValue);
	}

	public final float getAttributeFloat(final String attributeName)
	{
		return TypeConversion.toFloat(getAttributeObject(attributeName, null), 0f);
	}

	public final float getAttributeFloat(final String attributeName, final float defaultValue)
	{
		return TypeConversion.toFloat(getAttributeObject(attributeName, null), defaultValue);
	}

	public final double getAttributeDouble(final String attributeName)
	{
		return TypeConversion.toDouble(getAttributeObject(attributeName, null), 0d);
	}

	public final double getAttributeDouble(final String attributeName, final double defaultValue)
	{
		return TypeConversion.toDouble(getAttributeObject(attributeName, null), defaultValue);
	}

	public final boolean getAttributeBoolean(final String attributeName, final boolean defaultValue)
	{
		return TypeConversion.toBoolean(getAttributeObject(attributeName, null), defaultValue);
	}

	public final Date getAttributeDate(final String attributeName)
	{
		return TypeConversion.toDate(getAttributeObject(attributeName, null));
	}

	public void setAttribute(final String attributeName, final String attributeValue)
	{
		setAttributeObject(attributeName, attributeValue);
	}

	/**
	 * Passing null delegates to removeAttribute. DXml sets the value and marks modified.
	 * Non-transactional plain XML writes the base attribute directly. A transactional INSERT
	 * clears pending entries and writes the base attribute. Otherwise the value is staged under
	 * new-val and the element switches to UPDATE.
	 */
	public final void setAttributeObject(final String attributeName, final Object attributeValue)
	{
		if (attributeValue == null)
		{
			removeAttribute(attributeName);
		}
		else
		{
			if (isDXml(xml)) {
				xml.setAttr(attributeName, attributeValue);
				setUpdateCmd();
				return;
			}
			
			if (!isTransactional) 
			{
				xml.setDataAttr(attributeName, attributeValue);	
			}
			else if (cmdState == CMD_STATE_INSERT) 
			{
				xml.setDataAttr(NS_NEW_VALUE + ":" + attributeName, null);
				xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, null);
				xml.setDataAttr(attributeName, attributeValue);
			}
			else
			{
				Object oldValue = getAttributeObject(attributeName);
				// Compared against the effective value, so repeating the current value does not
				// mark the element as modified.
				if (isEqual(oldValue, attributeValue)) {
					return;
				}

				setUpdateCmd(); // switch into UPD mode!
				xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, null);
				xml.setDataAttr(NS_NEW_VALUE + ":" + attributeName, attributeValue);
			}
		}
	}

	/**
	 * Equal by identity or equals; objects of different classes also count as equal when their
	 * toString matches. Example: "10" and Integer 10 are equal, while two unequal Strings are not.
	 */
	private static boolean isEqual(Object o1, Object o2) {
		if (o1 == o2) return true;
		if (o1 == null || o2 == null) return false;
		if (o1.equals(o2)) return true; // single-object equals
		if (o1.getClass() != o2.getClass()) {
			// If both objects are of different type, compare textual representations
			return o1.toString().equals(o2.toString());
		}
		return false;
	}
	
	/**
	 * Writes the base attribute directly; no pending entry and no change of cmdState.
	 */
	public final void setAttributeNoNewVal(final String attributeName, final String attributeValue)
	{
		xml.setDataAttr(attributeName, attributeValue);
	}
	
	public final void setAttributeNoNewVal(final String attributeName, final int attributeValue)
	{
		xml.setDataAttr(attributeName, attributeValue);
	}
	
	public final void setAttributeNoNewVal(final String attributeName, final boolean attributeValue)
	{
		xml.setDataAttr(attributeName, attributeValue);
	}
	
	public final void setAttributeObjectNoNewVal(final String attributeName, final Object attributeValue)
	{
		xml.setDataAttr(attributeName, attributeValue);
	}

	public final void setAttribute(final String attributeName, final int intValue)
	{
		setAttributeObject(attributeName, intValue);
	}

	public final void setAttribute(final String attributeName, final boolean booleanValue)
	{
		setAttributeObject(attributeName, booleanValue);
	}

	public final void setAttribute(final String attributeName, final float floatValue)
	{
		setAttributeObject(attributeName, floatValue);
	}

	public final void setAttribute(final String attributeName, final double doubleValue)
	{
		setAttributeObject(attributeName, doubleValue);
	}
	
	/**
	 * Stages a function under new-fct and clears any new-val. In transactional INSERT state the
	 * base attribute is cleared; in any other transactional state the element switches to UPDATE.
	 * Non-transactional plain XML still stages the function.
	 */
	public final void setAttributeFunction(final String attributeName, final String value)
	{
		if (isDXml(xml)) {
			DXml.cast(xml).setAttributeFunct(attributeName, value);
			setUpdateCmd();
			return;
		}

		if (isTransactional) 
		{		
			if (CMD_STATE_INSERT == cmdState)
			{
				xml.setDataAttr(attributeName, null);
			}
			else
			{
				setUpdateCmd();
			}	
		}

		xml.setDataAttr(NS_NEW_VALUE + ":" + attributeName, null);
		xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, value);
	}
	
	public final void setRefID()
	{
		setRefID(nextRefID());
	}

	/**
	 * Synchronized because refIDCounter is shared by all instances across threads.
	 */
	public static synchronized int nextRefID()
	{
		return ++refIDCounter;
	}

	public final void removeRefID()
	{
		refID = -1;
		if (isDXml(xml)) {
			DXml.cast(xml).setRefId(null);
		} else {
			xml.setAttr(ATTRIBUTE_REFID, (Object) null);
		}
	}


	public final void removeRefIDs()
	{
		refID = -1;
		removeRefIDs(xml);
	}
	
	/**
	 * Clears the id on the node and on its direct child elements only; grandchildren keep their
	 * ids.
	 */
	public static void removeRefIDs(AXml xml)
	{
		removeRefID(xml);
		for (AXml element = xml.getFirstChildElement(); element != null; element = element.getNextSiblingElement()) {
			removeRefID(element);
		}
	}

	
	/**
	 * Plain XML in transactional non-INSERT state only stages the removal. A committed value gets
	 * new-fct set to "$NULL", which hides it from getAttributeObject. Without a committed value,
	 * any pending function is dropped and the state stays unchanged.
	 */
	public final void removeAttribute(final String attributeName)
	{
		if (isDXml(xml)) {
			xml.setAttr(attributeName, (Object) null);
			setUpdateCmd();
			return;
		}

		if (!isTransactional)
		{
			xml.setDataAttr(attributeName, null);
		}
		else if (CMD_STATE_INSERT == cmdState) // INS
		{
			xml.setDataAttr(NS_NEW_VALUE + ":" + attributeName, null);
			xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, null);
			xml.setDataAttr(attributeName, null);
		}
		else
		{
			xml.setDataAttr(NS_NEW_VALUE + ":" + attributeName, null);

			// Reads the committed base attribute only; the pending new-val was already cleared on
			// the line above.
			if (xml.getAttrObject(attributeName) != null)
			{

				setUpdateCmd();
				xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, FUNCTION_VALUE_NULL);
			}
			else
			{
				xml.setDataAttr(NS_NEW_FUNCTION + ":" + attributeName, null);
			}
		}
	}


	public boolean match(final AXml xml)
	{
		return false;
	}

	/**
	 * completes the pathquery element to be persisted if needed
	 */
	public void completeXml()
	{
		// DO NOTHING!
	}

	public static void addNamespaceDecl(final AXml xml)
	{
		if (xml == null)
		{
			return;
		}
		// All three prefixes are bound to the same namespace URI; a null node is ignored.
		xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", NS_CORPUS);
		xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", NS_NEW_VALUE);
		xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", NS_NEW_FUNCTION);
	}

	public final void addNamespaceDecl() {
		addNamespaceDecl(xml);
	}
	
	public final void appendChild(LayoutPathQueryElement child)
	{
		xml.appendChild(child.xml());
	}

	
	/**
	 * A new element never reports modified attributes. DXml checks the attribute's UpdateValue.
	 * Plain XML reports true when a new-val or new-fct entry exists.
	 */
	public final boolean isModifiedAttr(String qName) {
		if (isNew()) return false;
		if (isDXml(xml)) {
			DXml.UpdateValue upVal = DXml.UpdateValue.as(xml.getDataAttr(qName));
			return upVal != null && upVal.isModified();
		}
		return xml.getDataAttr("new-val:" + qName) != null || xml.getDataAttr("new-fct:" + qName) != null;
	}
	
	public final boolean hasParent()
	{
		return xml.getParentNode() != null;
	}

	public final void delete()
	{
		remove();
	}

	/**
	 * Idempotent: an element already marked deleted is left as is.
	 */
	public final void remove() {
		if (isDeleted()) {
			return;
		}
		
		boolean isNew = isNew();
		setRemoveCmd();
		
		// A newly inserted element is taken out of its XML tree instead of remaining there with a
		// del marker.
		if (isNew) {
			xml.remove();
		}
		elementDeleted();
	};

	protected void elementDeleted() {
		// might be overriden by subclasses
	}
	
	public Iterable<LayoutPathQueryElement> getChildPathQueryElements()
	{
		return Collections.emptyList();
	}

	public final void markNew()
	{
		markNew(true);
	}

	/**
	 * Forces INSERT whatever the current state, and by default assigns a fresh id from nextRefID.
	 */
	public final void markNew(boolean setRefId)
	{
		setInsertCmd(true);
		if (setRefId) {
			setRefID();
		}
	}
	
	/**
	 * Recurses through getChildPathQueryElements, which is empty in this class, so only subclasses
	 * that return children go deeper.
	 */
	public final void markNewRecursive(boolean setRefId)
	{
		markNew(setRefId);
		for (LayoutPathQueryElement child : getChildPathQueryElements()) {
			child.markNewRecursive(setRefId);
		}
	}

	public final boolean isNewDeletedOrModified() {
		return cmdState != CMD_STATE_NONE;
	}
	
	public boolean isNewDeletedOrModifiedRecursive() {
		return isNewDeletedOrModifiedRecursive(xml);
	}

	/**
	 * For plain XML, true when the node or any descendant element carries a pq-cmd attribute. The
	 * search is depth-first and stops at the first hit.
	 */
	public static boolean isNewDeletedOrModifiedRecursive(AXml node) {

		if (isDXml(node)) {
			return DXml.cast(node).isNewDeletedOrModifiedRecursive();
		}
		
		// check own ATTRIBUTE_CMD
		if (node.getAttrObject(ATTRIBUTE_CMD) != null) {
			return true;
		}
		
		// check childs recursively
		for (AXml childXml = node.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement()) {
			if (isNewDeletedOrModifiedRecursive(childXml)) {
				return true;
			}
		}
		
		return false;
	}
	
}
