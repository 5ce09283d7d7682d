package com.misadex.vision.ui;

import android.view.Menu;
import android.widget.Spinner;

import com.misadex.vision.inhome.InHome;

import java.util.List;

/**
 * Super class for Companion Mode activities.
 */
public class QLVCompanionActivity extends QLVActivity implements InHome.OnEndpointListener {

    /* TAG */
    private final String TAG = this.getClass().getName();

    /* Variables */
    private boolean mTablet;

    /* UI */
    private Spinner mSpinner;
    private Menu mMenu;

    private boolean mHide = false;

    // Human Interface =================================================================================

    private void pull() {

    }

    private void adjustPullIconColor(boolean value) {

    }

    private void refreshPullIcon () {

    }

    /**
     * Called when the list of endpoints or the current endpoint changes.
     */
    @Override
    public void onEndpointChanged() {

        List<String> endpointsNames = InHome.getInstance().getEndpointsNames();
        int currentIndex = getIndexOfCurrentEndpoint(endpointsNames, InHome.getInstance().getCurrentEndpointName());

        // While hidden, the menu and action bar are left untouched, but the pull icon is still
        // refreshed.
        if (!mHide) {
            if (mTablet) {
                // +1 is because in the dropdown there's an extra first entry
                currentIndex++;
                // On tablets the dropdown has an extra first entry, so list index 2 becomes
                // position 3. A missing current endpoint becomes 1, the first real endpoint.
                adjustMenu(endpointsNames, currentIndex);
            } else {
                adjustActionBar(endpointsNames, currentIndex);
            }
        }

        refreshPullIcon();
    }

    /**
     * Returns the index of the current endpoint name, or 0 if it is not in the list.
     */
    private int getIndexOfCurrentEndpoint(List<String> endpointsNames, String currentEndpointName) {
        int currentIndex = endpointsNames.indexOf(currentEndpointName);
        // indexOf returns -1 for a missing name; it is mapped to the first entry.
        return (currentIndex < 0) ? 0 : currentIndex;
    }

    private void adjustActionBar(List<String> endpointsNames, int currentIndex) {

    }

    private void adjustMenu(List<String> endpointsNames, int currentIndex) {

    }

    public void setCompanionModeVisibility(boolean visible){

    }

    public void prepareOptionsMenu(Menu menu) {

    }

    @Override
    public void setMenu(Menu menu){
        // super runs first so the menu icon is looked up before prepareOptionsMenu changes the
        // menu.
        super.setMenu(menu);
        prepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
