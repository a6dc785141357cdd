/*
 * Single-method contract for supplying a challenge key; ChallengeKeyProvider's implementation can
 * return null.
 */
package com.soltefen.mobile.config;

public interface ChallengeSource {

    String provideChallengeKey();
}
