/*
 * Drives the SQLite plugin's actions through the host bridge. Each call passes one value followed
 * by "t1" and "store" and expects a single line "SQLite.<action> OK {json}". The JSON holds result
 * 1 on success, or 0 with SQLite's own message on failure, and query-style actions add rows as
 * objects keyed by column name. Most tests begin with createDb true so they start from an empty
 * database. One test reaches the same database directly through DatabaseHelper to check numeric
 * widths. The last test round-trips images through zipImageData and unzipImageData.
 */
package com.evvemex.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SQLite plugin as MainActivity registers it, driven through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SQLitePluginTest {
    private final List<String> lines = new ArrayList<>();
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(lines);
    }

    /** Runs one SQLite action with [first, "t1", "store"] and gives its OK answer. */
    private JSONObject call(String action, Object first) throws Exception {
        // Clearing first guarantees that the single line checked next came from this call.
        lines.clear();
        // "t1" and "store" are the same names passed to DatabaseHelper.getInstance in
        // scalarsAndNewIdsKeepTheirWholeValue, so that test reaches this database.
        host.exec("SQLite", action, new JSONArray().put(first).put("t1").put("store").toString());
        // Failures also answer OK, with result 0, so the prefix check holds for error cases too.
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("SQLite." + action + " OK {"));
        return new JSONObject(lines.get(0).substring(lines.get(0).indexOf('{')));
    }

    @Test
    public void createDbWithIsDelDropsTheOldFile() throws Exception {
        assertEquals("{\"result\":1,\"message\":\"ok\"}", call("createDb", true).toString());
        call("execSQL", "create table keep_t(v integer)");
        // createDb false keeps the existing file, so keep_t still exists and the query that
        // follows succeeds with result 1.
        call("createDb", false);
        assertEquals(1, call("querySQL", "select count(*) as n from keep_t").getInt("result"));
        // createDb true deletes the file again, so the same query fails with result 0 and SQLite's
        // message.
        call("createDb", true);
        JSONObject gone = call("querySQL", "select count(*) as n from keep_t");
        assertEquals(0, gone.getInt("result"));
        assertTrue(gone.getString("message"), gone.getString("message").contains("no such table: keep_t"));
    }

    @Test
    public void execSqlAndQuerySqlGiveRowsOfColumnValues() throws Exception {
        call("createDb", true);
        assertEquals("{\"result\":1,\"message\":\"ok\"}",
                call("execSQL", "create table q(id integer primary key, name text, w real, note text)").toString());
        // The doubled quote stores a'b, and null stores SQL NULL, which comes back as JSON null.
        call("execSQL", "insert into q(name,w,note) values('a''b',1.5,null)");
        call("execSQL", "insert into q(name,w,note) values('c',2,'x')");
        // Each row is an object in select order. The whole-valued real 2 prints as 2 with no
        // fraction, while 1.5 keeps its fraction.
        assertEquals("{\"result\":1,\"message\":\"ok\",\"rows\":[{\"id\":1,\"name\":\"a'b\",\"w\":1.5,\"note\":null},"
                        + "{\"id\":2,\"name\":\"c\",\"w\":2,\"note\":\"x\"}]}",
                call("querySQL", "select * from q order by id").toString());
        // bad SQL: result 0 with SQLite's message
        JSONObject bad = call("execSQL", "create tabel z(v)");
        assertEquals(0, bad.getInt("result"));
        assertTrue(bad.getString("message"), bad.getString("message").contains("syntax error"));
        bad = call("querySQL", "select nope from q");
        assertEquals(0, bad.getInt("result"));
        assertTrue(bad.getString("message"), bad.getString("message").contains("no such column: nope"));
    }

    @Test
    public void execInsertAndQueryNewIdGivesTheNamedTablesNewId() throws Exception {
        call("createDb", true);
        call("execSQL", "create table a(id integer primary key autoincrement, v text)");
        call("execSQL", "create table b(id integer primary key autoincrement, v text)");
        // newId is the id of the row just inserted into the named table. Tables a and b keep
        // separate sequences, so b's first insert gives 1 while a is at 2.
        assertEquals("{\"result\":1,\"message\":\"ok\",\"rows\":[{\"newId\":1}]}",
                call("execInsertAndQueryNewId", "insert into a(v) values('1')").toString());
        // A leading space and upper-case keywords still work.
        assertEquals("[{\"newId\":2}]", call("execInsertAndQueryNewId", " INSERT INTO a (v) values('2')").getJSONArray("rows").toString());
        assertEquals("[{\"newId\":1}]", call("execInsertAndQueryNewId", "insert into b(v) values('1')").getJSONArray("rows").toString());
        assertEquals("[{\"id\":1},{\"id\":2}]", call("querySQL", "select id from a").getJSONArray("rows").toString());
        // an insert it cannot parse, and one SQLite refuses
        assertEquals("{\"result\":0,\"message\":\"非法的语句!\"}",
                call("execInsertAndQueryNewId", "insert into a values(3,'3')").toString());
        // The table name is well formed here, but SQLite rejects the insert, so its own message
        // comes back with result 0.
        JSONObject bad = call("execInsertAndQueryNewId", "insert into nope(v) values(1)");
        assertEquals(0, bad.getInt("result"));
        assertTrue(bad.getString("message"), bad.getString("message").contains("no such table: nope"));
    }

    @Test
    public void scalarsAndNewIdsKeepTheirWholeValue() throws Exception {
        call("createDb", true);
        // Passes the same names the plugin calls use, so this reaches the database that createDb
        // just made.
        DatabaseHelper db = DatabaseHelper.getInstance(host.activity, "store", "t1", false, null, 1, null);
        // 4294967296 is 2^32, outside int range. assertEquals compares boxed values, so execScalar
        // must return this Long, and a Double for 0.1.
        assertEquals(4294967296L, db.execScalar("select 4294967296"));
        assertEquals(0.1, db.execScalar("select 0.1"));
        call("execSQL", "create table big(id integer primary key, v text)");
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the new id must come back as a
        // long without being cut.
        assertEquals(3000000000L, db.execInsertAndGetNewId("insert into big(id,v) values(3000000000,'x')"));
    }

    @Test
    public void zipAndUnzipImageData() throws Exception {
        // One string carries a data-URL prefix and one is bare, to show that unzip returns each
        // exactly as given.
        String first = "data:image/png;base64,iVBORw0KGgo=", second = "R0lGODlhAQABAAAAACw=";
        lines.clear();
        // The leading false is the isThumbnail flag, so the images are stored unchanged.
        host.exec("SQLite", "zipImageData", new JSONArray().put(false).put(first).put(second).toString());
        String zip = new JSONObject(lines.get(0).substring(lines.get(0).indexOf('{'))).getString("data");
        // The zipped result is plain base64 text.
        assertTrue(zip, zip.matches("[A-Za-z0-9+/=]+"));
        lines.clear();
        host.exec("SQLite", "unzipImageData", new JSONArray().put(false).put(zip).toString());
        // The message is empty on success, and datas returns both strings in their original order.
        assertEquals("SQLite.unzipImageData OK " + new JSONObject().put("result", 1).put("message", "")
                .put("datas", new JSONArray().put(first).put(second)), lines.get(0));

        // isThumbnail: each image scaled to a thumbnail of at most 120 pixels a side
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        lines.clear();
        host.exec("SQLite", "zipImageData", new JSONArray().put(true)
                .put("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString());
        zip = new JSONObject(lines.get(0).substring(lines.get(0).indexOf('{'))).getString("data");
        lines.clear();
        host.exec("SQLite", "unzipImageData", new JSONArray().put(false).put(zip).toString());
        String thumbnail = new JSONObject(lines.get(0).substring(lines.get(0).indexOf('{'))).getJSONArray("datas").getString(0);
        assertTrue(thumbnail, thumbnail.startsWith("data:image/jpeg;base64,"));
        byte[] bytes = Base64.decode(thumbnail.substring(thumbnail.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 400x200 scaled so the longer side is 120 gives a factor of 0.3 and so 120x60. The
        // thumbnail is re-encoded as JPEG even though the source was PNG.
        assertEquals("120x60", decoded.getWidth() + "x" + decoded.getHeight());
    }
}
