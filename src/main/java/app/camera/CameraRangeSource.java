/*
 * Exposes nullable ISO, zoom, sensor orientation and minimum focus distance limits of a camera.
 */
package app.camera;

public interface CameraRangeSource {
    Integer getMaxIso();

    Float getMaxZoom();

    Integer getMinIso();

    Float getMinZoom();

    Integer getSensorOrientation();

    Float getMinFocusDistance();
}
