/*
 * Runs periodic config fetches on one HandlerThread, so each fetch it starts runs there in turn.
 * init must run before scheduleRetry, because scheduleRetry posts to handler. Each fetch calls
 * requestConfig on the app's RemoteConfigClient with 1 and true, and apps with no client are
 * skipped.
 */
package cn.thinkingdata.remoteconfig.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.ArrayList;

/**
 * 定时拉取：消息 1 每 30 秒拉取普通任务，消息 2 每 5 秒拉取调试任务，消息 3 拉取 obj 中的一个任务
 */
public final class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();
    /**
     * Both lists are walked on the scheduler thread through copies made by
     * RemoteConfigUtils.copyTasks.
     */
    public final ArrayList<FetchTask> debugTasks = new ArrayList<>();
    public final ArrayList<FetchTask> normalTasks = new ArrayList<>();
    public Handler handler;

    public static TaskScheduler getInstance() {
        return instance;
    }

    /**
     * 首次调用时启动调度线程
     */
    public synchronized void init(Context context) {
        // Later calls return here, so only one scheduler thread is ever started.
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("TDRemoteConfigScheduler");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    fetchAll(normalTasks);
                    // Rescheduling only while tasks remain ends the loop once the list empties;
                    // sending message 1 again restarts it.
                    if (!normalTasks.isEmpty()) {
                        sendEmptyMessageDelayed(1, 30000L);
                    }
                } else if (msg.what == 2) {
                    fetchAll(debugTasks);
                    if (!debugTasks.isEmpty()) {
                        sendEmptyMessageDelayed(2, 5000L);
                    }
                } else if (msg.what == 3) {
                    fetch((FetchTask) msg.obj);
                }
            }
        };
    }

    /**
     * 60 秒后重新拉取指定模版
     */
    public void scheduleRetry(String appId, String templateCode) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = new FetchTask(appId, templateCode);
        // Each retry is a separate message, so two calls for the same template give two fetches,
        // each 60 seconds after its own call.
        handler.sendMessageDelayed(message, 60000L);
    }

    private static void fetchAll(ArrayList<FetchTask> tasks) {
        // A copy is walked, since a fetch may move its task to another list.
        for (FetchTask task : RemoteConfigUtils.copyTasks(tasks)) {
            fetch(task);
        }
    }

    private static void fetch(FetchTask task) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(task.appId);
        if (client != null) {
            client.requestConfig(task.templateCode, 1, true);
        }
    }
}
