/*
 * Stand-in for LuaJava's LuaState (org.keplerproject.luajava), which no registry serves (it
 * needs its own native build). It keeps a value stack as the Lua C API does (indices from 1 at
 * the bottom, negative from the top) and hands the Lua work on to LuaJ 2.0.3, a Lua 5.1 as
 * LuaJava's is.
 */
package org.keplerproject.luajava;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	// Lua's status codes
	static final int LUA_ERRRUN = 2;
	static final int LUA_ERRSYNTAX = 3;

	private LuaValue globals = new LuaTable();
	// The stack of the running Java function, or of the caller outside any call
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
	}

	public void openLibs() {
		// Globals set before this call are dropped, unlike Lua, whose openlibs adds to the
		// existing globals.
		globals = JsePlatform.debugGlobals();
	}

	/**
	 * Pseudo-indices such as LUA_GLOBALSINDEX are not handled here; they fall outside the stack
	 * and read as no value.
	 */
	private int absIndex(int idx) {
		return idx < 0 ? stack.size() + idx + 1 : idx;
	}

	private LuaValue value(int idx) {
		int i = absIndex(idx);
		return i < 1 || i > stack.size() ? LuaValue.NONE : stack.get(i - 1);
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public void pushJavaObject(Object obj) {
		push(CoerceJavaToLua.coerce(obj));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushJavaFunction(final JavaFunction f) {
		push(new VarArgFunction() {
			public Varargs invoke(Varargs args) {
				return callJava(f, this, args);
			}
		});
	}

	// Runs f on a stack of its own: the function at 1, the arguments from 2.
	private Varargs callJava(JavaFunction f, LuaValue self, Varargs args) {
		ArrayList<LuaValue> caller = stack;
		stack = new ArrayList<LuaValue>();
		push(self);
		for (int i = 1; i <= args.narg(); i++) push(args.arg(i));
		try {
			int n = f.execute();
			return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
		} catch (LuaException e) {
			throw new LuaError(e.getMessage());
		} finally {
			stack = caller;
		}
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int idx, String k) {
		push(value(idx).get(k));
	}

	public void setField(int idx, String k) {
		LuaValue t = value(idx);
		t.set(k, popValue());
	}

	public void rawSetI(int idx, int n) {
		LuaValue t = value(idx);
		t.rawset(n, popValue());
	}

	public int objLen(int idx) {
		return value(idx).length();
	}

	// Replaces the n values at the top with their concatenation.
	public void concat(int n) {
		LuaValue r = n == 0 ? LuaValue.valueOf("") : value(-n);
		for (int i = n - 1; i > 0; i--) r = r.concat(value(-i));
		pop(n);
		push(r);
	}

	public void pop(int n) {
		setTop(-n - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public void setTop(int idx) {
		int n = absIndex(idx);
		while (stack.size() > n) popValue();
		while (stack.size() < n) push(LuaValue.NIL);
	}

	public void remove(int idx) {
		stack.remove(absIndex(idx) - 1);
	}

	// Moves the top value to idx, shifting up the values above it.
	public void insert(int idx) {
		int i = absIndex(idx);
		stack.add(i - 1, popValue());
	}

	public int type(int idx) {
		LuaValue v = value(idx);
		return v == LuaValue.NONE ? LuaValue.TNONE : v.type();
	}

	public String typeName(int type) {
		return type < 0 ? "no value" : LuaValue.TYPE_NAMES[type];
	}

	public Object toJavaObject(int idx) {
		return CoerceLuaToJava.coerce(value(idx), Object.class);
	}

	public boolean toBoolean(int idx) {
		return value(idx).toboolean();
	}

	public String toString(int idx) {
		LuaValue v = value(idx);
		return v.isstring() ? v.tojstring() : null;
	}

	public int toInteger(int idx) {
		return (int) toNumber(idx);
	}

	public double toNumber(int idx) {
		LuaValue n = value(idx).tonumber();
		return n.isnil() ? 0 : n.todouble();
	}

	public int LloadString(String s) {
		return LloadBuffer(s.getBytes(), "string");
	}

	// Pushes the compiled chunk and returns 0, or pushes the message and returns LUA_ERRSYNTAX.
	public int LloadBuffer(byte[] buff, String name) {
		try {
			push(LoadState.load(new ByteArrayInputStream(buff), name, globals));
			return 0;
		} catch (Exception e) {
			pushString(e.getMessage());
			return LUA_ERRSYNTAX;
		}
	}

	// Calls the function below the nargs arguments at the top. On an error the message, passed
	// through the handler at errfunc (when not 0), is left on the stack.
	public int pcall(int nargs, int nresults, int errfunc) {
		LuaValue handler = errfunc == 0 ? null : value(errfunc);
		int base = stack.size() - nargs;
		LuaValue f = stack.get(base - 1);
		LuaValue[] args = stack.subList(base, stack.size()).toArray(new LuaValue[nargs]);
		setTop(base - 1);
		try {
			Varargs r = f.invoke(LuaValue.varargsOf(args));
			int n = nresults < 0 ? r.narg() : nresults;
			for (int i = 1; i <= n; i++) push(r.arg(i));
			return 0;
		} catch (LuaError e) {
			LuaValue msg = LuaValue.valueOf(e.getMessage());
			// The handler runs after the call has unwound, whereas Lua runs it where the error was
			// raised.
			push(handler == null ? msg : handler.call(msg));
			return LUA_ERRRUN;
		}
	}

	// Raises the value at the top as a Lua error.
	public int error() {
		throw new LuaError(value(-1).tojstring());
	}
}
