/*
 * Offers a popup for choosing the IPTC character set that the image info window sends along with
 * server-side metadata extraction. The available entries come from ITEMS. The chosen entry is
 * handed to the window after initPhase2 and on every executeAction, and each hand-over is skipped
 * when the window is not an ImageInfoWindow.
 */
package com.evtator.client.uisupport.imageinfo;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ImageInfoSelectIPTCCharsetUIAction extends PopupUIAction<ImageInfoSelectIPTCCharsetUIAction.IPTCCharset> {

    /**
     * Built for each action instance, with labels localized through the current session. The first
     * entry has a null key, which makes the window leave out the charset parameter; every other
     * entry has a non-null key, which is sent.
     */
    private final List<IPTCCharset> ITEMS = Arrays.asList(
        new IPTCCharset(ApplicationSession.getSession().getLocalizedString("standard"), null),
        new IPTCCharset(ApplicationSession.getSession().getLocalizedString("none"), ""),
        new IPTCCharset("UTF-8"),
        new IPTCCharset("MacRoman"),
        new IPTCCharset("Latin1"),
        new IPTCCharset("Latin2"),
        new IPTCCharset("Cyrillic"),
        new IPTCCharset("Greek"),
        new IPTCCharset("Hebrew"),
        new IPTCCharset("Turkish"),
        new IPTCCharset("Vietnam")
    );

    public static final class IPTCCharset {
        private final String name;
        private final String key;

        /**
         * For named charsets the key also serves as the displayed label.
         */
        IPTCCharset(String key) {
            this.key = key;
            this.name = key;
        }

        IPTCCharset(String label, String key) {
            this.name = label;
            this.key = key;
        }

        @Override
        public String toString() {
            // Returns the label, so an entry reads as its label wherever it is shown as text.
            return name;
        }

        public String getKey() {
            return key;
        }
    }

    public ImageInfoSelectIPTCCharsetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The first entry, the one with the null key, is the starting selection.
        currentItem = ITEMS.get(0);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        ImageInfoWindow win = AbstractWindow.cast(window, ImageInfoWindow.class);
        if (win != null)
            win.setIPTCCharset(getSelectedItem());
    }

    @Override
    protected PopupComponent<IPTCCharset> createPopupComponent(Collection<IPTCCharset> items, IPTCCharset selectedItem) {
        SelectorPopupComponent<IPTCCharset> comp = new SelectorPopupComponent<>(this, items, selectedItem);
        return comp;
    }

    @Override
    protected void executeAction(IPTCCharset selectedItem) {
        ImageInfoWindow win = AbstractWindow.cast(window, ImageInfoWindow.class);
        if (win != null) {
            win.setIPTCCharset(selectedItem);
        }
    }

    @Override
    protected Collection<IPTCCharset> getItems() {
        return ITEMS;
    }
}
