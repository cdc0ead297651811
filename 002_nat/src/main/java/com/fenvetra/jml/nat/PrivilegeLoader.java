package com.fenvetra.jml.nat;

/**
 * Strategy to load the libraries.
 * <p></p>
 * Uses the Netscape privilege manager to enable link access while the
 * native methods are loaded.
 */
class PrivilegeLoader implements NativeLoader {
    
    public NativeMethods load() {
        netscape.security.PrivilegeManager.enablePrivilege( "UniversalLinkAccess" );
        final NativeMethods tempMethods = NativeMethods.tryLoad("privilege manager");
        // Link access is enabled before tryLoad and revoked once it returns, so the privilege
        // spans just the library load.
        netscape.security.PrivilegeManager.disablePrivilege( "UniversalLinkAccess" );
        return tempMethods;
    }
}
