package com.evtator.client.support.applet.structureeditor.impl.conditionaltext;

import com.evtator.client.support.applet.misc.ColorDefMap;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.richtexteditor.ICMLReader.ConditionInfo;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextRangeList.ConditionalTextInfo;
import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextRangeList.ConditionalTextRange;
import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextRangeList.TextCondition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Class handles and maintains information about conditional texts.
 * It returns and collects information about conditional texts from 
 * rich text document and delivers information about conditional texts for the highlighted
 * area (parts of the text document).
 */
public class ConditionalTextHandler {
	
	// the condition document
	private StructuredDocument structuredDocument;
	
	// the list of ConditionalTextRanges
	private ConditionalTextRangeList conditionalTextRangeList;

	// the used text component 
	private JTextComponent textComponent;
	
	// map of information about conditions; here you can get a 
	// better color definition
	private Map<String, ConditionInfo> mapIdConditionInfo;
	
	// a map of conditional text infos to the AppliedConditions attribute
	private Map<Object, ConditionalTextInfo> mapAttrConditionalTextInfo;
	
	// a map of conditional text conditions, collected from AppliedConditions attributes
	private Map<String, TextCondition> mapNameTextCondition;
	
	// a list of known color names, to help to choose colors for TextConditions
	private List<String> availableColorNames;
	
	
	// ----------------------------- public operations -----------------------------------------

	/**
	 * Creates a conditional text handler with the condition document and the text component.
	 * 
	 * @param structuredDocument the conditional text document
	 * @param textComponent the text component which on which the highlights (underlines) are shown
	 * @param model the model for informations about used conditional texts
	 */
	public ConditionalTextHandler(
			StructuredDocument structuredDocument,
			JTextComponent textComponent,
			RichTextEditorModel model) {
		
		this.structuredDocument = structuredDocument;
		this.textComponent = textComponent;
		
		// Create an initial list of ConditionalTextRanges.
		// The information is collected later.
		this.conditionalTextRangeList = new ConditionalTextRangeList();

		this.mapAttrConditionalTextInfo = new HashMap<Object, ConditionalTextInfo>();
		this.mapNameTextCondition = new HashMap<String, TextCondition>();
		
		// Create list of known color names. For each found condition a free color name is pulled out
		// if no color definition exists.
		availableColorNames = new ArrayList<String>(ColorDefMap.getAvailableNames());
		
		// Get the ConditionInfos from the editor model
		if (model != null) {

			RichTextEditorDef editDef = model.getRichTextEditDef();
			if (editDef != null) {

				// create a map of ConditionInfo, mapped with the information about the ICML condition Id  
				List<ConditionInfo> conditionInfos = editDef.getConditionInfos();
				if (conditionInfos != null && conditionInfos.size() > 0) {

					mapIdConditionInfo = new HashMap<String, ConditionInfo>();
					for (ConditionInfo conditionInfo : conditionInfos) {

						String id = conditionInfo.id;
						if (id != null)
							mapIdConditionInfo.put(id, conditionInfo);
					}
				}
			}
		}
		
		initConditionalTextRangeList();
	}

	/**
	 * Initialize the conditional text range list by checking the whole document for ranges
	 * with information about conditional text.
	 */
	public void initConditionalTextRangeList() {
		
		// Elements may extend past the document length because of the trailing newline element.
		// Those elements are skipped below.
		int docLength = structuredDocument.getLength();

		List<Element> paragraphElements = 
				RichTextEditorUtil.getParagraphElements(structuredDocument, 0, structuredDocument.getLength()); 
		
		// Ranges are appended in document order, so the list stays sorted by offset. Callers clear
		// the list before calling this method again.
		for (Element paragraphElement : paragraphElements) {
			
			int count = paragraphElement.getElementCount();
			for (int index = 0; index < count; index++) {

				Element characterElement = paragraphElement.getElement(index);
				if (characterElement != null && characterElement.getStartOffset() < docLength) {

					Style characterStyle = RichTextEditorUtil.getStyle(structuredDocument, characterElement);
					if (characterStyle == null)
						characterStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(
								structuredDocument, characterElement.getStartOffset(), null);

					if (characterStyle != null) {

						Object appliedConditions = characterStyle.getAttribute("AppliedConditions");
						if (appliedConditions != null) {
							
							ConditionalTextRange conditionalTextRange = 
									new ConditionalTextRange(
											characterElement.getStartOffset(),
											characterElement.getEndOffset(), 
											getConditionalTextInfo(appliedConditions));
							conditionalTextRangeList.add(conditionalTextRange);
						}
					}
				}
			}
		}
	}

	/**
	 * Get the conditional text info an the attribute for AppliedConditions.
	 * @param conditionAttr the value of the AppliedConditions attribute
	 * @return conditional text info
	 */
	public ConditionalTextInfo getConditionalTextInfo(Object conditionAttr) {
		
		// Results are cached by attribute value, so equal attribute values share one
		// ConditionalTextInfo instance. Only String attributes are parsed; any other non-cached
		// type returns null.
		ConditionalTextInfo conditionalTextInfo =  mapAttrConditionalTextInfo.get(conditionAttr);
		if (conditionalTextInfo == null
			&& conditionAttr instanceof String) {
			
			List<TextCondition> textConditions = new ArrayList<TextCondition>();

			// The attribute is a space-separated list of condition names, with "%20" marking a
			// space inside a name.
			String[] conditionNames = ((String) conditionAttr).split(" ");
		
			for (String conditionName : conditionNames) {
				
				// check if a TextCondition was already created
				TextCondition textCondition = mapNameTextCondition.get(conditionName);
				if (textCondition == null) {

					// found a new TextCondition ..
					// The condition info id is the condition name with "%20" replaced by " ".
					
					// get the right information of the ConditionInfo
					String conditionInfoId = conditionName.replaceAll("%20", " ");
					Color color = null;
					
					if (mapIdConditionInfo != null) {
						
						// try to get a right definition of a ConditionInfo
						ConditionInfo conditionInfo = mapIdConditionInfo.get(conditionInfoId);
						if (conditionInfo != null) {
							
							color = conditionInfo.color;
							
							// do not use this colorName for another condition
							availableColorNames.remove(conditionInfo.colorName);
						}
					}
					
					if (color == null) {
						
						// create a color without ConditionInfo (use next available ColorName), 
						// if there is no definition
						if (availableColorNames.size() > 0) {
							
							color = ColorDefMap.get(availableColorNames.get(0));
							availableColorNames.remove(0);
						}
						// The color falls back to blue if the known names run out or a name has no
						// color.
						if (color == null) {
							
							color = Color.BLUE;
							availableColorNames.remove("blue");
						}
					}
					
					textCondition = new TextCondition(conditionName, color);

					// A condition gets its color once, and every later occurrence of the same name
					// reuses it.
					mapNameTextCondition.put(conditionName, textCondition);
				}
				textConditions.add(textCondition);
			}
			
			conditionalTextInfo = new ConditionalTextInfo(textConditions);
			mapAttrConditionalTextInfo.put(conditionAttr, conditionalTextInfo);
		}

		return conditionalTextInfo;
	}

	/**
	 * Returns if there is a conditional text in the current document.
	 * @return if there is a conditional text in the current document
	 */
	public boolean doesConditionalTextOccur() {
		
		return conditionalTextRangeList.getRangeCount() > 0;
	}
	
	/**
	 * Create a document listener for maintaining the list of conditional texts.
	 * @return document listener
	 */
	public DocumentListener createDocumentListener() {
		
		return new ConditionalTextDocumentListener(structuredDocument, conditionalTextRangeList, this);
	}

	/**
	 * Create a highlight painter for highlighting (underlining) which can be installed
	 * on the text component.
	 * @return a highlight painter
	 */
	public Painter createConditionHighlighter() {
		
		return new ConditionalTextHighlightPainter(textComponent, conditionalTextRangeList, "Conditional text highlighter");
	}
}
