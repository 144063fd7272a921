package com.evtator.client.support.applet.structureeditor.impl.misc;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable representation of a snippet.
 */
public class Snippet
{
    private final String key;
    private final String title;
    private final String menuPath;
    private final ElementTreeNode content;
    private final List<String> allowableParentElementNamesOpt;

    /**
     * Constructor.
     *
     * @param key               the key
     * @param title             the title
     * @param menuPath          the menu path
     * @param content           the content root element (see {@link ElementTreeUtil})
     * @param allowableParentElementNamesOpt optional list of element names allowed as parent of the snippet insertion point
     */
    public Snippet( String key, String title, String menuPath, ElementTreeNode content, List<String> allowableParentElementNamesOpt )
    {
        // Only key and content are required; title, menuPath and the allowed parent list may be
        // null.
        if ( key == null )
            throw new NullPointerException( "key" );
        if ( content == null )
            throw new NullPointerException( "content" );
        this.key = key;
        this.title = title;
        this.menuPath = menuPath;
        this.content = content;
        this.allowableParentElementNamesOpt = allowableParentElementNamesOpt;
    }

    public String getKey()
    {
        return key;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMenuPath()
    {
        return menuPath;
    }

    public List<String> getAllowableParentElementNamesOpt()
    {
        return allowableParentElementNamesOpt;
    }

    /**
     * Creates the content info for this snippet.
     *
     * @param editPane   the edit pane to create the content info for
     * @param tokenDefOpt    optional map which contains token names as keys and replacements as values
     * @return the content info, never null
     */
    public ContentInfo createContentInfo( StructureEditPane editPane, Map<String, String> tokenDefOpt )
    {
        // work on a copy of the content
        ElementTreeNode contentCopy = content.copySubtree();
        // With a non-empty token map the tokens are substituted, otherwise tokenized attributes
        // are removed, so the copy never carries unresolved tokens.
        if ( tokenDefOpt != null && !tokenDefOpt.isEmpty() )
            ElementTreeUtil.replaceTokens( contentCopy, tokenDefOpt );
        else
            ElementTreeUtil.removeTokenizedAttributes( contentCopy );
        // extract the selected part of the document as element content node
        ElementContentNode selectionContent = null;
        int selStart = editPane.getSelectionStart();
        int selEnd = editPane.getSelectionEnd();
        // An empty selection (start equals end) leaves selectionContent null, and any __select__
        // element then contributes its own children instead.
        if ( selEnd != selStart )
            selectionContent = StructuredDocumentUtil.copy( editPane.getStructuredDocument(), selStart, selEnd );
        // This local shadows the field; from here on "content" means the converted copy, while the
        // field stays untouched.
        ElementContentNode content = ElementContentNode.create( new XMLElementContentProvider( contentCopy ) );
        ContentInfoCreator cic = new ContentInfoCreator( editPane, content, selectionContent );
        return new ContentInfo( cic.content, cic.selectionStartOffset, cic.selectionEndOffset, cic.contentLength );
    }

    /**
     * Returns true if this snippet has a placeholder for an active selection.
     *
     * @return true if this snippet has a placeholder for an active selection
     */
    public boolean hasSelectionElement()
    {
        // This builds a view over the shared content rather than a copy; the walk below only reads
        // it.
        ElementContentNode elementContent = ElementContentNode.create( new XMLElementContentProvider( content ) );
        return hasSelectionElement( elementContent );
    }

    /**
     * Depth-first search that stops at the first __select__ element; text nodes end the branch.
     */
    private boolean hasSelectionElement( ElementContentNode elementContent )
    {
        if ( !elementContent.isElementNode() )
            return false;
        if ( "__select__".equals( elementContent.getElementName() ) )
            return true;
        for ( ElementContentNode child : elementContent.getChildren() )
            if ( hasSelectionElement( child ) )
                return true;
        return false;
    }

    public static class ContentInfo
    {
        public final ElementContentNode content;
        /**
         * -1 when the snippet holds neither a __select__ nor a __placeholder__ element.
         */
        public final int selectionStartOffsetOpt;   // offset in content where insertion of selection needs to happen
        public final int selectionEndOffsetOpt;
        public final int contentLength;

        public ContentInfo( ElementContentNode content, int selectionStartOffsetOpt, int selectionEndOffsetOpt, int contentLength )
        {
            this.content = content;
            this.selectionStartOffsetOpt = selectionStartOffsetOpt;
            this.selectionEndOffsetOpt = selectionEndOffsetOpt;
            this.contentLength = contentLength;
        }
    }


    /**
     * Flattens the snippet into output nodes while counting document offsets. A text node counts
     * as its length, and an element counts one for its start tag plus one for its end tag when the
     * edit definition gives it both. For example, a two-tag element around "abc" spans 5 offsets.
     */
    private static class ContentInfoCreator
    {
        private final StructureEditDef editDef;
        private final ElementContentNode selectionContent;
        public ElementContentNode content;
        public int selectionStartOffset = -1;
        public int selectionEndOffset = -1;
        public int contentLength;
        /**
         * This running offset becomes contentLength once processing finishes.
         */
        private int currentOffset = 0;

        public ContentInfoCreator( StructureEditPane editPane, ElementContentNode inContent, ElementContentNode selectionContent )
        {
            this.editDef = editPane.getModel().getEditDef();
            this.selectionContent = selectionContent;
            // The root is recreated without attributes, and only its children are processed, so
            // the root adds no offset.
            content = new ElementContentNode( inContent.getElementName() );
            process( inContent, content );
            contentLength = currentOffset;
        }

        private void process( ElementContentNode in, ElementContentNode out )
        {
            for ( ElementContentNode inChild : in.getChildren() )
            {
                if ( inChild.isTextContentNode() )
                {
                    // The text node itself is appended and not copied.
                    out.appendChild( inChild );
                    currentOffset += inChild.getTextContent().getLength();
                }
                else if ( "__select__".equals( inChild.getElementName() ) )
                {
                    // The __select__ element emits no node or offset of its own; it only marks
                    // where the selection starts and ends.
                    selectionStartOffset = currentOffset;
                    if (selectionContent != null)   // copy of selection available?
                        process( selectionContent, out );
                    else     // no, traverse and use content of selection element
                        process( inChild, out );
                    selectionEndOffset = currentOffset;
                }
                else if ( "__placeholder__".equals(inChild.getElementName()) )
                {
                    // A placeholder sets the range only if no earlier __select__ or placeholder
                    // has set it. It spans one offset and is renamed to $placeholder$.
                    if ( selectionStartOffset < 0 )
                        selectionStartOffset = currentOffset;
                    ElementContentNode outChild = new ElementContentNode( "$placeholder$", new HashMap<String,String>(inChild.getAttributes()) );
                    ++currentOffset;
                    out.appendChild( outChild );
                    if ( selectionEndOffset < 0 )
                        selectionEndOffset = currentOffset;
                }
                else
                {
                    ElementContentNode outChild = new ElementContentNode( inChild.getElementName(), new HashMap<String,String>(inChild.getAttributes()) );
                    ++currentOffset;
                    process( inChild, outChild );
                    // Elements without an end tag in the edit definition count only one offset.
                    if ( StructuredDocumentUtil.hasStartAndEndTag( editDef, inChild.getElementName() ) )
                        ++currentOffset;
                    out.appendChild( outChild );
                }
            }
        }
    }
}
