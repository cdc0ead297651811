package com.fenvetra.jml.util;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.nat.NativeEnvironment;
import com.fenvetra.jml.nat.NativeLink;

/**
 * Link to Mathematica via the Mathematica program.
 */
public class Mathematica extends NativeLink {
/** constructs a Mathematica object bound to a Mathematica process.
 * @param env not used; a new native environment is created.
 */
	public Mathematica(MLEnvironment env) throws MLException {
		// env is ignored. Each instance creates its own native environment before starting
		// Mathematica.
		super(new NativeEnvironment());
		openProgram0("Mathematica");
	}
}
