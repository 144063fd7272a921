package com.evtator.client.uisupport.preview;

/**
 * Kind of preview component in use; NOPREVIEW is what NoPreviewComponent reports.
 */
public enum PreviewView {

    /**
     * Preview for images.
     */
    IMAGE,

    /**
     * Preview for texts.
     */
    TEXT,

    /**
     * Preview for videos.
     */
    VIDEO,

    /**
     * Preview for collections.
     */
    COLLECTION,

    /**
     * Preview for icons.
     */
    ICON,

    /**
     * No preview.
     */
    NOPREVIEW;

}
