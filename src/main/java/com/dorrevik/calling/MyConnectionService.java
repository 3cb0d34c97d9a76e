package com.dorrevik.calling;

import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Both directions build a MyConnection and open their call screen with the request's number: an
 * outgoing call is active at once, an incoming one rings until it is answered or rejected. The
 * address is shown to the user with presentation allowed.
 */
public class MyConnectionService extends ConnectionService {
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("MyConnectionService", "Outgoing call to: " + request.getAddress());

        // Create a new connection for the outgoing call
        MyConnection connection = new MyConnection(getApplicationContext());
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // Initializing and then active both happen before the return, so Telecom receives a
        // connection that is already active.
        connection.setInitializing();
        connection.setActive();
        startActivity(new Intent(this, OutgoingCallActivity.class)
                .putExtra("outgoing_number", request.getAddress().getSchemeSpecificPart())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        return connection;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("MyConnectionService", "Incoming call from: " + request.getAddress());

        // Create a new connection for the incoming call
        MyConnection connection = new MyConnection(getApplicationContext());
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setInitializing();
        connection.setRinging();
        startActivity(new Intent(this, OngoingCallActivity.class)
                .putExtra("callerNumber", request.getAddress().getSchemeSpecificPart())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        return connection;
    }
}
