/*
 * Sample job that prints the six arguments the base class hands it, and fails as a business error
 * when the job parameters are null or empty.
 */
package com.syrorex.example;

import com.syrorex.common.exception.BizException;
import com.syrorex.job.core.AbstractIFWSimpleJob;

/**
 * A user job: prints what it is given and refuses empty job parameters.
 */
public class PrintArgumentsJob extends AbstractIFWSimpleJob {

    @Override
    public void execute(String jobName, String taskId, String jobParams, String shardingId, String shardingParams, int totalShardNumber) {
        System.out.println("jobName=" + jobName + ", taskId=" + taskId + ", jobParams=" + jobParams
                + ", shardingId=" + shardingId + ", shardingParams=" + shardingParams + ", totalShardNumber=" + totalShardNumber);
        // A BizException lets the SchedulerX path report this message as the result, where other
        // exceptions get a fixed text.
        if (jobParams == null || jobParams.isEmpty()) {
            throw new BizException("job parameters are empty");
        }
    }
}
