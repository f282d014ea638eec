package com.ms.security;

/**
 * Has no members. Only the type name is usable, and final blocks subclassing.
 */
public final class PermissionID {
}
