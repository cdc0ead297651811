/*
 * Owns a NativeEnvironment created in the constructor and forwards each open call and deinitialize
 * to it, so links opened here share that one native environment; a failure while creating it
 * surfaces as MLException from the constructor.
 */
package com.fenvetra.jml;

import com.fenvetra.jml.nat.NativeEnvironment;

public class MLEnvironment
{

    public MLEnvironment() throws MLException
    {
        natenv = new NativeEnvironment();
    }

    private NativeEnvironment natenv;

    public MLink openArgv(String argv[]) throws MLException
    {
        return natenv.openArgv(argv);
    }

    public MLink openString(String str) throws MLException
    {
        return natenv.openString(str);
    }

    public MLink openLoopback() throws MLException
    {
	return natenv.openLoopback(); 
    }

    public void deinitialize() {
	natenv.deinitialize();
    }

    public MLink openProgram0(String str) throws MLException
    {
	return natenv.openProgram0(str);
    }

    public static final String MATHKERNEL = "MathKernel";
    public static final String MATHEMATICA = "Mathematica";

}
