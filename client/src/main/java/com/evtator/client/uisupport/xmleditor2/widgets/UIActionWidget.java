/*
 * Shows a button whose action runs a client UIAction against an asset selection built from the
 * widget XML. Creating the components builds the asset selection (from an expression or empty), a
 * private controller that owns it, the UIAction registered with the editor's controller, and the
 * button. Clicks come back through uiActionPerformed, which runs any update command, the subclass
 * hook and then the action itself. In headless mode no components exist and destroy skips all of
 * this teardown.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.DefaultSelectionSet;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.application.XPathAssetSelectionImpl;
import com.evtator.client.uisupport.application.AbstractUIActionController;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionHandler;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Shows a button that executes a client UIAction on an asset selection.
 */
public class UIActionWidget extends XMLWidget implements UIActionHandler, FocusListener
{
	/**
	 * Taken from a plain JButton, so the default matches the look and feel active when this class
	 * loads.
	 */
	protected static final Font DEFAULT_FONT = new JButton().getFont();

	protected JButton button;
	protected String uiActionKey;
	private UIAction uiAction;	// not final, because it is reset in destroy()...
	private XMLEditor.ModelUpdateCommand updateCommand;
	private MyUIActionController uiActionController;

	private AssetSelection assetSelection;
	/**
	 * Shared by every instance, which is why evaluate locks on it.
	 */
	private static final ExprEvaluator evaluator = new ExprEvaluator();


	public UIActionWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("uiaction", widgetXml, xmlEditor, dialogPart, model, false);

		uiActionKey = widgetXml.getAttr("action");
		if (uiActionKey == null)
		{
			// Missing "action" attribute...
			logger.warning("Missing \"action\" attribute: " + toDebugString());
		}
	}


	@Override
	public void destroy(boolean removeFromTree)
	{
		// Only the non-headless path created these objects, so only it tears them down.
		if (xmlEditor.isHeadless() == false)
		{
			if (button != null)
			{
				button.removeFocusListener(this);
			}

			if (uiActionController != null)
			{
				// The controller is reset here and cleared, so later calls see no controller.
				uiActionController.reset();
				uiActionController = null;
			}
			if (assetSelection instanceof XPathAssetSelectionImpl)
			{
				((XPathAssetSelectionImpl)assetSelection).dispose();	// do dispose "assetSelection" before removing "uiAction" from "uiActionController.removeUIAction(uiAction)...
			}
			xmlEditor.getUiActionController().removeUIAction(uiAction);
			uiAction = null;	// force a NPE when someone tries to access it after this widget is destroyed...
		}

		super.destroy(removeFromTree);
	}


	public UIAction getUiAction()
	{
		return uiAction;
	}


	@Override
	protected void createComponents()
	{
		if (xmlEditor.isHeadless())
		{
			return;
		}

		// Collected once here; doAction runs it on each enabled click.
		updateCommand = collectChangeItems(widgetXml);

		AppWindow appWindow = null;
		// The AppWindow comes from the editor or, failing that, from its abstract window; without
		// one no action or button is created.
		if (xmlEditor.getAppWindow() instanceof AppWindow)
		{
			appWindow = (AppWindow) xmlEditor.getAppWindow();
		}
		else if (xmlEditor.getAbstractWindow() != null)
		{
			appWindow = xmlEditor.getAbstractWindow().getAppWindow();
		}
		else
		{
			logger.warning("No AppWindow found for widget: " + toDebugString());
		}

		if (appWindow != null && uiActionKey != null)
		{
			Object selectionExpr = widgetXml.getAttrObject("asset-selection-expression");
			if (selectionExpr instanceof XMLEditorExprEvaluator.ExprWrapper)
			{
				final XMLEditorExprEvaluator.ExprWrapper exprWrapper = (XMLEditorExprEvaluator.ExprWrapper) selectionExpr;
				assetSelection = new XPathAssetSelectionImpl(new XPathAssetSelectionImpl.Evaluator()
				{
					@Override
					public XPathAssetSelectionImpl.EvaluationContext prepareEvaluation()
					{
						assert SwingUtilities.isEventDispatchThread() : "prepareEvaluation must be called on EDT";

						// Runs on the EDT so the slots can be read under this widget's slot
						// context; the slots are copied into a new map so evaluate can work on a
						// snapshot without the context.
						WidgetModel.SlotContext ctx = model.setSlotContext();
						try
						{
							XPathAssetSelectionImpl.EvaluationContext context = new XPathAssetSelectionImpl.EvaluationContext();

							context.debugInfo = exprWrapper.getFormula();
							context.slots = new HashMap<>(xmlEditor.getSlots());
							return context;
						}
						finally
						{
							model.restoreSlotContext(ctx);
						}
					}

					@Override
					public Object evaluate(XPathAssetSelectionImpl.EvaluationContext context)
					{
						// The shared evaluator is used by one evaluation at a time;
						// the states in context are only used for the evaluation
						synchronized (evaluator)
						{
							// Slots are loaded, used and cleared inside the lock, and the
							// expression is detached again, so no slots carry over to the next
							// evaluation.
							evaluator.putAll(context.slots);
							exprWrapper.setEvaluator(evaluator);
							Object result = exprWrapper.eval();
							exprWrapper.setEvaluator(null);
							evaluator.clear();

							return result;
						}
					}

				});
			}
			else
			{
				// Without an expression the action sees an empty selection.
				assetSelection = new AssetSelectionImpl();
			}

			uiActionController = new MyUIActionController(appWindow, assetSelection);
			uiAction = uiActionController.createUIAction();

			if (uiAction != null)
			{
				// This widget handles the action itself (see "uiActionPerformed()")...
				uiAction.setExternalActionHandler(this);

				// Registered with the editor's controller so destroy can remove it again.
				xmlEditor.getUiActionController().addUIAction(uiAction);

				// Create the button
				JButton button = new JButton(uiAction);
				// The action's own icon is the default; an "icon" attribute replaces it. If that
				// key is not found, icon becomes null, so the text stays visible.
				Icon icon = uiAction.getIcon();
				String iconKey = widgetXml.getAttr("icon", null);
				if (iconKey != null)
				{
					icon = xmlEditor.getIcon(iconKey);
					if (icon != null)
					{
						button.setIcon(icon);
					}
					else
					{
						logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
					}
				}

				if (icon != null)
				{
					// A "caption" attribute is applied after this, so it still shows next to an
					// icon.
					button.setText(null); // hide text when icon is set
				}

				String caption = widgetXml.getAttr("caption", null);
				if (caption != null)
				{
					button.setText(caption);
				}

				this.button = button;
				// Set before configureButton so the shared setup sees this button as the widget's
				// component.
				component = button;

				// set default properties, enhanced (e.g. DEFAULT_FONT) and custom (e.g. position/size)
				AbstractButtonWidget.configureButton(this, component, button);
				button.addFocusListener(this);
			}
		}
	}

	@Override
	protected void updateContent(boolean force)
	{
		if (uiAction != null)
		{
			// disable for an empty or deleted row
			ForEachRowWidget forEachRow = findParentWidget(ForEachRowWidget.class);
			// A row that is empty or deleted forces read-only and skips the refresh below.
			if (forEachRow != null && forEachRow.isEmptyRow())
			{
				setReadonlyForce(true);
				return;
			}
			if (ForEachRowWidget.isDeleted(model.getRefPathSourceXmls()))
			{
				setReadonlyForce(true);
				return;
			}

			if (assetSelection instanceof XPathAssetSelectionImpl)
			{
				XPathAssetSelectionImpl xpathSelection = (XPathAssetSelectionImpl) assetSelection;
				// Assets are fetched synchronously before uiAction.refresh so the enabled state
				// reflects the current selection.
				xpathSelection.refresh();
				xpathSelection.getAssetsSync(); // update assets synchronously
			}

			uiAction.refresh();
			boolean enabled = uiAction.isEnabled();
			// Enabled passes null rather than FALSE; disabled forces read-only.
			setReadonlyForce(enabled ? null : Boolean.TRUE);
		}
	}


	@Override
	public boolean isUIActionEnabled(UIAction action)
	{
		// Delegates the enabled test back to the action itself.
		return action.calculateEnabledState();
	}


	@Override
	public void uiActionPerformed(UIAction action, ActionEvent e) throws Exception
	{
		// Clicks before editing starts or after destroy are dropped; otherwise the slot context is
		// set and is restored in finally even if the action throws.
		if (editingStarted && isDestroyed() == false)
		{
			WidgetModel.SlotContext slotContext = model.setSlotContext();
			try
			{
				doAction(e);
			}
			finally
			{
				model.restoreSlotContext(slotContext);
			}
		} // else ignore this event (as we are deactivated)
	}

	protected void doAction(ActionEvent e) throws Exception
	{
		// Enabled is checked again at click time, since data may have changed since the last
		// updateContent.
		uiAction.refresh();
		boolean enabled = uiAction.isEnabled();
		setReadonlyForce(enabled ? null : Boolean.TRUE);

		if (enabled)
		{
			// start an update command if one has been defined...
			if (updateCommand != null)
			{
				// The update command runs between startModelUpdate and endModelUpdate, and the end
				// call is made even on failure.
				xmlEditor.startModelUpdate();
				try
				{
					updateCommand.updateModel();
				}
				finally
				{
					xmlEditor.endModelUpdate();
				}
			}

			// notify subclasses: this is done AFTER the update command above
			doActionSub();

			// Execute the action
			logger.info("calling UIAction: " + uiActionKey);
			// Runs last, after the model update and doActionSub.
			uiAction.uiActionPerformed(e);
		}
	}


	/**
	 * Hook for subclasses: is executed, when the action has been clicked and the model/data has been flushed after the "xe:updateto" has been executed successfully.
	 */
	protected void doActionSub()
	{
		// Do nothing in addition...
	}


	@Override
	public Font getDefaultFont()
	{
		return DEFAULT_FONT;
	}


	@Override
	public void focusGained(FocusEvent e)
	{
		if (isDestroyed() == false)
		{
			changeFocus(this, e);
		}
	}


	@Override
	public void focusLost(FocusEvent e)
	{
	}

	/**
	 * Gives the action a selection set holding only this widget's asset selection.
	 */
	private final class MyUIActionController extends AbstractUIActionController
	{
		private final DefaultSelectionSet selectionSet = new DefaultSelectionSet();

		protected MyUIActionController(AppWindow window, AssetSelection assetSelection)
		{
			super(window);
			selectionSet.put(assetSelection);
		}

		public UIAction createUIAction()
		{
			// The action is looked up from the widget XML, then bound to this controller before
			// initPhase2.
			UIAction uiAction = getOrCreateUIActionInstance(widgetXml);
			if (uiAction != null)
			{
				uiAction.setUiActionController(this);
				uiAction.initPhase2();
			}
			return uiAction;
		}

		@Override
		public SelectionSet getSelections()
		{
			return selectionSet;
		}

		@Override
		public void dispose()
		{
			// The selection set is disposed before the base controller.
			selectionSet.dispose();
			super.dispose();
		}
	}

	@Override
	protected void setWidgetComponentsEnabled(boolean enabled)
	{
		// reflect current enabled state of uiAction in the button
		uiAction.updateEnabledState();
		// The button follows the action's enabled state, not the requested value.
		button.setEnabled(uiAction.isEnabled());
	}


}
