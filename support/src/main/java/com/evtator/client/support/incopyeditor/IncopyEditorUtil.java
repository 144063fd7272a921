/*
 * Converts CDATA sections in an AXml tree into named placeholder elements and back again, and
 * looks up language settings and the master format for an asset. decodeCDATA and encodeCDATA share
 * the same non-recursive document-order walk and differ only in which nodes they replace.
 * getContentLocale and getSpellCheckingLanguage both resolve the asset's language code against the
 * session's cached LanguageDef table, and isINCX checks the mimetype of the master storage item.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

public class IncopyEditorUtil {
    /**
     * encodeCDATA recognizes placeholders only by this name, so both methods must use the same
     * value, and any element already carrying this name is also turned into CDATA.
     */
    private static String CDATA_REPLACEMENT_ELEMENT_NAME = "com-evtator-cdata-replacement-element";

    /**
     * Walks the subtree without recursion: descend to the first child, else move to the next
     * sibling, else climb to the parent, stopping on return to root. Example: root with children A
     * (CDATA) and B; A becomes placeholder P, P's text child is visited, the walk climbs to P,
     * moves to sibling B, then climbs to root and stops.
     */
    public static void decodeCDATA(AXml root) {
        AXml node = root;
        while (true) {
            // Node type 4 is a CDATA section in DOM numbering; every CDATA section found here, including
            // root, is replaced by a replacement element holding its node value as text.
            if (node.getNodeType() == 4) {
                AXml replacement = AXml.createElement(CDATA_REPLACEMENT_ELEMENT_NAME);
                replacement.appendChild(AXml.createTextNode(node.getNodeValue()));
                node.replace(replacement);
                // When root itself is replaced, the stop test must compare against the
                // replacement, or the walk would never recognize its start node and would climb
                // past it.
                if (node == root) {
                    root = replacement;
                }
                node = replacement; // because we do replacements, we must iterate from replacement
            }
            // After a replacement this descends into the placeholder's text child, which is not
            // CDATA and is left untouched.
            if (node.getFirstChild() != null) {
                node = node.getFirstChild();
            } else {
                while (true) {
                    if (node == root) {
                        return;
                    } else if (node.getNextSibling() != null) {
                        node = node.getNextSibling();
                        break;
                    } else if (node.getParentNode() != null) {
                        node = node.getParentNode();
                    } else {
                        return;
                    }
                }
            }
        }
    }
    
    public static void encodeCDATA(AXml root) {
        // A null root is ignored here, unlike decodeCDATA.
        if (root != null) {
            AXml node = root;
            while (true) {
                // Only replacement elements, matched by name, become CDATA sections holding their
                // text, undoing decodeCDATA; node type 1 is an element in DOM numbering.
                if (node.getNodeType() == 1 && CDATA_REPLACEMENT_ELEMENT_NAME.equals(node.getNodeName())) {
                    // The placeholder's text value becomes the CDATA content, so the single text
                    // child added by decodeCDATA restores the original value.
                    AXml cdata = AXml.createCDATASection(node.getTextValue());
                    node.replace(cdata);
                    if (node == root) {
                        root = cdata;
                    }
                    // A freshly created CDATA section has no children, so the walk goes straight
                    // on to its sibling or parent.
                    node = cdata; // because we do replacements, we must iterate from replacement
                }
                if (node.getFirstChild() != null) {
                    node = node.getFirstChild();
                } else {
                    while (true) {
                        if (node == root) {
                            return;
                        } else if (node.getNextSibling() != null) {
                            node = node.getNextSibling();
                            break;
                        } else if (node.getParentNode() != null) {
                            node = node.getParentNode();
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the asset has no language or its code has no entry in the cached
     * LanguageDef table; otherwise builds a Locale from the definition's client locale string.
     */
    public static Locale getContentLocale(AssetRef assetRef) {
        String assetLanguage = assetRef.getAsset().getLanguage();
        if (assetLanguage == null) {
            return null;
        }
        DataObjectKey<LanguageDef> pk = LanguageDef.newPk(assetLanguage);
        LanguageDef ld = ApplicationSession.getSession().getCachedTables().getTable(LanguageDef.class).getEntry(pk);
        if (ld == null) {
            return null;
        } else {
            return AppletUtil.createLocale(ld.getClientLocale());
        }
    }

    /**
     * Returns the asset's own language code, not the spell-check locale, but only when its
     * definition has a non-empty spell-check locale; otherwise null.
     */
    public static String getSpellCheckingLanguage(AssetRef assetRef) {
        String assetLanguage = assetRef.getAsset().getLanguage();
        if (assetLanguage == null) {
            return null;
        }
        DataObjectKey<LanguageDef> pk = LanguageDef.newPk(assetLanguage);
        LanguageDef ld = ApplicationSession.getSession().getCachedTables().getTable(LanguageDef.class).getEntry(pk);
        if (ld == null || ld.getSpellcheckLocale() == null || ld.getSpellcheckLocale().length() <= 0) {
            return null;
        } else {
            return assetLanguage;
        }
    }

    /**
     * True only when a master storage item exists and its mimetype equals the InCopy interchange
     * type exactly; the comparison is case-sensitive.
     */
    public static boolean isINCX(AssetRef assetRef) {
        StorageItem storageItem = assetRef.struct().getStorageItem("master");
        return storageItem != null && "application/x-incopy-interchange".equals(storageItem.getMimetype());
    }
}
