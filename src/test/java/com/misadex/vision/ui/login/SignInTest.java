package com.misadex.vision.ui.login;

import static org.junit.Assert.assertEquals;

import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensMainForTheChosenProfile() {
        MainActivity main = App.signInToMain();
        assertEquals(App.ACCOUNT.getProperty("main.id"), AuthManager.getInstance().getProfileContext().id);
    }
}
