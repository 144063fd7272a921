package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Algorithm for computing the difference between two contents.
 */
public class ContentDiff {

    public static class ContentDiffResult {
        /** The diff content is based in the 2nd content (new content). */
        public final ElementContentNode diffContent;
        /** Total cost of the transformation old->new (1st content->2nd content). */
        public final double cost;

        public ContentDiffResult(ElementContentNode diffContent, double cost) {
            this.diffContent = diffContent;
            this.cost = cost;
        }
    }

    /**
     * Calculates difference between old and new contents.
     * 
     * Both old and new content are matched on element level with the following matching
     * rules: (1) two element nodes match if they are equal (2)
     * otherwise two elements or two texts are re-matched on a more
     * fine-grained level if possible (3) otherwise, two element do not match
     * and one of the nodes is deleted and the other one added.
     */
    public ContentDiffResult contentDiff(ElementContentNode c1, ElementContentNode c2, 
            final Map<String, Style> paragraphStyleMapOpt, final Map<String, Style> characterStyleMapOpt) {
       
          // coalesce adjacent text content nodes
        c1 = ElementContentUtil.coalesceTextContentNodes(c1);
        c2 = ElementContentUtil.coalesceTextContentNodes(c2);

        /** Match function for two contents. */
        SequenceMatcher.ElementMatcher<ElementContentNode> contentElementMatcher
                = new SequenceMatcher.ElementMatcher<ElementContentNode>() {

            public boolean isDiscrete() {
                return false;
            }
            
            // Returns a cost where 0 means identical, and every mismatch between a text node and
            // an element node costs the full 1.0.
            public double match(ElementContentNode s, ElementContentNode t) {
                // s, t, or both may be null
                if (s == null || t == null)
                    return 1.0;
                if (s.isTextContentNode() && t.isTextContentNode()) {
                    // uses plain text difference
                    return SequenceMatcher.matchText(s.getTextContent().getPlainText(), t.getTextContent().getPlainText()).cost;
                } else if (s.isElementNode() && t.isElementNode()) {
                    // do recursive diff
                    return contentDiff(s, t, paragraphStyleMapOpt, characterStyleMapOpt).cost;
                } else
                    // one of the nodes is a text node and the other isn't: cost 1
                    return 1.0;
            }
        };
        
        SequenceMatcher<ElementContentNode> matcher = new SequenceMatcher<ElementContentNode>(contentElementMatcher, c1.getChildren(), c2.getChildren());
        matcher.match();

        // The result is built on the new content's element name and attributes, so any change to
        // the root element's own attributes is not shown.
        ElementContentNode r = new ElementContentNode(c2.getElementName(), c2.getAttributes());
            /* convert match result into diff content */
        for (SequenceMatcher.MatchItem<ElementContentNode> m : matcher.getMatchResult()) {
            // adds matched/changed nodes to result (deleted/inserted nodes are marked accordingly)
            // compute difference of text contents (to show insertion/deletion/replacement of characters)
            SequenceMatcher.MatchState matchState = m.getMatchState();
            switch (matchState) {
                case CHANGED:
                {
                    // The node is copied before it is marked, so the diff properties never land on
                    // the nodes of c2.
                    ElementContentNode n = m.targetElement.copyTree();
                    mark(n, matchState);
                    r.appendChild(n);
                    // A character-level diff is attached only when both sides are text nodes; a
                    // changed pair of elements is only marked CHANGED.
                    if (m.sourceElement.isTextContentNode() && m.targetElement.isTextContentNode()) {

                        TextContent tc1 = m.sourceElement.getTextContent();
                        TextContent tc2 = m.targetElement.getTextContent();
                        
                        // TODO: if there is a difference or formatting is not supported, this is kept untouched
                        
                        // try to match differences on rich text level
                        // TODO: only if style matching is active via a properties switch
                        if (tc1 instanceof RichTextContent && tc2 instanceof RichTextContent) {
                            
                            RichTextContent rc1; {
                                // The cast assumes that matchStyle returns a RichTextContent for a
                                // rich text input, and it throws ClassCastException if it does
                                // not.
                                TextContent tc = StyleMatching.matchStyle(tc1, paragraphStyleMapOpt, characterStyleMapOpt);
                                rc1 = (RichTextContent)tc;
                            };
                            RichTextContent rc2; {
                                TextContent tc = StyleMatching.matchStyle(tc2, paragraphStyleMapOpt, characterStyleMapOpt);
                                rc2 = (RichTextContent)tc;
                            };
                            
                            // Both sides are diffed after style matching, so styles that map to
                            // the same style are not reported as formatting changes.
                            ContentDiff.RichTextContentDiff richTextDiff = matchRichText(rc1.paragraphs, rc2.paragraphs);
                            n.properties().put(TranslationProperties.PROP_RICH_TEXT_DIFF, richTextDiff.diffContent);
                            
                        } else {
                            
                            String text1 = tc1.getPlainText();
                            String text2 = tc2.getPlainText();
                            SequenceMatcher.PlainTextDiff diff = SequenceMatcher.matchText(text1, text2);
                            n.properties().put(TranslationProperties.PROP_TEXT_DIFF, diff.diffContent);
                            
                        }
                    }
                }
                break;
                case NEW:
                {
                    ElementContentNode n = m.targetElement.copyTree();
                    mark(n, matchState);
                    r.appendChild(n);
                }
                break;
                case REMOVED:
                {
                    ElementContentNode n = m.sourceElement.copyTree();
                    mark(n, matchState);
                    r.appendChild(n);
                }
                break;
                case UNCHANGED:
                {
                    // An unchanged pair of elements is diffed again, because equal cost at this
                    // level can still hide marked differences deeper in the tree.
                    if (m.sourceElement.isElementNode() && m.targetElement.isElementNode()) {
                        // compute difference of elements (recursively if unchanged)
                        ContentDiffResult contentDiff = contentDiff(m.sourceElement, m.targetElement, paragraphStyleMapOpt, characterStyleMapOpt); 
                        // The recursive result is appended as it is, so its children carry their
                        // own match states and this node gets no PROP_MATCH_STATE.
                        r.appendChild(contentDiff.diffContent);
                    } else {
                        // first (old) and second (new) node only differ in the case they are of different
                        // type (element or text)
                        ElementContentNode n = m.targetElement.copyTree(); 
                        mark(n, matchState);
                        r.appendChild(n);
                    }
                }
                break;
                // Any MatchState value added later must get its own case here, or the diff fails
                // at runtime.
                default: throw new UnhandledException(matchState);
            }
        }
        // TODO: note: the returned total cost is only on character level
        return new ContentDiffResult(r, matcher.getTotalCost());
    }
    
    /**
     * Mark all nodes in tree with given match state.
     */
    private void mark(ElementContentNode n, SequenceMatcher.MatchState state) {
        n.properties().put(TranslationProperties.PROP_MATCH_STATE, state);
        for (ElementContentNode child: n.getChildren())
            mark(child, state);
    }

    /** Result of character diff for a rich text content. */
    private static class RichTextContentDiff {
        public final List<SequenceMatcher.MatchItem<RichTextContentItem>> diffContent;
        /**
         * The cost is accepted but not stored, so callers of matchRichText cannot read it.
         */
        public RichTextContentDiff(List<SequenceMatcher.MatchItem<RichTextContentItem>> diffContent, double cost) {
            this.diffContent = diffContent;
        }
    }

    /**
     * Match two rich text content objects.
     */
    private static RichTextContentDiff matchRichText(Paragraph[] ps1, Paragraph[] ps2) {
        
        // Each character becomes one item with its paragraph and character style, so "ab" in one
        // run gives two items that share the same styles.
        List<RichTextCharItem> sourceList = MiscUtil.newArrayList();
        for (Paragraph p : ps1) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                for (int i=0; i<c.text.length(); ++i) {
                    sourceList.add(new RichTextCharItem(p.paragraphStyle, c.characterStyle, c.text.charAt(i)));
                }
            }
        }            
        
        List<RichTextCharItem> targetList = MiscUtil.newArrayList();
        for (Paragraph p : ps2) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                for (int i=0; i<c.text.length(); ++i)
                    targetList.add(new RichTextCharItem(p.paragraphStyle, c.characterStyle, c.text.charAt(i)));
            }
        }            
        
        // The default matcher compares items with equals, so a character whose style differs
        // counts as a different item.
        SequenceMatcher.ElementMatcher<RichTextCharItem> elementMatcher = SequenceMatcher.createDefaultElementMatcher();
        SequenceMatcher<RichTextCharItem> matcher = new SequenceMatcher<RichTextCharItem>(elementMatcher, sourceList, targetList);
        matcher.match();

        return new RichTextContentDiff(matcher.getCoalescedMatchResult(new SequenceMatcher.CoalesceOp<RichTextCharItem, RichTextContentItem>() {
            public RichTextContentItem coalesce(List<RichTextCharItem> xs) {
                // check for unmatched case list (alternatively, match with empty elements may be introduced)
                if (xs.size() == 0 || xs.get(0) == null)
                    return null;
                // coalesce text content with rich text formatting information
                StringBuilder sb = new StringBuilder();
                Style paragraphStyle = null;
                Style characterStyle = null;
                // Null entries are skipped, and the styles of the last non-null character are used
                // for the whole coalesced item.
                for (RichTextCharItem i : xs) {
                    if (i != null) {
                        sb.append(i.c);
                        paragraphStyle = i.paragraphStyle;
                        characterStyle = i.characterStyle;
                    }
                }
                return new RichTextContentItem(paragraphStyle, characterStyle, sb.toString());
            }
        }), matcher.getTotalCost());
    }

    /** Rich text character item including rich text formatting run information. */
    private static class RichTextCharItem {
        public final Style paragraphStyle;
        public final Style characterStyle;
        public final char c;
        public RichTextCharItem(Style ps, Style cs, char c) {
            this.paragraphStyle = ps;
            this.characterStyle = cs;
            this.c = c;
        }
        @Override
        public int hashCode() {
            return MiscUtil.hashCode(paragraphStyle, characterStyle, c);
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RichTextCharItem) {
                RichTextCharItem other = (RichTextCharItem)obj;
                // don't use hashCode here, to avoid problems
                return Arrays.equals(new Object[] { this.paragraphStyle, this.characterStyle, this.c },
                                     new Object[] { other.paragraphStyle, other.characterStyle, other.c });
            }
            return false;
        }
    }

    /** Item in a diff result for rich text, uses rich text formatting run information. */
    public static class RichTextContentItem {
        public final Style paragraphStyle;
        public final Style characterStyle;
        public final String text;
        public RichTextContentItem(Style ps, Style cs, String text) {
            this.paragraphStyle = ps;
            this.characterStyle = cs;
            this.text = text;
        }
    }

}
