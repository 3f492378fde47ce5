/*
 * Messages tab: starts on the chat list with this controller as its listener and takes the shared
 * profile navigation from ProfileController.
 */
package com.dalrovel.weline.logic.screen;

import android.support.v4.app.FragmentManager;

import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.fragments.messages.ChatsFragment;

public class MessagesTabController extends ProfileController
{
    public MessagesTabController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }

    @Override
    public BaseFragment getStartFragment()
    {
        return ChatsFragment.newInstance().listener(this);
    }

}
