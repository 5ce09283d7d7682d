/*
 * Callback for a change that either completes or is cancelled.
 */
package com.misadex.vision.ui.tv;

interface ChangeListener {

    public void onChanged();

    public void onChangeCanceled();
}
