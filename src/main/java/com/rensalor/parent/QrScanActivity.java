/*
 * Closes as soon as it is created, without showing anything or returning a result.
 */
package com.rensalor.parent;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QrScanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder screen: closes immediately
        finish();
    }
}
