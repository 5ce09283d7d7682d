/*
 * On API levels 19 and below, sets a process-wide default TLS socket factory for
 * HttpsURLConnection whose trust comes from two CA certificates bundled as assets. call reads each
 * certificate through loadCertificate and puts both into a fresh in-memory KeyStore. It then
 * builds trust managers from that keystore and initializes a TLS SSLContext with them. It returns
 * true when it skips the work or completes it, and false after any exception, which is reported to
 * Crashlytics.
 */
package com.misadex.vision.util.bootstrap;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSetupTask implements Callable<Boolean> {
    private final Context mContext;

    public SSLSetupTask(Context context) {
        mContext = context;
    }


    /**
     * Parses one asset with the given X.509 factory. The finally block closes the stream even when
     * parsing throws, and the exception then propagates to call.
     */
    private static Certificate loadCertificate(Context context, CertificateFactory cf, String file) throws IOException, CertificateException {
        AssetManager assetManager = context.getAssets();
        InputStream caInput = null;

        Certificate ca = null;
        try {
            caInput = new BufferedInputStream(assetManager.open(file));
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            if (caInput != null) {
                caInput.close();
            }
        }
        return ca;
    }

    /**
     * The version check runs first, so on API 20 and above no asset is read and the platform's
     * default trust setup is left unchanged.
     */
    @Override
    public Boolean call() {
        //For api greater than 19 the certificate chain works just fine
        if (Build.VERSION.SDK_INT > 19)
            return true;

        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            final Certificate digicaCa = loadCertificate(mContext, cf, "digicert_ca_chain.pem");
            final Certificate comodoCa = loadCertificate(mContext, cf, "comodo_ca.pem");

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore, so its trust rests only on the two
            // entries added next.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("digicert_ca", digicaCa);
            keyStore.setCertificateEntry("comodo_ca", comodoCa);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // This applies to every HttpsURLConnection opened afterwards in the process. Those
            // connections accept only server chains that lead to one of the two bundled
            // certificates.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }

        return true;
    }
}
