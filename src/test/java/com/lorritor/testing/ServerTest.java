/*
 * Before each test a fresh IdentityServer is started, and its base URL, DFP URL and app key are
 * written into the static Constants fields; after each test it is stopped. Because those fields
 * are static and are reset in every @Before, a test that overwrites one, such as BASE_URL, affects
 * only itself. RecordingView is a reusable view for tests that need optionBack calls recorded.
 */
package com.lorritor.testing;

import android.os.Looper;

import com.lorritor.api.AuthPresenter;
import com.lorritor.util.Constants;

import java.util.ArrayList;
import java.util.List;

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

    /** The calling app's view: records each optionBack on the main looper. */
    public static class RecordingView implements AuthPresenter.IView {
        public final List<String> results = new ArrayList<>();
        public int lastCode;
        public boolean onMainThread;

        @Override
        public void optionBack(int code, String json) {
            lastCode = code;
            // True only when optionBack runs on the main looper's thread, so a test can tell a
            // main-thread callback from a worker-thread one.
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
}
