package com.fenvetra.jml.util;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.nat.NativeEnvironment;
import com.fenvetra.jml.nat.NativeLink;

/** Link type used by JInstall to mark methods that work with the
MathLink connection directly.
*/

public class Manual extends NativeLink {
/** Constructs a Manual object bound to a MathKernel process.
 * @param env not used; a new native environment is created.
 */
	public Manual(MLEnvironment env) throws MLException {
		// env is ignored. Each instance gets its own native environment and starts "MathKernel".
		super(new NativeEnvironment());
		openProgram0("MathKernel");
	}
}
