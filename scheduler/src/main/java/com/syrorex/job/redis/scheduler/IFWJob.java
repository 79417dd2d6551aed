/*
 * Defines a job as a string task id plus a handle() action that takes no arguments and returns
 * nothing.
 */
package com.syrorex.job.redis.scheduler;

public interface IFWJob {
    String getTaskId();

    void handle();
}
