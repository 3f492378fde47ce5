/*
 * Keeps one tab's back stack of fragments: `current` is the fragment on screen and `stack` holds
 * the fragments it covers, the most recently covered on top. The host calls attach and detach
 * inside its own transaction when the tab is shown or hidden. push and pop open and commit their
 * own transactions to go deeper or come back. Subclasses give the first fragment through
 * getStartFragment and may react to each newly shown fragment in updateFragment. When back is
 * pressed at the root and an exit listener is set, pop asks that listener to exit the app.
 */
package com.dalrovel.weline.logic.screen;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.tools.Utils;

import java.util.Stack;

public abstract class BaseTabController
{
    /**
     * Log tag shared by log, onActivityResult and the subclasses.
     */
    public static final String TAG = "TABS";
    protected BaseActivity context;
    protected OnTabListener listener;
    protected OnAppExitListener exitListener;
    /**
     * Fragments hidden under current, in push order; current itself is never on the stack, so an
     * empty stack means the tab is at its root.
     */
    protected Stack<BaseFragment> stack;
    protected FragmentManager manager;
    protected BaseFragment current;


    public abstract BaseFragment getStartFragment();
    public void update() {}



    public BaseTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
        stack = new Stack<BaseFragment>();
        // The activity is the default exit listener, so BaseActivity must implement
        // OnAppExitListener; setExitListener can replace it, and setting null turns off exiting
        // from pop.
        exitListener = context;
    }

    public void attach(FragmentTransaction ft)
    {
        Utils.hideKeyboard(context);
        // A null current means the tab has never been shown, so the start fragment is created and
        // replaces the container; later calls reattach the same detached fragment and notify it.
        if (current == null) // first start
        {
            current = getStartFragment();
            ft.replace(R.id.container, current, current.getTag());
        }
        else
        {
            ft.attach(current);
            current.navigateFromTab();
        }
    }

    public void detach(FragmentTransaction ft)
    {
        Utils.hideKeyboard(context);
        // Before the first attach there is nothing to hide.
        if (current != null)
            ft.detach(current);
    }

    public void onBack()
    {
        pop();
    }


    /**
     * isFirstAttach true means the fragment was never added, so it replaces the container; false
     * reattaches an instance that is already added. The covered fragment is detached rather than
     * removed, so its state survives until pop shows it again.
     */
    protected void push(BaseFragment newFragment, boolean isFirstAttach)
    {
        FragmentTransaction ft = manager.beginTransaction();
        if (current == null)
        {
            current = newFragment;
            ft.replace(R.id.container, current, current.getTag());
        }
        else
        {
            stack.push(current);
            ft.detach(current);
            current = newFragment;
            if (isFirstAttach)
               ft.replace(R.id.container, current, current.getTag());
            else
                ft.attach(current);
        }
        updateFragment(current);
        // commitAllowingStateLoss lets navigation happen after the activity has saved its state,
        // at the cost that the change may be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    protected void updateFragment(BaseFragment fragment)
    {
    }

    protected void pop()
    {
        // After onAppExit the method goes on, but the stack is empty, so nothing else happens.
        if (isExit())
            exitListener.onAppExit();

        // At the root the stack is empty, so fragment is null and the screen does not change.
        BaseFragment fragment = stack.empty() ? null : stack.pop();
        if (fragment != null)
        {
            // The leaving fragment is told first, while it is still attached, then removed for good.
            current.onBackPressed();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(current);
            current = fragment;
            updateFragment(current);
            ft.attach(current);
            ft.commitAllowingStateLoss();
            // The restored fragment is told only after the commit has been requested.
            current.navigateFromPopStack();
        }
    }

    protected boolean isExit()
    {
        // Exit needs both an empty stack and a listener; a null listener keeps back at the root
        // inert.
        return stack.isEmpty() && exitListener != null;
    }


    /**
     * Unwinds to the root: the last fragment popped is the bottom of the stack. For example, with
     * stack [A, B] and C current, C is detached, B is dropped from the stack, and A is shown. An
     * empty stack leaves everything as it is.
     */
    public void popAll()
    {
        BaseFragment last = null;
        while (!stack.isEmpty())
            last = stack.pop();

        if (last != null)
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.detach(current);
            current = last;
            updateFragment(current);
            ft.attach(current);
            ft.commitAllowingStateLoss();
        }
    }



    public OnTabListener getListener()
    {
        return listener;
    }

    public void setListener(OnTabListener listener)
    {
        this.listener = listener;
    }

    protected void log(String text)
    {
        if (!TextUtils.isEmpty(text))
            Log.d(TAG, text);
    }

    public OnAppExitListener getExitListener()
    {
        return exitListener;
    }

    public void setExitListener(OnAppExitListener exitListener)
    {
        this.exitListener = exitListener;
    }

    public BaseFragment getCurrentFragment()
    {
        return current;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Logs "1" when fragments are stacked under the current one, otherwise "0".
        Log.d(TAG, "BaseTabController onActivityResult " + (stack.isEmpty() ? "0" : "1"));
        if (current != null)
            current.onActivityResult(requestCode, resultCode, data);
    }

    public void toast(String msg)
    {
        WelineApp.toast(msg);
    }

}
