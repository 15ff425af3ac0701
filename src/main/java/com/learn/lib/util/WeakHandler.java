package com.learn.lib.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner only weakly, so queued messages do not keep the owner alive.
 * getOwner returns null once the owner has been collected.
 */
public class WeakHandler<Owner> extends Handler {

    private final WeakReference<Owner> ownerRef;

    protected WeakHandler(Owner owner) {
        if (owner == null) throw new NullPointerException("WeakHandler Owner not allow null!");
        ownerRef = new WeakReference<Owner>(owner);
    }

    public final Owner getOwner() {
        return ownerRef.get();
    }
}
