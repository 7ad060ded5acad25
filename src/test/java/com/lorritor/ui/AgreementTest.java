/*
 * Checks the agreement checkbox on the card camera screen and the WebActivity that shows the
 * agreement page. The first test clicks the box into its not-agreed state and sees the prompt and
 * preview change. It then taps the agreement text, which starts WebActivity, and after the main
 * looper advances a second the box is checked and the screen is back to normal. The second test
 * calls the page's WebViewClient and WebChromeClient directly to show which events raise the error
 * view, and that an activity built while offline shows it at once.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.OCRComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.ServerTest;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agreement box and the agreement page. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest extends ServerTest {

    @Test
    public void theBoxSwitchesTheScreenAndTheTextOpensTheAgreement() {
        Device.phone(true);
        // An empty listener is enough here, because this test only checks views and never results.
        SuperActivity activity = Device.start((op, json) -> { }, new OCRComponent());
        OcrFragment fragment = Screens.openCardCamera(activity);
        View root = fragment.getView();
        CheckBox box = root.findViewById(R.id.check_box_agree);
        TextView tips = root.findViewById(R.id.tv_front_back_tips);
        assertEquals(View.VISIBLE, root.findViewById(R.id.agree_layout).getVisibility());

        // The click puts the screen into its not-agreed state: the tip asks for agreement and the
        // preview surface becomes INVISIBLE rather than GONE.
        box.performClick();
        assertEquals(activity.getString(R.string.super_no_agree), tips.getText().toString());
        assertEquals(View.INVISIBLE, fragment.surfaceView.getVisibility());

        // Tapping the agreement text starts WebActivity with a url extra. Only the prefix up to
        // data= is checked, since the query value after it is not fixed here.
        root.findViewById(R.id.tv_agree).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("https://static.agreement.example/id/idsafeUserAgreement.html?data="));
        // Posted work only runs once the looper advances. After that the box is checked and the
        // front-side prompt and the preview are back, so opening the agreement counts as agreeing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(box.isChecked());
        assertEquals(activity.getString(R.string.super_take_front), tips.getText().toString());
        assertEquals(View.VISIBLE, fragment.surfaceView.getVisibility());
    }

    @Test
    public void theAgreementPageShowsItsErrorView() {
        // This intent is reused below to build the offline activity.
        Intent intent = WebActivity.getIntent(RuntimeEnvironment.getApplication(), "https://static.agreement.example/a.html", "用户协议");
        WebActivity online = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        View error = online.findViewById(R.id.error_view);
        // While the page is fine, the error view stays INVISIBLE.
        assertEquals(View.INVISIBLE, error.getVisibility());
        WebView page = online.findViewById(R.id.wv_help);
        assertEquals("https://static.agreement.example/a.html", shadowOf(page).getLastLoadedUrl());
        // the page loads, but its icon is missing
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, "https://static.agreement.example/a.html", null);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "用户协议");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A 404 for a sub-resource (isForMainFrame false) followed by onPageFinished must leave
        // the error view hidden.
        client.onReceivedHttpError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://static.agreement.example/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onPageFinished(page, "https://static.agreement.example/a.html");
        assertEquals(View.INVISIBLE, error.getVisibility());

        // A page title of 404 Not Found is what makes the error view VISIBLE, even though
        // onPageFinished has already run.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "404 Not Found");
        assertEquals(View.VISIBLE, error.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked DISCONNECTED before a second activity is built, so that activity
        // starts offline and shows the error view right after setup, with no page events at all.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        WebActivity offline = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.error_view).getVisibility());
    }
}
