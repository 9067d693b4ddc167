/*
 * Bridges Lua to the billing code: invoke registers init and purchase as a library named by its
 * first argument. init keeps the Lua listener in the registry and creates the dispatcher, then
 * sets up INAPP on the UI thread and copies its helper; purchase hands the four Lua strings to
 * GoogleIabActivity. CallLuaFunction later sends events back through the dispatcher, so init must
 * run before any event is sent, because the reference and dispatcher are set only there.
 */
package plugin.inApp;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface of the in-app billing plugin: init(listener) and
 * purchase(sku, itemType, developerPayload, prodType). Events reach the listener as {name, phase, value}.
 */
public class LuaLoader implements JavaFunction {
    /**
     * Static, so every instance shares one helper, listener reference and dispatcher; a second
     * init replaces them.
     */
    static IabHelper mHelper;
    static CoronaRuntimeTaskDispatcher dispatcher;
    static int luaFunctionReferenceKey;

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions =
                new NamedJavaFunction[]{
                        new InitWrapper(),
                        new PurchaseWrapper()
                };
        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        return 1;
    }

    public int init(LuaState L) {
        final int listener = 1;
        L.pushValue(listener);
        // ref pops the copied listener and returns a registry key that keeps the function alive
        // for later events.
        luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
        dispatcher = new CoronaRuntimeTaskDispatcher(L);

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                INAPP.init(activity, false, INAPP.mGotInventoryListener);
                // mHelper is copied only after INAPP.init has run on the UI thread, so it stays
                // unset until that runnable executes.
                mHelper = INAPP.mHelper;
            }
        });
        return 0;
    }

    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    public int purchase(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        Intent intent = new Intent(activity, GoogleIabActivity.class);
        intent.putExtra("sku", L.toString(1));
        intent.putExtra("itemType", L.toString(2));
        intent.putExtra("developerPayload", L.toString(3));
        intent.putExtra("prodType", L.toString(4));
        activity.startActivity(intent);
        return 0;
    }

    private class PurchaseWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "purchase";
        }

        @Override
        public int invoke(LuaState L) {
            return purchase(L);
        }
    }

    public void CallLuaFunction(final String name, final String phase, final String value) {
        // The task runs later against the runtime's LuaState; a failure in the listener is printed
        // and dropped, not thrown to the caller.
        dispatcher.send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                try {
                    LuaState L = runtime.getLuaState();
                    L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                    L.newTable(0, 3);
                    int eventTableIndex = L.getTop();
                    L.pushString(name);
                    L.setField(eventTableIndex, "name");
                    L.pushString(phase);
                    L.setField(eventTableIndex, "phase");
                    L.pushString(value);
                    L.setField(eventTableIndex, "value");
                    // Calls the listener with the event table as its one argument and discards any
                    // return values.
                    L.call(1, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
