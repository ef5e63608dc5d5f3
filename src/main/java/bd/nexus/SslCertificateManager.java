package bd.nexus;

import bd.dataaccess.http.SharedConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import legacy.bd.util.CompletionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.Nullable;

import scala.Option;

/**
 * Utility methods for SSL certificate and connection management.
 */
class SslCertificateManager {
    /**
     * Accepts any certificate and any hostname. It is used only to fetch the server's chain; trust
     * is decided afterwards in checkTrusted.
     */
    private final SSLConnectionSocketFactory permissiveScsf;
    private final SharedConfig clientConfig;


    /**
     * Initialize instance. Loads a permissive SSL factory for testing
     * certificate chains.
     *
     * @throws NoSuchAlgorithmException if creating the permissive SSL factory
     *         fails.
     * @throws KeyStoreException if creating the permissive SSL factory fails.
     * @throws KeyManagementException if creating the permissive SSL factory
     *         fails.
     */
    SslCertificateManager(SharedConfig clientConfig)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        this.clientConfig =
                clientConfig;
        // Use this SSL context for testing the certificate chain
        SSLContext permissiveSslContext = new SSLContextBuilder()
                .loadTrustMaterial(new TrustAllStrategy())
                .build();
        // With NoopHostnameVerifier, a hostname mismatch never stops the probe connection.
        permissiveScsf = new SSLConnectionSocketFactory(permissiveSslContext,
                NoopHostnameVerifier.INSTANCE);
    }


    /**
     * A null trustException means the chain passed the trust check. Otherwise it holds the reason
     * the chain was rejected.
     */
    static final class SslCertificateResult {
        @Nullable
        private final CertificateException trustException;
        private final Certificate[] certChain;


        public SslCertificateResult(@Nullable CertificateException trustException, Certificate[] certChain) {
            this.trustException =
                    trustException;
            this.certChain =
                    certChain;
        }


        @Nullable
        public CertificateException getTrustException() {
            return trustException;
        }


        public Certificate[] getCertChain() {
            return certChain;
        }


        /**
         * Exceptions are compared with Throwable's equals, which is identity. Two results are
         * equal only when they share the same exception instance, or both have none, and their
         * chains match element by element.
         */
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SslCertificateResult)) return false;
            SslCertificateResult other = (SslCertificateResult) o;
            Object this$trustException = this.getTrustException();
            Object other$trustException = other.getTrustException();
            if (this$trustException == null ? other$trustException != null : !this$trustException.equals(other$trustException))
                return false;
            if (!Arrays.deepEquals(this.getCertChain(), other.getCertChain()))
                return false;
            return true;
        }

        public int hashCode() {
            // A null exception contributes the fixed value 43, so results with and without an
            // exception hash differently.
            final int PRIME = 59;
            int result = 1;
            Object $trustException = this.getTrustException();
            result = result * PRIME + ($trustException == null ? 43 : $trustException
                    .hashCode());
            result = result * PRIME + Arrays.deepHashCode(this.getCertChain());
            return result;
        }

        public String toString() {
            return "SslCertificateManager.SslCertificateResult(" +
                    "trustException=" + this.getTrustException() + ", " +
                    "certChain=" + Arrays.deepToString(this.getCertChain()) + ")";
        }
    }


    /**
     * Open a connection to a server using the given URI, and return the
     * certificate chain and any associated CertificateExceptions.
     *
     * A null exception indicates that the certificate chain was signed by, or
     * connecting to the certificate was permitted by, a trusted entity.
     *
     * @param uri possible NeXuS server.
     * @return certificate chain and any certificate exception
     *
     * @throws IOException if the connection to the given URI fails.
     */
    SslCertificateResult testConnection(String uri) throws IOException {
        // Connect using the permissive SSL connection socket factory, allowing us to
        // query the server for a certificate chain. Also register an HTTP
        // response interceptor to capture the SSL session of the connection.
        final SslSessionCapture sslCapture = new SslSessionCapture();
        // The interceptor must be registered on this client so the session is captured while the
        // response is processed, before the client closes.
        try (CloseableHttpClient httpclient = HttpClients
                .custom()
                .setSSLSocketFactory(permissiveScsf)
                .addInterceptorFirst(sslCapture)
                .build()) {
            // We consume the response entity to terminate the connection.
            HttpGet httpget = new HttpGet(uri);
            try (CloseableHttpResponse response = httpclient.execute(httpget)) {
                HttpEntity entity = response.getEntity();
                // The entity is fully read so the response completes and the connection is
                // released inside the try blocks.
                EntityUtils.consume(entity);
            }
        }

        // Apply the self-signed certificate chain based SSL trust manager
        // against the certificate chain and any exception.
        Option<X509TrustManager> tmOpt = SharedConfig.getSelfSignedTrustManager(clientConfig.trustStoreFilename(), clientConfig.trustStorePassword());
        // The trust manager is loaded only after the probe, so a missing or unreadable trust store
        // fails here even when the connection succeeded.
        if (tmOpt.isDefined()) {
            X509TrustManager selfSignedTm = tmOpt.get();
            // The session is null when the connection was not over SSL, such as with a plain http
            // URI.
            if (sslCapture.sslSession == null) {
                throw new CompletionException("No SSL session for connection to " + uri);
            }
            String cipherSuite = sslCapture.sslSession.getCipherSuite();
            // Assumes X.509 peer certificates. getPeerCertificates throws
            // SSLPeerUnverifiedException, an IOException, if the peer was not authenticated.
            X509Certificate[] certChain = (X509Certificate[]) sslCapture.sslSession.getPeerCertificates();
            CertificateException trustExc = checkTrusted(selfSignedTm, certChain, cipherSuite);
            return new SslCertificateResult(trustExc, certChain);
        } else {
            throw new CompletionException("Error loading self-signed certificate trust manager for HTTPS connections.");
        }
    }


    /**
     * Explicitly test the given certificate chain using the given trust manager,
     * and return the CertificateException, if there is one. Single-certificate
     * chains are tested with the given trust manager; longer chains are tested
     * with the platform's default trust manager.
     *
     * @param selfSignedTm                   trust manager.
     * @param certChain                      to be tested.
     * @return non-null CertificateException if the certificate cannot be trusted;
     *         otherwise, returns null.
     */
    @Nullable
    private CertificateException checkTrusted(X509TrustManager selfSignedTm, X509Certificate[] certChain, String cipher) {
        CertificateException trustException;
        // A single certificate goes to the self-signed store. Any other length, including an empty
        // chain, goes to the platform default trust manager.
        if (certChain.length == 1) {
            try {
                // The auth type is derived from the cipher suite by authType, as in the default
                // branch.
                selfSignedTm.checkServerTrusted(certChain, authType(cipher));
                trustException = null;
            } catch (CertificateException ce) {
                trustException = ce;
            }
        } else {
            try {
                defaultTrustManager().checkServerTrusted(certChain, authType(cipher));
                trustException = null;
            } catch (CertificateException ce) {
                trustException = ce;
            }
        }

        return trustException;
    }


    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory returns no X509TrustManager.
        throw new CertificateException("No default X509 trust manager available");
    }


    /**
     * For example, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives "ECDHE_RSA". A suite without
     * "_WITH_" after the first underscore, such as "TLS_AES_128_GCM_SHA256", gives "UNKNOWN".
     */
    private static String authType(String cipherSuite) {
        int prefix = cipherSuite.indexOf('_');
        int with = cipherSuite.indexOf("_WITH_");
        return (prefix >= 0 && with > prefix) ? cipherSuite.substring(prefix + 1, with) : "UNKNOWN";
    }


    /**
     * Add the server's certificate to the trusted certificate collection.
     *
     * @param selfSignedCert certificate to be added.
     * @param alias for the certificate chain in the store.
     *
     * @throws IOException if an I/O error occurs.
     * @throws KeyStoreException from SharedConfig.getSelfSignedTrustStore().
     * @throws CertificateException from SharedConfig.getSelfSignedTrustStore().
     * @throws NoSuchAlgorithmException if the keystore could not be stored.
     */
    void addTrustedCertificate(X509Certificate selfSignedCert, String alias)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException
    {
        // Load the keystore for self-signed certificates, add the certificate.
        // Write the keystore to disk after adding the certificate.
        KeyStore keystore = SharedConfig.getSelfSignedTrustStore(clientConfig.trustStoreFilename(), clientConfig.trustStorePassword());
        // An existing entry with the same alias is replaced.
        keystore.setCertificateEntry(alias, selfSignedCert);
        // Opening the stream truncates the file, so the keystore must already be loaded into
        // memory before this line.
        try (FileOutputStream out = new FileOutputStream(clientConfig.trustStoreFilename())) {
            keystore.store(out, clientConfig.trustStorePassword());
        }
    }


    /**
     * HTTP client response interceptor for capturing the SSL session for an HTTP
     * response. This should be registered (e.g., with
     * HttpClientBuilder#addInterceptorFirst() method) before making HTTP
     * requests.
     */
    private static class SslSessionCapture implements HttpResponseInterceptor {
        @Nullable
        SSLSession sslSession;

        public void process(HttpResponse response, HttpContext context) {
            ManagedHttpClientConnection routedConnection =
                (ManagedHttpClientConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION);
            // Assumes the context holds a ManagedHttpClientConnection. Each response overwrites
            // the field, so the session of the last response is the one kept.
            sslSession = routedConnection.getSSLSession();
        }
    }
}
