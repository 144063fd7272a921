/*
 * Converts notes between Note/Item objects and their XML under an asset, maps an asset's pages to
 * element idx and browsing position, and answers note permission checks for a session.
 * assetToNoteList reads the same element and attribute names that noteModelToXml writes.
 * pageIndexPageIdxList combines page paging numbers with the preview storages of all pages, and
 * getPageElementIdx searches its result by position. The remaining static helpers format mouse
 * events, dates and party names and write caller-tagged log entries.
 */
package com.evtator.client.javaclient.notes.util;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.UserAction;
import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.ItemId;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XmlIterator;

import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class NotesHelper {

	/**
	 * One page entry built by pageIndexPageIdxList; idx is -1 when the page had neither paging nor
	 * a storage entry.
	 */
	public static class IdxPaging {
		/** element idx of the page */
		public int				idx;
		/** paging number of the page */
		public int				paging;
		/** position of the page in the browsing order */
		public int				pos;
	}

	/**
	 * Name of the root element that noteModelToXml creates.
	 */
	public static final String	ACTUAL_NOTES	= "actual_notes";
	/**
	 * Element names used both when reading notes in assetToNoteList and when writing them in
	 * noteModelToXml.
	 */
	private static final String	ITEM			= "item";
	private static final String	NOTE			= "note";


	public NotesHelper() {
		super();

	}

	/**
	 * Returns an empty list when the asset has no actual notes XML.
	 */
	public static List<Note> assetToNoteList(final AssetRef assetRef) {
		final List<Note> noteList = new ArrayList<Note>();

		AXml ans = assetRef.getAsset().getActualNotes();

		if (ans != null) {
			XmlIterator<AXml> noteIterator = ans.findAll(NOTE);

			int i = 1;

			boolean thereIsNoIndexSomewhere = true;

			for (AXml noteXml : noteIterator) {

				final Note note = new Note();

				// Missing offsets default to -1.0 rather than failing.
				note.setxOffset(noteXml.getAttrDouble("x-offset-mm", -1.0));
				note.setyOffset(noteXml.getAttrDouble("y-offset-mm", -1.0));

				note.setElementIdx(noteXml.getAttrInt("element-idx"));

				i++;

				final List<Item> itemList = note.getItemList();

				XmlIterator<AXml> itemIterator = noteXml.findAll(ITEM);
				for (AXml itemXml : itemIterator) {

					final Item item = new Item();

					item.setContent(itemXml.getAttr("content", ""));

					item.setCreationDate(itemXml.getAttrDate("created-at"));

					item.setPartyId(itemXml.getAttrInt("party-id"));

					// Each item gets a fresh ItemId, and a missing version attribute becomes the
					// text "-1", which noteModelToXml skips when writing.
					item.setVersion((new ItemId()));

					item.setVersionText(itemXml.getAttr("version", "-1"));

					itemList.add(item);

				}

				noteList.add(note);
			}

			// The index is never read from the XML: each note gets its 1-based position in
			// document order, so three notes get 1, 2 and 3.
			if (thereIsNoIndexSomewhere) { // set the index by the order in the saved list
				for (int ii = 0; ii < noteList.size(); ii++) {
					noteList.get(ii).setIndex(ii + 1);
				}

			}
		}

		return noteList;
	}

	/**
	 * Rebuilds the whole page list on each call and returns the idx of the entry whose pos
	 * matches, or -1 when none does.
	 */
	public static int getPageElementIdx(final int pageIndex, final AssetRef assetRef) {
		List<IdxPaging> pageIdxList = pageIndexPageIdxList(assetRef);

		for (IdxPaging idxPaging : pageIdxList) {
			if (idxPaging.pos == pageIndex) {
				return idxPaging.idx;
			}
		}
		return -1;
	}

	/**
	 * Builds the list of pages with their element idx, paging number and browsing position.
	 * 
	 * @param assetRef
	 *            the asset whose pages are listed
	 * @return the pages in browsing order
	 */
	public static List<IdxPaging> pageIndexPageIdxList(final AssetRef assetRef) {
		List<IdxPaging> pageIdxs = new ArrayList<NotesHelper.IdxPaging>();

		// idx to paging
		Map<Integer, Integer> idxPagingMap = new HashMap<Integer, Integer>();

		// paging to idx
		Map<Integer, Integer> pagePosMap = new TreeMap<Integer, Integer>();
		boolean notAllPagingSetFlag = false;

		ArrayList<Integer> pagingList = new ArrayList<Integer>();

		// Pages with paging get an entry in both maps; every page adds one value to pagingList (-1
		// when unset), so its positions match the page iteration order. If two pages share a
		// paging number, pagePosMap keeps the idx of the later one.
		for (final AssetElement element : assetRef.struct().getPagesIter(AssetTyping.AssetRelType.ACTUAL)) {
			if (element.getPaging() > -1) {
				idxPagingMap.put(element.getIdx(), element.getPaging());
				pagePosMap.put(element.getPaging(), element.getIdx());
				pagingList.add(element.getPaging());
			} else {
				notAllPagingSetFlag = true;
				pagingList.add(-1);
			}
		}

		StorageItem[] storages = AssetPermissionManager
				.getPreviewStoragesOfAllPages(assetRef.getAsset());

		List<StorageItem> storageList = new ArrayList<StorageItem>(storages.length);
		// Null entries are kept so that list positions stay aligned with the page order.
		for (StorageItem storage : storages) {
			storageList.add(storage);
		}

		// With no paging anywhere, order comes from the storages alone: for storages [s(idx 7),
		// null] the result is {idx 7, paging 0, pos 0} and {idx -1, paging 1, pos 1}.
		if (idxPagingMap.isEmpty()) { // no page element has paging set
			for (int pageIndex = 0; pageIndex < storageList.size(); pageIndex++) {

				IdxPaging idxPaging = new IdxPaging();

				StorageItem stoItem = storageList.get(pageIndex);
				idxPaging.idx = stoItem == null ? -1 : stoItem.getElementIdx();
				idxPaging.paging = pageIndex;
				idxPaging.pos = pageIndex;

				pageIdxs.add(idxPaging);
			}

		} else if (notAllPagingSetFlag) {
			// when some but not all elements have paging set, iterate over list; else paging nr and page ele seq should be same

			for (int elemIndex = 0; elemIndex < pagingList.size(); elemIndex++) {

				// A page with paging keeps that paging and takes its idx from pagePosMap; a page
				// without paging uses its position as paging and the storage at that position for
				// idx. For pagings [2, -1] the entries are pos 0 paging 2 and pos 1 paging 1.
				int paging = pagingList.get(elemIndex);

				if (paging > -1) {

					IdxPaging idxPaging = new IdxPaging();
					idxPaging.paging = paging;
					idxPaging.idx = pagePosMap.get(paging);
					idxPaging.pos = elemIndex;
					pageIdxs.add(idxPaging);
				} else {

					IdxPaging idxPaging = new IdxPaging();

					StorageItem stoItem = storageList.get(elemIndex);
					idxPaging.idx = stoItem == null ? -1 : stoItem.getElementIdx();
					idxPaging.paging = elemIndex;
					idxPaging.pos = elemIndex;

					pageIdxs.add(idxPaging);
				}
			}
		} else {
			// all page elements have paging set: order by paging

			int pos = 0;
			// TreeMap iterates in ascending paging order, so pages with paging 3, 1, 2 and idx 10,
			// 11, 12 become pos 0 idx 11, pos 1 idx 12, pos 2 idx 10.
			for (Map.Entry<Integer, Integer> e : pagePosMap.entrySet()) {
				IdxPaging idxPaging = new IdxPaging();
				idxPaging.paging = e.getKey();
				idxPaging.idx = e.getValue();
				idxPaging.pos = pos++;

				pageIdxs.add(idxPaging);
			}

		}
		return pageIdxs;
	}

	/**
	 * Writes notes in the model's sorted order, which assetToNoteList turns into their index when
	 * reading back.
	 */
	public static AXml noteModelToXml(final NoteModel model) {

		List<Note> noteList = model.getNoteListSorted();

		return noteModelToXml(noteList);
	}

	/**
	 * @param noteList
	 * @return AXml actual_notes or null when no Note found
	 */
	public static AXml noteModelToXml(final List<Note> noteList) {

		// Returns null, not an empty element, for an empty list, so callers must handle null.
		if (noteList.size() == 0) {
			return null;
		}

		AXml actualNotesXml = AXml.createElement(ACTUAL_NOTES);
		// Only the root and each item element are marked transactional; note elements are not.
		DXml.setTransactional(actualNotesXml, true);

		for (final Note note : noteList) {

			AXml noteXml = AXml.createElement(NOTE);
			// Only offsets and element idx are written per note; the index is rebuilt from order
			// on reading.
			noteXml.setAttr("x-offset-mm", note.getxOffset());
			noteXml.setAttr("element-idx", note.getElementIdx());
			noteXml.setAttr("y-offset-mm", note.getyOffset());

			actualNotesXml.appendChild(noteXml);

			final List<Item> itemList = note.getItemList();

			for (final Item item : itemList) {
				AXml itemXml = AXml.createElement(ITEM);

				itemXml.setAttr("party-id", item.getPartyId());
				// could happen there is no version written => "-1"
				if (!item.getVersionText().equals("-1")) {
					itemXml.setAttr("version", item.getVersionText());
				}
				itemXml.setAttr("content", item.getContent());
				// Content is written even when empty; assetToNoteList reads a missing content as
				// an empty string.
				itemXml.setAttr("created-at", item.getCreationDate());

				DXml.setTransactional(itemXml, true);

				noteXml.appendChild(itemXml);
			}
		}
		return actualNotesXml;
	}

	/**
	 * Builds a multi-line text starting with the given type, then modifiers, click count, position
	 * and point, each coordinate pair written as x' y.
	 */
	public static String showEventData(final MouseEvent e, final String type) {
		String endl = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer(type).append(endl);

		sb.append("ModifiersEx: ").append(e.getModifiersEx()).append(endl);
		sb.append("ClickCount : ").append(e.getClickCount()).append(endl);
		sb.append("Position   : ").append(e.getX()).append("' ").append(e.getY()).append(endl);
		sb.append("Point      : ").append(e.getPoint().x).append("' ").append(e.getPoint().y)
				.append(endl);

		return sb.toString();
	}

	public static String userIdToDisplayName(final ApplicationSession appSession, final int userId) {
		CachedTable<Party> partyTable = appSession.getCachedTables().getTable(Party.class);
		// The cached entry is cast through Object to Party before use.
		Party party = (Party) (Object) partyTable.getEntry(Party.newPk(userId));

		if (party != null) {
			return party.getDisplayName();
		}

		// Returns an empty string when no cached party has this id.
		return "";

	}

	public static DateFormat getDateFormatter() {

		// Creates a new formatter on each call, with medium date and short time styles in the
		// current session's locale.
		return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
				java.text.DateFormat.SHORT, ApplicationSession.getSession().getLocale());
	}

	/**
	 * Logs the message at FINER under a logger named after the calling class and method, so it
	 * appears only when that logger allows FINER.
	 */
	public static void debug(final String message) {

		// index 0 is getStackTrace, 1 is this method, 2 is the caller
		StackTraceElement caller = Thread.currentThread().getStackTrace()[2];

		StringBuffer sb = new StringBuffer();
		sb.append(" called by ").append(caller.getClassName()).append(".")
				.append(caller.getMethodName());
		sb.append(message).append(System.getProperty("line.separator"));

		Logger.getLogger(caller.getClassName() + "." + caller.getMethodName()).log(Level.FINER,
				message);

	}

	public static boolean hasPermisson(final NoteContext context, UserAction userAction,
			final List<Note> notes, final Integer userId) {
		// Non-owner access is checked first and decides every action; read-only non-owner access
		// allows reading at most; without either the result is false.
		DomainAccess assetDomain = context.getAssetRef().getAsset().getDomainAccess();
		if (AssetPermissionManager.hasNonOwnerAccess(context.getAssetRef().getAsset())) {
			// Holding "all" or "note_all" in the asset's domain grants every action before the
			// switch is reached.
			if (PermissionManager.hasDomainPermission(context.getAppSession(),
					"all", assetDomain)
					|| PermissionManager.hasDomainPermission(context.getAppSession(),
							"note_all", assetDomain)) {
				return true;
			}
			switch (userAction) {
			case READ_NOTE:
				// Reading is checked with session-wide permissions, not against the asset's
				// domain, unlike the other actions.
				if (PermissionManager.getPermission(context.getAppSession(),
						"note_edit")
						|| PermissionManager.getPermission(context.getAppSession(),
								"note_readonly")) {
					return true;
				}
				return false;
			case DRAG_NOTE:
				if (PermissionManager.hasDomainPermission(context.getAppSession(),
						"note_edit", assetDomain)
						|| PermissionManager.hasDomainPermission(context.getAppSession(),
								"note_create", assetDomain)) {
					return true;
				}
				return false;
			case CREATE_NOTE:
				if (PermissionManager.hasDomainPermission(context.getAppSession(),
						"note_create", assetDomain)) {
					return true;
				}
				return false;
			case EDIT_NOTE:
				if (PermissionManager.hasDomainPermission(context.getAppSession(),
						"note_edit", assetDomain)) {
					return true;
				}
				return false;
			case DELETE_NOTE:

				if (PermissionManager.hasDomainPermission(context.getAppSession(),
						"note_delete", assetDomain)) {
					return true;
				}
				// With "note_delete_own", deletion is allowed only if the first item of every note
				// belongs to userId; an empty notes list yields true.
				if (PermissionManager.hasDomainPermission(context.getAppSession(),
						"note_delete_own", assetDomain)) {

					for (Note aNote : notes) {
						if (aNote.getItemList().get(0).getPartyId() != userId) {
							return false;
						}
					}
					return true;
				}
				return false;
			default:
				return false;
			}
		}
		else if (AssetPermissionManager.hasNonOwnerAccessReadOnly(context.getAssetRef().getAsset())) {

			switch (userAction) {
			case READ_NOTE:
				// Under read-only access only READ_NOTE can pass, checked through the
				// getPermission form that takes no session.
				if (PermissionManager.getPermission("note_all")
						|| PermissionManager.getPermission("note_readonly")) {
					return true;
				}
				return false;
			default:
				return false;
			}

		}
		return false;
	}

	/**
	 * True only when the session holds none of the six note permissions.
	 */
	public static boolean hasNoNotePermission(final ApplicationSession appSession) {
		return !PermissionManager.getPermission(appSession, "note_all")
				&& !PermissionManager
						.getPermission(appSession, "note_create")
				&& !PermissionManager
						.getPermission(appSession, "note_delete")
				&& !PermissionManager.getPermission(appSession,
						"note_delete_own")
				&& !PermissionManager.getPermission(appSession, "note_edit")
				&& !PermissionManager.getPermission(appSession,
						"note_readonly");
	}
}
