package com.lantaro.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentMedia;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.MixContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.provider.content_providers.FeedsCP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedsStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Content item(String id, long ageMillis) {
        Content c = new Content(id, "Source", "feed/1", "Title " + id, "<p>text</p>",
                "http://example.test/" + id, "http://example.test/" + id + ".jpg",
                System.currentTimeMillis() - ageMillis);
        c.setStream(ContentStream.FEEDLY.ordinal());
        return c;
    }

    @Test
    public void feedlyDaoStoresItemsNewestFirstAndOnlyOnce() {
        IFeedsDAO<IContent> dao = ContentManager.getInstance().feedlyFeed();
        Content older = item("a", TimeUnit.HOURS.toMillis(2));
        ContentMedia image = new ContentMedia();
        image.setUrl("http://example.test/big.jpg");
        image.setWidth(800);
        older.setContentImage(image);

        assertTrue(dao.add(older));
        assertTrue(dao.add(item("b", TimeUnit.HOURS.toMillis(1))));
        assertFalse(dao.add(item("a", 0)));

        List<IContent> feeds = dao.getFeeds(0, 10);
        assertEquals(2, feeds.size());
        assertEquals("b", feeds.get(0).getServerId());
        IContent stored = dao.get("a");
        assertEquals("Title a", stored.getTitle());
        assertEquals(800, stored.getContentImage().getWidth());
        assertEquals(2, dao.getAllCount());
    }

    @Test
    public void markReadAndClearOldTouchOnlyTheirRows() {
        IFeedsDAO<IContent> dao = ContentManager.getInstance().feedlyFeed();
        dao.add(item("fresh", 0));
        dao.add(item("stale", TimeUnit.DAYS.toMillis(8)));
        dao.markRead(Collections.<IContent>emptyList());
        dao.markRead(new ArrayList<>(Collections.singletonList(dao.get("fresh"))));

        assertEquals(ReadType.READ_MARKED.ordinal(), dao.get("fresh").getRead());
        assertEquals(ReadType.UNREAD.ordinal(), dao.get("stale").getRead());
        assertEquals(1, dao.clearOld());
        assertNull(dao.get("stale"));
    }

    @Test
    public void mixDaoReadsBackMixItems() {
        IFeedsDAO<IContent> dao = ContentManager.getInstance().mixFeedlyFeed();
        dao.add(new MixContent("m1", "Mix", "feed/2", "Mixed", "text", "http://example.test/m1", null,
                System.currentTimeMillis()));

        IContent stored = dao.get("m1");
        assertTrue(stored instanceof MixContent);
        assertEquals(ContentStream.MIX.ordinal(), stored.getStream());
    }

    @Test
    public void feedsProviderStoresFreshItemsOnly() {
        FeedsCP dao = new FeedsCP(context);

        assertTrue(dao.add(item("p1", TimeUnit.DAYS.toMillis(1))));
        assertFalse(dao.add(item("p1", TimeUnit.DAYS.toMillis(1))));
        assertFalse(dao.add(item("old", TimeUnit.DAYS.toMillis(9))));

        IContent stored = dao.get("p1");
        assertEquals("Title p1", stored.getTitle());
        assertEquals("http://example.test/p1", stored.getUrl());
        assertEquals(1, dao.getAllCount());
        assertNull(dao.get("old"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void feedsProviderRefusesAnUnknownUri() {
        context.getContentResolver().delete(Uri.parse("content://com.elvodex.provider.ads/other"), null, null);
    }
}
