/*
 * Keeps one AdPayload, which method a replaces while holding the monitor of field a.
 */
package com.google.android.gms.ads;

import core.AdPayload;

import javax.annotation.concurrent.GuardedBy;

public final class c_2 {
    public final Object a = new Object();
    @GuardedBy("lock")
    public AdPayload b;

    public final void a(AdPayload ad) {
        synchronized (this.a) {
            this.b = ad;
        }
    }
}
