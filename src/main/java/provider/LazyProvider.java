/*
 * Wraps a Provider so its get() runs the delegate at most once and returns the cached result
 * afterwards. The of() factory does not wrap a provider that is already a LazyProvider.
 * Double-checked locking on the volatile instance field guards the first call. checkSame catches a
 * delegate that calls back into this same provider and gets a different object.
 */
package provider;

import java.util.Objects;

import javax.inject.Provider;

public final class LazyProvider implements Provider {
    /**
     * The sentinel lets a delegate result of null be cached like any other value.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider delegate;

    private LazyProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider of(Provider provider) {
        Objects.requireNonNull(provider);
        return provider instanceof LazyProvider ? provider : new LazyProvider(provider);
    }

    @Override
    public Object get() {
        Object current = this.instance;
        // Double-checked locking so the delegate is asked only once.
        if (current == UNINITIALIZED) {
            synchronized (this) {
                current = this.instance;
                if (current == UNINITIALIZED) {
                    current = this.delegate.get();
                    // The lock is reentrant, so if the delegate called get() on this provider,
                    // instance is already set here; a different result then throws, and an
                    // identical one is accepted.
                    this.instance = checkSame(this.instance, current);
                    // The delegate is dropped after the first result so it can be collected, and
                    // later calls never reach it because instance is no longer the sentinel.
                    this.delegate = null;
                }
            }
        }
        return current;
    }

    public static Object checkSame(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }
}
