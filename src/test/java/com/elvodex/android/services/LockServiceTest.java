package com.elvodex.android.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elvodex.android.LockHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    @Test
    public void showPutsTheOverlayOnTheWindowManagerAndHideRemovesIt() {
        LockHost host = new LockHost();

        host.send("corgi_service:show");
        assertNotNull(host.overlay());

        host.send("corgi_service:hide");
        assertNull(host.overlay());
    }
}
