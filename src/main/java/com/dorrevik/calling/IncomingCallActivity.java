/*
 * Full-screen view of a ringing call, showing the number from the "incoming_number" extra, or
 * "Unknown" when it is absent. Both buttons only close this screen. A phone-state receiver,
 * registered in onCreate and removed in onDestroy, closes the screen when the telephony state
 * returns to idle.
 */
package com.dorrevik.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    private BroadcastReceiver callStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_ui);

        String number = getIntent().getStringExtra("incoming_number");
        TextView callerNumber = findViewById(R.id.callerNumber);
        callerNumber.setText(number != null ? number : "Unknown");

        // Initialize buttons
        ImageButton btnAnswer = findViewById(R.id.btnAnswer);
        ImageButton btnReject = findViewById(R.id.btnReject);

        // Answer button closes the screen
        btnAnswer.setOnClickListener(v -> {
            finish();
        });

        // Reject button closes the screen
        btnReject.setOnClickListener(v -> {
            finish();
        });

        // Register a broadcast receiver to listen for call state changes
        registerCallStateReceiver();
    }

    /**
     * Listens for PHONE_STATE broadcasts. Their "state" extra is compared with EXTRA_STATE_IDLE,
     * so ringing or off-hook updates leave the screen open.
     */
    private void registerCallStateReceiver() {
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("state");
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    finish(); // Close the activity when the call ends
                }
            }
        };

        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        // The receiver is stored in a field so onDestroy can unregister the same instance.
        registerReceiver(callStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before registration ran.
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
        }
    }
}
