package com.ms.security;

/**
 * The Microsoft VM's API for asserting a permission for the caller. This VM grants applets
 * their permissions up front and keeps no per-call assertions, so asserting checks only that a
 * permission is named. final blocks subclassing.
 */
public final class PolicyEngine {

    private PolicyEngine() {
    }

    public static void assertPermission(PermissionID id) {
        if (id == null) {
            throw new SecurityException("no permission named");
        }
    }
}
