/*
 * Runs on an IntentService worker thread each time it is started, ignoring the intent's contents.
 * It reads the device call log newest first and keeps the numbers that exactly equal the saved
 * registered number. It then broadcasts them as newline-separated text to receivers in this app.
 */
package com.dorrevik.calling;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;

public class CallLogUpdateService extends IntentService {

    public CallLogUpdateService() {
        super("CallLogUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        updateCallLogs();
    }

    private void updateCallLogs() {
        SharedPreferences sharedPreferences = getSharedPreferences("calllog_prefs", Context.MODE_PRIVATE);
        String assignedNumber = sharedPreferences.getString("registered_number", "");

        // Reading the call log requires the READ_CALL_LOG permission. A null cursor ends the work
        // without sending any broadcast.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            return;
        }

        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        StringBuilder filteredCallLog = new StringBuilder();

        while (cursor.moveToNext()) {
            String number = cursor.getString(numberIndex);
            // Filter by assigned mobile number
            if (number.equals(assignedNumber)) {
                filteredCallLog.append(number).append("\n");
            }
        }
        cursor.close();

        // Broadcast the filtered call log data
        Intent updateIntent = new Intent("com.example.calllog.UPDATE_CALL_LOG");
        // setPackage limits delivery to this app's own receivers.
        updateIntent.setPackage(getPackageName());
        // Holds an empty string when nothing matched. For example, three matching calls give the
        // number three times, each followed by a newline.
        updateIntent.putExtra("callLogData", filteredCallLog.toString());
        sendBroadcast(updateIntent);
    }
}
