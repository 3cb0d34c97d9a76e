/*
 * Shows the number from the "callerNumber" extra, which MyConnectionService sets for incoming
 * calls, or "Unknown" when it is absent. The end button only closes the screen. Nothing here
 * touches the Telecom connection.
 */
package com.dorrevik.calling;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OngoingCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_call_ui);

        // Get the callerNumber from Intent
        String callerNumber = getIntent().getStringExtra("callerNumber");
        TextView callerNumberView = findViewById(R.id.callerNumber);
        callerNumberView.setText(callerNumber != null ? callerNumber : "Unknown");
        findViewById(R.id.endOngoingCall).setOnClickListener(v -> endCall());
    }

    /**
     * Ending the call here only finishes the activity.
     */
    private void endCall() {
        finish();
    }
}
