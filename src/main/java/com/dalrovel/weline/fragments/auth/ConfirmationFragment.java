/*
 * Takes the phone number passed through newInstance, shows a two-minute countdown, and sends the
 * typed SMS code to the profile API together with the device type, locale and device name. On an
 * OK response it stores the returned key and user, stops the countdown and hands the user to the
 * listener. The countdown runs in an AsyncTask that publishes each remaining second back to the UI
 * thread, where updateTimer formats it. The progress indicator shown before the request is hidden
 * from the callback's onComplete.
 */
package com.dalrovel.weline.fragments.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.SmsLoginConfirmResponse;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;

import retrofit.client.Response;

public class ConfirmationFragment extends BaseFragment {

    public final static String TAG = "ConfirmationFragment";

    private TextView tvTimer;
    private TextView tvInfo;
    private EditText etSmsCode;
    private Button bEnter;

    private String phone;
    /**
     * Holds the text read from the code field at click time; sendConfirm sends this value.
     */
    private String sms;

    /**
     * Started in onActivityCreated and cancelled only after a confirmed success while a listener
     * is set.
     */
    private TimerTask task;

    private ConfirmationFragmentListener listener;

    /**
     * The phone is kept in the arguments bundle so that onCreate reads it back, including when the
     * fragment is recreated.
     */
    public static ConfirmationFragment newInstance(String phone){
        Bundle args = new Bundle();
        args.putString(ARGS.PHONE, phone);

        ConfirmationFragment inst = new ConfirmationFragment();
        inst.setArguments(args);
        return inst;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, phone stays null and is sent as null in the confirm request.
        if(args!=null){
            phone = args.getString(ARGS.PHONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only once the view exists, because onPreExecute already writes to tvTimer.
        task = new TimerTask();
        task.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_confirmation, container, false));
    }

    @Override
    protected int getProgressMessage() {
        return R.string.confirmation_progress;
    }

    private View initUI(View v) {
        tvTimer = (TextView) v.findViewById(R.id.confirm_tv_timer);
        tvInfo = (TextView) v.findViewById(R.id.confirm_tv_retry);
        etSmsCode = (EditText) v.findViewById(R.id.confirm_et_code);
        bEnter = (Button) v.findViewById(R.id.confirm_btn_enter);

        bEnter.setOnClickListener(onEnterClickListener);

        return v;
    }


    /**
     * Splits the remaining seconds into minutes and zero-padded seconds, e.g. 75 gives "1:15", 65
     * gives "1:05" and 120 gives "2:00"; at 0 the info text switches to the retry label.
     */
    private void updateTimer(int time) {
        int min = time / 60;
        int sec = time - min * 60;

        String timeStr;

        if (sec < 10) {
            timeStr = min + ":0" + sec;
        } else {
            timeStr = min + ":" + sec;
        }
        tvTimer.setText(timeStr);
        if (min == 0 && sec == 0) {
            tvInfo.setText(R.string.confirmation_label_retry);
        }
    }


    private View.OnClickListener onEnterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sms = etSmsCode.getText().toString();

            // An empty code is rejected before any network call; no other format check is made.
            if (TextUtils.isEmpty(sms)) {
                showToast(R.string.toast_confirmation_code);
            } else {
                sendConfirm();
            }
        }
    };

    private void sendConfirm() {
        String device = "android";
        String language = WelineApp.getLocale();
        String phoneModel = WelineApp.getDeviceName();
        showProgress();
        API.getInstance().profile().smsLoginConfirm(phone, sms, device, language, phoneModel, confirmCallback);
    }

    private RetrofitTextCallback<SmsLoginConfirmResponse> confirmCallback = new RetrofitTextCallback<SmsLoginConfirmResponse>() {
        @Override
        public void onSuccess(SmsLoginConfirmResponse data, Response response) {
            super.onSuccess(data, response);
            if(data.isOK()){
                saveData(data.getKey(), data.getUser());
                // The key and user are saved even with no listener; stopping the timer and moving
                // on both need a listener. A non-OK response leaves the screen as it was, with the
                // timer still running.
                if(listener!=null) {
                    if (task != null) {
                        task.cancel(true);
                    }
                    listener.onConfirmationSuccess(data.getUser());
                }
            }
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            hideProgress();
        }
    };


    /**
     * Needs an attached activity for PrefStorage; stores the session key alongside the user's uid.
     */
    private void saveData(String key, FullUserData data) {
        ProfileMgr.set(data);
        PrefStorage.getInstance(getActivity()).setup(key, data.uid);
    }


    public ConfirmationFragmentListener getListener() {
        return listener;
    }

    public void setListener(ConfirmationFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Chainable form of setListener, usable directly on the result of newInstance.
     */
    public ConfirmationFragment listener(ConfirmationFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Counts down from MAX_TIME seconds, one step per second.
     */
    private class TimerTask extends AsyncTask<Void, Integer, Boolean> {
        final int MAX_TIME = 120;

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateTimer(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateTimer(MAX_TIME);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            int timer = MAX_TIME;
            // Ends at zero or as soon as the fragment is no longer visible. After cancel(true),
            // publishProgress drops further updates, since AsyncTask skips progress for a
            // cancelled task.
            while (timer > 0 && isVisible()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                --timer;
                // Delivered to onProgressUpdate on the UI thread, e.g. after the first second 119
                // shows as "1:59".
                publishProgress(timer);
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancellation; the timer label is hidden only if the
            // fragment is still visible.
            super.onCancelled();
            if (isVisible()) {
                tvTimer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Keys for the arguments bundle built in newInstance.
     */
    public static class ARGS {
        public static final String PHONE = "phone";
    }


    /**
     * Implemented by the host to continue once the SMS code is accepted.
     */
    public interface ConfirmationFragmentListener {
        public void onConfirmationSuccess(FullUserData user);
    }

}
