package com.fenvetra.jml.nat;

/**
 * Supplies the NativeMethods object that every link calls into.
 */
interface NativeLoader
{
//
//   A native loader loads the native functions.
//
NativeMethods load();
} /* interface NativeLoader */
