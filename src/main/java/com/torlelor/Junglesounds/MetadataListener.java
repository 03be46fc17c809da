/*
 * Callback pair for a metadata task: one result, or a cancellation notice.
 */
package com.torlelor.Junglesounds;

/**
 * Hears how a metadata task ended: completed with its result, or cancelled. Both are called on
 * the main thread.
 */
interface MetadataListener<T> {

    void onCompleted(T result);

    void onCancelled();
}
