// Stand-in for the maker's com.nakivo.proxy.connection.ProxyConnectionSocket: only the members this project calls, written from its callers.
package com.nakivo.proxy.connection;

import com.nakivo.nbr.controller.utils.HashUtils;

import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509ExtendedTrustManager;

public final class ProxyConnectionSocket {
    public static final String[] ENABLED_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};
    public static final String[] ENABLED_CIPHERS = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };

    private static final String ALGORITHM = "Thumbprint";

    private ProxyConnectionSocket() {
    }

    /** @return a factory whose trust manager accepts only the server certificate matching the endpoint thumbprint */
    public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo endpoint) {
        TrustManager[] trustManagers = {new ThumbprintTrustManager(endpoint.getThumbprint())};
        TrustManagerFactorySpi spi = new TrustManagerFactorySpi() {
            @Override
            protected void engineInit(KeyStore keyStore) {
            }

            @Override
            protected void engineInit(ManagerFactoryParameters parameters) {
            }

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                return trustManagers;
            }
        };
        Provider provider = new Provider(ALGORITHM, "1.0", "Trusts a certificate by its thumbprint") {
        };
        return new TrustManagerFactory(spi, provider, ALGORITHM) {
        };
    }

    private static final class ThumbprintTrustManager extends X509ExtendedTrustManager {
        private final byte[] thumbprint;

        ThumbprintTrustManager(byte[] thumbprint) {
            this.thumbprint = thumbprint;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            byte[] actual = HashUtils.decodeFingerprint(
                    HashUtils.fingerprint(chain[0].getEncoded(), HashUtils.FingerprintType.TRANSPORTER));
            if (!MessageDigest.isEqual(thumbprint, actual)) {
                throw new CertificateException("Server certificate does not match the thumbprint");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not trusted");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
