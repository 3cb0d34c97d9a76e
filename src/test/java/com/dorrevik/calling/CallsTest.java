/*
 * Robolectric tests of call handling. They check the connection service's manifest entry and the
 * connections it creates, the custom connection classes' state changes, and the phone-state
 * broadcast that opens the incoming-call screen. They also check that each of the three call
 * screens shows the caller number, closes from its buttons, and where the test covers it closes
 * when the phone goes idle. Screens the app opens are rebuilt from the very intent it started, so
 * the extras the app put there are what gets shown. Broadcasts take effect only after the main
 * looper is idled, so each check of their result idles it first.
 */
package com.dorrevik.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @Test
    public void connectionServiceRingsForIncomingCallsAndGivesActiveOutgoingOnes() {
        // Resolving the ConnectionService action inside this package reads the manifest: the
        // service must be declared for that action and guarded by the telecom bind permission.
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                new Intent(ConnectionService.SERVICE_INTERFACE).setPackage("com.dorrevik.calling"), 0);
        assertEquals(MyConnectionService.class.getName(), declared.serviceInfo.name);
        assertEquals("android.permission.BIND_TELECOM_CONNECTION_SERVICE", declared.serviceInfo.permission);

        MyConnectionService service = Robolectric.setupService(MyConnectionService.class);
        Uri address = Uri.parse("tel:9123456789");
        // The request carries only the tel: address, with no account and no extras; the screens
        // must show the number without its scheme.
        ConnectionRequest request = new ConnectionRequest(null, address, null);
        // Each connection starts its own call screen, and startedScreen consumes the next started
        // intent, so the incoming screen must be checked before the outgoing connection is
        // created.
        Connection incoming = service.onCreateIncomingConnection(null, request);
        assertEquals("9123456789", callerNumber(startedScreen(OngoingCallActivity.class)));
        Connection outgoing = service.onCreateOutgoingConnection(null, request);
        assertEquals("9123456789", callerNumber(startedScreen(OutgoingCallActivity.class)));
        // The incoming connection rings until it is answered, while the outgoing one is active
        // from the start. After onAnswer both are active and keep the request's address.
        assertEquals(Connection.STATE_RINGING, incoming.getState());
        incoming.onAnswer();
        for (Connection connection : new Connection[]{incoming, outgoing}) {
            assertEquals(Connection.STATE_ACTIVE, connection.getState());
            assertEquals(address, connection.getAddress());
        }
    }

    @Test
    public void ringingPhoneOpensTheIncomingCallScreenThatClosesWhenIdle() {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "9123456789");
        // Sent to the whole app, so the receiver must be declared for this action to log the
        // number under the CallReceiver tag and start the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CallReceiver").stream().anyMatch(log -> log.msg.contains("9123456789")));
        Activity screen = startedScreen(IncomingCallActivity.class);
        assertEquals("9123456789", callerNumber(screen));
        assertClosesWhenThePhoneIsIdle(screen);
    }

    @Test
    public void connectionsEndWithTheirCauseAndCustomConnectionHolds() {
        // A reject and a local hang-up must each end with their own cause code.
        MyConnection rejected = new MyConnection(RuntimeEnvironment.getApplication());
        rejected.onReject();
        assertDisconnected(rejected, DisconnectCause.REJECTED);
        MyConnection hungUp = new MyConnection(RuntimeEnvironment.getApplication());
        hungUp.onDisconnect();
        assertDisconnected(hungUp, DisconnectCause.LOCAL);

        // CustomConnection, built without a context, must go active, then holding, then active
        // again, before a local disconnect ends it.
        CustomConnection call = new CustomConnection();
        call.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        call.onHold();
        assertEquals(Connection.STATE_HOLDING, call.getState());
        call.onUnhold();
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        call.onDisconnect();
        assertDisconnected(call, DisconnectCause.LOCAL);
        CustomConnection declined = new CustomConnection();
        declined.onReject();
        assertDisconnected(declined, DisconnectCause.REJECTED);
    }

    @Test
    public void incomingCallScreenShowsTheNumberAndCloses() {
        IncomingCallActivity answered = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent().putExtra("incoming_number", "9123456789")).setup().get();
        assertEquals("9123456789", callerNumber(answered));
        answered.findViewById(R.id.btnAnswer).performClick();
        assertTrue(answered.isFinishing());

        // Built without the extra, the screen falls back to "Unknown".
        IncomingCallActivity rejected = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        assertEquals("Unknown", callerNumber(rejected));
        rejected.findViewById(R.id.btnReject).performClick();
        assertTrue(rejected.isFinishing());

        // A third screen is built because the two above are already finishing.
        assertClosesWhenThePhoneIsIdle(Robolectric.buildActivity(IncomingCallActivity.class).setup().get());
    }

    @Test
    public void outgoingCallScreenShowsTheNumberAndCloses() {
        OutgoingCallActivity ended = Robolectric.buildActivity(OutgoingCallActivity.class,
                new Intent().putExtra("outgoing_number", "9123456789")).setup().get();
        assertEquals("9123456789", callerNumber(ended));
        ended.findViewById(R.id.endOngoingCall).performClick();
        assertTrue(ended.isFinishing());

        assertClosesWhenThePhoneIsIdle(Robolectric.buildActivity(OutgoingCallActivity.class).setup().get());
    }

    @Test
    public void ongoingCallScreenShowsTheNumberAndEndsTheCall() {
        OngoingCallActivity ended = Robolectric.buildActivity(OngoingCallActivity.class,
                new Intent().putExtra("callerNumber", "9123456789")).setup().get();
        assertEquals("9123456789", callerNumber(ended));
        ended.findViewById(R.id.endOngoingCall).performClick();
        assertTrue(ended.isFinishing());

        // Without the callerNumber extra, the ongoing screen also shows "Unknown".
        assertEquals("Unknown", callerNumber(Robolectric.buildActivity(OngoingCallActivity.class).setup().get()));
    }

    /**
     * A ringing state must keep the screen open, and only the idle state may close it. The "state"
     * key is the value of TelephonyManager.EXTRA_STATE, and the second intent copies the first,
     * changing only that extra.
     */
    private static void assertClosesWhenThePhoneIsIdle(Activity screen) {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
        screen.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        screen.sendBroadcast(new Intent(ringing).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** The call screen that the app's last startActivity opened, as a new task, built from its intent. */
    private static Activity startedScreen(Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // screen, in order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screens are started from the service and the broadcast receiver, not from an
        // activity, and Android requires FLAG_ACTIVITY_NEW_TASK when starting from there.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static void assertDisconnected(Connection connection, int cause) {
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        // Only the cause's code is compared.
        assertEquals(cause, connection.getDisconnectCause().getCode());
    }

    private static String callerNumber(Activity screen) {
        return ((TextView) screen.findViewById(R.id.callerNumber)).getText().toString();
    }
}
