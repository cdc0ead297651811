/*
 * Binds the full NativeMethods call set to native implementations through the RNI interface, with
 * each method declared native and its abstract signature left unchanged. tryLoad constructs this
 * class as the third and last candidate, only after the library has loaded. The one native call
 * made in the constructor decides whether this binding is usable at all. Once initialize has
 * chosen it, calls made through the NativeMethods reference go straight through these declarations
 * into the shared library.
 */
package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLException;

import java.awt.image.ImageProducer;

class RNINativeMethods extends NativeMethods
{
	// Verify the existence of the native functions.
	private native void checkNativeMethod();

	/**
	 * Construction is the probe: if checkNativeMethod cannot be bound, the UnsatisfiedLinkError
	 * leaves the constructor, no instance is kept, and tryLoad throws its own error instead.
	 */
	RNINativeMethods()
	{
		checkNativeMethod();
	}

	/**
	 * initialize compares this result with the Java version string before returning the binding,
	 * and rejects it on any difference.
	 */
	public native String getNativeVersion();

	public native ImageProducer mgfConvert(byte[] data);

	/**
	 * The returned int is the envID that the environment-level methods below take back.
	 */
	public native int JMLInitialize() throws MLException;

	public native void JMLDeinitialize(int envID);

	public native void JMLMessageWait(int envID, int timeoutMillis);

	public native String JMLErrorString(int linkID, int code);

	/**
	 * Like the other open methods, returns the linkID handed to every per-link native method.
	 */
	public native int JMLOpenString(int envID, String linkString) throws MLException;

	public native int JMLOpenArgv(int envID, String[] argumentStrings) throws MLException;

	public native int JMLLoopbackOpen(int envID) throws MLException;

	public native int JMLOpenFrontEnd(int envID) throws MLException;

	public native int JMLOpenKernel(int envID) throws MLException;

	public native String JMLName(int linkID);

	public native int JMLNumber(int linkID);

	public native void JMLSetName(int linkID, String label);

	public native void JMLActivate(int linkID) throws MLException;

	public native void JMLClose(int linkID);

	public native void JMLAbort(int linkID);

	public native boolean JMLReady(int linkID);

	public native int JMLGetNext(int linkID) throws MLException;

	public native int JMLGetType(int linkID) throws MLException;

	public native int JMLGetRawType(int linkID) throws MLException;

	public native int JMLGetArgCount(int linkID) throws MLException;

	public native void JMLNewPacket(int linkID) throws MLException;

	public native void JMLPutNext(int linkID, int type) throws MLException;

	public native void JMLPutType(int linkID, int type) throws MLException;

	public native void JMLPutArgCount(int linkID, int count) throws MLException;

	public native void JMLEndPacket(int linkID) throws MLException;

	public native void JMLFlush(int linkID) throws MLException;

	public native int JMLGetInteger(int linkID) throws MLException;

	public native double JMLGetDouble(int linkID) throws MLException;

	public native float JMLGetFloat(int linkID) throws MLException;

	public native String JMLGetString(int linkID) throws MLException;

	public native String JMLGetSymbol(int linkID) throws MLException;

	public native int JMLGet8BitCharacters(int linkID, byte[] buf, int bufSize) throws MLException;

	public native void JMLPutInteger(int linkID, int value) throws MLException;

	public native void JMLPutDouble(int linkID, double value) throws MLException;

	public native void JMLPutFloat(int linkID, float value) throws MLException;

	public native void JMLPutString(int linkID, String value) throws MLException;

	public native void JMLPutSymbol(int linkID, String value) throws MLException;

	public native void JMLPutByteString(int linkID, byte[] value) throws MLException;

	public native int JMLNextPacket(int linkID) throws MLException;

	public native boolean JMLMessageReady(int linkID);

	public native boolean JMLGetMessage(int linkID, int[] messageArray);

	public native boolean JMLPutMessage(int linkID, int event);

	public native int JMLCreateMark(int linkID) throws MLException;

	public native void JMLSeekMark(int linkID, int mark, int how) throws MLException;

	public native void JMLDestroyMark(int linkID, int mark);

	public native void JMLTakeLast(int linkID, int count) throws MLException;

	public native int JMLExpressionsToGet(int linkID) throws MLException;

	public native void JMLTransferExpression(int dstLinkID, int linkID) throws MLException;

	public native int JMLGetArrayType(int linkID, int loopLinkID) throws MLException;

	public native int JMLGetArrayDepth(int linkID, int loopLinkID, int type) throws MLException;

	public native void JMLGetBinaryNumberArrayData(int linkID, int loopLinkID, int type, Object obj, int startIndex, int actualBufLen, int kind)
			throws MLException;

	public native void JMLReleaseGetArrayState(int linkID, int loopLinkID, int type) throws MLException;

	public native void JMLPutBinaryNumberArray(int linkID, int[] dims, String[] heads, Object data, int len, int kind)
			throws MLException;
}
