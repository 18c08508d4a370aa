/*
 * Robolectric tests of MainActivity and its home screen, run against a BackendServer on loopback
 * whose base URL setUp hands to LoopbackApi.useServer. Each test builds the activity, then waits
 * through idleUntil, which alternately drains the main looper and sleeps, because server replies
 * come back on other threads and are only applied when the looper runs. Checks read the view tree
 * through texts, take started activities through startedUrl, and match the server's request log,
 * cut by requests(from) to what came after a saved count. The last test swaps in a MockWebServer
 * that fails start-up and holds every other call open.
 */
package com.obtavan.auction.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.R;
import com.obtavan.auction.LoopbackApi;
import com.obtavan.auction.adapter.HomeAdapter;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.model.GoodsModel;
import com.obtavan.auction.model.HomeModel;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.util.SpUtils;
import com.obtavan.auction.web.WebActivity;
import com.obtavan.auction.widget.dialog.WinDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh server for each test, started in setUp and stopped in tearDown, so request logs
     * never mix between tests.
     */
    private BackendServer backend;
    private String base;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        base = backend.start();
        LoopbackApi.useServer(base);
        // A static flag, cleared before every test so that no test begins with a value another one
        // left.
        WinDialog.isShowing = false;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Checks first, so it returns at once when done already holds. Otherwise it runs at most 500
     * rounds of queued main-looper work, with a 20 ms sleep in each, about ten seconds in all. The
     * sleep gives server threads time to answer, and the idle applies what they posted. If done is
     * still false after the last round, the final assert fails with "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Copies the log and keeps the entries from index from onward, rendered like "[GET
     * startup?..., GET home?...]" so tests can use contains or a regex. from is a size read
     * earlier, and the log only grows, so it never passes the end.
     */
    private String requests(int from) {
        List<String> all = backend.getRequests();
        return all.subList(from, all.size()).toString();
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then needs goods rows,
     * area views, all three tabs and a request for files/banner2.png, so a test begins only once
     * the home data is laid out. A failed start-up builds one tab, as the last test shows, so this
     * would time out there.
     */
    private MainActivity startHome() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView goods = activity.findViewById(R.id.auction_home_goods);
        LinearLayout areas = activity.findViewById(R.id.auction_home_areas);
        LinearLayout tabs = activity.findViewById(R.id.auction_main_tabs);
        idleUntil(() -> goods.getChildCount() > 0 && areas.getChildCount() > 0 && tabs.getChildCount() == 3
                && requests(0).contains("GET files/banner2.png"));
        return activity;
    }

    /**
     * Depth first in child order, so tab labels come out in layout order. isShown is false when
     * the view or any parent is not visible, so hidden text is left out; a TextView is taken whole
     * and never searched further.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls see consecutive
     * starts. With no start left it returns null, and the next line then throws instead of failing
     * an assert.
     */
    private static String startedUrl(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test
    public void startSetsRuntimeValuesAndTracksTheScreenInFront() throws Exception {
        // Robolectric created the application before these values were stored, so onCreate is
        // called again below to read them into AppConfig.
        SpUtils.putString("userInfo", "openId", "open-1");
        SpUtils.putString("userInfo", "userId", "user-1");
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertEquals("open-1", AppConfig.openId);
        assertEquals("user-1", AppConfig.userId);
        assertEquals(1, AppConfig.versionCode);
        assertEquals("1.0.0", AppConfig.appVersion);
        assertFalse(AppConfig.uuid.isEmpty() || AppConfig.sessionId.isEmpty() || AppConfig.deviceId.isEmpty());

        // The activity built by startHome must be the one the application reports as in front.
        assertSame(startHome(), app.getForeGroundActivity());
    }

    @Test
    public void homeShowsStartUpPagesBannersAreasAndGoods() throws Exception {
        MainActivity activity = startHome();
        String requests = requests(0);
        // A start-up request must come before a home request, and [^,] keeps sendDeviceInfo=true
        // inside that same home entry, since entries are joined by ", ".
        assertTrue(requests, requests.matches(".*GET startup\\?.*GET home\\?[^,]*sendDeviceInfo=true.*"));
        assertTrue(requests, requests.contains("GET update?"));

        assertEquals(3, ((ViewPager) activity.findViewById(R.id.auction_main_pager)).getAdapter().getCount());
        LinearLayout tabs = activity.findViewById(R.id.auction_main_tabs);
        assertEquals("[首页, 拍卖会, 我的]", texts(tabs, new ArrayList<>()).toString());
        // The dot on the third tab starts shown; the bridge test hides it through dimissDot.
        assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.auction_tab_dot).getVisibility());

        LinearLayout areas = activity.findViewById(R.id.auction_home_areas);
        // Three areas: the first has three cells in its first row, and the third has a first row
        // with no cells, so an empty area still gets its table.
        assertEquals(3, areas.getChildCount());
        TableLayout table = areas.getChildAt(0).findViewById(R.id.auction_area_table);
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
        TableLayout empty = areas.getChildAt(2).findViewById(R.id.auction_area_table);
        assertEquals(0, ((TableRow) empty.getChildAt(0)).getChildCount());
        List<String> shown = texts(areas, new ArrayList<>());
        // containsAll ignores order and extra texts, so only the presence of these labels and
        // prices is checked.
        assertTrue(shown.toString(), shown.containsAll(List.of("精品专区", "青花瓷瓶", "最新上架", "￥1280", "一元起拍", "即将开拍")));
        shown = texts(activity.findViewById(R.id.auction_home_goods), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("钻石戒指", "￥5600")));
    }

    @Test
    public void goodsTapsOpenTheirPages() throws Exception {
        MainActivity activity = startHome();
        LinearLayout areas = activity.findViewById(R.id.auction_home_areas);
        TableLayout table = areas.getChildAt(0).findViewById(R.id.auction_area_table);
        ((TableRow) table.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the second cell of the first row must start WebActivity on goods page id=2; the
        // name in the first goods row leads to id=3.
        assertEquals(base + "files/goods.html?id=2", startedUrl(activity));

        RecyclerView goods = activity.findViewById(R.id.auction_home_goods);
        goods.getChildAt(0).findViewById(R.id.auction_goods_name).performClick();
        assertEquals(base + "files/goods.html?id=3", startedUrl(activity));

        HomeAdapter adapter = (HomeAdapter) goods.getAdapter();
        ArrayList<GoodsModel> list = new ArrayList<>(List.of(new GoodsModel()));
        adapter.setGoods(list);
        adapter.setGoods(list); // refreshed with the same list
        // Setting the same list twice must leave one item and keep the caller's list at one
        // element, so the adapter may neither append to nor empty the list it was given.
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, list.size());
    }

    @Test
    public void pagesCallTheMainScreenThroughTheirBridge() throws Exception {
        MainActivity activity = startHome();
        ViewPager pager = activity.findViewById(R.id.auction_main_pager);
        View dot = ((LinearLayout) activity.findViewById(R.id.auction_main_tabs)).getChildAt(2).findViewById(R.id.auction_tab_dot);
        // Child 1 of the pager is the auction WebView; Robolectric records the URL it was asked to
        // load.
        WebView auction = (WebView) pager.getChildAt(1);
        assertEquals(base + "files/auction.html", shadowOf(auction).getLastLoadedUrl());
        // The object the page reaches as "android"; calling its methods here acts as the page's
        // script would.
        WebJsBridge page = (WebJsBridge) shadowOf(auction).getJavascriptInterface("android");

        // backPage moves the pager and dimissDot hides the third tab's dot, but each takes effect
        // only once the looper runs, hence the waits.
        page.backPage(2);
        idleUntil(() -> pager.getCurrentItem() == 2);
        page.dimissDot();
        idleUntil(() -> dot.getVisibility() == View.GONE);

        // The count is read before each call so that only the requests it causes are matched.
        int before = backend.getRequests().size();
        page.refreshPage(0);
        // refreshPage(0) must refetch the home data: the first new request is home, area or goods,
        // and at least two more such requests follow, in any order.
        idleUntil(() -> requests(before).matches("\\[GET (home|area|goods)\\?.*, GET (home|area|goods)\\?.*, GET (home|area|goods)\\?.*"));

        int reload = backend.getRequests().size();
        page.logout(1);
        // logout(1) moves to item 1 and requests start-up again; the pager keeps its three pages.
        idleUntil(() -> pager.getCurrentItem() == 1 && requests(reload).contains("GET startup?"));
        assertEquals(3, pager.getAdapter().getCount());

        // Type 1 carries a URL and must open WebActivity on it; type 2 carries a position and must
        // move the pager there.
        page.dimissDialog("{\"type\":1,\"url\":\"" + base + "files/goods.html\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "files/goods.html", startedUrl(activity));
        page.dimissDialog("{\"type\":2,\"position\":0}");
        idleUntil(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void pushExtrasOpenTheUrlOrShowTheMessage() throws Exception {
        // Extras of type 1 with a url open that page as soon as the activity is set up.
        Intent push = new Intent().putExtra("type", 1).putExtra("url", base + "files/auction.html");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        assertEquals(base + "files/auction.html", startedUrl(controller.get()));

        // A later intent of type 2 with a push JSON must show a WinDialog once the looper has run.
        controller.newIntent(new Intent().putExtra("type", 2)
                .putExtra("push", "{\"type\":2,\"title\":\"中标通知\",\"content\":\"您已中标\",\"data\":\"\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WinDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedStartUpStillLoadsTheHomeAndLeavingCancelsCallsInFlight() throws Exception {
        MockWebServer server = new MockWebServer();
        // Start-up gets a 500, and every other path is accepted but never answered, so those calls
        // stay in flight until cancelled.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/startup?") ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        server.start();
        // The app is pointed at this server instead of the one from setUp, which tearDown still
        // stops.
        LoopbackApi.useServer(server.url("/").toString());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Home is still requested after start-up fails, and only one tab is built in that case,
        // against three in startHome.
        idleUntil(() -> ApiClient.getInstance().hasRequest(HomeModel.class));
        assertEquals(1, ((LinearLayout) controller.get().findViewById(R.id.auction_main_tabs)).getChildCount());

        // Destroying the activity must cancel the open home call, so the pending HomeModel request
        // has to disappear.
        controller.pause().stop().destroy();
        idleUntil(() -> !ApiClient.getInstance().hasRequest(HomeModel.class));
        server.shutdown();
    }
}
