/*
 * Finds this device's local IP addresses by walking the interfaces that NetworkInterface reports
 * and skipping loopback addresses. getLocalIP picks one IPv4 address. It prefers an address on the
 * interface that carries the WiFi connection unless the active network is mobile, in which case it
 * prefers an address on any other interface. getWifiInterface finds that WiFi interface through
 * WifiManager and getInetAddrFromIntIP. getLocalIPForHost looks for an IPv4 address on an
 * interface with a given name and falls back to getLocalIP. getLocalIPs and getLocalIPArray return
 * every distinct non-loopback address, as a list or as one string. The Android system services are
 * reached through the application context held by ApplicationHandler.
 */
package com.mellera.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mellera.softphone.core.ApplicationHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Helper functions common on all android platforms.
 *
 */
public class NetUtils {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Miroid.NetUtils";

    /**
    * Returns an InetAddress instance with the provided address integer.
    *
    * @param ip The IP address, least significant byte first, as WifiInfo.getIpAddress gives it.
    * @return Null if UnknownHostException, else an InetAddress.
    */
    public static InetAddress getInetAddrFromIntIP(int ip) {
        // Returned as null if getByAddress throws UnknownHostException; the exception is swallowed
        // without logging.
        InetAddress inetAddress = null;
        // The lowest byte is the first octet. Example: 0x0B00000A gives 0A 00 00 0B, which is
        // 10.0.0.11.
        byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
        try {
            inetAddress = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
        }
        return inetAddress;
    }

    /**
     * Returns local IP address.
     *
     * @return The IP address or null if error occurred.
     */
    public static String getLocalIP() {
        //Log all IPs into log before choosing one
        NetUtils.logAllLocalIPs();

        // Stays null when no non-loopback IPv4 address is found or when listing the interfaces
        // throws SocketException.
        String resultLocalIP = null;

        // Determine whether the active interface is a mobile one, which decides the preferred address
        ConnectivityManager connectivityManager = (ConnectivityManager)ApplicationHandler.getApplicationHandler().getAndroidApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which leaves
        // activeMobile false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean activeMobile = false;
        if (networkInfo!=null) {
            // The type name is upper-cased, so any casing of "mobile" matches; the network must
            // also be both connected and available.
            if (networkInfo.getTypeName().toUpperCase().contains("MOBILE") && networkInfo.isConnected() && networkInfo.isAvailable()) {
                activeMobile = true;
            }
        }

        try {
            // Because this sentinel is upper case, it can never be contained in the lower-cased
            // display names below. With no WiFi interface, every address therefore goes to
            // otherResult.
            String wifiInterface = "NO_WIFI_INTERFACE";
            NetworkInterface wifiNetInterface = getWifiInterface();
            if (wifiNetInterface!=null) {
                // Lower-cased to match the lower-cased names it is compared with. The comparison
                // is a substring test, so "wlan0" also matches a name such as "wlan0:1".
                wifiInterface = wifiNetInterface.getDisplayName().toLowerCase();
            }

            String wifiResult = null;
            String otherResult = null;

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                String interfaceName = intf.getDisplayName().toLowerCase();

                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Only 4-byte (IPv4) addresses count; 16-byte IPv6 addresses are skipped.
                        if (inetAddress.getAddress().length==4) {
                            // Only IPv4 addresses are considered
                            if (interfaceName.contains(wifiInterface)) {
                                // WiFi interface
                                if (wifiResult==null) {
                                    // Only the first IPv4 address found in each category is kept.
                                    wifiResult = inetAddress.getHostAddress();
                                }
                            }
                            else {
                                // Other interface
                                if (otherResult==null) {
                                    otherResult = inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                    // This break only leaves the address loop, so the same test is repeated below
                    // to stop scanning the remaining interfaces.
                    if (wifiResult!=null && otherResult!=null) {
                        break;
                    }
                }
                if (wifiResult!=null && otherResult!=null) {
                    break;
                }
            }

            if (activeMobile) {
                if (otherResult!=null) {
                    resultLocalIP = otherResult;
                }
                else {
                    resultLocalIP = wifiResult;
                }
            }
            else {
                if (wifiResult!=null) {
                    resultLocalIP = wifiResult;
                }
                else {
                    resultLocalIP = otherResult;
                }
            }
        } catch (SocketException ex) {
            // The exception is logged and null is returned, even if some addresses were already
            // seen.
            Log.e(TAG, ex.toString());
        }
        return resultLocalIP;
    }

    public static String getLocalIPArray() {
        ArrayList<String> resultList = new ArrayList<String>();
        String result = "";

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The duplicate test uses the text form, so an address present on two
                        // interfaces is listed once.
                        if (!resultList.contains(inetAddress.getHostAddress())) {
                            resultList.add(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // Addresses collected before the exception are still joined and returned.
            Log.e(TAG, ex.toString());
        }

        for (int i=0; i<resultList.size(); i++) {
            String addr = resultList.get(i);

            if (addr!=null) {
                // The first address gets no leading separator.
                if (result.length()==0) {
                    result = addr;
                }
                else {
                    result = result + ";" + addr;
                }
            }
        }

        return result;
    }

    /**
     * host is matched against interface display names and is not resolved as a host name. It must
     * be non-null because its length is read.
     */
    public static String getLocalIPForHost(int connectionTimeout, String host) {
        //Log all IPs into log before choosing one
        NetUtils.logAllLocalIPs();

        String result="";

        // An empty name goes straight to the general choice made by getLocalIP.
        if (host.length()==0) {
            result = getLocalIP();
        }
        else {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();

                    // The match ignores case, so "WLAN0" matches an interface named "wlan0".
                    if (intf.getDisplayName().toLowerCase().equalsIgnoreCase(host)) {

                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {

                                // Each IPv4 address overwrites result, so the last one on the last
                                // matching interface wins.
                                if (inetAddress.getAddress().length == 4)
                                    result = inetAddress.getHostAddress();

                            }
                        }
                    }
                }

            } catch (IOException ex) {
                // Any partial match is discarded, so the fallback below runs.
                result="";
            }

            // When nothing matched, getLocalIP decides, so this method can return null.
            if (result.length()==0) {
                result = getLocalIP();
            }
        }

        return result;
    }

    /**
     * Same collection as getLocalIPArray, returned as a list. On SocketException it holds the
     * addresses found before the exception.
     */
    public static ArrayList<String> getLocalIPs() {
        ArrayList<String> resultList = new ArrayList<String>();

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (!resultList.contains(inetAddress.getHostAddress())) {
                            resultList.add(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }

        return resultList;
    }

    /**
    * Returns the NetworkInterface instance associated to the WiFi/WLAN Internet connection.
    *
    * @return WifiInterface (NULL if none).
    */
      public static NetworkInterface getWifiInterface() {
        NetworkInterface wifiIface = null;
        // Every step below may fail; each failure, including a swallowed SocketException, leaves
        // the result null.
        WifiManager wifiManager = (WifiManager) ApplicationHandler.getApplicationHandler().getAndroidApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connection = wifiManager.getConnectionInfo();
            if (connection != null) {
                int ip = connection.getIpAddress();
                // WifiInfo reports 0 when no IPv4 address is assigned, so no lookup is attempted
                // then.
                if (ip != 0) {
                    try {
                        InetAddress inetAddress = getInetAddrFromIntIP(ip);
                        if (inetAddress != null) {
                            // Finds the interface bound to the WiFi address; this is null when no
                            // interface carries it.
                            wifiIface = NetworkInterface.getByInetAddress(inetAddress);
                        }
                    } catch (SocketException e) {
                    }
                }
            }
        }

        return wifiIface;
    }

    /**
     * Writes to the log, at info level, the kind of active network and each distinct non-loopback
     * IPv4 address with its interface name. IPv6 addresses are left out, unlike in getLocalIPs.
     */
    public static void logAllLocalIPs() {
        // Log which kind of interface is active and connected
        ConnectivityManager connectivityManager = (ConnectivityManager)ApplicationHandler.getApplicationHandler().getAndroidApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo!=null) {
            // The WIFI and MOBILE checks run independently; a network matching neither logs
            // nothing here.
            if (networkInfo.getTypeName().toUpperCase().contains("WIFI") && networkInfo.isConnected() && networkInfo.isAvailable()) {
                Log.i(TAG, "Active and connected interface has to be WiFi");
            }
            if (networkInfo.getTypeName().toUpperCase().contains("MOBILE") && networkInfo.isConnected() && networkInfo.isAvailable()) {
                Log.i(TAG, "Active and connected interface has to be Mobile");
            }
        }
        else {
            Log.i(TAG, "No active and connected interface found.");
        }


        Log.i(TAG, "Available local IPs:");
        // Used only so that an address present on several interfaces is logged once.
        ArrayList<String> resultList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (!resultList.contains(inetAddress.getHostAddress()) && inetAddress.getAddress().length==4) {
                            resultList.add(inetAddress.getHostAddress());
                            Log.i(TAG, "            Interface [" + intf.getDisplayName() +"] : IP " + inetAddress.getHostAddress());

                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // Addresses logged before the exception stay in the log.
            Log.e(TAG, ex.toString());
        }
    }
}
