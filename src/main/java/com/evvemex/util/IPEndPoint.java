/*
 * Holds an IP address and a port, parses both from "host:port" text, and compares, hashes and
 * prints them by both values. The constructor stores any port unchecked, while setPort keeps only
 * 1 to 65535.
 */
package com.evvemex.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP端点,包含IP地址与目标端口
 */
public class IPEndPoint {
    private InetAddress _ip;
    private int _port;

    public IPEndPoint(InetAddress ip,int port)
    {
        _ip = ip;
        _port = port;
    }

    /**
     * 获取IP
     */
    public InetAddress getIp() {
        return _ip;
    }

    public void setIp(InetAddress value) {
        _ip = value;
    }

    /**
     * 获取端口
     */
    public int getPort()
    {
        return _port;
    }

    /**
     * Values outside 1 to 65535 leave the old port unchanged and raise no error.
     */
    public void setPort(int value)
    {
        if (value >0 && value <65536)
        {
            _port = value;
        }
    }

    public static IPEndPoint parse(String ip) {
        Pattern pattern = Pattern.compile("^(.*?):(\\d+)$",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ip);
        if (!matcher.find()) {
            return null;
        }
        try {
            String ipstr = matcher.group(1);
            int port = Integer.parseInt(matcher.group(2));
            // getByName may resolve a host name, and an unknown host yields null.
            return new IPEndPoint(InetAddress.getByName(ipstr), port);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        IPEndPoint v = obj instanceof IPEndPoint ? (IPEndPoint)obj : null;
        // A null argument or another type reaches Object.equals, which returns false.
        if(v == null) {
            return super.equals(obj);
        }
        // Compares address and port, the same fields that hashCode uses.
        return v._ip.equals(this._ip) && v._port == this._port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_ip, _port);
    }

    @Override
    public String toString() {
        return String.format("%s:%d",this._ip.getHostAddress(),this._port);
    }
}
