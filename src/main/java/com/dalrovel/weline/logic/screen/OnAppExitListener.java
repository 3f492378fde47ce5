/*
 * Callback a tab controller uses when back is pressed at the root of its stack.
 */
package com.dalrovel.weline.logic.screen;

public interface OnAppExitListener
{
    public void onAppExit();
}
