/*
 * Shows the MOM entries for one client in a scrolling list of cards. onCreate reads the client id
 * and company name from the launching intent, writes them into the two headings and starts
 * fetchMomData. That method posts the client id to the stored subdomain's fetch_mom_sec endpoint
 * on a new thread, then on the UI thread parses the reply as a JSON array and passes each element
 * to addMomCard. addMomCard inflates one card per entry into momContainer, the state the three
 * methods share, and gives each card its own expand toggle. momContainer must be found before the
 * fetch starts, since the UI-thread callback writes into it.
 */
package com.dorrevik.calling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activity_mom_fetch extends AppCompatActivity {
    /**
     * The adapter uses the same file name; here it supplies the subdomain that forms the request
     * host.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";
    private String headerCompanyName;
    /**
     * Cards are appended here, and existing children are cleared only when a reply holds at least
     * one entry.
     */
    private LinearLayout momContainer;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mom_data);


        // Get the LinearLayout from the layout
        momContainer = findViewById(R.id.momContainer);

        TextView companyNameHeading = findViewById(R.id.companyNameHeading);
        TextView mobileNumberHeading = findViewById(R.id.mobileNumberHeading);

        // The client id is shown in the mobile-number heading and is the only value sent to the
        // server.
        String clientId = getIntent().getStringExtra("client_id");
        headerCompanyName = getIntent().getStringExtra("headerCompanyName");

        companyNameHeading.setText(headerCompanyName);
        mobileNumberHeading.setText(clientId);


        // Fetch the MOM data when the activity is created
        fetchMomData(clientId);
    }

    // Function to fetch MOM data from the server
    private void fetchMomData(String clientId) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");
        // The host is the stored subdomain, and the request carries the client id in the query
        // string.
        String urlString = "https://" + subdomain + "/fetch_mom_sec";

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Prepare the request URL

                String queryParam = "client_id=" + URLEncoder.encode(clientId, "UTF-8");

                URL url = new URL(urlString + "?" + queryParam);
                // Logs the full request URL, client id included, at debug level.
                Log.d("MOMFetch", "Request URL: " + url);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                int responseCode = conn.getResponseCode();
                // A non-200 body is read from the error stream and then parsed the same way, so an
                // error body that is not a JSON array ends in the parse-error toast.
                InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String serverResponse = response.toString();
                Log.d("MOMFetch", "Server Response: " + serverResponse);

                // Parse the response
                runOnUiThread(() -> {
                    try {
                        // Here the whole body must be a JSON array with no leading text; anything
                        // else is logged and shown in a toast.
                        JSONArray jsonArray = new JSONArray(serverResponse);
                        // Existing children are removed only when there are entries to replace
                        // them; an empty array leaves the container unchanged.
                        if (jsonArray.length() > 0) {
                            momContainer.removeAllViews();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Each entry needs all five keys; the first missing one throws, ends
                            // the loop and leaves the cards already added in place.
                            String id = jsonObject.getString("id");
                            String by_name = jsonObject.getString("by_name");
                            String to_name = jsonObject.getString("to_name");
                            String para = jsonObject.getString("para");
                            String created = jsonObject.getString("created_at");

                            // Pass extracted values to addMomCard function
                            addMomCard(by_name,id, to_name, para,created);
                        }
                    } catch (JSONException e) {
                        Log.e("MOMFetch", "Error parsing JSON", e);
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                Log.e("MOMFetch", "Error fetching MOM data", e);
                // Network failures show the exception message in a toast, as JSON failures above
                // do.
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // Function to inflate and populate the MOM card layout
    private void addMomCard(String userName, String momId, String contactPerson, String momText,String created_at) {
        // Inflate the MOM card layout
        View momCardView = LayoutInflater.from(this).inflate(R.layout.item_mom_record, momContainer, false);

        // Get references to views
        TextView momUser = momCardView.findViewById(R.id.momUser);
        // Each card is inflated with attachToRoot false and added explicitly at the end, so the
        // container's layout params apply without attaching it twice.
        TextView momdate = momCardView.findViewById(R.id.momdate);

        TextView momTo = momCardView.findViewById(R.id.momTo);



        EditText momField = momCardView.findViewById(R.id.momField);
        LinearLayout expandedLayout = momCardView.findViewById(R.id.expandedLayout);
        ImageView btnExpand = momCardView.findViewById(R.id.btnExpand); // This is the expand button

        // Populate the data
        momUser.setText("User: "+userName);
        // by_name is shown after "User: ", created_at after "Date: " and to_name after "Client: ",
        // in the order addMomCard receives them.
        momdate.setText("Date: "+created_at);
        momTo.setText("Client: "+contactPerson);
        // The entry text is shown in an EditText inside the card's expandable part.
        momField.setText(momText);

        // Toggle expanded/collapsed state
        btnExpand.setOnClickListener(v -> {
            // Only GONE counts as collapsed; any other visibility collapses the section on the tap
            // and switches the icon back to expand.
            if (expandedLayout.getVisibility() == View.GONE) {
                // Expand the layout
                expandedLayout.setVisibility(View.VISIBLE);
                btnExpand.setImageResource(R.drawable.ic_collapse); // Set the collapse icon
            } else {
                // Collapse the layout
                expandedLayout.setVisibility(View.GONE);
                btnExpand.setImageResource(R.drawable.ic_expand); // Set the expand icon
            }
        });

        // Add the inflated card to the MOM container
        momContainer.addView(momCardView);
    }
}
