/*
 * Callback that launches an Intent and awaits its result under a request code.
 */
package com.evvemex.util;

import android.content.Intent;

public interface StartActivityForResultDelegate {
    void apply(Intent intent, int requestCode);
}
