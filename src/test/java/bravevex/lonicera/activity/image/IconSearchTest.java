package bravevex.lonicera.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.KeywordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Icon search: the keyword opens the search page, the icons in the page's source are drawn, and
 * the tapped one is handed back as SVG.
 */
@RunWith(RobolectricTestRunner.class)
public class IconSearchTest {

    @Test
    public void keywordFindsIconsAndTheTappedOneIsReturned() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        IconActivity screen = Screens.settle(Robolectric.buildActivity(IconActivity.class,
                new Intent().putExtra("keyword", "car")).setup().get());
        WebView webView = screen.findViewById(bravevex.lonicera.R.id.webView);
        assertEquals("file:///android_asset/icons/search.html?q=car&page=1", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals("car", KeywordManager.getInstance(app).getKeywords().get(0));

        String page;
        try (InputStream in = app.getAssets().open("icons/search.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String car = page.substring(page.indexOf("<svg", page.indexOf("car transport")), page.indexOf("</svg>", page.indexOf("car transport")) + 6);
        screen.new SourceBridge().showSource("<html><body><div id=\"results\">" + car + "</div></body></html>");
        Screens.settle(screen);
        assertEquals(1, screen.results.size());
        assertTrue(screen.results.get(0).drawable != null);

        ViewGroup row = (ViewGroup) screen.listView.getChildAt(1);
        row.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals(car, Shadows.shadowOf(screen).getResultIntent().getStringExtra("svgXml"));
    }
}
