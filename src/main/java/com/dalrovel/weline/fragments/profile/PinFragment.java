/*
 * A dialog asks for a PIN typed into four one-character fields. Depending on its mode, it checks
 * the PIN against a stored value, sets a new one with confirmation, changes it, or turns it off.
 * The factory methods put the mode and the previous PIN into the arguments, and onCreate reads
 * them back; only ENTER mode goes full screen. Typing moves focus from field to field. A character
 * in the last field sends the joined text to process, which moves step through the prompts of the
 * mode and writes the result to PrefStorage. The back key steps back through those prompts, and
 * the listener is told the outcome.
 */
package com.dalrovel.weline.fragments.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.base.BaseDialogFragment;
import com.dalrovel.weline.tools.PrefStorage;

public class PinFragment extends BaseDialogFragment implements View.OnClickListener {

    public static class ARGS{
        public static final String MODE = "mode";
        public static final String PREVIOUS = "previous";
    }

    public static class MODE{
        public static final int ENTER = 0;
        public static final int SETUP = 1;
        public static final int CHANGE = 2;
        public static final int CANCEL = 3;
    }

    public static final String TAG = "PinFragment";

    public static PinFragment newEnterInstance(String previous){
        Bundle args = new Bundle();
        args.putInt(PinFragment.ARGS.MODE, PinFragment.MODE.ENTER);
        args.putString(PinFragment.ARGS.PREVIOUS, previous);

        return get(args);
    }

    /**
     * A null or empty previous PIN means none is set yet, so the dialog asks for a new one (SETUP)
     * instead of first checking the old one (CHANGE).
     */
    public static PinFragment newChangeInstance(String previous){
        Bundle args = new Bundle();

        if (TextUtils.isEmpty(previous)) {
            args.putInt(PinFragment.ARGS.MODE, PinFragment.MODE.SETUP);
        }else {
            args.putInt(PinFragment.ARGS.MODE, PinFragment.MODE.CHANGE);
            args.putString(PinFragment.ARGS.PREVIOUS, previous);
        }

        return get(args);
    }

    public static PinFragment newCancelInstance(String previous){
        Bundle args = new Bundle();
        args.putInt(PinFragment.ARGS.MODE, PinFragment.MODE.CANCEL);
        args.putString(PinFragment.ARGS.PREVIOUS, previous);

        return get(args);
    }

    private static PinFragment get(Bundle args){
        PinFragment fr = new PinFragment();
        fr.setArguments(args);

        return fr;
    }

    /**
     * True only in ENTER mode; onStart applies it to the dialog window.
     */
    private boolean isFullscreen = false;

    private EditText etPin1, etPin2, etPin3, etPin4;
    private TextView tvLabel, tvForgot;

    /**
     * Counts the prompts already passed: SETUP uses 0 and 1, CHANGE uses 0 to 2, and ENTER and
     * CANCEL stay at 0.
     */
    private int step = 0;

    private int mode;
    private String previous;
    /**
     * The first entry of a new PIN, kept until the confirmation prompt compares against it.
     */
    private String enter;

    private OnPinFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null){
            // A missing mode falls back to ENTER. With no arguments at all, mode stays 0, which is
            // also ENTER, but isFullscreen stays false.
            mode = args.getInt(ARGS.MODE, MODE.ENTER);
            previous = args.getString(ARGS.PREVIOUS);
            isFullscreen = (mode == MODE.ENTER);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();

        if (d != null) {
            if (isFullscreen){
                d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back steps back one prompt (in the key listener: DialogFragment takes the cancel
        // listener over, and a cancel always dismisses); from the first prompt it cancels the
        // dialog. Touching outside does nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, android.view.KeyEvent event) {

                // In ENTER mode, both the down and the up event are consumed, so Back never closes
                // the dialog; only the up event opens the exit alert. At step 0 of the other
                // modes, listener is cleared after onCancel so that it fires once, although both
                // events reach this point, and returning false lets the dialog cancel.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                    if (mode == MODE.ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            showExitAlert();
                        }
                        return true;
                    } else if (step > 0) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            step--;
                            setupUI();
                        }
                        return true;
                    } else {
                        if (listener != null) {
                            listener.onCancel();
                            listener = null;
                        }
                    }
                }

                return false;
            }
        });
        // requestFeature only works before the dialog's content is set, which DialogFragment does
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void showExitAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_weline);
        builder.setTitle(R.string.alert_exit_title);
        builder.setMessage(R.string.alert_exit_message);
        builder.setPositiveButton(R.string.alert_exit_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // In ENTER mode, leaving the activity is the only way out of the dialog without
                // the right PIN.
                getActivity().finish();
            }
        });
        builder.setNegativeButton(R.string.alert_exit_cancel, null);

        builder.show();
    }

    private void showEraseAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_weline);
        builder.setTitle(R.string.alert_pin_title);
        builder.setMessage(R.string.alert_pin_msg);
        builder.setPositiveButton(R.string.alert_pin_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The forgotten-PIN path does not check the old PIN; after the user confirms, it
                // wipes the stored preferences and restarts the app.
                erasePin();
            }
        });
        builder.setNegativeButton(R.string.alert_pin_no, null);

        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_pin, container, false));
    }

    private View initUI(View v){
        tvLabel = (TextView) v.findViewById(R.id.pin_tv_label);

        etPin1 = (EditText) v.findViewById(R.id.pin_et_1);
        etPin2 = (EditText) v.findViewById(R.id.pin_et_2);
        etPin3 = (EditText) v.findViewById(R.id.pin_et_3);
        etPin4 = (EditText) v.findViewById(R.id.pin_et_4);
        
        // Each field hands focus to the next once it holds one character; only the fourth field
        // calls process.
        etPin1.addTextChangedListener(new InputWatcher(etPin2));
        etPin2.addTextChangedListener(new InputWatcher(etPin3));
        etPin3.addTextChangedListener(new InputWatcher(etPin4));
        etPin4.addTextChangedListener(new LastInputWatcher());

        // Only the fourth field listens for delete. Delete clears all four fields and puts focus
        // back on the first; returning false lets the field handle the key as usual.
        etPin4.setOnKeyListener(new BackspaceWatcher(etPin3));

        tvForgot = (TextView) v.findViewById(R.id.pin_tv_forgot);
        SpannableString content = new SpannableString(getText(R.string.pin_label_forgot));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvForgot.setText(content);
        tvForgot.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pin_tv_forgot:
                showEraseAlert();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void erasePin(){
        PrefStorage.getInstance(getActivity()).clear();

        WelineApp.restart();
    }

    private void setupUI(){
        // Only the multi-step modes need a new label after stepping back; SETUP steps back only
        // to its first prompt.
        switch (mode){
            case MODE.SETUP:
                tvLabel.setText(R.string.pin_label_enter_new);
                clearContent();
                break;
            case MODE.CHANGE:
                tvLabel.setText((step == 0) ? R.string.pin_label_enter : R.string.pin_label_enter_new);
                clearContent();
                break;
        }
    }

    private class LastInputWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Clearing the field sets its length to 0, so clearContent never calls process again.
            if (editable.length() == 1){
                process(getContent());
            }
        }
    }

    private class InputWatcher implements TextWatcher{
        private EditText next;

        private InputWatcher(EditText next) {
            this.next = next;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() == 1 && next != null){
                next.requestFocus();
            }
        }
    }

    private class BackspaceWatcher implements View.OnKeyListener {

        private EditText prev;

        private BackspaceWatcher(EditText prev) {
            this.prev = prev;
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DEL)) {
                clearContent();
            }

            return false;
        }
    }

    /**
     * value is the four fields joined together, and every comparison ignores case. A successful
     * CHANGE runs in three calls: the old PIN matches previous (step 0 to 1), the new PIN is
     * stored in enter (1 to 2), and the confirmation matches enter, which saves it.
     */
    private void process(String value){
        switch (mode){
            case MODE.ENTER:
                if (value.equalsIgnoreCase(previous)){
                    if (listener != null) {
                        listener.onEntered();
                    }
                    dismiss();
                }else{
                    showToast(R.string.pin_toast_wrong_pin);
                    // A wrong PIN empties the fields for another try, and the dialog stays open.
                    clearContent();
                }
                break;
            case MODE.SETUP:
                if (step == 0) {
                    // The first SETUP entry is only remembered; nothing is saved until the
                    // confirmation matches.
                    enter = value;
                    tvLabel.setText(R.string.pin_label_confirm);
                    step++;

                    clearContent();
                }else{
                    if (value.equalsIgnoreCase(enter)){
                        if (listener != null){
                            listener.onSet();
                        }
                        setPin(value);
                        dismiss();
                    }else{
                        showToast(R.string.pin_toast_wrong_pin_confirm);
                    }
                }
                break;
            case MODE.CHANGE:
                if (step == 0){
                    if (value.equalsIgnoreCase(previous)){
                        tvLabel.setText(R.string.pin_label_enter_new);
                        step++;

                        clearContent();
                    }else{
                        showToast(R.string.pin_toast_wrong_pin);
                    }
                }else if (step == 1){
                    enter = value;
                    tvLabel.setText(R.string.pin_label_confirm);
                    step++;

                    clearContent();
                }else{
                    if (value.equalsIgnoreCase(enter)){
                        if (listener != null){
                            listener.onChanged();
                        }
                        setPin(value);
                        dismiss();
                    }else{
                        showToast(R.string.pin_toast_wrong_pin_confirm);
                    }
                }
                break;
            case MODE.CANCEL:
                if (value.equalsIgnoreCase(previous)){
                    if (listener != null) {
                        listener.onEntered();
                    }
                    // Turning the PIN off is reported through onEntered. Saving an empty string
                    // makes setPin mark the PIN as disabled.
                    setPin("");
                    dismiss();
                }else{
                    showToast(R.string.pin_toast_wrong_pin);
                    clearContent();
                }
                break;
        }
    }

    private void setPin(String pin){
        // The enabled flag follows whether the PIN is empty, and the PIN itself is stored in both
        // cases.
        PrefStorage.getInstance(getActivity()).setPinEnabled(!pin.equals(""));
        PrefStorage.getInstance(getActivity()).setPin(pin);
    }

    private String getContent(){
        return etPin1.getText().toString() + etPin2.getText().toString() + etPin3.getText().toString() + etPin4.getText().toString();
    }

    /**
     * setText fires each field's watcher, but an empty field never has length 1, so clearing moves
     * no focus and calls no process; focus then goes back to the first field.
     */
    private void clearContent(){
        etPin1.setText("");
        etPin2.setText("");
        etPin3.setText("");
        etPin4.setText("");

        etPin1.requestFocus();
    }

    public PinFragment listener(OnPinFragmentListener listener){
        this.listener = listener;

        return this;
    }

    public OnPinFragmentListener getListener() {
        return listener;
    }

    public void setListener(OnPinFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * onEntered comes from ENTER and CANCEL, onSet from SETUP, onChanged from CHANGE, and onCancel
     * from Back at the first prompt of any mode but ENTER.
     */
    public static interface OnPinFragmentListener{
        void onEntered();
        void onSet();
        void onChanged();
        void onCancel();
    }

}
