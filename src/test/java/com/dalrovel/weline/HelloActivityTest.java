/*
 * Drives the launcher activity under Robolectric. It starts the activity from the package's launch
 * intent and checks that its four-page slideshow moves on by itself and wraps from the last page
 * back to the first. It then taps Enter and checks that the next activity started is the sign-in
 * screen.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelloActivityTest {

    /** J2: the launcher's slideshow has 4 pages, advances by itself and wraps; Enter opens the sign-in screen. */
    @Test
    public void slideshowAdvancesWrapsAndEntersSignIn() throws Exception {
        // The activity receives the same intent the launcher would send, rather than a bare one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity hello = Robolectric.buildActivity(HelloActivity.class, launch).setup().get();
        final ViewPager pager = (ViewPager) hello.findViewById(R.id.hello_vp_slides);
        assertEquals(4, pager.getAdapter().getCount());

        Backend.await(new Backend.Condition() {
            public boolean ok() { return pager.getCurrentItem() == 1; }
        });
        // Jumping straight to the last page without animation, then waiting for page 0, shows that
        // the auto-advance wraps around rather than stopping at 3.
        pager.setCurrentItem(3, false);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return pager.getCurrentItem() == 0; }
        });

        hello.findViewById(R.id.hello_btn_enter).performClick();
        Intent next = shadowOf(hello).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
