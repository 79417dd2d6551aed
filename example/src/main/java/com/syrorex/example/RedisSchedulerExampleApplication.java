/*
 * Spring Boot sample with a single IFWJob bean, which logs its task id when the Redis scheduler's
 * trigger listener dispatches a due task with that id.
 */
package com.syrorex.example;

import com.syrorex.job.redis.scheduler.IFWJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts one IFWJob; the Redis scheduler auto-configuration runs it when its task id falls due.
 */
@SpringBootApplication
public class RedisSchedulerExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(RedisSchedulerExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(RedisSchedulerExampleApplication.class, args);
    }

    @Bean
    public IFWJob exampleJob(@Value("${example.job.task-id}") String taskId) {
        return new IFWJob() {
            @Override
            public String getTaskId() {
                return taskId;
            }

            @Override
            public void handle() {
                log.info("Example job ran for task id [{}]", taskId);
            }
        };
    }
}
