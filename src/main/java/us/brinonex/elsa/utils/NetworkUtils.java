/*
 * Answers connectivity questions using the app-wide context from GlobalContext: whether a network
 * is connected, its type name, and a local IPv4 address. Both network checks go through
 * getActiveNetworkInfo, so a missing context or connectivity service reads as no network. The IP
 * lookup walks the network interfaces directly instead.
 */
package us.brinonex.elsa.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;

public class NetworkUtils {

    private static final String NETWORK_TYPE_NONE = "NONE";

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(false);
    }

    /**
     * Without an app context the network counts as unavailable. With showAlert, an unavailable
     * network shows the "no network" toast.
     */
    public static boolean isNetworkAvailable(boolean showAlert) {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        boolean available = networkInfo != null && networkInfo.isConnected();
        if (!available && showAlert) {
            Context context = GlobalContext.getContext();
            if (context != null) {
                AlertUtils.showToast(context.getString(R.string.no_network_check_internet_connection));
            }
        }
        return available;
    }

    /**
     * The type name of the active network ("WIFI", "MOBILE", …), or "NONE".
     */
    public static String getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Uses the same test as isNetworkAvailable, so the two agree on when the answer is "NONE".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        return networkInfo.getTypeName();
    }

    /**
     * The first IPv4 address of an active, non-loopback interface, or "" when there is none.
     */
    public static String getIpAddress(Activity activity) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, and only IPv4 addresses count, so a
                // device with only IPv6 addresses gets the empty string.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // A failed interface lookup gives the same "" as finding nothing.
            return "";
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo() {
        Context context = GlobalContext.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkInfo is deprecated on newer Android versions, hence the warning suppression on
        // this method.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
