/*
 * Integration test that starts a real, password-protected redis-server on a free local port and
 * boots the scheduler auto-configuration through Spring Boot's auto-configuration. It checks
 * dispatch of a due task, shutdown of polling, rejection of empty settings, conditional startup,
 * and the jobRedisTemplate's serializer, SSL and timeout handling. Each case uses a distinct
 * application name, because polling threads are found by the name "<name>-polling". One server is
 * shared by all cases and is stopped after them.
 */
package com.syrorex.job.redis.scheduler.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorex.job.redis.scheduler.IFWJob;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;
import redis.clients.jedis.Jedis;

/**
 * Boots the auto-configuration through spring.factories against a redis-server that the test starts.
 */
class IFWRedisSchedulerAutoConfigurationTest {

    /**
     * The same password goes to redis-server's --requirepass, to the Jedis helper and to the
     * scheduler properties.
     */
    private static final String PASSWORD = "ifw-test";

    private static Process redis;

    private static int port;

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * The latch starts at one and handle counts it down, so a test can wait for dispatch or see
     * that a job was never run.
     */
    static class RecordingJob implements IFWJob {
        private final String taskId;
        private final CountDownLatch handled = new CountDownLatch(1);

        RecordingJob(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public String getTaskId() {
            return taskId;
        }

        @Override
        public void handle() {
            handled.countDown();
        }
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class);

    @BeforeAll
    static void startRedis() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket is closed right away so
        // that redis-server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty --save and --appendonly no keep the throwaway server from writing data to disk.
        redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--requirepass", PASSWORD, "--save", "", "--appendonly", "no").inheritIO().start();
        // Pings until the server answers: attempts 0 through 50 make 51 tries, 100 ms apart (about
        // 5 s), and the last failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (Jedis jedis = jedis()) {
                jedis.ping();
                return;
            } catch (RuntimeException notYetUp) {
                if (attempt == 50) {
                    throw notYetUp;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopRedis() throws Exception {
        redis.destroy();
        redis.waitFor(10, TimeUnit.SECONDS);
    }

    private static Jedis jedis() {
        Jedis jedis = new Jedis("127.0.0.1", port);
        jedis.auth(PASSWORD);
        return jedis;
    }

    /**
     * The 100 ms polling delay keeps the waits in these tests short.
     */
    private static String[] settings(String host, String applicationName) {
        return new String[] {"ifw.job.config.redis.lettuce.host=" + host,
                "ifw.job.config.redis.lettuce.port=" + port,
                "ifw.job.config.redis.lettuce.password=" + PASSWORD,
                "ifw.job.config.redis.lettuce.application-name=" + applicationName,
                "ifw.job.config.redis.lettuce.polling-delay-millis=100"};
    }

    private static boolean pollingThreadAlive(String applicationName) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.isAlive() && thread.getName().equals(applicationName + "-polling"));
    }

    @Test
    void dueTaskRunsTheJobWithThatIdAndClosingStopsTheScheduler() throws Exception {
        RecordingJob first = new RecordingJob("first");
        RecordingJob second = new RecordingJob("second");
        runner.withPropertyValues(settings("127.0.0.1", "dispatch"))
                .withBean("firstJob", IFWJob.class, () -> first)
                .withBean("secondJob", IFWJob.class, () -> second)
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    try (Jedis jedis = jedis()) {
                        // Scored with the current time, so the member is due at once; the id is
                        // written as a JSON string, in quotes, under the key "redis-scheduler."
                        // plus the application name.
                        jedis.zadd("redis-scheduler.dispatch", System.currentTimeMillis(), "\"first\"");
                    }
                    assertTrue(first.handled.await(10, TimeUnit.SECONDS));
                    // The second job's latch is still one, so only the job whose id matched was
                    // run.
                    assertEquals(1, second.handled.getCount());
                });
        // run closes the context when the lambda ends; this waits up to about 5 s for the polling
        // thread to stop.
        for (int attempt = 0; attempt < 50 && pollingThreadAlive("dispatch"); attempt++) {
            Thread.sleep(100);
        }
        assertFalse(pollingThreadAlive("dispatch"));
    }

    @Test
    void emptySettingsFailStartUp() {
        // getMostSpecificCause unwraps the bean-creation wrappers, so the check reaches the
        // validation message that names the empty property.
        runner.withPropertyValues(settings("127.0.0.1", "")).run(context -> assertEquals(
                "ifw.job.config.redis.lettuce.applicationName不能为空",
                NestedExceptionUtils.getMostSpecificCause(context.getStartupFailure()).getMessage()));
        runner.withPropertyValues(settings("", "emptyHost")).run(context -> assertEquals(
                "ifw.job.config.redis.lettuce.host不能为空",
                NestedExceptionUtils.getMostSpecificCause(context.getStartupFailure()).getMessage()));
    }

    @Test
    void noJobOrDisabledStartsNoScheduler() {
        // With no IFWJob bean, the configuration still loads but no polling thread is started.
        runner.withPropertyValues(settings("127.0.0.1", "noJob")).run(context -> {
            assertThat(context).hasNotFailed().hasSingleBean(IFWRedisSchedulerAutoConfiguration.class);
            assertFalse(pollingThreadAlive("noJob"));
        });
        // With enable=false the whole configuration is left out, even though a job bean exists.
        runner.withPropertyValues(settings("127.0.0.1", "disabled"))
                .withPropertyValues("ifw.job.config.enable=false")
                .withBean(IFWJob.class, () -> new RecordingJob("disabled"))
                .run(context -> {
                    assertThat(context).hasNotFailed().doesNotHaveBean(IFWRedisSchedulerAutoConfiguration.class);
                    assertFalse(pollingThreadAlive("disabled"));
                });
    }

    @Test
    void jobRedisTemplateTakesSslAndTimeoutAndReadsNoTypeIdOutsideTheProject() throws Exception {
        runner.withPropertyValues(settings("127.0.0.1", "template")).run(context -> {
            RedisTemplate template = context.getBean("jobRedisTemplate", RedisTemplate.class);
            // A false answer for an absent key shows that the template reached the server with the
            // password.
            assertFalse(template.hasKey("any"));
            // A type id naming a class outside the project, here java.util.Date, is refused with a
            // SerializationException.
            assertThrows(SerializationException.class, () -> template.getValueSerializer()
                    .deserialize("[\"java.util.Date\",0]".getBytes(StandardCharsets.UTF_8)));
        });
        // With ssl=true against this plain-text server, the first call fails to connect within the
        // 1 s timeout.
        runner.withPropertyValues(settings("127.0.0.1", "ssl"))
                .withPropertyValues("ifw.job.config.redis.lettuce.ssl=true", "ifw.job.config.redis.lettuce.timeout=1s")
                .run(context -> assertThrows(RedisConnectionFailureException.class,
                        () -> context.getBean("jobRedisTemplate", RedisTemplate.class).hasKey("any")));
        // This socket accepts connections but never replies, so with a 300 ms timeout the call
        // must fail well inside 1.5 s.
        try (ServerSocket silent = new ServerSocket(0)) {
            runner.withPropertyValues(settings("127.0.0.1", "timeout"))
                    .withPropertyValues("ifw.job.config.redis.lettuce.port=" + silent.getLocalPort(),
                            "ifw.job.config.redis.lettuce.timeout=300ms")
                    .run(context -> assertTimeoutPreemptively(Duration.ofMillis(1500), () -> assertThrows(
                            RedisConnectionFailureException.class,
                            () -> context.getBean("jobRedisTemplate", RedisTemplate.class).hasKey("any"))));
        }
    }
}
