/*
 * Collects a new client's details from a form and sends them to the company server as URL query
 * parameters, after loading the remark and status choices from the same server. onCreate places
 * the form inside the layout set up by BaseActivity, wires the two date fields to a date picker
 * and the submit button to addNewClient, then starts fetchRemarkAndStatusOptions. That fetch runs
 * on a background thread and hands the raw reply to parseAndDisplayOptions on the UI thread, which
 * fills the two spinners that submission depends on. addNewClient reads the host and registered
 * number from the shared preferences file, checks the required fields, and sends the request on
 * its own thread. The screen closes only when the server answers with HTTP 200.
 */
package com.dorrevik.calling;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRecordInServer extends BaseActivity {

    /**
     * Bound once in onCreate and read only by addNewClient; leadDate and followUpDate get their
     * text from showDatePickerDialog.
     */
    private EditText inputCompanyName, inputContactPerson, inputMob1, inputMob2;
    private EditText inputEmailId1, inputEmailId2, inputState, inputCity, inputPincode;
    private EditText inputWebsite, inputWhatsappNo, inputDepart, inputDesign,  inputReff, inputOthers;
    private EditText inputKeyword, leadDate, followUpDate,momField;
    /**
     * Same file name that BaseActivity and CallLogUpdateService open, so registered_number and
     * subdomain here are the values saved for the whole app.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById finds content_frame only because super.onCreate has already set the base
        // layout as the content view, so the call to super must stay first.
        getLayoutInflater().inflate(R.layout.activity_add_record, findViewById(R.id.content_frame));
        // Initialize EditTexts
        inputCompanyName = findViewById(R.id.inputCompanyName);
        inputContactPerson = findViewById(R.id.inputContactPerson);
        inputMob1 = findViewById(R.id.inputMob1);
        inputMob2 = findViewById(R.id.inputMob2);
        inputEmailId1 = findViewById(R.id.inputEmailId1);
        inputEmailId2 = findViewById(R.id.inputEmailId2);
        inputState = findViewById(R.id.inputState);
        inputCity = findViewById(R.id.inputCity);
        inputPincode = findViewById(R.id.inputPincode);
        inputWebsite = findViewById(R.id.inputWebsite);
        inputWhatsappNo = findViewById(R.id.inputWhatsappNo);
        inputDepart = findViewById(R.id.inputDepart);
        inputDesign = findViewById(R.id.inputDesign);
        inputReff = findViewById(R.id.inputReff);
        inputOthers = findViewById(R.id.inputOthers);
        inputKeyword = findViewById(R.id.inputKeyword);
        leadDate = findViewById(R.id.leadDate);
        followUpDate = findViewById(R.id.followUpDate);
        momField = findViewById(R.id.momField);
        // Set click listener to open DatePickerDialog for followUpDate
        followUpDate.setOnClickListener(v -> showDatePickerDialog(followUpDate));
        // Both date fields end up holding yyyy-MM-dd text from the picker, and addNewClient sends
        // that text unchanged as lead_date and followup_date.
        leadDate.setOnClickListener(v -> showDatePickerDialog(leadDate));
        // Button to add details
        Button btnAddClient = findViewById(R.id.updateButton);
        // Submission reads the remark and status spinners. fetchRemarkAndStatusOptions below fills
        // them asynchronously from the server.
        btnAddClient.setOnClickListener(v -> addNewClient());
        // Fetch remark and status options
        fetchRemarkAndStatusOptions();
    }
    /**
     * Displays a DatePickerDialog and sets the selected date to the given EditText.
     */
    private void showDatePickerDialog(final EditText editText) {
        // The dialog opens on today's date in the device's default time zone. Calendar.MONTH is
        // zero-based, which is why the listener adds one.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // Locale.US keeps the digits ASCII whatever the device language is. For
                    // example, the third month arrives as 2 and is written as 03, and day 5 is
                    // written as 05.
                    String selectedDate = String.format(Locale.US,
                            "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    editText.setText(selectedDate);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }
    /**
     * Reads every form field, then requires a selection in both spinners and non-empty mobile 1,
     * keyword, lead date and follow-up date. Only after that does it start a thread for the
     * request. Optional fields are still sent, as empty parameters, rather than left out.
     */
    private void addNewClient() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        // Falls back to an empty string when nothing was saved, and the request is then sent with
        // an empty registered_number.
        final String registeredNumber = prefs.getString("registered_number", "");
        String subdomain = prefs.getString("subdomain", "");
        String apiUrl = "https://" + subdomain + "/addNew_Client";

        // Get user inputs
        String companyName = inputCompanyName.getText().toString().trim();
        String contactPerson = inputContactPerson.getText().toString().trim();
        String mob1 = inputMob1.getText().toString().trim();
        String mob2 = inputMob2.getText().toString().trim();
        String emailId1 = inputEmailId1.getText().toString().trim();
        String emailId2 = inputEmailId2.getText().toString().trim();
        String state = inputState.getText().toString().trim();
        String city = inputCity.getText().toString().trim();
        String pincode = inputPincode.getText().toString().trim();
        String website = inputWebsite.getText().toString().trim();
        String whatsappNo = inputWhatsappNo.getText().toString().trim();
        String depart = inputDepart.getText().toString().trim();
        String design = inputDesign.getText().toString().trim();
        String reff = inputReff.getText().toString().trim();
        String others = inputOthers.getText().toString().trim();
        String keyword = inputKeyword.getText().toString().trim();
        String ldate = leadDate.getText().toString().trim();
        String fdate = followUpDate.getText().toString().trim();
        String mom = momField.getText().toString().trim();
        // The selected item's text is submitted as is, so it is whatever label the server sent in
        // "remark" or "stat", or "N/A" where that field was missing. Until the options have loaded
        // the spinners are empty, and there is nothing to submit.
        Spinner remarkSpinner = findViewById(R.id.remarkSpinner);
        Spinner statusSpinner = findViewById(R.id.statusSpinner);
        // This check runs before toString so it is never called on a null selection. The
        // text-field check below shows the same message.
        if (remarkSpinner.getSelectedItem() == null || statusSpinner.getSelectedItem() == null) {
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }
        String selectedRemark = remarkSpinner.getSelectedItem().toString();
        String selectedStatus = statusSpinner.getSelectedItem().toString();
        // Validate required fields
        if (mob1.isEmpty() || keyword.isEmpty() ||
                ldate.isEmpty() || fdate.isEmpty() ) {
            // Any one of these four being empty stops the submission. Every other text field may
            // stay empty.
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }

        // Android does not allow network calls on the main thread, so the request runs here. The
        // lambda uses the strings already read on the UI thread, so edits made after the tap do
        // not change what is sent.
        Thread thread = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Build query parameters
                String queryParams = "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") +
                        "&company_name=" + URLEncoder.encode(companyName, "UTF-8") +
                        "&contact_person=" + URLEncoder.encode(contactPerson, "UTF-8") +
                        "&mobile1=" + URLEncoder.encode(mob1, "UTF-8") +
                        "&mobile2=" + URLEncoder.encode(mob2, "UTF-8") +
                        "&email1=" + URLEncoder.encode(emailId1, "UTF-8") +
                        "&email2=" + URLEncoder.encode(emailId2, "UTF-8") +
                        "&state=" + URLEncoder.encode(state, "UTF-8") +
                        "&city=" + URLEncoder.encode(city, "UTF-8") +
                        "&pincode=" + URLEncoder.encode(pincode, "UTF-8") +
                        "&website=" + URLEncoder.encode(website, "UTF-8") +
                        "&whatsapp=" + URLEncoder.encode(whatsappNo, "UTF-8") +
                        "&department=" + URLEncoder.encode(depart, "UTF-8") +
                        "&designation=" + URLEncoder.encode(design, "UTF-8") +
                        "&reff=" + URLEncoder.encode(reff, "UTF-8") +
                        "&others=" + URLEncoder.encode(others, "UTF-8") +
                        "&keyword=" + URLEncoder.encode(keyword, "UTF-8") +
                        "&lead_date=" + URLEncoder.encode(ldate, "UTF-8") +
                        "&followup_date=" + URLEncoder.encode(fdate, "UTF-8") +
                        "&momText=" + URLEncoder.encode(mom, "UTF-8") +
                        "&selectedRemark=" + URLEncoder.encode(selectedRemark, "UTF-8") +
                        "&selectedStatus=" + URLEncoder.encode(selectedStatus, "UTF-8");

                // The parameter string starts with "&", so the URL reads
                // "addNew_Client?&registered_number=...". Values are form-encoded as UTF-8, so
                // "New Delhi" is sent as "New+Delhi".
                URL url = new URL(apiUrl + "?" + queryParams);
                Log.d("UpdateClient", "Request URL: " + url); // Log the full URL
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                // Considering POST request even though no data is sent in body
                int responseCode = conn.getResponseCode();

                BufferedReader reader;
                // Any code other than 200 takes this branch, and later shows the failure toast
                // whatever the body says.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators. The result is only logged, never parsed.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String finalResponse = response.toString();
                Log.d("UpdateClient", "Server Response: " + finalResponse);

                // Toasts and finish must run on the UI thread. responseCode is the value taken on
                // the worker thread, and 200 alone counts as success.
                runOnUiThread(() -> {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Toast.makeText(this, "Client details updated successfully!", Toast.LENGTH_SHORT).show();
                        // Finish the activity after update
                        finish();
                    } else {
                        Toast.makeText(this, "Failed to update client details", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Exceptions from building the URL, connecting or reading all land here. Their
                // message is shown to the user through the UI thread.
                Log.e("UpdateClient", "Error updating client details", e);
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                // conn is still null if the failure happened before openConnection, hence the
                // check.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        thread.start();
    }
    /**
     * Asks custom_apis for the remark and status choices on a background thread, then passes the
     * raw reply text to parseAndDisplayOptions on the UI thread. Until the spinners are filled,
     * addNewClient turns submissions away because nothing is selected. On an exception a toast is
     * shown and the spinners stay empty.
     */
    private void fetchRemarkAndStatusOptions() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        final String registeredNumber = prefs.getString("registered_number", "");
        String subdomain = prefs.getString("subdomain", "");
        String apiUrl = "https://" + subdomain + "/custom_apis";

            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    // Build query parameter
                    // As with the submit request, the query starts with "&". The server receives
                    // fetch_statusAremark=true.
                    String queryParam = "&fetch_statusAremark=" + URLEncoder.encode("true", "UTF-8");

                    URL url = new URL(apiUrl + "?" + queryParam);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");

                    BufferedReader reader;
                    // A non-200 reply is also read, from the error stream, so
                    // parseAndDisplayOptions gets whatever text the server sent in either case.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String responseData = response.toString();
                    // The parser creates adapters and sets them on views, so it has to run on the
                    // UI thread.
                    runOnUiThread(() -> parseAndDisplayOptions(responseData));
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Error fetching client details", Toast.LENGTH_SHORT).show());
                    Log.e("ClientDetailError", "Error fetching client details", e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }).start();

    }

    /**
     * Expects a JSON array starting at the first '[' whose first object holds remarkAll and
     * statusAll, which are arrays of objects carrying remark and stat. Text before the bracket is
     * dropped, so a reply of some text followed by [{...}] still parses. With no bracket or an
     * empty array, the spinners are left as they were. A missing key or malformed JSON ends in the
     * catch, which shows a toast.
     */
    private void parseAndDisplayOptions(String responseData) {
        Log.e("ClientDetailError", "responseData" + responseData);
        try {
            int startIndex = responseData.indexOf("["); // Find the start of the JSON array
            if (startIndex != -1) {
                String jsonArrayString = responseData.substring(startIndex);
                JSONArray jsonArray = new JSONArray(jsonArrayString);

                if (jsonArray.length() > 0) {
                    // Extract the first object in the array
                    JSONObject remarkAndStatusData = jsonArray.getJSONObject(0);

                    // Populate Remark Spinner
                    JSONArray remarkAllArray = remarkAndStatusData.getJSONArray("remarkAll");
                    List<String> remarkList = new ArrayList<>();
                    for (int i = 0; i < remarkAllArray.length(); i++) {
                        JSONObject remarkObj = remarkAllArray.getJSONObject(i);
                        remarkList.add(remarkObj.optString("remark", "N/A")); // Extract "remark" field
                    }

                    // Create adapter for the remark spinner
                    ArrayAdapter<String> remarkAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, remarkList);
                    remarkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    Spinner remarkSpinner = findViewById(R.id.remarkSpinner);
                    // Setting an adapter with items selects the first one, so a non-empty list
                    // lets addNewClient pass its spinner check even if the user never opens the
                    // spinner.
                    remarkSpinner.setAdapter(remarkAdapter);

                    // Populate Status Spinner
                    JSONArray statusAllArray = remarkAndStatusData.getJSONArray("statusAll");
                    List<String> statusList = new ArrayList<>();
                    for (int i = 0; i < statusAllArray.length(); i++) {
                        JSONObject statusObj = statusAllArray.getJSONObject(i);
                        statusList.add(statusObj.optString("stat", "N/A")); // Extract "stat" field
                    }

                    // Create adapter for the status spinner
                    ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusList);
                    statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    Spinner statusSpinner = findViewById(R.id.statusSpinner);
                    statusSpinner.setAdapter(statusAdapter);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing client details", Toast.LENGTH_SHORT).show();
            Log.e("ClientDetailParseError", "Error parsing client details", e);
        }
    }
}
