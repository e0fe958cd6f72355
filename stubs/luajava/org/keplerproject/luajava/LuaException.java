/*
 * Stand-in for LuaJava's LuaException (org.keplerproject.luajava), which no registry serves:
 * the checked exception that a Lua failure reaches Java code as.
 */
package org.keplerproject.luajava;

public class LuaException extends Exception {
	public LuaException(String message) {
		super(message);
	}
}
