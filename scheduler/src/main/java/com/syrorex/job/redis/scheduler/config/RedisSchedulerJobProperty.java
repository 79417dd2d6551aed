/*
 * Binds the ifw.job.config.redis.lettuce properties that configure the scheduler's Redis
 * connection and polling. Once binding completes, afterPropertiesSet rejects an empty host,
 * password or applicationName with an IllegalArgumentException, so a bean that is handed out
 * always has all three. The auto-configuration reads host, port, database, password, ssl and
 * timeout for the connection factory, and applicationName, pollingDelayMillis and
 * maxRetriesOnConnectionFailure for the scheduler. equals, hashCode and toString each cover all
 * fifteen fields.
 */
package com.syrorex.job.redis.scheduler.config;

import io.lettuce.core.internal.HostAndPort;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("ifw.job.config.redis.lettuce")
public class RedisSchedulerJobProperty implements InitializingBean {

    /**
     * Counted in seconds; DEFAULT_TIMEOUT_DURATION is always built with Duration.ofSeconds, so
     * changing DEFAULT_TIMEOUT_UNIT alone does not change the default duration.
     */
    public static final long DEFAULT_TIMEOUT = 60;

    public static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS;

    public static final Duration DEFAULT_TIMEOUT_DURATION = Duration.ofSeconds(DEFAULT_TIMEOUT);

    /**
     * Default copied into maxRetriesOnConnectionFailure and passed to the scheduler unless the
     * property overrides it.
     */
    public static final int MAX_RETRIES_ON_CONNECTION_FAILURE = 3;

    /**
     * Used as the scheduler name; required by afterPropertiesSet.
     */
    private String applicationName;

    /**
     * Required; passed to the Jedis factory as the host name.
     */
    private String host;

    private String socket;

    private String sentinelMasterId;

    /**
     * Not validated; it stays 0 unless the property is set, and 0 is handed to the connection
     * factory as is.
     */
    private int port;

    /**
     * Redis database index; 0 when unset.
     */
    private int database;

    private String clientName;

    /**
     * Required by afterPropertiesSet, so a Redis server reached without a password cannot be
     * configured through this class.
     */
    private String password;

    /**
     * Passed to the connection factory's setUseSsl; off by default.
     */
    private boolean ssl = false;

    private boolean verifyPeer = true;

    private boolean startTls = false;

    /**
     * Defaults to 60 seconds; the auto-configuration narrows it to int milliseconds, giving 60000.
     */
    private Duration timeout = DEFAULT_TIMEOUT_DURATION;

    //毫秒
    private int pollingDelayMillis = 10000;

    /**
     * Final, created empty and given no setter, so it is never null and the null branches for it
     * in equals and hashCode are never taken.
     */
    private final List<HostAndPort> sentinels = new ArrayList<>();

    private int maxRetriesOnConnectionFailure = MAX_RETRIES_ON_CONNECTION_FAILURE;

    /**
     * Checks run in the order host, password, applicationName, and the first failure stops the
     * rest. A missing host, for example, gives the message "ifw.job.config.redis.lettuce.host不能为空"
     * ("must not be empty"). StringUtils.isEmpty is true only for null or "", so a value of spaces
     * passes.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        throwException(StringUtils.isEmpty(host), acquireAllName("host") + "不能为空");
        throwException(StringUtils.isEmpty(password), acquireAllName("password") + "不能为空");
        throwException(StringUtils.isEmpty(applicationName), acquireAllName("applicationName") + "不能为空");
    }

    private String acquireAllName(String propertyName){
        // joinWith puts "." between the two parts: "ifw.job.config.redis.lettuce" and "host"
        // become "ifw.job.config.redis.lettuce.host". The prefix repeats the one in
        // @ConfigurationProperties, so both must change together.
        return StringUtils.joinWith(".", "ifw.job.config.redis.lettuce" ,propertyName);
    }

    private void throwException(boolean isThrown, String message){
        // Throwing aborts creation of this bean, and with it any bean that depends on it.
        if(isThrown){
            throw new IllegalArgumentException(message);
        }
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getHost() {
        return host;
    }

    public String getSocket() {
        return socket;
    }

    public String getSentinelMasterId() {
        return sentinelMasterId;
    }

    public int getPort() {
        return port;
    }

    public int getDatabase() {
        return database;
    }

    public String getClientName() {
        return clientName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isVerifyPeer() {
        return verifyPeer;
    }

    public boolean isStartTls() {
        return startTls;
    }

    public Duration getTimeout() {
        return timeout;
    }

    /**
     * Read by the auto-configuration as the scheduler's polling delay in milliseconds; the field
     * default is 10000, that is 10 s.
     */
    public int getPollingDelayMillis() {
        return pollingDelayMillis;
    }

    public List<HostAndPort> getSentinels() {
        return sentinels;
    }

    public int getMaxRetriesOnConnectionFailure() {
        return maxRetriesOnConnectionFailure;
    }

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setSocket(final String socket) {
        this.socket = socket;
    }

    public void setSentinelMasterId(final String sentinelMasterId) {
        this.sentinelMasterId = sentinelMasterId;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setDatabase(final int database) {
        this.database = database;
    }

    public void setClientName(final String clientName) {
        this.clientName = clientName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setSsl(final boolean ssl) {
        this.ssl = ssl;
    }

    public void setVerifyPeer(final boolean verifyPeer) {
        this.verifyPeer = verifyPeer;
    }

    public void setStartTls(final boolean startTls) {
        this.startTls = startTls;
    }

    public void setTimeout(final Duration timeout) {
        this.timeout = timeout;
    }

    public void setPollingDelayMillis(final int pollingDelayMillis) {
        this.pollingDelayMillis = pollingDelayMillis;
    }

    public void setMaxRetriesOnConnectionFailure(final int maxRetriesOnConnectionFailure) {
        this.maxRetriesOnConnectionFailure = maxRetriesOnConnectionFailure;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RedisSchedulerJobProperty)) return false;
        final RedisSchedulerJobProperty other = (RedisSchedulerJobProperty) o;
        if (!other.canEqual(this)) return false;
        final Object this$applicationName = this.getApplicationName();
        final Object other$applicationName = other.getApplicationName();
        if (this$applicationName == null ? other$applicationName != null : !this$applicationName.equals(other$applicationName))
            return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$socket = this.getSocket();
        final Object other$socket = other.getSocket();
        if (this$socket == null ? other$socket != null : !this$socket.equals(other$socket)) return false;
        final Object this$sentinelMasterId = this.getSentinelMasterId();
        final Object other$sentinelMasterId = other.getSentinelMasterId();
        if (this$sentinelMasterId == null ? other$sentinelMasterId != null : !this$sentinelMasterId.equals(other$sentinelMasterId))
            return false;
        if (this.getPort() != other.getPort()) return false;
        if (this.getDatabase() != other.getDatabase()) return false;
        final Object this$clientName = this.getClientName();
        final Object other$clientName = other.getClientName();
        if (this$clientName == null ? other$clientName != null : !this$clientName.equals(other$clientName))
            return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        if (this.isSsl() != other.isSsl()) return false;
        if (this.isVerifyPeer() != other.isVerifyPeer()) return false;
        if (this.isStartTls() != other.isStartTls()) return false;
        final Object this$timeout = this.getTimeout();
        final Object other$timeout = other.getTimeout();
        if (this$timeout == null ? other$timeout != null : !this$timeout.equals(other$timeout)) return false;
        if (this.getPollingDelayMillis() != other.getPollingDelayMillis()) return false;
        final Object this$sentinels = this.getSentinels();
        final Object other$sentinels = other.getSentinels();
        if (this$sentinels == null ? other$sentinels != null : !this$sentinels.equals(other$sentinels))
            return false;
        if (this.getMaxRetriesOnConnectionFailure() != other.getMaxRetriesOnConnectionFailure()) return false;
        return true;
    }

    /**
     * A subclass can override this to refuse equality with plain RedisSchedulerJobProperty
     * instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof RedisSchedulerJobProperty;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $applicationName = this.getApplicationName();
        result = result * PRIME + ($applicationName == null ? 43 : $applicationName.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $socket = this.getSocket();
        result = result * PRIME + ($socket == null ? 43 : $socket.hashCode());
        final Object $sentinelMasterId = this.getSentinelMasterId();
        result = result * PRIME + ($sentinelMasterId == null ? 43 : $sentinelMasterId.hashCode());
        result = result * PRIME + this.getPort();
        result = result * PRIME + this.getDatabase();
        final Object $clientName = this.getClientName();
        result = result * PRIME + ($clientName == null ? 43 : $clientName.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        result = result * PRIME + (this.isSsl() ? 79 : 97);
        result = result * PRIME + (this.isVerifyPeer() ? 79 : 97);
        result = result * PRIME + (this.isStartTls() ? 79 : 97);
        final Object $timeout = this.getTimeout();
        result = result * PRIME + ($timeout == null ? 43 : $timeout.hashCode());
        result = result * PRIME + this.getPollingDelayMillis();
        final Object $sentinels = this.getSentinels();
        result = result * PRIME + ($sentinels == null ? 43 : $sentinels.hashCode());
        result = result * PRIME + this.getMaxRetriesOnConnectionFailure();
        return result;
    }

    @Override
    public String toString() {
        return "RedisSchedulerJobProperty(applicationName=" + this.getApplicationName() + ", host=" + this.getHost() + ", socket=" + this.getSocket() + ", sentinelMasterId=" + this.getSentinelMasterId() + ", port=" + this.getPort() + ", database=" + this.getDatabase() + ", clientName=" + this.getClientName() + ", password=" + this.getPassword() + ", ssl=" + this.isSsl() + ", verifyPeer=" + this.isVerifyPeer() + ", startTls=" + this.isStartTls() + ", timeout=" + this.getTimeout() + ", pollingDelayMillis=" + this.getPollingDelayMillis() + ", sentinels=" + this.getSentinels() + ", maxRetriesOnConnectionFailure=" + this.getMaxRetriesOnConnectionFailure() + ")";
    }
}
