/*
 * Builds OkHttp clients, optionally wrapped in a Retrofit builder, with connect and read timeouts
 * in seconds. For https URLs the client gets its SSL socket factory either from a context whose
 * trust manager accepts every certificate, or from a context built by getSSLContextForCertificate.
 * That method uses the system default unless a keystore path was stored through saveKeyStorePath,
 * in which case the trust and key stores come from that file, the stored password and the store
 * types named in the javax.net.ssl system properties. The path and password live in static fields
 * read at client-creation time, so they must be saved before a client is created, and every caller
 * shares them.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.logging.LogLevel;
import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.http.conn.ssl.SSLContexts;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SSLHelper {
    /**
     * Shared by all calls; createRetrofitBuilder resets its level to INFO on each call.
     */
    private static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(SSLHelper.class);

    private static final String WINDOWS_ROOT = "Windows-ROOT";
    private static final String WINDOWS_MY = "Windows-MY";
    private static final  String TRUST_STORE_TYPE_PARAMETER = "javax.net.ssl.trustStoreType";
    private static final  String KEY_STORE_TYPE_PARAMETER = "javax.net.ssl.keyStoreType";

    /**
     * When null, getSSLContextForCertificate ignores the stores entirely and returns the system
     * default context.
     */
    private static String sslKeyStorePath = null;
    /**
     * When null, stores are loaded and key material is read with a null password rather than an
     * empty one.
     */
    private static String sslKeyStorePassword = null;


    /**
     * The Gson converter reads and writes dates in the pattern set below, so date fields must
     * include milliseconds and a zone offset.
     */
    public static Retrofit.Builder createRetrofitBuilder(String url, int connectTimeout, int readTimeout, boolean allowInvalidCertificates) {
        logger.setLogLevel(LogLevel.INFO);
        logger.info("ZENG-238454 - Url used : " + url);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                .create()
                )
                );

        if (url.toLowerCase().startsWith("https")) {
            builder.client(createClient(connectTimeout,readTimeout,allowInvalidCertificates));
        } else {
            builder.client(new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build());
        }
        return builder;

    }

    public static OkHttpClient createClient(long connectTimeout, long readTimeout,boolean allowInvalidCertificates) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        try {
            if(allowInvalidCertificates) {
                // The trust manager's checks are empty and the verifier returns true, so no
                // certificate chain or host name is rejected on this path.
                builder.sslSocketFactory(getSSLContextForAll().getSocketFactory(), createTrustManager());
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } else {
                // Host names are checked by the default verifier
                builder.sslSocketFactory(getSSLContextForCertificate().getSocketFactory(), createTrustManager());
            }

        } catch (Exception e) {
            // Setup failures are printed and swallowed; the builder then keeps OkHttp's default
            // socket factory, and the connection spec below is still applied.
            e.printStackTrace();
        }
        // Starting from MODERN_TLS but enabling every TLS version and cipher suite lets the client
        // negotiate anything the platform JSSE enables.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();
        builder.connectionSpecs(Collections.singletonList(spec));
        return builder.build();

    }



    /**
     * Both check methods return without throwing, which is what makes any chain pass, and no
     * issuers are advertised.
     */
    public static X509TrustManager createTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    public static SSLContext getSSLContextForAll() throws Exception {
        final TrustManager[] trustAllCerts = new TrustManager[] {createTrustManager()};

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        return sslContext;

    }

    public static SSLContext getSSLContextForCertificate() throws Exception {
        SSLContext sslContext =null;
        if (sslKeyStorePath == null) {
            sslContext = SSLContexts.createSystemDefault();
        } else {
            // The same file path and password feed both stores; only the store type, taken from
            // separate system properties, differs.
            KeyStore trustStore = getTrustStore();
            KeyStore keyStore = getKeyStore();

            if (sslKeyStorePassword == null) {
                sslContext = SSLContexts.custom()
                        .loadTrustMaterial(trustStore)
                        .loadKeyMaterial(keyStore,null)
                        .build();
            } else {
                sslContext = SSLContexts.custom()
                        .loadTrustMaterial(trustStore)
                        .loadKeyMaterial(keyStore,sslKeyStorePassword.toCharArray())
                        .build();
            }

        }
        return sslContext;
    }

    /**
     * An unset property yields an empty type, which loadKeyStore replaces with
     * KeyStore.getDefaultType(); any load failure is rethrown as KeyManagementException.
     */
    private static KeyStore getTrustStore() throws KeyManagementException {
        KeyStore trustStore = null;
        try {
            String keyStoreType = System.getProperty(TRUST_STORE_TYPE_PARAMETER, "");
            if (WINDOWS_ROOT.equalsIgnoreCase(keyStoreType)) {
                // The Windows root store is read from the operating system by its provider, so no
                // file or password is passed.
                trustStore = loadKeyStore(WINDOWS_ROOT, null, null);
            } else {
                trustStore = loadKeyStore(keyStoreType, sslKeyStorePath, sslKeyStorePassword);
            }
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
        return trustStore;
    }

    private static KeyStore getKeyStore() throws KeyManagementException {
        KeyStore keyStore = null;
        try {
            String keyStoreType = System.getProperty(KEY_STORE_TYPE_PARAMETER, "");
            if (WINDOWS_MY.equalsIgnoreCase(keyStoreType)) {
                // Mirrors getTrustStore, but the Windows personal store holds the client's own
                // certificates and keys.
                keyStore = loadKeyStore(WINDOWS_MY, null, null);
            } else {
                keyStore = loadKeyStore(keyStoreType, sslKeyStorePath, sslKeyStorePassword);
            }
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
        return keyStore;
    }


    public static void saveKeyStorePassword(String keystorePassword) {
        sslKeyStorePassword = keystorePassword;
    }

    public static void saveKeyStorePath(String keystorePath) {
        sslKeyStorePath = keystorePath;
    }

    private static KeyStore loadKeyStore(String keystoreType, String keystoreFilePath, String password) throws Exception {
        KeyStore keyStore = null;

        try {
            if (keystoreType == null || keystoreType.isEmpty()) {
                keystoreType = KeyStore.getDefaultType();
            }
            keyStore = KeyStore.getInstance(keystoreType);

            // Read keystore file
            FileInputStream keystoreFileInputStream = null;
            // With no path the stream stays null, and KeyStore.load(null, ...) initializes an
            // empty store of the given type.
            if (keystoreFilePath != null) {
                File keystoreFile = new File(keystoreFilePath);
                if (keystoreFile != null) {
                    keystoreFileInputStream = new FileInputStream(keystoreFile);
                }
            }
            if (password == null) {
                keyStore.load(keystoreFileInputStream, null);
            } else {
                keyStore.load(keystoreFileInputStream, password.toCharArray());
            }
        } catch (Exception ex) {
            // The exception is logged with the resolved type and rethrown unchanged for the caller
            // to wrap.
            logger.error("Unable to load keystore {}. Reason: {}", keystoreType, ex);
            throw ex;
        }
        return keyStore;
    }
}
