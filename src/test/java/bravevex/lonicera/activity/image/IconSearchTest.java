/*
 * Tests IconActivity against a local icon search server whose address is passed in a system
 * property, set before each test and cleared after it. The first test follows a keyword from the
 * loaded search URL through the saved keyword list and the page source handed to the screen's
 * SourceBridge. It then checks the parsed results and a tap that returns one icon's SVG. The
 * second checks that a new search typed at once loads its own URL.
 */
package bravevex.lonicera.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.server.IconSearchServer;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.KeywordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Icon search: the keyword opens the search page of the icon-search site (the stand-in server), the
 * icons in the page's source are drawn, and the tapped one is handed back as SVG.
 */
@RunWith(RobolectricTestRunner.class)
public class IconSearchTest {
    /**
     * Base URL of the local server for the current test.
     */
    private String site;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the server pick a free port; the address it returns is the one the screen
        // must use.
        site = IconSearchServer.start(0);
        // The screen reads this property for the search site, so it must be set before the screen
        // is built.
        System.setProperty(ActivityResultDispatcher.ICON_SEARCH_URL_PROPERTY, site);
    }

    @After
    public void stopSite() {
        IconSearchServer.stop();
        System.clearProperty(ActivityResultDispatcher.ICON_SEARCH_URL_PROPERTY);
    }

    @Test
    public void keywordFindsIconsAndTheTappedOneIsReturned() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        IconActivity screen = Screens.settle(Robolectric.buildActivity(IconActivity.class,
                new Intent().putExtra("keyword", "car")).setup().get());
        WebView webView = screen.findViewById(bravevex.lonicera.R.id.webView);
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        // The search URL is the base address plus /search with the keyword and page 1.
        assertEquals(site + "/search?q=car&page=1", url);
        // The searched keyword is saved first in the keyword list.
        assertEquals("car", KeywordManager.getInstance(app).getKeywords().get(0));

        // the web view hands the loaded page's source to the app
        String page;
        // The test fetches the page from the same URL itself, to get the source the web view would
        // pass on.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        screen.new SourceBridge().showSource(page);
        // the icons are parsed on a worker thread, which may take longer than one settle
        for (int i = 0; i < 50 && screen.results.isEmpty(); i++) {
            Screens.settle(screen);
        }
        assertEquals(2, screen.results.size()); // "shopping cart" and "car transport"
        // The second result has been drawn.
        assertTrue(screen.results.get(1).drawable != null);

        ViewGroup row = (ViewGroup) screen.listView.getChildAt(1);
        // Tapping the icon of the second row finishes the screen with RESULT_OK.
        row.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The car icon is the page's last svg element; adding 6 takes in the six characters of the
        // closing tag.
        String car = page.substring(page.lastIndexOf("<svg"), page.lastIndexOf("</svg>") + 6);
        assertEquals(car, Shadows.shadowOf(screen).getResultIntent().getStringExtra("svgXml"));
    }

    @Test
    public void aSearchMadeWhileTheFirstLoadsIsLoaded() {
        AppInitializer.initialize(LoniceraApplication.getInstance());
        IconActivity screen = Screens.settle(Robolectric.buildActivity(IconActivity.class,
                new Intent().putExtra("keyword", "car")).setup().get());
        // A new keyword is typed while the first page is still loading, and the click must load
        // the new URL.
        screen.searchInput.setText("cart");
        screen.findViewById(bravevex.lonicera.R.id.search_img).performClick();
        assertEquals(site + "/search?q=cart&page=1", Shadows.shadowOf(screen.webView).getLastLoadedUrl());
    }
}
