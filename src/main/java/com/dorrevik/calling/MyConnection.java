package com.dorrevik.calling;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

/**
 * The connection that MyConnectionService creates. Answering makes a ringing call active. Ending a
 * call sets a cause and destroys the connection.
 */
public class MyConnection extends Connection {

    public MyConnection(Context context) {
        Log.d("MyConnection", "Connection created");
    }

    @Override
    public void onAnswer() {
        Log.d("MyConnection", "Call answered");
        setActive();
    }

    @Override
    public void onDisconnect() {
        // Handle disconnecting the call
        Log.d("MyConnection", "Call disconnected");
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onReject() {
        // Handle rejecting the call
        Log.d("MyConnection", "Call rejected");
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroy();
    }
}
