/*
 * Reports this machine's host name and IP address, returning a fixed Spanish placeholder instead
 * of throwing when the local host cannot be resolved.
 */
package com.belvavex.utils;

import java.net.InetAddress;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static String workstation() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "desconocido";
        }
    }

    public static String localIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "desconocida";
        }
    }
}
