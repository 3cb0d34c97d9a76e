package com.dorrevik.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Logs phone state changes carried by the PHONE_STATE broadcast and opens the incoming call screen
 * when the phone rings.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // The checks are separate ifs, but each broadcast carries one state, so at most one branch
        // runs.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Incoming call
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Log.d("CallReceiver", "📞 Incoming call from: " + incomingNumber);
            context.startActivity(new Intent(context, IncomingCallActivity.class)
                    .putExtra("incoming_number", incomingNumber).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Call picked or outgoing call
            Log.d("CallReceiver", "✅ Call answered or outgoing");
        }

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Call ended
            Log.d("CallReceiver", "📴 Call ended or idle");
        }
    }
}
