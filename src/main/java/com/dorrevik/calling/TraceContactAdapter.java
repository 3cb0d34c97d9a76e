/*
 * Shows a list of client records as expandable rows and lets the user act on each one. Tapping a
 * row's id fetches that client's remark and status choices, current selection and dates on a
 * worker thread, then fills the row's spinners and date fields on the UI thread. The update button
 * posts the chosen values back the same way, and can send only after such a fetch, since the
 * spinners start empty. Every request builds its host from the "subdomain" preference, sends the
 * "registered_number" preference, and is posted back to the screen through a cast of the context
 * to Activity.
 */
package com.dorrevik.calling;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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
  * The context must be an Activity: both background requests post their results through a cast to
  * Activity and runOnUiThread, and it also starts the detail screen and the call intent.
  */
 public class TraceContactAdapter extends RecyclerView.Adapter<TraceContactAdapter.TraceContactViewHolder> {

    /**
     * activity_mom_fetch reads the same preferences file name; it supplies registered_number and
     * subdomain for every request built here.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";
    private Context context;
    /**
     * Kept as passed in, so getItemCount and onBindViewHolder read the caller's list, whatever
     * state it is in at that moment.
     */
    private List<ApiResponse> records;



    public TraceContactAdapter(Context context, List<ApiResponse> records) {
        this.context = context;
        this.records = records;
    }

    @NonNull
    @Override
    public TraceContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_record, parent, false);
        return new TraceContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TraceContactViewHolder holder, int position) {
        // Every listener below captures this record and is set again on each bind, so a recycled
        // row always acts on the record it currently shows.
        ApiResponse record = records.get(position);

        // Tapping either date field opens a picker that writes a zero-padded year-month-day string
        // into that field.
        holder.followUpDate.setOnClickListener(v -> {
            showDatePickerDialog(holder.followUpDate);
        });

        holder.leadDate.setOnClickListener(v -> {
            showDatePickerDialog(holder.leadDate);
        });

        holder.idTextView.setText(record.getId());
        holder.companyNameTextView.setText(record.getCompanyName());
        holder.contactPersonTextView.setText(record.getContactPerson());
        holder.mobileTextView.setText(record.getMobile());
        // A recycled row may still hold another record's panel, so it starts collapsed and empty.
        holder.expandedLayout.setVisibility(View.GONE);
        holder.remarkSpinner.setAdapter(null);
        holder.statusSpinner.setAdapter(null);
        holder.followUpDate.setText("");
        holder.leadDate.setText("");
        holder.momField.setText("");
        holder.contactIcon.setOnClickListener(v -> {
            // Extra keys are spelled exactly as the receiving screen must read them, including the
            // mixed-case "company_Name"; status_name carries the record's table value.
            Intent intent = new Intent(context, ActivityClientDetail.class);
            intent.putExtra("client_id", record.getId());
            intent.putExtra("status_name", record.getTable());
            intent.putExtra("company_Name", record.getCompanyName());

            context.startActivity(intent);
        });


        holder.idTextView.setOnClickListener(v -> {
            // The panel's current visibility picks the direction: a visible panel fades out, and
            // any other state triggers a fetch and a fade in.
            boolean isExpanded = holder.expandedLayout.getVisibility() == View.VISIBLE;

            if (isExpanded) {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(holder.expandedLayout, "alpha", 1f, 0f);
                fadeOut.setDuration(300);
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility becomes GONE only at the end of the animation, so the 300 ms
                        // fade is seen before the panel collapses.
                        holder.expandedLayout.setVisibility(View.GONE);
                    }
                });
                fadeOut.start();
            } else {
                // The fetch starts first because fetchDetailsForId sets the panel GONE before it
                // returns; the VISIBLE call below must come after it for the panel to show.
                fetchDetailsForId(record.getId(), holder, record.getTable());

                // Alpha is set to 0 before the panel becomes visible, so it appears without a
                // flash at full opacity and then fades in over 300 ms.
                holder.expandedLayout.setAlpha(0f);
                holder.loadingAnimation.setVisibility(View.VISIBLE);
                holder.expandedLayout.setVisibility(View.VISIBLE);

                // Hides the spinner after 2000 ms whether or not the reply has arrived; a reply
                // handled sooner hides it earlier in its own finally block.
                new Handler().postDelayed(() -> {
                    holder.loadingAnimation.setVisibility(View.GONE);
                }, 2000);

                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(holder.expandedLayout, "alpha", 0f, 1f);
                fadeIn.setDuration(300);
                fadeIn.start();
            }
        });



        holder.btnCall.setOnClickListener(v -> {
            String phoneNumber = record.getMobile();

            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                Toast.makeText(context, "Calling " + phoneNumber, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show();
            }
        });

        // A number that is neither null nor empty gets a Yes/No dialog first; the call is placed
        // only on Yes, and only while CALL_PHONE is granted.
        holder.btnCall.setOnClickListener(v -> {
            String phoneNumber = record.getMobile();

            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setTitle("Confirm Call")
                        .setMessage("Do you want to call " + phoneNumber + "?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // Check CALL_PHONE permission
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // Create an Intent to make a call
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                // ACTION_CALL with a tel: URI dials the number directly without
                                // the dialer's own confirmation, which is why the permission check
                                // comes first.
                                intent.setData(Uri.parse("tel:" + phoneNumber));
                                context.startActivity(intent); // Start the call
                            } else {
                                Toast.makeText(context, "Permission to make calls is required.", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)  // Dismiss dialog if "No" is clicked
                        .show();
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show();
            }
        });


        holder.updateButton.setOnClickListener(v -> {
            // Both spinners hold items only once an expand has loaded the details; until then there
            // is no remark or status to send.
            if (holder.remarkSpinner.getSelectedItem() == null || holder.statusSpinner.getSelectedItem() == null) {
                Toast.makeText(context, "Please enter all required fields", Toast.LENGTH_SHORT).show();
                return;
            }
            String selectedRemark = holder.remarkSpinner.getSelectedItem().toString();
            String newStatus = holder.statusSpinner.getSelectedItem().toString();
            // Each date field holds either a picker-formatted string or the date text copied from
            // the fetched details.
            String followUpDate = holder.followUpDate.getText().toString();
            String leadDate = holder.leadDate.getText().toString();
            String momText=holder.momField.getText().toString();

            // Both dates are required, while the mom text may be empty and is then sent as an
            // empty value.
            if (followUpDate.isEmpty() || leadDate.isEmpty()) {
                Toast.makeText(context, "Please enter all required fields", Toast.LENGTH_SHORT).show();
                return;
            }

            // Preferences are read at click time, so a subdomain or registered number saved since
            // the row was bound applies to this update.
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            String registeredNumber = preferences.getString("registered_number", "");
            String subdomain = preferences.getString("subdomain", "");
            String updateUrl = "https://" + subdomain + "/updateClientDetails";

            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    // Prepare the request URL with query parameters
                    String queryParam = "client_id=" + URLEncoder.encode(record.getId(), "UTF-8") +
                            "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") +
                            "&previousStatus=" + URLEncoder.encode(record.getTable(), "UTF-8") +
                            "&remark=" + URLEncoder.encode(selectedRemark, "UTF-8") +
                            "&status=" + URLEncoder.encode(newStatus, "UTF-8") +
                            "&follow_up_date=" + URLEncoder.encode(followUpDate, "UTF-8") +
                            "&lead_date=" + URLEncoder.encode(leadDate, "UTF-8") +
                    "&mom_data=" + URLEncoder.encode(momText, "UTF-8");

                    // All eight fields, each URL-encoded as UTF-8, travel in the query string;
                    // previousStatus is the record's table value and status is the spinner choice.
                    URL url = new URL(updateUrl + "?" + queryParam);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);

                    // Get server response
                    int responseCode = conn.getResponseCode();
                    // A non-200 reply is read from the error stream; only the response code, not
                    // the body, decides which toast appears.
                    InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    ((Activity) context).runOnUiThread(() -> {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Toast.makeText(context, "Details updated successfully", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(context, "Failed to update details", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    // Any exception while encoding, connecting or reading is logged and shown with
                    // the same failure toast as a non-200 reply.
                    Log.e("UpdateClient", "Error updating client details", e);
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to update details", Toast.LENGTH_SHORT).show());
                } finally {
                    // Runs on success and failure alike; conn is still null when the failure came
                    // before openConnection.
                    if (conn != null) conn.disconnect();
                }
            }).start();
        });


    }


    @Override
    public int getItemCount() {
        return records.size();
    }




    /**
     * The picker opens on today's date from the device calendar, and a chosen date replaces the
     * field's whole text.
     */
    private void showDatePickerDialog(EditText editText) {
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, selectedYear, selectedMonth, selectedDay) -> {
            // Format the selected date as a string
            String selectedDate = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
            // Picker months are zero-based, so month index 0 and day 5 are written as "-01-05"
            // after the four-digit year; Locale.US keeps the digits ASCII.
            editText.setText(selectedDate); // Set the date in the EditText
        }, year, month, day);

        datePickerDialog.show();
    }


    /**
     * Fills one row from the server on a new thread; the holder passed in may show another client
     * by the time the reply arrives, which the UI-thread check below handles.
     */
    private void fetchDetailsForId(String clientID, TraceContactViewHolder holder, String statusName) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");
        // Uses the same preference keys as the update request; statusName is the record's table
        // value and is sent as status_name.
        String urlString = "https://" + subdomain + "/getClientPartDetails";

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Prepare the request URL
                String queryParam = "client_id=" + URLEncoder.encode(clientID, "UTF-8") +
                        "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") +
                        "&status_name=" + URLEncoder.encode(statusName, "UTF-8");

                URL url = new URL(urlString + "?" + queryParam);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");

                // Get server response
                InputStream inputStream = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Lines are joined without separators, which leaves the JSON text parseable.
                String serverResponse = response.toString();

                // Parsing the response and updating the UI
                ((Activity) context).runOnUiThread(() -> {
                    try {
                        // Parsing starts at the first '[', so any text before the array is
                        // skipped. With no '[', or when the row has since been rebound to another
                        // client, the row is left unchanged.
                        int jsonStartIndex = serverResponse.indexOf("[");
                        if (jsonStartIndex != -1 && clientID.equals(holder.idTextView.getText().toString())) {
                            String jsonArrayString = serverResponse.substring(jsonStartIndex);
                            JSONArray jsonArray = new JSONArray(jsonArrayString);

                            if (jsonArray.length() > 0) {

                                // Only the first element of the array is used; an empty array
                                // leaves the row as onBindViewHolder reset it.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);


                                // Any missing key or non-object entry throws into the catch below,
                                // which keeps whatever was already applied to the row before the
                                // throw.
                                JSONArray allRemarks = jsonObject.getJSONArray("all_remark");
                                JSONArray allStatus = jsonObject.getJSONArray("all_status");

                                String remark = jsonObject.getString("remark");
                                String status = jsonObject.getString("status");
                                String followUpDate = jsonObject.getString("followUpDate");
                                String leadDate = jsonObject.getString("leadDate");

                                List<String> remarks = new ArrayList<>();
                                for (int i = 0; i < allRemarks.length(); i++) {
                                    remarks.add(allRemarks.getJSONObject(i).getString("remark"));
                                }

                                ArrayAdapter<String> remarkAdapter = new ArrayAdapter<>(context,
                                        android.R.layout.simple_spinner_item, remarks);
                                remarkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                holder.remarkSpinner.setAdapter(remarkAdapter);


                                List<String> stats = new ArrayList<>();
                                for (int i = 0; i < allStatus.length(); i++) {
                                    stats.add(allStatus.getJSONObject(i).getString("stat"));
                                }



                                ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(context,
                                        android.R.layout.simple_spinner_item, stats);
                                statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                holder.statusSpinner.setAdapter(statusAdapter);




                                // The saved remark and status are preselected by exact string
                                // match: with all_status entries "A" and "B" and status "B",
                                // indexOf gives 1. A value not found leaves the spinner on its
                                // first item.
                                int remarkPosition = remarks.indexOf(remark);
                                if (remarkPosition >= 0) {
                                    holder.remarkSpinner.setSelection(remarkPosition);
                                }

                                int statusPosition = stats.indexOf(status);
                                if (statusPosition >= 0) {
                                    holder.statusSpinner.setSelection(statusPosition);
                                }

                                // Dates are copied as the server sends them, so their format may
                                // differ from the picker's.
                                holder.followUpDate.setText(followUpDate);
                                holder.leadDate.setText(leadDate);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FetchStatus", "Error parsing response", e);
                    } finally {
                        // Hide the loading animation once data is parsed and UI is updated
                        holder.loadingAnimation.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                // A failure before the UI post gets a toast. The spinner is then hidden by the
                // 2000 ms timer in onBindViewHolder.
                Log.e("FetchStatus", "Error fetching status records", e);
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Error fetching client details", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();

        // Runs as soon as the thread starts, before any reply; on the expand path the caller sets
        // the panel VISIBLE right after, so the panel stays shown.
        holder.expandedLayout.setVisibility(View.GONE);
    }




    public static class TraceContactViewHolder extends RecyclerView.ViewHolder {

        TextView idTextView, companyNameTextView, contactPersonTextView, mobileTextView;
        ImageView btnCall, contactIcon;
        LinearLayout expandedLayout;
        Spinner remarkSpinner, statusSpinner;
        EditText leadDate, followUpDate, momField;
        Button updateButton;
        ProgressBar loadingAnimation;

        /**
         * Finds each view once per inflated row, so every later bind reuses these references
         * rather than searching the layout again.
         */
        public TraceContactViewHolder(@NonNull View itemView) {
            super(itemView);

            idTextView = itemView.findViewById(R.id.idTextView);
            companyNameTextView = itemView.findViewById(R.id.companyNameTextView);
            contactPersonTextView = itemView.findViewById(R.id.contactPersonTextView);
            mobileTextView = itemView.findViewById(R.id.mobileTextView);
            btnCall = itemView.findViewById(R.id.btnCall);
            loadingAnimation = itemView.findViewById(R.id.loadingAnimation);
            expandedLayout = itemView.findViewById(R.id.expandedLayout);
            remarkSpinner = itemView.findViewById(R.id.remarkSpinner);
            statusSpinner = itemView.findViewById(R.id.statusSpinner);
            followUpDate = itemView.findViewById(R.id.followUpDate);
            leadDate = itemView.findViewById(R.id.leadDate);
            momField = itemView.findViewById(R.id.momField);
            updateButton = itemView.findViewById(R.id.updateButton);
            contactIcon=itemView.findViewById(R.id.contactIcon);
        }
    }
}
