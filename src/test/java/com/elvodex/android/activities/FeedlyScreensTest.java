package com.elvodex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvodex.android.R;
import com.elvodex.android.activities.auth.LoginFeedlyActivity;
import com.elvodex.android.streams.Stream;
import com.elvodex.old.widget.CategoryView;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedlyScreensTest {

    private static final String VERGE = "feed/http://www.theverge.com/rss/full.xml";
    private static final String SPACE = "feed/http://example.test/space/rss";
    private static final String IFLS = "feed/http://www.iflscience.com/rss.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedServer(new File("src/test/resources/replacement/feeds.json"));
        server.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn() {
        Cfg.getInstance().put(app, new CfgBase.Change[]{
                new CfgBase.Change("feedly_access_token", "token-1", null),
                new CfgBase.Change("feedly_refresh_token", "refresh-2", null),
                new CfgBase.Change("feedly_id", "user-1", null)});
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Activity startNext() {
        Intent next = shadowOf(app).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list of a screen laid out, each row as its title, "+" marking the subscribed ones. */
    private static List<String> titles(View page) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(page)) {
            boolean checked = ((CheckBox) row.findViewById(R.id.subscribe)).isChecked();
            titles.add((checked ? "+" : "-") + ((TextView) row.findViewById(R.id.title)).getText());
        }
        return titles;
    }

    private static List<View> rows(View page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static void toggle(View page, String title) {
        for (View row : rows(page)) {
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                row.findViewById(R.id.subscribe).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Calls the server as the signed-in user. */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth token-1");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Test
    public void signingInOnTheFeedlyPageStoresTheTokens() throws Exception {
        start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        LoginFeedlyActivity login = (LoginFeedlyActivity) startNext();
        WebView web = (WebView) login.findViewById(R.id.webview);

        // The page the WebView was sent to links the approval to the redirect with the code.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(http("GET", new URL(shadowOf(web).getLastLoadedUrl()).getFile(), null));
        assertTrue(link.find());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A code the server refuses leaves the user signed out, with the message to try again.
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1).replace("code-1", "code-0")));
        View message = login.findViewById(R.id.message);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertFalse(Cfg.getInstance().isFeedlyUserSignedIn());
        message.performClick();
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
        await(() -> Cfg.getInstance().isFeedlyUserSignedIn());

        assertTrue(Cfg.getInstance().getFeedlyToken().startsWith("access-"));
        assertTrue(Cfg.getInstance().getFeedlyRefreshToken().startsWith("refresh-"));
        assertEquals("user-1", Cfg.getInstance().getFeedlyUserId());
        await(login::isFinishing);
        assertEquals(FeedlyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSubscriptionsListTheUsersFeedsAndUnsubscribingDropsOne() throws Exception {
        signIn();
        Activity feedly = start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        View page = ((ViewGroup) feedly.findViewById(R.id.pager)).getChildAt(0);

        await(() -> titles(page).size() == 2);
        assertEquals(Arrays.asList("+Space Weekly", "+The Verge"), titles(page));
        toggle(page, "The Verge");
        await(() -> http("GET", "/v3/preferences", null).contains("\"" + VERGE + "\":\"0\""));

        assertTrue(titles(page).contains("-The Verge"));
    }

    @Test
    public void aSearchForAWordListsItsFeedsAndSubscribingAddsOne() throws Exception {
        signIn();
        Activity search = start(FeedlySearchActivity.class, FeedlySearchActivity.newIntent(app));
        View page = search.getWindow().getDecorView();
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_view);
        await(() -> box.getAdapter() != null);

        box.setText("science");
        await(() -> titles(page).size() == 3);
        assertEquals(Arrays.asList("-Wired", "-IFLScience", "+Space Weekly"), titles(page));
        toggle(page, "IFLScience");
        await(() -> server.subscriptionIds().contains(IFLS));

        assertTrue(http("GET", "/v3/preferences", null).contains("\"" + IFLS + "\":\"1\""));
    }

    @Test
    public void pickingACategorySearchesItsHashtag() throws Exception {
        signIn();
        Activity feedly = start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        View categories = ((ViewGroup) feedly.findViewById(R.id.pager)).getChildAt(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's own layout shows the grid below the search box.
        RecyclerView grid = (RecyclerView) categories.findViewById(R.id.recycler);
        assertTrue(grid.getChildCount() > 0 && grid.getChildAt(0).getHeight() > 0);

        for (View cell : rows(categories)) {
            if (((CategoryView) cell).getCategory().getHashtag().equals("#tech")) cell.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Activity search = startNext();
        View page = search.getWindow().getDecorView();
        await(() -> titles(page).size() == 4);

        assertEquals("[The Verge, Wired, Mashable, TechCrunch]", titles(page).toString().replaceAll("[+-]", ""));
    }

    @Test
    public void anEmptySearchIsNotSent() throws Exception {
        signIn();
        Activity feedly = start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        ((ViewGroup) feedly.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.search_button).performClick();
        Activity search = startNext();
        View page = search.getWindow().getDecorView();
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_view);

        // Sent, the empty query would match every feed.
        await(() -> box.getAdapter() != null);
        assertEquals(0, rows(page).size());
        box.setText("science");
        await(() -> rows(page).size() == 3);
        box.setText("");
        assertEquals(0, rows(page).size());
    }

    @Test
    public void onTheFirstLoadOnlyTheFeedsInTheAppCategoryAreSubscribedAndThatIsSaved() throws Exception {
        signIn();
        http("POST", "/v3/preferences", "{\"" + VERGE + "\":\"==DELETE==\",\"" + SPACE + "\":\"==DELETE==\"}");
        Activity feedly = start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        View page = ((ViewGroup) feedly.findViewById(R.id.pager)).getChildAt(0);

        await(() -> titles(page).size() == 2);
        assertEquals(Arrays.asList("+Space Weekly", "-The Verge"), titles(page));
        await(() -> server.subscription(SPACE).getAsJsonArray("categories").size() == 0);
        await(() -> http("GET", "/v3/preferences", null).contains("\"all\":\"1\""));
        String prefs = http("GET", "/v3/preferences", null);
        assertTrue(prefs, prefs.contains("\"" + VERGE + "\":\"0\"") && prefs.contains("\"" + SPACE + "\":\"1\""));
    }

    @Test
    public void aUserWithoutSubscriptionsIsShownTheCategories() throws Exception {
        signIn();
        http("DELETE", "/v3/subscriptions/" + URLEncoder.encode(VERGE, "UTF-8"), null);
        http("DELETE", "/v3/subscriptions/" + URLEncoder.encode(SPACE, "UTF-8"), null);
        Activity feedly = start(FeedlyActivity.class, Stream.forId(0).getMainIntent(app));
        ViewPager pager = (ViewPager) feedly.findViewById(R.id.pager);

        await(() -> pager.getCurrentItem() == 1);
        assertEquals(View.VISIBLE, pager.getChildAt(1).findViewById(R.id.empty_container).getVisibility());
    }
}
