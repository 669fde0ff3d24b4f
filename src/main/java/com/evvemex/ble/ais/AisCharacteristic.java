/*
 * Maps a characteristic key to one protocol object: getProtocol tries the key as a ProtocolType
 * name, dispatches to the matching First_ or Second_ protocol class, and otherwise falls back to
 * four standard keys. The object is made on the first call, stored in the inherited _protocol
 * field and reused afterwards, so BleWrapper's parse calls and every other caller of getProtocol
 * for this characteristic share one instance.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BaseProtocol;
import com.evvemex.ble.BatteryLevel_Protocol;
import com.evvemex.ble.BleCharacteristic;
import com.evvemex.ble.DeviceName_Protocol;
import com.evvemex.ble.FirmwareVersion_Protocol;
import com.evvemex.ble.ManufacturerName_Protocol;

/**
 * Characteristic whose protocol object is chosen from its key, so one class can serve every AIS
 * command.
 */
public class AisCharacteristic extends BleCharacteristic {
    /**
     * Everything is passed straight to BleCharacteristic; BleWrapper.registerServices uses this
     * form with a key from its keyOf lookup.
     */
    public AisCharacteristic(AisService service,  boolean enableNotify, String key, String uuid) {
        super(service, enableNotify, key, uuid);
    }

    /**
     * The key comes from protocolType.toString(). getProtocol maps it back with
     * ProtocolType.valueOf, so the lookup only succeeds if the key equals the constant's name.
     */
    public AisCharacteristic(AisService service, boolean enableNotify, ProtocolType protocolType) {
        // The UUID and the key both come from the same constant, so they cannot disagree.
        this(service, enableNotify, protocolType.toString(), protocolType.getUUIDStr());
    }

    /**
     * Builds the protocol lazily on first call and caches it in _protocol; later calls return the
     * same instance. If no branch assigns a protocol, null is returned and the lookup runs again
     * on the next call.
     */
    @Override
    public BaseProtocol getProtocol() {
        // Only a null _protocol triggers the lookup; once assigned, a protocol is never replaced
        // here.
        if (_protocol == null) {
            // Fallback when the key is not a ProtocolType name: System has no case of its own, so
            // it reaches the default branch below.
            ProtocolType pt = ProtocolType.System;
            // Example: key First_d3 resolves to First_d3 and builds First_D3_Protocol; key
            // BatteryLevel throws here, keeps System and reaches the standard check; key Foo ends
            // with null.
            try {
                // valueOf needs an exact, case-sensitive match of the constant name, and getKey
                // must not be null, because a NullPointerException from valueOf is not caught
                // here.
                pt = ProtocolType.valueOf(getKey());
            } catch (IllegalArgumentException e) {
                // unknown key: handled as a standard characteristic below
            }
            // Each ProtocolType constant maps to exactly one protocol class constructed with this
            // characteristic. A new constant needs its own case here. Without one it drops to the
            // default branch and gets no protocol unless its key is one of the four standard
            // names.
            switch (pt) {
                // Second-family commands. Case order has no effect on dispatch, so Second_A2
                // sitting among the 9x cases changes nothing.
                case Second_81:
                    // Each protocol is built with this characteristic instance, so a protocol
                    // object is never shared between characteristics.
                    _protocol = new Second_81_Protocol(this);
                    break;
                case Second_82:
                    _protocol = new Second_82_Protocol(this);
                    break;
                case Second_83:
                    _protocol = new Second_83_Protocol(this);
                    break;
                case Second_84:
                    _protocol = new Second_84_Protocol(this);
                    break;
                case Second_85:
                    _protocol = new Second_85_Protocol(this);
                    break;
                case Second_86:
                    _protocol = new Second_86_Protocol(this);
                    break;
                case Second_87:
                    _protocol = new Second_87_Protocol(this);
                    break;
                case Second_88:
                    _protocol = new Second_88_Protocol(this);
                    break;
                case Second_89:
                    _protocol = new Second_89_Protocol(this);
                    break;
                case Second_8a:
                    // The constants from Second_8a to Second_8f use lower-case hex while their
                    // classes use upper case, so a key must follow the constant's spelling.
                    _protocol = new Second_8A_Protocol(this);
                    break;
                case Second_8b:
                    _protocol = new Second_8B_Protocol(this);
                    break;
                case Second_8c:
                    _protocol = new Second_8C_Protocol(this);
                    break;
                case Second_8d:
                    _protocol = new Second_8D_Protocol(this);
                    break;
                case Second_8e:
                    _protocol = new Second_8E_Protocol(this);
                    break;
                case Second_8f:
                    _protocol = new Second_8F_Protocol(this);
                    break;
                case Second_90:
                    _protocol = new Second_90_Protocol(this);
                    break;

                case Second_91:
                    _protocol = new Second_91_Protocol(this);
                    break;
                case Second_92:
                    _protocol = new Second_92_Protocol(this);
                    break;
                case Second_93:
                    _protocol = new Second_93_Protocol(this);
                    break;
                case Second_94:
                    _protocol = new Second_94_Protocol(this);
                    break;
                case Second_95:
                    _protocol = new Second_95_Protocol(this);
                    break;
                case Second_96:
                    _protocol = new Second_96_Protocol(this);
                    break;
                case Second_97:
                    _protocol = new Second_97_Protocol(this);
                    break;
                case Second_98:
                    _protocol = new Second_98_Protocol(this);
                    break;

                case Second_99:
                    _protocol = new Second_99_Protocol(this);
                    break;
                case Second_9A:
                    // From Second_9A on, the Second constants use upper-case hex, so the letter
                    // case of key strings changes within this family.
                    _protocol = new Second_9A_Protocol(this);
                    break;
                case Second_9B:
                    _protocol = new Second_9B_Protocol(this);
                    break;
                case Second_9C:
                    _protocol = new Second_9C_Protocol(this);
                    break;
                case Second_9D:
                    _protocol = new Second_9D_Protocol(this);
                    break;
                case Second_A2:
                    _protocol = new Second_A2_Protocol(this);
                    break;
                case Second_9E:
                    _protocol = new Second_9E_Protocol(this);
                    break;
                case Second_9F:
                    _protocol = new Second_9F_Protocol(this);
                    break;
                case Second_A0:
                    _protocol = new Second_A0_Protocol(this);
                    break;
                case Second_A1:
                    _protocol = new Second_A1_Protocol(this);
                    break;
                case Second_A3:
                    _protocol = new Second_A3_Protocol(this);
                    break;
                case Second_A4:
                    _protocol = new Second_A4_Protocol(this);
                    break;
                case Second_A5:
                    _protocol = new Second_A5_Protocol(this);
                    break;
                // First-family commands. The constant names use lower-case hex while the class
                // names use upper case, for example First_c1 and First_C1_Protocol.
                case First_c1:
                    _protocol = new First_C1_Protocol(this);
                    break;
                case First_c2:
                    _protocol = new First_C2_Protocol(this);
                    break;
                case First_c3:
                    _protocol = new First_C3_Protocol(this);
                    break;
                case First_c4:
                    _protocol = new First_C4_Protocol(this);
                    break;
                case First_d1:
                    _protocol = new First_D1_Protocol(this);
                    break;
                case First_d2:
                    _protocol = new First_D2_Protocol(this);
                    break;
                case First_d3:
                    _protocol = new First_D3_Protocol(this);
                    break;
                case First_d4:
                    _protocol = new First_D4_Protocol(this);
                    break;

                case First_d5:
                    _protocol = new First_D5_Protocol(this);
                    break;
                case First_d6:
                    _protocol = new First_D6_Protocol(this);
                    break;
                case First_d7:
                    _protocol = new First_D7_Protocol(this);
                    break;
                case First_d8:
                    _protocol = new First_D8_Protocol(this);
                    break;
                case First_d9:
                    _protocol = new First_D9_Protocol(this);
                    break;
                case First_e1:
                    _protocol = new First_E1_Protocol(this);
                    break;
                case First_e2:
                    _protocol = new First_E2_Protocol(this);
                    break;
                case First_e3:
                    _protocol = new First_E3_Protocol(this);
                    break;

                case First_e4:
                    _protocol = new First_E4_Protocol(this);
                    break;
                case First_e5:
                    _protocol = new First_E5_Protocol(this);
                    break;
                case First_e6:
                    _protocol = new First_E6_Protocol(this);
                    break;
                case First_e7:
                    _protocol = new First_E7_Protocol(this);
                    break;
                case First_e8:
                    _protocol = new First_E8_Protocol(this);
                    break;
                case First_e9:
                    _protocol = new First_E9_Protocol(this);
                    break;
                case First_ea:
                    _protocol = new First_EA_Protocol(this);
                    break;
                case First_eb:
                    _protocol = new First_EB_Protocol(this);
                    break;

                case First_f1:
                    _protocol = new First_F1_Protocol(this);
                    break;
                case First_f2:
                    _protocol = new First_F2_Protocol(this);
                    break;
                // Reached by System, by unknown keys, and by any ProtocolType without a case
                // above. Only these four exact, case-sensitive key strings get a protocol; any
                // other key leaves _protocol null.
                default:
                    // The key, not pt, decides this branch, since pt may only be the System
                    // fallback.
                    String key = getKey();
                    // These strings must stay the same as the keys in BleWrapper._STANDARDS, which
                    // keyOf gives to the standard UUIDs; a mismatch would leave those
                    // characteristics without a protocol.
                    if (key.equals("BatteryLevel")) {
                        _protocol = new BatteryLevel_Protocol(this);
                    } else if (key.equals("DeviceName")) {
                        _protocol = new DeviceName_Protocol(this);
                    } else if (key.equals("ManufacturerName")) {
                        _protocol = new ManufacturerName_Protocol(this);
                    } else if (key.equals("FirmwareVersion")) {
                        _protocol = new FirmwareVersion_Protocol(this);
                    }
                    break;
            }
        }
        // May be null; BleWrapper then sends that characteristic's notifications as raw bytes and
        // skips protocol parsing and protocol write reports.
        return _protocol;
    }
}
