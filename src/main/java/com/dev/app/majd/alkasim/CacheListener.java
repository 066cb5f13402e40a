/*
 * Callback told the new cache state of a uri when it changes.
 */
package com.dev.app.majd.alkasim;

public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
