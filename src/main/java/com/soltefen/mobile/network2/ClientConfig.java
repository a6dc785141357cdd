/*
 * Holds the user agent, the timeout in milliseconds and the challenge source for one client.
 * getChallengeKey asks the source on every call; HttpClientImpl caches the first non-null key it
 * gets.
 */
package com.soltefen.mobile.network2;

import com.soltefen.mobile.config.ChallengeSource;

public class ClientConfig {

    public final String userAgent;
    public final int timeoutMillis;
    public final ChallengeSource challengeSource;

    public ClientConfig(String userAgent, int timeoutMillis, ChallengeSource challengeSource) {
        this.userAgent = userAgent;
        this.timeoutMillis = timeoutMillis;
        this.challengeSource = challengeSource;
    }

    public String getChallengeKey() {
        return challengeSource.provideChallengeKey();
    }

    public int getTimeout() {
        return timeoutMillis;
    }

    public String getUserAgent() {
        return userAgent;
    }

}
