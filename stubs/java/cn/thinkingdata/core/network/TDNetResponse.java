/** Stand-in for the analytics core library: the result of one HTTP call. */
package cn.thinkingdata.core.network;

import java.util.List;
import java.util.Map;

public final class TDNetResponse {
    public int statusCode;
    /** HTTP response message. */
    public String msg;
    public String responseData;
    /** Header name (case-insensitive) to its values. */
    public Map<String, List<String>> responseHeaders;
}
