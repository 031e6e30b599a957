// Stand-in for the app's server (test scope): TLS for the sync and presence listeners, with a self-signed certificate for 127.0.0.1.
package glideserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The app speaks wss:// and https:// to the sync and presence hosts, through the JVM's default
 * trust. The server's certificate (CN and IP address 127.0.0.1) is made once per JVM and kept in a
 * key store file named by the system property "glideserver.keystore", so every class loader (a
 * Robolectric sandbox loads this class again) serves the same certificate; trustInThisJvm() adds it
 * to the JVM's default trust.
 */
final class Tls {
    private static final char[] PASSWORD = "glideserver".toCharArray();
    private static final String KEYSTORE_PROPERTY = "glideserver.keystore";

    /** The name Facebook's Graph API is reached by (the Graph stand-in serves its own certificate for it). */
    static final String GRAPH_HOST = "graph.facebook.com";

    private static SSLContext serverContext;
    private static SSLContext graphContext;
    private static SSLContext clientContext;

    private Tls() {
    }

    /** The context the listeners serve with. */
    static synchronized SSLContext serverContext() throws Exception {
        if (serverContext == null) {
            serverContext = contextFor("server");
        }
        return serverContext;
    }

    /** The context the Graph stand-in serves with (its certificate names graph.facebook.com). */
    static synchronized SSLContext graphContext() throws Exception {
        if (graphContext == null) {
            graphContext = contextFor("graph");
        }
        return graphContext;
    }

    /** A server context with the one key of this alias. */
    private static SSLContext contextFor(String alias) throws Exception {
        KeyStore all = serverKeyStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A client context that trusts the usual authorities and this server. */
    static synchronized SSLContext clientContext() throws Exception {
        if (clientContext == null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore());
            clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
        }
        return clientContext;
    }

    /**
     * Makes the JVM's defaults trust this server: SSLContext.getDefault() (HttpsURLConnection,
     * SSLSocketFactory.getDefault()) and the default trust store file, which
     * SSLContext.getInstance("Default") and TrustManagerFactory.init(null) read.
     */
    static synchronized void trustInThisJvm() throws Exception {
        SSLContext context = clientContext();
        String trustFile = System.getProperty("glideserver.truststore");
        if (trustFile == null || !new File(trustFile).isFile()) {
            File file = File.createTempFile("glideserver-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore().store(out, PASSWORD);
            }
            trustFile = file.getAbsolutePath();
            System.setProperty("glideserver.truststore", trustFile);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The JDK's trusted authorities plus this server's certificate. */
    private static KeyStore trustStore() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        defaults.init((KeyStore) null);
        int i = 0;
        for (TrustManager manager : defaults.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    trust.setCertificateEntry("ca" + (i++), ca);
                }
            }
        }
        trust.setCertificateEntry("glideserver", serverKeyStore().getCertificate("server"));
        trust.setCertificateEntry("graph", serverKeyStore().getCertificate("graph"));
        return trust;
    }

    private static KeyStore serverKeyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        String path = System.getProperty(KEYSTORE_PROPERTY);
        if (path != null && new File(path).isFile()) {
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[]{selfSigned(pair, "127.0.0.1",
                tlv(0x87, new byte[]{127, 0, 0, 1}))});
        KeyPair graph = generator.generateKeyPair();
        keys.setKeyEntry("graph", graph.getPrivate(), PASSWORD, new Certificate[]{selfSigned(graph, GRAPH_HOST,
                tlv(0x82, GRAPH_HOST.getBytes("US-ASCII")))});
        File file = File.createTempFile("glideserver-keys", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            keys.store(out, PASSWORD);
        }
        System.setProperty(KEYSTORE_PROPERTY, file.getAbsolutePath());
        return keys;
    }

    // ------------------------------------------------------------ a minimal X.509 v3 certificate

    /**
     * CN=cn with one subject alternative name: for the server, the IP address 127.0.0.1 (no DNS
     * name, so host name checks that read DNS names fall back to the CN); for Graph, its DNS name.
     */
    private static X509Certificate selfSigned(KeyPair pair, String cn, byte[] altName) throws Exception {
        byte[] sha256WithRsa = seq(oid(1, 2, 840, 113549, 1, 1, 11), new byte[]{0x05, 0x00});
        byte[] name = seq(tlv(0x31, seq(oid(2, 5, 4, 3), tlv(0x0C, cn.getBytes("UTF-8")))));
        long now = System.currentTimeMillis();
        byte[] validity = seq(utcTime(new Date(now - 86400000L)), utcTime(new Date(now + 3650L * 86400000L)));
        byte[] san = seq(oid(2, 5, 29, 17), tlv(0x04, seq(altName)));
        byte[] tbs = seq(
                tlv(0xA0, tlv(0x02, new byte[]{2})),
                tlv(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                sha256WithRsa,
                name,
                validity,
                name,
                pair.getPublic().getEncoded(),
                tlv(0xA3, seq(san)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, sha256WithRsa, tlv(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] utcTime(Date date) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(date).getBytes("US-ASCII"));
    }

    private static byte[] oid(int... arcs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40 * arcs[0] + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int value = arcs[i];
            int shift = 28;
            while (shift > 0 && (value >>> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((value >>> shift) & 0x7F));
            }
            out.write(value & 0x7F);
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] seq(byte[]... parts) throws IOException {
        return tlv(0x30, parts);
    }

    private static byte[] tlv(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int start = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - start));
            out.write(lengthBytes, start, lengthBytes.length - start);
        }
        body.writeTo(out);
        return out.toByteArray();
    }
}
