/*
 * Asks the package manager for the named package's info and returns true if it is found, or false
 * when the lookup throws because no such package is installed.
 */
package kr.or.garrovik.shop.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * 페키지가 설치되어있는지 확인
     * @param context
     * @param urlScheme
     * @return
     */
    public static boolean isPackageInstalled(Context context, String urlScheme) {
        try {
            context.getPackageManager().getPackageInfo(urlScheme, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
