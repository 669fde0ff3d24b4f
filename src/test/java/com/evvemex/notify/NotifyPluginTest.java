/*
 * Robolectric tests that drive the Notify plugin through AppHost.exec and read each action's
 * outcome, and each call the page receives, from the lines list the host fills. A stub HTTP server
 * is loaded by reflection and started at most once per JVM, then shared through the static root;
 * every test reloads the shipped setting.json, points its URLs at that server and hands it to
 * RunSetting. Helpers poll both the lines and the server's /stub/requests log, because the
 * plugin's requests run asynchronously. PushInvoker is reached through a private activity field so
 * its doGet/doPost/doDownload can be called directly. The @After stopListen ends any wait loop
 * before the next test.
 */
package com.evvemex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.evvemex.util.PermissionActivity;
import com.evvemex.util.RunSetting;
import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NotifyPlugin's actions, as MainActivity registers it, and PushInvoker's requests, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NotifyPluginTest {
    /**
     * Null until first needed; once set, every later test in the same JVM reuses the same running
     * server.
     */
    static String root, httpsRoot;
    /**
     * Body of /files/hello.txt as the stub server serves it; used to check GETs, downloads and
     * callbacks.
     */
    static final String HELLO = "hello from the stub server\n";
    /**
     * Shared with AppHost; tests clear it when an earlier matching entry would otherwise satisfy
     * await again.
     */
    final List<String> lines = new ArrayList<>();
    /**
     * Stays null in tests that never call start, which is what the null check in stop relies on.
     */
    AppHost host;

    static String server(boolean https) throws Exception {
        HttpServer server = (HttpServer) Class.forName("StubServer")
                .getMethod("start", int.class, String.class, boolean.class).invoke(null, 0, "stubs/server/data", https);
        return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the app, then points its settings at the stub server. */
    void start(String mode, String... settings) throws Exception {
        if (root == null) root = server(false);
        host = new AppHost(lines);
        // Must follow the host's creation because configure passes host.activity to RunSetting.
        configure(mode, settings);
    }

    /** The shipped settings at the stub server: mode, then (section path, key, value)... */
    void configure(String mode, String... settings) throws Exception {
        // Re-read from disk on every call, so overrides from an earlier configure never carry
        // over.
        JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/setting.json")), StandardCharsets.UTF_8));
        s.getJSONObject("web").put("root.url", root);
        s.getJSONObject("push").put("root.url", root + "/push");
        s.getJSONObject("local").put("session.mode", mode);
        // Settings come in triples: ("web/token", "key", "not-the-key") walks s.web.token and puts
        // key there; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 3) {
            JSONObject o = s;
            // getJSONObject throws a JSONException when a named section is missing, so a path must
            // name existing sections.
            for (String part : settings[i].split("/")) o = o.getJSONObject(part);
            o.put(settings[i + 1], settings[i + 2]);
        }
        RunSetting.setConfig(s, host.activity);
    }

    @After
    public void stop() throws Exception {
        // Ends the plugin's wait loop so it cannot keep sending requests into the next test.
        if (host != null) host.exec("Notify", "stopListen", "[]");
    }

    static String login(String user, String pwd) {
        // User and password are pasted into the JSON text unescaped, so they must not contain
        // quotes or backslashes.
        return "[\"ua\",\"" + user + "\",\"" + pwd + "\",false,\"\",false,\"hunterbtt\",\"1.0.0\"]";
    }

    /**
     * Polls up to 150 times at 100 ms (about 15 s) and returns the oldest matching line, so a
     * stale match wins unless lines was cleared first.
     */
    String await(String part) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (String line : lines) if (line.contains(part)) return line;
            host.waitFor(100);
        }
        throw new AssertionError(part + " not in " + lines);
    }

    int count(String part) {
        int n = 0;
        for (String line : lines) if (line.contains(part)) n++;
        return n;
    }

    static String sid(String okLine) {
        // Takes the text between the first and last quote: Notify.startListen OK "a.b.c" gives
        // a.b.c.
        return okLine.substring(okLine.indexOf('"') + 1, okLine.lastIndexOf('"'));
    }

    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput turns the request into a POST; with a null form it stays a GET.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for error statuses, so callers only ever get a successful body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(String sid, String message) throws Exception {
        String answer = http(root + "/push/SendMessage", "sid=" + URLEncoder.encode(sid, "UTF-8")
                + "&message=" + URLEncoder.encode(message, "UTF-8"));
        // The server's answer doubles as the failure message when it lacks "sessions":1.
        assertTrue(answer, answer.contains("\"sessions\":1"));
    }

    /** The last request the server logged for this path whose log entry holds the text. */
    JSONObject request(String path, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONArray all = new JSONArray(http(root + "/stub/requests", null));
            // Scans newest first so the latest matching entry wins; text is matched against the
            // whole entry, so it can hit a jwt, cookie or param alike.
            for (int j = all.length() - 1; j >= 0; j--) {
                JSONObject r = all.getJSONObject(j);
                if (r.getString("path").equals(path) && r.toString().contains(text)) return r;
            }
            host.waitFor(100);
        }
        throw new AssertionError(path + " with " + text + " not requested");
    }

    PushInvoker invoker() throws Exception {
        // getDeclaredField sees only that one class, so this depends on _invoker being declared
        // directly on the activity's superclass.
        Field f = host.activity.getClass().getSuperclass().getDeclaredField("_invoker");
        f.setAccessible(true);
        return (PushInvoker) f.get(host.activity);
    }

    @Test
    public void startListenLogsInThenDeliversMessages() throws Exception {
        start("token");
        host.exec("Notify", "startListen", login("demo", "wrong"));
        assertEquals("Notify.startListen ERROR \"wrong user or password\"", await("startListen ERROR"));
        host.exec("Notify", "startListen", login("demo", "123456"));
        String jwt = sid(await("startListen OK"));
        // token mode: the wait carries the login's jwt and no cookie
        JSONObject wait = request("/push/WaitMessage", jwt);
        assertTrue(wait.isNull("cookie"));
        send(jwt, "{\"title\":\"login-message\",\"message\":\"hello\",\"isPush\":true,\"isGps\":true}");
        await("dispatcher.onRemoteLocation({\"title\":\"login-message\"");
        await("dispatcher.onNotify({\"title\":\"login-message\"");
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the login-message one, since nothing was posted earlier in
        // this test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("login-message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.message, n.getSmallIcon().getResId());
        send(jwt, "{\"message\":\"untitled\",\"isPush\":true}");
        await("dispatcher.onNotify({\"message\":\"untitled\"");
        // A message without a title still gets a notification, with a fixed default title.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(each -> "消息提示".equals(each.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void startListen2ReusesSessionWithCookie() throws Exception {
        start("session");
        host.exec("Notify", "startListen2", "[\"ua\",\"nosuchsid\",false,\"\",\"\"]");
        assertEquals("Notify.startListen2 ERROR \"unknown session\"", await("startListen2 ERROR"));
        // Logs in on the server directly, outside the plugin, to get a session id it knows.
        String sid = new JSONObject(http(root + "/Common/WLogin", "user=guest&md5Pwd=084e0343a0486ff05530df6c705c8bb4")).getString("sid");
        host.exec("Notify", "startListen2", "[\"ua\",\"" + sid + "\",false,\"\",\"\"]");
        assertEquals("Notify.startListen2 OK \"" + sid + "\"", await("startListen2 OK"));
        // startListen2 in session mode syncs the sid with the push server before waiting.
        request("/push/SyncLogin", sid);
        // session mode: the wait carries the session cookie and no jwt
        JSONObject wait = request("/push/WaitMessage", sid);
        assertEquals("ASP.NET_SessionId=" + sid, wait.getString("cookie"));
        assertTrue(wait.isNull("jwt"));
        send(sid, "{\"title\":\"session-message\"}");
        await("dispatcher.onNotify({\"title\":\"session-message\"})");
        // a new sid after that sync logs in again: one the server does not know is refused
        lines.clear();
        host.exec("Notify", "startListen2", "[\"ua\",\"nosuchsid\",false,\"\",\"\"]");
        assertEquals("Notify.startListen2 ERROR \"unknown session\"", await("startListen2"));
    }

    @Test
    public void startListen3LogsInWithCodeAndToken() throws Exception {
        start("token");
        // An unknown code is refused before any session exists.
        host.exec("Notify", "startListen3", "[\"ua\",\"wx-nobody\",\"zh\",false,\"\",\"\"]");
        assertEquals("Notify.startListen3 ERROR \"unknown code\"", await("startListen3 ERROR"));
        host.exec("Notify", "startListen3", "[\"ua\",\"wx-guest\",\"zh\",false,\"\",\"\"]");
        String sid = sid(await("startListen3 OK"));
        send(sid, "{\"title\":\"code-message\"}");
        await("dispatcher.onNotify({\"title\":\"code-message\"})");
        // what the page got is what startListen2 takes back in token mode
        host.exec("Notify", "startListen2", "[\"ua\",\"" + sid + "\",false,\"\",\"\"]");
        send(sid, "{\"title\":\"code-message-again\"}");
        await("dispatcher.onNotify({\"title\":\"code-message-again\"})");
        // With the web/token key changed from the shipped value, the same code login is refused.
        configure("token", "web/token", "key", "not-the-key");
        host.exec("Notify", "startListen3", "[\"ua\",\"wx-guest\",\"zh\",false,\"\",\"\"]");
        // Matches on "invalid" because the earlier "unknown code" error line is still in lines and
        // await returns the oldest match.
        assertEquals("Notify.startListen3 ERROR \"invalid token\"", await("startListen3 ERROR \"invalid"));
    }

    @Test
    public void stopListenEndsWaiting() throws Exception {
        start("token");
        host.exec("Notify", "startListen", login("demo", "123456"));
        String jwt = sid(await("startListen OK"));
        request("/push/WaitMessage", jwt);
        host.exec("Notify", "stopListen", "[]");
        // The stop result is already the last line right after exec, so it is recorded before exec
        // returns.
        assertEquals("Notify.stopListen OK \"ok\"", lines.get(lines.size() - 1));
        // the wait already sent still takes what comes first; no wait follows it
        send(jwt, "{\"title\":\"taken-by-last-wait\"}");
        // Gives the outstanding wait time to take the first message before the second is sent.
        host.waitFor(2000);
        send(jwt, "{\"title\":\"after-stop\"}");
        host.waitFor(3000);
        // The list itself is the failure message, showing what did arrive.
        assertEquals(lines.toString(), 0, count("after-stop"));
    }

    @Test
    public void syncTokenAndLangGoOnTheNextRequests() throws Exception {
        start("token");
        host.exec("Notify", "syncToken", "[\"synced-token\"]");
        host.exec("Notify", "syncLang", "[\"en-US\"]");
        // Both results are recorded in call order, with nothing else in between.
        assertEquals("[Notify.syncToken OK \"ok\", Notify.syncLang OK \"ok\"]", lines.toString());
        invoker().doPost("/Common/SessionHeart", null);
        // The token set by syncToken and the language set by syncLang both appear on the next
        // invoker request.
        assertEquals("en-US", request("/Common/SessionHeart", "synced-token").getString("lang"));
        host.exec("Notify", "syncLang", "[\"\"]");
    }

    @Test
    public void getShareUrlAndFullScreen() throws Exception {
        start("token");
        // getShareUrl reports the activity intent's data URI, JSON-quoted.
        host.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hunterbtt://share/7")));
        host.exec("Notify", "getShareUrl", "[]");
        host.exec("Notify", "fullScreen", "[]");
        assertEquals("[Notify.getShareUrl OK " + JSONObject.quote("hunterbtt://share/7") + ", Notify.fullScreen OK \"ok\"]",
                lines.toString());
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void heartAsksForUpgradeThenKeepsSession() throws Exception {
        // heart.interval is set to 1 in the web section so the heartbeat and upgrade check come
        // around quickly.
        start("token", "web", "heart.interval", "1");
        host.exec("Notify", "startListen", login("demo", "123456"));
        // Splits on a literal dot (escaped for the regex): a jwt a.b.c yields a, which the heart
        // request must carry.
        String sid = sid(await("startListen OK")).split("\\.")[0];
        await("framework.forceUpgrade(" + JSONObject.quote(root + "/files/hunterbtt-2.0.0.apk") + ")");
        assertEquals("1.0.0", request("/Common/GetUpgradeInfo", "hunterbtt").getJSONObject("params").getString("version"));
        request("/Common/SessionHeart", sid);
    }

    @Test
    public void waitErrorsReachPageAndMinus403EndsWaiting() throws Exception {
        start("token");
        host.exec("Notify", "startListen2", "[\"ua\",\"bogus\",false,\"\",\"\"]");
        // In token mode an unknown sid is accepted at once; the refusal only comes from the wait.
        assertEquals("Notify.startListen2 OK \"bogus\"", await("startListen2"));
        String error = await("dispatcher.onNotifyError(");
        assertTrue(error, error.contains("{\"result\":-403,\"message\":\"unknown session\",\"isSessionExpired\":true}"));
        host.waitFor(3000);
        // A -403 answer ends waiting: three seconds later there is still only one error.
        assertEquals(lines.toString(), 1, count("onNotifyError"));
        // a push server that cannot be reached: a network error, then waiting goes on
        int closed;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        configure("token", "push", "root.url", "http://127.0.0.1:" + closed + "/push");
        host.exec("Notify", "startListen2", "[\"ua\",\"bogus\",false,\"\",\"\"]");
        await("dispatcher.onNotifyError({\"isNetException\":true,\"message\":\"网络错误!\"})");
        host.waitFor(3500);
        // Unlike -403, a network error does not stop the loop, so at least two errors arrive
        // within 3.5 s.
        assertTrue(lines.toString(), count("isNetException") >= 2);
    }

    @Test
    public void deviceBindSendsDeviceIdBehindPhonePermission() throws Exception {
        start("token", "web", "enable.device.bind", "true");
        // With the permission granted, this ANDROID_ID is sent in the WLogin request.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "bound-device");
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host.exec("Notify", "startListen", login("demo", "123456"));
        await("startListen OK");
        request("/Common/WLogin", "bound-device");
        lines.clear();
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        host.exec("Notify", "startListen", login("demo", "123456"));
        // With the permission denied, startListen launches PermissionActivity; the test builds it
        // from that intent and answers the request itself.
        Intent asked = shadowOf(host.activity).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // The request code travels as an intent extra; 0 is used if it is absent.
        activity.onRequestPermissionsResult(asked.getIntExtra("requestCode", 0),
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notify.startListen ERROR \"权限获取失败!\"", await("startListen"));
    }

    @SuppressWarnings("unchecked")
    static <T> T callback(Class<T> type, BlockingQueue<Object> results) {
        // Any method named on... with arguments queues its last argument; returning null only
        // suits void methods, since a primitive return type would make the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // add throws IllegalStateException once the queue's capacity is full.
            if (method.getName().startsWith("on") && args != null) results.add(args[args.length - 1]);
            return null;
        });
    }

    @Test
    public void invokerRequestsCarryRotatedJwtAndDownloadByTimeName() throws Exception {
        start("token", "push", "enable", "false");
        host.exec("Notify", "startListen", login("demo", "123456"));
        String jwt = sid(await("startListen OK"));
        PushInvoker invoker = invoker();
        assertEquals("{\"result\":1,\"message\":\"ok\"}", invoker.doPost("/Common/SessionHeart", null));
        String rotated = WebInvoker.getJwtToken();
        // The static jwt is replaced by a new one after the heart request, and the following GET
        // carries the new one.
        assertNotEquals(jwt, rotated);
        assertEquals(HELLO, invoker.doGet("/files/hello.txt", Collections.singletonMap("v", "1")));
        assertEquals("/files/hello.txt", request("/files/hello.txt", rotated).getString("path"));
        // downloads are named by the time, with the extension of the query (GET) or of the url
        File dir = Files.createTempDirectory("downloads").toFile();
        String got = invoker.doDownload(true, "/files/hello.txt", Collections.singletonMap("name", "a.pdf"), dir.getPath());
        assertTrue(got, got.matches(".*/\\d{14}\\.pdf"));
        assertEquals(HELLO, new String(Files.readAllBytes(Paths.get(got)), StandardCharsets.UTF_8));
        String posted = invoker.doDownload(false, "/files/hello.txt", Collections.singletonMap("name", "a.pdf"), dir.getPath());
        assertTrue(posted, posted.matches(".*/\\d{14}\\.txt"));
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
        invoker.doGet("/files/hello.txt", null, callback(ITextRequestCallback.class, results), null);
        assertEquals(HELLO, results.poll(10, TimeUnit.SECONDS));
        invoker.doPost("/Common/SessionHeart", null, callback(ITextRequestCallback.class, results), null);
        assertEquals("{\"result\":1,\"message\":\"ok\"}", results.poll(10, TimeUnit.SECONDS));
        invoker.doDownload(true, "/files/hello.txt", null, dir.getPath(), callback(IDownloadRequestCallback.class, results));
        // the posted file of the same second stays; this one takes the next number
        assertTrue(((String) results.poll(10, TimeUnit.SECONDS)).matches(".*/\\d{14}(_\\d+)?\\.txt"));
        // an https root: the shipped PKCS12 is both the client's key and its trust
        if (httpsRoot == null) httpsRoot = server(true);
        configure("token", "web", "root.url", httpsRoot);
        assertEquals(HELLO, invoker.doGet("/files/hello.txt", null));
        // the same server by a name its certificate does not carry is refused
        configure("token", "web", "root.url", httpsRoot.replace("127.0.0.1", "127.1"));
        assertEquals("doGetError", invoker.doGet("/files/hello.txt", null));
    }

    @Test
    public void invokerEncodesQueryAndKeepsEachDownload() throws Exception {
        start("token");
        PushInvoker invoker = invoker();
        // A value with &, =, space and non-ASCII text must reach the server unchanged, so it is
        // encoded as one parameter.
        assertEquals(HELLO, invoker.doGet("/files/hello.txt", Collections.singletonMap("q", "a&b=c d 中")));
        assertEquals("a&b=c d 中", request("/files/hello.txt", "\"q\"").getJSONObject("params").getString("q"));
        // three downloads within a second: at least two share the time name
        File dir = Files.createTempDirectory("downloads").toFile();
        for (int i = 0; i < 3; i++) invoker.doDownload(false, "/files/hello.txt", null, dir.getPath());
        // Even names that collide within one second give three separate files.
        assertEquals(3, dir.list().length);
    }

    static boolean threadInOnFailure() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().startsWith(WebInvoker.class.getName()) && e.getMethodName().equals("onFailure")) return true;
        return false;
    }

    @Test
    public void invokerCallbacksGetErrorStatusAndNetworkFailures() throws Exception {
        start("token");
        PushInvoker invoker = invoker();
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
        File dir = Files.createTempDirectory("downloads").toFile();
        invoker.doGet("/files/nosuch.txt", null, callback(ITextRequestCallback.class, results), null);
        // An error status reaches the on... callback as its status code and reason text.
        assertEquals("404 Not Found", results.poll(10, TimeUnit.SECONDS));
        invoker.doPost("/Common/NoSuchPath", null, callback(ITextRequestCallback.class, results), null);
        assertEquals("404 Not Found", results.poll(10, TimeUnit.SECONDS));
        invoker.doDownload(true, "/files/nosuch.txt", null, dir.getPath(), callback(IDownloadRequestCallback.class, results));
        assertEquals("404 Not Found", results.poll(10, TimeUnit.SECONDS));
        // A failed download leaves no file behind in the target directory.
        assertEquals(0, dir.list().length);
        // a network failure is reported and its worker thread goes back to the client
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/files/hello.txt";
        }
        invoker.doGet(closed, null, callback(ITextRequestCallback.class, results), null);
        invoker.doPost(closed, null, callback(ITextRequestCallback.class, results), null);
        invoker.doDownload(true, closed, null, dir.getPath(), callback(IDownloadRequestCallback.class, results));
        for (int i = 0; i < 3; i++) assertTrue(((String) results.poll(10, TimeUnit.SECONDS)).startsWith("Failed to connect"));
        host.waitFor(500);
        // After 500 ms no thread may still be inside WebInvoker's onFailure.
        assertFalse(threadInOnFailure());
    }

    @Test
    public void cookieJarKeepsEarlierCookiesOfTheHost() {
        PersistenceCookieJar jar = PersistenceCookieJar.getInstance();
        HttpUrl url = HttpUrl.get("http://127.0.0.1:1/Common/WLogin");
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "ASP.NET_SessionId=s1; Path=/")));
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "lang=en; Path=/")));
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "lang=zh; Path=/")));
        // A cookie saved again under the same name replaces the earlier value; the other cookies
        // of the host stay, in their saved order.
        assertEquals("[ASP.NET_SessionId=s1; path=/, lang=zh; path=/]", jar.loadForRequest(url).toString());
    }
}
