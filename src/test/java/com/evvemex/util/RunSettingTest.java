/*
 * Tests RunSetting's static configuration: how a JSON object is flattened into dotted keys and
 * read back, and how the ssl section plus a Context builds the internal client certificate pair,
 * while the external pair uses the platform's trust store. setConfig returns null on success or an
 * error text. Its state outlives each test, so every test ends by loading the shipped setting.json
 * again.
 */
package com.evvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunSettingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the setting.json asset as UTF-8; each call parses a fresh object, so a test may edit
     * one copy without affecting the next.
     */
    private JSONObject shipped() throws Exception {
        try (InputStream in = context.getAssets().open("setting.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @After
    public void restore() throws Exception {
        RunSetting.setConfig(shipped(), context);
    }

    @Test
    public void nestedKeysFlattenAndEmptyGivesTheDefault() throws Exception {
        // A null Context is accepted when the object has no ssl section, and success returns null.
        assertNull(RunSetting.setConfig(new JSONObject(
                "{\"a\":{\"b\":{\"c\":\"x\"}},\"n\":5,\"arr\":[1,2],\"e\":\"\"}"), null));
        assertEquals("x", RunSetting.get("a", "b", "c"));
        // Nested objects are flattened into dotted keys, so a path can be given as separate parts
        // or already joined.
        assertEquals("x", RunSetting.get("a.b", "c"));
        assertEquals("5", RunSetting.get("n"));
        assertEquals("[1,2]", RunSetting.get("arr"));
        // get returns an empty string as stored, but getDefault treats it like a missing key and
        // gives the default.
        assertEquals("", RunSetting.get("e"));
        assertEquals("d", RunSetting.getDefault("d", "e"));
        assertEquals("d", RunSetting.getDefault("d", "a", "none"));
        // A missing key reads as an empty string rather than null.
        assertEquals("", RunSetting.get("a", "none"));
        assertEquals("d", RunSetting.getDefault("d"));
        // A null object is refused with a message, and the previous configuration stays in place.
        assertEquals("resource is null", RunSetting.setConfig(null, context));
        assertEquals("x", RunSetting.get("a", "b", "c"));
    }

    @Test
    public void internalSslIsTheShippedPairAndAWrongPasswordKeepsIt() throws Exception {
        assertNull(RunSetting.setConfig(shipped(), context));
        Tuple2<SSLSocketFactory, X509TrustManager> ssl = RunSetting.getInternalSSLInfo();
        KeyStore store = KeyStore.getInstance("PKCS12"); // the shipped pair, opened as shipped
        try (InputStream in = context.getResources().openRawResource(R.raw.clientcertificate)) {
            store.load(in, shipped().getJSONObject("ssl").getString("cert.key").toCharArray());
        }
        X509Certificate cert = (X509Certificate) store.getCertificate(store.aliases().nextElement());

        // a loopback server holding the same pair, asking for the client's certificate
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server side uses the same key pair, unlocked with the configured password.
        kmf.init(store, RunSetting.get("ssl", "cert.key").toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // The server trusts clients through the internal trust manager and requires client
        // authentication, so the handshake completes only if the client presents the shipped
        // certificate and accepts the server's.
        server.init(kmf.getKeyManagers(), new X509TrustManager[]{ssl.getValue2()}, null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setNeedClientAuth(true);
            listener.setSoTimeout(10000);
            Future<Object> peer = executor.submit(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.setSoTimeout(10000);
                    socket.startHandshake();
                    // The server thread returns the certificate the client presented, so both
                    // directions can be compared.
                    return socket.getSession().getPeerCertificates()[0];
                }
            });
            try (SSLSocket client = (SSLSocket) ssl.getValue1().createSocket(
                    InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                client.setSoTimeout(10000);
                client.startHandshake();
                assertEquals(cert, client.getSession().getPeerCertificates()[0]);
            }
            assertEquals(cert, peer.get(10, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }

        // the platform's store does not trust the project's own certificate
        X509TrustManager external = RunSetting.getExternalSSLInfo().getValue2();
        assertTrue(external.getAcceptedIssuers().length > 0);
        try {
            external.checkServerTrusted(new X509Certificate[]{cert}, "RSA");
            fail();
        } catch (CertificateException expected) {
        }

        // a wrong or missing password, or no Context, keeps the earlier pair
        JSONObject wrong = shipped();
        wrong.getJSONObject("ssl").put("cert.key", "wrong");
        // setConfig still reports success and stores the new password, but the earlier socket
        // factory and trust manager pair stays the same instance.
        assertNull(RunSetting.setConfig(wrong, context));
        assertEquals("wrong", RunSetting.get("ssl", "cert.key"));
        assertSame(ssl, RunSetting.getInternalSSLInfo());
        wrong.remove("ssl");
        assertNull(RunSetting.setConfig(wrong, context));
        assertSame(ssl, RunSetting.getInternalSSLInfo());
        assertNull(RunSetting.setConfig(shipped(), null));
        assertSame(ssl, RunSetting.getInternalSSLInfo());
        // With the right password and a Context, a new pair is built.
        assertNull(RunSetting.setConfig(shipped(), context));
        assertNotNull(RunSetting.getInternalSSLInfo());
        assertNotSame(ssl, RunSetting.getInternalSSLInfo());
    }
}
