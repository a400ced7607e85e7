/*
 * Activity with no screen of its own: it finishes at once, returning RESULT_DELETE together with
 * the string it was started with, so the caller's result handler learns which item to delete.
 */
package com.brivirio.messenger.module.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DeleteSingleImageActivity extends AppCompatActivity {

    public static final String ARG_DATA = "ARG_DATA";

    public static final int RESULT_DELETE = 2;

    public static Intent newIntent(Context context, String data) {
        Intent intent = new Intent(context, DeleteSingleImageActivity.class);
        intent.putExtra(ARG_DATA, data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra(ARG_DATA, getIntent().getStringExtra(ARG_DATA));

        // RESULT_DELETE is 2, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
        setResult(RESULT_DELETE, intent);
        finish();
    }
}
