/*
 * Shows a splash screen: the logo animates in at once, two taglines fade in at one and two
 * seconds, and at four seconds RegistrationActivity opens with a cross-fade and the splash
 * finishes. All three delayed steps are posted to one shared Handler, which onDestroy empties.
 */
package com.dorrevik.calling;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    private ImageView logoImageView;
    private TextView taglineText;
    /**
     * Created during construction on the main thread, so every posted runnable runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme before super.onCreate()
        setTheme(R.style.Theme_CallLog);
        super.onCreate(savedInstanceState);
        // Hide the Action Bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.splash_activity);

        // Initialize views
        logoImageView = findViewById(R.id.logoImageView);
        taglineText = findViewById(R.id.taglineText);

        // Load and start animations
        Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_entrance);
        logoImageView.startAnimation(logoAnimation);

        // Delayed animations for taglines
        handler.postDelayed(() -> {
            taglineText.animate().alpha(1f).setDuration(700).start();
        }, 1000);

        handler.postDelayed(() -> {
            // The first fade spans 1000 to 1700 ms, so this one, starting at 2000 ms, never
            // overlaps it.
            TextView taglineText2 = findViewById(R.id.taglineText1);
            taglineText2.animate().alpha(1f).setDuration(700).start();
        }, 2000);

        // Navigate to RegistrationActivity after 4 seconds
        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, RegistrationActivity.class));
            // Called right after startActivity so the fades replace the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so Back from registration does not
            // return here.
            finish();
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left during its delay opens nothing.
        handler.removeCallbacksAndMessages(null);
    }
}
