package com.bellevik.passenger;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.AppDriver;

/**
 * The app's start, run by README's start command: the backend stand-in, then the app in
 * Robolectric from its launcher activity, printing what each screen shows from the splash to the
 * login screen and, with the stand-in's SMS code, to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppDriver app = new AppDriver();
        Intent next = app.splash();
        System.out.println("[splash] opens " + next.getComponent().getShortClassName());
        ContainerActivity container = app.container(next);
        System.out.println("[login] " + AppDriver.texts(container));
        app.login(container, AppDriver.PHONE);
        System.out.println("[login] SMS code " + app.backend.smsCode(AppDriver.PHONE));
        System.out.println("[main] " + AppDriver.texts(container));
    }
}
