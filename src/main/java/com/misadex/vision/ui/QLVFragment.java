package com.misadex.vision.ui;

import android.app.Fragment;

/**
 * Super class for all our fragments.
 */
public abstract class QLVFragment extends Fragment {

    public boolean onBackPressed() {
        // The base never claims the back press; subclasses override this.
        return false;
    }
}
