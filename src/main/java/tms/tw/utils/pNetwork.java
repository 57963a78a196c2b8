/*
 * Gathers network facts through static helpers: which transport is connected, whether any network
 * is active, whether one ping to a public address gets a reply, the Wi-Fi SSID and BSSID, and the
 * Wi-Fi link's DHCP addresses as dotted IPv4 strings. Each DHCP getter fetches a fresh DhcpInfo
 * into the shared DHCPInfo field, then formats one of its fields by shifting that field in place.
 * IPv4 text is checked against one anchored regular expression, which initIPChecker and
 * chkIPFormat both compile into the shared pattern field.
 */
package tms.tw.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pNetwork {
    static String LogTag = "pNetwork";
    static ConnectivityManager connMgr;
    /**
     * Filled by chkNetworkStatus on each call and kept afterwards; any of them may be null when
     * the device has no such network type.
     */
    static NetworkInfo wifi, mobile, wimax;
    /**
     * Holds the DhcpInfo last fetched by any getter. After formatting, the converted field no
     * longer holds its original value, because the shifts write back into it.
     */
    static DhcpInfo DHCPInfo;

    /**
     * Compiles IPADDRESS_PATTERN into the shared pattern field and returns true; the context
     * argument is not read.
     */
    public static boolean initIPChecker(Context context) {
        boolean isInitSuccess = false;

        pattern= Pattern.compile(IPADDRESS_PATTERN);
        isInitSuccess = true;

        return isInitSuccess;
    }


    /**
     * Checks transports in a fixed order, Wi-Fi then mobile then WiMAX. It returns 1, 2 or 3 for
     * the first one that is both available and connected, or 0 when none is; with Wi-Fi and mobile
     * both up it reports 1.
     */
    public static int chkNetworkStatus(Context context) {
        int nSTATUS = 0;

        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {     // Wi-Fi
            nSTATUS = 1;
        } else if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {  // mobile
            nSTATUS = 2;
        } else if (wimax != null && wimax.isAvailable() && wimax.isConnected()) {  // WiMax
            nSTATUS = 3;
        }

        return nSTATUS;
    }

    /**
     * Looks only at the active network, so any connected transport counts. An exception from the
     * service lookup is logged and yields false.
     */
    public static boolean isInternetAvailable(Context context) {
        boolean bConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            bConnected = ni != null && ni.isConnected();
        } catch (Exception e) {
            pLib.i("TainanBus", "[Exception] E : " + e.getMessage());
        }
        return bConnected;
    }

    /**
     * Ping 8.8.8.8 測試網路連線
     */
    public static boolean canPingGoogle(Context context, String urlStr) {
        Log.i("PING", "PING >>> ");
        boolean canReachGoogle = false;
        int exitValue = 0;
        Runtime runtime = Runtime.getRuntime();
        Process ipProcess = null;
        try {
            // Sends one echo request and blocks the calling thread until the ping process exits;
            // exit value 0 means a reply came back, and any other value gives false.
            ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            exitValue = ipProcess.waitFor();
            if (exitValue == 0) {
                canReachGoogle = true;
                Log.i("PING", "     >>> OK");
            } else {
                canReachGoogle = false;
                Log.i("PING", "     >>> X (" + exitValue + ")");
            }

        } catch (InterruptedException e) {
            Log.i("PING", "[InterruptedException] " +  e.getMessage());
            // Restores the interrupt flag so callers further up can still see the interruption;
            // the method then returns false.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            Log.i("PING", "[IOException] " +  e.getMessage());
        } finally {
            // Closes all three process streams before destroy, so the pipes are released whether
            // or not the ping succeeded.
            if (ipProcess != null) {
                try {
                    ipProcess.getInputStream().close();
                    ipProcess.getErrorStream().close();
                    ipProcess.getOutputStream().close();
                } catch (IOException ignored) {
                }
                ipProcess.destroy();
            }
        }
        return canReachGoogle;
    }



    private static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private static Pattern pattern;
    /**
     * Overwritten by every chkIPFormat call, so it reflects only the most recent check.
     */
    private static Matcher matcher;



    public static String getWiFiMacAddr(Context context) {
        String MacAddr = "";

        return MacAddr;

    }


    public static String getSSID(Context context) {
        String SSID = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        SSID = wifiManager.getConnectionInfo().getSSID();
        // Removes every double quote from the reported name, so a name reported wrapped in quotes
        // comes back bare.
        SSID = SSID.replaceAll("\"", "");
        return SSID;

    }

    public static String getBSSID(Context context) {
        String BSSID = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returned exactly as the connection info reports it, with no reformatting.
        BSSID = wifiManager.getConnectionInfo().getBSSID();
        return BSSID;

    }


    public static String getDNS1(Context context) {
        String dns1 = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DHCPInfo = wifiManager.getDhcpInfo();

       // DhcpInfo keeps the first octet in the lowest byte. Reading the low byte, then shifting
       // right by 8 three times, yields the octets in order: 0x0101A8C0 gives 192, 168, 1, 1, that
       // is 192.168.1.1. Each >>>= writes the shifted value back into DHCPInfo.dns1.
       dns1 = ((DHCPInfo.dns1) & 0xFF) + "." + ((DHCPInfo.dns1 >>>= 8) & 0xFF) + "." + ((DHCPInfo.dns1 >>>= 8) & 0xFF) + "." + ((DHCPInfo.dns1 >>>= 8) & 0xFF);
        return dns1;

    }
    public static String getDNS2(Context context) {
        String dns2 = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DHCPInfo = wifiManager.getDhcpInfo();

        // Same low-byte-first conversion as getDNS1, applied to the second DNS server; it likewise
        // overwrites DHCPInfo.dns2.
        dns2 = ((DHCPInfo.dns2) & 0xFF) + "." + ((DHCPInfo.dns2 >>>= 8) & 0xFF) + "." + ((DHCPInfo.dns2 >>>= 8) & 0xFF) + "." + ((DHCPInfo.dns2 >>>= 8) & 0xFF);

        return dns2;

    }

    public static String getGateway(Context context) {
        String gateway = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DHCPInfo = wifiManager.getDhcpInfo();

        // Same octet extraction, applied to the gateway field, which is overwritten in the
        // process.
        gateway = ((DHCPInfo.gateway) & 0xFF) + "." + ((DHCPInfo.gateway >>>= 8) & 0xFF) + "." + ((DHCPInfo.gateway >>>= 8) & 0xFF) + "." + ((DHCPInfo.gateway >>>= 8) & 0xFF);

        return gateway;

    }

    public static String getLeaseDuration(Context context) {
        String leaseduration = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DHCPInfo = wifiManager.getDhcpInfo();


        // The lease duration is passed through as a decimal string with no unit conversion.
        leaseduration = String.valueOf(DHCPInfo.leaseDuration);

        return leaseduration ;

    }


    public static String getServerAddress(Context context) {

        String ServerAddress = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DHCPInfo = wifiManager.getDhcpInfo();


        // Same four-step byte extraction, applied to the DHCP server address.
        ServerAddress = ((DHCPInfo.serverAddress) & 0xFF) + "." +
                ((DHCPInfo.serverAddress >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.serverAddress >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.serverAddress >>>= 8) & 0xFF);

        return ServerAddress;
    }

    public static String getIPAddress(Context context) {
        String ipAddress = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DHCPInfo = wifiManager.getDhcpInfo();

        ipAddress = ((DHCPInfo.ipAddress) & 0xFF) + "." +
                ((DHCPInfo.ipAddress >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.ipAddress >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.ipAddress >>>= 8) & 0xFF);
        // Logs the formatted address at error level on every call.
        Log.e("IP", "" + ipAddress);
        return ipAddress;

    }

    public static String getNetMask(Context context) {
        String netmask = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DHCPInfo = wifiManager.getDhcpInfo();

        // Saved before conversion because the shifts below overwrite DHCPInfo.netmask; only this
        // copy still tells whether the reported mask was zero.
        int rawNetmask = DHCPInfo.netmask;
        netmask = ((DHCPInfo.netmask) & 0xFF) + "." +
                ((DHCPInfo.netmask >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.netmask >>>= 8) & 0xFF) + "." +
                ((DHCPInfo.netmask >>>= 8) & 0xFF);
        // A reported mask of zero is replaced by the /24 mask instead of returning 0.0.0.0.
        if (rawNetmask == 0)
            netmask = "255.255.255.0";

        return netmask;

    }


    /**
     * Validate ip address with regular expression
     * @param ip ip address for validation
     * @return true valid ip address, false invalid ip address
     */
    public static boolean chkIPFormat(final String ip){
        // Recompiles the pattern on every call, so validation works even if initIPChecker was
        // never called.
        pattern = Pattern.compile(IPADDRESS_PATTERN);
        matcher = pattern.matcher(ip);
        return matcher.matches();
    }


}
