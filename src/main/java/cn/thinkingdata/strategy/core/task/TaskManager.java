/*
 * Keeps, per app id, the strategy tasks built from the remote config template and matches incoming
 * events against them. Tasks are rebuilt from scratch on start, on a new config for the template,
 * and on an account switch. enqueue walks each task's triggers; the first trigger that lists the
 * event name and whose rules hold goes to check. check gates on period, audience, frequency limit,
 * channel touch limit and experiment group, then records the trigger and dispatches a
 * TDStrategyResult. taskList is a plain ArrayList that only the single TaskExecutor thread
 * touches, so a rebuild and an event check never interleave.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.task.TaskDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TriggerResultDispatcher;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个 appId 的策略任务：由模板 td_strategy 的配置构建，并用每个入队事件检查各任务。
 * 除 getInstance/getTask 外，所有方法都在 TaskExecutor 线程上调用。
 */
public final class TaskManager {

    private static final String TEMPLATE_CODE = "td_strategy";

    /**
     * Returns the same manager for the same appId for the life of the process; getTask reads it
     * without creating, so it gives null before getInstance was called.
     */
    public static final Map<String, TaskManager> instances = new ConcurrentHashMap<>();

    public final String id;
    public final ArrayList<Task> taskList = new ArrayList<>();

    private TaskManager(String appId) {
        this.id = appId;
    }

    /**
     * Synchronized so two threads asking for a new appId at once cannot each create and store a
     * manager.
     */
    public static synchronized TaskManager getInstance(String appId) {
        TaskManager manager = instances.get(appId);
        if (manager == null) {
            manager = new TaskManager(appId);
            instances.put(appId, manager);
        }
        return manager;
    }

    public static TaskManager getTask(String appId) {
        return instances.get(appId);
    }

    /**
     * 用已缓存的配置和当前客户端用户构建任务：排在远程配置的 InitTask（它确定客户端用户）之后，再回到策略线程构建
     */
    public void start() {
        TaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The second hop puts buildTasks back on the strategy thread, so it cannot run
                // while enqueue is walking taskList.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // clientUserId is read when this runs, after the remote config work queued
                        // before it, not when start is called.
                        buildTasks(RemoteConfigClient.getInstance(id).configManager.clientUserId);
                    }
                });
            }
        });
    }

    /**
     * 远程配置应用成功：模板 td_strategy 的新配置生效
     */
    public void applyConfig(String templateCode, String clientUserId) {
        if (TEMPLATE_CODE.equals(templateCode)) {
            buildTasks(clientUserId);
        }
    }

    /**
     * 账号切换：任务改为新的客户端用户
     */
    public void changeStatus(String templateCode, String value) {
        if (TEMPLATE_CODE.equals(templateCode)) {
            buildTasks(value);
        }
    }

    private void buildTasks(String clientUserId) {
        // Cleared first so a rebuild replaces the list; a task dropped from the config disappears
        // instead of lingering.
        taskList.clear();
        // Each top-level key of the template's config is taken as a task id.
        JSONObject config = TDRemoteConfig.getAll(id, TEMPLATE_CODE);
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String taskId = keys.next();
            JSONObject taskJson = config.optJSONObject(taskId);
            // Non-object values are skipped: for a config {"a":{...},"b":5} only task "a" is
            // built.
            if (taskJson == null) {
                continue;
            }
            try {
                taskList.add(new Task(id, taskId, clientUserId, taskJson));
            } catch (Exception e) {
                Logger.info("Task " + taskId + " skipped, bad config: " + e);
            }
        }
        Logger.info("Strategy tasks built for appId = " + id + ": " + taskList.size());
    }

    /**
     * 用事件检查每个任务，delay 毫秒后执行
     */
    public void enqueue(final JSONObject event, long delay) {
        // A positive delay re-submits this call with delay 0, so the check runs later on the
        // strategy thread against the task list current at that moment. Zero or negative runs at
        // once on the calling thread.
        if (delay > 0) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    enqueue(event, 0L);
                }
            }, delay);
            return;
        }
        // An event without "#event_name" gives "", matched like any other name.
        String eventName = event.optString("#event_name");
        for (Task task : taskList) {
            for (BaseTrigger trigger : task.triggers) {
                if (trigger.containsEvent(eventName)) {
                    // A fresh context per matching trigger, so values one trigger's rules set
                    // cannot leak into another's evaluation.
                    RuleContext ctx = new RuleContext(event);
                    if (trigger.evaluate(ctx)) {
                        check(task, trigger, ctx);
                        // At most one check per task per event; a trigger whose rules fail lets
                        // the next trigger of the same task be tried.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 触发后依次检查任务周期、目标受众、任务频控、渠道触达频控与实验分组，全部通过则记录并分发结果
     */
    private void check(Task task, BaseTrigger trigger, RuleContext ctx) {
        // triggerEntity is reused across checks, so its code is reset before this pass reaches
        // reportResult.
        task.triggerEntity.errorCode = 0;
        if (!task.taskPeriod.isActive()) {
            Logger.info("Task " + task.taskId + " is not active");
            return;
        }
        if (!task.audience.trigger(ctx)) {
            return;
        }
        // Limits are only read here; a rejected event consumes no quota.
        if (task.frequencyLimit.isLimitReached()) {
            Logger.info("Task " + task.taskId + " reached its frequency limit");
            return;
        }
        if (task.channelTouchLimit.isLimitReached()) {
            Logger.info("Task " + task.taskId + " reached its channel touch limit");
            return;
        }
        // The group is checked only when the experiment is enabled.
        if (task.expConfig.enabled && !task.expConfig.checkGroup(task.triggerEntity)) {
            return;
        }
        // Both limits are recorded only after every gate passed, right before the result is
        // reported.
        task.frequencyLimit.recordTrigger();
        task.channelTouchLimit.recordTrigger();
        TimeUtils.reportResult(task.triggerEntity);

        TDStrategyResult result = new TDStrategyResult();
        result.appId = task.appId;
        result.taskId = task.taskId;
        result.channelMsgType = task.channelMsgType;
        // The push id is fetched once and reused in opsProperties.
        result.pushId = task.getPushId();
        result.content = task.content;
        result.userParams = new JSONObject();
        result.opsProperties = new JSONObject();
        try {
            for (RelationProp prop : trigger.relationProps) {
                String name = prop.name;
                // putOpt leaves out a column whose value is missing from the context.
                result.userParams.putOpt(name, ctx.getValue(name));
            }
            result.opsProperties.put("#ops_task_id", task.taskId);
            result.opsProperties.put("#ops_channel_id", task.channelId);
            result.opsProperties.put("#ops_push_id", result.pushId);
            // putOpt leaves the group id out when it is null.
            result.opsProperties.putOpt("#ops_exp_group_id", task.expConfig.groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TriggerResultDispatcher.dispatch(result);
    }
}
