/*
 * Stand-in for the server connection configuration: names the client's trust store for the
 * server's self-signed certificates (system property nexus.truststore, default
 * ~/.nexus/truststore.p12).
 */
package bd.dataaccess.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import scala.Option;

public class SharedConfig {

    public String trustStoreFilename() {
        String name = System.getProperty("nexus.truststore");
        return name != null ? name : Paths.get(System.getProperty("user.home"), ".nexus", "truststore.p12").toString();
    }

    public char[] trustStorePassword() {
        return "changeit".toCharArray();
    }

    /** The trust store in that file, or an empty one when the file does not exist yet. */
    public static KeyStore getSelfSignedTrustStore(String filename, char[] password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        Path file = Paths.get(filename);
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, password);
            }
        } else {
            Files.createDirectories(file.toAbsolutePath().getParent());
            keyStore.load(null, password);
        }
        return keyStore;
    }

    public static Option<X509TrustManager> getSelfSignedTrustManager(String filename, char[] password) {
        try {
            KeyStore trustStore = getSelfSignedTrustStore(filename, password);
            if (trustStore.size() == 0) {
                return Option.apply(new NothingTrusted());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return Option.apply((X509TrustManager) tm);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            return Option.empty();
        }
        return Option.empty();
    }

    /** The trust manager of a store that holds no certificates yet. */
    private static final class NothingTrusted implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("No certificate has been trusted yet");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("No certificate has been trusted yet");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
