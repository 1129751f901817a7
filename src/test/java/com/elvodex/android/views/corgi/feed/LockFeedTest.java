package com.elvodex.android.views.corgi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.adapters.FeedRecyclerAdapter;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.corgi.feed.magazine.FeedsPagerAdapter;
import com.elvodex.android.views.corgi.feed.magazine.pages.PostViewMagazine;
import com.elvodex.android.views.paging.ViewPager2;
import com.elvodex.android.views.post.PostView;
import com.elvodex.android.views.webview.WebPanelView;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.MixContent;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.views.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The feed on the lock, through the overlay LockController builds, on mix items stored by the
 * DAO (no Feedly sign-in, so the mixed feed is shown). The device is on Wi-Fi, so the reader
 * loads the plain link.
 */
@RunWith(RobolectricTestRunner.class)
public class LockFeedTest {

    /** 24 lines and over 1000 characters: long enough for the opened card's bottom actions. */
    private static final String LONG_TEXT =
            String.join("<br>", Collections.nCopies(24, "A line of the story, long enough to count."));

    private final Application app = RuntimeEnvironment.getApplication();
    private MainView lock;

    private void showLock(int feedStyle, int items, String text) throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < items; i++) {
            ContentManager.getInstance().mixFeedlyFeed().add(new MixContent("m" + i, "Source",
                    "feed/1", "Title " + i, text, "http://example.test/" + i, null, now - i * 60000L));
        }
        Cfg.getInstance().put(app, "feed_style", feedStyle);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LockHost host = new LockHost();
        host.send("corgi_service:show");
        lock = host.overlay();
    }

    /** Runs the main looper (and its clock) until the condition holds; io work runs meanwhile. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.call());
    }

    /** Two seconds of frames; Robolectric draws none itself, and scrolling views move on draw. */
    private void settle() {
        Canvas frame = new Canvas(Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            lock.draw(frame);
        }
    }

    private void touch(long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        lock.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger tap on the middle of the view, dispatched to the overlay. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Waits for the stored items on the magazine pager, then double-taps the lock's middle. */
    private PostViewMagazine openFirstCard() throws Exception {
        final ViewPager2 pager = (ViewPager2) lock.findViewById(R.id.pager);
        await(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() == 3);
        long t = SystemClock.uptimeMillis();
        float x = lock.getWidth() / 2f, y = lock.getHeight() * 0.6f;
        for (long down : new long[]{t, t + 150}) {
            touch(down, down, MotionEvent.ACTION_DOWN, x, y);
            touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        }
        settle();
        PostViewMagazine card = (PostViewMagazine) ((FeedsPagerAdapter) pager.getAdapter()).getCachedView(0);
        // The user scrolls the opened card down to its actions.
        ViewGroup scroll = (ViewGroup) card.findViewById(R.id.scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
        return card;
    }

    @Test
    public void magazineShowsTheStoredItemsInOrderAndADoubleTapOpensTheFirst() throws Exception {
        showLock(Cfg.FEED_STYLE_MAGAZINE, 3, LONG_TEXT);

        PostViewMagazine card = openFirstCard();

        FeedsPagerAdapter pages = (FeedsPagerAdapter) ((ViewPager2) lock.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) pages.getCachedView(i).findViewById(R.id.title_header);
            assertEquals("Title " + i, title.getText().toString());
        }
        assertFalse(card.isHeader());
        assertEquals(View.GONE, lock.findViewById(R.id.kg_view).getVisibility());
        assertTrue(card.findViewById(R.id.body).isShown());
    }

    @Test
    public void theWebButtonShowsTheItemsLinkInTheReaderOnceAndCloseHidesIt() throws Exception {
        showLock(Cfg.FEED_STYLE_MAGAZINE, 3, LONG_TEXT);
        PostViewMagazine card = openFirstCard();

        tap(card.findViewById(R.id.action_bar_bottom).findViewById(R.id.overflow));

        View reader = lock.findViewById(R.id.web_panel);
        assertTrue(reader.isShown());
        WebView web = (WebView) reader.findViewById(R.id.web_view_in_panel);
        assertEquals("http://example.test/0", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, Cfg.getInstance().getInternalOpenWebCount());

        tap(reader.findViewById(R.id.close));
        assertFalse(reader.isShown());
    }

    @Test
    public void sharingSendsTheTitleAndLinkToTheAppPickedOnTheSheet() throws Exception {
        ComponentName messenger = new ComponentName("com.example.msg", "com.example.msg.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger,
                new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        showLock(Cfg.FEED_STYLE_MAGAZINE, 3, "A short story.");
        PostViewMagazine card = openFirstCard();

        // Too short for the bottom actions: the ones above the title share it.
        assertFalse(card.findViewById(R.id.action_bar_bottom).isShown());
        tap(card.findViewById(R.id.action_bar_top).findViewById(R.id.share));
        GridView apps = (GridView) ViewUtils.findViewByType(lock, GridView.class);
        assertNotNull(apps);
        tap(apps.getChildAt(0));

        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedActivity();
        } while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction()));
        assertNotNull(sent);
        assertEquals(messenger, sent.getComponent());
        assertEquals("Title 0... http://example.test/0 via share-site.example",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withAFeedlySignInTheLockShowsTheFeedlyItemsInsteadOfTheMixedOnes() throws Exception {
        Cfg.getInstance().put(app, Cfg.KEY_FEEDLY_ACCESS_TOKEN, "token");
        Content feedly = new Content("f1", "Feedly", "feed/2", "From Feedly", "text",
                "http://example.test/f1", null, System.currentTimeMillis());
        feedly.setStream(ContentStream.FEEDLY.ordinal());
        ContentManager.getInstance().feedlyFeed().add(feedly);
        showLock(Cfg.FEED_STYLE_MAGAZINE, 3, LONG_TEXT);

        final ViewPager2 pager = (ViewPager2) lock.findViewById(R.id.pager);
        await(() -> "From Feedly".equals(((TextView) ((FeedsPagerAdapter) pager.getAdapter())
                .getCachedView(0).findViewById(R.id.title_header)).getText().toString()));
        assertEquals(1, pager.getAdapter().getCount());
    }

    /** Shows the lock in the vertical style and swipes from the keyguard page to the feed. */
    private RecyclerView showVerticalFeed(int items, String text) throws Exception {
        showLock(Cfg.FEED_STYLE_VERTICAL, items, text);
        long t = SystemClock.uptimeMillis();
        float right = lock.getWidth() - 20, step = (right - 20) / 10, y = lock.getHeight() / 2f;
        touch(t, t, MotionEvent.ACTION_DOWN, right, y);
        for (int i = 1; i <= 10; i++) {
            touch(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * step, y);
        }
        touch(t, t + 110, MotionEvent.ACTION_UP, 20, y);
        final RecyclerView list = (RecyclerView) lock.findViewById(R.id.recycler);
        await(() -> list.getAdapter().getItemCount() == items + 1);
        settle();
        return list;
    }

    @Test
    public void verticalStyleListsTheItemsWithNoAdSlotWhenNoAdLoadsAndACardOpensItsLink() throws Exception {
        RecyclerView list = showVerticalFeed(7, LONG_TEXT);

        assertEquals(1, ((ViewPager2) lock.findViewById(R.id.pager)).getCurrentItem());
        // Not signed in to a stream: the streams card comes first, then the items, newest first;
        // the ad slot after the first five stays empty, as the ad service loads nothing.
        List<IContent> cards = ((FeedRecyclerAdapter) list.getAdapter()).getFeeds();
        assertEquals(ContentStream.STREAMS.ordinal(), cards.get(0).getStream());
        for (int i = 1; i < 8; i++) {
            assertEquals("Title " + (i - 1), cards.get(i).getTitle());
        }
        list.scrollToPosition(2);
        settle();
        View card = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Title 0", ((TextView) card.findViewById(R.id.title)).getText().toString());

        tap(card.findViewById(R.id.overflow));
        View reader = ViewUtils.findViewByType(lock.findViewById(R.id.pager), WebPanelView.class);
        assertTrue(reader.isShown());
        assertEquals("http://example.test/0",
                shadowOf((WebView) reader.findViewById(R.id.web_view_in_panel)).getLastLoadedUrl());
    }

    @Test
    public void verticalCardsOpenOneAtATimeAndAnItemAddedLastEndsTheList() throws Exception {
        RecyclerView list = showVerticalFeed(3, "A short story.");
        list.scrollToPosition(2);
        settle();
        list.getLayoutManager().findViewByPosition(1).performClick();
        settle();
        list.getLayoutManager().findViewByPosition(2).performClick();
        settle();

        assertFalse(((PostView) list.getLayoutManager().findViewByPosition(1)).isExpanded());
        assertTrue(((PostView) list.getLayoutManager().findViewByPosition(2)).isExpanded());

        FeedRecyclerAdapter adapter = (FeedRecyclerAdapter) list.getAdapter();
        IContent older = new MixContent("m9", "Source", "feed/1", "Title 9", "text", "http://example.test/9", null, 0);
        adapter.addLast(older);
        assertEquals(older, adapter.getFeeds().get(4));
        adapter.clear();
        adapter.addLast(older);
        assertEquals(Collections.singletonList(older), adapter.getFeeds());
    }
}
