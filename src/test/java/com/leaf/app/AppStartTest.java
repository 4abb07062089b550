/*
 * Checks the app's two start paths under Robolectric: a logged-out start shows the splash and then
 * the guest login page, and a start after a login opens the home grid directly. Each test drives
 * the app through AppHost. The @After stops the local server so that a server started by one test
 * does not carry into the next.
 */
package com.leaf.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import com.leaf.app.main.GuestActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class AppStartTest {
    @After
    public void stop() {
        AppHost.stopServer();
    }

    @Test
    public void loggedOutStartShowsSplashThenLoginPage() {
        Context app = RuntimeEnvironment.getApplication();
        // Before any activity starts, application startup must already have created the
        // profile-photo folder and at least one notification channel.
        assertTrue(new File(F.PROFILEPHOTO_FOLDER_PATH).isDirectory());
        assertFalse(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().isEmpty());
        Activity welcome = AppHost.start(500);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(welcome.findViewById(R.id.splashRL).isShown());
        // After three seconds of app time the splash should have handed over to GuestActivity,
        // with the login button showing.
        AppHost.run(3000);
        assertTrue(AppHost.current instanceof GuestActivity);
        assertTrue(AppHost.current.findViewById(R.id.loginbtn).isShown());
    }

    @Test
    public void loggedInStartShowsHomeGrid() throws Exception {
        AppHost.startServer();
        AppHost.login("ben@estate.test", "ben123");
        // a later start of the app goes straight home
        Activity home = AppHost.start(5000);
        // The start returns WelcomeActivity itself rather than a guest page, and a non-empty grid
        // shows that the home tiles were built for the logged-in user.
        assertEquals(WelcomeActivity.class, home.getClass());
        assertTrue(((ViewGroup) home.findViewById(R.id.gridLayout)).getChildCount() > 0);
    }
}
