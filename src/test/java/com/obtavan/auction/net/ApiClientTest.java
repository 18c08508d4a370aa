/*
 * Tests ApiClient's tracking of requests, its cancelling and its logging. Each fetch is tracked by
 * its model class until it ends. The record() callbacks put every result or error into answers,
 * and idleWhile drives the main looper until a model class has no tracked request.
 */
package com.obtavan.auction.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtavan.auction.LoopbackApi;
import com.obtavan.auction.model.AccountModel.WxTokenModel;
import com.obtavan.auction.model.AreaModel;
import com.obtavan.auction.model.ReGoodsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Both callbacks append here, so an empty list shows that neither onSuccess nor onError ever
     * ran.
     */
    private final List<Object> answers = new ArrayList<>();

    private <T> ResultCallback<T> record() {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answers.add(result);
            }

            @Override
            public void onError(Throwable error) {
                answers.add(error);
            }
        };
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), running main-looper work each round. Fails
     * if a request of that class is still tracked at the end.
     */
    private static void idleWhile(ApiClient api, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && api.hasRequest(type); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(api.hasRequest(type));
    }

    @Test
    public void callsInFlightAreTrackedAndCancelledOnesNeverAnswer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Holding the headers back 3 s keeps both calls in flight long enough to check
                // tracking and cancel them before any answer exists.
                return new MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS);
            }
        });
        server.start();
        LoopbackApi.useServer(server.url("/").toString());
        ApiClient api = ApiClient.getInstance();
        api.fetchArea(record());
        api.fetchReGoods(record());
        assertTrue(api.hasRequest(AreaModel.class) && api.hasRequest(ReGoodsModel.class));

        // Cancelling by AreaModel drops only that entry, and the ReGoodsModel call stays tracked
        // until cancelAll.
        api.cancelRequest(AreaModel.class);
        idleWhile(api, AreaModel.class);
        assertTrue(api.hasRequest(ReGoodsModel.class));
        api.cancelAll();
        idleWhile(api, ReGoodsModel.class);

        // Waits past the 3 s header delay, so a live call would have answered by now; an empty
        // answers list shows cancelled calls report nothing.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), answers);
        server.shutdown();
    }

    @Test
    public void tokenExchangeLogsNoQueryValues() throws Exception {
        LoopbackApi.useServer("http://127.0.0.1/");
        ApiClient api = ApiClient.getInstance();
        // Swaps the retrofit field declared in RetrofitClient on the shared instance for one whose
        // client resolves every host to loopback, so the token request fails on this machine after
        // logging.
        Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true); // WeChat's host resolves to this machine, where nothing answers
        retrofit.set(api, api.getRetrofit("http://127.0.0.1/").newBuilder()
                .client(api.httpClient.newBuilder().dns(host -> List.of(InetAddress.getLoopbackAddress())).build()).build());
        api.fetchWxToken("code1", record());
        idleWhile(api, WxTokenModel.class);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("query params = [appid, secret, code, grant_type]")));
        // The query keys are logged, but the code value passed in must appear in no log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("code1")));
    }
}
