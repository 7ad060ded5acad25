package com.lorritor.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorritor.api.AuthPresenter;
import com.lorritor.util.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.IdentityServer;

/** Starts the identity server stand-in and points Constants at it. */
public abstract class ServerTest {
    protected IdentityServer server;

    @Before
    public void startServer() throws Exception {
        server = new IdentityServer();
        Constants.BASE_URL = server.baseUrl();
        Constants.DFP_URL = server.dfpUrl();
        Constants.DFP_APP_KEY = server.dfpAppKey;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and its clock, as a device would, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The calling app's view: records each optionBack on the main looper. */
    public static class RecordingView implements AuthPresenter.IView {
        public final List<String> results = new ArrayList<>();
        public int lastCode;
        public boolean onMainThread;

        @Override
        public void optionBack(int code, String json) {
            lastCode = code;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            results.add(json);
        }

        @Override
        public void setProgress(String str) {
        }

        @Override
        public void hideProgress() {
        }
    }

    /** An activity of the calling app. */
    public static Activity caller() {
        return org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }
}
