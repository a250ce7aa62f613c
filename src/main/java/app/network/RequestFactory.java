/*
 * Declares one method per kind of API call, each turning a typed parameter object into an
 * ApiRequest. Polling has two variants, a plain one and a retrying one, which take the same
 * PollingParams.
 */
package app.network;

import app.calls.ApiRequest;

import app.requests.SessionParams;
import app.requests.DownloadParams;
import app.requests.ImageParams;
import app.requests.ProductParams;
import app.requests.UrlParams;
import app.requests.PollingParams;

public interface RequestFactory {
    ApiRequest createSessionRequest(SessionParams request);

    ApiRequest createProductRequest(ProductParams request);

    ApiRequest createImageRequest(ImageParams request);

    ApiRequest createUrlRequest(UrlParams request);

    ApiRequest createPollingRequest(PollingParams request);

    ApiRequest createRetryingPollingRequest(PollingParams request);

    ApiRequest createDownloadRequest(DownloadParams request);
}
