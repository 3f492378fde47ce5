/*
 * Runs the sign-in flow inside R.id.container: a login fragment, then a confirmation fragment for
 * the entered phone number, then MainActivity with the confirmed user. Fragment callbacks drive
 * each step: onLoginSuccess opens confirmation, and onConfirmationSuccess either goes straight to
 * MainActivity or, on the first launch, asks first whether GPS may be used. The activity is set as
 * each fragment's listener both when the fragment is created and whenever one is attached, so
 * fragments restored after recreation still reach it.
 */
package com.dalrovel.weline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.fragments.auth.ConfirmationFragment;
import com.dalrovel.weline.fragments.auth.LoginFragment;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.Utils;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginFragmentListener,
        ConfirmationFragment.ConfirmationFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the screen the manager restored.
        if (savedInstanceState == null)
            showLogin();
    }

    /**
     * Restored fragments come back without their listener, so each one attached gets this one.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof LoginFragment)
            ((LoginFragment) fragment).listener(this);
        else if (fragment instanceof ConfirmationFragment)
            ((ConfirmationFragment) fragment).listener(this);
    }

    @Override
    protected int getActivityLayoutResource() {
        // Both fragment transactions replace R.id.container, so this layout must contain it.
        return R.layout.activity_login;
    }

    private void showLogin() {
        LoginFragment fragment = LoginFragment.newInstance().listener(this);
        // No back stack entry here, so the login fragment is the root and back from it leaves the
        // activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();
    }

    public void showConfirmation(String phone) {
        Utils.hideKeyboard(this);
        ConfirmationFragment fragment = ConfirmationFragment.newInstance(phone).listener(this);
        // Adding to the back stack lets back return from confirmation to the login fragment.
        getSupportFragmentManager().beginTransaction().addToBackStack(ConfirmationFragment.TAG)
                .replace(R.id.container, fragment).commit();
    }

    @Override
    public void onLoginSuccess(String phone) {
        showConfirmation(phone);
    }

    @Override
    public void onConfirmationSuccess(FullUserData user) {
        PrefStorage prefs = PrefStorage.getInstance(this);
        if (prefs.getFirstLaunch()) {
            askGps(prefs, user);
            // The flag is cleared as soon as the dialog is shown, not when it is answered.
            prefs.saveFirstLaunch(false);
        } else {
            startMain(user);
        }
    }

    private void startMain(FullUserData user) {
        // finish does not end this method, so the intent below is still started after the result
        // is set.
        setResult(RESULT_OK);
        finish();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // The confirmed user reaches MainActivity under EXTRA_SETTINGS.
        intent.putExtra(MainActivity.EXTRA_SETTINGS, user);
        startActivity(intent);
    }

    private void askGps(final PrefStorage prefs, final FullUserData user) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.ic_weline);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.alert_gps_title);
        // Either answer saves the choice and then continues to MainActivity.
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.saveUserSettingsGpsAllow(true);
                dialog.dismiss();
                startMain(user);
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.saveUserSettingsGpsAllow(false);
                dialog.dismiss();
                startMain(user);
            }
        });
        // Without cancel, only a button press closes the dialog, so a choice is always saved
        // before MainActivity starts.
        alert.setCancelable(false);
        alert.show();
    }

}
