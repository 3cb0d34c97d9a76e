/*
 * Signs the user in with the company server chosen by the typed subdomain, in two steps. Verify
 * builds a candidate User and asks the server to verify it; only if that is accepted does it ask
 * for an OTP. User and apiService are set only after both requests succeed, so the OTP step always
 * works with the user and server that were accepted. The OTP button then checks the code with that
 * service and, on success, saves name, mobile and subdomain to the preferences file the status and
 * trace screens read, before opening MainActivity. Every server reply goes through Reply's single
 * check.
 */
package com.dorrevik.calling;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user in: Verify checks name, mobile and subdomain with the company server and has it
 * send an OTP; the OTP button checks the code, saves the profile in preferences and opens
 * MainActivity.
 */
public class RegistrationActivity extends AppCompatActivity {

    /**
     * The status and trace screens read the subdomain and registered number from a file of this
     * same name, so the names must match.
     */
    private static final String PREFERENCES_FILE = "calllog_prefs";
    private EditText nameEditText;
    private EditText mobileEditText;
    private EditText subdomainEditText;
    private EditText otpEditText;
    // Set once the server has accepted the user; the OTP is checked for this user.
    private User user;
    /**
     * Stays null until an OTP has been sent; it is set together with user.
     */
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        nameEditText = findViewById(R.id.nameEditText);
        mobileEditText = findViewById(R.id.mobileEditText);
        subdomainEditText = findViewById(R.id.subdomainEditText);
        otpEditText = findViewById(R.id.otpEditText);
        Button verifyButton = findViewById(R.id.verifyButton);
        Button otpVerifyButton = findViewById(R.id.otpVerifyButton);

        verifyButton.setOnClickListener(v -> verifyUser());
        otpVerifyButton.setOnClickListener(v -> verifyOtp());
    }

    private void verifyUser() {
        String name = nameEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();
        String subdomain = subdomainEditText.getText().toString().trim();
        // Any blank field, after trimming, stops here before a service is built or a request is
        // sent.
        if (name.isEmpty() || mobile.isEmpty() || subdomain.isEmpty()) {
            showToast(getString(R.string.error_invalid_input));
            return;
        }
        User candidate = new User(name, mobile, subdomain);
        ApiService service;
        try {
            service = ApiService.create(subdomain);
        } catch (IllegalArgumentException e) {
            // Retrofit refuses a subdomain that does not make a URL.
            showToast(getString(R.string.error_invalid_input));
            return;
        }
        // The OTP request is sent only from the verify callback, so the two calls run in order. A
        // refusal at either step leaves user as it was, including any user accepted earlier.
        service.verifyUser(candidate).enqueue(new Reply(() ->
                service.sendOtp(candidate).enqueue(new Reply(() -> {
                    user = candidate;
                    apiService = service;
                    showToast(getString(R.string.otp_sent));
                }))));
    }

    private void verifyOtp() {
        String otp = otpEditText.getText().toString().trim();
        // Tapping this before an OTP has been sent finds user null and only shows the input error.
        if (user == null || otp.isEmpty()) {
            showToast(getString(R.string.error_invalid_input));
            return;
        }
        // Captured in a local so that the saved profile is the one whose OTP was checked, even if
        // a new Verify replaces user while the request is in flight.
        User verified = user;
        apiService.verifyOtp(new OtpVerification(verified.getMobile(), otp, verified.getSubdomain())).enqueue(new Reply(() -> {
            // apply writes to disk in the background, but the values are in the in-memory
            // preferences at once, so MainActivity can read them right away.
            getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE).edit()
                    .putString("profile_name", verified.getName())
                    .putString("registered_number", verified.getMobile())
                    .putString("subdomain", verified.getSubdomain())
                    .apply();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes the sign-in screen off the back stack.
            finish();
        }));
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs onAccepted on the UI thread when the server accepts the request. A refusal shows the
     * server's message, an error status or an unreadable reply its own string.
     */
    private class Reply implements Callback<ApiResponse> {
        private final Runnable onAccepted;

        Reply(Runnable onAccepted) {
            this.onAccepted = onAccepted;
        }

        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
            ApiResponse body = response.body();
            // The checks run in order: an error status first, then a missing or unparsable body,
            // then the server's own flag. For example, status 200 with success false and no
            // message shows the unknown-error string.
            runOnUiThread(() -> {
                if (!response.isSuccessful()) {
                    showToast(getString(R.string.server_error));
                } else if (body == null) {
                    showToast(getString(R.string.error_processing_response));
                } else if (!body.isSuccess()) {
                    showToast(body.getMessage() != null ? body.getMessage() : getString(R.string.unknown_error));
                } else {
                    onAccepted.run();
                }
            });
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {
            // Reached on transport failures such as no connection, and on exceptions while the
            // reply is being decoded.
            runOnUiThread(() -> showToast(getString(R.string.network_error)));
        }
    }
}
