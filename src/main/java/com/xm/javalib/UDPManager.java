package com.xm.javalib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.json.JSONObject;

public class UDPManager {
    /**
     * Created lazily by getInstance() and shared by every caller, so start/stop state is global to
     * the process.
     */
    public static UDPManager instance;
    /**
     * Read again on every probe, so a change takes effect on the next send.
     */
    public static String sendAddress = "255.255.255.255";//探测包目标地址 (runs set 127.0.0.1)
    private DatagramSocket bSocket = null;//广播socket
    private MulticastSocket mSocket = null;//多播socket
    /**
     * Volatile because the probe thread and the receiver threads read it outside the monitor that
     * start() and stop() hold.
     */
    private volatile Boolean isRunning = false;
    /**
     * Bound to the main looper, so posted callbacks reach the caller on the UI thread whatever
     * thread received the datagram.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static UDPManager getInstance() {
        if (instance == null) {
            instance = new UDPManager();
        }
        return instance;
    }


    /**
     * Sleeps before each send, so the first probe leaves about one second after the call and the
     * loop ends within about a second of stop(). Any exception, such as an unresolvable
     * sendAddress, ends the thread for good.
     */
    public void startSend() {
        Thread thread = new Thread(() -> {
            try {
                while (isRunning) {
                    Thread.sleep(1000);
                    // A fresh socket per probe, closed by try-with-resources after the single
                    // send.
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.setBroadcast(true);
                        String req = "devicelinkfind";
                        byte[] buf = req.getBytes();
                        DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(sendAddress), 48899);
                        socket.send(packet);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * A second call while running reports IS_RUNNING and starts no threads, and the new callback
     * is never used.
     */
    public synchronized void start(Context ctx, Callback callback) {
        if (isRunning) {
            callback.onFailed(FailedState.IS_RUNNING);
            return;
        }
        isRunning = true;
        //广播
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the setup try so the receive block below can use the packet
                // built there.
                DatagramPacket packet;
                try {
                    // The socket is created only when stop() has left the field null, so every new
                    // session gets a fresh unbound socket. A stop() that ran before this point had no
                    // socket to close, so none is made.
                    synchronized (UDPManager.this) {
                        if (!isRunning) {
                            return;
                        }
                        if (bSocket == null) {
                            bSocket = new DatagramSocket(null);
                        }
                    }
                    // Broadcast and reuse-address are set before bind, which is why the socket was
                    // created unbound; this lets it share port 49999 with the multicast socket.
                    bSocket.setBroadcast(true);
                    bSocket.setReuseAddress(true);
                    bSocket.bind(new InetSocketAddress(49999));
                    // Ends the thread quietly when stop() closed the socket after the bind.
                    if (bSocket.isClosed()) {
                        return;
                    }
                    byte[] buf = new byte[1024];
                    packet = new DatagramPacket(buf, buf.length);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
                try {
                    try {
                        // Blocks until a datagram arrives or stop() closes the socket, which
                        // throws and is logged. A payload that is not JSON, or lacks mid, mac or
                        // ip, throws before any callback. Data beyond 1024 bytes is cut off.
                        bSocket.receive(packet);
                        String result = new String(packet.getData(), packet.getOffset(), packet.getLength());
                        JSONObject res = new JSONObject(result);
                        String mid = res.getString("mid");
                        String mac = res.getString("mac");
                        String ip = res.getString("ip");
                        // Posted rather than called directly, so the callback runs on the main
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(mid, mac, ip);
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
        //多播
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MulticastSocket socket;
                    // Creation, bind and group join stay under the monitor, so stop() cannot close
                    // the socket partway through setup.
                    synchronized (UDPManager.this) {
                        if (!isRunning) {
                            return;
                        }
                        if (mSocket == null) {
                            mSocket = new MulticastSocket(null);
                            mSocket.setBroadcast(true);
                            mSocket.setReuseAddress(true);
                            // The argument means "disable", so false leaves loopback on and
                            // datagrams sent from this host can be received.
                            mSocket.setLoopbackMode(false);
                            mSocket.bind(new InetSocketAddress(49999));
                            InetAddress group = InetAddress.getByName("239.0.0.1");
                            // A null result makes InetAddress.getByName resolve the loopback
                            // address, so the join then uses that interface.
                            String ip = getLocalIpAddress(ctx);
                            mSocket.joinGroup(new InetSocketAddress(group, 49999), NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
                        }
                        socket = mSocket;
                    }

                    // The closed check only takes effect after a receive returns or throws. A
                    // parse error on one datagram is logged, and the loop goes on to the next one.
                    // The loop keeps to this session's socket, also once a new start() made another.
                    while (true) {
                        if (socket.isClosed()) {
                            break;
                        }
                        // A new 1024-byte buffer for each datagram, so a posted callback never
                        // sees data from a later receive.
                        byte[] buf = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(packet);
                            String result = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            Log.d("RECV", "run: " + result);
                            JSONObject res = new JSONObject(result);
                            String mid = res.getString("mid");
                            String mac = res.getString("mac");
                            String ip = res.getString("ip");
                            handler.post(() -> callback.onSuccess(mid, mac, ip));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns a fixed address while the hotspot reports enabled. Otherwise it returns the Wi-Fi
     * address, or null when there is no connection info or the address is 0.
     */
    private String getLocalIpAddress(Context context) {
        if (isWifiApEnabled(context) == true) {
            return "192.168.0.104";
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                int i = wifiInfo.getIpAddress();
                return intToIp(i);
            } else {
                return null;
            }
        }
    }

    public static String intToIp(int i) {
        StringBuilder ip = new StringBuilder();
        boolean first = false;
        for (int j = 0; j < 4; j++) {
            // Puts a dot before every octet except the first.
            if (first)
                ip.append('.');
            else
                first = true;
            ip.append((i >> j * 8) & 0xffL);
        }
        return ip.toString();
    }

    /**
     * Calls the hidden isWifiApEnabled method by reflection. A missing method or a failed invoke
     * is logged and yields false.
     */
    private Boolean isWifiApEnabled(Context context) {
        Boolean isWifiApEnabled = false;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            isWifiApEnabled = (Boolean) method.invoke(manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWifiApEnabled;
    }

    /**
     * Does nothing unless running. A failure to leave the group is logged, but the socket is still
     * closed. Nulling both fields makes the next start() build fresh sockets.
     */
    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;
            if (mSocket != null) {
                try {
                    InetAddress group = InetAddress.getByName("239.0.0.1");
                    mSocket.leaveGroup(group);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                mSocket.close();
                mSocket = null;
            }
            if (bSocket != null) {
                bSocket.close();
                bSocket = null;
            }
        }
    }

    /**
     * onSuccess fires once per parsed datagram on the main thread; in this class onFailed only
     * ever carries IS_RUNNING.
     */
    interface Callback {
        void onSuccess(String mid, String mac, String ip);

        void onFailed(FailedState failedState);
    }
}
