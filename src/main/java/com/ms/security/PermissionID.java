package com.ms.security;

/**
 * The permissions of the Microsoft VM's API that the applets assert: file access, reading
 * system properties and running native code. final blocks subclassing.
 */
public final class PermissionID {

    public static final PermissionID FILEIO = new PermissionID("FILEIO");

    public static final PermissionID PROPERTY = new PermissionID("PROPERTY");

    public static final PermissionID EXEC = new PermissionID("EXEC");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
