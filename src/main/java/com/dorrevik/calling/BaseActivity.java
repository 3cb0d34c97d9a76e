/*
 * Base screen for the app's activities. It sets the drawer layout and shows the saved profile name
 * and registered number in the navigation header. A left-to-right fling anywhere opens the drawer,
 * and drawer menu choices route to other screens. Subclasses such as AddRecordInServer call
 * super.onCreate first and then inflate their own layout into its content frame. Every touch
 * passes through the gesture detector before normal dispatch, and Back closes an open drawer
 * before leaving the screen.
 */
package com.dorrevik.calling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class BaseActivity extends AppCompatActivity {

    protected DrawerLayout drawerLayout;
    private GestureDetector gestureDetector;

    private static final String PREFERENCES_FILE = "calllog_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        String registeredNumber = prefs.getString("registered_number", "");
        String subdomain = prefs.getString("subdomain", "");
        String name = prefs.getString("profile_name", "");
        // Initialize drawer layout and navigation view
        drawerLayout = findViewById(R.id.drawerLayout);
        NavigationView navigationView = findViewById(R.id.navigationView);
        // Access the profile name TextView from the header view
        View headerView = navigationView.getHeaderView(0); // Get the header view
        TextView profileName = headerView.findViewById(R.id.profile_name);
        TextView profilePhone = headerView.findViewById(R.id.profile_phone);

        // Set the desired text for the profile name
        profileName.setText(name);
        profilePhone.setText(registeredNumber);

        // Setup swipe gestures
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Minimum distance in pixels and speed in pixels per second that a fling must exceed.
            // For example, a 150 px rightward fling at 300 px/s opens the drawer, while a 90 px
            // one does not.
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Only mostly horizontal, rightward flings act. A right-to-left or mostly vertical
                // fling returns false and goes through to normal dispatch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            // Swipe left to right
                            openDrawer();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Set navigation view item selected listener
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigationItemSelected(item);
            return true;
        });
    }

    private void openDrawer() {
        // Skips the call when the drawer is already open, so repeated swipes change nothing.
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // This runs before the view tree sees the event. When a fling opens the drawer, the
        // lifting event that completes it is consumed and child views never receive it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void handleNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Stays null for the items that open a screen directly, so only the six status items reach
        // StatusDetailActivity.
        String status = null;

        if (itemId == R.id.status_new) {
            status = "addNew_Status";
        } else if (itemId == R.id.status_client) {
            status = "addClient_Status";
        } else if (itemId == R.id.status_rejected) {
            status = "addRejected_Status";
        } else if (itemId == R.id.status_warm) {
            status = "addWarm_Status";
        } else if (itemId == R.id.status_interested) {
            status = "addInterested_Status";
        } else if (itemId == R.id.status_hot) {
            status = "addHot_Status";
        } else if (itemId == R.id.menu_trace_contact) {
            // Start TraceContactActivity when the menu item is clicked
            Intent intent = new Intent(this, TraceContactActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.callaric_report) {
            // Start CallaricReportActivity when the menu item is clicked
            Intent intent = new Intent(this, CallaricReportActivity.class);
            startActivity(intent);
        }else if (itemId == R.id.addRecord) {
            // Start AddRecordInServer when the menu item is clicked
            Intent intent = new Intent(this, AddRecordInServer.class);
            startActivity(intent);
        }else if (itemId == R.id.menu_dashboard) {
            // Start MainActivity when the menu item is clicked
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Handle the status selection and navigate to StatusDetailActivity
        if (status != null) {
            Intent intent = new Intent(this, StatusDetailActivity.class);
            // StatusDetailActivity receives the chosen key under the extra status. For example,
            // the hot item sends addHot_Status.
            intent.putExtra("status", status);
            startActivity(intent);
        }

        // Close the drawer
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does the activity
        // handle Back normally.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
