/*
 * Covers the path from splash to registration and sign-in under Robolectric, against a TestServer
 * that leaves the preferences empty. Registration sends name, mobile and subdomain; the six-digit
 * code appears on standard output, and entering it stores the profile in calllog_prefs and opens
 * MainActivity. The refusal test walks one RegistrationActivity through each failure in turn,
 * waiting for each toast before the next attempt.
 */
package com.dorrevik.calling;

import static com.dorrevik.calling.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Not signed in: here registration is what fills the preferences.
     */
    @Rule
    public final TestServer server = new TestServer(false);

    @Test
    public void splashOpensRegistrationAfterFourSeconds() {
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setting up runs the logo animation's frames, which moves the clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 3900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 200 ms more reaches 4100 ms, past the delay, so registration has started and the splash
        // is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theCodeTheServerSentSignsInAndOpensTheDashboard() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fill(activity, "Test User", TestServer.USER_MOBILE, server.subdomain());
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Standard output is captured while the request runs because the code only appears there;
        // finally restores it so a failed wait doesn't swallow later output.
        System.setOut(new PrintStream(console, true));
        try {
            activity.findViewById(R.id.verifyButton).performClick();
            waitUntil(() -> activity.getString(R.string.otp_sent).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setOut(original);
        }
        // Takes the six digits that follow the registered mobile in the captured text.
        Matcher code = Pattern.compile("OTP for " + TestServer.USER_MOBILE + ": (\\d{6})").matcher(console.toString());
        assertTrue(code.find());

        ((EditText) activity.findViewById(R.id.otpEditText)).setText(code.group(1));
        activity.findViewById(R.id.otpVerifyButton).performClick();
        // Signing in finishes the activity once the verify request returns.
        waitUntil(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("calllog_prefs", 0);
        assertEquals("Test User", prefs.getString("profile_name", null));
        assertEquals(TestServer.USER_MOBILE, prefs.getString("registered_number", null));
        assertEquals(server.subdomain(), prefs.getString("subdomain", null));
    }

    @Test
    public void refusalsShowTheirToastAndStay() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fill(activity, "", TestServer.USER_MOBILE, server.subdomain());
        activity.findViewById(R.id.verifyButton).performClick();
        // An empty name is refused locally, so the toast is there at once with no wait.
        assertEquals(activity.getString(R.string.error_invalid_input), ShadowToast.getTextOfLatestToast());

        // A number absent from the server's users gets the server's own message.
        fill(activity, "Test User", "9999999999", server.subdomain());
        activity.findViewById(R.id.verifyButton).performClick();
        waitUntil(() -> "This mobile number is not registered".equals(ShadowToast.getTextOfLatestToast()));

        // A wrong code is refused as well.
        fill(activity, "Test User", TestServer.USER_MOBILE, server.subdomain());
        activity.findViewById(R.id.verifyButton).performClick();
        waitUntil(() -> activity.getString(R.string.otp_sent).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) activity.findViewById(R.id.otpEditText)).setText("abc");
        activity.findViewById(R.id.otpVerifyButton).performClick();
        waitUntil(() -> "Wrong OTP".equals(ShadowToast.getTextOfLatestToast()));

        // A server that answers with an error status.
        fill(activity, "Test User", TestServer.USER_MOBILE, server.subdomain() + "/missing");
        activity.findViewById(R.id.verifyButton).performClick();
        waitUntil(() -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped the request can't connect, which gives the network error toast.
        server.stop();
        fill(activity, "Test User", TestServer.USER_MOBILE, server.subdomain());
        activity.findViewById(R.id.verifyButton).performClick();
        waitUntil(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));

        // After every refusal nothing has been started and the screen is still open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otpScreenEchoesTheCodeTyped() {
        OtpVerificationActivity activity = Robolectric.buildActivity(OtpVerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.otpEditText)).setText("4321");
        activity.findViewById(R.id.otpVerifyButton).performClick();
        // This screen only echoes the typed code in a toast.
        assertEquals("OTP entered: 4321", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Overwrites all three registration fields, so each attempt starts from exactly the given
     * values.
     */
    private static void fill(RegistrationActivity activity, String name, String mobile, String subdomain) {
        ((EditText) activity.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.mobileEditText)).setText(mobile);
        ((EditText) activity.findViewById(R.id.subdomainEditText)).setText(subdomain);
    }
}
