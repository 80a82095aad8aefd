/*
 * Fills both fields at construction and again on each checkIPAddress call. Each fill asks
 * ConnectivityManager about the active network's transports and walks the network interfaces to
 * find an IPv4 address. checkIPAddress refreshes synchronously on the caller's thread before it
 * calls the handler, so the handler sees the new values. A null address passed to put removes the
 * ip_address key from the JSON.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network block of a report: the active connection's type and the device's own IPv4
 * address, both found again on each check.
 */
class NetworkInfo {
    private String connectionType;
    private String ipAddress;

    NetworkInfo(Context context) {
        read(context);
    }

    void checkIPAddress(Context context, NXReport.ICheckIPAddressHandler handler) {
        read(context);
        handler.onResult();
    }

    private void read(Context context) {
        connectionType = findConnectionType(context);
        ipAddress = findIPAddress();
    }

    /** wifi, cellular, ethernet or other for the active network, none without one. */
    private static String findConnectionType(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // When there is no active network, getActiveNetwork gives null and getNetworkCapabilities
        // then returns null, which maps to none.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /** The first IPv4 address of an interface that is up and not the loopback, or null. */
    private static String findIPAddress() {
        try {
            // Interfaces and their addresses are taken in the order the system lists them; on a
            // device with several, the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, so a device with only IPv6 addresses reports
                    // null.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // On this failure the method returns null, the same as when no address matches.
            PatchLogger.error("Fail to read network interfaces : " + e.getMessage());
        }
        return null;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("connection_type", connectionType);
            json.put("ip_address", ipAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
