/*
 * Runs a permission check for one function name: the config supplies the permissions, and the
 * handler hears the outcome. When all of them are granted, the handler is called at once on the
 * calling thread. Otherwise PermissionActivity is started with only the missing ones and reports
 * back through an inner handler, which marks the function granted in the config before passing the
 * result on. The handler field is read only when a result arrives, and a null handler drops the
 * result apart from the config update.
 */
package com.evvemex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Checks a function's permissions from its PermissionConfig: granted ones go straight to the
 * handler, missing ones are asked for through PermissionActivity.
 */
public class PermissionHelper {
    private final Context _context;
    private final PermissionConfig _config;
    private PermissionHandler _handler;

    public PermissionHelper(Context context, PermissionConfig config) {
        _context = context;
        _config = config;
    }

    public PermissionHelper setPermissionHandler(PermissionHandler handler) {
        _handler = handler;
        return this;
    }

    public void check(final String func) {
        String[] permissions = _config.getRequestPermissions(func);
        ArrayList<String> missing = new ArrayList<>();
        // A null permission list counts as nothing missing, so the function is treated as granted.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(_context, permission)) missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            _config.setGranted(func);
            if (_handler != null) _handler.onPermissionGranted(func);
            return;
        }
        Intent intent = new Intent(_context, PermissionActivity.class);
        intent.putExtra("permissions", missing.toArray(new String[0]));
        intent.putExtra("func", func);
        intent.putExtra("requestCode", _config.getRequestCode(func));
        PermissionActivity.startActivity(_context, intent, new PermissionHandler() {
            @Override
            public void onPermissionGranted(String func) {
                _config.setGranted(func);
                if (_handler != null) _handler.onPermissionGranted(func);
            }

            @Override
            public void onPermissionDenied(String func, ArrayList<String> denyPermissions) {
                if (_handler != null) _handler.onPermissionDenied(func, denyPermissions);
            }
        });
    }

    public static boolean hasPermission(Context context, String permission) {
        // This checks the runtime grant, not only the manifest entry; Context.checkSelfPermission
        // exists from API 23.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
