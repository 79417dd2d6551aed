/*
 * Declares the single job body that both scheduler entry points forward to.
 */
package com.syrorex.job.core;

public interface IFWSimpleJob {

    void execute(String jobName, String taskId, String jobParams, String shardingId, String shardingParams, int totalShardNumber);

}
