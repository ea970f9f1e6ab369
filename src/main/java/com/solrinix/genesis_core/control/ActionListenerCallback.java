package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/** Answer of a background action, delivered on the main thread. */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> result);

    void onActionError(Throwable e);
}
