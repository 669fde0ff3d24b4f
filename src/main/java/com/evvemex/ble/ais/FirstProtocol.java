/*
 * Encodes and decodes First-family frames around two content hooks. format writes the header, then
 * the content length as a single byte, then the formatContent bytes. parse restores the header,
 * skips the length byte and passes all later bytes to parseContent. Subclasses override only the
 * hooks; by default no content is sent and all content counts as consumed.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

/**
 * Frames a First-family command as header byte, length byte, then content. Subclasses supply the
 * content through formatContent and parseContent.
 */
public class FirstProtocol extends AisProtocol {
    @JsonSerializable
    private byte header;

    public FirstProtocol(BleCharacteristic characteristic, ProtocolType protocolType, byte header) {
        super(characteristic, protocolType);
        this.header = header;
    }

    protected byte[] formatContent() {
        return new byte[0];
    }

    @Override
    public byte[] format() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(header);

        byte[] content = formatContent();
        buffer.append((byte) content.length);

        buffer.append(content);
        return buffer.toBytes();
    }

    protected int parseContent(byte[] data) {
        return data.length;
    }

    @Override
    public int parse(byte[] data) {
        int pos = 0;
        if (data.length > pos) {
            this.header = data[pos++];
        }

        if (data.length > pos) {
            pos++;  // skip the length byte

            if (data.length > pos) {
                byte[] content = Arrays.copyOfRange(data, pos, data.length);
                // The result is 2 plus what parseContent consumed; frames of two or fewer bytes
                // never reach parseContent.
                pos += parseContent(content);
            }
        }

        return pos;
    }
}
