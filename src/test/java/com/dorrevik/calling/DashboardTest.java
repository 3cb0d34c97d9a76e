/*
 * Checks the main dashboard under Robolectric: the phone permission request and the call log
 * service it gates, the drawer's navigation and swipe, and the default dialer menu item. Before
 * each test the preferences get a profile name and registered number and a MainActivity is built,
 * so onCreate has already asked for permissions when a test starts. The call log is served by
 * CallLogProvider, registered under the call log authority, so the service reads three fixed rows;
 * no server is used here.
 */
package com.dorrevik.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Order matters: the tests compare it with the request's array and pass results position by
     * position.
     */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private MainActivity activity;

    /** The device's call log: two calls of the registered number and one of another number. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE});
            // Rows come newest date first; two belong to the registered number and the middle one
            // to another number, which the dashboard must leave out.
            cursor.addRow(new Object[]{TestServer.USER_MOBILE, 3});
            cursor.addRow(new Object[]{"9555555555", 2});
            cursor.addRow(new Object[]{TestServer.USER_MOBILE, 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openDashboard() {
        // Seeded before the activity is built, so its header can show this name and number.
        RuntimeEnvironment.getApplication().getSharedPreferences("calllog_prefs", 0).edit()
                .putString("profile_name", "Test User").putString("registered_number", TestServer.USER_MOBILE).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void dashboardAsksForThePhonePermissionsThenShowsTheRegisteredNumbersCalls() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CALL_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Nothing is started before the permission answer arrives.
        assertNull(shadowOf(activity).getNextStartedService());
        // Only the call log read is granted, matching the results array below; the other two
        // denials must not stop the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // Registered under CallLog.AUTHORITY so the service's query reaches CallLogProvider.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(CallLogUpdateService.class.getName(), service.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, then the main looper is idled so
        // whatever the service posts to the screen is applied.
        Robolectric.buildIntentService(CallLogUpdateService.class, service).create().get().onHandleIntent(service);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the two registered-number rows are listed, each followed by a newline.
        assertEquals(TestServer.USER_MOBILE + "\n" + TestServer.USER_MOBILE + "\n",
                ((TextView) activity.findViewById(R.id.callLogTextView)).getText().toString());
        assertEquals("Test User", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(TestServer.USER_MOBILE, ((TextView) activity.findViewById(R.id.profile_phone)).getText().toString());
    }

    @Test
    public void refusedCallLogStartsNothingAndGrantedPermissionsAreNotAskedAgain() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Denying the call log read shows this toast and starts no service, even with the other
        // two granted.
        assertEquals("Permission to read the call log is required.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PERMISSIONS);
        // With every permission already granted, a new dashboard asks for nothing and starts the
        // service at once.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(CallLogUpdateService.class.getName(), shadowOf(granted).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        int[] statusItems = {R.id.status_new, R.id.status_client, R.id.status_rejected, R.id.status_warm,
                R.id.status_interested, R.id.status_hot};
        String[] statuses = {"addNew_Status", "addClient_Status", "addRejected_Status", "addWarm_Status",
                "addInterested_Status", "addHot_Status"};
        // statusItems and statuses are paired by index, so both arrays must keep the same length
        // and order.
        for (int i = 0; i < statusItems.length; i++) {
            menu.performIdentifierAction(statusItems[i], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(StatusDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(statuses[i], next.getStringExtra("status"));
        }
        // Paired by index with screens as well; the dashboard item starts MainActivity again.
        int[] screenItems = {R.id.menu_trace_contact, R.id.callaric_report, R.id.addRecord, R.id.menu_dashboard};
        Class<?>[] screens = {TraceContactActivity.class, CallaricReportActivity.class, AddRecordInServer.class,
                MainActivity.class};
        for (int i = 0; i < screenItems.length; i++) {
            menu.performIdentifierAction(screenItems[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rightSwipeOpensTheDrawerAndBackClosesIt() {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        long t = SystemClock.uptimeMillis();
        // A rightward swipe: down at x 60, move to 160, up at 300 within 80 ms, with y drifting
        // only 10 px.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 160, 305, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 300, 310, 0));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Back with the drawer open closes the drawer and leaves the activity running.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuItemAsksForTheDialerRole() {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_default_dialer));
        // Without the dialer role available, choosing the item ends in the failure toast.
        assertEquals("Unable to set default dialer.", ShadowToast.getTextOfLatestToast());

        // Once the role is available, the activity requests it for a result with request code 1.
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_default_dialer));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(RoleManager.ROLE_DIALER, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
    }

    /**
     * Advances the main looper by 60 frames of 16 ms, about 960 ms, calling computeScroll after
     * each so the drawer's settle animation moves as drawing would move it.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }
}
