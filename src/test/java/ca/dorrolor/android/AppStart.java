/*
 * Builds the activity through Robolectric's full start-up lifecycle, then prints the URL the web
 * view last loaded, its user agent and whether the loading overlay is up. It asserts nothing.
 */
package ca.dorrolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.medeohealth.eqv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the device would, with Robolectric as the device, and prints what it
 * opened: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // setup() runs create, start and resume, so onCreate's first load has already been issued
        // when get() returns.
        DorrolorAppActivity activity = Robolectric.buildActivity(DorrolorAppActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Loading overlay shown: " + activity.isLoadingVisible());
    }
}
