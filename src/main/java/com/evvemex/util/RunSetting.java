/*
 * Holds app settings and TLS material in static state. setConfig stores a JSON object and flattens
 * it into a map of dot-joined keys, which get and getDefault read under the class lock. Given a
 * Context, it then loads a raw PKCS12 resource into the internal socket factory and trust manager.
 * The keystore password is itself read from that map, so the settings must be in place before the
 * certificate loads. getExternalSSLInfo builds a separate TLS setup on the platform trust store on
 * each call.
 */
package com.evvemex.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RunSetting {
    private static JSONObject _config = new JSONObject();
    /**
     * Maps a dot-joined path to a string value, e.g. {"ssl":{"cert":{"key":"v"}}} gives
     * "ssl.cert.key" -> "v". The whole map is replaced on each setConfig and never edited in
     * place.
     */
    private static HashMap<String, String> _quickSearchConfig = new HashMap<>();
    /**
     * Null until initSSL first succeeds.
     */
    private static Tuple2<SSLSocketFactory, X509TrustManager> _sslInfo;

    /**
     * 配置
     *
     * @param json 配置项
     * @return 错误消息
     */
    public static String setConfig(JSONObject json, Context context) {
        if (json == null)
            return "resource is null";
        try {
            // Both fields change under the same monitor that get and getDefault lock, so a reader
            // sees either the old map or the new one.
            synchronized (RunSetting.class) {
                _config = json;
                _quickSearchConfig = flatten("", json);
            }
            // Runs after the map is replaced because the keystore password is looked up from it. A
            // null Context skips SSL setup and leaves the earlier internal SSL info.
            if (context != null) initSSL(context);
        } catch (IllegalArgumentException | JSONException ex) {
            return ex.getMessage();
        }
        return null;
    }

    /**
     * 配置
     */
    private static HashMap<String, String> flatten(String key, JSONObject json) throws JSONException {
        final HashMap<String, String> hashMap = new HashMap<>();
        if (json != null) {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String k = iterator.next();
                Object v = json.get(k);
                if (v != null) {
                    // Top-level keys keep their own name, while nested keys get the parent path
                    // and a dot in front.
                    String keyStr = StringHelper.isEmpty(key) ? k : key + "." + k;
                    if (v instanceof JSONObject) {
                        // Child entries are copied in one by one, so a later key with the same
                        // full path overwrites an earlier one.
                        for (Map.Entry<String, String> entry : flatten(keyStr, (JSONObject) v).entrySet()) {
                            hashMap.put(entry.getKey(), entry.getValue());
                        }
                    } else {
                        // Non-object values, including arrays and numbers, are stored as their
                        // getString text.
                        hashMap.put(keyStr, json.getString(k));
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * 得到配置
     */
    public static String getDefault(String defaultValue, String... key) {
        String conf = "";
        if (key.length > 0) {
            // Because the parts are joined with dots, ("ssl", "cert.key") finds the same entry as
            // ("ssl", "cert", "key").
            final String keyStr = UtilHelper.join(".", key);
            try {
                synchronized (RunSetting.class) {
                    if (_quickSearchConfig.containsKey(keyStr)) {
                        conf = _quickSearchConfig.get(keyStr);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing key, an empty stored value and an empty key list all fall back to
        // defaultValue.
        return (conf != null && !conf.isEmpty()) ? conf : defaultValue;
    }

    /**
     * 得到配置
     */
    public static String get(String... key) {
        String conf = "";
        if (key.length > 0) {
            final String keyStr = UtilHelper.join(".", key);
            synchronized (RunSetting.class) {
                if (_quickSearchConfig.containsKey(keyStr)) {
                    conf = _quickSearchConfig.get(keyStr);
                }
            }
        }
        // Unlike getDefault, a missing key or an empty key list yields "" rather than a fallback.
        return conf;
    }

    /**
     * 内网ssl
     *
     * @return 返回ssl信息
     */
    public static Tuple2<SSLSocketFactory, X509TrustManager> getInternalSSLInfo() {
        // Null if setConfig never ran with a Context or every certificate load failed.
        return _sslInfo;
    }

    /**
     * 外网ssl
     *
     * @return 返回ssl信息
     */
    public static Tuple2<SSLSocketFactory, X509TrustManager> getExternalSSLInfo() {
        try {
            // Use the platform's default trust store
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Builds a fresh context on each call, and any failure returns null instead of
            // throwing.
            return new Tuple2<>(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 初始化ssl
     */
    private static void initSSL(Context context) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.clientcertificate);
            _sslInfo = trustManagerForCertificates(is);
        } catch (Exception e) {
            // 失败时内网ssl信息保持不变
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化证书
     */
    private static Tuple2<SSLSocketFactory, X509TrustManager> trustManagerForCertificates(InputStream caIn)
            throws GeneralSecurityException, IOException {
        // The password comes from config key ssl.cert.key and falls back to the literal default
        // when that key is unset or empty.
        final String password = getDefault("CERT_KEY_PASSWORD", "ssl", "cert.key");
        final char[] passwordCharArray = password.toCharArray();
        final KeyStore clientKeyStore = newEmptyKeyStore(passwordCharArray);
        // The same PKCS12 store supplies both the client key for the KeyManagerFactory and the
        // trust anchors below.
        clientKeyStore.load(caIn, passwordCharArray);
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientKeyStore, passwordCharArray);
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(clientKeyStore);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509 trust manager is required, since the Tuple2 carries only one.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets SSLContext use its default source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        return new Tuple2<>(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
    }

    /**
     * 新建一个秘钥
     */
    private static KeyStore newEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            final InputStream in = null; // By convention, 'null' creates an empty key store.
            // Loading with a null stream only initializes the store, and the caller then loads the
            // real data into it.
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            // No stream is read here, so an IOException is treated as impossible and rethrown
            // unchecked.
            throw new AssertionError(e);
        }
    }
}
