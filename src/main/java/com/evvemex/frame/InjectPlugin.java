/*
 * Base for Cordova plugins that hand their work to an optional handler. execute and
 * onActivityResult ask getSpecialHandler on each call and pass the plugin itself along with the
 * arguments. When no handler is returned, execute falls back to CordovaPlugin's own behaviour, and
 * activity results get only the base handling.
 */
package com.evvemex.frame;

import android.content.Intent;

import com.evvemex.util.IPluginExtend;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class InjectPlugin extends CordovaPlugin implements IPluginExtend {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		IPluginSpecial pluginSpecial = this.getSpecialHandler();
		if (pluginSpecial == null) {
			return super.execute(action, args, callbackContext);
		} else {
			return pluginSpecial.execute(this, action, args, callbackContext);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int aResultCode, Intent intent) {
		super.onActivityResult(requestCode, aResultCode, intent);

		IPluginSpecial pluginSpecial = this.getSpecialHandler();
		if (pluginSpecial != null) {
			pluginSpecial.onActivityResult(this, requestCode, aResultCode, intent);
		}
	}
	
	/**
	 * Returns null here, so a subclass that doesn't override it gets CordovaPlugin's default
	 * execute; it is called on every request, not cached.
	 */
	protected IPluginSpecial getSpecialHandler() {
		//子类重写该方法，以支持
		return null;
	}

}
