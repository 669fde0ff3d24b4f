/*
 * Encodes a timing configuration as a flag byte followed by twelve config bytes, with 100 as the
 * default value for every slot. The constructors normalise the caller's array into exactly twelve
 * bytes, so format always writes 13 bytes. parse writes into the existing array in place.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

/**
 * 时间配置
 */
public class Second_9C_Protocol extends SecondProtocol {

    @JsonSerializable
    private boolean isGlobal;

    @JsonSerializable
    private byte[] config;

    public Second_9C_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_9C);
        // Starts with twelve slots of 100. parse relies on this array already existing, because it
        // copies into it and never replaces it.
        this.config = new byte[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    }

    public Second_9C_Protocol(BleCharacteristic characteristic, boolean isGlobal, byte[] config) {
        super(characteristic, ProtocolType.Second_9C);
        this.isGlobal = isGlobal;
        byte[] _config = new byte[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        // In global mode only the first input byte counts: {5,9} fills all twelve slots with 5. An
        // empty or null array keeps the defaults.
        if (isGlobal) {
            if (config != null && config.length > 0) {
                Arrays.fill(_config, config[0]);
            }
        } else {
            // In per-slot mode the first up-to-12 input bytes replace the defaults in order. {1,2}
            // gives 1,2 followed by ten slots of 100, and extra bytes beyond 12 are dropped.
            int len = Math.min(config.length, 12);
            for (int idx = 0; idx < len; idx++) {
                _config[idx] = config[idx];
            }
        }
        this.config = _config;
    }

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        // The leading byte is 1 for global and 0 otherwise, and parse treats only the value 1 as
        // global.
        byteBuilder.append(isGlobal ? (byte) 1 : (byte) 0);
        byteBuilder.append(config);
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;

        if (bytes.length > 0) {
            isGlobal = bytes[idx] == 1;
            idx = 1;
            if (bytes.length > 1) {
                // The copy is capped at the array's twelve slots. A 4-byte input updates slots 0
                // to 2, leaves the rest unchanged and returns 4.
                int len = Math.min(bytes.length - 1, this.config.length);
                for (int _idx = 0; _idx < len; _idx++) {
                    this.config[_idx] = bytes[idx++];
                }
            }
        }

        return idx;
    }
}
