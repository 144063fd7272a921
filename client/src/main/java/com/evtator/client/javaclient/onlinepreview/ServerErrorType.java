/*
 * Kinds of server error; only an asset-not-found value is defined.
 */
package com.evtator.client.javaclient.onlinepreview;

enum ServerErrorType {
    ASSET_NOT_FOUND,
}
