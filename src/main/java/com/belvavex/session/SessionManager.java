/*
 * Holds the logged-in user and its login and last-activity times in static fields, so one session
 * exists per JVM and every caller sees the same state. start sets all three, touch refreshes only
 * the activity time, and clear resets all three to null.
 */
package com.belvavex.session;

import com.belvavex.models.User;

import java.time.LocalDateTime;
import java.util.Optional;

public final class SessionManager {
    private static User currentUser;
    private static LocalDateTime loginAt;
    private static LocalDateTime lastActivityAt;

    private SessionManager() {
    }

    public static void start(User user) {
        currentUser = user;
        loginAt = LocalDateTime.now();
        touch();
    }

    /**
     * Only updates the activity time, so callers must call this themselves on each action they
     * want recorded.
     */
    public static void touch() {
        lastActivityAt = LocalDateTime.now();
    }

    public static Optional<User> currentUser() {
        return Optional.ofNullable(currentUser);
    }

    public static User requireUser() {
        return currentUser().orElseThrow(() -> new IllegalStateException("No hay sesion activa."));
    }

    public static void clear() {
        currentUser = null;
        loginAt = null;
        lastActivityAt = null;
    }

    /**
     * Returns null before start has run or after clear.
     */
    public static LocalDateTime loginAt() {
        return loginAt;
    }

    public static LocalDateTime lastActivityAt() {
        return lastActivityAt;
    }
}
