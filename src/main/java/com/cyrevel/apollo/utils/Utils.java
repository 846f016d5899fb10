/*
 * Static helpers: reading a file as text, closing without throwing, logging bytes in hex, picking
 * a free TCP port, finding and checking IPv4 addresses, and reading the serial number. Failures
 * are logged and turned into a fallback value ("", 0 or Build.SERIAL) instead of thrown, except in
 * GetIpAddress, which lets SocketException through. readFromFile and getServerSocketPort both
 * close their resource with closeSilently.
 */
package com.cyrevel.apollo.utils;

import android.os.Build;

import com.cyrevel.apollo.servicesdiscover.com.ComData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * @return the file's text, or "" when it can't be read
     */
    public static String readFromFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are gathered before decoding as UTF-8, so a character split across two
            // 1024-byte reads still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.w(TAG, "read file " + path, e);
            // A missing file also gives "", since FileNotFoundException is an IOException, so
            // callers can't tell it from an empty file.
            return "";
        } finally {
            // Runs on both paths; in is still null if the FileInputStream constructor threw.
            closeSilently(in);
        }
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.w(TAG, "close", e);
        }
    }

    /**
     * Logs the bytes in hex; a null array is logged as null.
     */
    public static void printHexByteArray(String tag, byte[] data) {
        if (data == null) {
            LogUtils.d(tag, "null");
            return;
        }
        // Three characters per byte: two hex digits and a space.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // b & 0xFF turns the signed byte into 0 to 255, so {10, -1} logs "0A FF" after trim.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        LogUtils.d(tag, sb.toString().trim());
    }

    /**
     * @return a TCP port that is free now
     */
    public static int getServerSocketPort() {
        ServerSocket socket = null;
        try {
            // Port 0 asks the system for any free port; the socket closes right after, so another
            // process can take the port before the caller binds it.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            LogUtils.w(TAG, "find a free port", e);
            // 0 on failure, which is the same value that, passed to ServerSocket, asks for any
            // port.
            return 0;
        } finally {
            closeSilently(socket);
        }
    }

    /**
     * @return this device's first non-loopback IPv4 address, or ComData.INVALID_IP
     */
    public static String GetIpAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // The first match in enumeration order wins, and IPv6 addresses are skipped.
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return ComData.INVALID_IP;
    }

    public static boolean isIPAddress(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * @return the device's serial number, or Build.SERIAL where the app may not read it
     */
    public static String getSerialNumber() {
        try {
            // Build.getSerial throws SecurityException when the app lacks permission to read the
            // serial; the Build.SERIAL field is then used.
            return Build.getSerial();
        } catch (SecurityException e) {
            LogUtils.w(TAG, "read serial number", e);
            return Build.SERIAL;
        }
    }
}
