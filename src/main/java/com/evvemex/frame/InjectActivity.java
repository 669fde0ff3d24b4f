/*
 * Hosts a Cordova web page and acts as the native side for push notifications, location tracking
 * and Bluetooth, turning their callbacks into JavaScript calls on the page's dispatcher and
 * framework objects. onCreate loads the launch page and builds the three services, passing this
 * activity as their callback target. Later requests from the page are forwarded to those services,
 * mostly on the UI thread. Every outgoing event goes through injectJS, and jsString quotes each
 * text argument as a JSON string literal. Most callbacks swallow exceptions, so a failed injection
 * never reaches the service that raised the event.
 */
package com.evvemex.frame;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvemex.ble.BaseProtocol;
import com.evvemex.ble.BleDevice;
import com.evvemex.ble.BlePlugin;
import com.evvemex.ble.BleWrapper;
import com.evvemex.ble.WrapperCallback;
import com.evvemex.ble.ais.AisProtocol;
import com.evvemex.ble.ais.AisWrapper;
import com.evvemex.ble.ais.OADClientCallback;
import com.evvemex.location.Gps;
import com.evvemex.location.LocationTracker;
import com.evvemex.notify.PushInvoker;
import com.evvemex.notify.R;
import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.IFrameExtend;
import com.evvemex.util.INotifyCallback;
import com.evvemex.util.SessionType;
import com.evvemex.util.StringHelper;

import java.util.List;
import java.util.Objects;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InjectActivity extends CordovaActivity 
							implements INotifyCallback,
							WrapperCallback,
							OADClientCallback,
							com.evvemex.notify.INotifyCallback,
							com.evvemex.location.INotifyCallback,
							IFrameExtend{
	
	/**
	 * Push-notification service created in onCreate; it takes the listen and stop requests, and
	 * sendNotify uses it to show system notifications.
	 */
	private PushInvoker _invoker;
	private LocationTracker _locationTracker;
	/**
	 * Bluetooth handler from BlePlugin; onDestroy and onActivityResult call it without a null
	 * check, so they rely on onCreate having set it.
	 */
	private IPluginSpecial _bleSpecialHandler;
	
    /**
     * Runs the Cordova setup first, then loads the launch page and builds the three services with
     * this activity as their callback target; the fields filled here are used unguarded by later
     * callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
    	// When the activity is launched with the cdvStartInBackground extra set to true, the task
    	// is sent behind other apps, but the page and services still start.
    	if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
    		moveTaskToBack(true);
    	}
        loadUrl(launchUrl);
        
    	//消息推送服务
    	_invoker = new PushInvoker(this,this,SessionType.ASPNET,null);
    	
    	//位置追踪服务
    	_locationTracker = new LocationTracker(this,this);
    	
    	//传递蓝牙服务类
    	_bleSpecialHandler = BlePlugin.getInstance(this,this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	// The Bluetooth handler is released before Cordova's own teardown runs.
    	_bleSpecialHandler.onDestroy();
    	super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int aResultCode, Intent intent) {
     	super.onActivityResult(requestCode, aResultCode, intent);

     	// Passes null as the plugin argument, unlike InjectPlugin, which passes itself, so the
     	// handler has to accept results that come with no plugin.
     	_bleSpecialHandler.onActivityResult(null, requestCode, aResultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is always consumed here: the page's framework.onKeypressBack decides what happens,
    	// and returning true stops the default back handling that would finish the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		try {
    			injectJS("framework.onKeypressBack()");
    		} catch(Exception ex) {}
    		return true;
    	} 
    			
    	return super.onKeyDown(keyCode, event);
    }
    
    /*
     * 实现location导口
     */
	@Override
	public void startTracking(final ICordovaCallback callback, final String category, final int delayMS, final int distanceM, final boolean enableUpload, final int maxUploadCount) {
		// Posted to the UI thread so the tracker is started there, whatever thread the page's
		// request arrives on; the session type is fixed to ASPNET and null is passed for the extra
		// argument.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_locationTracker.start(callback, SessionType.ASPNET, null, category, delayMS, distanceM, enableUpload, maxUploadCount);
			}
		});
	}
	
	@Override
	public void stopTracking(final ICordovaCallback callback) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_locationTracker.stop(callback);			
			}
		});
	}

	@Override
	public void getCurrentLocation(final ICordovaCallback callback) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_locationTracker.getCurrentLocation(callback);			
			}
		});
	}
	
	@Override
	public void onLocation(Gps gps) {
		Log.d("onLoaction","经纬度：[" + gps.getLongitude() + "," + gps.getLatitude() + "]");
		// Builds a JavaScript object literal in which only mode is quoted, e.g. latitude 31.2 and
		// longitude 121.5 give {lat:31.2,lng:121.5,mode:"X",timestamp:...}.
		injectJS("dispatcher.onLocation({lat:" + gps.getLatitude() + ",lng:" + gps.getLongitude() + ",mode:" + jsString(gps.getMode().toString()) + ",timestamp:" + gps.getTime() + "});");
	}

	/*
	 * 实现蓝牙系列接口
	 */
	
	@Override
	public Activity getBleWrapperActivity() {
		return this;
	}
	
	public BleWrapper getBleWrapper() {
		// Throws ClassCastException if the handler's wrapper is not a BleWrapper.
		return (BleWrapper)this._bleSpecialHandler.getWrapper();
	}
	
	@Override
	public void onConnected(String name, BleWrapper sender) {
		try {
			injectJS("dispatcher.onBleConnected(" + jsString(name) + ")");
		} catch(Exception ex) {}
	}	

	@Override
	public void onConnectFailed(String name, BleWrapper sender) {
		try {
			injectJS("dispatcher.onBleConnectFailed(" + jsString(name) + ")");
		} catch(Exception ex) {}
	}
	
	@Override
	public void onDisconnected(String name, BleWrapper sender) {
		try {
			injectJS("dispatcher.onBleDisconnected(" + jsString(name) + ")");
		} catch(Exception ex) {}
	}

	@Override
	public void onDeviceError(String name, BleWrapper sender, int errorCode, String errorMsg){
		try {
			// When StringHelper.isEmpty reports the message empty, an empty string is sent; text
			// that only passes through jsString would turn a null into the quoted text "null".
			injectJS("dispatcher.onBleDeviceError(" + jsString(name) + "," + errorCode + "," + jsString(StringHelper.isEmpty(errorMsg)?"":errorMsg) + ")");
		} catch(Exception ex) {}
		
	}
	
	@Override
	public void onReceiveDataNotification(String name, BleWrapper sender, String sessionName, String uuid, byte[] bytes) {
		
	}

	@Override
	public void onReceiveNotification(String name, BleWrapper sender, String sessionName, BaseProtocol protocol) {
		List<String> jsons = protocol.toJsons();
		// When the protocol returns no JSON list, it is sent as one event built from toJson.
		// Otherwise each string in the list becomes its own dispatcher.onNotify call with the same
		// session name. The JSON text is inserted unquoted so the page receives an object, which
		// means it has to be valid JavaScript.
		if (jsons == null) {
			String json = protocol.toJson();
			//类型名称
			String type = Objects.toString(protocol instanceof AisProtocol ? ((AisProtocol)protocol).getProtocolType() : protocol.getOwner().getUUID().toString());
			//原始数据帧（16进制）
			String hex = StringHelper.toHexString(protocol.format(), " ");
			try {
				injectJS("dispatcher.onNotify(" + json + ",'ble'," + jsString(sessionName) + ")");				
			}catch(Exception ex){}
		} else {
			for(String json:jsons) {
				//类型名称
				String type = Objects.toString(protocol instanceof AisProtocol ? ((AisProtocol)protocol).getProtocolType() : protocol.getOwner().getUUID().toString());
				//原始数据帧（16进制）
				String hex = StringHelper.toHexString(protocol.format(), " ");
				try {
					injectJS("dispatcher.onNotify(" + json + ",'ble'," + jsString(sessionName) + ")");				
				}catch(Exception ex){}
			}
		}
	}

	@Override
	public void onDeviceFound(String scanId, BleDevice foundDevice) {
		try {
			injectJS("dispatcher.onBleDeviceFound(" + jsString(scanId) + "," + jsString(foundDevice.getName()) + "," + jsString(foundDevice.getAddress()) + ")");
		} catch(Exception ex) {}
	}

	@Override
	public void onDeviceInfoChanged(String name, BleDevice device) {
		
	}
	
	/**
	 * Only logs to the page console. The label names the session, the direction and whether
	 * bySplit was true, then the protocol type (AisProtocol's own type, otherwise the owner's
	 * UUID), the JSON and the frame as space-separated hex.
	 */
	@Override
	public void onReceiveUartProtocolData(String name, BleWrapper sender,
			String sessionName, BaseProtocol protocol, boolean bySplit) {
		//应用协议的JSON数据
		String json = protocol.toJson();
		//原始数据帧
		byte[] frame = protocol.format();
		//调试日志
		consoleLog("会话：" + sessionName + "接收" + (bySplit?"[成功]":"[失败]")
								+ (protocol instanceof AisProtocol ? ((AisProtocol)protocol).getProtocolType() : protocol.getOwner().getUUID().toString())
								+ "的应用协议数据\nJSON格式：\n" + json + "\n十六进制格式：\n" + StringHelper.toHexString(frame, " "));
	}
	
	@Override
	public void onSendUartProtocolData(String name, BleWrapper sender,
			String sessionName, BaseProtocol protocol, boolean bySplit) {
		//应用协议的JSON数据
		String json = protocol.toJson();
		//原始数据帧
		byte[] frame = protocol.format();
		//调试日志
		consoleLog("会话：" + sessionName + "发送" + (bySplit?"[成功]":"[失败]")
								+ (protocol instanceof AisProtocol ? ((AisProtocol)protocol).getProtocolType() : protocol.getOwner().getUUID().toString())
								+ "的应用协议数据\nJSON格式：\n" + json + "\n十六进制格式：\n" + StringHelper.toHexString(frame, " "));
	}

	@Override
	public void onBleState(boolean isEnabled) {
		try {
			injectJS("dispatcher.onBleState(" + String.valueOf(isEnabled) + ")");
		} catch(Exception ex) {}
	}
	
	@Override
	public void oadProgressUpdate(AisWrapper wrapper, float fProgress, int blockCurrent, int blockCount) {
		try {
			injectJS("dispatcher.onOADProgressUpdate(" + fProgress + "," + blockCurrent + "," + blockCount + ")");
		} catch(Exception ex) {}
	}
	
	@Override
	public void oadStatusUpdate(AisWrapper wrapper, String status) {
		try {
			injectJS("dispatcher.onOADStatusUpdate(" + jsString(status) + ")");
		} catch(Exception ex) {}
	}

	@Override
	public void oadBinFileInfo(JSONObject bin) {
		try {
			// The object's JSON text is inserted directly, so the page receives an object literal
			// rather than a string.
			injectJS("dispatcher.onOADBinFileInfo(" + bin.toString() + ")");
		} catch(Exception ex) {}
	}
	
	@Override
	public void oadBinFileError(AisWrapper wrapper) {
		try {
			injectJS("dispatcher.onOADBinFileError()");
		} catch(Exception ex) {}
	}

	@Override
	public void oadError(AisWrapper wrapper, String errorMsg) {
		try {
			injectJS("dispatcher.onOADError(" + jsString(errorMsg) + ")");
		} catch(Exception ex) {}
	}

	@Override
	public void oadSuccess(AisWrapper wrapper) {
		try {
			injectJS("dispatcher.onOADSuccess()");
		} catch(Exception ex) {}
	}
	/*
	 * 实现notify导口
	 */
	
	//发送通知
	private void sendNotify(JSONObject item) {
		// Reads the flags isPush and isGps, each false when missing or not boolean; one item can
		// trigger both a system notification and a page event.
		try {
			boolean isPush = false;
			try{isPush = item.getBoolean("isPush");}catch(JSONException e){}
			boolean isGps = false;
			try{isGps = item.getBoolean("isGps");}catch(JSONException e){}
			
			if(isPush){
				String title = null;
				try{
					title = item.getString("title");
				}catch(JSONException e){}
				// A missing title falls back to a fixed default title, and a missing message to an
				// empty string.
				title = title==null?"消息提示":title;
				
				String message = "";
				try{
					message = item.getString("message");
				}catch(JSONException e){}
				message = message ==null?"":message;
				// Uses notification id 0 with default sound and vibration; the icon comes from the
				// notify module's resources.
				_invoker.sendNotification(this.getPackageName(), R.drawable.message, title, message, 0, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);						
			}
			
			// The whole item, not just its coordinates, is passed to onRemoteLocation.
			if(isGps){
				injectJS("dispatcher.onRemoteLocation("+ item.toString() +")");
			}
			
		}catch(Exception e){}
	}
		
	@Override
	public void onError(JSONObject error) {
		try {
			injectJS("dispatcher.onNotifyError(" + error.toString() + ")");
		} catch(Exception ex) {}
	}
	
	/**
	 * Accepts three message shapes, tried in order: a data array whose items may hold a rows
	 * array, a top-level rows array, or a single item. For example {data:[{rows:[a,b]},c]} calls
	 * sendNotify for a, b and c, while a message with neither array is sent itself. The whole
	 * message is then forwarded to dispatcher.onNotify.
	 */
	@Override
	public void receive(final JSONObject msg) {
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
			    	try {
			    		// getJSONArray throws JSONException when the key is missing or is not an
			    		// array, and that exception is what selects the fallback branches below.
			    		JSONArray data = msg.getJSONArray("data");
			    		for(int i=0;i<data.length();i++){
			    			JSONObject item = (JSONObject)data.get(i);
			    			try{
			    				JSONArray rows = item.getJSONArray("rows");
			    				for(int j=0;j<rows.length();j++){
			    					// Once an item has a rows array, only its rows are sent, never
			    					// the item itself.
			    					item = (JSONObject)rows.get(j);
			    					sendNotify(item);
			    				}
			    			}catch(JSONException e){
			    				sendNotify(item);
			    			}
			    		}
			    	}catch(JSONException e){
			    		try {
				    		JSONArray rows = msg.getJSONArray("rows");
				    		for(int i=0;i<rows.length();i++){
				    			JSONObject item = (JSONObject)rows.get(i);
				    			sendNotify(item);
				    		}
			    		}catch(JSONException ee){
			    			sendNotify(msg);
			    		}
			    	}		
			    	
		    		// Sent after the items are handled, even when none of them produced a
		    		// notification; unlike onNotify(JSONObject, String, String), it passes no
		    		// scope or group.
		    		injectJS("dispatcher.onNotify(" + msg.toString() + ")");
		    	} catch(Exception ex) {}				
			}					
		});			
	}
	
	@Override
	public void notifyUpgrade(String apkUrl) {
		try {
			injectJS("framework.forceUpgrade(" + jsString(apkUrl) + ")");
		} catch(Exception ex) {}
	}

	/**
	 * The three listen variants differ only in credentials: a user and password, a session id, or
	 * a code with a language. Each hands them straight to the push service on the calling thread.
	 */
	@Override
	public void startListen(String upgradeApkCode, String version, String userAgent, String user, String password, boolean isMd5Pwd, String roleId, boolean ignoreNotify, final ICordovaCallback callback) {
		_invoker.start(upgradeApkCode, version, userAgent, user, password, isMd5Pwd, roleId, ignoreNotify, callback);
	}

	@Override
	public void startListen2(String upgradeApkCode, String version, String userAgent, String sid, boolean ignoreNotify, ICordovaCallback callback) {
		_invoker.start2(upgradeApkCode, version, userAgent, sid, ignoreNotify, callback);
	}

	@Override
	public void startListen3(String upgradeApkCode, String version, String userAgent, String code, String lang, boolean ignoreNotify, ICordovaCallback callback) {
		_invoker.start3(upgradeApkCode, version, userAgent, code, lang, ignoreNotify, callback);
	}
	
	@Override
	public void stopListen() {
		_invoker.stop();
	}

	/*
	 * 注入js
	 */
	
	private void injectJS(final String js) {
		// Runs on the UI thread, so Bluetooth, location and push callbacks can call it from any
		// thread; the script runs later, not before this method returns.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Percent signs are replaced with a backslash-u escape because a javascript: URL
				// is percent-decoded before it runs; the try/catch wrapper keeps a failing page
				// handler from raising an error in the page.
				loadUrl("javascript:(function(){try{" + js.replace("%", "\\u0025") + "}catch(e){}})();");	
			}
		});
	}
	
	/**
	 * Produces a double-quoted JSON string with escapes, e.g. a"b becomes "a\"b"; a null becomes
	 * the quoted text "null".
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}
	
	private void consoleLog(String msg) {
		try {
			msg = jsString(StringHelper.isEmpty(msg) ? "" : msg);
			// Calls the page's framework.consoleLog when framework is truthy, and the browser
			// console otherwise.
			injectJS("if(framework) { framework.consoleLog(" + msg +");} else { console.log("+msg+");}");
		} catch(Exception ex) {}
	}

	public void onSysError(String msg) {
		try {
			msg = jsString(StringHelper.isEmpty(msg) ? "" : msg);
			injectJS("dispatcher.onSysError(" + msg + ")");
		} catch(Exception ex) {}
	}
	
	@Override
	public void onNotify(JSONObject notifyData, String scope, String group) {
		try {
			// A null payload is sent as the JavaScript null literal; scope and group are always
			// quoted.
			injectJS("dispatcher.onNotify(" + (notifyData == null?"null":notifyData.toString()) + "," 
						+ jsString(scope) + "," + jsString(group) + ")");
		} catch(Exception ex) {}
	}

	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		return true;
	}
}
