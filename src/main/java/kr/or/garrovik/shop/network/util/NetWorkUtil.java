/*
 * Reports whether the device has an active network that is connected, using ConnectivityManager's
 * active network info.
 */
package kr.or.garrovik.shop.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

    /**
     * 연결된 네트워크가 있는지 확인
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as offline, and so does a network
        // that exists but is not connected.
        return info != null && info.isConnected();
    }
}
