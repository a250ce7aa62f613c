/*
 * Turns a camera Image with at least three planes into a NativeCameraFrameData by passing its
 * plane buffers, strides, orientation and mirroring to createNv21FrameData. The caller's
 * initParameters fills a fresh capture-parameters object before the frame is built.
 */
package app.extensions;

import android.media.Image;

import com.belritra.datacapture.core.internal.module.common.geometry.NativeAxis;
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraCaptureParameters;
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraFrameData;
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraFrameDataPool;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class FrameDataMappingKt {
    public static final NativeCameraFrameData toFrameData(Image image, com.belritra.datacapture.core.internal.module.source.b_2 buffers, NativeCameraFrameDataPool pool, int orientation, boolean mirrored, Function1 initParameters) {
        Intrinsics.checkNotNullParameter(image, "<this>");
        Intrinsics.checkNotNullParameter(buffers, "buffers");
        Intrinsics.checkNotNullParameter(pool, "pool");
        Intrinsics.checkNotNullParameter(initParameters, "initParameters");
        // When buffers.b() returns true, the image is never read and null is returned.
        if (buffers.b()) {
            return null;
        }
        // Planes 0 to 2 are indexed directly, so an image with fewer planes throws here.
        Image.Plane[] planes = image.getPlanes();
        Image.Plane plane = planes[0];
        Image.Plane plane2 = planes[1];
        Image.Plane plane3 = planes[2];
        ByteBuffer buffer = plane.getBuffer();
        ByteBuffer buffer2 = plane2.getBuffer();
        ByteBuffer buffer3 = plane3.getBuffer();
        // Rewinding each buffer makes remaining() count the whole plane, whatever was read from it
        // before.
        buffer.position(0);
        buffer2.position(0);
        buffer3.position(0);
        int width = image.getWidth();
        int height = image.getHeight();
        // Requests an array as large as all three planes together, e.g. 1000 + 499 + 499 = 1998
        // bytes.
        byte[] frameBytes = buffers.c(buffer.remaining() + buffer2.remaining() + buffer3.remaining());
        // Only plane 1's pixel stride and the row strides of planes 0 and 1 are passed on; plane
        // 2's are not.
        int pixelStride = plane2.getPixelStride();
        int rowStride = plane.getRowStride();
        int rowStride2 = plane2.getRowStride();
        NativeAxis nativeAxis = mirrored ? NativeAxis.Y : NativeAxis.NONE;
        NativeCameraCaptureParameters parameters = NativeCameraCaptureParameters.create();
        initParameters.invoke(parameters);
        return NativeCameraFrameData.createNv21FrameData(width, height, frameBytes, buffer, buffer2, buffer3, pixelStride, rowStride, rowStride2, pool, orientation, nativeAxis, parameters);
    }
}
