package com.misadex.vision.ui.wizard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sso.SsoStandIn;

/** The create-profile wizard as the main menu's "create" row opens it, page by page to the new profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileWizardTest {

    @Test
    public void wizardFromTheMenuCreatesTheProfileOnTheServer() {
        MainActivity main = App.signInToMain();
        ListView profiles = main.findViewById(R.id.profile_list);
        App.await("the menu's profiles", () -> profiles.getAdapter() != null && profiles.getAdapter().getCount() > 1);
        int create = profiles.getAdapter().getCount() - 1;
        profiles.performItemClick(profiles.getAdapter().getView(create, null, profiles), create, create);
        ProfileWizardActivity wizard = App.next(ProfileWizardActivity.class);
        App.enterPin(App.ACCOUNT.getProperty("main.pin"));
        ViewPager pager = wizard.findViewById(R.id.pager);
        App.await("the first page", () -> pager.isShown() && wizard.findViewById(R.id.profile_name) != null);
        ((TextView) wizard.findViewById(R.id.profile_name)).setText("Lea");
        wizard.findViewById(R.id.action_ok).performClick();
        App.await("the theme page", () -> pager.getCurrentItem() == 1);
        // theme, parental control, PIN, access, contact, recommendation: each page's own way on
        WizardLazyFragmentPagerAdapter pages = (WizardLazyFragmentPagerAdapter) pager.getAdapter();
        while (pager.getCurrentItem() < WizardLazyFragmentPagerAdapter.WIZARD_PAGE_FINISH) {
            int page = pager.getCurrentItem();
            View view = pages.getItem(page).getView();
            if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_PIN) {
                ViewGroup pin = view.findViewById(R.id.pin);
                ((EditText) pin.getChildAt(pin.getChildCount() - 1)).setText("5678");
            }
            view.findViewById(R.id.action_ok).performClick();
            App.await("the page after " + page, () -> pager.getCurrentItem() > page);
        }
        App.await("the new profile on the sign-in stand-in", () -> App.sso().profiles().stream()
                .anyMatch(profile -> "Lea".equals(profile.nickname)));
        SsoStandIn.Profile lea = App.sso().profiles().stream().filter(profile -> "Lea".equals(profile.nickname)).findFirst().get();
        assertEquals("5678", lea.pin);
    }
}
