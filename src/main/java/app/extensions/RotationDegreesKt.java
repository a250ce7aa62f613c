/*
 * Maps rotation codes 1, 2 and 3 to 90, 180 and 270 degrees; every other value, including 0, gives
 * 0.
 */
package app.extensions;

public abstract class RotationDegreesKt {
    public static final int rotationToDegrees(int rotation) {
        if (rotation == 1) {
            return 90;
        }
        if (rotation != 2) {
            return rotation != 3 ? 0 : 270;
        }
        return 180;
    }
}
