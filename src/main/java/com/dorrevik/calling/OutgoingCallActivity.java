/*
 * Screen shown for an outgoing call. MyConnectionService starts it with the dialled number in the
 * "outgoing_number" extra, and "Unknown" is shown when the extra is missing. It reuses the
 * ongoing-call layout, and its end button only finishes the activity. A PHONE_STATE receiver
 * closes the screen once the state is idle. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dorrevik.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

public class OutgoingCallActivity extends Activity {
    private BroadcastReceiver callStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_call_ui);

        String number = getIntent().getStringExtra("outgoing_number");
        TextView callerNumber = findViewById(R.id.callerNumber);
        callerNumber.setText(number != null ? number : "Unknown");

        // The end control is looked up as an ImageView, so the layout's endOngoingCall view must
        // be an ImageView or a subclass of it.
        ImageView endCall = findViewById(R.id.endOngoingCall);
        endCall.setOnClickListener(v -> finish()); // Finish activity when ending call

        registerCallStateReceiver();
    }

    private void registerCallStateReceiver() {
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an idle state closes the screen; other states leave it open.
                String state = intent.getStringExtra("state");
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    finish(); // Close the activity when the call ends
                }
            }
        };

        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        registerReceiver(callStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check keeps unregisterReceiver from running when no receiver was ever
        // registered.
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
        }
    }
}
