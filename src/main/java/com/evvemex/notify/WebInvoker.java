/*
 * Sends HTTP GET, form-POST and download requests through OkHttp clients that are cached by
 * scheme, internal flag and port, either blocking and returning a string or file path, or queued
 * and reporting through text, binary or download callbacks. Every method parses the URL for scheme
 * and port, marks it internal when it begins with the configured web or push root URL, asks
 * getHttpClient for the matching client, and adds fixed headers. Internal requests also send the
 * shared jwt token (outside session mode) and language, and a successful internal response's "jwt"
 * header replaces the stored token for all later calls. The token and language are shared static
 * state under their own locks, and the client cache is guarded by the class lock that
 * getHttpClient and reset share.
 */
package com.evvemex.notify;

import android.net.Uri;
import android.util.Log;

import com.evvemex.util.DateHelper;
import com.evvemex.util.RunSetting;
import com.evvemex.util.SessionType;
import com.evvemex.util.StringHelper;
import com.evvemex.util.Tuple2;
import com.evvemex.util.UtilHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * 用于封装 web 请求的调用
 */
public class WebInvoker {
    /**
     * Lock object that guards every read and write of _jwtToken, so request threads and callback
     * threads see a whole value.
     */
    private static Object _lockToken = new Object();
    /**
     * Token sent as the "jwt" header on internal requests outside session mode, and overwritten by
     * the "jwt" header of each successful internal response; it starts as an empty string.
     */
    private static String _jwtToken = "";

    /**
     * Lock object for _lang, kept apart from the token lock so the two values never wait on each
     * other.
     */
    private static Object _lockLang = new Object();
    /**
     * Language sent as the "lang" header on internal requests; while it is empty, no header is
     * added.
     */
    private static String _lang = "";

    public static String getJwtToken() {
        synchronized (_lockToken) {
            return _jwtToken;
        }
    }

    public static void setJwtToken(String token) {
        synchronized (_lockToken) {
            _jwtToken = token;
        }
    }

    public static String getLang() {
        synchronized (_lockLang) {
            return _lang;
        }
    }

    public static void setLang(String language) {
        synchronized (_lockLang) {
            _lang = language;
        }
    }

    private static String _userAgent = "Mozilla/5.0 (Linux; Android 6.0.1) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/55.0.2883.91 Mobile Safari/537.36";

    /**
     * Null or empty input is ignored, so the header value stays whatever it was before.
     */
    public static void setUserAgent(String userAgent) {
        if(userAgent!=null && !userAgent.equals("")) {
            _userAgent = userAgent;
        }
    }

    /**
     * SSL socket factory and trust manager for internal HTTPS, loaded from RunSetting on first
     * need and then kept; reset does not clear it.
     */
    private static Tuple2<SSLSocketFactory, X509TrustManager> _sslInfo = null;

    /**
     * Clients keyed by "isHttps:isInternal:port", for example "true:false:-1" for an https URL
     * with no explicit port. Access goes only through the class lock that getHttpClient and reset
     * share.
     */
    private static Map<String, OkHttpClient> globalClients = new HashMap<>();

    /**
     * Dropping the cached clients makes the next request rebuild them, so the session-mode cookie
     * jar and external SSL settings are read again; clients are otherwise built once per key.
     */
    public static synchronized void reset() {
        globalClients.clear();
    }

    /**
     * Builds a client the first time a key is seen and returns the cached one after that. It
     * returns null when internal HTTPS is asked for and RunSetting gives no SSL info; nothing is
     * cached then, so the next call tries to load it again.
     */
    private static synchronized OkHttpClient getHttpClient(boolean isHttps, boolean isInternal, int port) throws Exception {
        String key = String.valueOf(isHttps) + ":" + String.valueOf(isInternal) + ":" + String.valueOf(port);
        if (!globalClients.containsKey(key)) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // The read timeout is very long, so a slow body stream is not cut off by the client;
            // only the 10-second connect timeout applies to reaching the server.
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(864000, TimeUnit.SECONDS);
            if (isHttps) {
                SSLSocketFactory socketFactory;
                X509TrustManager trustManager;
                // Internal HTTPS uses the SSL pair cached in _sslInfo with the standard OkHttp
                // hostname check. External HTTPS takes a fresh pair from RunSetting each time a
                // client is built.
                if (isInternal) {
                    // Loaded lazily and only once per process, because the field is filled on the
                    // first successful load and never cleared.
                    if (_sslInfo == null)
                        _sslInfo = RunSetting.getInternalSSLInfo();
                    if (_sslInfo == null)
                        return null;
                    socketFactory = _sslInfo.getValue1();
                    trustManager = _sslInfo.getValue2();
                    clientBuilder.sslSocketFactory(socketFactory, trustManager);
                    clientBuilder.hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                        }
                    });
                }
                else {
                    Tuple2<SSLSocketFactory, X509TrustManager> sslInfo = RunSetting.getExternalSSLInfo();
                    socketFactory = sslInfo.getValue1();
                    trustManager = sslInfo.getValue2();
                    clientBuilder.sslSocketFactory(socketFactory, trustManager);
                }
            }
            else {
                // Plain-HTTP clients allow both modern TLS and cleartext, so the same client can
                // reach http URLs.
                clientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
            }

            // In session mode the cookie jar carries the session. The request methods then leave
            // out the jwt header, so only one of the two mechanisms is used.
            if (PushInvoker.isSessionMode()) {
                clientBuilder.cookieJar(PersistenceCookieJar.getInstance());
            }

            OkHttpClient httpClient = clientBuilder.build();
            globalClients.put(key, httpClient);
        }
        Log.d("调试输出", "对应请求的客户端键：" + key);
        return globalClients.get(key);
    }

    /**
     * Blocking GET with ASPNET session type and no session id, delegating to the full overload.
     */
    public static String doGet(boolean autoRedirect, String url, Map args) throws Exception {
        return doGet(autoRedirect, url, args, SessionType.ASPNET, null);
    }

    /**
     * Blocking GET that returns the body text of a 2xx response, or "doGetError" when the status
     * is not 2xx or an IOException occurs. Exceptions from client setup propagate to the caller.
     */
    public static String doGet(boolean autoRedirect, String url, Map args, SessionType sessionType, String sessionId) throws Exception {
        Log.d("调试输出", "对应get请求：" + url);
        String queryString = "";
        if (args != null) {
            // Each pair becomes "&key=value" with both parts encoded by Uri.encode; order follows
            // the map's own iteration order.
            for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                String part = "&" + Uri.encode(String.valueOf(key)) + "=" + Uri.encode(String.valueOf(val));
                queryString += part;
            }
        }
        // The first "&" becomes "?", e.g. {a=1, b="x y"} gives "&a=1&b=x%20y" and then
        // "?a=1&b=x%20y" appended to the URL.
        if (!queryString.equals("")) {
            url += queryString.replaceFirst("&", "?");
        }

        boolean isInternal = false;
        boolean isHttps = false;
        // Declared unassigned because both branches below set it before getHttpClient reads it.
        int port;
        try {
            URL objURL = new URL(url);
            isHttps = objURL.getProtocol().toLowerCase().equals("https");
            port = objURL.getPort();
        }
        catch (MalformedURLException ex) {
            // A URL that does not parse falls back to port 80 with isHttps left false, so it
            // shares the plain-HTTP client for port 80.
            port = 80;
        }
        if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
            isInternal = true;
        }

        OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);
        // Stays the result unless a 2xx body is read, so callers see this string both on HTTP
        // errors and on I/O failure.
        String text = "doGetError";
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", _userAgent)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Connection", "close")
                .get();
        if (isInternal) {
            //仅仅对内部web系统进行会话访问
            if (!PushInvoker.isSessionMode()) {
                // Read under its lock at request time, so a token updated by another thread's
                // response is picked up by the next request.
                builder.addHeader("jwt", getJwtToken());
            }

            String lang = getLang();
            if (!StringHelper.isEmpty(lang)) {
                builder.addHeader("lang", lang);
            }
        }
        Request request = builder.build();
        // try-with-resources closes the response on every path, including when reading the body
        // throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                //仅仅对内部web系统进行会话访问
                if (isInternal) {
                    //每次重新获取一次最新的jwt临时凭证
                    String jwt = response.header("jwt");
                    // A 2xx response without the header keeps the current token; only a present
                    // header replaces it.
                    if (jwt != null) {
                        setJwtToken(jwt);
                        Log.e("---", "当前会话token已更新");
                    }
                }
                text = response.body().string();
            }
            else {
                Log.e("---", "不成功");
            }
        }
        catch (IOException ex) {
            Log.e("---", ex.getMessage());
        }
        return text;
    }

    /**
     * Blocking form POST with the same result rules as the blocking GET: the body of a 2xx
     * response, otherwise "doPostError". Args are sent as form fields rather than query
     * parameters.
     */
    public static String doPost(boolean autoRedirect, String url, Map args, SessionType sessionType, String sessionId) throws Exception {
        Log.d("调试输出", "对应post请求：" + url);
        boolean isInternal = false;
        boolean isHttps = false;
        int port;
        try {
            URL objURL = new URL(url);
            isHttps = objURL.getProtocol().toLowerCase().equals("https");
            port = objURL.getPort();
        }
        catch (MalformedURLException ex) {
            port = 80;
        }
        if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
            isInternal = true;
        }

        OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);
        // Keys and values pass through String.valueOf, so a null value is sent as the text "null";
        // an empty or null map yields an empty form body.
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (args != null) {
            for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                formBuilder.add(String.valueOf(key), String.valueOf(val));

            }
        }

        String text = "doPostError";
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", _userAgent)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Connection", "close")
                .post(formBuilder.build());
        if (isInternal) {
            //仅仅对内部web系统进行会话访问
            if (!PushInvoker.isSessionMode()) {
                builder.addHeader("jwt", getJwtToken());
            }

            String lang = getLang();
            if (!StringHelper.isEmpty(lang)) {
                builder.addHeader("lang", lang);
            }
        }
        Request request = builder.build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                //仅仅对内部web系统进行会话访问
                if (isInternal) {
                    //每次重新获取一次最新的jwt临时凭证
                    String jwt = response.header("jwt");
                    if (jwt != null) {
                        setJwtToken(jwt);
                        Log.e("---", "当前会话token已更新");
                    }
                }
                text = response.body().string();
            }
            else {
                Log.e("---", "不成功");
            }
        }
        catch (IOException ex) {
            Log.e("---", ex.getMessage());
        }
        return text;
    }

    /**
     * Blocking download that saves a 2xx body under storePath and returns the written path, or ""
     * when the status is not 2xx or an IOException escapes. With changeSessionID true the args go
     * in a GET query; otherwise they are POSTed as a form.
     */
    public static String doDownload(boolean autoRedirect, boolean changeSessionID, String url, Map args, String storePath, SessionType sessionType, String sessionID) throws Exception {
        // Returned only on the non-success and IOException paths; success returns from inside the
        // try.
        String resultFilePath = "";
        // Checked first, so nothing is requested when there is no folder to write into.
        if (StringHelper.isEmpty(storePath))
            throw new Exception("storePath is null!");
        Log.d("调试输出", "对应文件下载请求：" + url);

        boolean isInternal = false;
        boolean isHttps = false;
        int port;
        try {
            URL objURL = new URL(url);
            isHttps = objURL.getProtocol().toLowerCase().equals("https");
            port = objURL.getPort();
        }
        catch (MalformedURLException ex) {
            port = 80;
        }

        Pattern extPattern = Pattern.compile("^.*(?<ext>\\.[^\\.\\\\\\/]+)$", Pattern.CASE_INSENSITIVE);
        String urlExt = "";
        Matcher matcher = extPattern.matcher(url);
        if (matcher.find()) {
            urlExt = matcher.group("ext");
        }

        if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
            isInternal = true;
        }

        OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);
        String ext = "";
        Request.Builder builder;
        // The GET branch builds the same query string as doGet. It looks for an extension in that
        // query first, e.g. {file="a.zip"} gives ".zip", and falls back to the URL's own extension
        // when the query has none.
        if (changeSessionID) {

            String queryString = "";
            if (args != null) {
                for (Object o : args.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    String part = "&" + Uri.encode(String.valueOf(key)) + "=" + Uri.encode(String.valueOf(val));
                    queryString += part;
                }
            }
            if (!StringHelper.isEmpty(queryString)) {
                Matcher queryMatcher = extPattern.matcher(queryString);
                if (queryMatcher.find()) {
                    ext = queryMatcher.group("ext");
                }
                if (StringHelper.isEmpty(ext)) {
                    ext = urlExt;
                }
            }
            else {
                ext = urlExt;
            }

            // The URL extension was taken before this append, so the query text never changes
            // urlExt.
            if (!queryString.equals("")) {
                url += queryString.replaceFirst("&", "?");
            }

            builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", _userAgent)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Connection", "close")
                    .get();
        }
        else {
            // The POST branch sends args as form fields, so only the URL can supply the extension.
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (args != null) {
                for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    formBuilder.add(String.valueOf(key), String.valueOf(val));
                }
            }
            builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", _userAgent)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Connection", "close")
                    .post(formBuilder.build());
            ext = urlExt;
        }
        if (isInternal) {
            //仅仅对内部web系统进行会话访问
            if (!PushInvoker.isSessionMode()) {
                builder.addHeader("jwt", getJwtToken());
            }

            String lang = getLang();
            if (!StringHelper.isEmpty(lang)) {
                builder.addHeader("lang", lang);
            }
        }
        // The name is the current time as 14 digits plus the chosen extension, e.g. "<14
        // digits>.pdf"; with no extension it is the digits alone.
        String fileName = DateHelper.doFormatDate(new Date(), "yyyyMMddHHmmss") + ext;
        Request request = builder.build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                //仅仅对内部web系统进行会话访问
                if (isInternal) {
                    //每次重新获取一次最新的jwt临时凭证
                    String jwt = response.header("jwt");
                    if (jwt != null) {
                        setJwtToken(jwt);
                        Log.e("---", "当前会话token已更新");
                    }
                }
                String filePath;
                // Kept outside the try so both the error handler and the later close can reach the
                // stream.
                OutputStream out = null;
                try {
                    // mkdir creates only the last folder level; deeper missing parents are not
                    // created here.
                    File fileDir = new File(storePath);
                    if (!fileDir.exists()) {
                        fileDir.mkdir();
                    }
                    filePath = UtilHelper.composePath(storePath, fileName);
                    File tempFile = new File(filePath);
                    // a file of that name (a download of the same second) stays: this one takes the next free number
                    for (int i = 1; !tempFile.createNewFile(); i++) {
                        // The leading digit run is suffixed with the counter, so a taken
                        // "<digits>.pdf" is followed by "<digits>_1.pdf", then "<digits>_2.pdf".
                        // createNewFile both checks and claims the name in one step.
                        filePath = UtilHelper.composePath(storePath, fileName.replaceFirst("^\\d+", "$0_" + i));
                        tempFile = new File(filePath);
                    }

                    // Writes into the file just claimed by createNewFile, copying the body in
                    // 1024-byte chunks until read returns -1.
                    out = new FileOutputStream(filePath);
                    InputStream in = response.body().byteStream();
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                catch (Throwable ex) {
                    // Closes the stream before rethrowing. An IOException is then caught by the
                    // outer handler, which logs it and returns ""; other throwables leave the
                    // method.
                    if (out != null)
                        out.close();
                    throw ex;
                }
                // 写入成功后关闭失败仍返回文件路径
                try {
                    out.close();
                }
                catch (IOException ex) {
                    Log.e("---", ex.getMessage());
                }
                return filePath;
            }
            else {
                Log.e("---","不成功");
            }
        }
        catch (IOException ex) {
            // Covers call failures and rethrown write failures alike; the caller only sees "" in
            // these cases.
            Log.e("---", ex.getMessage());
        }

        return resultFilePath;
    }


    /**
     * Queued GET reporting through optional text and binary callbacks. onStart runs on the calling
     * thread; onCompleted then onSuccess or onFail run on OkHttp's callback thread. Setup
     * exceptions give code -1, and network failures or non-2xx statuses give code -2.
     */
    public static void doGet(boolean autoRedirect, String url, Map args,
                             ITextRequestCallback trCallback,
                             IBinaryRequestCallback brCallback, SessionType sessionType, String sessionId) {
        Log.d("调试输出", "对应get请求：" + url);
        String queryString = "";
        if (args != null) {
            for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                String part = "&" + Uri.encode(String.valueOf(key)) + "=" + Uri.encode(String.valueOf(val));
                queryString += part;
            }
        }
        if (!queryString.equals("")) {
            url += queryString.replaceFirst("&", "?");
        }

        // onStart is called inside the try, so a failure while resolving the client or building
        // the request still ends in onCompleted and onFail(-1).
        try {
            if (trCallback != null)
                trCallback.onStart();
            if (brCallback != null)
                brCallback.onStart();

            boolean isInternal = false;
            boolean isHttps = false;
            int port;
            try {
                URL objURL = new URL(url);
                isHttps = objURL.getProtocol().toLowerCase().equals("https");
                port = objURL.getPort();
            }
            catch (MalformedURLException ex) {
                port = 80;
            }
            if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                    !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
                isInternal = true;
            }

            OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", _userAgent)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Connection", "close")
                    .get();

            if (isInternal) {
                //仅仅对内部web系统进行会话访问
                if (!PushInvoker.isSessionMode()) {
                    builder.addHeader("jwt", getJwtToken());
                }

                String lang = getLang();
                if (!StringHelper.isEmpty(lang)) {
                    builder.addHeader("lang", lang);
                }
            }

            Request request = builder.build();
            // Copied into an effectively final local so the anonymous callback can read it.
            boolean finalIsInternal = isInternal;
            httpClient.newCall(request).enqueue(new Callback() {
                // Called by OkHttp on network failure and by onResponse below for non-2xx
                // statuses. Each callback gets onCompleted before onFail(-2, message).
                @Override
                public void onFailure(Call call, IOException e) {
                    if (trCallback != null) {
                        trCallback.onCompleted();
                        trCallback.onFail(-2, e.getMessage());
                    }
                    if (brCallback != null) {
                        brCallback.onCompleted();
                        brCallback.onFail(-2, e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed and turned into a failure whose message is the
                    // status and reason, e.g. "404 Not Found".
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException(response.code() + " " + response.message()));
                        return;
                    }
                    if (finalIsInternal) {
                        //每次重新获取一次最新的jwt临时凭证
                        String jwt = response.header("jwt");
                        if (jwt != null) {
                            setJwtToken(jwt);
                            Log.e("---", "当前会话token已更新");
                        }
                    }
                    if (trCallback != null) {
                        trCallback.onCompleted();
                        // When both callbacks are set, the text callback reads a peeked copy so
                        // the body stays unread for the binary callback. With only a text callback
                        // the body is consumed directly.
                        trCallback.onSuccess(brCallback != null ? response.peekBody(Long.MAX_VALUE).string() : response.body().string());
                    }
                    if (brCallback != null) {
                        brCallback.onCompleted();
                        // Reads the remaining body as bytes; this happens after the text callback
                        // has run, when both are present.
                        brCallback.onSuccess(response.body().bytes());
                    }

                }
            });
        }
        catch (Exception ex) {
            // Reached on the calling thread before anything is queued. Both callbacks still get
            // onCompleted and then onFail with code -1.
            if (trCallback != null) {
                trCallback.onCompleted();
                trCallback.onFail(-1, ex.getMessage());
            }
            if (brCallback != null) {
                brCallback.onCompleted();
                brCallback.onFail(-1, ex.getMessage());
            }
        }
    }


    /**
     * Queued form POST with the same callback order and codes as the queued GET. Unlike it, URL
     * parsing happens before onStart and outside the try.
     */
    public static void doPost(boolean autoRedirect, String url, Map args,
                              ITextRequestCallback trCallback,
                              IBinaryRequestCallback brCallback, SessionType sessionType, String sessionId) {
        Log.d("调试输出", "对应post请求：" + url);
        boolean isInternal = false;
        boolean isHttps = false;
        int port;
        // MalformedURLException is caught here, so the URL check cannot skip onStart.
        try {
            URL objURL = new URL(url);
            isHttps = objURL.getProtocol().toLowerCase().equals("https");
            port = objURL.getPort();
        }
        catch (MalformedURLException ex) {
            port = 80;
        }

        // Everything from onStart through enqueue is guarded, so setup failures become onFail(-1)
        // rather than exceptions for the caller.
        try {
            if (trCallback != null)
                trCallback.onStart();
            if (brCallback != null)
                brCallback.onStart();

            if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                    !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
                isInternal = true;
            }

            OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (args != null) {
                for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    formBuilder.add(String.valueOf(key), String.valueOf(val));
                }
            }

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", _userAgent)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Connection", "close")
                    .post(formBuilder.build());

            if (isInternal) {
                //仅仅对内部web系统进行会话访问
                if (!PushInvoker.isSessionMode()) {
                    builder.addHeader("jwt", getJwtToken());
                }
                String lang = getLang();
                if (!StringHelper.isEmpty(lang)) {
                    builder.addHeader("lang", lang);
                }
            }

            Request request = builder.build();
            boolean finalIsInternal = isInternal;
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (trCallback != null) {
                        trCallback.onCompleted();
                        trCallback.onFail(-2, e.getMessage());
                    }
                    if (brCallback != null) {
                        brCallback.onCompleted();
                        brCallback.onFail(-2, e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx statuses go through the same onFailure path as network errors, so
                    // callers see code -2 for both.
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException(response.code() + " " + response.message()));
                        return;
                    }
                    if (finalIsInternal) {
                        //每次重新获取一次最新的jwt临时凭证
                        String jwt = response.header("jwt");
                        if (jwt != null) {
                            setJwtToken(jwt);
                            Log.e("---", "当前会话token已更新");
                        }
                    }
                    if (trCallback != null) {
                        trCallback.onCompleted();
                        // The body can be read only once, so with both callbacks the text is taken
                        // from a peeked copy first.
                        trCallback.onSuccess(brCallback != null ? response.peekBody(Long.MAX_VALUE).string() : response.body().string());
                    }
                    if (brCallback != null) {
                        brCallback.onCompleted();
                        brCallback.onSuccess(response.body().bytes());
                    }
                }
            });
        }
        catch (Exception ex) {
            // Callback-based failures for setup problems such as a null client or a bad request
            // URL, reported with code -1.
            if (trCallback != null) {
                trCallback.onCompleted();
                trCallback.onFail(-1, ex.getMessage());
            }
            if (brCallback != null) {
                brCallback.onCompleted();
                brCallback.onFail(-1, ex.getMessage());
            }
        }
    }


    /**
     * Queued download that saves a 2xx body under storePath and reports the written path through
     * drCallback. It picks GET or POST and the file extension the same way as the blocking
     * download, and uses codes -1 for setup, -2 for request or status failure, and -3 for write
     * failure.
     */
    public static void doDownload(boolean autoRedirect, boolean changeSessionID, String url,
                                  Map args, String storePath, IDownloadRequestCallback drCallback, SessionType sessionType, String sessionID) {
        try {
            // Thrown inside the try, so an empty storePath is reported as onFail(-1) without
            // calling onStart.
            if (StringHelper.isEmpty(storePath))
                throw new Exception("storePath is null!");
            Log.d("调试输出", "对应文件下载请求：" + url);

            boolean isInternal = false;
            boolean isHttps = false;
            int port;
            try {
                URL objURL = new URL(url);
                isHttps = objURL.getProtocol().toLowerCase().equals("https");
                port = objURL.getPort();
            }
            catch (MalformedURLException ex) {
                port = 80;
            }

            // The URL extension is read before any query string is appended, so later changes to
            // url do not affect it.
            Pattern extPattern = Pattern.compile("^.*(?<ext>\\.[^\\.\\\\\\/]+)$", Pattern.CASE_INSENSITIVE);
            String urlExt = "";
            Matcher matcher = extPattern.matcher(url);
            if (matcher.find()) {
                urlExt = matcher.group("ext");
            }

            // Only called after the storePath check, so a missing folder fails without a start
            // event.
            if (drCallback != null) {
                drCallback.onStart();
            }

            if (!StringHelper.isEmpty(RunSetting.get("web", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find() ||
                    !StringHelper.isEmpty(RunSetting.get("push", "root.url")) && Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("push", "root.url")), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
                isInternal = true;
            }

            OkHttpClient httpClient = getHttpClient(isHttps, isInternal, port);

            Request.Builder builder;

            String ext = "";
            // true sends args as an encoded GET query and may take the extension from that query
            // text. false sends them as a POST form and uses only the URL's extension.
            if (changeSessionID) {

                String queryString = "";
                if (args != null) {
                    for (Object o : args.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        Object key = entry.getKey();
                        Object val = entry.getValue();
                        String part = "&" + Uri.encode(String.valueOf(key)) + "=" + Uri.encode(String.valueOf(val));
                        queryString += part;
                    }
                }
                if (!StringHelper.isEmpty(queryString)) {
                    Matcher queryMatcher = extPattern.matcher(queryString);
                    if (queryMatcher.find()) {
                        ext = queryMatcher.group("ext");
                    }
                    if (StringHelper.isEmpty(ext)) {
                        ext = urlExt;
                    }
                }
                else {
                    ext = urlExt;
                }

                if (!queryString.equals("")) {
                    url += queryString.replaceFirst("&", "?");
                }

                builder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", _userAgent)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .addHeader("Connection", "close")
                        .get();
            }
            else {
                FormBody.Builder formBuilder = new FormBody.Builder();
                if (args != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) args.entrySet()) {
                        Object key = entry.getKey();
                        Object val = entry.getValue();
                        formBuilder.add(String.valueOf(key), String.valueOf(val));
                    }
                }
                builder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", _userAgent)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .addHeader("Connection", "close")
                        .post(formBuilder.build());
                ext = urlExt;
            }

            if (isInternal) {
                //仅仅对内部web系统进行会话访问
                if (!PushInvoker.isSessionMode()) {
                    builder.addHeader("jwt", getJwtToken());
                }

                String lang = getLang();
                if (!StringHelper.isEmpty(lang)) {
                    builder.addHeader("lang", lang);
                }
            }

            // The timestamp is taken when the request is built, not when the response arrives, so
            // the file name reflects the request time.
            String fileName = DateHelper.doFormatDate(new Date(), "yyyyMMddHHmmss") + ext;

            Request request = builder.build();

            boolean finalIsInternal = isInternal;
            // Runs on OkHttp's callback thread; the file is written there, and storePath, fileName
            // and drCallback are captured from this call.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (drCallback != null) {
                        drCallback.onCompleted();
                        drCallback.onFail(-2, e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing before onFailure releases the connection; the failure message
                    // carries status code and reason.
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException(response.code() + " " + response.message()));
                        return;
                    }
                    if (finalIsInternal) {
                        //每次重新获取一次最新的jwt临时凭证
                        String jwt = response.header("jwt");
                        if (jwt != null) {
                            setJwtToken(jwt);
                            Log.e("---", "当前会话token已更新");
                        }
                    }
                    // Set only inside the try; success reports it, while failures report code -3
                    // instead.
                    String resultFilePath;
                    OutputStream out=null;
                    try {
                        File fileDir = new File(storePath);
                        if (!fileDir.exists()) {
                            fileDir.mkdir();
                        }
                        // Built with UtilHelper.composePath under storePath; if that name exists,
                        // the loop below moves on to numbered names.
                        resultFilePath = UtilHelper.composePath(storePath, fileName);
                        File tempFile = new File(resultFilePath);
                        // a file of that name (a download of the same second) stays: this one takes the next free number
                        for (int i = 1; !tempFile.createNewFile(); i++) {
                            // Same numbering rule as the blocking download: "<digits>.ext" is
                            // followed by "<digits>_1.ext", "<digits>_2.ext" until createNewFile
                            // succeeds.
                            resultFilePath = UtilHelper.composePath(storePath, fileName.replaceFirst("^\\d+", "$0_" + i));
                            tempFile = new File(resultFilePath);
                        }

                        out = new FileOutputStream(resultFilePath);
                        InputStream in = response.body().byteStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        // Success is reported only after the whole body has been copied, with the
                        // path of the claimed file.
                        if (drCallback != null) {
                            drCallback.onCompleted();
                            drCallback.onSuccess(resultFilePath);
                        }
                    }
                    catch (Exception ex) {
                        // Any exception while creating the folder, claiming the file or copying
                        // the body ends as onFail(-3, message).
                        if (drCallback != null) {
                            drCallback.onCompleted();
                            drCallback.onFail(-3, ex.getMessage());
                        }
                    }
                    finally {
                        // Runs on both success and failure, closing the file stream and then the
                        // response so the connection is released.
                        if(out!=null)
                            out.close();
                        response.close();
                    }
                }
            });
        }
        catch (Exception ex) {
            // Covers failures before enqueue, including the empty storePath check; they are
            // reported as code -1.
            if (drCallback != null) {
                drCallback.onCompleted();
                drCallback.onFail(-1, ex.getMessage());
            }
        }
    }
}
