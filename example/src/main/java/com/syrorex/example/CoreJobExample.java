package com.syrorex.example;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.xxl.job.core.biz.model.ReturnT;

/**
 * Runs PrintArgumentsJob once as the SchedulerX server would and once as the XXL-JOB admin would;
 * neither of those services runs here, so this class plays their part.
 */
public class CoreJobExample {

    public static void main(String[] args) throws Exception {
        String param = args.length > 0 ? args[0] : "";
        PrintArgumentsJob job = new PrintArgumentsJob();

        JobContext context = JobContext.newBuilder()
                .setJobName("exampleJob")
                .setTaskName("exampleTask")
                .setTaskId(1L)
                .setJobParameters(param)
                .setShardingId(0L)
                .setShardingParameter("shard-0")
                .build();
        ProcessResult processResult = job.process(context);
        System.out.println("SchedulerX: status=" + processResult.getStatus() + ", result=" + processResult.getResult());

        ReturnT<String> returnT = job.execute(param);
        System.out.println("XXL-JOB: code=" + returnT.getCode() + ", msg=" + returnT.getMsg());
    }
}
