/*
 * Wraps one non-null JSON scalar, a Boolean, a Number or a String, fixed at construction, and
 * converts it on demand through the getters. Equality and hashing group numbers by kind: two
 * integral boxes compare by long value, other number pairs compare as doubles, and anything else
 * compares by the value's own equals.
 */
package app.json;

import com.google.gson.JsonElement;
import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigInteger;
import java.util.Objects;

/**
 * A JSON primitive value, backed by a Boolean, a Number or a String.
 */
public final class JsonPrimitive extends JsonElement {
    /**
     * Never null, because each constructor rejects null.
     */
    private final Object value;

    public JsonPrimitive(final Boolean bool) {
        value = Objects.requireNonNull(bool);
    }

    public JsonPrimitive(final Number number) {
        value = Objects.requireNonNull(number);
    }

    public JsonPrimitive(final String str) {
        value = Objects.requireNonNull(str);
    }

    @Override
    public JsonPrimitive deepCopy() {
        // Returns this instance itself, since the field is final.
        return this;
    }

    private static boolean isIntegral(final JsonPrimitive primitive) {
        final Object value = primitive.value;

        if (value instanceof Number) {
            final Number number = (Number) value;

            // Float, Double, BigDecimal and any other Number type do not count as integral here.
            return number instanceof BigInteger ||
                    number instanceof Long || number instanceof Integer ||
                    number instanceof Short || number instanceof Byte;
        }

        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;

        }

        if (obj != null) {
            final Class c = obj.getClass();

            if (JsonPrimitive.class == c) {
                final JsonPrimitive other = (JsonPrimitive) obj;

                if (value == null) {
                    return other.value == null;

                }
                // Integer 5 and Long 5L both give longValue 5, so they are equal.
                if (isIntegral(this) && isIntegral(other)) {
                    return getAsNumber().longValue() == other.getAsNumber().longValue();
                }
                if (value instanceof Number && other.value instanceof Number) {
                    final double doubleValue = getAsNumber().doubleValue();
                    final double otherDoubleValue = other.getAsNumber().doubleValue();
                    // Integer 1 and Double 1.0 match as doubles, and the NaN clause makes NaN
                    // equal to itself, which == alone would not.
                    return doubleValue == otherDoubleValue
                            || Double.isNaN(doubleValue) && Double.isNaN(otherDoubleValue);
                }
                // A string never matches a number: "5" against Integer 5 gives false.
                return value.equals(other.value);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }

        long longValue;

        if (isIntegral(this)) {
            longValue = getAsNumber().longValue();
        } else {
            if (!(value instanceof Number)) {
                return value.hashCode();
            }

            longValue = Double.doubleToLongBits(getAsNumber().doubleValue());
        }
        // Folds the high 32 bits into the low ones, so integral 5 hashes to 5 ^ 0 = 5.
        return (int) (longValue ^ longValue >>> 32);
    }

    public boolean getAsBoolean() {
        if (isBoolean()) {
            return (Boolean) value;

        }
        // Only a case-insensitive "true" string yields true, so Integer 1 becomes "1" and gives
        // false.
        return Boolean.parseBoolean(getAsString());
    }

    /**
     * Returns this primitive value as a number; a string is wrapped in a lazily parsed number.
     */
    public Number getAsNumber() {
        if (value instanceof Number) {
            return (Number) value;
        }

        if (value instanceof String) {
            // Parsing of the string is left to the wrapper's numeric accessors.
            return new LazilyParsedNumber((String) value);
        }

        // Reached only for Boolean values.
        throw new UnsupportedOperationException("Primitive is neither a number nor a string");
    }

    public String getAsString() {
        if (value instanceof String) {
            return (String) value;

        }
        if (isNumber()) {
            return getAsNumber().toString();

        }
        if (isBoolean()) {
            return ((Boolean) value).toString();
        }
        // Unreachable while the constructors admit only the three checked types.
        throw new AssertionError("Unexpected value type: " + value.getClass());
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }
}
