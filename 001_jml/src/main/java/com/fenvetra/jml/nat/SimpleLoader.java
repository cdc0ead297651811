package com.fenvetra.jml.nat;

/**
	Internal: Try just loading the native methods directly.
	@see PrivilegeLoader
	@see ScopeLoader
*/
class SimpleLoader implements NativeLoader
{
	/**
	 * First loader tried by initialize(); any error it throws is caught there.
	 */
	public NativeMethods load()
	{
		return NativeMethods.tryLoad("normal load");
	}
}
