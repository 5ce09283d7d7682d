package com.misadex.vision.ui.wizard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ch.brironex.tv.data.authentication.model.AuthContext;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.UpdateProfileRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sso.SsoStandIn;
import stubs.traxis.TraxisServer;

/**
 * The profile wizard page by page: as the main menu's "create" row opens it, to the new profile; as the first-install
 * overlay opens it, on the main profile.
 */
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
        walkPages(wizard, "Lea", "5678", true);
        App.await("the new profile on the sign-in stand-in", () -> App.sso().profiles().stream()
                .anyMatch(profile -> "Lea".equals(profile.nickname)));
        SsoStandIn.Profile lea = App.sso().profiles().stream().filter(profile -> "Lea".equals(profile.nickname)).findFirst().get();
        assertEquals("5678", lea.pin);
    }

    @Test
    public void firstInstallOverlayRunsTheWizardOnTheMainProfile() {
        String id = App.ACCOUNT.getProperty("main.id");
        LoginActivity login = App.launch();
        App.signIn(login);
        // the main profile's first install is not done on Traxis
        TraxisServer.Reply<Void> notDone = new TraxisServer.Reply<>();
        notDone.send(UpdateProfileRequest.updateNamedProperty("ATP.FirstInstallationDone", "false",
                new AuthContext<>(id, AuthManager.getInstance().getSubscriberToken(), null), notDone, notDone));
        App.choose(login, App.ACCOUNT.getProperty("main.nickname"));
        MainActivity main = App.next(MainActivity.class);
        App.click(App.dialog().getWindow().getDecorView(), main.getString(R.string.action_ok));
        ProfileWizardActivity wizard = App.next(ProfileWizardActivity.class);
        // the account as it was: its PIN, no PIN asked when choosing the profile
        walkPages(wizard, null, App.ACCOUNT.getProperty("main.pin"), false);
        // the app stores the time it was done (ProfileRequest reads any value but "", "false" and "0" as done)
        App.await("the first install done on Traxis", () -> {
            String done = firstInstallation(App.traxis().profileSettings(id));
            return done != null && !done.equals("false");
        });
        SsoStandIn.Profile anna = App.sso().profiles().stream().filter(profile -> id.equals(profile.id)).findFirst().get();
        assertEquals(App.ACCOUNT.getProperty("main.nickname"), anna.nickname);
    }

    /** The profile's ATP.FirstInstallationDone as Traxis holds it (null: none). */
    private static String firstInstallation(JSONObject profile) {
        JSONArray properties = profile.optJSONObject("NamedProperties").optJSONArray("Property");
        for (int i = 0; i < properties.length(); i++) {
            if ("ATP.FirstInstallationDone".equals(properties.optJSONObject(i).optString("name"))) {
                return properties.optJSONObject(i).optString("Value");
            }
        }
        return null;
    }

    /** Goes through the wizard's pages to the last: the name (null: as shown), the PIN, whether the profile asks for it. */
    private static void walkPages(ProfileWizardActivity wizard, String name, String pin, boolean pinProtected) {
        ViewPager pager = wizard.findViewById(R.id.pager);
        App.await("the first page", () -> pager.isShown() && wizard.findViewById(R.id.profile_name) != null);
        if (name != null) {
            ((TextView) wizard.findViewById(R.id.profile_name)).setText(name);
        }
        // name, theme, parental control, PIN, access, contact, recommendation: each page's own way on
        WizardLazyFragmentPagerAdapter pages = (WizardLazyFragmentPagerAdapter) pager.getAdapter();
        while (pager.getCurrentItem() < WizardLazyFragmentPagerAdapter.WIZARD_PAGE_FINISH) {
            int page = pager.getCurrentItem();
            View view = pages.getItem(page).getView();
            if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_PIN) {
                ViewGroup input = view.findViewById(R.id.pin);
                ((EditText) input.getChildAt(input.getChildCount() - 1)).setText(pin);
            } else if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_ACCESS) {
                ((CompoundButton) view.findViewById(R.id.choice)).setChecked(pinProtected);
            }
            view.findViewById(R.id.action_ok).performClick();
            App.await("the page after " + page, () -> pager.getCurrentItem() > page);
        }
    }
}
