/** Stand-in for the analytics core library: a small HTTP client over HttpURLConnection. */
package cn.thinkingdata.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TEHttpClient {
    private final int readTimeout;
    private final int connectTimeout;

    private TEHttpClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public final class Call {
        private final Request request;

        private Call(Request request) {
            this.request = request;
        }

        /** Sends the request (POST when it has a body, else GET); throws IOException when the connection fails. */
        public TDNetResponse execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                } else {
                    connection.setRequestMethod("GET");
                }
                TDNetResponse response = new TDNetResponse();
                response.statusCode = connection.getResponseCode();
                response.msg = connection.getResponseMessage();
                response.responseData = read(response.statusCode < 400
                        ? connection.getInputStream() : connection.getErrorStream());
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                response.responseHeaders = headers;
                return response;
            } finally {
                connection.disconnect();
            }
        }

        private String read(InputStream in) throws IOException {
            if (in == null) {
                return null;
            }
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
    }

    public static final class Builder {
        private int readTimeout;
        private int connectTimeout;

        public Builder readTimeout(int ms) {
            this.readTimeout = ms;
            return this;
        }

        public Builder connectTimeout(int ms) {
            this.connectTimeout = ms;
            return this;
        }

        public TEHttpClient build() {
            return new TEHttpClient(this);
        }
    }
}
