/*
 * Default WindowEditActions: every can* method reports false and every do* method, and selectAll,
 * does nothing. Subclasses override only the operations they support.
 */
package com.evtator.client.uisupport.application;

public abstract class AbstractWindowEditActions implements WindowEditActions {

	public boolean canCopy() {
		return false;
	}

	public boolean canCut() {
		return false;
	}

	public boolean canDelete() {
		return false;
	}

	public boolean canDuplicate() {
		return false;
	}

	public boolean canEdit() {
		return false;
	}

	public boolean canNew() {
		return false;
	}

	public boolean canOpen() {
		return false;
	}

	public boolean canPaste() {
		return false;
	}

	public boolean canSave() {
		return false;
	}

	public boolean canSelectAll() {
		return false;
	}

	public void doCopy() throws Exception {
	}

	public void doCut() {
	}

	public void doDelete() throws Exception {
	}

	public void doDuplicate() throws Exception {
	}

	public void doEdit() throws Exception {
	}

	public void doNew() throws Exception {
	}

	public void doOpen() throws Exception {
	}

	public void doPaste() {
	}

	public void doSave() throws Exception {
	}

	public void selectAll() {
	}
}
