package com.lantaro.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.provider.ContentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import replacement.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkApiServiceTest {

    private static final String VERGE = "feed/http://www.theverge.com/rss/full.xml";
    private static final String SPACE = "feed/http://example.test/space/rss";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger refreshes = new AtomicInteger();
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedServer(new File("src/test/resources/replacement/feeds.json"));
        server.start(18080);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter(NetworkApiService.ACTION_REFRESH_DATA));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String token, String refreshToken) {
        Cfg.getInstance().put(context, new com.lantaro.core.cfg.CfgBase.Change[]{
                new com.lantaro.core.cfg.CfgBase.Change("feedly_access_token", token, null),
                new com.lantaro.core.cfg.CfgBase.Change("feedly_refresh_token", refreshToken, null),
                new com.lantaro.core.cfg.CfgBase.Change("feedly_id", "user-1", null)});
    }

    @SuppressWarnings("unchecked")
    private static com.lantaro.core.provider.IFeedsDAO<IContent> feedly() {
        return ContentManager.getInstance().feedlyFeed();
    }

    private void start(Intent intent) {
        Robolectric.buildService(NetworkApiService.class, intent).create().startCommand(0, 1);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void syncFeedly() throws Exception {
        int before = refreshes.get();
        start(NetworkApiService.newLoadFeedsIntent(context, null, null));
        await(() -> refreshes.get() > before);
    }

    @Test
    public void feedlySyncStoresTheSubscribedEntriesAndTellsTheLock() throws Exception {
        signIn("token-1", "refresh-2");

        syncFeedly();

        assertEquals(6, feedly().getAllCount());
        assertEquals("The Verge story 1", feedly().get("entry-4").getTitle());
        assertTrue(Cfg.getInstance().getLastUpdateTime() > 0);
    }

    @Test
    public void cancellingAllRequestsStopsTheServiceAndALaterSyncStillRuns() throws Exception {
        signIn("token-1", "refresh-2");
        NetworkApiService cancelled = Robolectric.buildService(NetworkApiService.class,
                NetworkApiService.cancelAllRequestsIntent(context)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(cancelled).isStoppedBySelf());

        syncFeedly();
        assertEquals(6, feedly().getAllCount());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheNextCallUsesIt() throws Exception {
        signIn("expired-token", "refresh-1");

        start(NetworkApiService.newLoadFeedsIntent(context, null, null));
        await(() -> !"expired-token".equals(Cfg.getInstance().getFeedlyToken()));
        syncFeedly();

        assertTrue(Cfg.getInstance().getFeedlyToken().startsWith("access-"));
        assertEquals(6, feedly().getAllCount());
    }

    @Test
    public void markReadReachesTheServerAndAFailedCallKeepsTheReadState() throws Exception {
        signIn("token-1", "refresh-2");
        syncFeedly();
        IContent read = feedly().get("entry-4");
        read.setRead(ReadType.READ.ordinal());
        feedly().update(read);

        server.stop();
        NetworkApiService service = Robolectric.buildService(NetworkApiService.class).create().get();
        assertTrue(service.feedMarkAction(context).startsWith("MarkAsRead error"));
        assertEquals(ReadType.READ.ordinal(), feedly().get("entry-4").getRead());

        startServer();
        NetworkApiService.sendStats(context);
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        await(() -> feedly().get("entry-4").getRead() == ReadType.READ_MARKED.ordinal());
        assertEquals(java.util.Collections.singleton("entry-4"), server.readEntryIds());
    }

    @Test
    public void subscribeToAllDropsTheAppCategoryOnTheServerAndUnsubscribeDropsTheEntries() throws Exception {
        signIn("token-1", "refresh-2");
        syncFeedly();

        start(new Intent(context, NetworkApiService.class).putExtra(NetworkApiService.EXTRA_KEY_SERVERAPI_ACTION,
                NetworkApiService.ACTION_SERVERAPI_SUBSCRIBE_TOALL));
        await(() -> server.subscription(SPACE).getAsJsonArray("categories").size() == 0);
        start(NetworkApiService.newSubscribeIntent(context, VERGE, false));
        await(() -> feedly().getAllCount() == 3);

        assertNull(feedly().get("entry-4"));
        assertTrue(server.subscriptionIds().contains(VERGE));
    }

    @Test
    public void withNoStreamConnectedTheMixedFeedSyncs() throws Exception {
        // The store opens before the service's thread touches it, as one database handle.
        ContentManager store = ContentManager.getInstance();
        start(NetworkApiService.newLoadFeedsIntent(context, null, null));

        // The quick load's count is split over the 11 mix sources: one item from each.
        await(() -> store.mixFeedlyFeed().getAllCount() == 11);
        assertTrue(refreshes.get() > 0);
        assertEquals(0, feedly().getAllCount());
    }

    @Test
    public void theInstagramFeedSyncsOnlyWhatIsNew() {
        Cfg.getInstance().put(context, "insta_token", "insta-token-1");

        assertEquals(7, NetworkApiService.instaFeed(context, null, 20, 1, null, true));
        assertEquals(0, NetworkApiService.instaFeed(context, null, 20, 1, null, false));
        assertEquals(7, ContentManager.getInstance().instaFeed().getAllCount());
        assertNotEquals(null, ContentManager.getInstance().instaFeed().get("post-1"));
    }
}
