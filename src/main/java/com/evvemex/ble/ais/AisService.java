package com.evvemex.ble.ais;

import com.evvemex.ble.BleService;
import com.evvemex.ble.CharacteristicItem;

/**
 * Service whose characteristics are all AisCharacteristic.
 */
public class AisService extends BleService<AisCharacteristic> {
    public AisService(String name, String uuid) {
        super(name, uuid);
    }

    public AisService(String name, String uuid, CharacteristicItem... items) {
        super(name, uuid);

        // Each constructed characteristic is discarded here, so attaching it to this service has
        // to happen inside its constructor.
        for (int i = 0; i < items.length; ++i) {
            new AisCharacteristic(this, items[i].getEnableNotify(), items[i].getKey(), items[i].getUuid());
        }
    }

    public AisService(String name, String uuid, ProtocolItem... items) {
        super(name, uuid);
        // The key is the ProtocolType name, which lets getProtocol dispatch to the
        // matching protocol class.
        for (int i = 0; i < items.length; ++i) {
            new AisCharacteristic(this, items[i].getEnableNotify(), items[i].getProtocolType());
        }
    }
}
