/*
 * Runs the remote config SDK against a local RemoteConfigServer that answers from a template file.
 * Each test uses its own app id, because the server's request log, the TaskScheduler singleton and
 * the per-app clients are shared across tests. Tests call the public TDRemoteConfig and
 * TDRemoteConfigProxy methods, then inspect client and session fields and the scheduler's handler
 * messages. Polling tests move the shadow clock with ShadowSystemClock.advanceBy and then wait for
 * the request count to change.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.core.AccountCallback;
import cn.thinkingdata.remoteconfig.core.AccountChangeTask;
import cn.thinkingdata.remoteconfig.core.ConfigSession;
import cn.thinkingdata.remoteconfig.core.PendingFetchTask;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.remoteconfig.task.FetchTask;
import cn.thinkingdata.remoteconfig.task.TaskScheduler;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.RemoteConfigServer;

/** Remote config as an app calls it, and the rules behind it. Name order: a_ runs first, as the network observable keeps the first context. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TDRemoteConfigTest {
    static RemoteConfigServer server;
    static String url;
    final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        JSONObject t = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/remote-config-templates.json"))));
        JSONObject d = t.getJSONObject("default");
        // Adds t2 as a copy of default, plus variants with activationStrategy "next" and with
        // debugEnabled false.
        t.put("t2", d).put("next", variant(d, "activationStrategy", "next")).put("nodebug", variant(d, "debugEnabled", false));
        File f = File.createTempFile("templates", ".json");
        Files.write(f.toPath(), t.toString().getBytes());
        // Port 0 lets the server pick a free port, which port() returns.
        server = RemoteConfigServer.start(0, f.getPath());
        url = "http://localhost:" + server.port();
    }

    static JSONObject variant(JSONObject d, String key, Object value) throws Exception {
        // The round trip through a string gives a deep copy, so the variant leaves d unchanged.
        JSONObject c = new JSONObject(d.toString());
        c.getJSONObject("templateInfo").put(key, value);
        return c;
    }

    static void await(Callable<Boolean> c) throws Exception {
        // Polls every 50 ms and fails after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static long count(String app) {
        // Requests without an appid are never counted here.
        return server.requests.stream().filter(r -> r.optString("appid").equals(app)).count();
    }

    static JSONObject lastParams(String app) {
        JSONObject last = null;
        for (JSONObject r : server.requests) {
            // Keeps overwriting, so the result is the latest request's params for the app, or null
            // if there are none.
            if (r.optString("appid").equals(app)) last = r.optJSONObject("request_params");
        }
        return last;
    }

    static ConfigSession session(String app, String code) {
        return RemoteConfigClient.getInstance(app).configManager.getTemplate(code);
    }

    void initAndFetch(String app) throws Exception {
        TDRemoteConfig.init(ctx, app, url);
        // rc_bool is true in the template, so true means the fetched config has been applied.
        await(() -> TDRemoteConfig.getBoolean("rc_bool", app, ""));
    }

    @Test
    public void a_offlineTemplateFetchedWhenNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes init treat the device as offline, so the template is queued
        // in pendingTemplates without any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        TDRemoteConfig.init(ctx, "r7", url);
        RemoteConfigClient client = RemoteConfigClient.getInstance("r7");
        await(() -> client.pendingTemplates.contains("default"));
        List<String> pending = new ArrayList<>(client.pendingTemplates);
        // Still offline, the task queues the same codes again, leaving the list unchanged and the
        // server unasked.
        new PendingFetchTask(client).run(); // still offline: queued anew
        assertEquals(pending, client.pendingTemplates);
        assertEquals(0, count("r7"));
        shadowOf(cm).setActiveNetworkInfo(online);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper, so idling is needed before the pending
        // fetch starts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r7", ""));
    }

    @Test
    public void initFetchesStoresAndPolls() throws Exception {
        TDRemoteConfigProxy.init(ctx, "r1", url, "", 0, "{\"channel\":\"store\"}");
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r1", ""));
        // The channel from the last init argument travels in request_params.
        assertEquals("store", lastParams("r1").getString("channel"));
        assertTrue(session("r1", "").spStore.get(1002).contains("remote text"));
        // After the first fetch the template is listed for polling and message 1 is queued on the
        // scheduler handler.
        assertTrue(TaskScheduler.getInstance().normalTasks.contains(new FetchTask("r1", "default")));
        assertTrue(TaskScheduler.getInstance().handler.hasMessages(1));
    }

    @Test
    public void readRemoteWhileValidAndOfTheDefaultsType() throws Exception {
        initAndFetch("r2");
        // A remote value is returned only when its type matches the default's type. rc_string's
        // default is a number, so getString returns "5" rather than the remote text, while
        // rc_long's long default lets the remote 9000000000 through.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("rc_string", 5).put("rc_long", 1L).put("local", "L"), "r2", "");
        assertEquals(3.75, TDRemoteConfig.getDouble("rc_double", "r2", ""), 0);
        assertEquals(9000000000L, TDRemoteConfig.getLong("rc_long", "r2", ""));
        assertEquals("5", TDRemoteConfig.getString("rc_string", "r2", ""));
        assertEquals("L", TDRemoteConfigProxy.getString("local", "r2", ""));
        assertEquals(7, new JSONObject(TDRemoteConfigProxy.getJson("rc_json", "r2", "")).getInt("level"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05"), TDRemoteConfig.getDate("rc_date", "r2", ""));
        assertEquals("remote text", new JSONObject(TDRemoteConfigProxy.getAll("r2", "")).getString("rc_string"));
        // A key with neither a remote value nor a default gives the type's empty value: false, 0,
        // "", an empty JSON string or Date(0).
        assertFalse(TDRemoteConfig.getBoolean("none", "r2", ""));
        assertEquals(0, TDRemoteConfig.getLong("none", "r2", ""));
        assertEquals(0, TDRemoteConfig.getDouble("none", "r2", ""), 0);
        assertEquals("", TDRemoteConfig.getString("none", "r2", ""));
        assertEquals(0, TDRemoteConfig.getJson("none", "r2", "").length());
        assertEquals(new Date(0), TDRemoteConfig.getDate("none", "r2", ""));
    }

    @Test
    public void defaultValuesKeptAcrossRestarts() throws Exception {
        TDRemoteConfig.init(ctx, "r3", url);
        Date launch = new Date(1700000000000L);
        TDRemoteConfig.setDefaultValues(new JSONObject().put("launch", launch).put("level", 2), "r3", "");
        // Clearing the in-memory defaults shows they are read back from storage, with the Date
        // still a Date.
        session("r3", "").localConfig = null;
        assertEquals(launch, TDRemoteConfig.getDate("launch", "r3", ""));
        assertEquals(2, TDRemoteConfig.getLong("level", "r3", ""));
    }

    @Test
    public void customFetchParamsCarriedInLaterFetches() throws Exception {
        initAndFetch("r4");
        TDRemoteConfigProxy.setCustomFetchParams("{\"vip\":2}", "r4", "");
        await(() -> session("r4", "").customFetchParams.containsKey("vip"));
        // Thirty seconds brings the next poll, which sends vip as the string "2".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await(() -> "2".equals(lastParams("r4").opt("vip")));
    }

    @Test
    public void severalAppsAndTemplatesFirstAppIsDefault() throws Exception {
        // Cleared so that r5a, initialised first, becomes the default app that the one-argument
        // setDefaultValues targets.
        RemoteConfigClient.defaultAppId = null;
        initAndFetch("r5a");
        initAndFetch("r5b");
        TDRemoteConfigProxy.init(ctx, "r5b", url, "t2", 0, null);
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r5b", "t2"));
        TDRemoteConfig.setDefaultValues(new JSONObject().put("who", "a"));
        TDRemoteConfigProxy.setDefaultValues("{\"who\":\"b2\"}", "r5b", "t2");
        assertEquals("a", TDRemoteConfig.getString("who", "r5a", ""));
        assertEquals("b2", TDRemoteConfig.getString("who", "r5b", "t2"));
        // The defaults for r5b's t2 template do not reach r5b's default template.
        assertEquals("", TDRemoteConfig.getString("who", "r5b", ""));
    }

    @Test
    public void accountChangeGivesNewUserClearsAndRefetches() throws Exception {
        String[] login = {""};
        TRouter.getInstance().register("/thinkingdata/provider/analytic", new IAnalyticsProvider() {
            public String getLoginId(String appId) { return login[0]; }
            public String getDistinctId(String appId) { return "d6"; }
            public Pair<Long, Boolean> getCurrentTimeStamp() { return new Pair<>(System.currentTimeMillis(), true); }
            public Map<String, Object> getAnalyticsProperties(String appId) { return new HashMap<>(); }
        });
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        TDRemoteConfigObservable.getInstance().addObserver(new TDRemoteStatusObserver() {
            public void onChangeAccountSuccess(String appId, String code, String user) {
                changes.add(user + "/" + TDRemoteConfig.getString("rc_string", appId, code));
            }
            public void onConfigApplySuccess(String appId, String code, String user) { }
            public void onConfigExpired(String appId, String code, String user) { }
        });
        initAndFetch("r6");
        String user = lastParams("r6").getString("#client_user_id");
        login[0] = "acc6";
        // The first login, from no account to acc6, triggers a refetch with #account_id but keeps
        // the client user and its config.
        TDAnalyticsObservable.getInstance().onLoginReceived("r6", "d6", "d6");
        await(() -> count("r6") == 2);
        assertEquals("acc6", lastParams("r6").get("#account_id"));
        login[0] = "acc7";
        // Switching from acc6 to acc7 creates a new client user and clears the config, so the
        // callback sees an empty rc_string until the refetch applies it again.
        TDAnalyticsObservable.getInstance().onLoginReceived("r6", "d6", "d6");
        await(() -> count("r6") == 3);
        String newUser = lastParams("r6").getString("#client_user_id");
        assertNotEquals(user, newUser);
        assertEquals(Arrays.asList(user + "/remote text", newUser + "/"), changes);
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r6", ""));
    }

    @Test
    public void throttledTemplateDoesNotStopTheOthers() throws Exception {
        while (System.currentTimeMillis() % 60000 > 45000) Thread.sleep(500);
        initAndFetch("r6t");
        TDRemoteConfigProxy.init(ctx, "r6t", url, "t2", 0, null);
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r6t", "t2"));
        RemoteConfigClient client = RemoteConfigClient.getInstance("r6t");
        ConfigSession first = session("r6t", client.configManager.templates.keySet().iterator().next());
        // Four fetches in the current minute put this template over the limit, so only the other
        // template fetches.
        first.fetchCount = 4;
        first.lastFetchMinute = System.currentTimeMillis() / 60000;
        long n = count("r6t");
        new AccountChangeTask(new AccountCallback(client, "acc-t", "d6"), "user-t").run();
        assertEquals(n + 1, count("r6t"));
    }

    @Test
    public void pollingEvery30sAndDebugEvery5s() throws Exception {
        initAndFetch("r8");
        TDRemoteConfigProxy.init(ctx, "r8d", url, "", 1, null);
        await(() -> TDRemoteConfig.getBoolean("rc_bool", "r8d", ""));
        // Mode 1 switches the session to the debug endpoint.
        assertTrue(session("r8d", "").baseUrl.endsWith("/v1/remote-config/debug"));
        long n = count("r8"), d = count("r8d");
        // After 5 s only the debug app fetches; after 25 s more, 30 s in all, the normal poll
        // fires.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        await(() -> count("r8d") == d + 1);
        assertEquals(n, count("r8"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        await(() -> count("r8") == n + 1);
    }

    @Test
    public void signatureMissingWrongAndBadJson() throws Exception {
        String body = "{\"appid\":\"r9\",\"template_code\":\"\"}";
        TDNetResponse r = new TEHttpClient.Builder().build().newCall(new Request.Builder().url(url + "/v1/remote-config/get")
                .addHeader("timestamp", "1").addHeader("sign", RemoteConfigUtils.calculateSign("1", body)).post(body).build()).execute();
        assertEquals("remote text", RemoteConfigUtils.parseResponse(r, "r9").data.getJSONObject("config").get("rc_string"));
        // A "0" prefixed to the response sign gives -10102, removing the sign gives -10101, and an
        // unparsable body gives -10100.
        r.responseHeaders.put("sign", Collections.singletonList("0" + r.responseHeaders.get("sign").get(0)));
        assertEquals(-10102, RemoteConfigUtils.parseResponse(r, "r9").code);
        r.responseHeaders.remove("sign");
        assertEquals(-10101, RemoteConfigUtils.parseResponse(r, "r9").code);
        r.responseData = "{";
        assertEquals(-10100, RemoteConfigUtils.parseResponse(r, "r9").code);
    }

    @Test
    public void enableLog() throws Exception {
        TDRemoteConfigProxy.enableLog(true);
        TDRemoteConfig.init(ctx, "r10", url);
        await(() -> ShadowLog.getLogsForTag("TDRemoteConfigSDK").stream().anyMatch(l -> l.msg.contains("initialize success")));
        TDRemoteConfig.enableLog(false);
        ShadowLog.clear();
        TDRemoteConfig.getString("x", "r10", "");
        // With logging turned off, a read writes nothing under the tag.
        assertTrue(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
    }

    @Test
    public void expiryAndActivationStrategies() throws Exception {
        initAndFetch("ex");
        // expirationTime is in seconds; one second in the past expires the default template, and
        // with no defaults the read gives "".
        session("ex", "").expirationTime = System.currentTimeMillis() / 1000 - 1;
        assertEquals("", TDRemoteConfig.getString("rc_string", "ex", ""));
        TDRemoteConfigProxy.init(ctx, "ex", url, "next", 0, null);
        ConfigSession next = session("ex", "next");
        await(() -> next.spStore != null && next.spStore.get(1002).contains("remote text"));
        // Under the "next" strategy a fetched config is stored but not applied, so reads return ""
        // until remoteConfig is cleared and the stored copy is loaded.
        assertEquals("", TDRemoteConfig.getString("rc_string", "ex", "next"));
        next.remoteConfig = null;
        assertEquals("remote text", TDRemoteConfig.getString("rc_string", "ex", "next"));
        next.expirationTime = 1;
        // Even with expirationTime long past, this template still returns the loaded value.
        assertEquals("remote text", TDRemoteConfig.getString("rc_string", "ex", "next"));
    }

    @Test
    public void serverCodes() throws Exception {
        // With debug mode 1 but debugEnabled false in the template, the session keeps the normal
        // endpoint and is polled as a normal task.
        TDRemoteConfigProxy.init(ctx, "sc", url, "nodebug", 1, null);
        await(() -> TaskScheduler.getInstance().normalTasks.contains(new FetchTask("sc", "nodebug")));
        assertFalse(TaskScheduler.getInstance().debugTasks.contains(new FetchTask("sc", "nodebug")));
        assertTrue(session("sc", "nodebug").baseUrl.endsWith("/v1/remote-config/get"));
        TaskScheduler.getInstance().handler.removeMessages(3);
        // Unknown template: the failed fetch queues message 3. Removing message 1 and advancing 60
        // s leads to exactly one more request.
        TDRemoteConfigProxy.init(ctx, "sc2", url, "nosuch", 0, null);
        await(() -> TaskScheduler.getInstance().handler.hasMessages(3));
        TaskScheduler.getInstance().handler.removeMessages(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        await(() -> count("sc2") == 2);
        long bad = server.requests.stream().filter(r -> !r.has("appid")).count();
        // This call sends two requests that reach the server without an appid.
        RemoteConfigClient.getInstance("sc").fetchConfig("nodebug", 2, new JSONObject(), false);
        assertEquals(bad + 2, server.requests.stream().filter(r -> !r.has("appid")).count());
    }

    @Test
    public void throttleDefersFourthFetchInAMinute() throws Exception {
        while (System.currentTimeMillis() % 60000 > 45000) Thread.sleep(500);
        initAndFetch("th");
        RemoteConfigClient client = RemoteConfigClient.getInstance("th");
        // With the initial fetch these make three in the minute; message 3 is removed first so
        // that only the fourth request can queue it.
        client.requestConfig("default", 1, true);
        client.requestConfig("default", 1, true);
        TaskScheduler.getInstance().handler.removeMessages(3);
        client.requestConfig("default", 1, true);
        // The fourth call is held back: the count stays at 3 and a deferred message is queued.
        assertEquals(3, count("th"));
        assertTrue(TaskScheduler.getInstance().handler.hasMessages(3));
    }
}
