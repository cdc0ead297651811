package com.fenvetra.jml.nat;

/**
 * Stand-in for the browser security calls that ScopeLoader makes to set and reset the scope
 * permission, which only the old Netscape browser VMs had. Outside such a browser no permission is
 * needed to load a native library, so both calls do nothing.
 */
public class SecurityManager
{
    public static void setScopePermission()
    {
    }

    public static void resetScopePermission()
    {
    }
}
