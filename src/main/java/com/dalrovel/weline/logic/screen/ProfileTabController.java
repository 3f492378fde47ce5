/*
 * Profile tab: starts on the signed-in user's own profile, whose uid comes from preferences, with
 * every profile listener pointing at this controller. All further navigation comes from
 * ProfileController.
 */
package com.dalrovel.weline.logic.screen;

import android.support.v4.app.FragmentManager;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.fragments.profile.ProfileFragment;
import com.dalrovel.weline.tools.PrefStorage;

public class ProfileTabController extends ProfileController
{
    public ProfileTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }

    @Override
    public BaseFragment getStartFragment()
    {
        int uid = PrefStorage.getInstance(context).getUserUid();
        return ProfileFragment.newInstance(uid).listener(this).purchasesListener(this).userListener(this).postListener(this).holderListener(this);
    }

}
