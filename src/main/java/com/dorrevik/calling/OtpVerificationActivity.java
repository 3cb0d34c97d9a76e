/*
 * Reads the code typed into the OTP field when the verify button is tapped and passes it to
 * verifyOtp. verifyOtp only echoes the code in a toast. The screen uses the registration layout,
 * which must contain the OTP field and the verify button.
 */
package com.dorrevik.calling;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OtpVerificationActivity extends AppCompatActivity {

    private EditText otpEditText;
    private Button otpVerifyButton;
    private TextView callLogTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Initialize UI components
        otpEditText = findViewById(R.id.otpEditText);
        otpVerifyButton = findViewById(R.id.otpVerifyButton);
        callLogTextView = findViewById(R.id.callLogTextView);

        // Handle OTP verification logic
        otpVerifyButton.setOnClickListener(v -> {
            // An empty field yields an empty string, which is passed on the same way as any other
            // input.
            String otp = otpEditText.getText().toString();
            // Validate OTP
            verifyOtp(otp);
        });
    }

    /**
     * Shows the entered code back to the user; no comparison or network request happens here.
     */
    private void verifyOtp(String otp) {
        Toast.makeText(this, "OTP entered: " + otp, Toast.LENGTH_SHORT).show();
    }
}
