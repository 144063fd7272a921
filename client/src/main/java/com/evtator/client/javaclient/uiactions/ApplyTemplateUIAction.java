/*
 * Lets the user pick a template asset and apply it to whatever the window's planning or schedule
 * component shows. initPhase2 looks up the first dockable component under the keys "planning" and
 * "schedule". Every later step prefers the planning component and falls back to the schedule one:
 * the enabled state, finding the target and applying the template. A click checks for a target,
 * then runs ApplyTemplateAction under a progress dialog through ActionManager. That action asks
 * the asset manager for templates that match the target's main asset type, lets the user choose
 * one, and applies it, restoring the planning asset tree if applying fails.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.dialogs.SelectItemDialog;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.List;

public class ApplyTemplateUIAction extends AssetUIAction {
	/**
	 * Both fields stay null until initPhase2 finds a matching dockable component, and either may
	 * stay null if the window has none.
	 */
	private PlanningComponent planningComponent;
	private ScheduleComponent scheduleComponent;

	public ApplyTemplateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// This runs before initPhase2, so both components are still null here and the action
		// starts out disabled.
		setEnabled(calculateEnabledState());
	}

	@Override
	public void initPhase2() {
		super.initPhase2();
		// Without a window no components are looked up, and the action has no target.
		if (getAbstractWindow() != null) {
			List<DockableComponent> components = getAbstractWindow().getDockableComponentsController().getComponentsByKey(
					"planning");
			// Only the first component registered under the key is used; an empty list leaves the
			// field null, and the cast expects the component under "planning" to be a
			// PlanningComponent.
			this.planningComponent = (PlanningComponent) (components.size() > 0 ? components.get(0) : null);
			components = getAbstractWindow().getDockableComponentsController().getComponentsByKey("schedule");
			// The same lookup for the schedule component, with the same first-match and empty-list
			// rules.
			this.scheduleComponent = (ScheduleComponent) (components.size() > 0 ? components.get(0) : null);
		}
	}

	@Override
	public void uiActionPerformed(final ActionEvent e) {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

		// Checked here so the user gets an error dialog; inside the action a missing target ends
		// the run without any message.
		if (getTargetAssetRef() == null) {
			String title = this.appSession.getLocalizedString("error");
			String message = this.appSession.getLocalizedString("action-apply-template-notarget");
			DialogFactory.showErrorDialog(title, message, this.window.getWindowComponent());
			return;
		}

		Action action = new ApplyTemplateAction();

		// The description, which is this UI action's text, is handed to the progress dialog
		// together with the action itself.
		Progress progress = new DefaultProgressDialog(this.appSession, this.window.getWindowComponent(), action.getDescription(),
				null, action);

		ActionManager.execute(action, progress, this.defaultActionStateListener);
	}

	@Override
	public boolean calculateEnabledState() {
		// The action is enabled once at least one target component was found; this does not check
		// whether that component currently has an asset.
		return (this.planningComponent != null || this.scheduleComponent != null);
	}

	private class ApplyTemplateAction extends Action {

		ApplyTemplateAction() {
			super(ApplyTemplateUIAction.this.appSession);
		}

		/**
		 * The progress display is hidden before each dialog the user must answer and is shown
		 * again before the apply step.
		 */
		public void execute() throws Throwable {
			setIndeterminateProgress(true);
			progressLog("action-apply-template-find-templates");
			// get existing templates
			DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
			AssetRef target = getTargetAssetRef();
			// The target is read again when the action executes; if there is none, the action ends
			// quietly.
			if (target == null) {
				return;
			}
			String templateType = getTemplateType();
			boolean masterStorageNeeded = getMasterStorageNeeded();
			// Templates are looked up by the database value of the target's main asset type, with
			// the fixed template type "is-template" and no master storage requirement.
			String assetType = Asset.AssetType.getMainType(target.getAsset().getType()).getDBValue();
			AssetRef[] templates = assetManager.getTemplateAssetRefs(this, target, assetType, templateType, masterStorageNeeded,
					true);
			// select template
			if (templates == null || templates.length == 0) {
				String mssg = ApplyTemplateUIAction.this.appSession.getLocalizedString("action-apply-template-none-available");
				String title = ApplyTemplateUIAction.this.appSession.getLocalizedString("error");
				hide();
				DialogFactory.showErrorDialog(title, mssg, ApplyTemplateUIAction.this.window.getWindowComponent());
			} else {
				hide();
				progressLog("action-apply-template-select");
				// selectTemplate opens a selection dialog; null means the user chose nothing, and
				// the action ends without applying anything.
				final AssetRef template = selectTemplate(templates);
				if (template == null) {
					return; // cancel
				}
				this.logger.info("Apply template: " + template.getAsset().getName());
				show();
				// apply template
				progressLog("action-apply-template-apply");
				// The apply step runs through UIUtilities.invokeAndWaitEx, and an exception thrown
				// inside is rethrown so the action ends as failed.
				UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {

					@Override
					public void run() throws Exception {
						try {
							applyTemplate(template);
						} catch (Exception e) {
							ApplyTemplateAction.this.logger.warning("Error applying template: " + e.getMessage());
							if (ApplyTemplateUIAction.this.planningComponent != null) {
								// Only the planning model's asset tree is restored after a failed
								// apply; a schedule component gets no such restore.
								ApplyTemplateUIAction.this.planningComponent.getModel().restoreAssetTree();
							}
							throw e;
						}
					}
				});
			}
		}

		@Override
		public String getDescription() {
			// The UI action's text doubles as the action description.
			return ApplyTemplateUIAction.this.getText();
		}
	}

	/**
	 * Wraps each template so the dialog shows it by name and ID, then unwraps the chosen item;
	 * returns null when nothing is chosen.
	 */
	private AssetRef selectTemplate(AssetRef[] templates) {
		TemplateComboboxItem[] items = new TemplateComboboxItem[templates.length];
		for (int i = 0; i < templates.length; i++) {
			items[i] = new TemplateComboboxItem(templates[i]);
		}
		String title = this.appSession.getLocalizedString("action-apply-template-select");
		String prompt = this.appSession.getLocalizedString("action-apply-template-available");
		TemplateComboboxItem item = SelectItemDialog.selectItem(this.appSession, title, prompt, items,
				this.window.getWindowComponent());
		if (item == null) {
			return null;
		} else {
			return item.assetRef;
		}
	}

	private class TemplateComboboxItem {

		AssetRef assetRef;

		public TemplateComboboxItem(AssetRef assetRef) {
			this.assetRef = assetRef;
		}

		@Override
		public String toString() {
			// For example, a template named Gala with ID 42 is shown as "Gala (ID 42)", which
			// tells apart templates that share a name.
			return this.assetRef.getAsset().getName() + " (ID " + this.assetRef.getAsset().getId() + ")";
		}
	}

	/**
	 * Return the asset ref.
	 * 
	 * @return Asset ref.
	 */
	private AssetRef getTargetAssetRef() {
		// The planning component wins when both exist; applyTemplate uses the same order, so the
		// template goes to the component whose asset was the target.
		if (this.planningComponent != null) {
			return this.planningComponent.getModel().getRootAssetRef();
		} else if (this.scheduleComponent != null) {
			return this.scheduleComponent.getAssetRef();
		} else {
			return null;
		}
	}

	/**
	 * Fixed arguments for the template lookup in execute, together with getMasterStorageNeeded.
	 */
	private String getTemplateType() {
		return "is-template";
	}

	private boolean getMasterStorageNeeded() {
		return false;
	}

	private void applyTemplate(AssetRef template) {
		if (this.planningComponent != null) {
			this.planningComponent.getModel().applyTemplate(template);
		} else if (this.scheduleComponent != null) {
			this.scheduleComponent.applyTemplate(template);
		}
	}
}
