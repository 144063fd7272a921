/*
 * Models a book as a layout document that holds entry documents in place of layout elements.
 * Element queries return empty sets, add nothing, or return null, while selection, change
 * detection, execution and XML output all go through the entries in the documents set.
 * updateFromXml keeps that set in step with the document children of the book XML. It marks every
 * entry as not found, creates or updates the listed ones, and then disposes and removes the rest.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.util.FileUtil;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A document with book structure.
 */
public abstract class BookDocument extends LayoutDocument {

	/**
	 * One instance is shared by every book and returned directly by getElements and
	 * getMasterElements, so callers must not add to it.
	 */
	private static final LayoutElementSet<LayoutElement> EMPTY_ELEMENT_SET = new LayoutElementSet<LayoutElement>();

	/**
	 * The entry documents of this book.
	 */
	protected final LayoutElementSet<BookEntryDocument> documents = new LayoutElementSet<BookEntryDocument>();

	/**
	 * Cast a layout document to this type.
	 */
	public static BookDocument cast(LayoutDocument document)
	{
		// A null document passes through as null, and any document that is not a book raises a
		// ClassCastException naming its class.
		if (document == null || document instanceof BookDocument)
			return (BookDocument) document;

		throw new ClassCastException("document is not a BookDocument: " + document + " (" + document.getClass().getSimpleName() + ")");
	}

	/**
	 * Test if the xml is a Book.
	 */
	public static boolean isBookDocument(AXml documentXml)
	{
		// A missing type attribute yields false, and the match against "book" is case-sensitive.
		String type = documentXml.getAttr("type");
		return type != null && type.equals("book");
	}

	/**
	 * Constructs a book document model.
	 */
	protected BookDocument(LayoutApplication layoutApplication)
	{
		super(layoutApplication);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		documents.clear();
	}

	/**
	 * Only empties the entry set, without calling the superclass clear.
	 */
	@Override
	public void clear()
	{
		documents.clear();
	}

	public final LayoutElementSet<BookEntryDocument> getDocuments()
	{
		return documents;
	}

	/*
	 * Elements
	 */

	@Override
	public Iterable<LayoutElement> getAllElements()
	{
		return EMPTY_ELEMENT_LIST;
	}

	@Override
	public <T extends LayoutElement> void getElementsByClass(Class<T> c, Collection<? super T> result)
	{
		// no elements in book
	}

	@Override
	public <T extends LayoutElement> void getElementsByType(ElementType<T> type, Collection<? super T> result)
	{
		// no elements in book
	}

	@Override
	public LayoutElement getElementByUid(String uid)
	{
		// no elements in book
		return null;
	}

	@Override
	public LayoutElement getElementByUidEx(String uid)
	{
		// no elements in book
		return null;
	}

	@Override
	public LayoutElementSet<LayoutElement> getElements()
	{
		return EMPTY_ELEMENT_SET;
	}

	/**
	 * The entries themselves serve as the selectable items of a book.
	 */
	@Override
	public Collection<? extends LayoutElement> getSelectionElements()
	{
		return documents;
	}

	@Override
	public LayoutElementSet<LayoutElement> getMasterElements()
	{
		return EMPTY_ELEMENT_SET;
	}

	@Override
	public boolean isBook()
	{
		return true;
	}

	@Override
	public boolean isChanged()
	{
		// The book counts as changed when its own state is new, deleted or modified, or when any
		// single entry reports a change.
		if (isNewDeletedOrModified())
			return true;
		for (BookEntryDocument document : documents)
			if (document.isChanged())
				return true;
		return false;
	}

	public BookEntryDocument getDocumentByUid(String uid)
	{
		return documents.getByUid(uid);
	}

	/**
	 * The Ex lookups wrap the plain ones and throw a RuntimeException naming the key and this book
	 * in place of returning null.
	 */
	public BookEntryDocument getDocumentByUidEx(String uid)
	{
		BookEntryDocument result =getDocumentByUid(uid);
		if (result == null)
			throw new RuntimeException("document with uid '" + uid + "' not found in book " + this);
		return result;
	}

	public BookEntryDocument getDocumentByFile(File file)
	{
		// Linear scan that returns the first entry whose file FileUtil.isSameFile matches.
		for (BookEntryDocument document : documents)
			if (FileUtil.isSameFile(file, document.getFile()))
				return document;
		return null;
	}

	public BookEntryDocument getDocumentByFileEx(File file)
	{
		BookEntryDocument result = getDocumentByFile(file);
		if (result == null)
			throw new RuntimeException("document with file '" + file.getPath() + "' not found in book " + this);
		return result;
	}

	public BookEntryDocument getDocumentByBookIndex(int index)
	{
		// Because getBookIndex defaults to -1, asking for index -1 returns the first entry that
		// has no book_index attribute.
		for (BookEntryDocument document : documents)
			if (document.getBookIndex() == index)
				return document;
		return null;
	}

	public BookEntryDocument getDocumentByBookIndexEx(int index)
	{
		BookEntryDocument result = getDocumentByBookIndex(index);
		if (result == null)
			throw new RuntimeException("document with book index " + index + " not found in book " + this);
		return result;
	}

	@Override
	public Iterable<LayoutElement> getChangedElementsForExecute()
	{
		ArrayList<LayoutElement> result = new ArrayList<>();
		// Only changed entries are returned, so a book whose entries are all unchanged yields an
		// empty list.
		for (BookEntryDocument document : documents)
			if (document.isChanged())
				result.add(document);
		return result;
	}

	/*
	 * Xml
	 */

	@Override
	protected void updateFromXml()
	{
		super.updateFromXml();

		// set old contained documents to not found
		for (LayoutDocument document : documents)
		{
			assert !document.isDisposed() : "document " + document + " is disposed";
			document.found = false;
		}

		// Each document child is matched by uid. For example, with entries A and B held and
		// children B and C in the XML, B is updated and C is created, while A stays not found and
		// is disposed below.
		for (AXml documentXml = xml.find("document"); documentXml != null; documentXml = documentXml.findNext())
		{
			String uid = documentXml.getAttr("uid");
			BookEntryDocument document = getDocumentByUid(uid);
			if (document == null)
			{
				document = new BookEntryDocument(this, documentXml);
				documents.add(document);
			}
			else
			{
				document.updateMeFromXml(documentXml);
			}
			document.found = true;
		}

		// remove contained documents no longer present in the xml
		for (Iterator<BookEntryDocument> iter = documents.iterator(); iter.hasNext();)
		{
			LayoutDocument document = iter.next();
			if (!document.found)
			{
				document.dispose();
				// Removal goes through the iterator so the set can be changed while it is being
				// walked.
				iter.remove();
			}
		}
	}

	@Override
	public Set<FileLink> getPlacedFilesOnImport()
	{
		Set<FileLink> result = new ListSet<FileLink>(20);
		// Only allowed while the book has no asset ID yet; otherwise an
		// UnsupportedOperationException is thrown.
		if (getAssetID() != -1L)
			throw new UnsupportedOperationException("getPlacedFilesWithoutSlug called on book document having already an asset slug: " + this);
		for (BookEntryDocument document : documents)
		{
			// Only entries without a slug and with a resolvable file are collected, each as a
			// FileLink created from this book and the entry's file.
			if (document.getSlug().isNull())
			{
				FileBase file = document.getFile();
				if (file != null)
					result.add(FileLink.createFromFile(this, file));
			}
		}
		return result;
	}

	@Override
	public AXml toFlatXml()
	{
		// The flat XML is the same as toXml, with the entry XML nested inside.
		return toXml();
	}

	@Override
	public AXml toXml()
	{
		AXml resultXml = super.toXml();
		// Entry XML is appended as children of the book XML, in the iteration order of the set.
		for (LayoutDocument document : documents)
			resultXml.appendChild(document.toXml());
		return resultXml;
	}

	@Override
	public AXml toDebugXml()
	{
		AXml resultXml = super.toDebugXml();
		for (LayoutDocument document : documents)
			resultXml.appendChild(document.toDebugXml());
		return resultXml;
	}

	@Override
	public String toString()
	{
		// A disposed book prints only its uid and leaves out name, asset ID and file.
		if (isDisposed())
			return "book[uid=" + uid + ", disposed)";
		else
			return "book[uid=" + uid + ", name=" + getName() + ", assetID=" + getAssetID() + ", file=" + getFile() + "]";
	}

}
