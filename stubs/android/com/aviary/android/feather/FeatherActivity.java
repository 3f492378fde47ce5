/*
 * Stand-in for the Aviary photo editor (discontinued SDK). It is started with the image Uri as
 * data and answers at once with RESULT_OK and that same image as the result's data, as if the user
 * saved it without changes.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.setData(getIntent().getData());
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, result);
        finish();
    }
}
