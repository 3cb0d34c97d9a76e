/*
 * Shows call statistics for a chosen time period, fetched from a server. onCreate attaches the
 * report layout, binds the eight counters and the spinner, loads "Today" at once and loads again
 * on each spinner selection. fetchCallReports reads the registered number and subdomain from
 * shared preferences, sends a GET on a worker thread and reads the whole body. It then hands that
 * text to parseAndDisplayCallReports, which reads the first element of a JSON array and posts the
 * values to the UI thread. Every failure is logged and shown as a short toast.
 */
package com.dorrevik.calling;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallaricReportActivity extends BaseActivity {

    private TextView totalCalls, totalDuration, uniqueCalls, connectedCalls;
    private TextView incomingCalls, outgoingCalls, missedCalls, rejectedCalls;
    private Spinner timeFilter;
    /**
     * Preferences file from which each fetch reads the "registered_number" and "subdomain" keys.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The report layout is attached under content_frame, so the text views below can be found
        // only after this inflate.
        getLayoutInflater().inflate(R.layout.activity_aric_report, findViewById(R.id.content_frame));

        // Initialize TextViews
        totalCalls = findViewById(R.id.totalCalls);
        totalDuration = findViewById(R.id.totalDuration);
        uniqueCalls = findViewById(R.id.uniqueCalls);
        connectedCalls = findViewById(R.id.connectedCalls);
        incomingCalls = findViewById(R.id.incomingCalls);
        outgoingCalls = findViewById(R.id.outgoingCalls);
        missedCalls = findViewById(R.id.missedCalls);
        rejectedCalls = findViewById(R.id.rejectedCalls);

        // Each item's toString text becomes the timefilter query value.
        timeFilter = findViewById(R.id.timeFilter);

        // Fetch call reports with default filter ("Today")
        fetchCallReports("Today");

        // Handle Spinner selection
        timeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item text goes to the server unchanged, so a spinner entry such as "Today"
                // is sent as "Today".
                String selectedTime = parent.getItemAtPosition(position).toString();
                fetchCallReports(selectedTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Default to "Today" if nothing is selected
                fetchCallReports("Today");
            }
        });
    }

    /**
     * Builds the request from preferences on the calling thread, then does all network work on a
     * new thread so the UI thread is not blocked. Android rejects network calls on the main
     * thread. Each call starts its own thread, so rapid spinner changes can overlap, and the views
     * end up showing whichever response is parsed last.
     */
    private void fetchCallReports(String timeFilterValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        // Missing keys fall back to empty strings, which still go into the URL unchanged.
        String registeredNumber = sharedPreferences.getString("registered_number", "");
        String subdomain = sharedPreferences.getString("subdomain", "");
        // The stored subdomain is used as the whole host name, with HTTPS always.
        String serverUrl = "https://" + subdomain + "/fetch_user_report";

        // The worker lambda captures timeFilterValue, registeredNumber and serverUrl, which are
        // all read before the thread starts.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Properly encode the parameters
                String urlParameters = "timefilter=" + URLEncoder.encode(timeFilterValue, "UTF-8") +
                        "&registeredNumber=" + URLEncoder.encode(registeredNumber, "UTF-8");

                // Build the complete URL with query parameters
                URL url = new URL(serverUrl + "?" + urlParameters);
                // Logs the full request URL, including the registered number in the query.
                Log.d("CallReport", "timeFilterValue: " + url);

                // Open connection and configure request
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                // Connect and read each time out after 10 seconds, and a timeout ends in the catch
                // block below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Handle response
                int responseCode = conn.getResponseCode();
                // For any status other than 200 the error body is read instead and then parsed as
                // JSON, which normally fails and shows "Error parsing data". getErrorStream can
                // return null when there is no body, and that also ends in the catch.
                InputStream inputStream = (responseCode == HttpURLConnection.HTTP_OK) ?
                        conn.getInputStream() : conn.getErrorStream();

                // Lines are joined without separators, which does not change a JSON body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Parse the response
                String responseData = response.toString();
                Log.d("CallReport", "Server Response: " + responseData);

                // Update UI with parsed data
                parseAndDisplayCallReports(responseData);

            } catch (Exception e) {
                Log.e("CallReportError", "Error fetching call reports", e);
                // A toast must be shown from the UI thread, so the message is posted there.
                runOnUiThread(() -> Toast.makeText(this, "Error fetching data", Toast.LENGTH_SHORT).show());
            } finally {
                // The connection is released whether the request succeeded or threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Expects a JSON array and uses only its first object. An empty array shows "No data
     * available". A body that is not an array, or any missing key, throws JSONException and shows
     * "Error parsing data". The views keep their previous values in both cases.
     */
    private void parseAndDisplayCallReports(String responseData) {
        try {
            JSONArray jsonArray = new JSONArray(responseData); 
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0); 
    
                int totalCallCount = jsonObject.getInt("total_calls");
                // The duration is shown exactly as the server formats it.
                String totalCallDuration = jsonObject.getString("call_duration");
                int uniqueCallCount = jsonObject.getInt("unique_clients");
                int connectedCallCount = jsonObject.getInt("connected_calls");
                int incomingCallCount = jsonObject.getInt("incoming");
                int outgoingCallCount = jsonObject.getInt("outgoing");
                int missedCallCount = jsonObject.getInt("missed");
                int rejectedCallCount = jsonObject.getInt("rejected");
    
                // All values are read before posting, so the UI code only sets text and cannot
                // throw a JSON error.
                runOnUiThread(() -> {
                // Formats with the device locale, so 42 shows as "42" with Western digits and in
                // local digits where the locale uses them.
                totalCalls.setText(String.format(Locale.getDefault(), "%d", totalCallCount));
                totalDuration.setText(totalCallDuration);
                uniqueCalls.setText(String.format(Locale.getDefault(), "%d", uniqueCallCount));
                connectedCalls.setText(String.format(Locale.getDefault(), "%d", connectedCallCount));
                incomingCalls.setText(String.format(Locale.getDefault(), "%d", incomingCallCount));
                outgoingCalls.setText(String.format(Locale.getDefault(), "%d", outgoingCallCount));
                missedCalls.setText(String.format(Locale.getDefault(), "%d", missedCallCount));
                rejectedCalls.setText(String.format(Locale.getDefault(), "%d", rejectedCallCount));


                });
            } else {
                runOnUiThread(() -> Toast.makeText(this, "No data available", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            Log.e("ParseError", "Error parsing JSON response", e);
            runOnUiThread(() -> Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show());
        }
    }
    
}
