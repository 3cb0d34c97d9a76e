/*
 * Robolectric tests of the client screens, with the TestServer rule in place. Their assertions
 * expect its data: Alpha Traders, then Beta Mills, in the Hot list, and Gamma Foods in the New
 * list. The tests drive the status list and the trace search through their real views. Rows expand
 * when their id is tapped, load their details asynchronously, and send a status update that
 * changes or empties the list; the call button asks before dialing. Replies arrive off the main
 * thread, so each step waits with waitUntil for a visible effect and idles the main looper before
 * reading rows laid out after an adapter change.
 */
package com.dorrevik.calling;

import static com.dorrevik.calling.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientListsTest {
    @Rule
    public final TestServer server = new TestServer(true);

    @Test
    public void statusListShowsItsClientsAndAnUpdatedClientLeavesIt() throws Exception {
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class,
                new Intent().putExtra("status", "addHot_Status")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Two rows are expected; only the first shows the section heading and the second hides it.
        waitUntil(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Hot Status", text(row, R.id.selectedStatusHeading));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.selectedStatusHeading).getVisibility());
        assertEquals("Alpha Traders", text(row, R.id.companyNameTextView));

        // The spinner and dates are read only after expand has waited for the row's details.
        Spinner statusSpinner = expand(row);
        assertEquals("Hot", statusSpinner.getSelectedItem());
        assertEquals("2026-01-05", text(row, R.id.leadDate));
        assertEquals("2026-02-10", text(row, R.id.followUpDate));

        // Position 1 is a status other than Hot, so after the update the client leaves this list
        // and the reload shows only Beta Mills.
        statusSpinner.setSelection(1);
        row.findViewById(R.id.updateButton).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Idling lays out the rows for the new adapter before a child is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beta Mills", text(list.getChildAt(0), R.id.companyNameTextView));
    }

    @Test
    public void rowAsksBeforeCallingAndOpensTheClientWhoseMoveShowsOnReturn() throws Exception {
        ActivityController<StatusDetailActivity> screen = Robolectric.buildActivity(StatusDetailActivity.class,
                new Intent().putExtra("status", "addHot_Status")).setup();
        StatusDetailActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);

        // The call must go to the second row's number, and only after the user confirms.
        TestServer.assertCallsAfterConfirming(activity, row.findViewById(R.id.btnCall), "9222222222");

        // Update needs both dates.
        expand(row);
        ((EditText) row.findViewById(R.id.leadDate)).setText("");
        row.findViewById(R.id.updateButton).performClick();
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast());

        // The contact icon must open the client's detail screen with its id, list name and company
        // as extras.
        row.findViewById(R.id.contactIcon).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityClientDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("client_id"));
        assertEquals("addHot_Status", detail.getStringExtra("status_name"));
        assertEquals("Beta Mills", detail.getStringExtra("company_Name"));

        // Moved to Warm in the detail screen, the client is gone from the Hot list the user returns to.
        screen.pause().stop();
        ActivityClientDetail client = Robolectric.buildActivity(ActivityClientDetail.class, detail).setup().get();
        Spinner statusSpinner = client.findViewById(R.id.statusSpinner);
        // The detail screen fills its spinner only after its own load finishes, so the selection
        // waits for the adapter.
        waitUntil(() -> statusSpinner.getAdapter() != null);
        // Position 3 is Warm, the same index the trace test uses.
        statusSpinner.setSelection(3);
        client.findViewById(R.id.updateButton).performClick();
        waitUntil(client::isFinishing);
        // Resuming runs onResume again, which reloads the list; Beta Mills, now Warm, is gone from
        // it.
        screen.restart().start().resume();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha Traders", text(list.getChildAt(0), R.id.companyNameTextView));
    }

    @Test
    public void traceFindsClientsByMobileAndByCompanyAndUpdatesThem() throws Exception {
        TraceContactActivity activity = Robolectric.buildActivity(TraceContactActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A trace by mobile (position 0) must match Beta Mills only.
        search(activity, 0, "9222222222");
        waitUntil(() -> list.getChildCount() == 1 && "Beta Mills".equals(text(list.getChildAt(0), R.id.companyNameTextView)));

        // Lower-case "gamma" is expected to find Gamma Foods.
        search(activity, 1, "gamma");
        waitUntil(() -> "Gamma Foods".equals(text(list.getChildAt(0), R.id.companyNameTextView)));
        View row = list.getChildAt(0);
        Spinner statusSpinner = expand(row);
        // The row knows the list it was found in, so its details load from there.
        assertEquals("New", statusSpinner.getSelectedItem());
        statusSpinner.setSelection(3);
        row.findViewById(R.id.updateButton).performClick();
        waitUntil(() -> "Details updated successfully".equals(ShadowToast.getTextOfLatestToast()));

        // The old adapter is kept so the wait can notice the new search's reply; the same company
        // would otherwise look unchanged.
        RecyclerView.Adapter<?> found = list.getAdapter();
        search(activity, 1, "gamma");
        waitUntil(() -> list.getAdapter() != found);
        shadowOf(Looper.getMainLooper()).idle();
        View updated = list.getChildAt(0);
        assertEquals("Warm", expand(updated).getSelectedItem());
        updated.findViewById(R.id.contactIcon).performClick();
        // After the move, the row's list name follows the new status.
        assertEquals("addWarm_Status", shadowOf(activity).getNextStartedActivity().getStringExtra("status_name"));

        ((EditText) updated.findViewById(R.id.leadDate)).setText("");
        updated.findViewById(R.id.updateButton).performClick();
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsWaitForTheirDetailsAndForgetThemWhenReboundToAnotherClient() throws Exception {
        StatusDetailActivity statusList = Robolectric.buildActivity(StatusDetailActivity.class,
                new Intent().putExtra("status", "addHot_Status")).setup().get();
        RecyclerView list = statusList.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        assertReboundRowForgetsItsClient(list);

        TraceContactActivity trace = Robolectric.buildActivity(TraceContactActivity.class).setup().get();
        RecyclerView found = trace.findViewById(R.id.recyclerView);
        // "9" matches more than one client, so the first row can be rebound to another client.
        search(trace, 0, "9");
        waitUntil(() -> found.getChildCount() > 1);
        assertReboundRowForgetsItsClient(found);
    }

    @Test
    public void traceRefusesAnEmptyValue() {
        TraceContactActivity activity = Robolectric.buildActivity(TraceContactActivity.class).setup().get();
        search(activity, 0, " ");
        assertEquals("Please enter a value to search", ShadowToast.getTextOfLatestToast());
    }

    private static void search(TraceContactActivity activity, int traceBy, String value) {
        ((Spinner) activity.findViewById(R.id.spinnerTraceBy)).setSelection(traceBy);
        ((EditText) activity.findViewById(R.id.inputTraceValue)).setText(value);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    /**
     * Update sends nothing before the row's details arrive; rebound to another client (as a
     * recycled row is), the row drops the first client's late details and clears loaded ones.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void assertReboundRowForgetsItsClient(RecyclerView list) throws InterruptedException {
        // Cleared so that the toast checked below comes from this update and not from an earlier
        // step.
        ShadowToast.reset();
        View row = list.getChildAt(0);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        Spinner statusSpinner = row.findViewById(R.id.statusSpinner);
        // The id tap starts the details load, and Update is tapped before the load ends; it must
        // be refused even though both dates are filled.
        row.findViewById(R.id.idTextView).performClick();
        ((EditText) row.findViewById(R.id.leadDate)).setText("2026-03-01");
        ((EditText) row.findViewById(R.id.followUpDate)).setText("2026-03-15");
        row.findViewById(R.id.updateButton).performClick();
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast());

        // Rebinding to position 1 while the first client's details are still loading: the loader
        // must end hidden, the row collapsed and the spinner without an adapter, so the late reply
        // is dropped.
        adapter.onBindViewHolder(holder, 1);
        waitUntil(() -> row.findViewById(R.id.loadingAnimation).getVisibility() == View.GONE);
        assertEquals(View.GONE, row.findViewById(R.id.expandedLayout).getVisibility());
        assertNull(statusSpinner.getAdapter());

        expand(row);
        // Rebinding after the details have loaded must collapse the row and clear the spinner and
        // the dates.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, row.findViewById(R.id.expandedLayout).getVisibility());
        assertNull(statusSpinner.getAdapter());
        assertEquals("", text(row, R.id.leadDate));
    }

    /** Taps the row's id and waits for its details; returns the status spinner. */
    private static Spinner expand(View row) throws InterruptedException {
        row.findViewById(R.id.idTextView).performClick();
        Spinner statusSpinner = row.findViewById(R.id.statusSpinner);
        // The spinner's adapter is set only when the details arrive, so waiting for it means
        // waiting for them.
        waitUntil(() -> statusSpinner.getAdapter() != null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandedLayout).getVisibility());
        return statusSpinner;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
