/*
 * Render event that records camera information: an api code, a camera count, an exception
 * description and optional extra info. Equality, hashing and toString cover these four fields
 * only, so the creation timestamp kept by the base class never makes two events differ.
 */
package app.render.events;

import java.util.Objects;

public final class CameraInfoProviderEvent extends RenderEvent {
    private final int api;
    private final int numCameras;

    private final String exceptionDescription;

    private final String extraInfo;

    public CameraInfoProviderEvent(final int api,
                                   final int numCameras,
                                   final String exceptionDescription,
                                   final String extraInfo) {
        super();
        // Only exceptionDescription is required. extraInfo may be null, which equals handles with
        // Objects.equals and hashCode counts as 0.
        Objects.requireNonNull(exceptionDescription, "exceptionDescription");
        this.api = api;
        this.numCameras = numCameras;
        this.exceptionDescription = exceptionDescription;
        this.extraInfo = extraInfo;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraInfoProviderEvent)) return false;

        final CameraInfoProviderEvent that = (CameraInfoProviderEvent) o;

        if (api != that.api) return false;
        if (numCameras != that.numCameras) return false;
        // Called directly, because the constructor has already rejected a null here.
        if (!exceptionDescription.equals(that.exceptionDescription)) return false;
        if (!Objects.equals(extraInfo, that.extraInfo)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier, in the same order that equals checks
        // them.
        int result = Integer.hashCode(api);
        result = 31 * result + Integer.hashCode(numCameras);
        result = 31 * result + exceptionDescription.hashCode();
        result = 31 * result + (extraInfo != null ? extraInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CameraInfoProviderEvent(" +
               "api=" + api +
               ", numCameras=" + numCameras +
               ", exceptionDescription=" + exceptionDescription +
               ", extraInfo=" + extraInfo +
               ')';
    }
}
