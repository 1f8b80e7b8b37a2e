package com.xiaomi.ggsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ggsdk.stub.StandInService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric as the host of ExampleActivity: it serves stubs/example-data from the service's
 * stand-in, starts the activity and runs its main looper for a few seconds while the network work
 * finishes. The log, callbacks included, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer server = StandInService.start(new File("stubs/example-data"), 0);
        System.setProperty("ggsdk.server", StandInService.address(server));
        try {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
    }
}
