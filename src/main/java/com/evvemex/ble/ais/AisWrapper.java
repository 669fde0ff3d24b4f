package com.evvemex.ble.ais;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.evvemex.ble.BaseProtocol;
import com.evvemex.ble.BleDevice;
import com.evvemex.ble.BleWrapper;
import com.evvemex.ble.RunInfo;
import com.evvemex.ble.WrapperCallback;
import com.evvemex.util.StringHelper;
import com.evvemex.util.UtilHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BleWrapper for the AIS device families: scanned devices of a family become AisDevice, and the
 * connected device's firmware can be updated (OAD) through the Second_83 characteristic.
 */
public class AisWrapper extends BleWrapper {
    //客户端标识:本机安装标识的前6个字节, Second_81_Protocol 将其附于密码之后
    public static final byte[] _clientId = new byte[6];
    //OAD 每块字节数
    public static final int _OAD_BLOCK_SIZE = 16;
    //OAD 每块写入超时(毫秒)
    public static final int _OAD_TIMEOUT = 3000;

    private final AtomicBoolean _oadRunning = new AtomicBoolean(false);

    public AisWrapper(Context context, WrapperCallback callback) {
        super(context, callback);
        byte[] installId = StringHelper.toByteArray(UtilHelper.getAppUUID(context).replace("-", ""));
        synchronized (_clientId) {
            System.arraycopy(installId, 0, _clientId, 0, _clientId.length);
        }
    }

    @Override
    protected BleDevice createDevice(ScanResult result, String name, RunInfo runInfo) {
        AisType type = getAisType(result.getScanRecord());
        if (type == null) {
            return super.createDevice(result, name, runInfo);
        }
        return new AisDevice(type, name, result.getDevice().getAddress(), result.getRssi(), runInfo, result.getScanRecord().getBytes());
    }

    /**
     * 设备族: an advertised service UUID that is a ProtocolType's gives the family its name starts
     * with (First_c1 gives First, Second_81 gives Second); null when none is advertised.
     */
    static AisType getAisType(ScanRecord record) {
        if (record == null || record.getServiceUuids() == null) {
            return null;
        }
        for (ParcelUuid uuid : record.getServiceUuids()) {
            ProtocolType type = protocolTypeOf(uuid.getUuid());
            if (type != null) {
                return AisType.valueOf(type.name().substring(0, type.name().indexOf('_')));
            }
        }
        return null;
    }

    /**
     * Updates the connected device's firmware from the file, on a thread of its own, reporting to
     * the callback.
     *
     * @return false when an update is already running
     */
    public boolean startOAD(final String binFilePath, final OADClientCallback callback) {
        if (!_oadRunning.compareAndSet(false, true)) {
            return false;
        }
        Thread thread = new Thread(() -> {
            try {
                runOAD(binFilePath, callback);
            } finally {
                _oadRunning.set(false);
            }
        }, "OAD");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void runOAD(String binFilePath, OADClientCallback callback) {
        byte[] image;
        try (InputStream in = new FileInputStream(binFilePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            image = out.toByteArray();
        } catch (IOException ex) {
            image = new byte[0];
        }
        if (image.length == 0) {
            callback.oadBinFileError(this);
            return;
        }
        int blocks = (image.length + _OAD_BLOCK_SIZE - 1) / _OAD_BLOCK_SIZE;
        try {
            JSONObject info = new JSONObject();
            info.put("path", binFilePath);
            info.put("size", image.length);
            info.put("blockSize", _OAD_BLOCK_SIZE);
            info.put("blocks", blocks);
            callback.oadBinFileInfo(info);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        BaseProtocol upgrade = getProtocol(ProtocolType.Second_83.toString());
        if (upgrade == null) {
            callback.oadError(this, "没有升级特征值");
            return;
        }
        //独立的块协议,与通知解析互不干扰
        Second_83_Protocol block = new Second_83_Protocol(null);
        block.setOwner(upgrade.getOwner());
        callback.oadStatusUpdate(this, "programming");
        try {
            for (int i = 0; i < blocks; i++) {
                int from = i * _OAD_BLOCK_SIZE;
                block.setBlock(i, Arrays.copyOfRange(image, from, Math.min(image.length, from + _OAD_BLOCK_SIZE)));
                block.sendNow(this, block.format(), _OAD_TIMEOUT);
                callback.oadProgressUpdate(this, (i + 1) * 100f / blocks, i + 1, blocks);
            }
        } catch (Exception ex) {
            callback.oadError(this, ex.getMessage());
            return;
        }
        callback.oadStatusUpdate(this, "completed");
        callback.oadSuccess(this);
    }
}
