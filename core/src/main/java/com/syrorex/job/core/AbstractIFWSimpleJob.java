/*
 * Bridges two schedulers to one job body: SchedulerX calls process with a JobContext, XXL-JOB
 * calls execute with a single string, and both forward to the six-argument execute that subclasses
 * supply. Each entry point turns a normal return into success. A BizException becomes a failure
 * carrying its message, logged at warn level, and any other exception becomes a failure logged at
 * error level.
 */
package com.syrorex.job.core;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.syrorex.common.exception.BizException;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIFWSimpleJob extends IJobHandler implements JobProcessor, IFWSimpleJob {

    private static final Logger log = LoggerFactory.getLogger(AbstractIFWSimpleJob.class);

    @Override
    public void preProcess(JobContext jobContext) throws Exception {

    }

    @Override
    public ProcessResult postProcess(JobContext jobContext) {
        return null;
    }

    @Override
    public void kill(JobContext jobContext) {
    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        ProcessResult processResult = null;
        try {
            log.info("执行定时调度任务JOB名[{}]任务名[{}]", context.getJobName(), context.getTaskName());
            // Task and sharding ids are turned into strings by concatenation, so a task id of 42
            // arrives as "42"; the shard total is always passed as -1.
            this.execute(context.getJobName(),
                    context.getTaskId() + "",
                    context.getJobParameters(),
                    context.getShardingId() + "",
                    context.getShardingParameter(),
                    -1);
            log.info("执行定时调度任务JOB名[{}]任务名[{}]成功", context.getJobName(), context.getTaskName());
            processResult = new ProcessResult(true);
            processResult.setResult("执行定时调度任务JOB名" + context.getJobName() + "任务名" + context.getTaskName() + "成功");
        } catch (BizException bizException) {
            log.warn("执行定时调度任务JOB名[{}]任务名[{}]异常,异常原因:{}",context.getJobName(),context.getTaskName(), bizException.getMessage());
            processResult = new ProcessResult(false);
            processResult.setResult(bizException.getMessage());
        } catch (Exception e) {
            processResult = new ProcessResult(false);
            log.error("执行定时调度任务JOB异常", e);
            // Only a fixed text is returned here, while the exception itself goes to the log.
            processResult.setResult("异常报错");
        }
        return processResult;
    }

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        ReturnT<String> processResult = null;
        try {
            log.info("执行定时调度任务参数[{}]", param);
            // XXL-JOB supplies only its parameter string, so every other argument is null and the
            // shard total is -1.
            this.execute(null, null, param, null, null, -1);
            log.info("执行定时调度任务任务参数[{}]成功", param);
            processResult = ReturnT.SUCCESS;
        } catch (BizException bizException) {
            log.warn("执行定时调度任务参数[{}]异常,异常原因:{}",param, bizException.getMessage());
            processResult = new ReturnT(ReturnT.FAIL_CODE, bizException.getMessage());
        } catch (Exception e) {
            // Unlike process, the failure carries the raw exception message.
            processResult = new ReturnT(ReturnT.FAIL_CODE, e.getMessage());
            log.error("执行定时调度任务JOB异常", e);
        }
        return processResult;
    }
}
