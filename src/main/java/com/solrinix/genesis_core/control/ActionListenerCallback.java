package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/**
 * Result of a background action, delivered on the main thread: slot 0 the code, slot 1 the message.
 */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> result);

    void onActionError(Throwable e);
}
