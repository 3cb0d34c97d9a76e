/*
 * Loads one client record from a server, shows it in an editable form and sends the edited record
 * back. onCreate binds the views, reads the client_id, status_name and company_Name extras, and
 * starts fetchClientDetails. That method fetches the record on a background thread and hands the
 * response to parseAndDisplayClientDetails on the UI thread, which fills the text fields, the
 * header contact line and both spinners. updateClientDetails posts the form back and needs the
 * spinners to be filled first. Both network calls build their host from the subdomain stored in
 * the calllog_prefs preferences. The call, SMS and WhatsApp buttons read the header contact line.
 */
package com.dorrevik.calling;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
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

/**
 * Screen for one client: its form is filled from a fetch when it opens, and it can be edited and
 * sent back, or used to call or message the client.
 */
public class ActivityClientDetail extends AppCompatActivity {

    /**
     * Filled either from the server's followUpDate value or by the date picker as yyyy-MM-dd, and
     * required before an update is sent.
     */
    private EditText followUpDate;
    /**
     * Both network methods read registered_number and subdomain from this preferences file; the
     * subdomain becomes the host of each request URL.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";
    /**
     * Holds the server's id for the record, and updateClientDetails sends this text, not the
     * intent extra, as client_id.
     */
    private TextView client_id;
    private TextView clientName;
    /**
     * Set to "M: " plus the mobile number, and the call, SMS and WhatsApp buttons all take their
     * number from this text.
     */
    private TextView clientContact;
    private EditText inputCompanyName;
    private EditText inputContactPerson;
    private EditText inputMob1;
    private EditText inputMob2;
    private EditText inputEmailId1;
    private EditText inputEmailId2;
    private EditText inputState;
    private EditText inputCity;
    private EditText inputPincode;
    private EditText inputWebsite;
    private EditText inputWhatsappNo;
    private EditText inputDepart;
    private EditText inputDesign;
    private EditText inputReff;
    private EditText inputOthers;
    private EditText inputKeyword;
    /**
     * Opens activity_mom_fetch for this client.
     */
    private ImageView mom_button;
    private EditText leadDate;
    /**
     * parseAndDisplayClientDetails never fills this field, so it sends only what the user types,
     * as momText.
     */
    private EditText momField;


    /**
     * Binds every view, wires the listeners and starts the fetch, so the form stays empty until
     * the server answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_detail);
        client_id = findViewById(R.id.client_id);
        clientName = findViewById(R.id.client_name);
        clientContact = findViewById(R.id.client_contact);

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

        // Both date fields take their value from a picker on click instead of being typed.
        followUpDate.setOnClickListener(v -> showDatePickerDialog(followUpDate));
        leadDate.setOnClickListener(v -> showDatePickerDialog(leadDate));


        // status_name is captured here, used for the fetch, and later sent as previousStatus by
        // the update button, so it stays the status the screen opened with.
        String clientId = getIntent().getStringExtra("client_id");
        String status_name = getIntent().getStringExtra("status_name");
        String headerCompanyName = getIntent().getStringExtra("company_Name");

        mom_button = findViewById(R.id.mom_button);
        Button btnUpdateClient = findViewById(R.id.updateButton);
        btnUpdateClient.setOnClickListener(v -> updateClientDetails(status_name));

        // Passes the intent's client id, which may be null, and the header company name on to the
        // minutes screen.
        mom_button.setOnClickListener(v -> {
            Intent intent = new Intent(ActivityClientDetail.this, activity_mom_fetch.class);
            intent.putExtra("client_id", clientId);
            intent.putExtra("headerCompanyName", headerCompanyName);
            startActivity(intent);
        });

        // Without an id nothing is fetched, so the spinners stay empty and any update stops at the
        // spinner check.
        if (clientId != null) {
            fetchClientDetails(clientId, status_name);
        } else {
            Toast.makeText(this, "Client ID is missing", Toast.LENGTH_SHORT).show();
        }

        // Find buttons by their IDs
        ImageView whatsapp_button = findViewById(R.id.whatsapp_button);
        ImageView message_button = findViewById(R.id.message_button);
        ImageView call_button = findViewById(R.id.call_button);

        // The whole header text is passed, "M: " prefix included; openWhatsApp strips the letters,
        // colon and space afterwards.
        whatsapp_button.setOnClickListener(v -> {
            String mobileNumber = clientContact.getText().toString().trim();
            openWhatsApp(mobileNumber);
        });

        // The text is passed as is; openSMSApp drops every non-digit, the "M: " prefix among them.
        message_button.setOnClickListener(v -> {
            String phoneNumber = clientContact.getText().toString();
            openSMSApp(phoneNumber);
        });

        // clientContact holds "M: " plus the client's mobile; the prefix is dropped before calling.
        call_button.setOnClickListener(v -> {
            String phoneNumber = clientContact.getText().toString().replaceFirst("^M: ", "").trim();
            // For a header of "M: " with no number, removing the prefix leaves an empty string and
            // the Invalid toast shows.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("Confirm Call")
                        .setMessage("Do you want to call " + phoneNumber + "?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // The call starts only if CALL_PHONE is already granted; this handler
                            // shows a toast and never asks for the permission.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + phoneNumber));
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, "Permission to make calls is required.", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Opens the default messaging app on an empty draft to the given number; only an empty string
     * counts as missing.
     */
    private void openSMSApp(String phoneNumber) {
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Mobile number is missing!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Clean the phone number by removing any non-numeric characters
            String formattedNumber = phoneNumber.replaceAll("[^0-9]", "");
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("smsto:" + formattedNumber));
            // Start with an empty message body
            sendIntent.putExtra("sms_body", "");
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open SMS app!", Toast.LENGTH_SHORT).show();
            Log.e("SMSError", "Error opening SMS app", e);
        }
    }

    /**
     * Opens a WhatsApp chat with the number through a chooser that offers both the regular and the
     * Business app.
     */
    private void openWhatsApp(String phoneNumber) {
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "Mobile number is missing!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Numbers without a leading "+" get +91. For "M: 9876543210" this gives "+91M:
            // 9876543210", which the next line turns into "+919876543210".
            String formattedNumber = phoneNumber.startsWith("+") ? phoneNumber : "+91" + phoneNumber;
            formattedNumber = formattedNumber.replaceAll("[^+0-9]", "");

            // Regular WhatsApp
            Intent regularWhatsApp = new Intent(Intent.ACTION_VIEW);
            // A wa.me link opens a chat with that number; setPackage makes this intent go only to
            // the regular app.
            regularWhatsApp.setData(Uri.parse("https://wa.me/" + formattedNumber));
            regularWhatsApp.setPackage("com.whatsapp");

            // WhatsApp Business
            Intent businessWhatsApp = new Intent(Intent.ACTION_VIEW);
            businessWhatsApp.setData(Uri.parse("https://wa.me/" + formattedNumber));
            businessWhatsApp.setPackage("com.whatsapp.w4b");

            // Create chooser to let user pick between WhatsApp and WhatsApp Business
            Intent chooser = Intent.createChooser(regularWhatsApp, "Choose WhatsApp App");
            // EXTRA_INITIAL_INTENTS adds the Business intent to the chooser as a second entry.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{businessWhatsApp});
            startActivity(chooser);

        } catch (Exception e) {
            // Any exception here, whatever its cause, gets this same toast.
            Toast.makeText(this, "WhatsApp is not installed!", Toast.LENGTH_SHORT).show();
            Log.e("WhatsAppError", "Error opening WhatsApp", e);
        }
    }

    /**
     * Checks the form, then sends every field as query parameters to updateAllData on a background
     * thread and closes the screen on HTTP 200.
     */
    private void updateClientDetails(String previousStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");
        String urlString = "https://" + subdomain + "/updateAllData";

        // Get all form data
        String clientId = client_id.getText().toString().trim();
        String companyName = inputCompanyName.getText().toString().trim();
        String contactPerson = inputContactPerson.getText().toString().trim();
        String mobile1 = inputMob1.getText().toString().trim();
        String mobile2 = inputMob2.getText().toString().trim();
        String email1 = inputEmailId1.getText().toString().trim();
        String email2 = inputEmailId2.getText().toString().trim();
        String state = inputState.getText().toString().trim();
        String city = inputCity.getText().toString().trim();
        String pincode = inputPincode.getText().toString().trim();
        String website = inputWebsite.getText().toString().trim();
        String whatsapp = inputWhatsappNo.getText().toString().trim();
        String department = inputDepart.getText().toString().trim();
        String designation = inputDesign.getText().toString().trim();
        String reff = inputReff.getText().toString().trim();
        String others = inputOthers.getText().toString().trim();
        String keyword = inputKeyword.getText().toString().trim();
        String leadDateStr = leadDate.getText().toString().trim();
        String followUpDateStr = followUpDate.getText().toString().trim();
        String momText = momField.getText().toString().trim();

        // Get spinner values
        Spinner remarkSpinner = findViewById(R.id.remarkSpinner);
        Spinner statusSpinner = findViewById(R.id.statusSpinner);
        // Both spinners get their items only from parseAndDisplayClientDetails; until then there is
        // no remark or status to send.
        if (remarkSpinner.getSelectedItem() == null || statusSpinner.getSelectedItem() == null) {
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }
        String selectedRemark = remarkSpinner.getSelectedItem().toString();
        String selectedStatus = statusSpinner.getSelectedItem().toString();


        // Basic validation
        if (mobile1.isEmpty() || keyword.isEmpty() || leadDateStr.isEmpty() || followUpDateStr.isEmpty()) {
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create new thread for network operation
        Thread thread = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Encode parameters
                String queryParam = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        + "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8")
                        + "&previousStatus=" + URLEncoder.encode(previousStatus, "UTF-8")
                        + "&company_name=" + URLEncoder.encode(companyName, "UTF-8")
                        + "&contact_person=" + URLEncoder.encode(contactPerson, "UTF-8")
                        + "&mobile1=" + URLEncoder.encode(mobile1, "UTF-8")
                        + "&mobile2=" + URLEncoder.encode(mobile2, "UTF-8")
                        + "&email1=" + URLEncoder.encode(email1, "UTF-8")
                        + "&email2=" + URLEncoder.encode(email2, "UTF-8")
                        + "&state=" + URLEncoder.encode(state, "UTF-8")
                        + "&city=" + URLEncoder.encode(city, "UTF-8")
                        + "&pincode=" + URLEncoder.encode(pincode, "UTF-8")
                        + "&website=" + URLEncoder.encode(website, "UTF-8")
                        + "&whatsapp=" + URLEncoder.encode(whatsapp, "UTF-8")
                        + "&department=" + URLEncoder.encode(department, "UTF-8")
                        + "&designation=" + URLEncoder.encode(designation, "UTF-8")
                        + "&reff=" + URLEncoder.encode(reff, "UTF-8")
                        + "&others=" + URLEncoder.encode(others, "UTF-8")
                        + "&keyword=" + URLEncoder.encode(keyword, "UTF-8")
                        + "&lead_date=" + URLEncoder.encode(leadDateStr, "UTF-8")
                        + "&followup_date=" + URLEncoder.encode(followUpDateStr, "UTF-8")
                        + "&momText=" + URLEncoder.encode(momText, "UTF-8")
                        + "&selectedRemark=" + URLEncoder.encode(selectedRemark, "UTF-8")
                        + "&selectedStatus=" + URLEncoder.encode(selectedStatus, "UTF-8");

                // All the data travels in the query string. The connection is set to POST, but no
                // body is written to it.
                URL url = new URL(urlString + "?" + queryParam);
                // The logged URL contains every form value and the registered number.
                Log.d("UpdateClient", "Request URL: " + url);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                // Get response
                int responseCode = conn.getResponseCode();
                InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String serverResponse = response.toString();
                Log.d("UpdateClient", "Server Response: " + serverResponse);

                // Toasts and finish must run on the UI thread. Success depends only on the status
                // code, because the response body is only logged.
                runOnUiThread(() -> {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Toast.makeText(this, "Client details updated successfully!", Toast.LENGTH_SHORT).show();
                        // Closes the screen on success, so the user returns to the previous one.
                        finish(); // Close activity and return to previous screen
                    } else {
                        Toast.makeText(this, "Failed to update client details", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                Log.e("UpdateClient", "Error updating client details", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) {
                    // Disconnects on every path, success or failure.
                    conn.disconnect();
                }
            }
        });

        thread.start();
    }

    /**
     * Sends a GET to getClientPartDetails with the client id, registered number and status name,
     * then hands the raw body to the parser.
     */
    private void fetchClientDetails(String clientId, String status_name) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");
        String urlString = "https://" + subdomain + "/getClientPartDetails";

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // A null status_name makes URLEncoder.encode throw, which ends in the catch below
                // with the fetch error toast.
                String queryParam = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") + "&status_name=" + URLEncoder.encode(status_name, "UTF-8");
                URL url = new URL(urlString + "?" + queryParam);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");

                // Check the response code
                InputStream inputStream;
                // A non-200 body is also read and passed to the parser, which acts on it only if
                // it holds a JSON array.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                // Read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String responseData = response.toString();

                // Parsing fills views, so it has to run on the UI thread.
                runOnUiThread(() -> {
                    parseAndDisplayClientDetails(responseData);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error fetching client details", Toast.LENGTH_SHORT).show();
                });
                Log.e("ClientDetailError", "Error fetching client details", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Opens a date picker set to today and writes the chosen date into the given field as
     * yyyy-MM-dd.
     */
    private void showDatePickerDialog(EditText editText) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // Format date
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
     * Parses the first client object in the response and fills the spinners and text fields from
     * it, in that order.
     */
    private void parseAndDisplayClientDetails(String responseData) {
        Log.e("ClientDetailError", "responseData" + responseData);
        try {

            // Everything before the first "[" is skipped, so the array may follow leading text. A
            // response with no "[" or an empty array changes nothing and shows no toast.
            int jsonStartIndex = responseData.indexOf("[");
            if (jsonStartIndex != -1) {
                String jsonArrayString = responseData.substring(jsonStartIndex);
                JSONArray jsonArray = new JSONArray(jsonArrayString);

                if (jsonArray.length() > 0) {
                    // Only the first object is used, even if the array holds more.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // getJSONArray and getString throw if the key is missing, and that ends in the
                    // catch. Because the spinners are filled before the text fields, a missing
                    // status key leaves the remarks filled and the fields empty.
                    JSONArray allRemarks = jsonObject.getJSONArray("all_remark");

                    // Retrieve the selected remark from the response
                    String remark = jsonObject.getString("remark");

                    // Extract remarks into a list
                    List<String> remarksList = new ArrayList<>();
                    for (int i = 0; i < allRemarks.length(); i++) {
                        // An entry without a "remark" key shows as "N/A".
                        remarksList.add(allRemarks.getJSONObject(i).optString("remark", "N/A"));
                    }

                    // Populate the Spinner with the remark list
                    ArrayAdapter<String> remarkAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, remarksList);
                    remarkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner remarkSpinner = findViewById(R.id.remarkSpinner);
                    remarkSpinner.setAdapter(remarkAdapter);

                    // The server's remark is selected only on an exact match; otherwise the
                    // spinner keeps its first item, which the update then sends.
                    if (!remark.isEmpty() && remarksList.contains(remark)) {
                        int selectedPosition = remarksList.indexOf(remark);
                        remarkSpinner.setSelection(selectedPosition);
                    }


                    // *** Populate the "Status" Spinner as well ***
                    JSONArray allStatus = jsonObject.getJSONArray("all_status");
                    String status = jsonObject.getString("status");

                    List<String> statusList = new ArrayList<>();
                    for (int i = 0; i < allStatus.length(); i++) {
                        // Status entries use the key "stat", not "status".
                        statusList.add(allStatus.getJSONObject(i).optString("stat", "N/A"));
                    }

                    ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusList);
                    statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner statusSpinner = findViewById(R.id.statusSpinner);
                    statusSpinner.setAdapter(statusAdapter);

                    // If a status is returned, preselect it in the spinner
                    if (!status.isEmpty() && statusList.contains(status)) {
                        int selectedPosition = statusList.indexOf(status);
                        statusSpinner.setSelection(selectedPosition);
                    }

                    // Set data to fields
                    String title_id = jsonObject.optString("id", "");
                    // This server id is what updateClientDetails later sends as client_id.
                    client_id.setText(title_id);

                    String company_name = jsonObject.optString("company_name", "");
                    clientName.setText(company_name);
                    inputCompanyName.setText(company_name);

                    // optString without a default also gives an empty string for a missing key,
                    // the same as the calls that pass "".
                    String contact_person = jsonObject.optString("contact_person");
                    inputContactPerson.setText(contact_person);

                    String mobile = jsonObject.optString("mobile", "");
                    inputMob1.setText(mobile);
                    // The "M: " prefix added here is what the call button removes and what the SMS
                    // and WhatsApp helpers filter out.
                    clientContact.setText("M: " + mobile);

                    String mobile2 = jsonObject.optString("mobile2", "");
                    inputMob2.setText(mobile2);

                    String email = jsonObject.optString("email", "");
                    inputEmailId1.setText(email);

                    String email2 = jsonObject.optString("email2");
                    inputEmailId2.setText(email2);

                    String state = jsonObject.optString("state", "");
                    inputState.setText(state);

                    String city = jsonObject.optString("city", "");
                    inputCity.setText(city);

                    String pincode = jsonObject.optString("pincode", "");
                    inputPincode.setText(pincode);

                    String website = jsonObject.optString("website", "");
                    inputWebsite.setText(website);

                    String whatsapp = jsonObject.optString("whatsapp", "");
                    inputWhatsappNo.setText(whatsapp);

                    String department = jsonObject.optString("department", "");
                    inputDepart.setText(department);

                    String designation = jsonObject.optString("designation");
                    inputDesign.setText(designation);

                    String reff = jsonObject.optString("reff", "");
                    inputReff.setText(reff);

                    String other = jsonObject.optString("other", "");
                    inputOthers.setText(other);

                    String keyword = jsonObject.optString("keyword", "");
                    inputKeyword.setText(keyword);

                    // The two date keys are read as camelCase and shown exactly as sent, with no
                    // reformatting to the picker's yyyy-MM-dd.
                    String lead_date = jsonObject.optString("leadDate", "");
                    Log.d("sd", "lead_date" + lead_date);
                    leadDate.setText(lead_date);

                    String followup_date = jsonObject.optString("followUpDate", "");
                    followUpDate.setText(followup_date);

                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing client details", Toast.LENGTH_SHORT).show();
            Log.e("ClientDetailParseError", "Error parsing client details", e);
        }
    }
}
