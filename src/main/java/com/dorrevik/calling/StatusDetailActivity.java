/*
 * Loads the clients of one status list from the server named by the subdomain saved at sign-in,
 * and hands them to a new StatusAdapter. Loading runs in onResume, not in onCreate, so coming back
 * from another screen fetches the list again. The adapter also receives loadStatusData as a
 * callback that reloads a list by its status name.
 */
package com.dorrevik.calling;

import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the clients of one status list (the "status" extra, e.g. "addHot_Status") and reloads the
 * list each time the screen comes to the front and after a row has been updated.
 */
public class StatusDetailActivity extends BaseActivity {

    private static final String PREFERENCES_FILE = "calllog_prefs";
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_status_detail, findViewById(R.id.content_frame));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatusData(getIntent().getStringExtra("status"));
    }

    private void loadStatusData(String status) {
        // Read on every load, so a profile saved meanwhile takes effect on the next resume; an
        // empty string is passed on when no subdomain is saved.
        String subdomain = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE).getString("subdomain", "");
        ApiService.create(subdomain).getStatusData(status).enqueue(new Callback<List<ApiResponse>>() {
            @Override
            public void onResponse(Call<List<ApiResponse>> call, Response<List<ApiResponse>> response) {
                List<ApiResponse> records = response.body();
                // Each reply builds a fresh adapter, so the list shows only the latest data. A
                // failed load keeps the old adapter and its rows.
                runOnUiThread(() -> {
                    if (response.isSuccessful() && records != null) {
                        recyclerView.setAdapter(new StatusAdapter(StatusDetailActivity.this, records, status,
                                StatusDetailActivity.this::loadStatusData));
                    } else {
                        Toast.makeText(StatusDetailActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<ApiResponse>> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(StatusDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show());
            }
        });
    }
}
