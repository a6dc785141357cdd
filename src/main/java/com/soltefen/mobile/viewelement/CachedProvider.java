package com.soltefen.mobile.viewelement;

import com.soltefen.mobile.errors.GlassboxUnsupportedException;

/**
 * A value obtained once from its {@link ValueSupplier} and then cached; a null value is asked again next time.
 */
public class CachedProvider<T> {

    /** Supplies the value, or fails when the platform does not allow it. */
    public interface ValueSupplier<T> {
        T supply() throws GlassboxUnsupportedException;
    }

    public final ValueSupplier<T> supplier;
    public volatile T value;

    public CachedProvider(ValueSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public T getRootsSource() throws GlassboxUnsupportedException {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    result = supplier.supply();
                    value = result;
                }
            }
        }
        return result;
    }
}
