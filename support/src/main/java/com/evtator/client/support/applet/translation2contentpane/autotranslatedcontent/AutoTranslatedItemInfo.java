/*
 * An item cut out of content, with the type whose translate call puts it back.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

public class AutoTranslatedItemInfo {
    public final ElementContentNode content;
    public final AutoTranslatedContentType type;

    public AutoTranslatedItemInfo(ElementContentNode content, AutoTranslatedContentType type) {
        this.content = content;
        this.type = type;
    }

}
