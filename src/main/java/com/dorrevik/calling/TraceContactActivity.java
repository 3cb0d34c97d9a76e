/*
 * Searches the company server for clients by one field and lists the matches. The spinner position
 * picks the field name, the trimmed input is the value, and the registered number and subdomain
 * come from the sign-in preferences. Together they form a GET query, which is sent with
 * HttpURLConnection on a plain background thread. The JSON array in the reply is parsed with Gson
 * into ApiResponse rows and passed, on the UI thread, to a new TraceContactAdapter. A status other
 * than 200, or any exception, shows a toast instead and leaves the old list in place.
 */
package com.dorrevik.calling;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the server's clients, in whatever status list they sit, by the field chosen in the spinner
 * and the value typed, and lists them with TraceContactAdapter.
 */
public class TraceContactActivity extends BaseActivity {

    private static final String PREFERENCES_FILE = "calllog_prefs";
    // The spinner's labels and the client fields they search, in the same order.
    private static final String[] TRACE_BY_LABELS = {"Mobile", "Company Name", "Contact Person"};
    /**
     * For example, position 1, labelled "Company Name", sends trace_by=company_name.
     */
    private static final String[] TRACE_BY_FIELDS = {"mobile", "company_name", "contact_person"};
    private Spinner spinnerTraceBy;
    private EditText inputTraceValue;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_trace_contact, findViewById(R.id.content_frame));
        spinnerTraceBy = findViewById(R.id.spinnerTraceBy);
        inputTraceValue = findViewById(R.id.inputTraceValue);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ArrayAdapter<String> traceByAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TRACE_BY_LABELS);
        traceByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTraceBy.setAdapter(traceByAdapter);

        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(v -> traceContact());
    }

    private void traceContact() {
        // The spinner position is used directly as the index into TRACE_BY_FIELDS.
        String traceBy = TRACE_BY_FIELDS[spinnerTraceBy.getSelectedItemPosition()];
        String traceValue = inputTraceValue.getText().toString().trim();
        if (traceValue.isEmpty()) {
            Toast.makeText(this, "Please enter a value to search", Toast.LENGTH_SHORT).show();
            return;
        }
        // The preferences are read on the UI thread before the worker starts, and the lambda
        // captures the values.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");
        String urlString = "https://" + subdomain + "/trace_contact";

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Every value is URL-encoded; e.g. "Alpha & Co" is sent as Alpha+%26+Co, so the &
                // cannot split the query.
                String queryParam = "trace_by=" + URLEncoder.encode(traceBy, "UTF-8")
                        + "&trace_value=" + URLEncoder.encode(traceValue, "UTF-8")
                        + "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8");
                conn = (HttpURLConnection) new URL(urlString + "?" + queryParam).openConnection();
                conn.setRequestMethod("GET");

                // getResponseCode sends the request. Any status except 200, including other 2xx
                // codes, counts as a failed search.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> Toast.makeText(this, "Failed to search contacts", Toast.LENGTH_SHORT).show());
                    return;
                }
                // Each found client carries "table", the status list it sits in.
                List<ApiResponse> records = Arrays.asList(new Gson().fromJson(
                        new InputStreamReader(conn.getInputStream()), ApiResponse[].class));
                // The adapter is replaced before the empty check, so an empty result both clears
                // the old rows and tells the user.
                runOnUiThread(() -> {
                    recyclerView.setAdapter(new TraceContactAdapter(this, records));
                    if (records.isEmpty()) {
                        Toast.makeText(this, "No contacts found", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Any failure, from a bad URL to unreadable JSON, ends up here, and the
                // exception's own message is shown to the user.
                Log.e("TraceContact", "Error searching contacts", e);
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                // conn is still null when the failure came before openConnection, for example
                // during encoding.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
