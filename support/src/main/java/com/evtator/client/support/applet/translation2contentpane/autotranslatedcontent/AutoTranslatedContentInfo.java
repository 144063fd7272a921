/*
 * A read-only result of getAutoTranslatedContentInfo: the copied tree with placeholders, the item
 * infos indexed by placeholder number, and whether the root's direct children are only
 * placeholders and empty text.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

public class AutoTranslatedContentInfo {
    public final ElementContentNode contentWithPlaceholders;
    public final AutoTranslatedItemInfo[] autoTranlatedItemInfos;
    public final boolean consistsOnlyOfPlaceholders;

    public AutoTranslatedContentInfo(ElementContentNode contentWithPlaceholders, AutoTranslatedItemInfo[] autoTranslatedItemInfos, boolean consistsOnlyOfPlaceholders) {
        this.contentWithPlaceholders = contentWithPlaceholders;
        this.autoTranlatedItemInfos = autoTranslatedItemInfos;
        this.consistsOnlyOfPlaceholders = consistsOnlyOfPlaceholders;
    }

}
