/*
 * Lets the user choose a country dialing code and enter a phone number, confirms the combined
 * number in a dialog, then asks the profile API to send an SMS code and passes the number to the
 * listener. The country list is parsed from an asset JSON file in a background task on the first
 * resume. It is wrapped in an adapter whose position 0 is a hint entry, then preselected by
 * matching the device language or country. code and codePos are shared by the spinner listener,
 * onResume and the locale matching. codePos counts adapter positions, so it is one higher than the
 * matching index in codes.
 */
package com.dalrovel.weline.fragments.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.PhoneCode;
import com.dalrovel.weline.net.model.profile.SmsLoginCodeResponse;
import com.dalrovel.weline.tools.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import retrofit.client.Response;

public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private LoginFragmentListener listener;
    private Spinner spCountry;
    private EditText etPhone;
    private Button bLogin;

    /**
     * Kept so onResume can put the last submitted number back into the field; null until the send
     * button is first pressed.
     */
    private String phone = null;
    private PhoneCode code = null;
    /**
     * Adapter position of the chosen country, or -1 when none has been chosen; position 0 is the
     * hint entry.
     */
    private int codePos = -1;

    private TextView tvPhonePrefix;

    /**
     * Parsed country list without the hint entry; null if the asset could not be read.
     */
    private List<PhoneCode> codes;

    /**
     * Built once and reused on later resumes, so the asset is parsed only while no adapter exists.
     */
    private ArrayAdapter<PhoneCode> countryAdapter;


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_login, container, false));
    }

    private View initUI(View v) {
        spCountry = (Spinner) v.findViewById(R.id.login_country);
        spCountry.setOnItemSelectedListener(onCountrySelectedListener);

        etPhone = (EditText) v.findViewById(R.id.login_phone);
        tvPhonePrefix = (TextView) v.findViewById(R.id.login_phone_prefix);
        bLogin = (Button) v.findViewById(R.id.login_btn_send_sms);

        bLogin.setOnClickListener(this);
        v.findViewById(R.id.agree_terms).setOnClickListener(this);

        return v;
    }

    @Override
    protected int getProgressMessage() {
        return R.string.login_progress;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the list loads asynchronously and fillList attaches it later; later
        // resumes reattach the existing adapter.
        if (countryAdapter == null) {
            new GetPhoneCodes().execute();
        } else {
            spCountry.setAdapter(countryAdapter);
        }
        // Restores a previous selection only for a real country position; otherwise the phone
        // field stays disabled until a country is picked.
        if(codePos>0 && codePos<countryAdapter.getCount()){
            spCountry.setSelection(codePos);
            setCode(true);
        }else{
            setCode(false);
        }
        etPhone.setText(Formatter.string(phone));
    }

    private void doLogin(final String fullPhone) {
        showProgress();
        // The same fullPhone goes into the request and into the callback, so the listener receives
        // exactly the number that was sent.
        API.getInstance().profile().smsLoginCode(fullPhone, WelineApp.getAndroidId(), makeLoginCallback(fullPhone));
    }

    /**
     * The request starts only from the positive button; the negative button just closes the
     * dialog.
     */
    private void showPhoneConfirm(final String fullPhone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setTitle(R.string.alert_login_phone_title)
                .setMessage(getString(R.string.alert_login_phone_msg, fullPhone))
                .setPositiveButton(R.string.alert_login_phone_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doLogin(fullPhone);
                    }
                })
                .setNegativeButton(R.string.alert_login_phone_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog
        builder.create().show();
    }

    /**
     * A fresh callback is built per request so that it captures that request's number.
     */
    private RetrofitTextCallback<SmsLoginCodeResponse> makeLoginCallback(final String fullPhone){
        return new RetrofitTextCallback<SmsLoginCodeResponse>() {
            @Override
            public void onSuccess(SmsLoginCodeResponse data, Response response) {
                super.onSuccess(data, response);
                // Progress is hidden separately in onComplete, whether or not a listener is set.
                if(listener!=null) {
                    listener.onLoginSuccess(fullPhone);
                }
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                hideProgress();
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree_terms:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://app.example/terms"));
                startActivity(i);
                break;
            // The dial code is joined to the number without the "+" that the prefix label shows,
            // e.g. code "7" and "9001234567" give "79001234567". A chosen country is required
            // because code is null while the hint is selected.
            case R.id.login_btn_send_sms:
                phone = etPhone.getText().toString();
                if (validate(phone) && code != null) {
                    String fullPhone = code.code + phone;
                    showPhoneConfirm(fullPhone);
                } else {
                    showToast(R.string.toast_login_invalid_data);
                }
                break;
        }
    }


    private AdapterView.OnItemSelectedListener onCountrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            // Position 0 is the hint entry, so selecting it clears code and disables the phone
            // field.
            if (pos > 0) {
                code = (PhoneCode) spCountry.getAdapter().getItem(pos);
                codePos = pos;
                setCode(true);
            } else {
                code = null;
                setCode(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Precondition: code must be non-null when enabled is true, since its code is read for the
     * prefix.
     */
    private void setCode(boolean enabled) {
        if (enabled) {
            tvPhonePrefix.setText("+" + code.code);
            etPhone.setEnabled(true);
        } else {
            tvPhonePrefix.setText("");
            etPhone.setEnabled(false);
        }
    }

    /**
     * The hint entry at position 0 shifts every country one position past its index in codes.
     */
    private void createAdapter(List<PhoneCode> list) {
        countryAdapter = new ArrayAdapter<PhoneCode>(getActivity(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryAdapter.add(new PhoneCode(getString(R.string.login_country_hint)));
        for (PhoneCode pc : list) {
            countryAdapter.add(pc);
        }
    }

    private void fillList(List<PhoneCode> list) {
        if (countryAdapter == null) {
            createAdapter(list);
        }
        // Called on the UI thread after loading; the locale-based selection is applied once the
        // adapter is attached.
        spCountry.setAdapter(countryAdapter);
        setCountryByLocale();
    }

    private boolean validate(String phone) {
        //TODO: check it
        return true;
    }



    /**
     * Takes the first entry whose lang_code matches the device language or country, ignoring case,
     * and adds one for the hint entry, e.g. a match at index 3 selects position 4. With no match
     * and codePos still -1, the hint stays selected.
     */
    private void setCountryByLocale() {
        String lang = WelineApp.getLocale();
        String country = WelineApp.getCountry();
        for (int i = 0; i < codes.size(); i++) {
            if (checkCode(lang, country, codes.get(i))) {
                codePos = i;
                break;
            }
        }
        if (codePos != -1) {
            code = codes.get(codePos);
            codePos++;
            spCountry.setSelection(codePos);
            setCode(true);
        }
    }

    private boolean checkCode(String lang, String country, PhoneCode code) {
        // Either match is enough; a null language or country is simply skipped.
        return (lang != null && lang.equalsIgnoreCase(code.lang_code)) || (country != null && country.equalsIgnoreCase(code.lang_code));
    }

    public LoginFragmentListener getListener() {
        return listener;
    }

    public void setListener(LoginFragmentListener listener) {
        this.listener = listener;
    }

    public LoginFragment listener(LoginFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    public interface LoginFragmentListener {
        public void onLoginSuccess(String phone);
    }

    /**
     * Parses the dialing-code list from the app assets off the UI thread; an IOException yields
     * null.
     */
    private class GetPhoneCodes extends AsyncTask<Void, Void, List<PhoneCode>> {

        @Override
        protected List<PhoneCode> doInBackground(Void... voids) {
            List<PhoneCode> list = null;
            try {
                InputStream source = getActivity().getAssets().open("cities.json");
                list = new Gson().fromJson(new InputStreamReader(source),
                        new TypeToken<List<PhoneCode>>(){}.getType());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<PhoneCode> phoneCodes) {
            super.onPostExecute(phoneCodes);
            // codes is assigned even when null, but the spinner is filled only for a non-null
            // list.
            codes = phoneCodes;
            if(phoneCodes!=null) {
                fillList(phoneCodes);
            }
        }
    }
}
