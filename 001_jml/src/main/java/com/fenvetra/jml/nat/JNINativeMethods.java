/*
 * Declares, as native methods with the implementations outside Java, the operations NativeMethods
 * provides, with handles passed as ints. NativeEnvironment gets an instance from
 * NativeMethods.initialize and calls JMLInitialize once to get the shared environment handle gp.
 * It passes gp to the open calls and to JMLMessageWait, and hands each open call's result to
 * NativeLink.nativeOpen. JMLDeinitialize(gp) runs only when the last environment reference is
 * released. Most other methods take a link handle lp and read or write link data.
 */
package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLException;

import java.awt.image.ImageProducer;

class JNINativeMethods extends NativeMethods {
	
	/**
	 * Called only from the constructor, as a probe of the native binding.
	 */
	private native void checkNativeMethod();
	
	JNINativeMethods() {
		// If no native implementation is linked, this call throws UnsatisfiedLinkError, so the
		// failure shows when the object is built rather than on the first real call.
		checkNativeMethod();
	}
	
	public native String getNativeVersion();

	public native ImageProducer mgfConvert(byte data[]);

	/**
	 * NativeEnvironment treats a gp of 0 as no environment and asserts gp != 0 afterwards, so a
	 * successful call must return a nonzero handle.
	 */
	public native int JMLInitialize()
		throws MLException;
	/**
	 * Called when the reference count drops to zero, or right after JMLInitialize if creating the
	 * NativeMessageWaiter fails.
	 */
	public native void JMLDeinitialize(int gp);
	/**
	 * NativeEnvironment.messageWait holds a reference on gp across this call, so the handle cannot
	 * be deinitialized while the wait runs.
	 */
	public native void JMLMessageWait(int gp, int waittime);
	public native String JMLErrorString(int lp, int code);

	/**
	 * Each open call returns a link handle that NativeEnvironment passes to NativeLink.nativeOpen
	 * while it holds openSync and a reference on gp.
	 */
	public native int JMLOpenString(int gp, String command)
		throws MLException;
	public native int JMLOpenArgv(int gp, String argv[])
		throws MLException;
	public native int JMLLoopbackOpen(int gp)
		throws MLException;
	/**
	 * openProgram0 calls this for "Mathematica" and JMLOpenKernel for "MathKernel"; any other
	 * string throws MLException before either runs.
	 */
	public native int JMLOpenFrontEnd(int gp)
		throws MLException;
	public native int JMLOpenKernel(int gp)
		throws MLException;

	public native String JMLName(int lp);
	public native int JMLNumber(int lp);
	public native void JMLSetName(int lp, String name);
	public native void JMLActivate(int lp)
		throws MLException;
	public native void JMLClose(int lp);
	public native void JMLAbort(int lp);
	public native boolean JMLReady(int lp);

	public native int JMLGetNext(int lp)
		throws MLException;
	public native int JMLGetType(int lp)
		throws MLException;
	public native int JMLGetRawType(int lp)
		throws MLException;
	public native int JMLGetArgCount(int lp)
		throws MLException;
	public native void JMLNewPacket(int lp)
		throws MLException;
	public native void JMLPutNext(int lp, int type)
		throws MLException;
	public native void JMLPutType(int lp, int type)
		throws MLException;
	public native void JMLPutArgCount(int lp, int argc)
		throws MLException;
	public native void JMLEndPacket(int lp)
		throws MLException;
	public native void JMLFlush(int lp)
		throws MLException;

	public native int JMLGetInteger(int lp)
		throws MLException;
	public native double JMLGetDouble(int lp)
		throws MLException;
	public native float JMLGetFloat(int lp)
		throws MLException;
	public native String JMLGetString(int lp)
		throws MLException;
	public native String JMLGetSymbol(int lp)
		throws MLException;
	public native int JMLGet8BitCharacters(int lp, byte buf[], int count)
		throws MLException;
	public native void JMLPutInteger(int lp, int i)
		throws MLException;
	public native void JMLPutDouble(int lp, double d)
		throws MLException;
	public native void JMLPutFloat(int lp, float f)
		throws MLException;
	public native void JMLPutString(int lp, String s)
		throws MLException;
	public native void JMLPutSymbol(int lp, String s)
		throws MLException;
	public native void JMLPutByteString(int lp, byte buf[])
		throws MLException;

	public native int JMLNextPacket(int lp)
		throws MLException;

	public native boolean JMLMessageReady(int lp);
	public native boolean JMLGetMessage(int lp, int arg[]);
	public native boolean JMLPutMessage(int lp, int n);

	public native int JMLCreateMark(int lp)
		throws MLException;
	public native void JMLSeekMark(int lp, int m, int where)
		throws MLException;
	public native void JMLDestroyMark(int lp, int m);
	public native void JMLTakeLast(int lp, int n)
		throws MLException;

	public native int JMLExpressionsToGet(int lp)
		throws MLException;
	public native void JMLTransferExpression(int ldst, int lp)
		throws MLException;

	public native int JMLGetArrayType(int lp, int loop)
		throws MLException;
	public native int JMLGetArrayDepth(int lp, int loop, int type)
		throws MLException;
	public native void JMLGetBinaryNumberArrayData(int lp, int loop, int type, Object data, int offset, int len, int kind)
		throws MLException;
	public native void JMLReleaseGetArrayState(int lp, int loop, int type)
		throws MLException;

	public native void JMLPutBinaryNumberArray(int lp, int dims[], String heads[], Object data, int len, int kind)
		throws MLException;
}
