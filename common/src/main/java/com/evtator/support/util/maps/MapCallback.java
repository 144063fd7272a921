package com.evtator.support.util.maps;

/** Receives the result of an asynchronous map request. */
public interface MapCallback<T> {

    /**
     * In Geocoder every path of a request ends in exactly one call of either method.
     */
    void onSuccess(T result);

    void onError(String errorMsg);
}
