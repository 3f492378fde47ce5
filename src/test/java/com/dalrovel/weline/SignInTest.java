package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrovel.weline.tools.PrefStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private org.robolectric.android.controller.ActivityController<LoginActivity> controller;

    /** The code screen's countdown holds AsyncTask's serial executor while the screen shows: leave it. */
    @org.junit.After
    public void leaveSignIn() {
        controller.pause().stop().destroy();
    }

    private LoginActivity startSignIn() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /** J3 + J4: country and phone, confirm, the texted code, the first-sign-in GPS question, then the main screen. */
    @Test
    public void phoneAndTextedCodeOpenTheMainScreen() throws Exception {
        final LoginActivity login = startSignIn();
        final String code = enterPhone(login, "5550001111");
        ((EditText) login.findViewById(R.id.confirm_et_code)).setText(code);
        login.findViewById(R.id.confirm_btn_enter).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return shownDialog() != null; }
        });
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);   // GPS: yes

        PrefStorage prefs = PrefStorage.getInstance(login);
        assertNotNull(prefs.getUserKey());
        assertTrue(prefs.getUserSettingsGpsAllow());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** J4: the code screen and its listener stay when the activity is recreated. */
    @Test
    public void codeScreenSurvivesRecreation() throws Exception {
        String code = enterPhone(startSignIn(), "5550003333");
        final LoginActivity login = controller.recreate().get();
        ((EditText) login.findViewById(R.id.confirm_et_code)).setText(code);
        login.findViewById(R.id.confirm_btn_enter).performClick();
        Backend.await(() -> shownDialog() != null || login.isFinishing());
        PrefStorage.getInstance(login).saveFirstLaunch(true);   // the other tests sign in for the first time
    }

    /** A wrong code is refused by the backend and shown; an empty one never leaves the phone. */
    @Test
    public void wrongOrEmptyCodeIsRefused() throws Exception {
        final LoginActivity login = startSignIn();
        String code = enterPhone(login, "5550002222");
        login.findViewById(R.id.confirm_btn_enter).performClick();
        assertEquals(login.getString(R.string.toast_confirmation_code), ShadowToast.getTextOfLatestToast());

        String wrong = "0000".equals(code) ? "1111" : "0000";
        ((EditText) login.findViewById(R.id.confirm_et_code)).setText(wrong);
        login.findViewById(R.id.confirm_btn_enter).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return "Wrong code".equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.confirm_et_code).isShown());
    }

    /** J3: the country preselected from the device, a number, the confirm dialog; returns the texted code. */
    static String enterPhone(final LoginActivity login, String number) throws Exception {
        final Spinner country = (Spinner) login.findViewById(R.id.login_country);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return country.getAdapter() != null && country.getAdapter().getCount() > 1; }
        });
        assertTrue(country.getSelectedItemPosition() > 0);   // the United States, from the device's country
        ((EditText) login.findViewById(R.id.login_phone)).setText(number);
        login.findViewById(R.id.login_btn_send_sms).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        String code = Backend.smsCode("1" + number);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return login.findViewById(R.id.confirm_et_code) != null; }
        });
        return code;
    }

    /** The newest alert dialog on screen that is not a progress dialog. */
    static AlertDialog shownDialog() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static void clickLatestDialog(int which) {
        shownDialog().getButton(which).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
