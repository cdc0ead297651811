package com.fenvetra.jml.util;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.nat.NativeEnvironment;
import com.fenvetra.jml.nat.NativeLink;

/**
 * Link to Mathematica via MathKernel.
 */
public class MathKernel extends NativeLink {
/** constructs a MathKernel object bound to a MathKernel process.
 * @param env not used; a new native environment is created.
 */
	public MathKernel(MLEnvironment env) throws MLException {
		// env is ignored. Each instance creates its own native environment before starting
		// MathKernel.
		super(new NativeEnvironment());
		openProgram0("MathKernel");
	}
}
