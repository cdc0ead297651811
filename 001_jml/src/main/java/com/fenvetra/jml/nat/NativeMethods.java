/*
 * Chooses and checks the native binding for the JML shared library. initialize tries loaders in
 * turn, in this order: SimpleLoader first, then a privilege loader only when a privilege-manager
 * class can be found, otherwise ScopeLoader. It stops at the first loader that returns a non-null
 * binding and rejects that binding unless its native version string equals the Java one. Loaders
 * reach tryLoad, which loads the library and then constructs the JNI, JRI and RNI bindings in that
 * order, keeping the first whose constructor does not throw UnsatisfiedLinkError. The abstract
 * methods form the single call surface that each binding subclass implements.
 */
package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLException;

import java.awt.image.ImageProducer;

/**
  Base loader for the JML native library.  Loads the shared library and exports the native methods.
*/
abstract class NativeMethods
{
	/**
	 * Must equal the loaded binding's getNativeVersion() character for character; any other string
	 * makes initialize throw MLException with code MLEINIT.
	 */
	private static final String version = "1.0.0.28";

	/**
	 * Shared by all callers; while false, debugPrint writes nothing, so call setDebug(true) before
	 * initialize to see the loader trail on standard error.
	 */
	private static boolean debug = false;

	static void setDebug(boolean value)
	{
		debug = value;
	}

	private static void debugPrint(String msg)
	{
		if (debug)
		{
			System.err.println(msg);
		}
	}

	/**
	  Initialize native library.  Try to load using various techniques.
	*/
	static NativeMethods initialize() throws MLException
	{
		NativeMethods result = null;
		boolean privilegeManagement = false;

		debugPrint("Loading JML " + version + "...");

		if (result == null)
		{
			try
			{
				debugPrint("Trying to load normally...");
				// Any Throwable from this path, including UnsatisfiedLinkError from loading the
				// library, is only logged, so the next loader still gets its turn.
				result = new SimpleLoader().load();
			}
			catch (Throwable t)
			{
				debugPrint("SimpleLoader failed: " + t);
			}
		}

		if (result == null)
		{
			try
			{
				try
				{
					// Only probes for the class; success sets the flag that both enables the
					// privilege loader and rules out ScopeLoader further down.
					Class.forName("netscape.security.PrivilegeManager");
					privilegeManagement = true;
				}
				catch (ClassNotFoundException cnfe)
				{
					debugPrint("Privilege manager not found - skipping PrivilegeLoader");
				}

				if (privilegeManagement)
				{
					debugPrint("Trying to load with PrivilegeLoader...");
					// Instantiated by name through reflection, so this loader class is loaded only
					// when this branch runs; a lookup, instantiation or cast failure lands in the
					// catch below just like a load failure.
					result = ((NativeLoader)Class.forName("com.fenvetra.jml.nat.PrivilegeLoader").newInstance()).load();
				}
			}
			catch (Throwable t)
			{
				debugPrint("PrivilegeLoader failed: " + t);
			}
		}

		// The flag stays true when the privilege loader was tried and failed, so in that case
		// ScopeLoader is skipped and control goes straight to the MLEINIT exception.
		if (result == null && !privilegeManagement)
		{
			try
			{
				debugPrint("Trying to load with ScopeLoader...");
				result = ((NativeLoader)Class.forName("com.fenvetra.jml.nat.ScopeLoader").newInstance()).load();
			}
			catch (Throwable t)
			{
				debugPrint("ScopeLoader failed: " + t);
			}
		}

		if (result == null)
		{
			throw new MLException("failed to load JML native shared library", MLException.MLEINIT);
		}

		if (!version.equals(result.getNativeVersion()))
		{
			throw new MLException("incompatible versions of JML class (" + version + ") and native shared library (" + result.getNativeVersion() + ")", MLException.MLEINIT);
		}

		return result;
	}

	static NativeMethods tryLoad(String type)
	{
		NativeMethods result;

		// Maps "JML" to the platform's library file name; a failure throws UnsatisfiedLinkError
		// outside the try below, so it propagates to the loader and is logged by initialize.
		System.loadLibrary("JML");

		// Each catch moves on to the next binding when construction throws UnsatisfiedLinkError;
		// RNINativeMethods raises it from its checkNativeMethod call.
		try
		{
			debugPrint("Trying JNI native methods...");
			result = new JNINativeMethods();
		}
		catch (UnsatisfiedLinkError err)
		{
			try
			{
				debugPrint("Trying JRI native methods...");
				result = new JRINativeMethods();
			}
			catch (UnsatisfiedLinkError err2)
			{
				try
				{
					debugPrint("Trying RNI native methods...");
					result = new RNINativeMethods();
				}
				catch (UnsatisfiedLinkError err3)
				{
					// Reached only after all three constructors failed; the earlier errors are
					// dropped and only this one reaches the loader.
					throw new UnsatisfiedLinkError("checkNativeMethod");
				}
			}
		}

		return result;
	}

	private static void JMLThrow(String message, int code) throws MLException
	{
		throw new MLException(message, code);
	}

    /**
     * Each binding implements this whole set. The int handles (envID, linkID, mark) come from
     * the native side and go back to it unchanged.
     */
    public abstract String getNativeVersion();

    public abstract ImageProducer mgfConvert(byte[] data);

    /**
     * Its int result is the environment handle that JMLDeinitialize, JMLMessageWait and the open
     * methods take as envID.
     */
    public abstract int JMLInitialize() throws MLException;

    public abstract void JMLDeinitialize(int envID);

    public abstract void JMLMessageWait(int envID, int timeoutMillis);

    public abstract String JMLErrorString(int linkID, int code);

    /**
     * Each open method takes an envID and returns the linkID that every per-link method below
     * expects.
     */
    public abstract int JMLOpenString(int envID, String linkString) throws MLException;

    public abstract int JMLOpenArgv(int envID, String[] argumentStrings) throws MLException;

    public abstract int JMLLoopbackOpen(int envID) throws MLException;

    public abstract int JMLOpenFrontEnd(int envID) throws MLException;

    public abstract int JMLOpenKernel(int envID) throws MLException;

    public abstract String JMLName(int linkID);

    public abstract int JMLNumber(int linkID);

    public abstract void JMLSetName(int linkID, String label);

    public abstract void JMLActivate(int linkID) throws MLException;

    public abstract void JMLClose(int linkID);

    public abstract void JMLAbort(int linkID);

    public abstract boolean JMLReady(int linkID);

    public abstract int JMLGetNext(int linkID) throws MLException;

    public abstract int JMLGetType(int linkID) throws MLException;

    public abstract int JMLGetRawType(int linkID) throws MLException;

    public abstract int JMLGetArgCount(int linkID) throws MLException;

    public abstract void JMLNewPacket(int linkID) throws MLException;

    public abstract void JMLPutNext(int linkID, int type) throws MLException;

    public abstract void JMLPutType(int linkID, int type) throws MLException;

    public abstract void JMLPutArgCount(int linkID, int count) throws MLException;

    public abstract void JMLEndPacket(int linkID) throws MLException;

    public abstract void JMLFlush(int linkID) throws MLException;

    public abstract int JMLGetInteger(int linkID) throws MLException;

    public abstract double JMLGetDouble(int linkID) throws MLException;

    public abstract float JMLGetFloat(int linkID) throws MLException;

    public abstract String JMLGetString(int linkID) throws MLException;

    public abstract String JMLGetSymbol(int linkID) throws MLException;

    public abstract int JMLGet8BitCharacters(int linkID, byte[] buf, int bufSize) throws MLException;

    public abstract void JMLPutInteger(int linkID, int value) throws MLException;

    public abstract void JMLPutDouble(int linkID, double value) throws MLException;

    public abstract void JMLPutFloat(int linkID, float value) throws MLException;

    public abstract void JMLPutString(int linkID, String value) throws MLException;

    public abstract void JMLPutSymbol(int linkID, String value) throws MLException;

    public abstract void JMLPutByteString(int linkID, byte[] value) throws MLException;

    public abstract int JMLNextPacket(int linkID) throws MLException;

    public abstract boolean JMLMessageReady(int linkID);

    public abstract boolean JMLGetMessage(int linkID, int[] messageArray);

    public abstract boolean JMLPutMessage(int linkID, int event);

    public abstract int JMLCreateMark(int linkID) throws MLException;

    public abstract void JMLSeekMark(int linkID, int mark, int how) throws MLException;

    public abstract void JMLDestroyMark(int linkID, int mark);

    public abstract void JMLTakeLast(int linkID, int count) throws MLException;

    public abstract int JMLExpressionsToGet(int linkID) throws MLException;

    public abstract void JMLTransferExpression(int dstLinkID, int linkID) throws MLException;

    /**
     * The array-reading methods all take the same linkID and loopLinkID pair; the later three also
     * take the type argument.
     */
    public abstract int JMLGetArrayType(int linkID, int loopLinkID) throws MLException;

    public abstract int JMLGetArrayDepth(int linkID, int loopLinkID, int type) throws MLException;

    public abstract void JMLGetBinaryNumberArrayData(int linkID, int loopLinkID, int type, Object obj, int startIndex, int actualBufLen, int kind) throws MLException;

    public abstract void JMLReleaseGetArrayState(int linkID, int loopLinkID, int type) throws MLException;

    public abstract void JMLPutBinaryNumberArray(int linkID, int[] dims, String[] heads, Object data, int len, int kind) throws MLException;
}
