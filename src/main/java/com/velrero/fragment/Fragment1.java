/*
 * Loads a paged JSON news feed with Volley through CacheRequest, turns each item into a Movie and
 * shows the list in a RecyclerView through CustomListAdapter. pullToRefresh fetches page 1 and
 * rebuilds the list through clearListData. The scroll listener calls loadNewsPage for later pages
 * when the last row comes into view. Integer flags shared by these paths keep one paging request
 * in flight at a time. Per-page arrays record whether a page arrived from cache, so a later
 * network copy of that page can overwrite its block in place. Failed requests schedule retries on
 * a Handler two seconds later.
 */
package com.velrero.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.velrero.MainActivity;
import com.velrero.R;
import com.velrero.adapter.CustomListAdapter;
import com.velrero.app.AppController;
import com.velrero.model.Movie;
import com.velrero.util.CacheRequest;
import com.mopub.nativeads.NativeAd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment1 extends Fragment {

    private static final String TAG = MainActivity.class.getSimpleName();
    private RecyclerView listView;
    private CustomListAdapter adapter;
    /**
     * Holds one null slot for each parsed item, inserted at movieList.size() just before the item
     * is appended, so the index of each slot matches its item's position. The adapter receives
     * both lists.
     */
    private List<NativeAd> movieListMopub = new ArrayList<NativeAd>();
    private List<Movie> movieList = new ArrayList<Movie>();
    ProgressBar progress;
    View Offline;
    View view;
    View retryButton;
    LinearLayoutManager mLayoutManager;
    /**
     * Holds per-page state for up to 1000 pages, indexed by page number minus one. This array is
     * true when that page's last response had networkTimeMs 0, which the code treats as a cached
     * response.
     */
    private boolean[] wasCached = new boolean[1000];
    /**
     * Holds the item count that each page last reported. The scroll listener reads it to decide
     * whether to advance to the next page number.
     */
    private int[] newsSize = new int[1000];
    /**
     * Holds the position in movieList where each page's block of items begins. The
     * replace-in-place logic uses it when a network copy follows a cached one.
     */
    private int[] newsBlockstartingIndex = new int[1000];
    /**
     * A failed page that was not cached sets this to 1. The next scroll trigger then requests the
     * same page number again instead of advancing.
     */
    private int ajaxCountRevert = 0;
    /**
     * Set to 0 while page 1 is loading and back to 1 by clearListData or by the page-1 error
     * handler. Scroll paging runs only when it is 1.
     */
    private int firstRequestCompleted = 0;
    /**
     * Holds the page number of the latest scroll load. A value of 1 means only page 1 has been
     * loaded.
     */
    private int ajaxCount = 1;
    /**
     * Acts as a gate against overlapping page requests. loadNewsPage and a pull refresh set it to
     * 0, and every response or error sets it back to 1.
     */
    private int canMakeNextRequest = 1;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    int dainikTimeValidity = 1;
    JsonArrayRequest movieReqlaterfirst;
    String entityId;
    Long installDate;
    /**
     * Set to 1 while a page retry is posted and not yet run, so error handling queues at most one
     * retry at a time.
     */
    int gettingLastNewsInprogress = 0;
    /**
     * Set to 1 while a retried page request is in flight. This blocks scroll-triggered loads until
     * its response clears it.
     */
    int gotTogetLastNewsProgress = 0;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Created with the fragment, so the delayed retry Runnables run on the Looper of the
     * constructing thread.
     */
    final Handler retryRequest = new Handler();
    int mopubLastIndex = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without an arguments bundle, entityId stays null, and string concatenation puts the text
        // null into the request URLs.
        if (getArguments() != null) {
            entityId = getArguments().getString("key", "0");
        }

        view = inflater.inflate(R.layout.frag1, container, false);
        listView = view.findViewById(R.id.list1);
        // The adapter gets these same list objects, so the in-place edits below, followed by
        // notifyDataSetChanged, reach the screen.
        adapter = new CustomListAdapter(Fragment1.this, getContext(), getActivity(), movieList, movieListMopub);
        // Retain Fragment instance
        setRetainInstance(true);

        progress = view.findViewById(R.id.pbHeaderProgress);
        Offline = view.findViewById(R.id.retryLayout);
        retryButton = view.findViewById(R.id.retryButton);

        // A retained, non-empty list is shown at once without the spinner. An empty list stays
        // hidden until clearListData makes it visible.
        if (movieList.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);

        }

        SharedPreferences rateUprefs = getActivity().getSharedPreferences("RateThisApp", 0);
        installDate = rateUprefs.getLong("rta_install_date", 1561384444768L);

        // The stored long, or the default when the key is missing, is compared with a fixed
        // constant; a larger value sets dainikTimeValidity to 0.
        if (installDate > 1467532633423L)
            dainikTimeValidity = 0;

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the offline view for the spinner and requests page 1 again.
                Offline.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                pullToRefresh();
            }
        });

        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        listView.setAdapter(adapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // Upward scrolls and layout passes with dy 0 never trigger paging.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // Fires when the last item is on screen: for example, 5 children starting at
                    // position 15 of 20 items gives 20 >= 20. Page 1 must be done, no request may
                    // be in flight and no retry may be running.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && firstRequestCompleted == 1 && canMakeNextRequest == 1 && gotTogetLastNewsProgress == 0) {
                        // After a failed non-cached page, the flag is cleared and ajaxCount gains
                        // 0, so the same page number is requested again.
                        if (ajaxCountRevert == 1) {
                            ajaxCountRevert = 0;
                            ajaxCount = ajaxCount + ajaxCountRevert;
                        } else {
                            // Advances only when the current page returned items. If page 3
                            // reported 0 items, ajaxCount stays 3 and page 3 is fetched again.
                            if (newsSize[ajaxCount - 1] != 0) {
                                ajaxCount++;
                            }
                        }
                        // With ajaxCount still 1, page 1 was empty, so nothing is requested. Page
                        // 1 is only ever loaded by pullToRefresh.
                        if (ajaxCount != 1) {
                            // Making http request
                            loadNewsPage(ajaxCount);
                        }

                    }
                }
            }
        });


        // Pull Refresh news
        // Lookup the swipe container view
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops scroll paging while page 1 reloads; the refresh's response or error sets it
                // back to 1.
                canMakeNextRequest = 0;
                pullToRefresh();
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorAccent);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips the initial load when a retained list already holds at least 10 items, for example
        // after a rotation.
        if (movieList.size() < 10) {
            pullToRefresh();
        }
    }

    /**
     * Fetches one later page, given as the version query value. A response merges its items into
     * movieList, either appended or overwriting the block an earlier cached copy placed. An error
     * schedules a delayed retry of the same page.
     */
    public void loadNewsPage(final int ajaxCount) {
        // Closes the gate before queueing, so scrolling cannot start a second request; both
        // callbacks reopen it.
        canMakeNextRequest = 0;

        CacheRequest req = new CacheRequest(Request.Method.GET,
                "http://feeds.example/flip/fatafat/news_v1_indiachat.php?dynamic_image=1&entityid=" + entityId + "&version=" + ajaxCount, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {

                try {
                    Log.d("TAG", "onResponse: sw");
                    String data = new String(networkResponse.data, "UTF-8");


                    // Parsing json array response
                    // loop through each json object
                    JSONArray movies = new JSONArray(data);
                    Log.d("ajaxCount", "onResponse: " + ajaxCount);
                    // Reads the recorded start and cached flag before the bookkeeping below
                    // rewrites them. The merge loop needs the values from the earlier copy of this
                    // page.
                    int cacheArrayIndex = ajaxCount - 1;
                    int indexcheck = newsBlockstartingIndex[cacheArrayIndex];
                    boolean cacheCheck = wasCached[cacheArrayIndex];
                    // Any response ends a pending retry, so scroll paging can resume.
                    gotTogetLastNewsProgress = 0;
                    gettingLastNewsInprogress = 0;
                    ajaxCountRevert = 0;
                    Boolean isMopubadAvailable = false;


                    if (cacheArrayIndex < 1000) {
                        // A cached copy records its block at the current end of the list.
                        // wasCached[0] is also set, which marks page 1 as cached.
                        if (networkResponse.networkTimeMs == 0) {
                            wasCached[0] = true;
                            wasCached[cacheArrayIndex] = true;
                            newsSize[cacheArrayIndex] = movies.length();
                            newsBlockstartingIndex[cacheArrayIndex] = movieList.size();
                        } else {
                            // A network copy following a cached one keeps the earlier start and
                            // size, so the merge loop overwrites exactly that block. Clearing the
                            // flag means a later response for this page records a new block.
                            if (wasCached[cacheArrayIndex] && networkResponse.networkTimeMs > 0) {
                                indexcheck = newsBlockstartingIndex[cacheArrayIndex];
                                wasCached[cacheArrayIndex] = false;
                            } else {
                                // A network copy with no cached predecessor records its block at
                                // the current end of the list.
                                newsSize[cacheArrayIndex] = movies.length();
                                newsBlockstartingIndex[cacheArrayIndex] = movieList.size();
                                wasCached[cacheArrayIndex] = false;
                            }
                        }
                    }

                    canMakeNextRequest = 1;

                    int index = 0;
                    for (int i = 0; i < movies.length(); i++) {
                        try {
                            JSONObject movieObj = movies.getJSONObject(i);
                            Movie movie = new Movie();
                            if (movieObj.has("title"))
                                movie.setTitle(movieObj.getString("title"));
                            if (movieObj.has("image"))
                                movie.setThumbnailUrl(movieObj.getString("image"));
                            if (movieObj.has("icon"))
                                movie.setnewsUrl(movieObj.getString("icon"));
                            if (movieObj.has("releaseYear"))
                                movie.setYear(movieObj.getInt("releaseYear"));
                            // Inserts the item's ad slot before the item itself is added, at the
                            // position the item will take.
                            movieListMopub.add(movieList.size(), null);

                            if (movieObj.has("test_condition")) {
                                // isMopubadAvailable is never set to true in this method, so every
                                // item whose test_condition is 57 passes its upcoming position to
                                // mopubAds.
                                if (movieObj.getInt("test_condition") == 57) {
                                    if (isMopubadAvailable.equals(false))
                                    mopubAds(movieList.size());
                                }

                                movie.setTestCondition(movieObj.getInt("test_condition"));
                            }
                            if (movieObj.has("desc"))
                                movie.setDetailNews(movieObj.getString("desc"));
                            if (movieObj.has("rating"))
                                movie.setRating(((Number) movieObj.get("rating")).doubleValue());
                            if (movieObj.has("name"))
                                movie.setnewsName(movieObj.getString("name"));
                            if (movieObj.has("time"))
                                movie.setnewsTime(movieObj.getString("time"));
                            if (movieObj.has("link"))
                                movie.setnewsLink(movieObj.getString("link"));
                            if (movieObj.has("content_id"))
                                movie.setcontentId(movieObj.getString("content_id"));

                            // Genre is json array
                            if (movieObj.has("genre")) {
                                JSONArray genreArry = movieObj.getJSONArray("genre");
                                ArrayList<String> genre = new ArrayList<String>();
                                for (int j = 0; j < genreArry.length(); j++) {
                                    genre.add((String) genreArry.get(j));
                                }
                                movie.setGenre(genre);
                            }

                            if (cacheArrayIndex < 1000 && cacheCheck) {
                                // A network copy of a previously cached block replaces that block in place
                                if (networkResponse.networkTimeMs > 0) {
                                    // Example: cached page 2 had 10 items starting at 20 in a
                                    // 30-item list. Its network copy overwrites positions 20 to
                                    // 29, and the list stays at 30. Extra network items past 10
                                    // are dropped, and with only 8, positions 28 and 29 keep their
                                    // cached items.
                                    if (indexcheck <= movieList.size() && index < newsSize[cacheArrayIndex]) {
                                        // When indexcheck equals the list size, there is nothing
                                        // to remove, so the item is appended.
                                        if (indexcheck < movieList.size())
                                            movieList.remove(indexcheck);
                                        movieList.add(indexcheck, movie);
                                        indexcheck++;
                                        index++;
                                    }
                                } else {
                                    // A second cached copy of an already cached page is appended
                                    // rather than merged.
                                    movieList.add(movie);
                                }
                            } else {
                                movieList.add(movie);
                            }

                        } catch (JSONException e) {
                            // A malformed item is skipped while the rest of the page is still
                            // parsed. Its ad slot was already inserted.
                            e.printStackTrace();
                        }
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed, so the view matches whatever the list now holds.
                adapter.notifyDataSetChanged();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                canMakeNextRequest = 1;
                // A page that earlier came from cache already has content shown, so no revert or
                // retry happens. Otherwise the same page number is kept and one retry is posted
                // two seconds later while the fragment is attached.
                if (wasCached[ajaxCount - 1]) {
                    ajaxCountRevert = 0;
                } else {
                    ajaxCountRevert = 1;
                    if (gettingLastNewsInprogress == 0 && isAdded()) {
                        gettingLastNewsInprogress = 1;
                        retryRequest.postDelayed(gotToGetLastNews, 2000);
                    }
                }
                progress.setVisibility(View.GONE);

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);


    }

    /**
     * Retries the current page only when the gate is open and paging is past page 1. Setting
     * gotTogetLastNewsProgress blocks scroll triggers until the retried response arrives.
     */
    final Runnable gotToGetLastNews = new Runnable() {
        @Override
        public void run() {
            if (canMakeNextRequest == 1)
                if (ajaxCount != 1) {
                    gotTogetLastNewsProgress = 1;
                    gettingLastNewsInprogress = 0;
                    loadNewsPage(ajaxCount);

                }
        }
    };

    /**
     * Called only from a successful page-1 response, before its items are added. It empties the
     * list, resets all per-page state and ajaxCount to 1, marks page 1 as done, and restores the
     * list view.
     */
    public void clearListData() {
        movieList.clear();
        Arrays.fill(wasCached, false);
        Arrays.fill(newsSize, 0);
        Arrays.fill(newsBlockstartingIndex, 0);
        firstRequestCompleted = 1;
        ajaxCount = 1;
        ajaxCountRevert = 0;
        gotTogetLastNewsProgress = 0;
        swipeContainer.setRefreshing(false);
        Offline.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }


    /**
     * Posted by the page-1 error handler. It repeats pullToRefresh until enough items load or the
     * fragment detaches.
     */
    final Runnable gotToGetFirstNews = new Runnable() {
        @Override
        public void run() {
                pullToRefresh();
        }
    };

    /**
     * Requests page 1. A parsed response replaces the whole list, so a later network reply
     * overwrites a cached one entirely. Paging stays blocked until clearListData or the error
     * handler sets firstRequestCompleted.
     */
    public void pullToRefresh() {
        firstRequestCompleted = 0;
        // Making first Volley request
        CacheRequest req = new CacheRequest(Request.Method.GET,
                "http://feeds.example/flip/fatafat/news_v1_indiachat.php?dynamic_image=1&entityid=" + entityId + "&version=1", new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {

                try {
                    String data = new String(networkResponse.data, "UTF-8");

                    // Parsing json array response
                    // loop through each json object
                    JSONArray movies = new JSONArray(data);

                    // Clearing happens only after the body parses, so an unreadable body keeps the
                    // old list. In that case firstRequestCompleted stays 0, which keeps scroll
                    // paging off until a later refresh succeeds.
                    clearListData();

                    // The page-1 block always starts at position 0 and covers every item in this
                    // response.
                    newsSize[0] = movies.length();
                    newsBlockstartingIndex[0] = 0;
                    Boolean isMopubadAvailable = false;

                    // For a cached page 1, ad requests are skipped; a network copy passes each
                    // qualifying position to mopubAds.
                    if (networkResponse.networkTimeMs == 0) {
                        wasCached[0] = true;
                        isMopubadAvailable = true;
                    } else
                        wasCached[0] = false;

                    for (int i = 0; i < movies.length(); i++) {
                        try {
                            JSONObject movieObj = movies.getJSONObject(i);
                            Movie movie = new Movie();
                            if (movieObj.has("title"))
                                movie.setTitle(movieObj.getString("title"));
                            if (movieObj.has("image"))
                                movie.setThumbnailUrl(movieObj.getString("image"));

                            movieListMopub.add(movieList.size(), null);
                            if (movieObj.has("test_condition")) {
                                if (movieObj.getInt("test_condition") == 57) {
                                    if (isMopubadAvailable.equals(false))
                                        mopubAds(movieList.size());

                                }
                                movie.setTestCondition(movieObj.getInt("test_condition"));

                            }
                            if (movieObj.has("icon"))
                                movie.setnewsUrl(movieObj.getString("icon"));
                            if (movieObj.has("releaseYear"))
                                movie.setYear(movieObj.getInt("releaseYear"));
                            if (movieObj.has("desc"))
                                movie.setDetailNews(movieObj.getString("desc"));
                            if (movieObj.has("rating"))
                                movie.setRating(((Number) movieObj.get("rating")).doubleValue());
                            if (movieObj.has("name"))
                                movie.setnewsName(movieObj.getString("name"));
                            if (movieObj.has("time"))
                                movie.setnewsTime(movieObj.getString("time"));
                            if (movieObj.has("link"))
                                movie.setnewsLink(movieObj.getString("link"));
                            if (movieObj.has("content_id"))
                                movie.setcontentId(movieObj.getString("content_id"));

                            // Genre is json array
                            if (movieObj.has("genre")) {
                                JSONArray genreArry = movieObj.getJSONArray("genre");
                                ArrayList<String> genre = new ArrayList<String>();
                                for (int j = 0; j < genreArry.length(); j++) {
                                    genre.add((String) genreArry.get(j));
                                }
                                movie.setGenre(genre);
                            }

                            // adding movie to movies array
                            movieList.add(movie);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Reopens the gate only after the new list is in place, so paging starts from the
                // rebuilt list.
                canMakeNextRequest = 1;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The old list stays, so the pull ends and paging goes on.
                swipeContainer.setRefreshing(false);
                canMakeNextRequest = 1;
                firstRequestCompleted = 1;
                // Keeps retrying every 2 seconds while fewer than 10 items are shown and the
                // fragment is added, with one retry pending at most; the offline view appears only
                // when the list is empty.
                if (movieList.size() < 10 && isAdded()) {
                    retryRequest.removeCallbacks(gotToGetFirstNews);
                    retryRequest.postDelayed(gotToGetFirstNews, 2000);
                }
                if (movieList.size() == 0) {
                    Offline.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    // Logs through VolleyLog with the shared TAG, and only in the empty-list case.
                    VolleyLog.d(TAG, "ErrorTest: " + error.getMessage());
                }
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onPause() {
        Log.e("DEBUG", "OnPause of HomeFragment");
        super.onPause();
    }

    public void mopubAds(int pusAdAt) {

    }

    /**
     * Asks the host activity to show ads. Any exception is swallowed, including a failed cast or a
     * null activity after detaching.
     */
    public void openAds() {
        try {
            ((MainActivity) getActivity()).showAds();
        } catch (Exception e) {
        }
    }
}
