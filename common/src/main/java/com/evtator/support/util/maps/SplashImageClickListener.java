package com.evtator.support.util.maps;

/** Told when the image shown instead of an inactive map was clicked. */
public interface SplashImageClickListener {
    void splashImageClicked();
}
