/*
 * Cordova entry point that maps JavaScript calls to DatabaseHelper operations and to packing image
 * data. Each of the four database actions reads its arguments and asks PermissionHelper for the
 * "sqlite" permission set. On grant it runs the work on the activity's UI thread against the
 * DatabaseHelper singleton and sends the JSON result through the callback. Because that happens
 * later, execute returns true at once. The two image actions answer before returning.
 */
package com.evvemex.sqlite;

import com.evvemex.util.JsonHelper;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;
import com.evvemex.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLitePlugin extends CordovaPlugin {

    /**
     * Reassigned on every database action, but always to the same singleton.
     */
    private DatabaseHelper _db = null;

    /**
     * Returns true for each recognised action and false otherwise, which Cordova reports to
     * JavaScript as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("execSQL")) {
            // Database actions expect args as [sql, name, path]. A missing index makes getString
            // throw JSONException out of execute before any permission check.
            final String sql = args.getString(0);
            final String name = args.getString(1);
            final String path = args.getString(2);
            // Either handler answers the callback, and execute has already returned true by then.
            new PermissionHelper(cordova.getActivity(), PermissionSetting._global.get("sqlite"))
                    .setPermissionHandler(new PermissionHandler() {
                        @Override
                        public void onPermissionGranted(String permissionName) {
                            // Posted to the UI thread, so the synchronized DatabaseHelper call
                            // runs there.
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // name and path take effect only on the first call in the
                                    // process; afterwards getInstance returns the existing helper.
                                    _db = DatabaseHelper.getInstance(cordova.getActivity(), path, name, false, null, 1, null);
                                    JSONObject result = _db.execSQL(sql);
                                    // SQL failures still come through success, as a result with
                                    // code 0 and the exception message.
                                    callbackContext.success(result);
                                }
                            });
                        }

                        @Override
                        public void onPermissionDenied(String permissionName, ArrayList<String> neverAskAgainPermissions) {
                            // Only a denied permission uses the error callback, with a fixed text.
                            callbackContext.error("grant denied");
                        }
                    })
                    .check("default");
            return true;
        } else if (action.equals("querySQL")) {
            final String sql = args.getString(0);
            final String name = args.getString(1);
            final String path = args.getString(2);
            new PermissionHelper(cordova.getActivity(), PermissionSetting._global.get("sqlite"))
                    .setPermissionHandler(new PermissionHandler() {
                        @Override
                        public void onPermissionGranted(String permissionName) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _db = DatabaseHelper.getInstance(cordova.getActivity(), path, name, false, null, 1, null);
                                    JSONObject result = _db.querySQL(sql);
                                    callbackContext.success(result);
                                }
                            });
                        }

                        @Override
                        public void onPermissionDenied(String permissionName, ArrayList<String> neverAskAgainPermissions) {
                            callbackContext.error("grant denied");
                        }
                    })
                    .check("default");
            return true;
        } else if (action.equals("execInsertAndQueryNewId")) {
            final String sql = args.getString(0);
            final String name = args.getString(1);
            final String path = args.getString(2);
            new PermissionHelper(cordova.getActivity(), PermissionSetting._global.get("sqlite"))
                    .setPermissionHandler(new PermissionHandler() {
                        @Override
                        public void onPermissionGranted(String permissionName) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _db = DatabaseHelper.getInstance(cordova.getActivity(), path, name, false, null, 1, null);
                                    // Resolves to the new rowid inside a JSON result, or to code 0
                                    // when the statement does not match insert into <table> (...).
                                    JSONObject result = _db.execInsertAndQueryNewId(sql);
                                    callbackContext.success(result);
                                }
                            });
                        }

                        @Override
                        public void onPermissionDenied(String permissionName, ArrayList<String> neverAskAgainPermissions) {
                            callbackContext.error("grant denied");
                        }
                    })
                    .check("default");
            return true;
        } else if (action.equals("createDb")) {
            // Here args[0] is the delete-first flag, not SQL.
            final boolean isdel = args.getBoolean(0);
            final String name = args.getString(1);
            final String path = args.getString(2);
            new PermissionHelper(cordova.getActivity(), PermissionSetting._global.get("sqlite"))
                    .setPermissionHandler(new PermissionHandler() {
                        @Override
                        public void onPermissionGranted(String permissionName) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _db = DatabaseHelper.getInstance(cordova.getActivity(), path, name, false, null, 1, null);
                                    // The boolean is wrapped as code 1 "ok" or code 0 "fail", so
                                    // JavaScript sees the same result shape as the other actions.
                                    JSONObject result = _db.createDb(isdel) ? JsonHelper.result2Json(1, "ok") : JsonHelper.result2Json(0, "fail");
                                    callbackContext.success(result);
                                }
                            });
                        }

                        @Override
                        public void onPermissionDenied(String permissionName, ArrayList<String> neverAskAgainPermissions) {
                            callbackContext.error("grant denied");
                        }
                    })
                    .check("default");
            return true;
        } else if (action.equals("zipImageData")) {
            try {
                JSONObject result = new JSONObject();

                List<String> datas = new ArrayList<String>();
                // args[0] is the thumbnail flag and each later argument is one data string. Empty
                // ones are dropped, so [true, "a", "", "b"] zips ["a", "b"].
                boolean isThumbnail = args.getBoolean(0);
                for (int i = 1; i < args.length(); i++) {
                    String data = args.getString(i);
                    if (data != null && data.length() > 0)
                        datas.add(data);
                }

                String text = UtilHelper.zipImageData(datas, isThumbnail);
                // The packed text is returned under "data" with result 1 and an empty message. Any
                // exception goes to error instead.
                result.put("result", 1);
                result.put("message", "");
                result.put("data", text);
                callbackContext.success(result);
            } catch (Exception ex) {
                callbackContext.error(ex.getMessage());
            }
            return true;
        } else if (action.equals("unzipImageData")) {
            try {
                JSONObject result = new JSONObject();

                boolean isThumbnail = args.getBoolean(0);
                String zipData = args.getString(1);
                // args[1] holds the packed text. Null or empty entries of the unpacked list are
                // skipped, and the rest go back as an array under "datas".
                List<String> datas = UtilHelper.unzipImageData(zipData, isThumbnail);
                result.put("result", 1);
                result.put("message", "");
                JSONArray dataArray = new JSONArray();
                for (int i = 0; i < datas.size(); i++) {
                    String data = datas.get(i);
                    if (data != null && data.length() > 0)
                        dataArray.put(data);
                }
                result.put("datas", dataArray);
                callbackContext.success(result);
            } catch (Exception ex) {
                callbackContext.error(ex.getMessage());
            }
            return true;
        }
        return false;
    }
}
