/*
 * Builds the dashboard inside the existing content frame, shows the call-log text that arrives by
 * broadcast, and asks for the phone permissions not yet granted. The call-log service starts at
 * once in onCreate when READ_CALL_LOG is already held; otherwise it starts only from the
 * permission result once the user grants it. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.dorrevik.calling;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard: shows the registered number's calls that CallLogUpdateService reads from the
 * call log, asks for the phone permissions that are not granted yet, and offers to make this app
 * the default dialer.
 */
public class MainActivity extends BaseActivity {

    // DefaultDialerHelper's request uses 1.
    private static final int PERMISSIONS_REQUEST = 2;

    private TextView callLogTextView;

    /**
     * Each broadcast replaces the whole text with its "callLogData" extra; an intent without that
     * extra clears the view.
     */
    private final BroadcastReceiver callLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callLogTextView.setText(intent.getStringExtra("callLogData"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the content_frame view instead of replacing the content view, so whatever
        // surrounds that frame stays on screen.
        getLayoutInflater().inflate(R.layout.activity_main, findViewById(R.id.content_frame));
        callLogTextView = findViewById(R.id.callLogTextView);

        // The service's broadcast is limited to this package, so the receiver need not be exported.
        registerReceiver(callLogReceiver, new IntentFilter("com.example.calllog.UPDATE_CALL_LOG"),
                Context.RECEIVER_NOT_EXPORTED);

        // Collects only the permissions not yet granted; e.g. with only CALL_PHONE held, the
        // request asks for READ_CALL_LOG and READ_PHONE_STATE.
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // The service needs only READ_CALL_LOG, so it can start here even while the other
        // permissions are still missing.
        if (!missing.contains(Manifest.permission.READ_CALL_LOG)) {
            startService(new Intent(this, CallLogUpdateService.class));
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results of other requests, such as the default-dialer one with code 1, are left alone.
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }
        // Only the READ_CALL_LOG entry acts here; the outcome for the other two permissions is not
        // looked at. Empty arrays from an interrupted request do nothing.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.READ_CALL_LOG.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, CallLogUpdateService.class));
                } else {
                    Toast.makeText(this, "Permission to read the call log is required.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_default_dialer) {
            DefaultDialerHelper.requestDefaultDialer(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered would keep the
        // destroyed activity reachable.
        unregisterReceiver(callLogReceiver);
        super.onDestroy();
    }
}
