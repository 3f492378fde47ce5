/*
 * Base for the app's fragments. It provides the host activity as a Context, a blocking progress
 * dialog, action bar and toast helpers, and empty navigation and back-press hooks for subclasses.
 * onCreate stores the context and then builds the progress dialog, whose message comes from
 * getProgressMessage, so showProgress and hideProgress act only after onCreate. On detach, the
 * child fragment manager is dropped through reflection.
 */
package com.dalrovel.weline.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.tools.Utils;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {

    public static final String TAG = "BaseFragment";

    protected Context cont;
    protected ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        cont = getActivity();
        // Must follow the cont assignment, because the dialog is built on that context.
        // getProgressMessage runs here, so overrides cannot rely on state set after onCreate.
        createProgress();
    }

    protected BaseActivity act() {
        return (BaseActivity) cont;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.hideKeyboard(activity);

    }

    public void showBack() {

        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        setHasOptionsMenu(true);
    }

    protected void createProgress() {
        progress = new ProgressDialog(cont);
        progress.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until hideProgress runs.
        progress.setCancelable(false);
        int progMessage = getProgressMessage();
        // A message id of 0 falls back to the generic processing string.
        progress.setMessage(getString((progMessage != 0) ? progMessage : R.string.processing));

    }

    protected void showProgress() {
        try {
            // The isShowing check makes repeated calls harmless, and any exception from show is
            // printed rather than thrown.
            if (progress != null && !progress.isShowing()) {
                progress.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void navigateFromTab() {
    }

    public void navigateFromPopStack() {
    }

    protected int getProgressMessage() {
        return 0;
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

    public void onBackPressed() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the private child fragment manager through reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // With the field null, the support Fragment creates a new child manager the next time
            // one is requested. If the field does not exist, the error is only printed.
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
