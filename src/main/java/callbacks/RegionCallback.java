package callbacks;

/**
 * Result of a region request: the region, or the error message.
 */
public interface RegionCallback {
    void onSuccess(String region);

    void onFailure(String errMsg);
}
