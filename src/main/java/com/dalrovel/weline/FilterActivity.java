/*
 * Lets the user edit a search filter received in the launching intent and returns the changed copy
 * when Save is chosen. The age range, the sex selector and two autocomplete fields for country and
 * town all write straight into the shared filter object as the user acts. Each edit to a place
 * field sends a search request, and its callback fills that field's dropdown. The town search is
 * narrowed by the country ID chosen last, so picking a country before a town changes which towns
 * appear.
 */
package com.dalrovel.weline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.profile.CitiesResponse;
import com.dalrovel.weline.net.model.profile.City;
import com.dalrovel.weline.net.model.profile.CountriesResponse;
import com.dalrovel.weline.net.model.profile.Country;
import com.dalrovel.weline.widgets.RangeSeekBar;
import com.dalrovel.weline.widgets.WelineRadioGroup;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FilterActivity extends ActionBarActivity {

    public static final String PARAM_FILTER = "filter";

    /**
     * Replaced in onCreate by the object carried in the intent, so the launching caller must
     * supply the PARAM_FILTER extra.
     */
    Filter filter = new Filter();
    Button maleView;
    Button femaleView;
    Button noSexView;
    private AutoCompleteTextView etCountry;
    private AutoCompleteTextView etTown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        getSupportActionBar().setTitle(R.string.filter_title);
        getSupportActionBar().setHomeButtonEnabled(true);

        filter = (Filter) getIntent().getSerializableExtra(PARAM_FILTER);

        ViewGroup root = (ViewGroup) findViewById(R.id.filter_root);

        RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(Filter.AGE_MIN, Filter.AGE_MAX, this);
        // A stored age of 0 means no limit was set, so the bar shows the full AGE_MIN to AGE_MAX
        // span. The filter keeps 0 until the user moves a thumb.
        seekBar.setSelectedMinValue(filter.ageFrom == 0 ? Filter.AGE_MIN : filter.ageFrom);
        seekBar.setSelectedMaxValue(filter.ageTo == 0 ? Filter.AGE_MAX : filter.ageTo);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filter.ageFrom = minValue;
                filter.ageTo = maxValue;
            }
        });
        ViewGroup rangeLayout = (ViewGroup) root.findViewById(R.id.range_layout);
        rangeLayout.addView(seekBar);

        // The sex selector uses its own position order, so setSex converts the stored value before
        // selecting it.
        wrgSex = (WelineRadioGroup) findViewById(R.id.profile_settings_wrg_sex);
        wrgSex.setOnRadioGroupListener(wrgSexListener);
        setSex(filter.sex);

        etCountry = (AutoCompleteTextView) findViewById(R.id.edit_county);
        // The text is set before the watcher is attached, so loading the saved name does not send
        // a search.
        etCountry.setText(filter.countryName);
        etCountry.addTextChangedListener(countryTextWatcher);
        etCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a pick from the dropdown sets the ID. Typed text that matches no suggestion
                // leaves the earlier ID and name in place.
                Country country = (Country) parent.getAdapter().getItem(position);
                filter.countryID = country.country_id;
                filter.countryName = country.name;
            }
        });
        etCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etCountry.showDropDown();
            }
        });
        etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etCountry.showDropDown();
            }
        });
        etCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A search is sent for IME_NULL when the key event is a press, or for the
                // search action. Returning true marks the action as handled.
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    loadCountries();

                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadCountries();

                    return true;
                }

                return false;
            }
        });
        etTown = (AutoCompleteTextView) findViewById(R.id.edit_town);
        etTown.setText(filter.cityName);
        // Same wiring as the country field, except a pick stores a City and the search is limited
        // by filter.countryID.
        etTown.addTextChangedListener(townsTextWatcher);
        etTown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City city = (City) parent.getAdapter().getItem(position);
                filter.cityID = city.city_id;
                filter.cityName = city.city_name;
            }
        });
        etTown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etTown.showDropDown();
            }
        });
        etTown.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etTown.showDropDown();
            }
        });
        etTown.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    loadCities();

                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadCities();

                    return true;
                }

                return false;
            }
        });
    }

    private WelineRadioGroup wrgSex;
    private WelineRadioGroup.OnRadioGroupListener wrgSexListener = new WelineRadioGroup.OnRadioGroupListener() {

        @Override
        public void onChange(int selectedPos) {
            // Maps selector positions to stored values: position 0 gives 1, position 1 gives 0,
            // and any other position gives 2. setSex applies the reverse mapping, so a stored 0
            // selects position 1 and a stored 1 selects position 0.
            filter.sex = (byte) (selectedPos == 0 ? 1 : (selectedPos == 1 ? 0 : 2));
        }
    };

    private void setSex(int sex) {
        wrgSex.setSelected(sex == 0 ? 1 : (sex == 1 ? 0 : 2));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.save) {
            // A cleared field also clears its ID, so an empty field removes that place from the
            // filter. Without this, an earlier pick would survive the clear.
            if (etCountry.getText().toString().equals("")) {
                filter.countryName = "";
                filter.countryID = 0;
            }
            if (etTown.getText().toString().equals("")) {
                filter.cityName = "";
                filter.cityID = 0;
            }
            Intent result = new Intent();
            result.putExtra(PARAM_FILTER, filter);
            // The edited filter goes back under the same PARAM_FILTER key it arrived with.
            setResult(RESULT_OK, result);
            finish();
        }
        // Returns true for every menu item, not just Save.
        return true;
    }

    private TextWatcher countryTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires after every change, so each keystroke sends a new country search; the text a
            // pick from the dropdown sets sends none.
            if (!etCountry.isPerformingCompletion())
                loadCountries();
        }
    };

    private TextWatcher townsTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!etTown.isPerformingCompletion())
                loadCities();
        }
    };

    private void loadCountries() {
        String query = etCountry.getText().toString();
        // Requests at most 20 countries from offset 0 whose match is the current field text.
        API.getInstance().profile().countries(query, 0, 20, countriesCallback);
    }

    private Callback<CountriesResponse> countriesCallback = new Callback<CountriesResponse>() {

        @Override
        public void success(CountriesResponse countriesResponse, Response response) {
            if (countriesResponse.isOK()) {
                ArrayAdapter<Country> adapter = new ArrayAdapter<>(FilterActivity.this,
                        R.layout.dropdown_item, countriesResponse.response);
                // The adapter is first cleared and then replaced with a new one built from the
                // response, so the old suggestions are dropped entirely.
                etCountry.setAdapter(null);
                etCountry.setAdapter(adapter);
                etCountry.invalidate();
                etCountry.showDropDown();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
    };

    private void loadCities() {
        String query = etTown.getText().toString();
        // A countryID of 0, meaning none picked or the field was cleared, is passed through
        // unchanged.
        API.getInstance().profile().cities(query, filter.countryID, 0, 20, citiesCallback);
    }

    private Callback<CitiesResponse> citiesCallback = new Callback<CitiesResponse>() {

        @Override
        public void success(CitiesResponse citiesResponse, Response response) {
            if (citiesResponse.isOK()) {
                ArrayAdapter<City> adapter = new ArrayAdapter<>(FilterActivity.this,
                        R.layout.dropdown_item, citiesResponse.response);
                etTown.setAdapter(null);
                etTown.setAdapter(adapter);
                etTown.invalidate();
                etTown.showDropDown();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
    };
}
