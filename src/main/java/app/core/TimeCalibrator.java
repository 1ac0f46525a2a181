package app.core;

import com.zenratra.sdk.dataacqu.DataAcquConfig;

import app.log.Logger;

/**
 * The SDK's clock: the device clock plus the offset NtpClient measured against DataAcquConfig.ntpHost.
 */
public class TimeCalibrator {
    private static final TimeCalibrator instance = new TimeCalibrator();
    public volatile boolean calibrated;
    private volatile long offset;
    private Thread thread;

    public static TimeCalibrator getInstance() {
        return instance;
    }

    /**
     * Asks the NTP host on a background thread, again every 5 s until it answers.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NtpClient client = new NtpClient();
                while (!client.syncWithServer(DataAcquConfig.ntpHost, 3000)) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                offset = client.getOffset();
                calibrated = true;
                Logger.info("time calibrated, offset ms: " + offset);
            }
        }, "TimeCalibrator");
        thread.setDaemon(true);
        thread.start();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * True once the clock is calibrated: data is sent only then.
     */
    public boolean isCalibrated() {
        return calibrated;
    }
}
