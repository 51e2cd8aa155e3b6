/* Stand-in for the server's authentication monitoring: counts successes, failures and distinct successful users. */
package com.sun.identity.authentication.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthenticationMonitor {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationMonitor.class);
    private final AtomicLong successes = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public void authenticationSuccess() {
        logger.debug("authentication successes: {}", successes.incrementAndGet());
    }

    public void authenticationFailure() {
        logger.debug("authentication failures: {}", failures.incrementAndGet());
    }

    public void authenticationSuccessUniqueUuid(String universalId) {
        if (universalId != null && users.add(universalId.toLowerCase())) {
            logger.debug("distinct users authenticated: {}", users.size());
        }
    }
}
