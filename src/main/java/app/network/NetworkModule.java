/*
 * Builds the default request factory from an HTTP client, URL manager, logger and response
 * manager. Any null argument is rejected before construction.
 */
package app.network;

import app.logging.Logger;

import kotlin.jvm.internal.Intrinsics;

import app.http.HttpClient;

import app.api.UrlManager;
import app.api.ResponseManager;

public abstract class NetworkModule {
    /**
     * Returns a new DefaultRequestFactory on each call with nothing cached, so callers decide how
     * many factories share these collaborators.
     */
    public static final RequestFactory createRequestFactory(
            HttpClient httpClient, UrlManager urlManager,
            Logger logger, ResponseManager responseManager
    ) {
        Intrinsics.checkNotNullParameter(httpClient, "httpClient");
        Intrinsics.checkNotNullParameter(urlManager, "urlManager");
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(responseManager, "responseManager");
        return new DefaultRequestFactory(httpClient, urlManager, logger, responseManager);
    }
}
