package com.evtator.client.javaclient.notes.view;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Displays a dialog to handle note items.
 */
public class NoteEditDialog extends AbstractWindow {

	/** window key. */
	public static final String KEY = "note-edit-dialog";


	/** the editor showing the note items, the input field and the button. */
	private XMLEditor xmlEditor;
	/** the note to add the new item to. */
	private Note note;
	/** the model behind the note selection view ui. */
	private NoteModel noteModel;
	/** the current mode. */
	private ModeBase mode;
	/** The context is kind of a static information holder of the notes model structures to make a new note entry to an asset. */
	private NoteContext context;
	/** if true, we don`t want to offer any edit possibility - just display. */
	private boolean isReadOnly;
	/** Frame which opened the dialog. */
	private Frame owningWindow;
	/** The button panel containing the Ok/Cancel buttons.*/
	private JComponent buttonPanel;


	// ===== SLOT and BUTTON id`s ======================================================================================

	/** button id. */
	private final static String OK = "quick-view-ok";
	/** button id. */
	private final static String CANCEL = "quick-view-cancel";
	/** button id. */
	private final static String ADD = "quick-view-add";



	public NoteEditDialog (NoteContext context, Note note, NoteModel noteModel, boolean isReadOnly, Frame owningWindow) {
		super(KEY);
		this.context = context;
		this.noteModel = noteModel;
		this.note= note;
		this.isReadOnly = isReadOnly;
		this.owningWindow = owningWindow;
	}


	/**
	 * Creates a new window in the version of a dialog.
	 */
	protected WindowImpl createWindowComponent() {
		// The dialog is owned by the frame that opened it, so it stays tied to that frame.
		return new DialogImpl(this, owningWindow);
	}


	/**
	 * Overwritten to initialize the client side logic.
	 * @see AbstractWindow#init(Map)
	 */
	@Override
	public void init (Map<String, Object> properties) {
		xmlEditor = createXmlEditor(noteToContentXml());

		getMainPane().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

		setTitle(appSession.getLocalizedString(
								"edit-single-note-title",
								new Object[] {note.getIndex(), context.getAssetRef().getAsset().getName()}));
		// Modal, so the caller waits until the dialog closes.
		setModal(true); // TODO: do we want to have that object modal to the asset ???


		// Choose the starting mode. A note with no items always opens for entry, even when
		// isReadOnly is true. Otherwise read-only shows the note, and anything else offers an Add
		// button.
		if (note.getItemList().size() == 0){
			// an empty note, nothing there
			setMode(new NewNoteMode());
		}
		else if (isReadOnly){
			// activate the show mode if its readonly...
			setMode(new ReadOnlyMode());
		}
		else {
			setMode(new ReadyForEditMode());
		}
	}


	/**
	 * Replace any earlier button bar so mode switches never stack panels, then revalidate so the
	 * new bar is laid out.
	 */
	private void initializeSouthPane (JButton buttonOK, JButton buttonCancel) {
		if (buttonPanel != null) {
			getMainPane().remove(buttonPanel);
		}
		buttonPanel = help(buttonOK, buttonCancel);
		getMainPane().add(buttonPanel, BorderLayout.SOUTH);
		getMainPane().validate();
	}


	private JButton createButton (String textId, ActionListener actionListener) {
		JButton button;
		button = new JButton(appSession.getLocalizedString(textId, new Object[0]));
		button.addActionListener(actionListener);
		return button;
	}


	private JComponent help (JButton okButton, JButton cancelButton) {
		JComponent result = new TransparentPanel();
		result.setBackground(Colors.getBackground());

		// Note: The order of the buttons is reversed on Macintosh.
		BoxLayout pageButtonLayout = new BoxLayout(result, BoxLayout.X_AXIS);
		result.setLayout(pageButtonLayout);
		result.add(Box.createHorizontalGlue());
		// On Macintosh, Cancel is placed before OK. Everywhere else, OK comes first. A null button
		// is simply left out, as in read-only mode where there is no Cancel.
		if ( !AppEnvironment.isMacintosh() ) {
			if (okButton != null) {
				result.add(okButton);
			}
			if (cancelButton != null) {
				result.add(cancelButton);
			}
		} else {
			if (cancelButton != null) {
				result.add(cancelButton);
			}
			if (okButton != null) {
				result.add(okButton);
			}
		}
		// The OK button, when present, becomes the root pane's default button, so Enter triggers
		// it.
		if (okButton != null) {
			getRootPane().setDefaultButton(okButton);
		}
		return result;
	}


	@Override
	public void cancel () {
		// The window is closed first, then the mode reacts. In the editing modes, that reaction
		// gives up the asset checkout.
		super.cancel(); // to close the window aso...
		mode.onForcedTermination();
	}


	private AXml noteToContentXml () {
		DateFormat dateFormat = NotesHelper.getDateFormatter();

		// create the content and put in the current user and date
		AXml contentXml = AXml.createElement("content");
		// The root content carries the current user and time, which label the entry about to be
		// typed. Each stored item below becomes one "element" child, in list order.
		String usersDisplayNameNow = NotesHelper.userIdToDisplayName(appSession, appSession.getUserID());
		String formatedDateNow = dateFormat.format(new Date());
		contentXml.setAttr("user", usersDisplayNameNow);
		contentXml.setAttr("created", formatedDateNow);
		// Example: "<display name>, <formatted now>". The date is formatted a second time here, so
		// it can differ from "created" if the clock crosses a unit boundary in between.
		contentXml.setAttr("display", usersDisplayNameNow + ", " + dateFormat.format(new Date()));

		for (Item aItem: note.getItemList()){
			AXml elementXml;
			elementXml = AXml.createElement("element");

			elementXml.setAttr("user", NotesHelper.userIdToDisplayName(appSession, aItem.getPartyId()));
			elementXml.setAttr("created", dateFormat.format(aItem.getCreationDate()));
			elementXml.setAttr("content", aItem.getContent());

			StringBuffer sb = new StringBuffer();
			// Example display: "<name>, <date>, Version: <version text>".
			sb.append(NotesHelper.userIdToDisplayName(appSession, aItem.getPartyId()))
				.append(", ")
				.append(dateFormat.format(aItem.getCreationDate()))
				.append(", ")
				.append("Version: ")
				.append(aItem.getVersionText());
			elementXml.setAttr("display", sb.toString());

			contentXml.appendChild(elementXml);
		}
		return contentXml;
	}


	private XMLEditor createXmlEditor (AXml contentXml) {
		try {
			xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(
					this, 		// AppWindow
					"quick-view-input", 			// view id from the dialog.xml
					appSession.getDialogDefinitionXml(), 		// xml definition xml
					new AXml[] {contentXml}, // content
					appSession.getCachedTableGenerator(), 		// table generator
					null, 		// binary provider
					null, 		// extension guard
					false); 	// resizeColumn

			// The editor is initialised before it is bound to this window. Later calls such as
			// getSlot("temp") rely on that finished setup.
			xmlEditor.init();
			xmlEditor.setAppWindow(this);
			return xmlEditor;
		} catch (XMLEditorException e) {
			// An editor that cannot be built leaves the dialog with no content, so the checked
			// exception is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}


	// ===== mode management, ui actions, mode dialog in detail ===================================

	/** all the mode dialogs are classes which may determine the dialogs appearance and behaviour. */
	private void setMode (ModeBase mode) {
		this.mode = mode;
		modeChanged();
	}


	/** configure the ui according the mode. */
	private void modeChanged () {
		mode.addButtons();
		mode.activateFields();
	}


	/** the mode interface. */
	private interface ModeBase  {
		/** Add the mode specific buttons to ui. */
		void addButtons ();

		/** Activate the view specified widgets for the mode. */
		void activateFields ();

		/** Mapped to cancel. */
		void onForcedTermination ();
	}


	private class ReadOnlyMode implements ModeBase {

		@Override
		public void activateFields () {
			// Slot "temp" must contain at least one element, because index 0 is accessed without a
			// check. Both the input field and its button are hidden here.
			AXml[] optionXml = xmlEditor.getSlot("temp");
			optionXml[0].setAttr("attachfield", "false");
			optionXml[0].setAttr("attachbutton", "false");
		}


		@Override
		public void addButtons () {
			JButton okButton = createButton(OK, new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// This mode checks nothing out. onForcedTermination is called only for
					// symmetry with the other modes and does nothing.
					close();
					onForcedTermination();
				};
			});

			initializeSouthPane(okButton, null);
		}


		@Override
		public void onForcedTermination () {
			// nothing to do here.
		}
	}



	/**
	 * This mode provides the editing option for an existing note item.
	 */
	private class ReadyForEditMode implements ModeBase {

		@Override
		public void activateFields () {
			// start the model update
			xmlEditor.startModelUpdate();

			AXml[] xml = xmlEditor.getSlot("temp");
			xml[0].setAttr("attachfield", "false");
			xml[0].setAttr("attachbutton", "false");
			xmlEditor.endModelUpdate();
		}

		@Override
		public void addButtons () {
			JButton addButton = createButton (ADD, new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// Switching mode rebuilds the button bar and reconfigures the input fields
					// inside the same open dialog.
					setMode(new EditMode());
				};
			});

			// Add stays disabled unless at least one of the "note_all", "note_edit" or "all"
			// permissions is granted.
			if(!PermissionManager.getPermission("note_all") && !PermissionManager.getPermission("note_edit") &&
			  !PermissionManager.getPermission("all")) {
				addButton.setEnabled(false);
			}

			JButton cancelButton = createButton(CANCEL, new CancelButtonActionListener());

			initializeSouthPane(addButton, cancelButton);
		}

		@Override
		public void onForcedTermination () {
			noteModel.abortCheckoutAsset();
		}
	}



	/**
	 * This mode and its view are dedicated to enter a new note.
	 */
	private class NewNoteMode implements ModeBase {

		@Override
		public void activateFields () {
			// start the model update
			xmlEditor.startModelUpdate();

			AXml[] xml = xmlEditor.getSlot("temp");
			// The content field is shown for typing, and the separate attach button stays hidden.
			// Wrapping the change in start/endModelUpdate lets the editor apply it as one update.
			xml[0].setAttr("attachfield", "true");
			xml[0].setAttr("attachbutton", "false");
			xmlEditor.endModelUpdate();

		}


		@Override
		public void addButtons () {
			ActionListener okButtonActionListener = new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// Stop editing first so the value still in the text field is committed before
					// "content" is read. An absent attribute reads as an empty string.
					xmlEditor.stopEditing ();
					String content = xmlEditor.getContentXml()[0].getAttr("content","");

					// note seems to be stored somewhere else; lets check it
					Note tmpNote = noteModel.getUptodateNoteReference(note);
					// A null up-to-date reference is only logged, and the dialog's own note is
					// kept. A non-null result replaces note, so the later item and persist calls
					// act on the model's copy.
					if(tmpNote == null){
						logger.info("no uptodate note-reference existent!");
					}
					else {
						note = tmpNote;
					}

					// reuse the last item if there is one, otherwise create a new one
					if (note.getLastItem() != null) {
						note.getLastItem().setContent(content);
					}
					else {
						noteModel.addNewItemToNote(note, context.getAssetRef());
						note.getLastItem().setContent(content);
					}
					// add to model and persist
					noteModel.addNote(note);
					noteModel.persist();

					close();
				}
			};

			initializeSouthPane(createButton(OK, okButtonActionListener), createButton(CANCEL, new CancelButtonActionListener()));
		}


		@Override
		public void onForcedTermination () {
			noteModel.abortCheckoutAsset();
		}
	}


	private class EditMode implements ModeBase {

		@Override
		public void activateFields () {
			// start the model update
			xmlEditor.startModelUpdate();

			AXml[] xml = xmlEditor.getSlot("temp");
			xml[0].setAttr("attachfield", "true");
			xml[0].setAttr("attachbutton", "false");
			xmlEditor.endModelUpdate();

			try {
				// A widget with id "attachfield" is expected to exist once the field has been
				// enabled above. Any NullPointerException from this focus handling is ignored.
				final XMLWidget widget = xmlEditor.getWidgetById("attachfield");
				widget.requestFocus();

				UIUtilities.scrollWidgetToVisible(widget);
				// The scroll and focus are repeated after the pending Swing events. The first
				// attempt can run before layout has settled, and a call queued this way runs after
				// it.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run () {
						UIUtilities.scrollWidgetToVisible(widget);
						widget.requestFocus();
					}
				});
			}
			catch (NullPointerException e) {
				// the source of the NPE is unknown, so lets ignore it ...
			}
		}


		@Override
		public void addButtons () {
			ActionListener okButtonActionListener = new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					xmlEditor.stopEditing ();
					String content = xmlEditor.getContentXml()[0].getAttr("content","");

					// Refresh only when the note already has items; an empty note is used as it
					// is. This assumes getUptodateNoteReference returns non-null here, since the
					// result replaces note directly with no null check.
					if (note.getItemList().size() > 0) {
						note = noteModel.getUptodateNoteReference(note);
					}

					// add item to note
					noteModel.addNewItemToNote(note, context.getAssetRef());

					// set the user content
					note.getLastItem().setContent(content);

					// persist the changes
					noteModel.persist();

					close();
				}
			};

			initializeSouthPane(createButton(OK, okButtonActionListener), createButton(CANCEL, new CancelButtonActionListener()));
		}


		@Override
		public void onForcedTermination () {
			noteModel.abortCheckoutAsset();
		}
	}


	/**
	 * Actions any mode has to perform on cancel.
	 */
	private class CancelButtonActionListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			close();
			// Closing the window and ending the current mode are coupled here, so every mode's
			// Cancel button releases its checkout in the same way.
			mode.onForcedTermination();
		}
	}
}
