/** Stand-in for the analytics core library: tells observers when the network is connected again. */
package cn.thinkingdata.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import cn.thinkingdata.core.utils.NetWorkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TDNetWorkObservable extends BroadcastReceiver {
    public interface NetWorkObserver {
        void onNetworkAvailable();
    }

    private static volatile TDNetWorkObservable instance;
    private final List<NetWorkObserver> observers = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    private TDNetWorkObservable(Context context) {
        connected = NetWorkUtils.isNetWorkAvailable(context);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public static TDNetWorkObservable getInstance(Context context) {
        if (instance == null) {
            synchronized (TDNetWorkObservable.class) {
                if (instance == null) {
                    instance = new TDNetWorkObservable(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void addNetWorkObserver(NetWorkObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean wasConnected = connected;
        connected = NetWorkUtils.isNetWorkAvailable(context);
        if (connected && !wasConnected) {
            for (NetWorkObserver observer : observers) {
                observer.onNetworkAvailable();
            }
        }
    }
}
