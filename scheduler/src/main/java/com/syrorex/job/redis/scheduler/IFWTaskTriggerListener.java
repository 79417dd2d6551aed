package com.syrorex.job.redis.scheduler;

import com.github.davidmarquis.redisscheduler.TaskTriggerListener;

import java.util.List;

/**
 * Hands a due task to the IFWJob whose task id it carries.
 */
public class IFWTaskTriggerListener implements TaskTriggerListener {

    private final List<IFWJob> ifwJobs;

    public IFWTaskTriggerListener(List<IFWJob> ifwJobs) {
        this.ifwJobs = ifwJobs;
    }

    @Override
    public void taskTriggered(String taskId) {
        ifwJobs.stream()
                .filter(ifwJob -> taskId.equals(ifwJob.getTaskId()))
                .forEach(IFWJob::handle);
    }
}
