package app.tls;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.CertificateChainCleaner;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/**
 * Platform-specific strategy that turns a peer's certificate chain into a cleaned chain.
 */
public abstract class CertificateCleaner {

    /**
     * Creates a certificate chain cleaner for the given trust manager using the
     * current platform.
     */
    public static CertificateCleaner create(X509TrustManager trustManager) {
        // The cleaner implementation is chosen by the current platform.
        final CertificateChainCleaner cleaner = Platform.get().buildCertificateChainCleaner(trustManager);
        return new CertificateCleaner() {
            @Override
            public List cleanChain(List chain, String hostname) throws SSLPeerUnverifiedException {
                return cleaner.clean(chain, hostname);
            }
        };
    }

    /**
     * Returns the cleaned certificate chain.
     *
     * @param chain     chain to verify
     * @param hostname  hostname that requested verification
     */
    public abstract List cleanChain(List chain, String hostname) throws SSLPeerUnverifiedException;
}
