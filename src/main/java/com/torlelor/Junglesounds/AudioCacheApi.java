package com.torlelor.Junglesounds;

/**
 * Marks the service that owns the active AudioCacheMap. Clients reach it through ServiceBinder
 * and call AudioCacheService's public methods directly, so nothing is declared here.
 */
public interface AudioCacheApi {
}
