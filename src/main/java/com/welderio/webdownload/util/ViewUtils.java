package com.welderio.webdownload.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Vector;

/**
 * Converts dp to pixels for the given context's display, and asks only for the permissions that
 * are not yet granted.
 */
public class ViewUtils {
	public static int dpToPx(Context context, int valueInDp) {
        Resources r = context.getResources();
        // The float result is truncated by the int cast, so 3 dp at density 1.5 gives 4 px rather
        // than 4.5.
        int px = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, valueInDp, r.getDisplayMetrics());

        return px;
    }

    public static boolean requestPermissions(AppCompatActivity activity,
                                             String[] permissions, int requestCode) {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 아직 허용되지 않은 권한만 모아서 요청한다.
            Vector<String> reqPerms = new Vector<String>();

            for(int i = 0; i < permissions.length; i++) {
                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activity,
                        permissions[i]);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    reqPerms.add(permissions[i]);
                }
            }

            if(reqPerms.size() > 0) {
                String[] gPerms = new String[reqPerms.size()];
                for(int i = 0; i < reqPerms.size(); i++) {
                    gPerms[i] = reqPerms.get(i);
                }

                ActivityCompat.requestPermissions(activity, gPerms, requestCode);
                // False means a permission request was started, and its result arrives later
                // through the activity's permission callback with requestCode. True means every
                // permission was already granted, or the device is below API 23, where no runtime
                // check is made.
                success = false;
            }
        }

        return success;
    }
}
