/*
 * Sets the content view from the layout id each subclass gives, and on onAppExit asks the user
 * before closing the activity.
 */
package com.dalrovel.weline.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.screen.OnAppExitListener;

/**
 * Base activity: sets the layout given by the subclass and asks before leaving when a tab stack
 * has nothing left to pop.
 */
public abstract class BaseActivity extends ActionBarActivity implements OnAppExitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate, so subclasses can look up their views once
        // this method returns.
        setContentView(getActivityLayoutResource());
    }

    protected abstract int getActivityLayoutResource();

    @Override
    public void onAppExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_weline);
        builder.setTitle(R.string.alert_exit_title);
        builder.setMessage(R.string.alert_exit_message);
        // Only the confirm button calls finish().
        builder.setPositiveButton(R.string.alert_exit_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // A null listener makes the cancel button just close the dialog and keep the activity
        // open.
        builder.setNegativeButton(R.string.alert_exit_cancel, null);
        builder.show();
    }
}
