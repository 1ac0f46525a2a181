package callbacks;

/**
 * Called once the SDK has handled an exit request.
 */
public interface ExitCallback {
    void onExit();
}
