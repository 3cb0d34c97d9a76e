/*
 * Drives the client screens under Robolectric against a running TestServer whose preferences
 * already hold a signed-in user, so each screen's requests reach that server's data. Most tests
 * build an activity, wait through waitUntil for its background fetch to fill the views, act on
 * buttons and spinners, then check toasts, started intents or a reopened screen. Edits saved
 * through one activity stay in the server for the rest of the same test, which is how the save
 * tests see their own changes. The rule starts a new server on a new data file for each test, so
 * one test's edits don't reach the next.
 */
package com.dorrevik.calling;

import static com.dorrevik.calling.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientScreensTest {
    /**
     * Signed in, so the preferences name the server's subdomain before any activity is built; the
     * rule's before() runs ahead of each test body.
     */
    @Rule
    public final TestServer server = new TestServer(true);

    @Test
    public void clientDetailFillsTheFormAndSendsTheEditsBack() throws Exception {
        // Client 1 sits in the Hot table with remark Busy, and the contact line puts "M: " in
        // front of its mobile.
        ActivityClientDetail activity = openClient("1", "addHot_Status");
        assertEquals("M: 9111111111", text(activity, R.id.client_contact));
        assertEquals("Busy", ((Spinner) activity.findViewById(R.id.remarkSpinner)).getSelectedItem());
        Spinner statusSpinner = activity.findViewById(R.id.statusSpinner);
        assertEquals("Hot", statusSpinner.getSelectedItem());
        // The follow-up date is copied from the client's stored record.
        assertEquals("2026-02-10", text(activity, R.id.followUpDate));

        ((EditText) activity.findViewById(R.id.inputCity)).setText("Pune");
        // Index 3 of the server's status list (New, Client, Rejected, Warm, Interested, Hot) is
        // Warm.
        statusSpinner.setSelection(3);
        activity.findViewById(R.id.updateButton).performClick();
        // The activity finishes only after the update request returns, so waiting on isFinishing
        // means the server holds the edit.
        waitUntil(activity::isFinishing);

        // Reopening under the Warm table checks both that the city was saved and that the status
        // change moved the client into that table.
        ActivityClientDetail reopened = openClient("1", "addWarm_Status");
        assertEquals("Pune", text(reopened, R.id.inputCity));
        assertEquals("Warm", ((Spinner) reopened.findViewById(R.id.statusSpinner)).getSelectedItem());
    }

    @Test
    public void clientDetailRefusesMissingRequiredFields() throws Exception {
        ActivityClientDetail activity = openClient("2", "addHot_Status");
        ((EditText) activity.findViewById(R.id.inputKeyword)).setText("");
        // Clearing a required field is refused before any request, so the toast is checked at once
        // without waitUntil, and the screen stays open.
        activity.findViewById(R.id.updateButton).performClick();
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void formsSendNothingWithoutTheirRemarkAndStatusOptions() throws Exception {
        // With the server stopped first, the remark and status options never load; both forms must
        // still refuse although every other required field is filled.
        server.stop();
        AddRecordInServer added = Robolectric.buildActivity(AddRecordInServer.class).setup().get();
        // Built without extras, so no client id is known to this form.
        ActivityClientDetail unknownClient = Robolectric.buildActivity(ActivityClientDetail.class).setup().get();
        for (Activity form : new Activity[]{added, unknownClient}) {
            // Reset for each form so the toast left by the first form can't satisfy the second
            // form's assertion.
            ShadowToast.reset();
            setText(form, R.id.inputMob1, "9444444444");
            setText(form, R.id.inputKeyword, "steel");
            setText(form, R.id.leadDate, "2026-03-01");
            setText(form, R.id.followUpDate, "2026-03-15");
            form.findViewById(R.id.updateButton).performClick();
            assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void contactButtonsUseTheClientsMobile() throws Exception {
        ActivityClientDetail activity = openClient("1", "addHot_Status");
        // Shared helper: taps call, confirms the dialog and checks the tel: intent for client 1's
        // mobile.
        TestServer.assertCallsAfterConfirming(activity, activity.findViewById(R.id.call_button), "9111111111");

        activity.findViewById(R.id.message_button).performClick();
        // The message button opens an smsto: intent for the same mobile.
        assertEquals("smsto:9111111111", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.whatsapp_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chat button starts a chooser; the real intent rides in its EXTRA_INTENT, and its
        // link carries the ten-digit mobile after a +91 prefix.
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://wa.me/+919111111111", whatsApp.getDataString());

        activity.findViewById(R.id.mom_button).performClick();
        Intent mom = shadowOf(activity).getNextStartedActivity();
        // The minutes button opens the minutes list and passes the client id along.
        assertEquals(activity_mom_fetch.class.getName(), mom.getComponent().getClassName());
        assertEquals("1", mom.getStringExtra("client_id"));
    }

    @Test
    public void momListShowsTheClientsEntriesInCardsThatExpandAndCollapse() throws Exception {
        // Client 2 has one minutes entry in the server data, addressed to that client's contact
        // person.
        activity_mom_fetch activity = Robolectric.buildActivity(activity_mom_fetch.class, new Intent()
                .putExtra("client_id", "2").putExtra("headerCompanyName", "Beta Mills")).setup().get();
        LinearLayout container = activity.findViewById(R.id.momContainer);
        // Cards are added when the background fetch returns, so the test waits for the single
        // card.
        waitUntil(() -> container.getChildCount() == 1);
        View card = container.getChildAt(0);
        assertEquals("User: Test User", ((TextView) card.findViewById(R.id.momUser)).getText().toString());
        assertEquals("Client: Bina", ((TextView) card.findViewById(R.id.momTo)).getText().toString());
        assertEquals("First meeting", ((TextView) card.findViewById(R.id.momField)).getText().toString());

        View expanded = card.findViewById(R.id.expandedLayout);
        // Each card starts collapsed; every tap on btnExpand toggles the details between GONE and
        // VISIBLE.
        assertEquals(View.GONE, expanded.getVisibility());
        card.findViewById(R.id.btnExpand).performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
        card.findViewById(R.id.btnExpand).performClick();
        assertEquals(View.GONE, expanded.getVisibility());
    }

    @Test
    public void addedRecordAppearsInItsStatusList() throws Exception {
        AddRecordInServer activity = Robolectric.buildActivity(AddRecordInServer.class).setup().get();
        Spinner statusSpinner = activity.findViewById(R.id.statusSpinner);
        // Waits until the status options have loaded, so the selection below has items to pick
        // from.
        waitUntil(() -> statusSpinner.getAdapter() != null);
        activity.findViewById(R.id.updateButton).performClick();
        // A blank form is refused first.
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());

        setText(activity, R.id.inputCompanyName, "Delta Corp");
        setText(activity, R.id.inputMob1, "9444444444");
        setText(activity, R.id.inputKeyword, "steel");
        setText(activity, R.id.leadDate, "2026-03-01");
        setText(activity, R.id.followUpDate, "2026-03-15");
        // Index 4 is Interested, so the new record is saved into the addInterested_Status table.
        statusSpinner.setSelection(4);
        activity.findViewById(R.id.updateButton).performClick();
        waitUntil(activity::isFinishing);

        StatusDetailActivity list = Robolectric.buildActivity(StatusDetailActivity.class,
                new Intent().putExtra("status", "addInterested_Status")).setup().get();
        RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        // The server data holds no other Interested client, so one row means the added record
        // arrived.
        waitUntil(() -> recyclerView.getChildCount() == 1);
        assertEquals("Delta Corp", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.companyNameTextView)).getText().toString());
    }

    @Test
    public void reportShowsTheCountsOfTheChosenPeriod() throws Exception {
        CallaricReportActivity activity = Robolectric.buildActivity(CallaricReportActivity.class).setup().get();
        // Today's calls of the registered number are 60 s outgoing and 30 s incoming: 90 s shows
        // as 00:01:30, from two distinct numbers, both connected, none missed.
        waitUntil(() -> "2".equals(text(activity, R.id.totalCalls)));
        assertEquals("00:01:30", text(activity, R.id.totalDuration));
        assertEquals("2", text(activity, R.id.uniqueCalls));
        assertEquals("2", text(activity, R.id.connectedCalls));
        assertEquals("1", text(activity, R.id.incomingCalls));
        assertEquals("1", text(activity, R.id.outgoingCalls));
        assertEquals("0", text(activity, R.id.missedCalls));

        ((Spinner) activity.findViewById(R.id.timeFilter)).setSelection(1);
        // Period index 1 leaves only the missed call dated a day earlier, so total and missed
        // become 1 and connected 0.
        waitUntil(() -> "1".equals(text(activity, R.id.totalCalls)));
        assertEquals("1", text(activity, R.id.missedCalls));
        assertEquals("0", text(activity, R.id.connectedCalls));
    }

    @Test
    public void reportForANumberWithoutCallsSaysSo() throws Exception {
        // Overrides the number the rule stored; the server has no calls under this one, so the
        // report shows its no-data toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("calllog_prefs", 0).edit()
                .putString("registered_number", "9000000009").commit();
        Robolectric.buildActivity(CallaricReportActivity.class).setup();
        waitUntil(() -> "No data available".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the detail screen for a client id and table name and returns once the company name is
     * filled, which marks the client fetch as done.
     */
    private static ActivityClientDetail openClient(String id, String status) throws InterruptedException {
        ActivityClientDetail activity = Robolectric.buildActivity(ActivityClientDetail.class, new Intent()
                .putExtra("client_id", id).putExtra("status_name", status)).setup().get();
        waitUntil(() -> !text(activity, R.id.inputCompanyName).isEmpty());
        return activity;
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads any TextView's text; EditText fields work too since EditText extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
