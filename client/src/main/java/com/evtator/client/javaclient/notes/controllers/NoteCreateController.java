package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.layout.NoteLayoutPopupMenu;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.layout.NotePainter;
import com.evtator.client.javaclient.notes.view.layout.ViewHelper;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Controller for creating a note.
 */
public class NoteCreateController implements ActionListener {

	private NoteContext context;
	private Frame owningWindow;
	private NoteModel noteModel;
	private NotePainter notePainter;

	public NoteCreateController(NoteContext context, Frame owningWindow, NoteModel noteModel, NotePainter notePainter) {
		this.context = context;
		this.owningWindow = owningWindow;
		this.noteModel = noteModel;
		this.notePainter = notePainter;
	}

	/**
	 * The menu item's parent must be a NoteLayoutPopupMenu; another parent causes a
	 * ClassCastException.
	 */
	public void actionPerformed(ActionEvent e) {
		JMenuItem source = (JMenuItem) e.getSource();
		NoteLayoutPopupMenu menu = (NoteLayoutPopupMenu) source.getParent();
		// Position where the popup menu was opened.
		Point p = menu.getPosition();
		// Determine the page the pixel is located on.
		int pageIndex = notePainter.getPageIndexAtPixelPos(p.x, p.y);
		// Index of the page element belonging to the determined page
		int pageElementIdx = NotesHelper.getPageElementIdx(pageIndex, context.getAssetRef());
		// A negative index means no page element is linked to the clicked page, so the click is
		// ignored.
		if (pageElementIdx >= 0) {
			// Calc coordinates with respect to the linked page.
			Pair<Double, Double> position = ViewHelper.transformToPageBasedCoordinates(
					notePainter.getPageBounds(pageIndex), p,
					notePainter.getDpiOfPage(pageIndex), notePainter.getActualScaleFactor());
			// Create the note.
			CreateNote.executeAction(context, pageIndex, pageElementIdx, position.first, position.second, owningWindow, noteModel);
		}
	}
	
}
