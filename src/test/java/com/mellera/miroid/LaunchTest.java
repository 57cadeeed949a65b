/*
 * One Robolectric test boots the app through the launcher and checks that the application
 * singleton, main activity and service are all set up.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainActivityThroughTheApplication() {
        MiroidApplication app = Start.boot();
        // Start.boot returns the same object the static accessor reports.
        assertSame(app, MiroidApplication.getInstance());
        assertNotNull(app.getMainActivity());
        assertNotNull(app.getMiroidService());
    }
}
