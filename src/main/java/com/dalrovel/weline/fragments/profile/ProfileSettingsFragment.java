/*
 * Fills an edit form from the profile in its arguments. Values that are not plain text (birthday,
 * sex, place ids, privacy bits) are kept in fields and sent with the trimmed text fields on Save
 * through updateProfile. The country and city fields search the server as the user types, and they
 * change their ids only when a suggestion is picked. PIN and location settings are read from and
 * written to PrefStorage on this device, and the PIN state changes only through PinFragment
 * callbacks. After a successful save the cached profile is refreshed, a profile update event is
 * raised and, if closeOnSave is set, the listener is told.
 */
package com.dalrovel.weline.fragments.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.dialogs.PushSettingsDialog;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.profile.CitiesResponse;
import com.dalrovel.weline.net.model.profile.City;
import com.dalrovel.weline.net.model.profile.CountriesResponse;
import com.dalrovel.weline.net.model.profile.Country;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.services.LocationTracker;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.widgets.TimeSeekBar;
import com.dalrovel.weline.widgets.WelineRadioGroup;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits the own profile (sent by Save to /profile/update), the push settings kept in its privacy
 * bits, the PIN lock and the location preferences of this device.
 */
public class ProfileSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    public static class ARGS {
        public static final String DATA = "data";
        public static final String CLOSE_ON_SAVE = "close_on_save";
    }

    /**
     * May be null, and then every field keeps its default and the form starts empty.
     */
    private FullUserData data;
    /**
     * When true, a successful save calls the listener so the host can close this screen.
     */
    private boolean closeOnSave;

    /**
     * Values edited outside plain text fields; birthday is in unix seconds, 0 when not set.
     */
    private int birthday, sex = 2, countryId, cityId, privacy;

    private EditText etName, etSurname, etAbout, etGrowth, etWeight, etIncome, etAutoModel, etPhoneModel;
    private TextView tvBirthday;
    private WelineRadioGroup wrgSex;
    private AutoCompleteTextView etCountry, etCity;
    private Spinner spLiveWith;
    private Button btnPush, btnPinChange;
    private CheckBox cbPin, cbGpsAllow, cbGpsAccurate;
    private TimeSeekBar tsbGpsTime;

    private ProfileSettingsFragmentListener listener;

    /**
     * The profile goes into the arguments bundle so it is there again when the system recreates
     * the fragment and onCreate reads it back.
     */
    public static ProfileSettingsFragment newInstance(FullUserData data, boolean closeOnSave) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS.DATA, data);
        args.putBoolean(ARGS.CLOSE_ON_SAVE, closeOnSave);
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            data = (FullUserData) args.getSerializable(ARGS.DATA);
            closeOnSave = args.getBoolean(ARGS.CLOSE_ON_SAVE);
        }

        // The profile is null when it could not be loaded; the form then starts empty.
        if (data != null) {
            birthday = data.birthday;
            // A null sex keeps the default 2, which means not set.
            if (data.sex != null)
                sex = data.sex;
            countryId = data.country_id;
            cityId = data.city_id;
            privacy = data.privacy_settings;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_profile_settings, container, false));
    }

    /**
     * Looks up each view, fills it from data and the stored preferences, then attaches listeners,
     * and returns the same view for onCreateView.
     */
    private View initUI(View v) {
        etName = (EditText) v.findViewById(R.id.profile_settings_et_name);
        etSurname = (EditText) v.findViewById(R.id.profile_settings_et_surname);
        tvBirthday = (TextView) v.findViewById(R.id.profile_settings_tv_birthday);
        tvBirthday.setOnClickListener(this);
        wrgSex = (WelineRadioGroup) v.findViewById(R.id.profile_settings_wrg_sex);
        etCountry = (AutoCompleteTextView) v.findViewById(R.id.profile_settings_actv_country);
        etCity = (AutoCompleteTextView) v.findViewById(R.id.profile_settings_actv_city);
        etGrowth = (EditText) v.findViewById(R.id.profile_settings_et_growth);
        etWeight = (EditText) v.findViewById(R.id.profile_settings_et_weight);
        etIncome = (EditText) v.findViewById(R.id.profile_settings_et_income);
        spLiveWith = (Spinner) v.findViewById(R.id.profile_settings_sp_live_with);
        etAutoModel = (EditText) v.findViewById(R.id.profile_settings_et_auto_model);
        etPhoneModel = (EditText) v.findViewById(R.id.profile_settings_et_phone_model);
        etAbout = (EditText) v.findViewById(R.id.profile_settings_et_about);
        btnPush = (Button) v.findViewById(R.id.profile_settings_btn_push);
        btnPush.setOnClickListener(this);
        cbPin = (CheckBox) v.findViewById(R.id.profile_settings_cb_pin);
        cbPin.setOnClickListener(this);
        btnPinChange = (Button) v.findViewById(R.id.profile_settings_btn_pin_change);
        btnPinChange.setOnClickListener(this);
        cbGpsAllow = (CheckBox) v.findViewById(R.id.profile_settings_cb_gps_allow);
        cbGpsAccurate = (CheckBox) v.findViewById(R.id.profile_settings_cb_gps_accurate);
        tsbGpsTime = (TimeSeekBar) v.findViewById(R.id.profile_settings_tsb_gps_time);

        // The spinner index from this array is what save sends as the live-with value.
        ArrayAdapter<CharSequence> liveWith = ArrayAdapter.createFromResource(cont,
                R.array.profile_settings_live_with, android.R.layout.simple_spinner_item);
        liveWith.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLiveWith.setAdapter(liveWith);

        if (data != null) {
            etName.setText(data.name);
            etSurname.setText(data.surname);
            etCountry.setText(data.country_name);
            etCity.setText(data.city_name);
            // Zero or below is shown as an empty field, so getNumber later sends null, not 0; for
            // example, growth 0 shows "" and is saved as null.
            etGrowth.setText(data.growth > 0 ? String.valueOf(data.growth) : "");
            etWeight.setText(data.weight > 0 ? String.valueOf(data.weight) : "");
            // Income can be null, unlike growth and weight, so it is checked before the
            // comparison.
            etIncome.setText(data.income != null && data.income > 0 ? String.valueOf(data.income) : "");
            // Only an index inside the array is selected; a larger value leaves the spinner on its
            // first entry.
            if (data.live_with < liveWith.getCount())
                spLiveWith.setSelection(data.live_with);
            etAutoModel.setText(data.auto_model);
            etPhoneModel.setText(data.phone_model);
            etAbout.setText(data.about_me);
        }
        // Runs even without data, so a birthday of 0 shows an empty label.
        setBirthday(birthday);

        // Positions as in FilterActivity: 0 male (1), 1 female (0), 2 not set (2).
        wrgSex.setSelected(sex == 0 ? 1 : (sex == 1 ? 0 : 2));
        // Maps a tapped position back to the stored code; for example, position 1 gives sex 0 and
        // position 2 gives 2.
        wrgSex.setOnRadioGroupListener(new WelineRadioGroup.OnRadioGroupListener() {
            @Override
            public void onChange(int position) {
                sex = (position == 0 ? 1 : (position == 1 ? 0 : 2));
            }
        });

        // The watchers are attached after the stored names are set, so filling the form sends no
        // search.
        etCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                loadCountries();
            }
        });
        etCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The items come from the adapter that loadCountries sets, so each one is a
                // Country.
                Country country = (Country) parent.getAdapter().getItem(position);
                // A city belongs to one country, so another country clears the city.
                if (country.country_id != countryId) {
                    cityId = 0;
                    etCity.setText("");
                }
                countryId = country.country_id;
            }
        });
        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                loadCities();
            }
        });
        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion is the only place a city id is set; typing alone keeps the
                // old id, and save clears it only when the field is empty.
                City city = (City) parent.getAdapter().getItem(position);
                cityId = city.city_id;
            }
        });

        // PIN and location state live in the device preferences, not in the profile.
        PrefStorage prefs = PrefStorage.getInstance(cont);
        setPinState(prefs.isPinEnabled());
        cbGpsAllow.setChecked(prefs.getUserSettingsGpsAllow());
        cbGpsAccurate.setChecked(prefs.getUserSettingsGps());
        // The seek bar position is an index into this array, so the stored time is matched to its
        // index. If nothing matches, the bar keeps its start position; if several entries match,
        // the last one wins.
        int[] times = getResources().getIntArray(R.array.profile_settings_gps_times);
        int gpsTime = prefs.getUserSettingGpsTime();
        for (int i = 0; i < times.length; i++) {
            if (times[i] == gpsTime)
                tsbGpsTime.setProgress(i);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.ab_title_profile_settings);
        // Hides the "fill in your profile" banner while the settings are open.
        ProfileMgr.hideNotification();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Save item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_settings_tv_birthday:
                showBirthdayPicker();
                break;
            case R.id.profile_settings_btn_push:
                // The dialog gets the current privacy bits. New bits reach the field only through
                // onChanged, and reach the server only on the next save.
                PushSettingsDialog.newInstance(privacy).listener(new PushSettingsDialog.PushListener() {
                    @Override
                    public void onChanged(int value) {
                        privacy = value;
                    }
                }).show(getFragmentManager(), PushSettingsDialog.TAG);
                break;
            case R.id.profile_settings_cb_pin:
                // The box follows the stored state; it changes only when the PIN dialog succeeds.
                PrefStorage prefs = PrefStorage.getInstance(cont);
                setPinState(prefs.isPinEnabled());
                // An active lock opens the CANCEL mode, which turns it off; an inactive lock opens
                // the change mode to set a PIN.
                if (prefs.isPinEnabled())
                    showPin(PinFragment.newCancelInstance(prefs.getPin()));
                else
                    showPin(PinFragment.newChangeInstance(prefs.getPin()));
                break;
            case R.id.profile_settings_btn_pin_change:
                // This button is enabled only while the lock is on, as setPinState shows.
                showPin(PinFragment.newChangeInstance(PrefStorage.getInstance(cont).getPin()));
                break;
        }
    }

    /**
     * Used by both PIN paths: onEntered and onSet bring the check box and button in line with the
     * result, while onChanged leaves them alone because the lock stays on.
     */
    private void showPin(PinFragment pin) {
        pin.listener(new PinFragment.OnPinFragmentListener() {
            @Override
            public void onEntered() {
                // Called by the CANCEL mode once the old PIN was entered: the lock is off.
                setPinState(false);
                showToast(R.string.profile_settings_pin_off);
            }

            @Override
            public void onSet() {
                setPinState(true);
                showToast(R.string.profile_settings_pin_on);
            }

            @Override
            public void onChanged() {
                showToast(R.string.profile_settings_pin_changed);
            }

            @Override
            public void onCancel() {
            }
        }).show(getFragmentManager(), PinFragment.TAG);
    }

    /**
     * The change button can be used only while the lock is on.
     */
    private void setPinState(boolean enabled) {
        cbPin.setChecked(enabled);
        btnPinChange.setEnabled(enabled);
    }

    private void showBirthdayPicker() {
        // Works in UTC, the zone setBirthday formats in, so the picker opens on the stored day
        // whatever the device zone is.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Multiplying by 1000L is done in long; in int, a value such as 600000000 seconds times
        // 1000 would pass the int limit of about 2.1e9.
        if (birthday > 0)
            c.setTimeInMillis(birthday * 1000L);
        else
            c.set(1990, Calendar.JANUARY, 1);
        new DatePickerDialog(cont, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear() removes the current time of day, so the value is midnight UTC of the
                // chosen day, in whole seconds after the division.
                date.clear();
                date.set(year, month, day);
                setBirthday((int) (date.getTimeInMillis() / 1000L));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Stores the value and shows it as a long date in UTC; 0 or below means not set and empties
     * the label.
     */
    private void setBirthday(int value) {
        birthday = value;
        if (birthday > 0) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            tvBirthday.setText(format.format(birthday * 1000L));
        } else {
            tvBirthday.setText("");
        }
    }

    /**
     * Each text change sends its own search with the current text, and each reply replaces the
     * suggestions and opens the list.
     */
    private void loadCountries() {
        API.getInstance().profile().countries(etCountry.getText().toString(), 0, 20, new Callback<CountriesResponse>() {
            @Override
            public void success(CountriesResponse countriesResponse, Response response) {
                // isAdded() skips replies that arrive after the fragment has left its activity.
                if (countriesResponse.isOK() && isAdded()) {
                    etCountry.setAdapter(new ArrayAdapter<Country>(cont, R.layout.dropdown_item, countriesResponse.response));
                    etCountry.showDropDown();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failure is only logged, and the suggestions stay as they were.
                retrofitError.printStackTrace();
            }
        });
    }

    private void loadCities() {
        // Sends countryId with the text so the search can be limited to the chosen country; it is
        // 0 when no country is set.
        API.getInstance().profile().cities(etCity.getText().toString(), countryId, 0, 20, new Callback<CitiesResponse>() {
            @Override
            public void success(CitiesResponse citiesResponse, Response response) {
                if (citiesResponse.isOK() && isAdded()) {
                    etCity.setAdapter(new ArrayAdapter<City>(cont, R.layout.dropdown_item, citiesResponse.response));
                    etCity.showDropDown();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
            }
        });
    }

    /**
     * An empty number field is sent as null (not set).
     */
    private Integer getNumber(EditText et) {
        // Trimming first means a field of only spaces also counts as empty.
        String s = et.getText().toString().trim();
        return TextUtils.isEmpty(s) ? null : Integer.valueOf(s);
    }

    private void save() {
        // A cleared place field clears its id, as in FilterActivity.
        if (etCountry.getText().toString().trim().equals("")) {
            // Clearing the country also drops the city, because the city id is the only place
            // value that gets sent.
            countryId = 0;
            cityId = 0;
        }
        if (etCity.getText().toString().trim().equals("")) {
            cityId = 0;
        }

        // The location preferences belong to this device and are stored at once.
        PrefStorage prefs = PrefStorage.getInstance(cont);
        // These are stored before the request, so they stay even if the profile update fails.
        prefs.saveUserSettingsGpsAllow(cbGpsAllow.isChecked());
        prefs.saveUserSettingsGps(cbGpsAccurate.isChecked());
        int[] times = getResources().getIntArray(R.array.profile_settings_gps_times);
        // Keeps the index inside the array; for example, with 4 times and progress 6 it picks
        // index 3.
        prefs.saveUserSettingGpsTime(times[Math.min(tsbGpsTime.getProgress(), times.length - 1)]);
        cont.startService(new Intent(cont, LocationTracker.class));   // a new start applies them

        // The onComplete override below hides this progress again.
        showProgress();
        // Empty values go as null: birthday and city when 0, and the numbers through getNumber.
        // countryId is not sent; it only narrows the city search and clears the city. Live-with is
        // sent as the spinner index.
        API.getInstance().profile().updateProfile(
                etName.getText().toString().trim(),
                etSurname.getText().toString().trim(),
                birthday > 0 ? birthday : null,
                etAbout.getText().toString().trim(),
                sex,
                cityId > 0 ? cityId : null,
                getNumber(etGrowth),
                getNumber(etWeight),
                getNumber(etIncome),
                spLiveWith.getSelectedItemPosition(),
                etAutoModel.getText().toString().trim(),
                etPhoneModel.getText().toString().trim(),
                privacy,
                new RetrofitTextCallback<SimpleResponse>() {
                    @Override
                    public int getSuccessMessage() {
                        return R.string.profile_settings_saved;
                    }

                    @Override
                    public int getErrorMessage() {
                        return R.string.profile_settings_not_saved;
                    }

                    @Override
                    protected void onComplete(boolean success) {
                        super.onComplete(success);
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(SimpleResponse body, Response response) {
                        super.onSuccess(body, response);
                        // The reload checks the profile again and shows the banner if something
                        // is still missing.
                        ProfileMgr.refresh();
                        Notifier.eventProfileUpdate();
                        // Without closeOnSave the screen stays open after a save.
                        if (closeOnSave && listener != null)
                            listener.onSettingsSaved();
                    }
                });
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public ProfileSettingsFragment listener(ProfileSettingsFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    public static interface ProfileSettingsFragmentListener {
        void onSettingsSaved();
    }
}
