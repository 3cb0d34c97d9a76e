/*
 * JUnit rule that, before each test, writes a JSON data file of users, remarks, statuses, three
 * clients with one minutes entry each and the registered user's calls, starts a CompanyServer on
 * it with the keystore file under target, and stops it after the test. Tests reach it through
 * subdomain(), localhost plus the bound port, and may call stop() early to test failures. It also
 * holds waitUntil, which pumps the main looper while background requests finish, and the
 * call-confirmation check shared by the screen tests.
 */
package com.dorrevik.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.function.BooleanSupplier;

import stub.CompanyServer;

/**
 * Runs the company server's stand-in on a free port with the tests' own data, for one test; when
 * signedIn, the app's preferences point at it as sign-in leaves them.
 */
public final class TestServer extends ExternalResource {
    /**
     * The registered mobile: the server's only user and the key its calls are stored under.
     */
    static final String USER_MOBILE = "9000000001";
    /**
     * When true, before() also writes the preferences that sign-in would leave.
     */
    private final boolean signedIn;
    private CompanyServer server;

    TestServer(boolean signedIn) {
        this.signedIn = signedIn;
    }

    @Override
    protected void before() throws Exception {
        // Noon today, so the first two calls carry today's date and the third, a day earlier, the
        // previous day's, whatever time the tests run.
        LocalDateTime now = LocalDateTime.now().withHour(12);
        // One client's format; %4$s reuses the contact person as the minutes entry's to_name, so
        // each entry is addressed to its own client's contact.
        String client = "{\"id\":\"%s\",\"table\":\"%s\",\"company_name\":\"%s\",\"contact_person\":\"%s\","
                + "\"mobile\":\"%s\",\"email\":\"\",\"keyword\":\"k\",\"remark\":\"Busy\","
                + "\"leadDate\":\"2026-01-05\",\"followUpDate\":\"2026-02-10\",\"moms\":[{\"id\":\"1\","
                + "\"by_name\":\"Test User\",\"to_name\":\"%4$s\",\"para\":\"First meeting\",\"created_at\":\"2026-01-05 10:00:00\"}]}";
        String data = "{\"users\":[{\"name\":\"Test User\",\"mobile\":\"" + USER_MOBILE + "\"}],"
                + "\"remarks\":[\"Busy\",\"Call back\"],"
                + "\"statuses\":[\"New\",\"Client\",\"Rejected\",\"Warm\",\"Interested\",\"Hot\"],"
                + "\"clients\":[" + String.format(client, "1", "addHot_Status", "Alpha Traders", "Anil", "9111111111") + ","
                + String.format(client, "2", "addHot_Status", "Beta Mills", "Bina", "9222222222") + ","
                + String.format(client, "3", "addNew_Status", "Gamma Foods", "Gita", "9333333333") + "],"
                + "\"calls\":{\"" + USER_MOBILE + "\":["
                + "{\"number\":\"9111111111\",\"type\":\"outgoing\",\"duration\":60,\"time\":\"" + now + "\"},"
                + "{\"number\":\"9222222222\",\"type\":\"incoming\",\"duration\":30,\"time\":\"" + now + "\"},"
                + "{\"number\":\"9111111111\",\"type\":\"missed\",\"duration\":0,\"time\":\"" + now.minusDays(1) + "\"}]}}";
        // A new temporary file per test, so records a test saves through the server don't reach
        // the next test.
        Path file = Files.createTempFile("company", ".json");
        Files.writeString(file, data);
        file.toFile().deleteOnExit();
        // Port 0 is passed, and the port the server actually uses is read back through port().
        server = new CompanyServer(0, file, Paths.get("target/stub-keystore.p12"));
        // Written after the server starts because the subdomain needs its port.
        if (signedIn) {
            RuntimeEnvironment.getApplication().getSharedPreferences("calllog_prefs", Context.MODE_PRIVATE).edit()
                    .putString("profile_name", "Test User")
                    .putString("registered_number", USER_MOBILE)
                    .putString("subdomain", subdomain())
                    .commit();
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Host and port only, the form a user types into the registration screen.
     */
    String subdomain() {
        return "localhost:" + server.port();
    }

    /**
     * Lets a test take the server down mid-test to check network failures.
     */
    void stop() {
        server.stop();
    }

    /** Taps the call button, confirms the dialog that asks, and checks the call that starts. */
    static void assertCallsAfterConfirming(Activity activity, View button, String number) {
        // Granted first so the call can start once the dialog is confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to call " + number + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the click posts has run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about ten seconds, before failing; the sleep gives
        // background threads time to finish between checks.
        for (int i = 0; i < 500; i++) {
            // Idled first so results posted by background threads reach the views before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
