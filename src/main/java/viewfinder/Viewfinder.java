/*
 * Any viewfinder that can give its native viewfinder object.
 */
package viewfinder;

import com.belritra.datacapture.core.internal.sdk.ui.viewfinder.NativeViewfinder;

public interface Viewfinder {
    NativeViewfinder getNativeViewfinder();
}
