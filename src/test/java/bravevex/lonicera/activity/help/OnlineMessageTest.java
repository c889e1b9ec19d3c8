/*
 * Calls the contact screen's WebViewClient directly. A link in the weixin scheme is handed out as
 * a VIEW intent, while an https link is loaded into the same WebView. Both calls return true, so
 * the client handles each URL itself instead of letting the WebView go on.
 */
package bravevex.lonicera.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The contact page: WeChat links leave for the WeChat app, other links stay in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMessageTest {

    @Test
    public void weChatLinksLeaveOtherLinksStay() {
        AppInitializer.initialize(LoniceraApplication.getInstance());
        OnlineMessageActivity screen = Screens.settle(Robolectric.buildActivity(OnlineMessageActivity.class).setup().get());
        WebView webView = screen.findViewById(R.id.webView);
        // The client the screen installed is taken from the shadow, so its decision can be tested
        // without any real navigation.
        android.webkit.WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/chat"));
        // The intent started for the weixin link carries the link unchanged as its data.
        Intent weChat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weChat.getAction());
        assertEquals("weixin://dl/chat", weChat.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://support.example/reply"));
        // The https link is loaded by the client's own call, which shows up as the WebView's last
        // loaded URL.
        assertEquals("https://support.example/reply", Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
