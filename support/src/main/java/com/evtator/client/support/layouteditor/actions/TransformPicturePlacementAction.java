/*
 * Applies a scale, an offset and a rotation to the placement of a picture box in the live
 * document. execute locks the model and runs executeInternal. That method resolves the box,
 * requires a placed picture box, writes the values into a clone of the placement, installs the
 * clone and flags the box, its page and the model as changed.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;

public class TransformPicturePlacementAction extends LayoutEditorAction {

	/**
	 * Mutable holder for the values the action writes into the placement: the x and y scale, the x
	 * and y offsets in millimetres, and the rotation angle, all passed on unchanged.
	 */
	public static class Transformation {
		public double scaleX;
		public double scaleY;
		public double xOffsetMm;
		public double yOffsetMm;
		public double rotationAngle;
	}
	
	private Box targetBox;
	private final Transformation transformation;
	private Document document;

	public TransformPicturePlacementAction(ApplicationSession appSession, LayoutEditorModel model, Box targetBox, Transformation transformation) {
		super(appSession, model);
		this.targetBox = targetBox;
		this.transformation = transformation;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("placeholder-planning-action-transform-picture");
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		model.lockModel(this, 60000);
		try {
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws UserCancelledException, Throwable {
		// The document is not cloned here, so every change below goes straight into the model's
		// document.
		document = model.getDocument();
		targetBox = document.findComponent(targetBox);
		if (targetBox == null) {
			return;
		}
		// A non-picture box or an empty box is reported as an exception rather than ignored.
		if (!targetBox.isPictureBox()) {
			throw new Exception("Attempt to apply transformation on non picture box: " + targetBox);
		}
		if (!targetBox.hasPlacement()) {
			throw new Exception("Attempt to apply transformation on empty box: " + targetBox);
		}
		
		Placement placement = targetBox.getPlacement();
		assert(placement != null);
		// The values are set on placement.clone() and not on the instance held by the box, which
		// only sees them through setPlacement.
		placement = placement.clone();
		
		placement.setOffsetMm(transformation.xOffsetMm, transformation.yOffsetMm);
		placement.setScale(transformation.scaleX, transformation.scaleY);
		placement.setRotation(transformation.rotationAngle);
		targetBox.setPlacement(placement, true);
		// After the state bits are set, checkState re-evaluates the box, and the page is marked as
		// well.
		targetBox.setStateBits(new Integer [] { 12, 2 });
		targetBox.checkState();
		targetBox.getPage().setStateBits(new Integer [] { 2 });
		
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}

}
