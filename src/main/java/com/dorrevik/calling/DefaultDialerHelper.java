package com.dorrevik.calling;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DefaultDialerHelper {

    /**
     * The context must be a MainActivity, or the cast throws. If the role is already held, nothing
     * happens and no toast is shown. The result comes back to MainActivity with request code 1.
     */
    public static void requestDefaultDialer(Context context) {
        RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);

        // Check if the dialer role is available on this device
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
            // Check if the app already has the dialer role
            if (!roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                // Request to set the app as the default dialer
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                ((MainActivity) context).startActivityForResult(intent, 1);
            }
        } else {
            // Reached when there is no role manager or the dialer role is unavailable on this
            // device.
            Toast.makeText(context, "Unable to set default dialer.", Toast.LENGTH_SHORT).show();
        }
    }
}
