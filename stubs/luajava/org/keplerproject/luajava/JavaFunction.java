/*
 * Stand-in for LuaJava's JavaFunction (org.keplerproject.luajava), which no registry serves:
 * a Java function that Lua code calls. While it runs, the stack of L holds the function itself
 * at 1 and the arguments from 2; execute returns how many values from the top go back to Lua.
 */
package org.keplerproject.luajava;

public abstract class JavaFunction {
	protected LuaState L;

	public JavaFunction(LuaState L) {
		this.L = L;
	}

	public abstract int execute() throws LuaException;

	// Makes the function a global of that name.
	public void register(String name) throws LuaException {
		L.pushJavaFunction(this);
		L.setGlobal(name);
	}
}
