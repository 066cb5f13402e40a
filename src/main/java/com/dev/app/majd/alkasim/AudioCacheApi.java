package com.dev.app.majd.alkasim;

/**
 * The type under which the screens hold the cache service.
 */
public interface AudioCacheApi {
}
