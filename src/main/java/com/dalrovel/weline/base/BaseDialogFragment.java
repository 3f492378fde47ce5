/*
 * Base for dialog fragments: it keeps the host activity as a Context from onCreate, hides the
 * keyboard on attach, and offers title and toast shortcuts.
 */
package com.dalrovel.weline.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.tools.Utils;

public class BaseDialogFragment extends DialogFragment {

    public static final String TAG = "BaseDialogFragment";
    protected Context cont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        cont = getActivity();
    }

    /**
     * cont is set only in onCreate, so before then this returns null and setTitle fails. The cast
     * throws if the host is not a BaseActivity.
     */
    protected BaseActivity act() {
        return (BaseActivity) cont;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.hideKeyboard(activity);
    }

    protected void setTitle(String title) {
        act().getSupportActionBar().setTitle(title);
    }

    protected void setTitle(int textId) {
        act().getSupportActionBar().setTitle(textId);
    }

    protected void showToast(String text) {
        WelineApp.toast(text);
    }

    protected void showToast(int textId) {
        WelineApp.toast(textId);
    }

}
