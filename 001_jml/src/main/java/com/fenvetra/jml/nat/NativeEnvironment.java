package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

import java.awt.image.ImageProducer;

/**
 * The <code>NativeEnvironment</code> class represents an environment
 * from which MathLink connections may be established. All instances
 * share one reference-counted native environment handle and one
 * NativeMessageWaiter.
 */

public class NativeEnvironment {
	private static NativeMethods methods = null;
	private static boolean gpDebug;
	// shared native environment handle and the number of its current users
	private static int gp = 0;
	private static int gpRefCount = 0;
	private static Object gpSync = new Object();
	private static NativeMessageWaiter waiter = null;
	// true until the constructor has taken its reference, so a failed constructor releases none
	private boolean dead = true;

	// protects return values of JMLOpen* methods
	private static Object openSync = new Object();

	// value for openProgram
	public static final String MATHKERNEL = "MathKernel";
	// value for openProgram
	public static final String MATHEMATICA = "Mathematica";

	private static synchronized void initializeMethods()
		throws MLException
	{
		if (methods == null)
			methods = NativeMethods.initialize();
	}

	private static void gpDebugPrint(String s) {
		if (gpDebug)
			System.err.println(s);
	}

	private static void gpAssert(boolean x) {
		if (!x)
			throw new UnknownError("NativeEnvironment assertion failed");
	}

	/**
	 * Call only with gp == 0; gpCreate guarantees this. waiter is null on entry because
	 * gpDeinitialize clears it. If the NativeMessageWaiter constructor throws, the finally block
	 * sees null, frees the new handle and restores gp == 0, so a later gpCreate can retry.
	 */
	private static void gpInitialize()
		throws MLException
	{
		synchronized (gpSync) {
			gpDebugPrint("init");
			gpAssert (gp == 0 && gpRefCount == 0);
			gp = methods.JMLInitialize();
			try {
				waiter = new NativeMessageWaiter();
			} finally {
				if (waiter == null) {
					methods.JMLDeinitialize(gp);
					gp = 0;
				}
			}
			gpAssert (gp != 0 && gpRefCount == 0);
		}
	}

	private static void gpDeinitialize() {
		synchronized (gpSync) {
			gpDebugPrint("deinit");
			gpAssert (gp != 0 && gpRefCount == 0);
			methods.JMLDeinitialize(gp);
			gp = 0;
			waiter = null;
			gpAssert (gp == 0 && gpRefCount == 0);
		}
	}

	private static void gpCreate()
		throws MLException
	{
		synchronized (gpSync) {
			gpDebugPrint("create");
			// Invariant kept by every gp* method: gp is non-zero exactly when gpRefCount is
			// positive.
			gpAssert ((gp != 0 && gpRefCount > 0) || (gp == 0 && gpRefCount == 0));
			if (gp == 0)
				gpInitialize();
			++gpRefCount;
			gpAssert (gp != 0 && gpRefCount > 0);
		}
	}

	/**
	 * Unlike gpCreate, this never initializes. Once the last reference is released, later calls
	 * throw instead of silently creating a fresh environment.
	 */
	private static void gpAcquire()
		throws MLException
	{
		synchronized (gpSync) {
			gpAssert ((gp != 0 && gpRefCount > 0) || (gp == 0 && gpRefCount == 0));
			if (gp == 0) {
				gpDebugPrint("acquire failed");
				throw new MLException("environment deinitialized");
			}
			gpDebugPrint("acquire");
			++gpRefCount;
			gpAssert (gp != 0 && gpRefCount > 0);
		}
	}

	private static void gpRelease() {
		synchronized (gpSync) {
			gpDebugPrint("release");
			gpAssert (gp != 0 && gpRefCount > 0);
			// The last release frees the native environment and drops the waiter.
			if (--gpRefCount == 0) {
				gpDeinitialize();
				gpAssert (gp == 0 && gpRefCount == 0);
			} else
				gpAssert (gp != 0 && gpRefCount > 0);
		}
	}

	/**
	 * Creates and initializes a new <code>NativeEnvironment</code> object.
	 * 
	 * @throws com.fenvetra.jml.MLException a MathLink-specific exception was thrown
	 */
	public NativeEnvironment()
		throws MLException
	{
		initializeMethods();
		gpCreate();
		dead = false;
	}

	/**
	 * Frees any resources associated with this <code>NativeEnvironment</code>.
	 */
	public synchronized void deinitialize() {
		// The dead flag ensures each instance gives up its reference only once, even when
		// deinitialize is called explicitly and then again from finalize.
		if (!dead) {
			dead = true;
			gpRelease();
		}
	}

	protected synchronized void finalize() {
		deinitialize();
	}

	/**
	 * Creates a link connected according to the specified argument strings.
	 * @param argv the array of strings to parse for arguments
	 * @return the created link
	 * @throws com.fenvetra.jml.MLException a MathLink-specific exception was thrown
	 */
	public synchronized MLink openArgv(String argv[])
		throws MLException
	{
		NativeLink lp = new NativeLink(this);
		nativeOpenArgv(lp, argv);
		return lp;
	}

	/**
	 * Create a link that is connected based on a <code>String</code>.
	 * @param s a string to parse for arguments
	 * @return the created link
	 * @throws com.fenvetra.jml.MLException a MathLink-specific exception was thrown
	 */
	public synchronized MLink openString(String s)
		throws MLException
	{
		NativeLink lp = new NativeLink(this);
		nativeOpenString(lp, s);
		return lp;
	}

	/**
	 * Creates a loopback link.
	 * @return the created link
	 * @throws com.fenvetra.jml.MLException a MathLink-specific exception was thrown
	 */
	public synchronized MLink openLoopback()
		throws MLException
	{
		NativeLink lp = new NativeLink(this);
		nativeOpenLoopback(lp);
		return lp;
	}

	/**
	 * Creates and connects a link to the specified program.
	 * Supports only {@link #MATHKERNEL} and {@link #MATHEMATICA}.
	 * @param s the program argument: "MathKernel" or "Mathematica"
	 * @return the created link
	 * @throws com.fenvetra.jml.MLException a MathLink-specific exception was thrown
	 */
	public synchronized MLink openProgram0(String s)
		throws MLException
	{
		NativeLink lp = new NativeLink(this);
		nativeOpenProgram0(lp, s);
		return lp;
	}

	void nativeOpenArgv(NativeLink lp, String argv[])
		throws MLException
	{
		// The temporary reference keeps gp valid for the whole native call, even if other
		// instances release theirs concurrently. The dead check runs after acquiring, so a
		// deinitialized instance refuses to open links while other instances still keep gp alive.
		synchronized (openSync) {
			gpAcquire();
			try {
				if (dead)
					throw new MLException("environment deinitialized");
				lp.nativeOpen(methods.JMLOpenArgv(gp, argv));
			} finally {
				gpRelease();
			}
		}
	}

	void nativeOpenString(NativeLink lp, String s)
		throws MLException
	{
		synchronized (openSync) {
			gpAcquire();
			try {
				if (dead)
					throw new MLException("environment deinitialized");
				lp.nativeOpen(methods.JMLOpenString(gp, s));
			} finally {
				gpRelease();
			}
		}
	}

	void nativeOpenLoopback(NativeLink lp)
		throws MLException
	{
		synchronized (openSync) {
			gpAcquire();
			try {
				if (dead)
					throw new MLException("environment deinitialized");
				lp.nativeOpen(methods.JMLLoopbackOpen(gp));
			} finally {
				gpRelease();
			}
		}
	}

	void nativeOpenProgram0(NativeLink lp, String s)
		throws MLException
	{
		synchronized (openSync) {
			gpAcquire();
			try {
				if (dead)
					throw new MLException("environment deinitialized");
				int xlp;
				// Only the two constants are accepted, and any other name throws before a native
				// open is attempted. A null s throws NullPointerException.
				if (s.equals(MATHKERNEL))
					xlp = methods.JMLOpenKernel(gp);
				else if (s.equals(MATHEMATICA))
					xlp = methods.JMLOpenFrontEnd(gp);
				else
					throw new MLException("unknown program");
				lp.nativeOpen(xlp);
			} finally {
				gpRelease();
			}
		}
	}

	static NativeMethods getMethods() {
		return methods;
	}

	/**
	 * Static, so it holds its own reference for the duration of the wait. It throws MLException if
	 * no environment currently exists.
	 */
	static void messageWait(int waittime)
		throws MLException
	{
		gpAcquire();
		try {
			methods.JMLMessageWait(gp, waittime);
		} finally {
			gpRelease();
		}
	}

	/**
	 * If the environment is already gone, registration is skipped without an error.
	 */
	void registerLink(NativeLink lp) {
		try {
			gpAcquire();
			try {
				waiter.registerLink(lp);
			} finally {
				gpRelease();
			}
		} catch (MLException e) {
			return;
		}
	}

	void unregisterLink(NativeLink lp) {
		try {
			gpAcquire();
			try {
				waiter.unregisterLink(lp);
			} finally {
				gpRelease();
			}
		} catch (MLException e) {
			return;
		}
	}

	/**
	 * Converts a block of MGF data to an AWT <code>ImageProducer</code>.
	 * @param mgf the block of data
	 * @return an <code>ImageProducer</code> object, or <code>null</code> if the native methods could not be initialized
	 */
	public static ImageProducer mgfConvert(byte mgf[]) {
		// This loads only the native methods and does not create gp. A failed load returns null,
		// and every later call retries it.
		try {
			initializeMethods();
		} catch (MLException e) {
			// ignore exceptions thrown by NativeMethods.initialize() and try again later
			return null;
		}
		return methods.mgfConvert(mgf);
	}

	/**
	 * Sets the library level debugging mode.
	 * 
	 * @param debug boolean type controlling the debugging mode
	 */
	public static void setDebug(boolean debug) {
		NativeMethods.setDebug(debug);
	}
}
