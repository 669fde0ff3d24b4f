package com.evvemex.ble;

import android.content.Context;

import com.evvemex.ble.ais.SpecialHandler;
import com.evvemex.frame.IPluginSpecial;
import com.evvemex.frame.InjectActivity;
import com.evvemex.frame.InjectPlugin;

/**
 * Plugin whose special handling is delegated to the SpecialHandler singleton.
 */
public class BlePlugin extends InjectPlugin {


    /**
     * Obtains the handler with context and activity.
     */
    public static IPluginSpecial getInstance(Context context, InjectActivity activity) {
        return SpecialHandler.getInstance(context, activity);
    }


    @Override
    protected IPluginSpecial getSpecialHandler(){
        try{
            return SpecialHandler.getInstance();
        }catch (Exception ex){
            return null;
        }
    }
}
