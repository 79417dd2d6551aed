/*
 * Checks how AbstractIFWSimpleJob maps a SchedulerX run and an XXL-JOB run onto its one
 * six-argument execute method, and how each adapter turns success, a BizException or any other
 * runtime exception into that platform's result. RecordingJob keeps the arguments it was handed
 * and then throws the failure it was built with, if any.
 */
package com.syrorex.job.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.syrorex.common.exception.BizException;
import com.xxl.job.core.biz.model.ReturnT;

import org.junit.jupiter.api.Test;

class AbstractIFWSimpleJobTest {

    /**
     * Test double: execute records its six arguments, then throws the given failure, or returns
     * normally when that failure is null.
     */
    private static class RecordingJob extends AbstractIFWSimpleJob {
        private final RuntimeException failure;
        private Object[] arguments;

        RecordingJob(RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public void execute(String jobName, String taskId, String jobParams, String shardingId, String shardingParams, int totalShardNumber) {
            arguments = new Object[] {jobName, taskId, jobParams, shardingId, shardingParams, totalShardNumber};
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Task id 7 and sharding id 3 are longs here, so the assertions can show that the adapter
     * hands them on as the strings "7" and "3".
     */
    private static JobContext context() {
        return JobContext.newBuilder().setJobName("job").setTaskName("task").setTaskId(7L)
                .setJobParameters("p=1").setShardingId(3L).setShardingParameter("shard").build();
    }

    @Test
    void schedulerXRunHandsOnTheContextAndAnswersByOutcome() throws Exception {
        RecordingJob job = new RecordingJob(null);
        ProcessResult success = job.process(context());
        // The SchedulerX adapter passes name, stringified ids, both parameter strings and -1 as
        // the total shard number; the task name appears only in the success text.
        assertArrayEquals(new Object[] {"job", "7", "p=1", "3", "shard", -1}, job.arguments);
        assertEquals(InstanceStatus.SUCCESS, success.getStatus());
        assertEquals("执行定时调度任务JOB名job任务名task成功", success.getResult());

        ProcessResult business = new RecordingJob(new BizException("no stock")).process(context());
        assertEquals(InstanceStatus.FAILED, business.getStatus());
        assertEquals("no stock", business.getResult());

        // For a non-business exception the message "boom" is not shown; the result is a fixed text
        // instead.
        ProcessResult other = new RecordingJob(new IllegalStateException("boom")).process(context());
        assertEquals(InstanceStatus.FAILED, other.getStatus());
        assertEquals("异常报错", other.getResult());
    }

    @Test
    void xxlJobRunHandsOnTheParameterAndAnswersByOutcome() throws Exception {
        RecordingJob job = new RecordingJob(null);
        assertSame(ReturnT.SUCCESS, job.execute("p=1"));
        // XXL-JOB hands over only the parameter string: name, ids and sharding parameter arrive as
        // null, and the shard count is again -1.
        assertArrayEquals(new Object[] {null, null, "p=1", null, null, -1}, job.arguments);

        ReturnT<String> business = new RecordingJob(new BizException("no stock")).execute("p=1");
        assertEquals(ReturnT.FAIL_CODE, business.getCode());
        assertEquals("no stock", business.getMsg());

        ReturnT<String> other = new RecordingJob(new IllegalStateException("boom")).execute("p=1");
        assertEquals(ReturnT.FAIL_CODE, other.getCode());
        // Unlike the SchedulerX path, the XXL-JOB path reports the raw message of any exception,
        // not just of a BizException.
        assertEquals("boom", other.getMsg());
    }
}
