package com.fenvetra.jml.nat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The browser loaders load the JNI binding, here through the stand-ins of stubs/. */
class BrowserLoaderTest
{
    @Test
    void privilegeLoaderLoadsTheJniBinding()
    {
        NativeMethods methods = new PrivilegeLoader().load();
        assertTrue(methods instanceof JNINativeMethods);
        assertEquals("1.0.0.28", methods.getNativeVersion());
    }

    @Test
    void scopeLoaderLoadsTheJniBinding()
    {
        NativeMethods methods = new ScopeLoader().load();
        assertTrue(methods instanceof JNINativeMethods);
        assertEquals("1.0.0.28", methods.getNativeVersion());
    }
}
