/*
 * Collects the options for a data capture context, requiring only the license key, and passes all
 * of them to the context's companion factory in build().
 */
package context;

import kotlin.jvm.internal.Intrinsics;

public final class DataCaptureContextBuilder {
    private String appId;
    private String integration;
    private final String licenseKey;
    private String platform;
    private DataCaptureContextSettings settings;
    private String userAgent;

    public DataCaptureContextBuilder(String licenseKey) {
        Intrinsics.checkNotNullParameter(licenseKey, "licenseKey");
        this.licenseKey = licenseKey;
        // Integration defaults to "native" and a fresh settings object is made here, while
        // platform, userAgent and appId start null and are passed on as they are.
        this.integration = "native";
        this.settings = new DataCaptureContextSettings();
    }

    /**
     * Every call hands the same settings instance to the factory, so contexts built from one
     * builder share it.
     */
    public final DataCaptureContext build() {
        DataCaptureContext.Companion companion = DataCaptureContext.companion;
        String licenseKey = this.licenseKey;
        String userAgent = this.userAgent;
        String appId = this.appId;
        return companion.create(licenseKey, this.integration, this.platform, userAgent, appId, this.settings);
    }
}
