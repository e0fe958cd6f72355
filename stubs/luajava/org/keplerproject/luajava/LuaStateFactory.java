/*
 * Stand-in for LuaJava's LuaStateFactory (org.keplerproject.luajava), which no registry serves.
 */
package org.keplerproject.luajava;

public final class LuaStateFactory {
	/**
	 * Unlike LuaJava's factory, no state is kept or numbered here.
	 */
	private LuaStateFactory() {
	}

	public static LuaState newLuaState() {
		return new LuaState();
	}
}
