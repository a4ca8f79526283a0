/*
 * Robolectric tests that drive MainActivity's paged feed list against the back end. Pages hold ten
 * items up to twenty-five in all, and scrolling to the end loads the next one. Network failure is
 * simulated by pointing the HTTP proxy port at a closed port. The tests cover paging, a stale
 * cached page replaced by its network copy, the retry after a failed page, pull-to-refresh, the
 * offline retry layout, and the ad shown on a tap.
 */
package com.velrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * The page number is appended, so page 2's cache key is PAGE_URL + 2.
     */
    private static final String PAGE_URL = "http://feeds.example/flip/fatafat/news_v1_indiachat.php?dynamic_image=1&entityid=7&version=";
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
    }

    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("key", "7");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list1);
    }

    private boolean listed(int count) throws Exception {
        // Also waits for layout to finish, so holders exist for the rows just added.
        return Host.idleUntil(() -> list.getAdapter().getItemCount() == count && !list.isLayoutRequested());
    }

    private String titleAt(int position) {
        // Binds a fresh holder of view type 0 at that position.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
    }

    private void scrollToEnd() {
        // 100000 pixels is enough to reach the bottom and trigger the next page.
        list.scrollBy(0, 100000);
    }

    static void proxyTo(int port) {
        // Sets the http.proxyPort system property, which Java's HTTP connections read, so later
        // requests go to that port.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void firstPageIsListed() throws Exception {
        open();
        assertTrue(listed(10));
        assertEquals("Story 1: Early monsoon", titleAt(0));
        assertEquals(View.GONE, activity.findViewById(R.id.pbHeaderProgress).getVisibility());
    }

    @Test
    public void scrollingLoadsTheNextPagesUntilTheEnd() throws Exception {
        open();
        assertTrue(listed(10));
        scrollToEnd();
        assertTrue(listed(20));
        scrollToEnd();
        // Ten, ten and then five items, so the feed stops at twenty-five.
        assertTrue(listed(25));
        assertEquals("Story 25: Science fair", titleAt(24));
    }

    @Test
    public void cachedPageIsReplacedInPlaceByItsNetworkCopy() throws Exception {
        DiskBasedCache cache = new DiskBasedCache(new File(RuntimeEnvironment.getApplication().getCacheDir(), "volley"));
        cache.initialize();
        // The ttl keeps the entry valid, while softTtl is left at 0, so Volley delivers the cached
        // copy and then fetches the network copy.
        Cache.Entry stale = new Cache.Entry();
        StringBuilder old = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            // Nine titles parse, and the tenth has a non-numeric releaseYear.
            old.append(i == 0 ? "" : ",").append("{\"title\":\"Old ").append(i).append(i < 9 ? "\"}" : "\",\"releaseYear\":\"soon\"}");
        }
        stale.data = old.append("]").toString().getBytes();
        stale.ttl = Long.MAX_VALUE;
        stale.responseHeaders = Collections.emptyMap();
        cache.put(PAGE_URL + 2, stale);
        open();
        assertTrue(listed(10));
        scrollToEnd();
        // The cached copy's last item does not parse, so the network copy's last item goes at the list's end
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() > 10 && titleAt(10).equals("Story 11: Rail fares")));
        // The network copy replaces the cached items in place, so there are 20 items rather than
        // 29.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Story 20: Fort light show", titleAt(19));
    }

    @Test
    public void failedPageIsAskedAgainAfterTwoSeconds() throws Exception {
        open();
        assertTrue(listed(10));
        proxyTo(closedPort());
        scrollToEnd();
        // Lets the failed page request and its retry wait pass while still offline.
        Host.idleUntil(() -> false);
        Host.startBackend();
        // The retried page arrives once the back end is reachable again.
        assertTrue(listed(20));
        assertEquals("Story 11: Rail fares", titleAt(10));
    }

    @Test
    public void pullToRefreshLoadsTheFirstPageAgain() throws Exception {
        open();
        assertTrue(listed(10));
        scrollToEnd();
        assertTrue(listed(20));
        // What a completed pull calls (Robolectric draws no frames, so the pull's own animation never ends)
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        // Offline once the cached pages have expired, the pull ends and the list it keeps goes on paging
        new DiskBasedCache(new File(activity.getCacheDir(), "volley")).clear();
        proxyTo(closedPort());
        swipe.setRefreshing(true);
        // The cache was cleared and the network is down, so the refresh fails. It must still end
        // the spinner and keep the list.
        pull.onRefresh();
        assertTrue(Host.idleUntil(() -> !swipe.isRefreshing()));
        Host.startBackend();
        scrollToEnd();
        // Paging goes on from the kept list, and a second pull cuts it back to the first page.
        assertTrue(listed(25));
        pull.onRefresh();
        assertTrue(listed(10));
        assertEquals("Story 1: Early monsoon", titleAt(0));
    }

    @Test
    public void offlineShowsRetryWhichLoadsTheList() throws Exception {
        proxyTo(closedPort());
        open();
        View retryLayout = activity.findViewById(R.id.retryLayout);
        assertTrue(Host.idleUntil(() -> retryLayout.getVisibility() == View.VISIBLE));
        Host.startBackend();
        activity.findViewById(R.id.retryButton).performClick();
        // Retry hides its layout and shows the progress header at once.
        assertEquals(View.GONE, retryLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbHeaderProgress).getVisibility());
        assertTrue(listed(10));
        // After loading, the retry layout is only made invisible.
        assertEquals(View.INVISIBLE, retryLayout.getVisibility());
    }

    @Test
    public void offlineRetryIsOneLoopThatEndsWithTheScreen() throws Exception {
        proxyTo(closedPort());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("key", "7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        int[] asked = Host.countRequests();
        // Recreating twice must not start extra retry loops. Ten requests taking at least 15 s
        // show a single loop's pace.
        controller.recreate();
        controller.recreate();
        long start = SystemClock.uptimeMillis();
        assertTrue(Host.idleUntil(() -> asked[0] >= 10));
        assertTrue(SystemClock.uptimeMillis() - start >= 15000);
        controller.pause().stop().destroy();
        int before = asked[0];
        // At most one more request may arrive after destroy, then the loop must stop.
        assertFalse(Host.idleUntil(() -> asked[0] > before + 1));
    }

    @Test
    public void tappingAnItemShowsAnAd() throws Exception {
        open();
        assertTrue(listed(10));
        // A row tap ends in an alert dialog being shown.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
