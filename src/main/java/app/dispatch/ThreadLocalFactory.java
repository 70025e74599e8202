/*
 * Gives each thread its own lazily created value, chosen by the type set at construction: 0 a
 * FocusSearch, 1 a yyyy:MM:dd date format, 2 a scheduler for the caller's looper, and anything
 * else an AES/GCM/NoPadding cipher. ThreadLocal runs initialValue once per thread, so each result,
 * null included, stays cached for that thread.
 */
package app.dispatch;

import android.os.Handler;
import android.os.Looper;

import app.common.SparseMerger;
import app.crypto.subtle.CipherEngines;
import app.scheduling.HandlerScheduler;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.Cipher;

public final class ThreadLocalFactory extends ThreadLocal {
    public final int type;

    public ThreadLocalFactory(int i) {
        this.type = i;
    }

    @Override
    public final Object initialValue() {
        switch (this.type) {
            case 0:
                return new FocusSearch();
            case 1:
                return new SimpleDateFormat("yyyy:MM:dd", Locale.US);
            case 2:
                // The main thread reuses the shared main scheduler, other looper threads get a new
                // handler-backed one, and threads without a looper get null.
                HandlerScheduler handler = Looper.myLooper() == Looper.getMainLooper() ? SparseMerger.mainThreadScheduler() : Looper.myLooper() != null ? new HandlerScheduler(new Handler(Looper.myLooper())) : null;
                return handler;
            default:
                try {
                    return (Cipher) CipherEngines.CIPHER.policy.getInstance("AES/GCM/NoPadding");
                } catch (GeneralSecurityException e) {
                    // A failed cipher lookup is rethrown unchecked, because initialValue cannot
                    // declare checked exceptions.
                    throw new IllegalStateException(e);
                }
        }
    }
}
