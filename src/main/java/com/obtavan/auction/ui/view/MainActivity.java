/*
 * Builds the home screen as a ViewPager with a bottom row of tabs. The first page is a native home
 * view, and the pages after it are WebViews from the startup response, each with a matching tab.
 * The startup request runs first and sets AppConfig.sendDeviceInfo and the web pages, then three
 * home requests follow; they still run if startup fails. Web pages talk back through WebJsBridge
 * broadcasts, which the receiver registered in onCreate handles until onDestroy. Notification
 * intents are handled both at creation and in onNewIntent.
 */
package com.obtavan.auction.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.obtavan.auction.R;
import com.obtavan.auction.adapter.ContentAdapter;
import com.obtavan.auction.adapter.HomeAdapter;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.home.AddLayout;
import com.obtavan.auction.home.DealBanner;
import com.obtavan.auction.login.WebJsBridge;
import com.obtavan.auction.model.AreaModel;
import com.obtavan.auction.model.GoodsModel;
import com.obtavan.auction.model.HomeModel;
import com.obtavan.auction.model.ReGoodsModel;
import com.obtavan.auction.model.StartUpModel;
import com.obtavan.auction.net.ApiClient;
import com.obtavan.auction.net.ResultCallback;
import com.obtavan.auction.push.PushBean;
import com.obtavan.auction.selfUpdate.SelfUpdateUtils;
import com.obtavan.auction.util.SystemUtils;
import com.obtavan.auction.web.WebActivity;
import com.obtavan.auction.widget.dialog.WinDialog;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.ArrayList;

/**
 * 首页：原生首页在前，启动接口给出的网页在后，底部一排标签切换。
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager pager;
    private LinearLayout tabs;
    /**
     * Pager pages in order: index 0 is the home view and index i+1 is the WebView for startup page
     * i. Tab indices follow the same order.
     */
    private final ArrayList<View> views = new ArrayList<>();
    private ContentAdapter contentAdapter;
    private DealBanner dealBanner;
    private AddLayout addLayout;
    private LinearLayout areaLayout;
    private RecyclerView goodsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PushAgent.getInstance(this).onAppStart();
        SystemUtils.setupContext(this);

        // Inflated without a parent; it becomes pager page 0 once it is added to views.
        View home = LayoutInflater.from(this).inflate(R.layout.auction_home, null);
        dealBanner = new DealBanner(home.findViewById(R.id.auction_home_banner));
        addLayout = new AddLayout(this);
        areaLayout = home.findViewById(R.id.auction_home_areas);
        goodsView = home.findViewById(R.id.auction_home_goods);
        goodsView.setLayoutManager(new GridLayoutManager(this, 2));
        goodsView.setNestedScrollingEnabled(false);
        views.add(home);

        pager = findViewById(R.id.auction_main_pager);
        tabs = findViewById(R.id.auction_main_tabs);
        contentAdapter = new ContentAdapter(views);
        pager.setAdapter(contentAdapter);
        // Added first, so the home tab's child index 0 matches pager page 0.
        addTab(getString(R.string.auction_home_tab), false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WebJsBridge.ACTION_REFRESH_DATA);
        filter.addAction(WebJsBridge.ACTION_REFRESH_PAGE);
        filter.addAction(WebJsBridge.ACTION_BACK_PAGE);
        filter.addAction(WebJsBridge.ACTION_DIMISS_DOT);
        filter.addAction(WebJsBridge.ACTION_DIMISS_DIALOG);
        registerReceiver(receiver, filter);

        loadData();
        SelfUpdateUtils.checkUpdateSilently(this);
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current, so later reads see this intent and not the launch
        // intent.
        setIntent(intent);
        handlePush(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        ApiClient.getInstance().cancelAll();
        super.onDestroy();
    }

    /**
     * 启动接口先行：它决定首页请求是否带设备信息，并给出首页之后的网页。
     */
    private void loadData() {
        ApiClient.getInstance().fetchStartUp(new ResultCallback<StartUpModel>() {
            @Override
            public void onSuccess(StartUpModel result) {
                // Set before loadHome, so the home requests made next already see it. On error the
                // previous value stays.
                AppConfig.sendDeviceInfo = result.sendDeviceInfo;
                setPages(result.pages);
                loadHome();
            }

            @Override
            public void onError(Throwable error) {
                Logger.e("startup error = " + error);
                // A failed startup still loads the home content, only without new pages.
                loadHome();
            }
        });
    }

    /**
     * Starts three independent requests whose results can arrive in any order. Each fills only its
     * own part of the home view, and an error leaves that part as it was.
     */
    private void loadHome() {
        ApiClient.getInstance().fetchHome(new ResultCallback<HomeModel>() {
            @Override
            public void onSuccess(HomeModel result) {
                // A null banner list leaves the current banners untouched.
                if (result.banners != null) {
                    dealBanner.setBanner(result.banners);
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.e("home error = " + error);
            }
        });
        ApiClient.getInstance().fetchArea(new ResultCallback<AreaModel>() {
            @Override
            public void onSuccess(AreaModel result) {
                setAreas(result.areas);
            }

            @Override
            public void onError(Throwable error) {
                Logger.e("area error = " + error);
            }
        });
        ApiClient.getInstance().fetchReGoods(new ResultCallback<ReGoodsModel>() {
            @Override
            public void onSuccess(ReGoodsModel result) {
                setGoods(result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.e("goods error = " + error);
            }
        });
    }

    private void setAreas(ArrayList<AreaModel.Area> areas) {
        // Clearing first makes a repeat load replace the rows, and a null list leaves the section
        // empty. Each area gets an inflated row whose table AddLayout fills with the area's name,
        // order and goods; a null goods list is passed as an empty list.
        areaLayout.removeAllViews();
        if (areas == null) {
            return;
        }
        for (AreaModel.Area area : areas) {
            View view = LayoutInflater.from(this).inflate(R.layout.auction_home_area, areaLayout, false);
            ((TextView) view.findViewById(R.id.auction_area_name)).setText(area.name);
            addLayout.setLayout(view.findViewById(R.id.auction_area_table), area.name, area.order,
                    area.goods == null ? new ArrayList<GoodsModel>() : area.goods);
            areaLayout.addView(view);
        }
    }

    private void setGoods(ReGoodsModel result) {
        // Each load replaces the adapter with a new one that uses the response's display mode.
        // Tapping an item opens its url, and null goods become an empty list.
        HomeAdapter adapter = new HomeAdapter(this, result.displayMode);
        adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index, ArrayList<GoodsModel> list) {
                openUrl(list.get(index).url);
            }
        });
        adapter.setGoods(result.goods == null ? new ArrayList<GoodsModel>() : result.goods);
        goodsView.setAdapter(adapter);
    }

    /**
     * 首页之后的网页，每页一个带 JS 桥的 WebView 和一个底部标签；再次加载时已有的页面重新打开。
     */
    private void setPages(ArrayList<StartUpModel.Page> pages) {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            StartUpModel.Page page = pages.get(i);
            WebView webView;
            // Page i lives at views index i+1, so an existing WebView is reused and only reloaded.
            // Example: with home and two web pages, views has size 3, so pages 0 and 1 reuse views
            // 1 and 2, and page 2 gets a new WebView and tab.
            if (i + 1 < views.size()) {
                webView = (WebView) views.get(i + 1);
            } else {
                webView = new WebView(this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                // The bridge is exposed to page scripts under the name android, with JavaScript
                // and DOM storage turned on.
                webView.addJavascriptInterface(new WebJsBridge(this, webView), "android");
                views.add(webView);
                // Adding the tab together with its view keeps each tab index equal to its page
                // index.
                addTab(page.name, page.dot);
            }
            webView.loadUrl(page.url);
        }
        contentAdapter.notifyDataSetChanged();
    }

    private void addTab(String name, boolean dot) {
        // Captures the tab's index at creation for the click handler. Tabs are added in page
        // order, so this index equals the page index.
        final int position = tabs.getChildCount();
        View tab = LayoutInflater.from(this).inflate(R.layout.auction_main_tab, tabs, false);
        ((TextView) tab.findViewById(R.id.auction_tab_name)).setText(name);
        tab.findViewById(R.id.auction_tab_dot).setVisibility(dot ? View.VISIBLE : View.GONE);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabs.addView(tab);
    }

    private void showPage(int position) {
        // Ignores positions outside the pages, including -1 when a broadcast carries no position.
        if (position >= 0 && position < views.size()) {
            pager.setCurrentItem(position);
        }
    }

    private void refreshPage(int position) {
        // Position 0 re-runs the three home requests and a web page position reloads its WebView;
        // anything else, such as -1, is ignored.
        if (position == 0) {
            loadHome();
        } else if (position > 0 && position < views.size()) {
            ((WebView) views.get(position)).reload();
        }
    }

    private void openUrl(String url) {
        // A null or empty url is ignored; otherwise WebActivity opens with the url and a from
        // value of 1.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("from", 1);
        startActivity(intent);
    }

    /**
     * 从通知打开：type 0、1 打开 url，type 2 显示站内消息。
     */
    private void handlePush(Intent intent) {
        int type = intent.getIntExtra("type", -1);
        // A missing type extra reads as -1, and any negative type is ignored.
        if (type < 0) {
            return;
        }
        // A stored push message is reported as clicked to Umeng's tracker and then cleared, so it
        // is counted once.
        if (AppConfig.PUSH_MESSAGE != null) {
            UTrack.getInstance(this).trackMsgClick(AppConfig.PUSH_MESSAGE);
            AppConfig.PUSH_MESSAGE = null;
        }
        if (type == 0 || type == 1) {
            openUrl(intent.getStringExtra("url"));
        } else if (type == 2 && !WinDialog.isShowing) {
            PushBean bean = new Gson().fromJson(intent.getStringExtra("push"), PushBean.class);
            WinDialog dialog = new WinDialog(this, bean);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        // Removing type makes a second pass over the same intent object do nothing.
        intent.removeExtra("type");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            switch (intent.getAction()) {
                case WebJsBridge.ACTION_REFRESH_DATA:
                    // Reloads the startup and home data and moves to the given page at once,
                    // without waiting for the reload.
                    loadData();
                    showPage(position);
                    break;
                case WebJsBridge.ACTION_REFRESH_PAGE:
                    refreshPage(position);
                    break;
                case WebJsBridge.ACTION_BACK_PAGE:
                    showPage(position);
                    break;
                case WebJsBridge.ACTION_DIMISS_DOT:
                    // Hides the dot on the tab of the page now shown, which depends on tab index
                    // equalling page index.
                    View tab = tabs.getChildAt(pager.getCurrentItem());
                    if (tab != null) {
                        tab.findViewById(R.id.auction_tab_dot).setVisibility(View.GONE);
                    }
                    break;
                case WebJsBridge.ACTION_DIMISS_DIALOG:
                    // Type 1 opens the url; any other or missing type only shows the given page.
                    if (intent.getIntExtra("type", 0) == 1) {
                        openUrl(intent.getStringExtra("url"));
                    } else {
                        showPage(position);
                    }
                    break;
            }
        }
    };
}
