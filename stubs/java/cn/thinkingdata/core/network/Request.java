/** Stand-in for the analytics core library: an HTTP request (URL, headers, optional POST body). */
package cn.thinkingdata.core.network;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    final String url;
    final Map<String, String> headers;
    final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public static final class Builder {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder post(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
