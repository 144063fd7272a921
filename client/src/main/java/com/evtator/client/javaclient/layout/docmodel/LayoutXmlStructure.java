/*
 * Holds a layout element's XML structure: a root whose child elements are boxes, whose descendant
 * tags carry source and target attributes. Pending tag values are recorded as a new-val:story
 * attribute on the tag rather than written into its content. The reset, update and layout-box-tag
 * passes walk the tags recursively, set isChanged when a pending value differs, and then call
 * setUpdateCmd on the owning element. getUpdateXml later collects just the marked tags under one
 * xml_structure element. Value updates load source slots into the application's shared expression
 * evaluator, clear it again afterwards, and translate characters through a map built from
 * preferences.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.support.expr.EvaluationError;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.MultiValueException;
import com.evtator.support.layout.EvtatorLayoutTags;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to encapsulate the XML structure of a layout box.
 */
public final class LayoutXmlStructure
{
	private static final Logger logger = Logger.getLogger(LayoutXmlStructure.class.getName());

	/**
	 * Name of the XML structure element
	 */
	public static final String ELEMENT_NAME = "xml_structure";

	/**
	 * Owning element: its uid labels log lines, and setUpdateCmd is called on it after a pass that
	 * has marked a tag.
	 */
	private LayoutElement element;

	/**
	 * Root of the structure; each direct child is treated as a box, and each box's child elements
	 * are the starting points of the recursive passes.
	 */
	private AXml xml;

	/**
	 * Set by any pass that writes new-val:story and never cleared in this class, so once set,
	 * every later reset or update pass also calls setUpdateCmd.
	 */
	private boolean isChanged = false;

	LayoutXmlStructure(LayoutElement element, AXml xml)
	{
		this.element = element;
		this.xml = xml;
	}

	public AXml getXml()
	{
		return this.xml;
	}

	public boolean isChanged()
	{
		return this.isChanged;
	}

	/**
	 * Returns a copy of layout XML structure with only <code>new-val:story</code> attributes.
	 * The return value is a single element named xml_structure.
	 */
	public AXml getUpdateXml()
	{
		// Every marked tag, however deep, is appended directly under this result, so a marked tag
		// with a marked child yields two siblings here rather than a nested pair.
		AXml resultXml = AXml.createElement(ELEMENT_NAME);
		for (AXml boxXml = this.xml.getFirstChildElement(); boxXml != null; boxXml = boxXml.getNextSiblingElement())
		{
			for (AXml tagXml = boxXml.getFirstChildElement(); tagXml != null; tagXml = tagXml.getNextSiblingElement())
			{
				addUpdateXmlOfStructureItem(tagXml, resultXml);
			}
		}
		return resultXml;
	}

	private void addUpdateXmlOfStructureItem(AXml tagXml, AXml targetXml)
	{
		// The recursion continues below unmarked tags too, so marked descendants of unmarked tags
		// are still collected.
		if (tagXml.getAttr("new-val:story") != null)
		{
			targetXml.appendChild(tagXml.cloneMutableFlat());
		}
		for (AXml childXml = tagXml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			addUpdateXmlOfStructureItem(childXml, targetXml);
		}
	}

	/**
	 * Two passes: first only evtator content tags keyed by configuration asset key, then every
	 * tag with a source attribute.
	 */
	public void resetValues()
	{
		// First pass: only evtatorContent tags, with the configuration asset key attribute as
		// source path; second pass: any tag name, keyed by the source attribute.
		resetValues(EvtatorLayoutTags.configurationAssetKey.getName(), Collections.singleton(EvtatorLayoutTags.evtatorContent.getName()));
		resetValues("source", null);
	}

	private void resetValues(String sourceAttrName, Set<String> nameFilterSet)
	{
		if (sourceAttrName == null)
		{
			throw new IllegalArgumentException("sourceAttrName is missing");
		}

		logger.info("reset XML structure of element " + this.element.getUid());
		for (AXml boxXml = this.xml.getFirstChildElement(); boxXml != null; boxXml = boxXml.getNextSiblingElement())
		{
			for (AXml tagXml = boxXml.getFirstChildElement(); tagXml != null; tagXml = tagXml.getNextSiblingElement())
			{
				resetValues(tagXml, sourceAttrName, nameFilterSet);
			}
		}

		if (this.isChanged)
		{
			this.element.setUpdateCmd();
		}
	}

	private void resetValues(AXml tagXml, String sourceAttrName, Set<String> nameFilterSet)
	{
		// A null filter admits every tag name.
		if ( (nameFilterSet == null) || nameFilterSet.contains(tagXml.getNodeName()) )
		{
			String sourcePath = tagXml.getAttr(sourceAttrName, null);
			if (sourcePath != null)
			{
				// Placeholder written as the pending value; a tag whose current value already
				// equals it is left unmarked, so it does not trigger an update.
				String dummyValue = "#####";
				String oldValue = tagXml.get("", "");
				if (!dummyValue.equals(oldValue))
				{
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine("reset source XML: element " + this.element.getUid() + ": replacing tag \"" + sourcePath + "\" --> [" + dummyValue + "]");
					}
					tagXml.setAttr("new-val:story", dummyValue);
					this.isChanged = true;
				}
			}
		}
		// Children are visited whether or not this tag passed the filter, so a filtered-out
		// container does not hide matching descendants.
		for (AXml childXml = tagXml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			resetValues(childXml, sourceAttrName, nameFilterSet);
		}
	}

	/**
	 * Parameters for method updateValues
	 */
	public final static class UpdateParameters
	{
		/**
		 * sourceSlots may be null; checkOrUpdateValues then requires targetXml to be set instead.
		 */
		public UpdateParameters(LayoutApplication layoutApplication, Map<String, AXml[]> sourceSlots)
		{
			if (layoutApplication == null)
			{
				throw new IllegalArgumentException("layoutApplication is null");
			}
			this.sourceSlots = sourceSlots;
			this.layoutApplication = layoutApplication;
		}

		public String sourceAttrName = "source";
		public String targetAttrName = "target";

		private final Map<String, AXml[]> sourceSlots;
		private final LayoutApplication layoutApplication;

		public AXml targetXml;
		public Set<String> nameFilterSet;

		/**
		 * Update only those values whose source has a leading "=" and is therefore an expression
		 */
		public boolean onlyExpressions;
	}


	/**
	 * Parameters for method updateLayoutBoxTags
	 */
	public final static class LayoutTagsUpdateParameters
	{
		public LayoutTagsUpdateParameters(LayoutApplication layoutApplication, Map<String, String> tagValues)
		{
			if (layoutApplication == null)
			{
				throw new IllegalArgumentException("layoutApplication is null");
			}
			this.layoutApplication = layoutApplication;
			// Entries are copied into this object's own map, so later changes to the caller's map
			// are not seen; a null map makes putAll throw NullPointerException.
			this.tagValues.putAll(tagValues);
		}

		private final LayoutApplication layoutApplication;

		public final Map<String, String> tagValues = new HashMap<String, String>();
	}

	/**
	 * Same walk as updateValues in check mode: returns true at the first tag that would get a new
	 * source value or has a non-expression target path, without writing anything.
	 */
	public boolean existValuesToBeUpdated(UpdateParameters params)
	{
		return checkOrUpdateValues(params, true);
	}

	/**
	 * Updates the values of <code>source="..."</code> and <code>target="..."</code> attributes
	 * using the given parameters.
	 * @param params the update parameters
	 */
	public void updateValues(UpdateParameters params)
	{
		checkOrUpdateValues(params, false);
	}

	private boolean checkOrUpdateValues(UpdateParameters params, boolean checkOnly)
	{
		if (params == null)
		{
			throw new IllegalArgumentException("no parameters given");
		}

		// At least one direction is required. A non-null but empty slot map together with a target
		// passes this check, and then only the target side runs, because the source side requires
		// a non-empty map.
		if ( (params.sourceSlots == null || params.sourceSlots.isEmpty()) && params.targetXml == null)
		{
			throw new IllegalArgumentException("neither sourceXml nor targetXml given in updateValues");
		}
		if ( (params.sourceSlots != null) && (params.sourceAttrName == null) )
		{
			throw new IllegalArgumentException("sourceAttrName is missing");
		}
		if ( (params.targetXml != null) && (params.targetAttrName == null) )
		{
			throw new IllegalArgumentException("targetAttrName is missing");
		}


		ExprEvaluator evaluator = params.layoutApplication.getExpressionEvaluator();
		// The evaluator belongs to the application, so it is cleared before this call's slots are
		// loaded and cleared again before both returns to drop its references to the slot XMLs.
		evaluator.clear();
		if (params.sourceSlots != null)
		{
			evaluator.putAll(params.sourceSlots);
		}

		Map<Character,Character> replaceCharsMap = buildReplaceMap(params.layoutApplication);

		for (AXml boxXml = this.xml.getFirstChildElement(); boxXml != null; boxXml = boxXml.getNextSiblingElement())
		{
			for (AXml tagXml = boxXml.getFirstChildElement(); tagXml != null; tagXml = tagXml.getNextSiblingElement())
			{
				if (checkOnly)
				{
					if (checkStructureItemValues(tagXml, params, replaceCharsMap, evaluator))
					{
						evaluator.clear(); // release references to xml items
						return true;
					}
				}
				else
				{
					updateStructureItemValues(tagXml, params, replaceCharsMap, evaluator);
				}
			}
		}

		evaluator.clear(); // release references to xml items

		// setUpdateCmd is called only in update mode; check mode never marks tags itself.
		if (this.isChanged && !checkOnly)
		{
			this.element.setUpdateCmd();
		}

		// Update mode always returns false; only check mode reports a finding.
		return false;
	}

	public Set<String> getAllLayoutBoxTagKeys()
	{
		Set<String> result = new HashSet<String>();
		// Starts at the root itself, collecting each configuration asset key found on
		// evtatorContent tags at any depth; duplicate keys collapse in the set.
		getAllLayoutBoxTagKeys(xml, result);
		return result;
	}

	private void getAllLayoutBoxTagKeys(AXml n, Set<String> result)
	{
		{
			if (EvtatorLayoutTags.evtatorContent.getName().equals(n.getNodeName()))
			{
				String key = n.getAttr(EvtatorLayoutTags.configurationAssetKey.getName());
				if (key != null)
				{
					result.add(key);
				}
			}
		}
		for (AXml childXml = n.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			getAllLayoutBoxTagKeys(childXml, result);
		}

	}

	/**
	 * Updates the contents (not the attributes) on all layout box tags which represent 
	 * a layout box tag in this layout box structure with the configuration/tag/key value
	 * present in {@link LayoutTagsUpdateParameters#tagValues}
	 * @param params the update parameters
	 */
	public void updateLayoutBoxTags(LayoutTagsUpdateParameters params)
	{
		if (params == null)
		{
			throw new IllegalArgumentException("no parameters given");
		}
		Map<Character, Character> replaceCharsMap = buildReplaceMap(params.layoutApplication);
		// Starts at the root rather than at box tags, so matching tags anywhere in the tree are
		// updated.
		updateLayoutBoxTags(this.xml, params, replaceCharsMap);
		if (this.isChanged)
		{
			this.element.setUpdateCmd();
		}
	}

	private void updateLayoutBoxTags(AXml tagXml, LayoutTagsUpdateParameters p,
			Map<Character, Character> replaceCharsMap)
	{
		if (EvtatorLayoutTags.evtatorContent.getName().equals(tagXml.getNodeName()))
		{
			String key = tagXml.getAttr(EvtatorLayoutTags.configurationAssetKey.getName());
			if (key != null)
			{
				String newValue = p.tagValues.get(key);
				// A key mapped to null counts as empty text, so the tag is cleared; a key absent
				// from the map leaves the tag untouched.
				if (newValue == null && p.tagValues.containsKey(key))
				{
					newValue = "";
				}
				if (newValue != null)
				{
					// Characters are mapped Java-to-layout (map keys to values) before comparing
					// with the tag's stored text.
					newValue = replaceCharacters(replaceCharsMap, newValue, true);
					String oldValue = tagXml.getTextValue();
					// Null text counts as empty, so setting an empty value on an empty tag is no
					// change.
					if (oldValue == null)
					{
						oldValue = "";
					}
					if (!newValue.equals(oldValue))
					{
						if (logger.isLoggable(Level.INFO))
						{
							logger.info("update tag \"" + key + "\": [" + oldValue
								+ "] --> [" + newValue +"] of box " + this.element.getUid());
						}
						tagXml.setAttr("new-val:story", newValue);
						this.isChanged = true;
					}
				}
			}
		}
		for (AXml childXml = tagXml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			updateLayoutBoxTags(childXml, p, replaceCharsMap);
		}

	}

	private Map<Character, Character> buildReplaceMap(LayoutApplication layoutApplication)
	{
		// Insertion order matters: the reverse lookup in replaceCharacters takes the first entry
		// whose value matches. With the default map, forward "a\nb" becomes "a\rb"; reverse "a\rb"
		// becomes "a\nb" and "a\nb" becomes "a" + U+2028 + "b". Each character is replaced once,
		// with no chaining.
		Map<Character, Character> map = new LinkedHashMap<Character, Character>();
		AXml replaceXml = layoutApplication.getPreferencesXml().find("xml-content-replace-chars");
		// Without the preferences element the default pair applies; with it, only its map entries
		// apply, even if none of them is valid.
		if (replaceXml == null)
		{
			map.put('\n', '\r');
			map.put(Character.valueOf((char)0x2028), '\n');
			return map;
		}
		for (AXml mapXml : replaceXml.findAll("map"))
		{
			Character fromChar = toChar(mapXml.getAttr("from", null));
			Character toChar = toChar(mapXml.getAttr("to", null));

			if (fromChar != null && toChar != null)
			{
				map.put(fromChar, toChar);
			}
			else
			{
				// Entries missing either endpoint, or given as a longer non-numeric string, are
				// skipped with a warning.
				logger.warning("Illegal character mapping defined in preferences: " + mapXml);
			}
		}
		return map;
	}

	private boolean checkStructureItemValues(AXml tagXml, UpdateParameters p,
			Map<Character,Character> replaceCharsMap, ExprEvaluator evaluator)
	{
		return checkOrUpdateStructureItemValues(tagXml, p, replaceCharsMap, evaluator, true);
	}

	private void updateStructureItemValues(AXml tagXml, UpdateParameters p, Map<Character, Character> replaceCharsMap,
			ExprEvaluator evaluator)
	{
		checkOrUpdateStructureItemValues(tagXml, p, replaceCharsMap, evaluator, false);
	}



	/*
	 * Does not change anything, if checkOnly == true. Only analyzes changes to be made.
	 */
	private boolean checkOrUpdateStructureItemValues(AXml tagXml, UpdateParameters p,
			Map<Character,
			Character> replaceCharsMap, ExprEvaluator evaluator, boolean checkOnly)
	{
		boolean wasSomethingChanged = false;

		// If nameFilterSet is != null, only tags with names which are members of this set will be updated
		if ( (p.nameFilterSet == null) || p.nameFilterSet.contains(tagXml.getNodeName()) )
		{
			// The source side runs only with a non-empty slot map.
			if (p.sourceSlots != null && !p.sourceSlots.isEmpty())
			{
				String sourcePath = tagXml.getAttr(p.sourceAttrName, "");
				// With onlyExpressions set, plain paths are skipped and only paths starting with
				// "=" are evaluated.
				if (sourcePath.length() > 0 &&
					(!p.onlyExpressions || sourcePath.startsWith("=")))
				{
					// A null result means there is nothing to set from the source side, either
					// because no source XML exists or because another tag supplies this path as
					// its target.
					String newValue = getSourceValue(replaceCharsMap, sourcePath, p.targetXml,
							p.targetAttrName, evaluator, p.nameFilterSet);
					if (newValue != null)
					{
						String oldValue = tagXml.get("", "");
						if (!newValue.equals(oldValue))
						{
							if (checkOnly)
							{
								return true;
							}
							if (logger.isLoggable(Level.FINE))
							{
								logger.fine("update source XML: element " + this.element.getUid()
										+ ": \"" + sourcePath + "\" --> [" + newValue + "]");
							}
							tagXml.setAttr("new-val:story", newValue);
							this.isChanged = true;
							wasSomethingChanged = true;
						}
					}
				}
			}

			// Target side: copies this tag's current value, translated back from layout characters
			// (values to keys), into targetXml at the path; paths starting with "=" are never
			// written back.
			if (p.targetXml != null)
			{
				String targetPath = tagXml.getAttr(p.targetAttrName, "");
				if (targetPath.length() > 0 && !targetPath.startsWith("="))
				{
					if (checkOnly)
					{
						return true;
					}
					String value = tagXml.get("", "");
					value = replaceCharacters(replaceCharsMap, value, false);
					p.targetXml.put(targetPath, value);
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine("update target XML: element " + this.element.getUid()
								+ ": replacing tag \"" + targetPath + "\" --> [" + value + "]");
					}
					wasSomethingChanged = true;
				}
			}
		}

		// In check mode the first descendant hit returns at once; in update mode every child is
		// processed and any change is reported upward.
		for (AXml childXml = tagXml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			if (checkOrUpdateStructureItemValues(childXml, p, replaceCharsMap, evaluator, checkOnly))
			{
				if (checkOnly)
				{
					return true;
				}
				wasSomethingChanged = true;
			}
		}

		return wasSomethingChanged;
	}


	// toInDesign: replaces keys by values, otherwise values by keys
	private String replaceCharacters(Map<Character, Character> map, String input, boolean toInDesign)
	{
		// Null and empty input are returned unchanged, so a null source value passes through as
		// null.
		if (input == null || input.length() == 0)
		{
			return input;
		}
		char[] arr = input.toCharArray();

		boolean haveReplaced = false;
		for (int i = 0; i < arr.length; i++)
		{
			char fromChar = arr[i];
			Character toChar = null;
			if (!toInDesign)
			{
				for (Map.Entry<Character, Character> entry : map.entrySet())
				{
					if (entry.getValue().charValue() == fromChar)
					{
						toChar = entry.getKey();
						break;
					}
				}
			}
			else
			{
				// K=java, V=indesign
				toChar = map.get(fromChar);
			}

			if (toChar != null)
			{
				arr[i] = toChar.charValue();
				haveReplaced = true;
			}
		}

		// Returns the original instance when no character was replaced.
		return (haveReplaced) ? new String(arr) : input;
	}

	private Character toChar(String str)
	{
		if (str == null)
		{
			return null;
		}

		// Accepts "0x" plus hex digits, a decimal number starting with a digit, or exactly one
		// character: "0x2028" and "8232" both give U+2028, "a" gives 'a'. Values above 0xFFFF are
		// cut by the char cast, malformed numbers throw NumberFormatException, and an empty string
		// throws at charAt(0).
		if (str.startsWith("0x"))
		{
			// single hex
			return Character.valueOf((char) Integer.parseInt(str.substring(2, str.length()), 16));
		}
		else if (Character.isDigit(str.charAt(0)))
		{
			// single int
			return Character.valueOf((char) Integer.parseInt(str));
		}
		else if (str.length() == 1)
		{
			// plain single char
			return Character.valueOf(str.charAt(0));
		}
		return null;
	}


	private String getSourceValue(Map<Character, Character> replaceCharsMap, String sourcePath,
			AXml targetXml, String targetAttrName, ExprEvaluator evaluator,
			Set<String> nameFilterSet)
	{
		String result = null;

		if (sourcePath.startsWith("=")) // Expression
		{
			result = evaluate(sourcePath, evaluator);
		}
		else
		{
			// Plain paths are read from the first XML the evaluator returns for the empty slot
			// name.
			AXml[] sourceXmls = evaluator.getXmls("");
			if (sourceXmls != null && sourceXmls.length > 0)
			{
				// If a target XML is in use and some tag in this structure names this path as its
				// target, the result stays null so this tag is not overwritten from the source.
				if ( (targetXml != null) &&
					 (findItemWithTargetPath(sourcePath, targetAttrName, nameFilterSet) != null))
				{
					// will be set from target path
				}
				else
				{
					result = sourceXmls[0].get(sourcePath, "");
				}
			}
		}
		result = replaceCharacters(replaceCharsMap, result, true);
		return result;
	}

	private String evaluate(String expressionStr, ExprEvaluator evaluator)
	{
		Expr expr;

		try
		{
			// The leading "=" is stripped; the log messages below show the stripped text.
			expressionStr = expressionStr.substring(1);
			expr = ExprEvaluator.parseExpr(expressionStr);
		}
		catch (Exception e)
		{
			logger.warning("Can't parse expression: " + expressionStr + ": " + e.getMessage());
			// A parse failure yields an empty string rather than null, so a tag with non-empty
			// content is then marked with an empty pending value.
			return "";
		}

		try
		{
			Object result = expr.eval(evaluator);
			return  (result != null) ? result.toString() : "";
		}
		catch (EvaluationError e)
		{
			logger.warning("Error while evaluating expression \"" + expressionStr + "\":");
			e.log(logger);
		}
		catch (MultiValueException e) // We deliberately ignore multivalued results
		{
			logger.fine("Multivalue encountered while evaluating expression '" + expressionStr + "'");
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error while evaluating expression \"" + expressionStr + "\": " + e, e);
		}

		// Evaluation errors, multivalued results and other exceptions all end here with an empty
		// string.
		return "";
	}

	/**
	 * Returns the XML tag with the target path given by <code>targetAttrName</code>.
	 * @param path the target path
	 * @return the XML tag defining the given target path
	 */
	private AXml findItemWithTargetPath(String path, String targetAttrName, Set<String> nameFilterSet)
	{
		AXml item;
		// Returns the first match, searching boxes in order and each tag tree depth-first.
		for (AXml boxXml = this.xml.getFirstChildElement(); boxXml != null; boxXml = boxXml.getNextSiblingElement())
		{
			for (AXml tagXml = boxXml.getFirstChildElement(); tagXml != null; tagXml = tagXml.getNextSiblingElement())
			{
				if ((item = findItemWithTargetPath(tagXml, path, targetAttrName, nameFilterSet)) != null)
				{
					return item;
				}
			}
		}
		return null;
	}

	private AXml findItemWithTargetPath(AXml tagXml, String path, String targetAttrName, Set<String> nameFilterSet)
	{
		AXml tag;
		// The filter applies only to the match test itself; children are searched regardless.
		if ( (nameFilterSet == null) ||
			  nameFilterSet.contains(tagXml.getNodeName()) )
		{
			String targetPath = tagXml.getAttr(targetAttrName, "");
			if (path.equals(targetPath))
			{
				return tagXml;
			}
		}
		for (AXml childXml = tagXml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			if ( (tag = findItemWithTargetPath(childXml, path, targetAttrName, nameFilterSet)) != null)
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * Update the target xml tags using the <code>source</code> attributes and the values on this
	 * layout box.
	 * @param targetXml the target xml object, typically as result of placing a new template to this layout box.
	 * @param layoutApplication the layout application, needed for expression evaluation.
	 */
	public void updateTargetXmlFromSourceValues(AXml targetXml, LayoutApplication layoutApplication)
	{
		UpdateParameters params = new UpdateParameters(layoutApplication, null);
		params.targetXml = targetXml;
		// Target-only update with no slots: the target attribute becomes "source", so each tag
		// whose source is a plain path (not starting with "=") copies its current value into
		// targetXml at that path.
		params.targetAttrName = "source";
		updateValues(params);
	}

	public boolean canPlaceAttributes()
	{
		return this.canPlaceAttributes(this.xml);
	}

	private boolean canPlaceAttributes(AXml tagXml)
	{
		// True for an evtatorContent tag with a configuration asset key, or for a tag not named
		// asset whose source is an expression mentioning $asset; otherwise the findAll() results
		// are checked the same way.
		if (EvtatorLayoutTags.evtatorContent.getName().equals(tagXml.getNodeName()))
		{
			if ((tagXml.getAttr(EvtatorLayoutTags.configurationAssetKey.getName()) != null))
			{
				return true;
			}
		}
		else if (!"asset".equals(tagXml.getNodeName())) // $asset: is only content
		{
			String sourceValue = tagXml.getAttr("source");
			if (sourceValue != null && sourceValue.startsWith("=") && sourceValue.contains("$asset"))
			{
				return true;
			}
		}

		for (AXml childNd : tagXml.findAll())
		{
			if (this.canPlaceAttributes(childNd))
			{
				return true;
			}
		}
		return false;
	}

	public boolean canPlaceContent()
	{
		return this.canPlaceContent(this.xml);
	}

	private boolean canPlaceContent(AXml tagXml)
	{
		// True for a tag not named asset whose source is a plain path, or an expression that lacks
		// $asset or mentions $content: "title" and "=$content" qualify, "=$asset.name" does not.
		if (!"asset".equals(tagXml.getNodeName())) // $asset: always should return asset for main content
		{
			String sourceValue = tagXml.getAttr("source");
			if (sourceValue != null)
			{
				if (!sourceValue.startsWith("="))
				{
					return true;
				}
				else if (!sourceValue.contains("$asset") || sourceValue.contains("$content"))
				{
					return true;
				}
			}
		}

		for (AXml childNd : tagXml.findAll())
		{
			if (this.canPlaceContent(childNd))
			{
				return true;
			}
		}
		return false;
	}
}
