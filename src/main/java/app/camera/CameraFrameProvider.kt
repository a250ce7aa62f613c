package app.camera

import android.media.Image
import app.extensions.toFrameData
import com.belritra.datacapture.core.internal.module.source.b_2
import com.belritra.datacapture.core.internal.sdk.data.NativeFrameData
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraCaptureParameterKey
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraCaptureParameters
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraFrameData
import com.belritra.datacapture.core.internal.sdk.source.NativeCameraFrameDataPool
import java.lang.ref.WeakReference

class CameraFrameProvider(poolSize: Int) {
    private val frameBufferPool: b_2 = b_2(poolSize)

    // Releases frames back to this provider once the native side returns them.
    private val framePool = WeakFramePool(this)

    // Keeps the frame data created for each camera frame until that frame is returned to the pool.
    private val frameDataMap = mutableMapOf<NativeCameraFrameData, NativeFrameData>()

    /**
     * Attempts to construct the capture [NativeCameraFrameData] instance and associate the constructed
     * [NativeFrameData].
     *
     * @param image the provided image.
     * @param captureSettings the current capture settings. If provided, its values are written into
     * the capture parameters of the [NativeCameraFrameData].
     * @param rotation the rotation passed on with the image.
     * @param mirror the current mirror state.
     *
     * @return the created [NativeCameraFrameData] or null if none could be created from the image.
     */
    fun createFrameData(
        image: Image,
        captureSettings: CaptureSettings?,
        rotation: Int,
        mirror: Boolean,
        cameraInfo: CameraInfo,
        timestamp: Long?
    ): NativeCameraFrameData? {
        // When toFrameData returns null, nothing is added to frameDataMap.
        return image.toFrameData(
            frameBufferPool,
            framePool,
            rotation,
            mirror
        ) { parameters: NativeCameraCaptureParameters ->
            applyCaptureParameters(parameters, captureSettings, cameraInfo)
            parameters.setCaptureIndex(cameraInfo)
            parameters.setTimestampInNanos(timestamp)
        }?.also {
            // The map holds the NativeFrameData strongly until releaseFrame removes it; a frame
            // never returned stays in the map.
            frameDataMap[it] = it.asFrameData()
        }
    }

    private fun releaseFrame(data: NativeCameraFrameData) {
        // Removing an unknown frame does nothing, but its buffer still goes back to
        // frameBufferPool.
        frameDataMap.remove(data)
        // Return the byte array to the buffer pool.
        frameBufferPool.a(data.takeBuffer())
    }

    private class WeakFramePool constructor(
        parent: CameraFrameProvider
    ) : NativeCameraFrameDataPool() {

        /**
         * Weak so the native pool does not keep this provider alive; once it is collected,
         * returned frames are ignored and their buffers not recycled.
         */
        private val parentRef = WeakReference<CameraFrameProvider>(parent)

        override fun returnToPool(frameData: NativeCameraFrameData) {
            parentRef.get()?.releaseFrame(frameData)
        }
    }

    companion object {

        private fun applyCaptureParameters(
            parameters: NativeCameraCaptureParameters,
            captureSettings: CaptureSettings?,
            cameraInfo: CameraInfo
        ) {
            // Null settings leave the parameters untouched; each null field is skipped on its own.
            captureSettings?.run {
                exposureTime?.run {
                    parameters.insertFloat(NativeCameraCaptureParameterKey.EXPOSURE_TIME, toFloat())
                }

                fNumber?.run {
                    parameters.insertFloat(NativeCameraCaptureParameterKey.F_NUMBER, toFloat())
                }

                focusDistance?.run {
                    parameters.insertFloat(NativeCameraCaptureParameterKey.LENS_FOCUSING_DISTANCE, toFloat())
                }

                iso?.run {
                    parameters.insertFloat(NativeCameraCaptureParameterKey.ISO, toFloat())
                }

                // Bias is step times index, e.g. step 0.5 and index 2 gives 1.0; the index is
                // truncated by toInt first.
                exposureCompensation?.run {
                    parameters.insertFloat(
                        NativeCameraCaptureParameterKey.EXPOSURE_BIAS_VALUE,
                        cameraInfo.exposureCompensationStep.toFloat() * toInt()
                    )
                }

                flashMode?.run {
                    // Flash is enabled only for modes 3 and 4; every other value writes false.
                    val enable = this in listOf(4, 3)
                    parameters.insertBool(NativeCameraCaptureParameterKey.FLASH_ENABLED, enable)
                }
            }
        }
    }
}
