/*
 * Finds network printers over UDP broadcast, either by returning or rechecking a static cache of
 * addresses or by running a NetworkSearcher, which writes the addresses and ports it finds back
 * into the static sets through setSearchedAddress and setSearchedPort. The static timeout and
 * mWire mask set by setWifiSearchOption apply to every later search, and timeout falls back to
 * three seconds when it is not positive. Cached addresses are rechecked with the system ping
 * command before being returned.
 */
package com.bxl.config.util;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import jpos.JposConst;
import jpos.JposException;

public final class BXLNetwork extends Thread {

    private static final String TAG = BXLNetwork.class.getSimpleName();
    public static final int SEARCH_WIFI_SETTINGS_NEVER = 0;
    public static final int SEARCH_WIFI_IF_NO_DEVICE = 1;
    public static final int SEARCH_WIFI_ALWAYS = 2;
    public static int timeout = 0;
    /**
     * Bit mask passed to NetworkSearcher: 0x02 searches the wired ports and 0x01 the wireless
     * ones, so 3 searches both.
     */
    public static byte mWire = 3;

    public static void setWifiSearchOption(int timeout, float timecount) {
        // Timecount is truncated first: (3, 1.5f) gives 1*1000*3 = 3000 ms, and a timecount below
        // 1 gives 0, which later becomes the three-second default.
        BXLNetwork.timeout = ((int) timecount) * 1000 * timeout;
        BXLNetwork.mWire = 3;
    }

    public static void setWifiSearchOption(int timeout, float timecount, byte mWire) {
        BXLNetwork.timeout = ((int) timecount) * 1000 * timeout;
        BXLNetwork.mWire = mWire;
    }

    //
    // Scanned IP Address and Port number
    //
    static Set<CharSequence> searchedAddressSet = new HashSet<CharSequence>();
    static Set<CharSequence> searchedPortSet = new HashSet<CharSequence>();

    public static void setSearchedAddress(Set<CharSequence> devices) {
        searchedAddressSet = devices;
    }

    public static Set<CharSequence> getSearchedAddress() {
        return searchedAddressSet;
    }

    public static void setSearchedPort(Set<CharSequence> devices) {
        searchedPortSet = devices;
    }

    public static Set<CharSequence> getSearchedPort() {
        return searchedPortSet;
    }

    public static Set<CharSequence> getNetworkPrinters(Activity activity, int onError) throws JposException {
        if (BXLNetwork.timeout <= 0) {
            BXLNetwork.timeout = 3000;    // default timeout  three seconds
        }

        switch (onError) {
            case SEARCH_WIFI_SETTINGS_NEVER:
                // Returns the cached set as is, possibly empty, without any network traffic.
                return getSearchedAddress();

            case SEARCH_WIFI_IF_NO_DEVICE:
                // Only an empty cache triggers a broadcast search; otherwise each cached address
                // is pinged instead.
                if (getSearchedAddress().isEmpty()) {
                    try {
                        return new NetworkSearcher().search(timeout, mWire);
                    } catch (SocketException | InterruptedException e) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage());
                    }
                } else {

                    // The array is indexed in step with the set's iteration order; a failing
                    // address is nulled in place and filtered out below.
                    String[] address = getSearchedAddress().toArray(new String[getSearchedAddress().size()]);

                    // drop previously found addresses that no longer answer a ping
                    for (int i = 0; i < getSearchedAddress().size(); i++) {

                        // Ping exits with 0 only when a reply arrived within the 3-second wait.
                        int result = testPing(address[i], 3);

                        if (result != 0) {
                            address[i] = null;
                        }
                    }

                    Set<CharSequence> foundDevices = new HashSet<CharSequence>();

                    for (int i = 0; i < getSearchedAddress().size(); i++) {
                        if (address[i] != null) {
                            foundDevices.add(address[i]);
                        }
                    }

                    // Replaces the cache so unreachable addresses are not offered again; the port
                    // set is left as it was.
                    setSearchedAddress(foundDevices);
                    return foundDevices;
                }

            case SEARCH_WIFI_ALWAYS:
                try {
                    // Searches regardless of the cache; the search replaces both cached sets.
                    return new NetworkSearcher().search(timeout, mWire);
                } catch (SocketException | InterruptedException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage());
                }
            default:
                throw new InvalidParameterException("Specified parameter is not supported.");
        }
    }

    //
    // returns printer information for each network device that replied
    //
    public static String getNetworkPrinters() throws JposException {

        String result;
        if (BXLNetwork.timeout <= 0) {
            BXLNetwork.timeout = 3000;    // default timeout  three seconds
        }

        try {
            // Returns a JSON array string with one address and port per reply (see
            // NetworkSearcher.searchNetworkPrinter).
            result = new NetworkSearcher().searchNetworkPrinter(timeout, mWire);
        } catch (SocketException | InterruptedException e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage());
        }

        return result;
    }

    private static int testPing(String addr, int Timeout) {
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        // An address starting with a dash would be read by ping as an option, so it is rejected
        // along with null and empty input.
        if (addr == null || addr.isEmpty() || addr.startsWith("-")) {
            // not a host that ping can be given: treat the address as unreachable
            return 1;
        }
        // One echo request (-c 1) and a reply wait of Timeout seconds (-W).
        String[] ping = {"ping", "-c", "1", "-W", Integer.toString(Timeout), addr};

        try {
            proc = runtime.exec(ping);
        } catch (IOException e) {
            Log.d("runtime.exec()", e.getMessage());
        }
        if (proc == null) {
            // ping could not be started: treat the address as unreachable
            return 1;
        }
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            Log.d("proc.waitFor", "interrupted", e);
            Thread.currentThread().interrupt();
            proc.destroy();
            // the wait was cut short: treat the address as unreachable
            return 1;
        }
        // Exit value of ping, 0 for a reply and non-zero otherwise; the caller treats anything but
        // 0 as unreachable.
        return proc.exitValue();
    }
}
