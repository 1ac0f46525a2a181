/*
 * Applies a login or account change for one client. It clears the stored user ID and its expiry,
 * records the new login and account IDs, and stops if neither differs from the stored values. When
 * something changed, it walks a snapshot of the client's templates: it empties the remote config
 * if a login ID was stored before, cancels scheduled fetches and notifies observers. Unless a
 * template is throttled, it then builds request params from the new IDs and fetches that template
 * again.
 */
package cn.thinkingdata.remoteconfig.core;

import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.task.TaskScheduler;
import cn.thinkingdata.remoteconfig.user.LocalUserInfo;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class AccountChangeTask implements Runnable {
    public final AccountCallback holder;
    public final String newLoginId;

    public AccountChangeTask(AccountCallback holder, String newLoginId) {
        this.holder = holder;
        this.newLoginId = newLoginId;
    }

    @Override
    public final void run() {
        RemoteConfigLogger.logInfo(String.format("do change account with appId = %s , accountId = %s , distinctId = %s",
                holder.instance.configManager.appId, holder.accountId, holder.distinctId));
        //清除用户的userId(1006)和过期时间(1007)
        holder.instance.configManager.storage.save(1006, -1L);
        holder.instance.configManager.storage.save(1007, -1L);
        // This is read before the save below, so hasLoginId reflects the previous login, which
        // decides whether remote configs are wiped.
        String cacheLoginId = (String) holder.instance.configManager.storage.get(1003);
        boolean hasLoginId = !TextUtils.isEmpty(cacheLoginId);
        //存储loginId(1003)与accountId(1004)，并判断相比已有数据是否发生变化
        AppContext configManager = holder.instance.configManager;
        boolean loginIdChanged = !TextUtils.equals((String) configManager.storage.get(1003), newLoginId);
        if (loginIdChanged) {
            configManager.storage.save(1003, newLoginId);
        }
        boolean accountIdChanged = !TextUtils.equals((String) configManager.storage.get(1004), holder.accountId);
        if (accountIdChanged) {
            configManager.storage.save(1004, holder.accountId);
        }
        boolean changed = loginIdChanged || accountIdChanged;
        // clientUserId is updated even when nothing changed and the method returns early.
        configManager.clientUserId = newLoginId;
        if (!changed) {
            return;
        }
        RemoteConfigLogger.logInfo("change account success");
        HashMap<String, ConfigSession> templates;
        synchronized (holder.instance.configManager.templates) {
            // Copying under the lock lets the loop run and fetch without holding the templates
            // map.
            templates = new HashMap<>(holder.instance.configManager.templates);
        }
        //通知全部模版重新拉取数据
        for (String templateCode : templates.keySet()) {
            // The template is looked up again because getTemplate returns null while remote config
            // is stopped for the appId.
            ConfigSession template = holder.instance.configManager.getTemplate(templateCode);
            if (template == null) {
                continue;
            }
            //之前存有loginId时清除本地的远程配置
            if (hasLoginId) {
                synchronized (template.configLock) {
                    template.remoteConfig = new JSONObject();
                }
                // The persisted copy under key 1002 is reset to "{}" as well as the copy in
                // memory.
                template.spStore.save(1002, "{}");
            }
            //清除定时拉取
            TaskScheduler.getInstance().handler.removeMessages(3);
            //通知ChangeUser
            TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(holder.instance.configManager.appId, templateCode, newLoginId);
            //限频时不再重新请求
            if (template.isFetchThrottled()) {
                continue;
            }
            String accountId = holder.accountId;
            String distinctId = holder.distinctId;
            String loginId = newLoginId;
            //获取当前用户的userId
            long localUserId = -1;
            // Key 1007 holds an expiry in epoch seconds, and -1 means none. It was reset to -1 at
            // the start of run, so unless it has been saved again since, localUserId stays -1.
            long userIdExpireTime = (Long) holder.instance.configManager.storage.get(1007);
            if (userIdExpireTime != -1) {
                long currentTime = System.currentTimeMillis() / 1000;
                // Example: with expiry 1000, a current time of 999 keeps the stored ID, while 1001
                // clears both keys.
                if (currentTime <= userIdExpireTime) {
                    localUserId = (Long) holder.instance.configManager.storage.get(1006);
                } else {
                    holder.instance.configManager.storage.save(1006, -1L);
                    holder.instance.configManager.storage.save(1007, -1L);
                    RemoteConfigLogger.logInfo("local userId has expired and has been cleared");
                }
            }
            LocalUserInfo userInfo = new LocalUserInfo(accountId, distinctId, loginId, localUserId);
            JSONObject params = RemoteConfigUtils.buildRequestParams
                    (holder.instance.context, holder.instance.configManager.appId, holder.instance.configManager.getTemplate(templateCode), userInfo);
            holder.instance.fetchConfig(templateCode, 1, params, true);
        }
    }

}
