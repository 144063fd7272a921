/*
 * Models one entry of a book as a layout document without elements of its own, tied to the
 * BookDocument it was built for. Once the entry is open its asset ID comes from the slug, and
 * otherwise from the name of the folder holding its file. Relative file paths are resolved against
 * the folder of the book's file. createCmdXml adds the entry type and, for entries without a uid,
 * either the file path of a deleted entry or the book index.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSet;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * A document entry with book structure.
 */
public class BookEntryDocument extends LayoutDocument {

	private static final LayoutElementSet<LayoutElement> EMPTY_ELEMENT_SET = new LayoutElementSet<LayoutElement>();

	/**
	 * The book document this belongs to.
	 */
	private final BookDocument bookDocument;

	/**
	 * Cast a layout document to this type.
	 */
	public static BookEntryDocument cast(LayoutDocument document)
	{
		if (document == null || document instanceof BookEntryDocument)
			return (BookEntryDocument) document;

		throw new ClassCastException("document is not a BookEntryDocument: " + document + " (" + document.getClass().getSimpleName() + ")");
	}

	/**
	 * Constructs a book entry document model from its xml.
	 */
	protected BookEntryDocument(BookDocument bookDocument, AXml xml)
	{
		// The layout application is taken from the owning book, and the XML is applied only after
		// the book reference is set.
		super(bookDocument.getLayoutApplication());
		this.bookDocument = bookDocument;
		updateDocument(xml);
	}

	public final BookDocument getBookDocument()
	{
		return bookDocument;
	}

	@Override
	public boolean isBook()
	{
		return false;
	}

	@Override
	public long getAssetID()
	{
		// An entry with a uid reads the ID from its slug; without a uid it falls back to the
		// folder name, widened from int to long.
		if (isOpen())
			return getSlug().getAssetID();
		else
			return getAssetIdFromPath();
	}

	/**
	 * Retrieves the assetID from the parent folder containing the selected file (if available)
	 *
	 * @return the assetID, or -1
	 */
	public int getAssetIdFromPath()
	{
		// Parses the name of the file's parent folder. A file in folder 1234 gives 1234, while a
		// folder named chapters or a file without a parent gives -1.
		File file = getFile();
		if (file != null)
		{
			file = file.getParentFile();
			if (file != null)
				return TypeConversion.toInteger(file.getName(), -1);
		}
		return -1;
	}

	public boolean isOpen()
	{
		return getUid() != null;
	}

	@Override
	protected void checkManualAssetID()
	{
		// book entries may have asset ID -1
	}

	public String getDocumentType()
	{
		return getAttribute("type", "document");
	}

	public int getBookIndex()
	{
		return getAttributeInt("book_index", -1);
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
	public LayoutElement getElementByUid(String uid)
	{
		return null;
	}

	@Override
	public LayoutElement getElementByUidEx(String uid)
	{
		return null;
	}

	@Override
	public LayoutElementSet<LayoutElement> getElements()
	{
		return EMPTY_ELEMENT_SET;
	}

	@Override
	public <T extends LayoutElement> void getElementsByClass(Class<T> c, Collection<? super T> result)
	{
		// no elements in book doc entries
	}

	@Override
	public <T extends LayoutElement> void getElementsByType(ElementType<T> type, Collection<? super T> result)
	{
		// no elements in book doc entries
	}

	@Override
	public LayoutElementSet<LayoutElement> getMasterElements()
	{
		return EMPTY_ELEMENT_SET;
	}

	@Override
	public Set<FileLink> getPlacedFilesOnImport()
	{
		return Collections.emptySet();
	}

	/**
	 * With no file path the manual file is returned, and an absolute path is converted directly. A
	 * relative path is joined to the folder of the book's file and made canonical, so book file
	 * /work/book with path chapters/ch1 gives /work/chapters/ch1.
	 */
	@Override
	public FileBase getFile() {
		String filePath = getFilePath();
		if (filePath == null)
			return manualFile;
		File file = new File(filePath);
		if (file.isAbsolute())
		{
			return ClientFileFactory.getInstance().toFileBase(file);
		}
		else
		{
			// relative paths are resolved against the book file's folder
			BookDocument bookDocument = getBookDocument();
			FileBase bookFile = bookDocument.getFile();
			// A relative path cannot be resolved without a book file, so this throws
			// IllegalStateException, and failures of getCanonicalFile are rethrown wrapped in a
			// RuntimeException.
			if (bookFile == null)
				throw new IllegalStateException("Cannot resolve filePath of book document, since corresponding book has no file path");
			try {
				file = new File(bookFile.getParent(), file.getPath()).getCanonicalFile();
				return ClientFileFactory.getInstance().toFileBase(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}


	@Override
	public AXml createCmdXml()
	{
		AXml cmdXml = super.createCmdXml();

		// set document type
		cmdXml.setAttr("type", getDocumentType());

		// Entries with a uid get only the type. Without a uid, a deleted entry carries its
		// filepath attribute, and any other entry carries book_index when that is not -1.
		if (getUid() == null)
		{
			// deleted entry
			if (isDeleted())
				cmdXml.setAttr("filepath", getAttribute("filepath", null));

			// else linked entry in book
			else
			{
				int index = getBookIndex();
				if (index != -1)
					cmdXml.setAttr("book_index", index);
			}
		}

		return cmdXml;
	}

	@Override
	public String toString()
	{
		// A disposed entry prints only its uid. The live form calls getAssetID and getFile, which
		// can throw for a relative path when the book has no file.
		if (isDisposed())
			return "bookentry[uid=" + uid + ", disposed)";
		else
			return "bookentry[uid=" + uid + ", name=" + getName() + ", assetID=" + getAssetID() + ", file=" + getFile() + "]";
	}

}
