/*
 * Adds a value's hash to result × 31, with null counting as 0.
 */
package app.camera;

import java.io.Serializable;

public abstract class HashUtils {
    public static final int combineHash(int result, Serializable hashable) {
        return result * 31 + (hashable == null ? 0 : hashable.hashCode());
    }
}
