/*
 * Builds endpoint URLs from DataAcquConfig state and sends HTTP requests off the calling thread.
 * getAsync and postAsync pass work to submitAsync, which runs requestAndNotify on a fixed thread
 * pool. That method calls the blocking request and sends the HttpResponse to Callback.onSuccess
 * for 2xx status codes or to onFailure otherwise. The URL builders branch on isInland and
 * environment, and isTestDevice can set environment to 0 as a side effect, which changes what
 * later URL calls return.
 */
package app.core;

import com.zenratra.sdk.dataacqu.DataAcquConfig;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import app.log.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP 请求发送器，负责异步请求发送。
 *
 * 主要功能：
 * - 异步 POST/GET，并通过回调返回结果（超时 30s）
 *
 * 注意：
 * - 请求体可按参数选择 gzip 压缩（压缩后 Base64 编码）
 * - 成功判断基于 HTTP 状态码 200~299
 */
public class HttpHelper {

    /**
     * The pool is built at class initialisation from this value, so assigning POOL_SIZE later does
     * not resize it.
     */
    public static int POOL_SIZE = 8;
    private final static ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
    public static final String REG = "REG"; // 配置
    public static final String URL_APP_GET_EGS_INLAND = "https://geo.cn-sdk.example/egs"; // 国内URL服务地址

    public static final String URL_APP_GET_EGS = "https://geo.global-sdk.example/egs"; // 国外URL服务地址
    public static final String CONFIG = "CONFIG"; // 配置
    public static final String FID = "FID"; // 设备fid
    public static final String V5DATA = "V5DATA"; // 上传数据
    public static final String V3DATA = "V3DATA"; // 上传数据

    /**
     * Each resource is closed in its own try, so one failing close does not skip the rest; the
     * buffered stream is closed before the stream it wraps.
     */
    private static void closeQuietly(BufferedOutputStream bufferedOut, OutputStream outputStream, InputStream inputStream, HttpURLConnection connection) {
        if (bufferedOut != null) try {
            bufferedOut.close();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        if (outputStream != null) try {
            outputStream.close();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        if (inputStream != null) try {
            inputStream.close();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        if (connection != null) try {
            connection.disconnect();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }


    /**
     * 使用 Base64 编码的 GZIP 字符串。<br>
     * 对内容进行压缩，然后使用 Base64 编码返回压缩 / 编码后的文本。
     *
     * @param unzippedTxt 内容
     * @return Base64 编码的 GZIP 字符串
     * @throws IOException 发生异常时
     */
    public static String gzip(String unzippedTxt) throws IOException {
        // Closing the GZIP stream before toByteArray writes its remaining data and trailer;
        // reading the bytes earlier would give truncated output. The text is encoded with the
        // platform default charset.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(unzippedTxt.getBytes().length);
        OutputStream outputStream = new GZIPOutputStream(bos);
        outputStream.write(unzippedTxt.getBytes());
        outputStream.close();
        byte[] gzipBytes = bos.toByteArray();
        bos.close();
        return new String(Base64Encoder.encode(gzipBytes));
    }

    /**
     * 异步 GET 请求
     *
     * @param requestUrl 请求地址
     * @param headers    请求头
     * @param callback   请求回调结果
     */
    public static void getAsync(final String requestUrl, final Map<String, String> headers, final String postBody, final boolean isGzip, final Callback callback) {
        submitAsync("GET", requestUrl, headers, postBody, isGzip, callback);
    }

    // 请求接口
    public static String getUrl(final String TYPE) {
        // Inland configuration delegates to getRegUrl; otherwise only REG maps to a URL and every
        // other type gives null. A null TYPE throws NullPointerException.
        if (DataAcquConfig.getInstance().isInland) {
            return getRegUrl(TYPE);
        }
        String URL = null;
        if (TYPE.equals(REG)) {
            URL = URL_APP_GET_EGS;
        }
        Logger.debug("http request getUrl url TYPE:" + TYPE + " URL:" + URL);
        return URL;
    }

    // 请求接口
    public static String getUrlForAppidInland(final String TYPE, final String appid) {
        String URL = null;
        // CONFIG and FID append the appid argument, while V5DATA and V3DATA append the configured
        // appId instead; unknown types return null.
        if (TYPE.equals(CONFIG)) {
            URL = "https://cfg.cn-sdk.example/sapi/v5/config/" + appid;
        } else if (TYPE.equals(V5DATA)) {
            URL = DataAcquConfig.eventServerUrlInland;
            // environment 0 always gives the test address; any other value keeps the configured
            // server URL unless isTestDevice reports this device, and that check also sets
            // environment to 0, so later calls go straight to the test branch.
            if (DataAcquConfig.getInstance().environment != 0) {
                // 测试设备
                if (isTestDevice()) {
                    URL = "https://log5.cn-sdk.example/track/test/";
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + URL);
                }
            } else {
                URL = "https://log5.cn-sdk.example/track/test/";
            }
            // Whichever base was chosen gets the configured appId appended, for example the test
            // base followed by appId.
            URL = URL + DataAcquConfig.getInstance().appId;
        } else if (TYPE.equals(V3DATA)) {
            URL = DataAcquConfig.eventV3ServerUrl;
            if (DataAcquConfig.getInstance().environment != 0) {
                // 测试设备
                if (isTestDevice()) {
                    URL = "https://log3.global-sdk.example/track/test/";
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + URL);
                }
            } else {
                URL = "https://log3.global-sdk.example/track/test/";
            }
            URL = URL + DataAcquConfig.getInstance().appId;
        } else if (TYPE.equals(FID)) {
            URL = "https://cfg.cn-sdk.example/sapi/v5/1/" + appid;
        }
        Logger.debug("http request getUrlForAppid_Inland url TYPE:" + TYPE + " URL:" + URL);
        return URL;
    }

    // 请求接口
    public static String getUrlForAppid(final String TYPE, final String appid) {
        // Same type mapping as getUrlForAppidInland but with the global hosts, and V5DATA starts
        // from eventServerUrl.
        if (DataAcquConfig.getInstance().isInland) {
            return getUrlForAppidInland(TYPE, appid);
        }
        String URL = null;
        if (TYPE.equals(CONFIG)) {
            URL = "https://cfg.global-sdk.example/sapi/v5/config/" + appid;
        } else if (TYPE.equals(V5DATA)) {
            URL = DataAcquConfig.eventServerUrl;
            if (DataAcquConfig.getInstance().environment == 0) {
                URL = "https://log5.global-sdk.example/track/test/";
                Logger.debug("当前是v5测试地址:" + URL);
            } else {
                // 测试设备
                if (isTestDevice()) {
                    URL = "https://log5.global-sdk.example/track/test/";
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + URL);
                }
            }
            URL = URL + DataAcquConfig.getInstance().appId;
        } else if (TYPE.equals(V3DATA)) {
            URL = DataAcquConfig.eventV3ServerUrl;
            if (DataAcquConfig.getInstance().environment == 0) {
                URL = "https://log3.global-sdk.example/track/test/";
                Logger.debug("当前是v3测试地址:" + URL);
            } else {
                // 测试设备
                if (isTestDevice()) {
                    URL = "https://log3.global-sdk.example/track/test/";
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + URL);
                }
            }
            URL = URL + DataAcquConfig.getInstance().appId;
        } else if (TYPE.equals(FID)) {
            URL = "https://cfg.global-sdk.example/sapi/v5/1/" + appid;
        }
        Logger.debug("http request getUrlForappid com url TYPE:" + TYPE + " URL:" + URL);
        return URL;
    }

    /**
     * 请求接口
     */
    public static String getRegUrl(final String TYPE) {
        String URL = null;
        if (TYPE.equals(REG)) {
            URL = URL_APP_GET_EGS_INLAND;
        }
        Logger.debug("http request getUrl_For url TYPE:" + TYPE + " URL:" + URL);
        return URL;
    }
    // 检测是否测试设备，并且设置测试模式和正式模式
    public static boolean isTestDevice() {

        // Both checks always run and either can mark the device: the YFDataAgent debug flag, or a
        // match of deviceId in the configured testDevices list. Each match sets environment to 0;
        // a null or empty list only logs.
        boolean isTest = false;
        // [方式1] [动态方式] 判断设备是否加入测试列表
        boolean isDebuggable = YFDataAgent.getDebugDevice();
        if (isDebuggable) {
            // 设置为测试模式 __environment = 0
            DataAcquConfig.getInstance().environment = 0;
            Logger.debug("TestDevice 设置为测试模式 __environment = 0 ；使用方法开启，注意正式包须关闭");
            isTest = true;
        }
        // [方式2] [硬编码方式] 判断设备是否加入测试列表
        List<String> testDevices = DataAcquConfig.getInstance().testDevices;
        if (testDevices != null && testDevices.size() > 0) {
            for (String testDid : testDevices) {
                // testDid is the receiver, so a null deviceId simply fails to match.
                if (testDid.equals(DataAcquConfig.getInstance().deviceId)) {
                    // 设置为测试模式 __environment = 0
                    DataAcquConfig.getInstance().environment = 0;
                    Logger.debug("TestDevice 设置为测试模式 __environment = 0 ;did方式开启 did = " + testDid);
                    isTest = true;
                }
            }
        } else {
            Logger.debug("TestDevice 当前设备列表为空");
        }
        return isTest;
    }

    /**
     * 请求并通知回调
     *
     * @param requestUrl 请求地址
     * @param headers    请求头
     * @param callback   请求回调结果
     */
    private static void requestAndNotify(final String method, final String requestUrl, final Map<String, String> headers, final String postBody, final boolean isGzip, Callback callback) {

        HttpResponse result = HttpHelper.request(method, requestUrl, headers, postBody, isGzip);

        // A request that threw never sets statusCode, so it stays 0 and goes to onFailure with
        // errorMessage set and body null.
        if (result.statusCode >= 200 && result.statusCode < 300) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(result);
        }
    }

    /**
     * 异步 POST 请求
     *
     * @param requestUrl 请求地址
     * @param headers    请求头
     * @param callback   请求回调结果
     */
    public static void postAsync(final String requestUrl, final Map<String, String> headers, final String postBody, final boolean isGzip, final Callback callback) {

        submitAsync("POST", requestUrl, headers, postBody, isGzip, callback);
    }

    /**
     * 同步请求
     *
     * @param requestUrl 请求地址
     * @param headers    请求头
     * @return 请求结果
     */
    private static HttpHelper.HttpResponse request(final String method, final String requestUrl, final Map<String, String> headers, final String postBody, final boolean isGzip) {

        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedOutputStream bufferedOut = null;
        HttpHelper.HttpResponse result = new HttpHelper.HttpResponse();

        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 30000 ms; a timeout surfaces as an exception
            // caught below.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod(method);

            if ("POST".equals(method)) {
                urlConnection.setDoOutput(true);
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // A null body sends nothing, so isGzip then has no effect.
            if (postBody != null) {
                byte[] postBodyBytes;
                if (isGzip) {
                    // With isGzip the bytes sent are the Base64 text of the compressed data, so
                    // the length is that of the encoded string, not of the raw gzip bytes.
                    postBodyBytes = HttpHelper.gzip(postBody).getBytes("UTF-8");
                } else {
                    postBodyBytes = postBody.getBytes("UTF-8");
                }
                // Declaring the exact length lets the connection stream the body with a
                // Content-Length instead of buffering it first.
                urlConnection.setFixedLengthStreamingMode(postBodyBytes.length);
                outputStream = urlConnection.getOutputStream();
                bufferedOut = new BufferedOutputStream(outputStream);
                bufferedOut.write(postBodyBytes);
                bufferedOut.flush();
            }

            int responseCode = urlConnection.getResponseCode();
            try {
                inputStream = urlConnection.getInputStream();
            } catch (FileNotFoundException ex) {
                inputStream = urlConnection.getErrorStream();
            }

            // An error status with an empty body may give no error stream: the body is then empty.
            byte[] buffer = inputStream == null ? new byte[0] : readAll(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
            // 已关闭，避免在 finally 中重复关闭
            inputStream = null;
            // The body is decoded as UTF-8 whatever charset the response declares.
            String bodyString = new String(buffer, "UTF-8");

            result.statusCode = responseCode;
            result.body = bodyString;
            return result;
        } catch (Exception e) {
            // Any exception, including a malformed URL or a timeout, becomes a result instead of
            // being thrown; statusCode stays 0 even if the response code was already read.
            result.errorMessage = e.getMessage();
            return result;
        } finally {
            closeQuietly(bufferedOut, outputStream, inputStream, urlConnection);
        }
    }

    private static void submitAsync(final String method, final String requestUrl, final Map<String, String> headers, final String postBody, final boolean isGzip, Callback callback) {
        // The callback methods therefore run on a pool thread, not on the caller's thread.
        Runnable command = () -> HttpHelper.requestAndNotify(method, requestUrl, headers, postBody, isGzip, callback);
        // The Future returned by submit is discarded, so an exception thrown by a callback is held
        // in it and not reported.
        executor.submit(command);
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        // Reads 8192-byte chunks until read returns -1 at end of stream; a stalled stream waits
        // until the read timeout.
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 请求回调接口
     */
    public interface Callback {
        /**
         * 网络请求成功回调
         */
        void onSuccess(HttpResponse responseBody);

        /**
         * 网络请求失败回调
         */
        void onFailure(HttpResponse responseBody);
    }

    /**
     * 请求结果封装
     */
    public static class HttpResponse {
        /**
         * 0 means no status code was recorded because the request threw.
         */
        public int statusCode;
        /**
         * Set only when the request threw an exception.
         */
        public String errorMessage;
        /**
         * Null when the request threw; an empty string for an empty response body.
         */
        public String body;

        public HttpResponse() {

        }
    }
}
