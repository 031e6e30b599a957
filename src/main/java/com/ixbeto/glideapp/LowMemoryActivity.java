/*
 * Full-screen error screen for low-memory conditions. onCreate draws the common background and
 * shows an error dialog whose close button finishes the activity. Back presses are ignored, so
 * that button is the only way out. onStart and onStop report visibility to GlideApplication.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixbeto.glideapp.Utils.Utils;

public class LowMemoryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundResource(R.drawable.background_common_root);
        Utils.showErrorDialog(this, R.string.lowMemoryTitle, R.string.lowMemoryBody, R.string.close, closeOnClickListener, 0, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    /**
     * Finishes the activity when the dialog's close button is pressed.
     */
    DialogInterface.OnClickListener closeOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Left empty so the back key cannot dismiss the screen.
     */
    @Override
    public void onBackPressed() {
    }

}
