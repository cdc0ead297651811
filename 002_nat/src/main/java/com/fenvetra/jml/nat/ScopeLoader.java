package com.fenvetra.jml.nat;

/**
 * Strategy to load the libraries.
 * <p></p>
 * Sets the scope permission while the native methods are loaded and
 * resets it afterwards.
 */
class ScopeLoader implements  NativeLoader{


    public NativeMethods load() {
        // Permission is set before tryLoad and reset once it returns, bracketing the load.
        SecurityManager.setScopePermission();
        final NativeMethods tempMethods = NativeMethods.tryLoad("scope permission");
        SecurityManager.resetScopePermission();
        return tempMethods;
    }

}
