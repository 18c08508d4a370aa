/*
 * Turns one logging Intent into a JSON record and posts it to the configured log URL, storing it
 * for a later resend if every attempt fails. doExecute picks the payload type from the intent's
 * type_key, fills it with identifiers from DeviceInfoProvider, Base64-encodes its JSON into a
 * LogRecord and sends the record through submitWithRetry. A successful send triggers
 * flushSavedLogs, which removes each record kept in the save_log_sp preferences and resends it.
 * Records that fail again are stored with a higher count until it reaches MAX_RETRY_COUNT, in the
 * form count-----zipFlag-----json.
 */
package com.obtavan.auction.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.statistics.model.DeviceLog;
import com.obtavan.auction.statistics.model.EventLog;
import com.obtavan.auction.statistics.model.LogRecord;
import com.obtavan.auction.statistics.model.PushLog;
import com.obtavan.auction.statistics.model.SessionLog;
import com.obtavan.auction.statistics.upload.LogTask;
import com.common.log.Logger;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUploadTask extends LogTask {

    /**
     * Preferences file holding failed records, keyed by the save time in milliseconds.
     */
    private static final String SP_NAME = "save_log_sp";
    /**
     * resendSavedLog splits saved values on this text and expects exactly three parts, so a log
     * that itself contains it is dropped on resend.
     */
    private static final String SEPARATOR = "-----";
    /**
     * Both the number of attempts in one submitWithRetry call and the count at which a failed
     * record is no longer saved again.
     */
    private static final int  MAX_RETRY_COUNT = 3;
    /**
     * Used as the record version and type, and as the text of a true zip flag in saved values.
     */
    private static final String VALUE_TRUE = "1";
    public static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    private static final String LEVEL_INFO = "INFO";

    private Intent intent = null;

    /**
     * Works on a clone, so later changes by the sender don't alter the extras read in doExecute.
     */
    public LogUploadTask(Intent intent) {
        this.intent = (Intent) intent.clone();
    }

    @Override
    protected void doExecute() {

        // Fields shared by every record are set before the type is known; the payload goes into
        // content below.
        LogRecord logRecord = new LogRecord();
        logRecord.getHeader().setVersion(VALUE_TRUE);
        logRecord.setType(VALUE_TRUE);
        logRecord.setMessage("");
        logRecord.setLevel(LEVEL_INFO);
        logRecord.setAppKey(AppConfig.appKey);

        // Only fields marked with Gson's Expose annotation are written, both for payloads and for
        // the outer record.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        int typeKey = intent.getIntExtra("type_key", 0);
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        // Read before the switch so every branch takes IMEI and IMSI from the same copy.
        DeviceLog deviceInfo = provider.collectInfo(CustomApplication.getContext());

        switch (typeKey) {

            // Type 1 sends the whole device copy with time, uuid, user ID and session ID added.
            case 1:
                deviceInfo.setTime(intent.getStringExtra("time_key"));
                deviceInfo.setLogType(VALUE_TRUE);
                deviceInfo.setUuid(AppConfig.uuid);
                deviceInfo.setUserId(AppConfig.userId);
                deviceInfo.setSessionId(AppConfig.sessionId);

                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(deviceInfo)));
                logRecord.setStatus("0");

                break;

            case 2:

                // Clearing the flag makes the next collectInfo call refresh cell and channel data;
                // the deviceInfo already read here keeps its values.
                provider.infoCollected = false;
                SessionLog sessionLog = new SessionLog();
                sessionLog.setTime(intent.getStringExtra("time_key"));
                sessionLog.setLogType("2");
                sessionLog.setUuid(AppConfig.uuid);
                sessionLog.setUserId(AppConfig.userId);
                sessionLog.setImei(deviceInfo.getImei());
                sessionLog.setImsi(deviceInfo.getImsi());
                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(sessionLog)));
                logRecord.setStatus("0");

                break;

            // Types 3 and 4 fill the same event fields from time_key, tag_key and name_key and
            // differ only in the log type.
            case 3:
                EventLog eventStartLog = new EventLog();
                eventStartLog.setTime(intent.getStringExtra("time_key"));
                eventStartLog.setTag(intent.getStringExtra("tag_key"));
                eventStartLog.setName(intent.getStringExtra("name_key"));
                eventStartLog.setLogType("3");
                eventStartLog.setUuid(AppConfig.uuid);
                eventStartLog.setUserId(AppConfig.userId);
                eventStartLog.setImei(deviceInfo.getImei());
                eventStartLog.setImsi(deviceInfo.getImsi());
                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(eventStartLog)));
                logRecord.setStatus("0");

                break;

            case 4:
                EventLog eventEndLog = new EventLog();
                eventEndLog.setTime(intent.getStringExtra("time_key"));
                eventEndLog.setTag(intent.getStringExtra("tag_key"));
                eventEndLog.setName(intent.getStringExtra("name_key"));
                eventEndLog.setLogType("4");
                eventEndLog.setUuid(AppConfig.uuid);
                eventEndLog.setUserId(AppConfig.userId);
                eventEndLog.setImei(deviceInfo.getImei());
                eventEndLog.setImsi(deviceInfo.getImsi());
                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(eventEndLog)));
                logRecord.setStatus("0");

                break;

            case 5:
                EventLog eventLog = new EventLog();
                eventLog.setTime(intent.getStringExtra("time_key"));
                eventLog.setTag(intent.getStringExtra("tag_key"));
                eventLog.setName(intent.getStringExtra("name_key"));
                String extraStr = intent.getStringExtra("extra_key");
                // The extra JSON is parsed with a plain Gson that does not require Expose
                // annotations; an empty or absent string leaves extra unset.
                if(!TextUtils.isEmpty(extraStr)) {
                    eventLog.setExtra(new Gson().fromJson(extraStr, EventLog.Extra.class));
                }
                eventLog.setLogType("5");
                eventLog.setUuid(AppConfig.uuid);
                eventLog.setUserId(AppConfig.userId);
                eventLog.setImei(deviceInfo.getImei());
                eventLog.setImsi(deviceInfo.getImsi());
                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(eventLog)));
                logRecord.setStatus("0");
                break;

            case 11:
                // Push records take their push type and message ID from the type and messageId
                // extras and also carry the app ID.
                PushLog pushLog = new PushLog();
                pushLog.setLogType("11");
                pushLog.setUuid(AppConfig.uuid);
                pushLog.setUserId(AppConfig.userId);
                pushLog.setTime(intent.getStringExtra("time_key"));
                pushLog.setImei(deviceInfo.getImei());
                pushLog.setImsi(deviceInfo.getImsi());
                pushLog.setPushType(intent.getStringExtra("type"));
                pushLog.setMessageId(intent.getStringExtra("messageId"));
                pushLog.setAppId(AppConfig.appId);
                logRecord.setContent(AesCryptoUtils.encodeBase64(gson.toJson(pushLog)));
                logRecord.setStatus("0");

                break;

            default:
                // Any other type_key, including 0 when the extra is missing, produces no record,
                // so nothing is sent or saved.
                logRecord = null;
                break;
        }

        if (logRecord != null && !TextUtils.isEmpty(logRecord.getContent())) {
            String json = gson.toJson(logRecord);
            if (!TextUtils.isEmpty(json)) {
                // A failed send is stored with count 1 and no zip flag; a success first lets older
                // stored records go out.
                boolean result = submitWithRetry(json, false);
                if (result) {
                    flushSavedLogs();
                } else {
                    saveLog(1, json, false);
                }
            }
        }
    }

    /**
     * 重试日志提交
     */
    private boolean submitWithRetry(String log, boolean isZip) {

        boolean result = false;

        // Attempts run back to back with no delay and stop at the first success; the last
        // attempt's result is returned.
        for (int i = 0; i < MAX_RETRY_COUNT; i++) {

            result = postLog(log, isZip);

            if (result) {
                Logger.e("Submit log success!!");
                break;
            }
        }

        return result;
    }


    /**
     * 提交日志
     */
    private boolean postLog(String log, boolean isZip) {

        Logger.a(log);

        boolean flag = false;

        // An empty log returns false without any network call.
        if (TextUtils.isEmpty(log)) {
            return flag;
        }

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, log);
        Request request;
        // With isZip only the gzip header is added; the body is sent as given, with no compression
        // done here.
        if (isZip) {
            request =  new Request.Builder().url(AppConfig.logUrl).addHeader("Content-Encoding", "gzip").post(body).build();
        } else {
            request =  new Request.Builder().url(AppConfig.logUrl).post(body).build();
        }

        Response response = null;

        try {
            response = client.newCall(request).execute();
            String res = response.body().string();
            Logger.e("response = " + res);
            // Success means an HTTP 2xx status; an exception during the call or while reading the
            // body leaves flag false.
            flag = response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the response releases its connection whether or not reading succeeded.
            if (response != null) {
                response.close();
            }
        }

        return flag;
    }


    /**
     * 保存日志
     */
    private void saveLog(int count, String log, boolean isZip) {

        Logger.e("Save log and save count = " + count + " isZip = " + isZip + " log = " + log);

        if (TextUtils.isEmpty(log)) {
            return;
        }

        // For example count 1 with no zip gives "1-----0-----" followed by the JSON.
        String value = count + SEPARATOR + (isZip ? "1" : "0") + SEPARATOR + log;

        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The current time in milliseconds is the key, so two saves within the same millisecond
        // overwrite each other.
        editor.putString(System.currentTimeMillis() + "", value);
        editor.commit();
    }

    /**
     * 重新发送失败的日志
     */
    private void flushSavedLogs() {

        SharedPreferences sp = CustomApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Map<String, String> map = (Map<String, String>) sp.getAll();

        if (null != map) {

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String savedLog = entry.getValue();

                // 先删
                editor.remove(entry.getKey());
                // Committing the removal before the resend means a record that fails again is kept
                // only under the new key saveLog writes, not also under the old one.
                editor.commit();

                // 再发送
                resendSavedLog(savedLog);
            }
        }
    }


    /**
     * A value that is empty, does not split into exactly three parts or has a non-numeric count is
     * dropped, since flushSavedLogs already removed its entry.
     */
    private void resendSavedLog(String savedLog) {

       Logger.e("Save log = " + savedLog);

        if (TextUtils.isEmpty(savedLog)) {
            return;
        }

        String[] values = savedLog.split(SEPARATOR);

        if (values == null || values.length != 3) {
            return;
        }

        int count = 0;
        try {
            count = Integer.parseInt(values[0]);
        } catch (Exception e) {
            return;
        }

        // Only "1" counts as zipped; any other flag sends without the gzip header.
        boolean zip = VALUE_TRUE.equals(values[1]);
        String log = values[2];

        boolean result = submitWithRetry(log, zip);

        // Stored with count 1, a record that keeps failing is saved again as 2, then 3, and a
        // failure at count 3 drops it.
        if (!result && count < MAX_RETRY_COUNT) {
            saveLog(++count, log, zip);
        }
    }
}
