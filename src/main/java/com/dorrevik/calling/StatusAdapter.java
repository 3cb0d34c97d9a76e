/*
 * Shows client records for one status as RecyclerView rows, each of which can expand into an edit
 * panel. Tapping a row's id starts fetchDetailsForId on a background thread, and its result fills
 * that row's spinners and date fields on the UI thread. The update button then reads the panel on
 * the UI thread and sends it from another thread, calling UpdateCallback after an HTTP 200. Every
 * request builds its host and registered number from the same SharedPreferences file. Results come
 * back through runOnUiThread, so the context must be an Activity. refreshData reloads every record
 * into the same list the adapter displays.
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
 * The records list passed to the constructor is stored as is, so refreshData's clear and addAll
 * change the caller's list object too.
 */
public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {

    private List<ApiResponse> records;
    private Context context;
    /**
     * The raw status key, sent to the server unchanged; for example "addHot_Status" shows as the
     * heading "Hot Status" but is posted as previousStatus "addHot_Status".
     */
    private String selectedStatus;
    private static final String PREFERENCES_FILE = "calllog_prefs";
    /**
     * May be null; it is checked before each call.
     */
    private UpdateCallback updateCallback;

    public interface UpdateCallback {
        /**
         * Receives the status this adapter was built with, not the new status chosen in the row's
         * spinner.
         */
        void onUpdate(String selectedStatus);
    }

    public StatusAdapter(Context context, List<ApiResponse> records, String selectedStatus, UpdateCallback updateCallback) {
        this.context = context;
        this.records = records;
        this.selectedStatus = selectedStatus;
        this.updateCallback = updateCallback;
    }

    @NonNull
    @Override
    public StatusAdapter.StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_record, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
        ApiResponse record = records.get(position);
        // Strip the "add" prefix and "_Status" suffix for the heading text
        String modifiedStatus = selectedStatus.replaceFirst("^add", "").replaceFirst("_Status$", "");
        // Both date fields are filled through the picker, which writes the text as yyyy-MM-dd.
        holder.followUpDate.setOnClickListener(v -> showDatePickerDialog(holder.followUpDate));

        holder.leadDate.setOnClickListener(v -> showDatePickerDialog(holder.leadDate));



        // Only the first row carries the heading, so the list shows one title above all records.
        if (position == 0) {
            holder.selectedStatusHeading.setVisibility(View.VISIBLE);
            holder.selectedStatusHeading.setText(modifiedStatus + " Status");
        } else {
            holder.selectedStatusHeading.setVisibility(View.GONE);
        }

        holder.idTextView.setText(String.valueOf(record.getId()));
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

        // Opens the detail screen with the client id, the raw status key and the company name as
        // extras.
        holder.contactIcon.setOnClickListener(v -> {
            String clientId = record.getId();
            Intent intent = new Intent(context, ActivityClientDetail.class);
            intent.putExtra("client_id", clientId);
            intent.putExtra("status_name", selectedStatus);
            intent.putExtra("company_Name",record.getCompanyName());
            context.startActivity(intent);
        });


        holder.idTextView.setOnClickListener(v -> {
            // The panel's current visibility decides the direction, so one tap collapses an open
            // panel and the next one reopens it with fresh data.
            boolean isExpanded = holder.expandedLayout.getVisibility() == View.VISIBLE;
            if (isExpanded) {
                ObjectAnimator collapseAnimator = ObjectAnimator.ofFloat(holder.expandedLayout, "alpha", 1f, 0f);
                collapseAnimator.setDuration(300);
                // The panel becomes GONE only after the fade ends, so it keeps its space while
                // fading out.
                collapseAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        holder.expandedLayout.setVisibility(View.GONE);
                    }
                });
                collapseAnimator.start();
            } else {
                // fetchDetailsForId hides the panel before it returns, so the panel must be made
                // visible after this call and not before it.
                fetchDetailsForId(record.getId(), holder, selectedStatus);

                holder.expandedLayout.setAlpha(0f);
                holder.loadingAnimation.setVisibility(View.VISIBLE);
                holder.expandedLayout.setVisibility(View.VISIBLE);

                // The loader is hidden after two seconds whatever happens; a successful fetch may
                // hide it sooner.
                new Handler().postDelayed(() -> {
                    holder.loadingAnimation.setVisibility(View.GONE);
                }, 2000);

                ObjectAnimator expandAnimator = ObjectAnimator.ofFloat(holder.expandedLayout, "alpha", 0f, 1f);
                expandAnimator.setDuration(300);
                expandAnimator.start();
            }
        });




        holder.btnCall.setOnClickListener(v -> {
            String phoneNumber = record.getMobile();

            // A null or empty number never reaches the dialog.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setTitle("Confirm Call")
                        .setMessage("Do you want to call " + phoneNumber + "?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // The permission is checked only when the user confirms; this code
                            // never requests it and shows a toast instead.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + phoneNumber));
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(context, "Permission to make calls is required.", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show();
            }
        });


        holder.updateButton.setOnClickListener(v -> {
            // The spinners get items only from fetchDetailsForId; until the row's details have
            // loaded there is no remark or status to send.
            if (holder.remarkSpinner.getSelectedItem() == null || holder.statusSpinner.getSelectedItem() == null) {
                Toast.makeText(context, "Please enter all required fields", Toast.LENGTH_SHORT).show();
                return;
            }
            String selectedRemark = holder.remarkSpinner.getSelectedItem().toString();
            String newStatus = holder.statusSpinner.getSelectedItem().toString();
            String followUpDate = holder.followUpDate.getText().toString();
            String leadDate = holder.leadDate.getText().toString();
            String momText = holder.momField.getText().toString();

            // Only the two dates are required here; the minutes text may be empty.
            if (followUpDate.isEmpty() || leadDate.isEmpty()) {
                Toast.makeText(context, "Please enter all required fields", Toast.LENGTH_SHORT).show();
                return;
            }

            // The host and registered number are read on the UI thread before the worker starts,
            // together with the view values above.
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            String registeredNumber = preferences.getString("registered_number", "");
            String subdomain = preferences.getString("subdomain", "");
            String updateUrl = "https://" + subdomain + "/updateClientDetails";

            new Thread(() -> {
                HttpURLConnection conn = null;
                try {

                    // Every field is URL-encoded into the query string, and no request body is
                    // written even though the method is POST and output is enabled.
                    String queryParam = "client_id=" + URLEncoder.encode(record.getId(), "UTF-8") +
                            "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") +
                            "&previousStatus=" + URLEncoder.encode(selectedStatus, "UTF-8") +
                            "&remark=" + URLEncoder.encode(selectedRemark, "UTF-8") +
                            "&status=" + URLEncoder.encode(newStatus, "UTF-8") +
                            "&follow_up_date=" + URLEncoder.encode(followUpDate, "UTF-8") +
                            "&lead_date=" + URLEncoder.encode(leadDate, "UTF-8") +
                            "&mom_data=" + URLEncoder.encode(momText, "UTF-8");

                    URL url = new URL(updateUrl + "?" + queryParam);
                    Log.d("FetchStatus","url"+url);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);


                    // Reading the response code is what sends the request and waits for the reply.
                    int responseCode = conn.getResponseCode();

                    // A reply other than 200 is still read in full, from the error stream, and
                    // logged before the failure toast.
                    InputStream inputStream = (responseCode == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String serverResponse = response.toString();
                    Log.d("FetchStatus","serverResponse"+serverResponse);
                    ((Activity) context).runOnUiThread(() -> {
                        // Only exactly 200 counts as success, so a 201 reply would show the
                        // failure toast.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Toast.makeText(context, "Details updated successfully", Toast.LENGTH_SHORT).show();
                            if (updateCallback != null) {
                                // The caller gets the original status, for example to reload that
                                // status's list after the record has moved.
                                updateCallback.onUpdate(selectedStatus);
                            }
                        } else {
                            Toast.makeText(context, "Failed to update details", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    // Any exception, including a bad host or an encoding error, ends in the same
                    // failure toast as a non-200 reply.
                    Log.e("UpdateClient", "Error updating client details", e);
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to update details", Toast.LENGTH_SHORT).show());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }).start();
        });
    }
    private void showDatePickerDialog(final EditText editText) {
        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year1, month1, dayOfMonth) -> {
            // DatePickerDialog months count from zero, hence the +1; a month index of 0 with a day
            // of 7 becomes "-01-07". Locale.US keeps the digits ASCII on every device locale.
            String selectedDate = String.format(Locale.US, "%04d-%02d-%02d", year1, month1 + 1, dayOfMonth);
            editText.setText(selectedDate);
        }, year, month, day);

        datePickerDialog.show();
    }

    @Override
    public int getItemCount() {
        // The count follows the shared records list, which refreshData replaces in place.
        return records.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding only reads and writes these
     * fields.
     */
    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        TextView selectedStatusHeading,idTextView, companyNameTextView, contactPersonTextView, mobileTextView;
        LinearLayout expandedLayout;
        ImageView btnCall ,contactIcon;
        Button updateButton;
        ProgressBar loadingAnimation;
        Spinner remarkSpinner, statusSpinner;
        EditText followUpDate, leadDate,momField;


        public StatusViewHolder(@NonNull View itemView) {
            super(itemView);
            selectedStatusHeading = itemView.findViewById(R.id.selectedStatusHeading);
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

    /**
     * Loads one client's remark and status choices and current values, and writes them into the
     * given holder once the reply arrives. The holder may have been rebound by then, which the
     * check inside the UI-thread block guards against.
     */
    private void fetchDetailsForId(String clientID,StatusViewHolder holder, String statusName) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String registeredNumber = preferences.getString("registered_number", "");
        String subdomain = preferences.getString("subdomain", "");

        String urlString = "https://" + subdomain + "/getClientPartDetails";
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String queryParam = "client_id=" + URLEncoder.encode(clientID, "UTF-8") +
                        "&registered_number=" + URLEncoder.encode(registeredNumber, "UTF-8") +
                        "&status_name=" + URLEncoder.encode(statusName, "UTF-8");
                URL url = new URL(urlString+"?"+ queryParam);
                Log.e("UpdateClient","url"+url);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The request is a GET and every parameter is carried in the query string.
                conn.setRequestProperty("Content-Type", "application/json");

                InputStream inputStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, which is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String serverResponse = response.toString();
                Log.e("UpdateClient","serverResponse"+serverResponse);

                ((Activity) context).runOnUiThread(() -> {
                    try {
                        // Any text before the first "[" is skipped. A reply such as "ok[{...}]" is
                        // parsed from "[". With no "[" at all, or when the row has since been
                        // rebound to another client, nothing is filled in.
                        int jsonStartIndex = serverResponse.indexOf("[");
                        if (jsonStartIndex != -1 && clientID.equals(holder.idTextView.getText().toString())) {
                            String jsonArrayString = serverResponse.substring(jsonStartIndex);
                            JSONArray jsonArray = new JSONArray(jsonArrayString);
                            if (jsonArray.length() > 0) {
                                // Only the first object of the array is used.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                // Each key is read with a getter that throws when the key is
                                // missing; the catch below then stops filling, so fields set
                                // earlier stay filled.
                                JSONArray allRemarks = jsonObject.getJSONArray("all_remark");
                                JSONArray allStatus = jsonObject.getJSONArray("all_status");
                                String remark = jsonObject.getString("remark");
                                String status = jsonObject.getString("status");
                                String followUpDate = jsonObject.getString("followUpDate");
                                String leadDate = jsonObject.getString("leadDate");


                                List<String> remarks = new ArrayList<>();
                                for (int i = 0; i < allRemarks.length(); i++) {
                                    // Each entry of all_remark is an object whose "remark" string
                                    // becomes one spinner item; all_status entries give theirs
                                    // under "stat".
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
                                // When the current remark is not among the choices, the spinner
                                // keeps its default first item, which the update button would then
                                // send.
                                int remarkPosition = remarks.indexOf(remark);
                                if (remarkPosition >= 0) {
                                    holder.remarkSpinner.setSelection(remarkPosition);
                                }

                                int statusPosition = stats.indexOf(status);
                                if (statusPosition >= 0) {
                                    holder.statusSpinner.setSelection(statusPosition);
                                }

                                holder.followUpDate.setText(followUpDate);
                                holder.leadDate.setText(leadDate);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FetchStatus", "Error parsing response", e);
                    } finally {
                        // The loader is hidden whether parsing succeeded, failed, or was skipped
                        // for a rebound row.
                        holder.loadingAnimation.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                Log.e("FetchStatus", "Error fetching status records", e);
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Error fetching client details", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();

        // Runs immediately after the worker starts, long before any reply; the click handler shows
        // the panel again right after this returns.
        holder.expandedLayout.setVisibility(View.GONE);
    }
    /**
     * Fetches every client from the host alone, without a registered number or status, and
     * replaces all records the adapter shows.
     */
    private void refreshData() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String subdomain = preferences.getString("subdomain", "");
        String urlString = "https://" + subdomain + "/getAllClientDetails";

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");

                InputStream inputStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String serverResponse = response.toString();

                ((Activity) context).runOnUiThread(() -> {
                    try {
                        // The reply must be a bare JSON array; no text before "[" is skipped here,
                        // unlike fetchDetailsForId.
                        JSONArray jsonArray = new JSONArray(serverResponse);
                        List<ApiResponse> updatedRecords = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ApiResponse record = new ApiResponse();
                            // A missing key in any element throws, so the whole reply is dropped
                            // rather than partly applied.
                            record.setId(jsonObject.getString("id"));
                            record.setCompanyName(jsonObject.getString("company_name"));
                            record.setContactPerson(jsonObject.getString("contact_person"));
                            record.setMobile(jsonObject.getString("mobile"));
                            updatedRecords.add(record);
                        }

                        // The new list is fully built before the old contents are cleared, so a
                        // parse error leaves the displayed records unchanged; notifyDataSetChanged
                        // then rebinds every row.
                        records.clear();
                        records.addAll(updatedRecords);
                        notifyDataSetChanged();

                    } catch (Exception e) {
                        Log.e("RefreshData", "Error parsing updated data", e);
                    }
                });

            } catch (Exception e) {
                Log.e("RefreshData", "Error fetching updated data", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

}
