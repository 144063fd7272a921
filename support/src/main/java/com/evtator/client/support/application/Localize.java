/*
 * Declares lookup of a localized string by key, with optional arguments.
 */
package com.evtator.client.support.application;

public interface Localize {

    String getLocalizedString(String key, Object ... args);

}
