/*
 * Builds a fresh two-element array of trust managers on each call: a DefaultTrustManager first,
 * then an AllowExpiredCertificatesTrustManager.
 */
package app.camera;

import com.belritra.datacapture.core.internal.module.https.trusts.AllowExpiredCertificatesTrustManager;
import com.belritra.datacapture.core.internal.module.https.trusts.ExtendedX509TrustManager;

public final class TrustManagerSet implements TrustManagerProvider {
    @Override
    public final ExtendedX509TrustManager[] getTrustManagers() {
        return new ExtendedX509TrustManager[]{new DefaultTrustManager(), new AllowExpiredCertificatesTrustManager()};
    }
}
