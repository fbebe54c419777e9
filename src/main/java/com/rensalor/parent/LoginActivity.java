/*
 * Skips sign-in: onCreate opens DashboardActivity and finishes at once, so the layout, password
 * field and login button are never created or bound.
 */
package com.rensalor.parent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Écran de connexion pour l'application Piko Parent
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lancer directement le dashboard (stub login)
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
