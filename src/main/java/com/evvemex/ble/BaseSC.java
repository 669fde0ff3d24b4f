/*
 * Holds the UUID and lookup key shared by services and characteristics; when StringHelper.isEmpty
 * reports the key empty, the UUID string itself becomes the key.
 */
package com.evvemex.ble;

import com.evvemex.util.StringHelper;

import java.util.UUID;

public class BaseSC {
    UUID _uuid;

    public UUID getUUID() {
        return this._uuid;
    }

    String _key;

    public String getKey() {
        return this._key;
    }

    public BaseSC(String key, String uuid) {
        if (StringHelper.isEmpty(key)) {
            this._key = uuid;
        } else {
            this._key = key;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed UUID string.
        this._uuid = UUID.fromString(uuid);
    }
}
