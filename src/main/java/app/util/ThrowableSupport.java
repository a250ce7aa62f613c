/*
 * Attaches suppressed exceptions through reflection and supplies a Random implementation. A nested
 * holder looks up Throwable.addSuppressed and getSuppressed once, when its fields are first read.
 * addSuppressedException invokes addSuppressed if it was found and otherwise does nothing. Any
 * failure is rethrown unchanged through sneakyThrow.
 */
package app.util;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.Random;

import kotlin.random.FallbackThreadLocalRandom;

import kotlin.collections.ArraysKt;

public abstract class ThrowableSupport {

    /**
     * The lookup runs in this nested class's static initializer, so it happens only on first
     * access of its fields.
     */
    private static final class SuppressedMethodLookup {
        public static final SuppressedMethodLookup INSTANCE = new SuppressedMethodLookup();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        // Looks up Throwable.addSuppressed(Throwable) and Throwable.getSuppressed() reflectively
        static {
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            Method method = null;
            for (Method it : methods) {
                if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // singleOrNull returns a type only when there is exactly one parameter, so the
                    // match requires exactly one parameter of type Throwable.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        method = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = method;
            method = null;
            // getSuppressed is matched by name alone, taking the first method found.
            for (Method candidate : methods) {
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    method = candidate;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }

    public Random createRandom() {
        // Returns a new FallbackThreadLocalRandom on every call.
        return new FallbackThreadLocalRandom();
    }

    public void addSuppressedException(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = SuppressedMethodLookup.addSuppressedMethod;
            // If no addSuppressed method was found, the exception is dropped without error.
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable throwable) {
            // Null-check failures and reflection exceptions, including the
            // InvocationTargetException wrapping an error from addSuppressed, are rethrown exactly
            // as caught.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, including checked reflection exceptions, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so nothing is checked at run time. The RuntimeException
        // return type lets callers write throw at the call site.
        throw (T) thrown;
    }
}
