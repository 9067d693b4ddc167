// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: runs tasks with the runtime of a Lua state, on the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        runtime = new CoronaRuntime(luaState);
    }

    public void send(final CoronaRuntimeTask task) {
        // This posts to the main looper, whereas Corona runs tasks on its runtime thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }
}
