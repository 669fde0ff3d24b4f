/*
 * Records position fixes in a local SQLite table and, when upload is enabled, posts them to the
 * server in batches and deletes the rows the server accepted. The public start first checks the
 * sqlite permission, opens the database and creates the table if needed, and only then starts the
 * location provider and a polling thread; stop halts both. Fixes reach onReceive, are passed to
 * the constructor's callback and are inserted while upload is enabled. The polling thread calls
 * uploadGis every 500 ms, and the volatile _uploadTransaction flag keeps it from spawning a worker
 * while one is running.
 */
package com.evvemex.location;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.evvemex.notify.WebInvoker;
import com.evvemex.sqlite.DatabaseHelper;
import com.evvemex.util.EncryptHelper;
import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.IErrorHandler;
import com.evvemex.util.ISuccessHandler;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;
import com.evvemex.util.RunSetting;
import com.evvemex.util.SessionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS跟随器
 */
public class LocationTracker implements IGpsHandler{
    final static String _TAG = "LocationTracker";
    /**
     * Database name passed to DatabaseHelper.getInstance once the permission is granted.
     */
    final static String _DBNAME = "gis";
    /**
     * Table that onReceive inserts into and uploadGis reads and deletes from; start creates it
     * when sqlite_master has no entry for it.
     */
    final static String _TABLENAME = "gis_info";
    Context _context = null;
    /**
     * Null until the sqlite permission is granted in start; _enableUpload and _uploading are only
     * turned on by the private start, which runs after this is set.
     */
    DatabaseHelper _db = null;
    LocationProvider _provider = null;
    /** 回调接口 */
    INotifyCallback _callback = null;

    /** 采集归类 */
    String _category = null;
    /** webinvoker模式 */
    SessionType _sessionType = SessionType.ASPNET;
    /** php或asp.net，则为各自的sessionId */
    String _idName = null;

    /**
     * True while a worker thread from uploadGis runs; uploadGis spawns no other worker while it is
     * set, and the worker clears it in a finally block.
     */
    volatile boolean _uploadTransaction = false;
    /**
     * Condition of the polling loop; stop and a start without upload clear it, and the loop leaves
     * after its current pass and sleep.
     */
    volatile boolean _uploading = false;
    /**
     * Gates storing fixes in onReceive; set only by the private start.
     */
    volatile boolean _enableUpload = false;
    /**
     * Rows per POST in uploadGis; one pass reads up to ten times this many rows.
     */
    int _maxUploadCount = 50;
    /**
     * Polling thread, non-null from its creation until its loop exits and clears the field.
     */
    Thread _uploadThread = null;

    public LocationTracker(Context context,INotifyCallback callback) {
        _context = context;
        _callback = callback;
        // Passes this tracker as the provider's IGpsHandler; onReceive is this class's
        // implementation of that interface.
        _provider = new LocationProvider(_context,this);

        // Thread policy for the constructing thread: disk reads, disk writes and network use on it
        // are only logged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        // Process-wide VM policy: a leaked SQLite object is logged and then ends the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }

    /**
     * 启动引用响应
     * @param callback - 客户端回调
     * @param sessionType - 凭据缓存类型
     * @param idName - sessionId的名字
     * @param category - 分类
     * @param delayMS - 延时(毫秒)
     * @param distanceM - 最小移动距离
     * @param enableUpload - 是否启用自动上传
     * @param maxUploadCount - 每批上传数量(小于1时取50)
     */
    public void start(final ICordovaCallback callback,SessionType sessionType,String idName,String category,int delayMS,int distanceM,boolean enableUpload,final int maxUploadCount) {
        if(_sessionType != sessionType) {
            _sessionType = sessionType;
        }
        if(_idName != idName) {
            _idName = idName;
        }
        if(_category != category) {
            _category = category;
        }
        // Values below 1 fall back to 50, so 0 or -3 gives 50 and 20 stays 20.
        _maxUploadCount = maxUploadCount < 1 ? 50 : maxUploadCount;
        /**
         * 检查写入SQLITE权限
         */
        PermissionHelper helper = new PermissionHelper(_context, PermissionSetting._global.get("sqlite"));
        // Table setup and the real start happen only on grant; on denial the message is only
        // logged and the client callback is never called.
        helper.setPermissionHandler(new PermissionHandler() {
            @Override
            public void onPermissionGranted(String s) {
                // The database is opened and the table checked once per tracker; later starts
                // reuse _db.
                if(_db == null) {
                    _db = DatabaseHelper.getInstance(_context, "store", _DBNAME, false, null, 1, null);
                    // Counts sqlite_master entries of type table with this name; a null result or
                    // a count below 1 means the table is missing.
                    Object v = _db.execScalar("select count(*) as cnt from sqlite_master where type = 'table' and name = '" + _TABLENAME + "'");
                    if (v == null || (v != null && (Long) v < 1)) {
                        StringBuffer sql = new StringBuffer();
                        sql.append("create table " + _TABLENAME);
                        // The autoincrement id is what uploadGis collects and deletes by once a
                        // batch is accepted.
                        sql.append("(id INTEGER PRIMARY KEY AUTOINCREMENT, category VARCHAR(50),mode VARCHAR(15),lat NUMERIC,lng NUMERIC,address TEXT,timestamp NUMERIC)");
                        // A failed create is only logged; the start below still runs.
                        if (_db.tryExecSQL(sql.toString())) {
                            Log.d(_TAG, "建表成功!");
                        } else {
                            Log.d(_TAG, "建表失败!");
                        }
                    }
                }
                LocationTracker.this.start(callback, delayMS, distanceM, enableUpload);
            }

            @Override
            public void onPermissionDenied(String s, ArrayList<String> arrayList) {
                Log.d(_TAG, "grant denied");
            }
        }).check("default");
    }

    /**
     *
     * @param callback
     * @param delayMS - 延时(毫秒)
     * @param distanceM - 最小移动距离
     * @param enableUpload - 是否启用自动上传
     */
    private void start(final ICordovaCallback callback,int delayMS,int distanceM,boolean enableUpload) {
        // Set before the provider starts so onReceive sees the new setting from the first fix.
        _enableUpload = enableUpload;
        // The client callback gets "ok" on provider success; on failure it gets the message, which
        // is also logged.
        _provider.start(delayMS, distanceM, new ISuccessHandler() {
            @Override
            public void onHandle(Object ret) {
                if(callback != null) {
                    callback.success("ok");
                }
            }
        }, new IErrorHandler() {
            @Override
            public void onHandle(String message) {
                if(callback != null) {
                    callback.error(message);
                }
                Log.d(_TAG, message);
            }
        });

        if(_enableUpload) {
            if(!_uploading) {
                _uploading = true;
                // If the old thread has been told to stop but has not exited yet, no new thread is
                // made; that thread sees _uploading true again at its next check and keeps
                // polling.
                if(_uploadThread == null) {
                    _uploadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (_uploading) {
                                // uploadGis returns at once while a worker is busy, so this loop
                                // polls every 500 ms rather than queuing batches.
                                uploadGis(_maxUploadCount);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Cleared on exit so a later start with upload on can create a new
                            // thread.
                            _uploadThread = null;
                        }
                    });
                    _uploadThread.start();
                }
            }
        } else {
            // Ends the loop; _enableUpload is false too, so fixes are no longer stored.
            _uploading = false;
        }
    }

    /**
     * Stops the provider and ends the polling loop at its next check; a worker already running
     * still finishes, and the callback gets "ok" at once.
     */
    public void stop(ICordovaCallback callback) {
        _provider.stop();
        _uploading = false;
        if(callback != null) {
            callback.success("ok");
        }
    }

    /**
     * 获取当前位置点信息
     * @param callback
     */
    public void getCurrentLocation(final ICordovaCallback callback) {
        // Asks the provider for one fix and answers with lat, lng, mode and timestamp; an
        // exception while building the JSON goes to callback.error, and nothing is sent when
        // callback is null.
        _provider.getCurrentLocation(new ISuccessHandler() {
            @Override
            public void onHandle(Object o) {
                if(callback != null) {
                    Gps gps = (Gps)o;
                    try {
                        JSONObject jo  =new JSONObject();
                        jo.put("lat",gps.getLatitude());
                        jo.put("lng",gps.getLongitude());
                        jo.put("mode",gps.getMode().toString());
                        jo.put("timestamp",gps.getTime());
                        callback.success(jo);
                    } catch(Exception exp) {
                        callback.error(exp.getMessage());
                    }
                }
            }
        },new IErrorHandler(){
            @Override
            public void onHandle(String message) {
                if(callback != null) {
                    callback.error(message);
                }
            }
        });
    }

    @Override
    public void onReceive(Gps gps) {
        Log.d(_TAG,"经纬度：[" + gps.getLongitude() + "," + gps.getLatitude() + ']');
        try {
            // Listener exceptions are swallowed so a failing listener does not keep the fix from
            // being stored.
            if(_callback != null) {
                _callback.onLocation(gps);
            }
        }catch (Exception a){}
        // Fixes are stored only while upload is enabled.
        if(_enableUpload) {
            try {
                // The address is always stored as an empty string.
                String address = "";
                StringBuffer sql = new StringBuffer();
                sql.append("insert into " + _TABLENAME + "(category,mode,lat,lng,address,timestamp) values(");
                // String.valueOf turns a null category into the text null; doubling quotes keeps
                // the literal intact, so a'b becomes 'a''b'.
                sql.append("'" + String.valueOf(_category).replace("'", "''") + "',");
                sql.append("'" + gps.getMode().toString() + "',");
                sql.append(gps.getLatitude() + ",");
                sql.append(gps.getLongitude() + ",");
                sql.append("'" + address.replace("'", "''") + "',");
                sql.append(gps.getTime() + ")");
                // Insert failures are ignored, here and in the surrounding catch, so a lost fix
                // leaves no trace.
                _db.tryExecSQL(sql.toString());
            } catch (Exception exp) {
            }
        }
    }

    /**
     * 上传坐标点
     * @param infos
     * @throws Exception
     */
    public void postUploadGIS(final JSONArray infos) throws Exception {
        // Sends one batch and throws when it is refused: a token is built from the configured id
        // and key, the array is posted as jsonInfo with the session type and id name, and a result
        // below 1 raises LocationException with the server's message; a reply that is not a JSON
        // object makes the JSONObject constructor throw JSONException.
        WebInvoker.reset();
        String id = RunSetting.getDefault("YOUR_TOKEN_ID","web","token","id");
        String key = RunSetting.getDefault("YOUR_TOKEN_KEY","web","token","key");
        final String token = EncryptHelper.generateToken(id,key);
        String result = WebInvoker.doPost(false, RunSetting.get("web", "root.url") + "/Common/UploadGis", new HashMap<String, String>() {{
            put("token", token);
            put("jsonInfo", infos.toString());
        }}, _sessionType, _idName);
        JSONObject resultTM = new JSONObject(result);
        if (resultTM.getInt("result") < 1) {
            throw new LocationException(resultTM.getString("message"));
        }
    }

    /**
     * 分批提交
     * @param sliceCount
     */
    void uploadGis(final int sliceCount) {
        // Spawns a worker, unless one is running, that posts stored rows in slices of sliceCount
        // and deletes the rows of accepted slices; rows of a refused slice stay in the table and
        // are read again on a later pass.
        if(!_uploadTransaction) {
            _uploadTransaction = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> uploaded = null;
                        // Reads at most ten slices per pass; with sliceCount 50 the limit is 500.
                        String sql = "select * from " + LocationTracker._TABLENAME + " limit " + (sliceCount * 10);
                        JSONObject rs = _db.querySQL(sql);
                        // A result of 0 or less skips the pass.
                        if (rs.getInt("result") > 0) {
                            JSONArray rows = rs.getJSONArray("rows");
                            Log.d("upload gis",rows.toString());
                            uploaded = new ArrayList<>();
                            int len = rows.length();
                            int lastQty = len % sliceCount;
                            // With 120 rows and sliceCount 50, lastQty is 20 and times is 2 + 1 =
                            // 3, so the slices hold rows 0-49, 50-99 and 100-119.
                            int times = len / sliceCount + (lastQty > 0 ? 1 : 0);
                            List<String> sliceUploaded = null;
                            for (int i = 0; i < times; i++) {
                                sliceUploaded = new ArrayList<>();
                                JSONArray items = new JSONArray();
                                int loopCount = sliceCount;
                                // Only the last slice is shortened, and only when the rows do not
                                // divide evenly; 100 rows with sliceCount 50 give two full slices.
                                if (i == times - 1 && lastQty > 0) {
                                    loopCount = lastQty;
                                }
                                for (int j = 0; j < loopCount; j++) {
                                    JSONObject item = (JSONObject) rows.get(sliceCount * i + j);
                                    items.put(item);
                                    // Ids are kept per slice so that only slices the server
                                    // accepted are deleted.
                                    sliceUploaded.add(item.getString("id"));
                                }
                                try {
                                    // postUploadGIS throws on a refused or failed request; the
                                    // catch below drops this slice's ids, so its rows stay for a
                                    // later pass.
                                    postUploadGIS(items);
                                    uploaded.addAll(sliceUploaded);
                                } catch (Exception exp){
                                }
                            }

                            if (uploaded.size() > 0) {
                                StringBuffer ids = new StringBuffer();
                                for (int i = 0; i < uploaded.size(); i++) {
                                    ids.append(uploaded.get(i));
                                    if (i < uploaded.size() - 1) {
                                        ids.append(",");
                                    }
                                }
                                // Ids are joined with commas, so accepted ids 1, 2 and 7 give
                                // where id in (1,2,7).
                                _db.tryExecSQL("delete from " + _TABLENAME + " where id in (" + ids.toString() + ")");
                            }
                        }
                    } catch (JSONException exp) {
                    } finally {
                        // Reset in finally so the next polling pass can start a worker even after
                        // an exception.
                        _uploadTransaction = false;
                    }
                }
            }).start();
        }
    }
}
