package netscape.security;

/**
 * Stand-in for the privilege manager of the old Netscape browser VMs, which can't be had here. It
 * has only the two calls that PrivilegeLoader makes, and grants nothing: outside such a browser,
 * loading a native library needs no privilege.
 */
public class PrivilegeManager
{
    public static void enablePrivilege(String privilege)
    {
    }

    public static void disablePrivilege(String privilege)
    {
    }
}
