// Stand-in for JNLua's LuaState, handing the work on to LuaJ: a value stack with the calls that the plugins make.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    /** A Lua function that calls f with its arguments at indices 1..n and returns the n values that f leaves on top. */
    public LuaValue function(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int n = f.invoke(LuaState.this);
                    return varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack = caller;
                }
            }
        };
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public int getTop() {
        return stack.size();
    }

    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void pushString(String s) {
        stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void newTable(int arrayCount, int recordCount) {
        stack.add(new LuaTable(arrayCount, recordCount));
    }

    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, pop());
    }

    public void rawGet(int index, int key) {
        stack.add(get(index).rawget(key));
    }

    /** Pops the top value into the table at index under a new integer key, and returns the key. */
    public int ref(int index) {
        LuaValue table = get(index);
        // Unlike luaL_ref, a nil value still gets a new key here rather than REFNIL.
        int key = table.length() + 1;
        table.rawset(key, pop());
        return key;
    }

    public void call(int argCount, int returnCount) {
        LuaValue[] args = new LuaValue[argCount];
        for (int i = argCount - 1; i >= 0; i--) {
            args[i] = pop();
        }
        Varargs results = pop().invoke(args);
        for (int i = 1; i <= (returnCount < 0 ? results.narg() : returnCount); i++) {
            stack.add(results.arg(i));
        }
    }

    /** As luaL_register: the functions go into package.loaded[name] and the global name, and the table is left on top. */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(name).istable() ? loaded.get(name) : new LuaTable();
        for (NamedJavaFunction f : functions) {
            module.set(f.getName(), function(f));
        }
        loaded.set(name, module);
        LuaValue parent = globals;
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parent.get(parts[i]).istable()) {
                parent.set(parts[i], new LuaTable());
            }
            parent = parent.get(parts[i]);
        }
        parent.set(parts[parts.length - 1], module);
        stack.add(module);
    }
}
