package ca.dorrolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ca.dorrolor.android.webkit.JsBridge;

import com.medeohealth.eqv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorrolorAppActivityTest {
    @Test
    public void startOpensTheWebApp() {
        DorrolorAppActivity activity = Robolectric.buildActivity(DorrolorAppActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://app.telecare.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("TelecareAndroidApp/1.0", webView.getSettings().getUserAgentString());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(activity.isLoadingVisible());
    }
}
