/*
 * A Telecom connection whose callbacks log each event and move the call to the matching state.
 * Answering or leaving hold makes the call active, and hold sets it on hold. Reject and disconnect
 * record a cause and then destroy the connection. DTMF and audio-route changes are only logged.
 */
package com.dorrevik.calling;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

public class CustomConnection extends Connection {

    public CustomConnection() {
        Log.d("CustomConnection", "New connection created");
    }

    @Override
    public void onAnswer() {
        super.onAnswer();
        Log.d("CustomConnection", "Call answered");
        setActive(); // Set the connection to active when answered
    }

    @Override
    public void onReject() {
        super.onReject();
        Log.d("CustomConnection", "Call rejected");
        // The disconnect cause is set before destroy() so Telecom sees why the call ended before
        // the connection is released.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroy(); // Call has been rejected and disconnected
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        Log.d("CustomConnection", "Call disconnected");
        // A LOCAL cause marks the hang-up as coming from this side.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy(); // Call has been disconnected
    }

    @Override
    public void onHold() {
        super.onHold();
        Log.d("CustomConnection", "Call put on hold");
        setOnHold(); // Put the call on hold
    }

    @Override
    public void onUnhold() {
        super.onUnhold();
        Log.d("CustomConnection", "Call removed from hold");
        setActive(); // Return the call to the active state
    }

    @Override
    public void onPlayDtmfTone(char c) {
        super.onPlayDtmfTone(c);
        Log.d("CustomConnection", "DTMF tone played: " + c);
    }

    @Override
    public void onStopDtmfTone() {
        super.onStopDtmfTone();
        Log.d("CustomConnection", "DTMF tone stopped");
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        Log.d("CustomConnection", "Call audio state changed: " + state.toString());
    }
}
