/*
 * Holds two network probes. isReachableByTcp tests whether a host answers a raw HTTP request on a
 * port. getMySubnet finds the first local address whose text starts with "192.", "172." or "10."
 * and returns that address without its last octet, which is the form a caller can append a final
 * octet to.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
    public static final String TAG = LogUtils.makeLogTag(NetworkUtils.class);

    /**
     * Sends a raw HTTP GET and returns true once read returns, whether with a byte or at end of
     * stream. A host that accepts and then closes immediately therefore also counts as reachable.
     * Any IOException gives false, including the 300 ms connect timeout; the socket is closed
     * either way.
     */
    public static boolean isReachableByTcp(String host, int port) {
        try (Socket client = new Socket()) {
            client.connect(new InetSocketAddress(host, port), 300);
            // The 500 ms read timeout limits how long the read below can block waiting for a
            // reply.
            client.setSoTimeout(500);

            String getReq = "GET http://" + host + ":" + port + "/v2/feedbacks HTTP/1.1\r\n"
                    + "Host: localhost:2006\r\n"
                    + "Connection: keep-alive\r\n"
                    + "User-Agent: Mozilla/5.0\r\n"
                    + "\r\n";

            OutputStream os = client.getOutputStream();
            InputStream inputStream = client.getInputStream();
            os.write(getReq.getBytes("UTF-8"));
            os.flush();

            // The byte read is not used. The call only waits until the host sends something or
            // closes.
            inputStream.read();

            os.close();
            inputStream.close();
            client.close();
            Log.d(TAG, "isReachableByTcp: found " + host);
            return true;
        } catch (IOException e) {
            // Not Reachable
            Log.v(TAG, "isReachableByTcp: " + e.getMessage());
            return false;
        }
    }

    public static String getMySubnet() {
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                Enumeration<InetAddress> addresses = current.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress currentAddress = addresses.nextElement();
                    Log.e(TAG, "ip: " + currentAddress.getHostAddress());
                    if (currentAddress.getHostAddress().startsWith("192.")
                            || currentAddress.getHostAddress().startsWith("172.")
                            || currentAddress.getHostAddress().startsWith("10.")) {
                        String[] split = currentAddress.getHostAddress().split("\\.");
                        String subnet = "";
                        for (int i = 0; i < split.length - 1; i++) {
                            subnet = subnet + split[i] + ".";
                        }
                        Log.e(TAG, "getMySubnet: " + subnet);
                        return subnet;
                    }
                }

            }
        } catch (SocketException e1) {
            Log.e(TAG, "checkHosts: ", e1);
        }

        return null;
    }
}
