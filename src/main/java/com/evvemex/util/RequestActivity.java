package com.evvemex.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.UUID;

public class RequestActivity extends AppCompatActivity {

    static final String TAG = "RequestActivity";
    static final int DEFAULT_REQUEST_CODE = 4000;
    public static final int START_ERROR = 8001;

    private IStartActivityCallback _callback;
    private String _id;
    /**
     * Callbacks cannot travel inside an Intent, so they wait here under a random UUID. The entry
     * is removed when the result is delivered, which makes each callback usable once; a page
     * recreated after rotation finds it until then. All access is synchronized on the map.
     */
    private static HashMap<String, IStartActivityCallback> _requestIds
            = new HashMap<>();

    /**
     * 启动Activity
     * @param context 上下文
     * @param requestCode 请求代码
     * @param intent 意图
     * @param callback 回调
     */
    public static void startActivity(Context context, int requestCode, Intent intent, IStartActivityCallback callback) {
        final String id = UUID.randomUUID().toString();
        intent.putExtra("id", id);
        intent.putExtra("requestCode", requestCode);
        synchronized (_requestIds) {
            _requestIds.put(id, callback);
        }
        // NEW_TASK lets a non-Activity context start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero resources turn off the transition animation. The call comes before super.onCreate.
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        this._id = this.getIntent().getStringExtra("id");
        if (this._id != null) {
            this._callback = null;
            synchronized (_requestIds) {
                if (_requestIds.containsKey(this._id)) {
                    this._callback = _requestIds.get(this._id);
                }
            }
        }
        // Without a callback (no id, or a restored process whose callbacks are gone) nothing waits.
        if (this._callback == null) {
            this.finish();
            return;
        }
        // Recreated while the target is open: its result comes to this page, so it is not started
        // again.
        if (savedInstanceState != null) {
            return;
        }
        final Intent receivedIntent = this.getIntent();
        // Falls back to 4000 when the extra is missing.
        int requestCode = receivedIntent.getIntExtra("requestCode", DEFAULT_REQUEST_CODE);
        Intent intent = this._callback.getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        this._callback.onRequest(intent);
        try {
            this.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // If the target cannot be started, the callback receives START_ERROR (8001) with null
            // data.
            this._callback.onActivityResult(requestCode, START_ERROR, null);
            synchronized (_requestIds) {
                _requestIds.remove(this._id);
            }
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            this._callback.onActivityResult(requestCode, resultCode, intent);
        } finally {
            synchronized (_requestIds) {
                _requestIds.remove(this._id);
            }
            this.finish();
        }
    }
}
