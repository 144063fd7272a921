/*
 * Chooses one case element of the widget XML from the model's source value and builds child
 * widgets only from that element's content. findMatchingCase checks xe:case and xe:nullcase
 * siblings in order, lets empty matches fall through, and falls back to xe:defaultcase.
 * updateContentPrepare recomputes the value and case and sets mustRebuildAll, which updateContent
 * reads to either refresh the existing children or rebuild them through the superclass.
 * doUpdateContentRecursive skips its own pass over the children when a rebuild cleared
 * tempMustUpdateContentOfChildren.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

/**
 * Widget that displays only the childs of the child that matches the currently selected value.<br/>
 * Elements:
 * <ul>
 * <li><code>xe:case</code> : maps source value to a list of child widgets</li>
 * <li><code>xe:defaultcase</code>: contains child widgets that are used when no 
 * case node matches the source value</li>
 * <li><code>xe:nullcase</code>: used if the source value is null</li> 
 * </ul>
 */
public class SelectCaseWidget extends AbstractContainerWidget
{
	private static final String BREAK_ELEM_NAME = "xe:break";
	
	/** Value that selected the current case node. */
	private Value	currentCaseValue;
	/** Case node matching the currently selected value. */
	private AXml currentCaseNode;
		
	private boolean mustRebuildAll;
	private boolean tempMustUpdateContentOfChildren;


	
	
	
	public SelectCaseWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("selectcase", widgetXml, xmlEditor, dialogPart, model);
	}

	
	
	private Value getSelectValue()
	{
		Value value = model.getSourceValue();
		// Cloned so that currentCaseValue keeps the value from selection time for the next
		// comparison.
		value = value.clone();
		return value;
	}
	
	

	/**
	 * @param value
	 * @return Case node matching given value.
	 */
	private AXml findMatchingCase(Value value)
	{
		AXml matchingCaseNd = null;
		if (!value.isMultiValue())
		{
			// A multi-value never matches a case, so it always ends on the default case.
			Object valueObject = WidgetModel.evalExpr(value.toObject());
			
			AXml caseNd = getFirstCaseNode(widgetXml);
			String nullCaseName = "xe:nullcase";
			while (caseNd != null)
			{
				// xe:nullcase compares against null, so it matches a null source value.
				Object caseValue = null;
				if (!nullCaseName.equals(caseNd.getNodeName())) {						
					caseValue = WidgetModel.evalExpr(caseNd.getAttrObject("value"));
				}
				if (WidgetModel.isEqual(valueObject, caseValue))
				{
					// empty case nodes fall through to the next case node
					while (caseNd.getFirstChildElement() == null) {
						AXml nextCaseNd = getNextCaseNode(caseNd); 
						if (nextCaseNd == null) {
							break;
						}					
						caseNd = nextCaseNd;
					}
					matchingCaseNd = caseNd;
					break;
				}
				caseNd = getNextCaseNode(caseNd);
			}
		}
		if (matchingCaseNd == null)
		{
			// With no match and no xe:defaultcase, the result is null, so no children are built
			// and the widget is invisible.
			matchingCaseNd = widgetXml.find("xe:defaultcase");
		}
		else if (matchingCaseNd.getFirstChildElement() == null)
		{
			// empty case node: fall through to a directly following default case
			AXml sibbling = matchingCaseNd.getNextSiblingElement();
			if (sibbling != null && "xe:defaultcase".equals(sibbling.getNodeName()))
			{
				matchingCaseNd = sibbling;
			}
		}
		
		return matchingCaseNd;
	}


	
	private AXml getFirstCaseNode(AXml selectNd)
	{
		AXml caseNd = selectNd.getFirstChildElement();
		return nextCase(caseNd);
	}

	
	
	private AXml getNextCaseNode(AXml caseNd)
	{
		caseNd = caseNd.getNextSiblingElement();
		return nextCase(caseNd);
	}

	
	
	/**
	 * Skips sibling elements that are neither xe:case nor xe:nullcase, such as xe:defaultcase.
	 */
	private AXml nextCase(AXml caseNd)
	{
		String caseName = "xe:case";
		String nullCaseName = "xe:nullcase";
		while (caseNd != null)
		{
			if (caseName.equals(caseNd.getNodeName()) || nullCaseName.equals(caseNd.getNodeName()))
			{
				return caseNd;
			}
			caseNd = caseNd.getNextSiblingElement();
		}
		return null;
	}

	
	
	@Override
	protected void createChildWidgets(XMLDialogPart dialogPart)
	{
		currentCaseValue = getSelectValue();
		currentCaseNode = findMatchingCase(currentCaseValue);
		if (currentCaseNode != null)
		{
			xmlEditor.createChildWidgets(this, currentCaseNode, dialogPart);
		}
	}



	@Override
	protected void updateContentPrepare()
	{
		mustRebuildAll = false;
		if (!isEditingStarted()) return;

		Value newValue = getSelectValue();
		// Rebuilds unless both values are multi-values, or neither is and they are equal. For
		// example, a change from one multi-value to another multi-value passes this test, while a
		// change from a single value to a multi-value rebuilds; a different case node also forces
		// a rebuild.
		mustRebuildAll = (currentCaseValue == null || ((!newValue.isMultiValue() || !currentCaseValue.isMultiValue()) && (newValue.isMultiValue() || !currentCaseValue.isEqual(newValue))));
		AXml newCaseNode = findMatchingCase(newValue);
		mustRebuildAll |= newCaseNode != currentCaseNode;
		currentCaseValue = newValue;
		currentCaseNode = newCaseNode;
	}
	
	
	
	@Override
	protected void updateContent(boolean force)
	{
		if (force)
		{
			mustRebuildAll = true;
		}
		
		if (!isEditingStarted()) return;
		
		if (!mustRebuildAll)
		{
			// Without a rebuild, the existing children only refresh their content.
			for (XMLWidget childWidget: getChildWidgets())
			{
				childWidget.updateContentOfAllWidgets();
			}
		}
		else
		{
			// Cleared so that doUpdateContentRecursive does not also recurse into the children the
			// superclass rebuild produces.
			tempMustUpdateContentOfChildren = false;
			super.updateContent(force);
		}
	}

	
	
	@Override
	public boolean checkIsWidgetVisible()
	{
		if (currentCaseNode == null)
		{
			return false;
		}
		
		AXml firstChild = currentCaseNode.getFirstChildElement();
		// An empty case, no case at all, or a case whose first element is xe:break hides the
		// widget.
		if (firstChild != null && !BREAK_ELEM_NAME.equals(firstChild.getNodeName()))
		{
			return super.checkIsWidgetVisible();
		}
		return false;
	}
	
	
	
	@Override
	public void doUpdateContentRecursive()
	{
		// Set before doUpdateContent; updateContent clears it when it rebuilds, which skips the
		// loop over the children below.
		tempMustUpdateContentOfChildren = true;
		doUpdateContent();
		if (tempMustUpdateContentOfChildren)
		{
			for (XMLWidget childWidget: getChildWidgets())
			{
				childWidget.doUpdateContentRecursive();
			}
		}
		tempMustUpdateContentOfChildren = false;
	}
	

	
}
