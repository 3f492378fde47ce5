/*
 * Audio picker built on BasePickupDialog. Each resume loads the first 20 audio items from offset
 * 0, and typing in the search field switches to a server-side search with the same page size. Both
 * requests show the progress bar first. The results are then either wrapped in GetAudioAdapter
 * inside GetAudioEndlessAdapter or replaced by an empty or error message. Picking an item passes
 * it to the dialog's OnPickupListener and dismisses the dialog.
 */
package com.dalrovel.weline.dialogs;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleFilterableListAdapter;
import com.dalrovel.weline.adapters.dialogs.GetAudioAdapter;
import com.dalrovel.weline.adapters.dialogs.GetAudioEndlessAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.model.common.Audio;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetAudioDialog extends BasePickupDialog<Audio> {

    public static final String TAG = "GetAudioDialog";

    public static GetAudioDialog newInstance() {
        return new GetAudioDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the dialog replaces the current list and any
        // search results with the first page.
        load();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.dialog_audios_title);
    }

    @Override
    protected String getNoDataMessage() {
        return getString(R.string.dialog_audio_no_data);
    }

    @Override
    protected String getErrorMessage() {
        return getString(R.string.dialog_audio_error);
    }

    @Override
    protected String getNoSearchMessage() {
        return getString(R.string.dialog_audio_no_search);
    }

    @Override
    protected void load() {
        showLoading();
        API.getInstance().audio().get(20, 0, new Callback<AudiosResponse>() {
            @Override
            public void success(AudiosResponse audiosResponse, Response response) {
                // A dialog dismissed meanwhile has no activity left for its texts.
                if (!isAdded()) return;
                // There are three outcomes. Items present go to the list; an OK response with null
                // or zero items shows the no-data text; a non-OK response shows the error text.
                if (audiosResponse.isOK()) {
                    if (audiosResponse.response != null && audiosResponse.response.size() > 0) {
                        publish(audiosResponse.response, null);
                    } else {
                        showEmpty(getNoDataMessage());
                    }
                } else {
                    showEmpty(getErrorMessage());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (isAdded()) showEmpty(getErrorMessage());
                retrofitError.printStackTrace();
            }
        });
    }

    /**
     * query is null for the plain load and holds the search text otherwise; it is passed to the
     * endless adapter along with the base adapter.
     */
    private void publish(List<Audio> data, String query) {
        GetAudioAdapter adapter = new GetAudioAdapter(getActivity(), data);
        adapter.setPickupListener(picker);
        showList(new GetAudioEndlessAdapter(getActivity(), adapter, query));
    }

    /**
     * Attached to every base adapter built in publish; the dialog closes after a pick even when no
     * listener is set.
     */
    private SimpleFilterableListAdapter.OnPickupListener<Audio> picker = new SimpleFilterableListAdapter.OnPickupListener<Audio>() {
        @Override
        public void onItemPicked(Audio item) {
            if (listener != null) {
                listener.onItemPicked(item);
            }
            dismiss();
        }
    };

    @Override
    protected void search(final String query) {
        // Clearing the field calls cancelQueryRequest, then reloads the unfiltered list.
        if (query.equals("")) {
            API.getInstance().audio().cancelQueryRequest();
            load();
        } else {
            // Each non-empty edit starts a new search, so typing three characters sends three
            // search requests.
            showLoading();
            API.getInstance().audio().search(20, 0, query, new Callback<AudiosResponse>() {
                @Override
                public void success(AudiosResponse audiosResponse, Response response) {
                    if (!isAdded()) return;
                    if (audiosResponse.isOK()) {
                        if (audiosResponse.response != null && audiosResponse.response.size() > 0) {
                            // query is final so the callback publishes the text that produced
                            // these results.
                            publish(audiosResponse.response, query);
                        } else {
                            // An empty search result shows the no-search text rather than the
                            // no-data text.
                            showEmpty(getNoSearchMessage());
                        }
                    } else {
                        showEmpty(getErrorMessage());
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (isAdded()) showEmpty(getErrorMessage());
                    retrofitError.printStackTrace();
                }
            });
        }
    }
}
