package com.dorrevik.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The dashboard: shows the registered number's calls that CallLogUpdateService reads from the
 * call log, and offers to make this app the default dialer.
 */
public class MainActivity extends BaseActivity {

    private TextView callLogTextView;

    private final BroadcastReceiver callLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callLogTextView.setText(intent.getStringExtra("callLogData"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_main, findViewById(R.id.content_frame));
        callLogTextView = findViewById(R.id.callLogTextView);

        // The service's broadcast is limited to this package, so the receiver need not be exported.
        registerReceiver(callLogReceiver, new IntentFilter("com.example.calllog.UPDATE_CALL_LOG"),
                Context.RECEIVER_NOT_EXPORTED);
        startService(new Intent(this, CallLogUpdateService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_default_dialer) {
            DefaultDialerHelper.requestDefaultDialer(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callLogReceiver);
        super.onDestroy();
    }
}
