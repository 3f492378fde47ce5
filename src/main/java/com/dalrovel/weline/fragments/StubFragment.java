package com.dalrovel.weline.fragments;

import android.support.v4.app.Fragment;

/**
 * Empty screen opened from the test menu.
 */
public class StubFragment extends Fragment {
}
