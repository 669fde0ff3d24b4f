/*
 * Handles a takePicture call from the web layer. It stores the eleven arguments in fields and
 * checks permissions. On a grant it starts the photo activity with this plugin as the result
 * target. The activity's answer comes back through onActivityResult, which reads the stored output
 * form and the stored callback to reply with a Base64 string, a URI or a path. The fields are
 * shared between the two calls, so the options and callback of the most recent execute are the
 * ones that answer a result.
 */
package com.evvemex.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evvemex.photopicker.camare.CameraDirection;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;
import com.evvemex.util.StartActivityForResultDelegate;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhotoPickPlugin extends CordovaPlugin {

	private CallbackContext callbackContext;

	private CameraDirection cameraDirection;
	private SourceType srcType;
	private DestinationType destType;
	private boolean saveToPhotoAlbum;
	private int targetWidth, targetHeight, quality;
	private boolean allowEdit;
	private boolean isBanner;
	private boolean reqGenMaxSizeImage;
	private boolean forceSaveToSdcard;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Kept in a field because the final reply is sent later from onActivityResult, not from
		// this call.
		this.callbackContext = callbackContext;
		boolean result = false;
		if (action.equals("takePicture")) {
			// 输出类型
			String targetType = args.getString(0);
			// 源类型
			String source = args.getString(1);
			// 摄像头类型
			String cameraType = args.getString(2);
			// 质量
			quality = args.getInt(3);
			// 目标宽度
			targetWidth = args.getInt(4);
			// 目标高度
			targetHeight = args.getInt(5);
			// 是否允许编辑
			allowEdit = args.getBoolean(6);
			// 是否保存到本地
			saveToPhotoAlbum = args.getBoolean(7);
			isBanner = args.getBoolean(8);
			reqGenMaxSizeImage = args.getBoolean(9);
			forceSaveToSdcard = args.getBoolean(10);
			try {
				// Matches by constant name, such as "FILE_URI", not by the numeric code. Any other
				// text, case or a null falls back to DATA_URL.
				destType = DestinationType.valueOf(targetType);
			} catch (Exception e) {
				destType = DestinationType.DATA_URL;
			}
			// Same name-based match as above; an unrecognised source falls back to CAMERA and an
			// unrecognised camera type to BACK.
			try {
				srcType = SourceType.valueOf(source);
			} catch (Exception e) {
				srcType = SourceType.CAMERA;
			}
			try {
				cameraDirection = CameraDirection.valueOf(cameraType);
			} catch (Exception e) {
				cameraDirection = CameraDirection.BACK;
			}
			final Activity activity = cordova.getActivity();
			final PhotoPickPlugin plugin = this;
			PermissionHelper permission = new PermissionHelper(activity, PermissionSetting._global.get("photoPicker"));
			permission.setPermissionHandler(new PermissionHandler() {
				@Override
				public void onPermissionGranted(String permission_name) {
					// Runs only after the grant. The delegate sends the launch through cordova so
					// the result returns to this plugin's onActivityResult.
					TakePhoteActivity.startActivityForResult(activity, new StartActivityForResultDelegate(){
													@Override
													public void apply(Intent intent, int requestCode) {
														cordova.startActivityForResult(plugin, intent, requestCode);
													}
												}, srcType, cameraDirection, destType, saveToPhotoAlbum, targetWidth,
												targetHeight, quality, allowEdit, isBanner, reqGenMaxSizeImage, forceSaveToSdcard);
		}
				@Override
				public void onPermissionDenied(String permission_name, ArrayList<String> strings) {
					// Uses the captured execute parameter, which is the same callback stored in
					// the field.
					callbackContext.error("grant denied");
		}
			});
			permission.check("default");
			// True only tells Cordova the action was recognised; the picture or error arrives
			// later through the stored callback. Any other action returns false.
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// An OK result with request code 2000 answers the picture; a cancelled result or any other
		// code answers an error.
		if (resultCode == Activity.RESULT_OK && requestCode == TakePhoteActivity.REQUEST_CODE) {
			// The destType stored by the last execute decides which part of the returned intent
			// holds the answer.
			if (destType == DestinationType.DATA_URL) {// 返回的时Base64字符串
				String data = intent.getStringExtra("data");
				callbackContext.success(data);
			} else if (destType == DestinationType.FILE_URI) {// 返回的是URI
				Uri uri = intent.getData();
				callbackContext.success(uri.toString());
			} else {// 返回的是路径
				String path = intent.getStringExtra("path");
				callbackContext.success(path);
			}
		} else {
			callbackContext.error("cancelled");
		}
	}
}
