/*
 * Drives the engine bridge with the inland flag set and checks the config request and event path
 * that the collection server received. It then asks HttpHelper directly for URLs while the
 * environment flag and the test-device list change. Every step shares the DataAcquConfig
 * singleton, so each assertion depends on the flags left by the steps before it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Standins;

import com.zenratra.sdk.dataacqu.DataAcquConfig;

import org.junit.Test;

/** Inland, global and test URLs; deBugDevice. */
public class UrlChoiceTest extends Standins {
    @Test
    public void inlandGlobalAndTestUrls() throws Exception {
        DataAcquConfig cfg = DataAcquConfig.getInstance();
        cfg.isInland = true;
        start("url-app");
        assertTrue(server.requests().contains("GET cfg.cn-sdk.example/sapi/v5/1/url-app?did=" + cfg.deviceId));
        api.track("{\"eventName\":\"inland\"}");
        await(() -> event("inland") != null, true);
        assertEquals("log5.cn-sdk.example/track/url-app", event("inland").path);
        api.getRegion("{}");
        await(() -> server.requests().contains("GET geo.cn-sdk.example/egs"), false);
        // V3 data stays on the global host even while isInland is true.
        assertEquals("https://log3.global-sdk.example/track/url-app", HttpHelper.getUrlForAppid(HttpHelper.V3DATA, "x"));
        cfg.environment = 0;
        // With environment 0, both hosts insert "test/" before the app id.
        assertEquals("https://log5.cn-sdk.example/track/test/url-app", HttpHelper.getUrlForAppid(HttpHelper.V5DATA, "x"));
        assertEquals("https://log3.global-sdk.example/track/test/url-app", HttpHelper.getUrlForAppid(HttpHelper.V3DATA, "x"));
        cfg.isInland = false;
        assertEquals("https://log5.global-sdk.example/track/test/url-app", HttpHelper.getUrlForAppid(HttpHelper.V5DATA, "x"));
        cfg.environment = 1;
        // Listing this device as a test device makes URL building set environment to 0, which the
        // assertion two lines down reads back.
        cfg.testDevices.add(cfg.deviceId);
        assertEquals("https://log3.global-sdk.example/track/test/url-app", HttpHelper.getUrlForAppid(HttpHelper.V3DATA, "x"));
        assertEquals(0, cfg.environment);
        cfg.testDevices.clear();
        // Clearing the list alone does not restore the flag, so environment is set back to 1 by
        // hand.
        cfg.environment = 1;
        assertEquals("https://log5.global-sdk.example/track/url-app", HttpHelper.getUrlForAppid(HttpHelper.V5DATA, "x"));
        // a debug device sends to the test URL
        api.deBugDevice("{}");
        api.track("{\"eventName\":\"debug\"}");
        await(() -> event("debug") != null, true);
        // The path omits the scheme because the server records host and path only.
        assertEquals("log5.global-sdk.example/track/test/url-app", event("debug").path);
    }
}
