package com.leaf.app;

import android.app.Activity;

import com.leaf.appsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: `mvn test -Dtest=StartApp [-Dlogin=email:password]`. Robolectric creates
 * LeafApplication and the launcher activity, runs the app with the cloud replacement server on this machine, prints
 * what the screen shows and saves it as target/screen.png (with a login, also target/screen-login.png).
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startServer();
        try {
            Activity a = AppHost.start(4000);
            show(a, "target/screen.png");
            String login = System.getProperty("login", "");
            if (login.contains(":")) {
                AppHost.type(R.id.emailET, login.substring(0, login.indexOf(':')));
                AppHost.type(R.id.pwdET, login.substring(login.indexOf(':') + 1));
                AppHost.tap(R.id.loginbtn);
                AppHost.run(15000);
                show(AppHost.current, "target/screen-login.png");
            }
        } finally {
            AppHost.stopServer();
        }
    }

    private static void show(Activity a, String png) throws Exception {
        System.out.println(AppHost.screen(a));
        AppHost.savePng(a, new File(png));
        System.out.println("saved " + png);
    }
}
