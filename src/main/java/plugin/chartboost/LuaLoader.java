package plugin.chartboost;

import android.content.Context;
import android.os.Process;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only the "invoke(LuaState)" function is called by Corona. All other functions in this class are
 * provided as a convenience for you to call from your "invoke(LuaState)" function.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * This corresponds to the event name, e.g. [Lua] event.name
     */
    private static final String EVENT_NAME = "PluginChartboostevent";
    Chartboost cb;
    CoronaRuntimeTaskDispatcher dispatcher;
    int luaFunctionReferenceKey;
    /**
     * Reported to Lua as the event's "status" field. cache() and didCacheInterstitial set it, and
     * show() leaves it unchanged.
     */
    boolean interestialCached = false;
    /**
     * Reported to Lua as "adLoaded". It starts true, so events sent before any load failure say
     * loaded. Only a failed interstitial load sets it false, and only a later successful cache
     * sets it back.
     */
    boolean adLoaded = true;
    /**
     * Read by the delegate's shouldDisplayInterstitial: hide() clears it to refuse later displays,
     * and show() sets it again.
     */
    boolean displayAd = true;
    Context context;

    /**
     * Constructor
     */
    public LuaLoader() {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        // Construction needs a live Corona activity because every SDK call below is posted to its
        // UI thread.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }

        fParentActivity = activity;
        context = fParentActivity;
        // Registers for runtime lifecycle callbacks; only onExiting acts on them.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * Note that this method will be called every time a new CoronaActivity has been launched.
     * This means that you'll need to re-initialize this plugin here.
     * <p>
     * Warning: This method is not called on the main UI thread.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        System.out.println("lua Invoke called");
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions =
                new NamedJavaFunction[]{
                        new InitWrapper(),
                        new ShowWrapper(),
                        new CacheWrapper(),
                        new MemoryWrapper(),
                        new HideWrapper()
                };
        // require() passes the module name as argument 1, so the functions land in a table under
        // whatever name the script required.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua
        // library.
        return 1;
    }

    /**
     * Called after the Corona runtime has been created and just before executing the "main.lua"
     * file.
     * <p>
     * Warning: This method is not called on the main thread.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
     * Provides a pointer to the Lua state that can be used to retrieve values
     * from "main.lua".
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has executed the "main.lua" file.
     * <p>
     * Warning: This method is not called on the main thread.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been suspended which pauses all rendering,
     * audio, timers,
     * and other Corona related operations. This can happen when another Android activity (ie:
     * window) has
     * been displayed, when the screen has been powered off, or when the screen lock is shown.
     * <p>
     * Warning: This method is not called on the main thread.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been resumed after a suspend.
     * <p>
     * Warning: This method is not called on the main thread.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Called just before the Corona runtime terminates.
     * <p>
     * This happens when the Corona activity is being destroyed which happens when the user
     * presses
     * the Back button on the activity, when the native.requestExit() method is called in Lua,
     * or
     * when the activity's finish() method is called. This does not mean that the application
     * is
     * exiting.
     * <p>
     * Warning: This method is not called on the main thread.
     *
     * @param runtime Reference to the CoronaRuntime object that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Ends the whole app process, not only this runtime, so no plugin state such as the
        // listener reference, dispatcher or Chartboost session outlives the activity.
        Process.killProcess(Process.myPid());
    }

    /**
     * Lua signature: init(appId, appSignature, listener). The listener must be argument 3. It is
     * referenced in the registry so it stays alive after this call returns and CallLuaFunction can
     * fetch it.
     */
    public int init(LuaState L) {
        final int listener = 3;
        L.pushValue(listener);
        luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
        // The dispatcher is tied to this Lua state. CallLuaFunction uses it, so events can only be
        // delivered after init has run.
        dispatcher = new CoronaRuntimeTaskDispatcher(L);

        final String appId = L.toString(1);
        final String appSignature = L.toString(2);

        // Chartboost is set up on the UI thread because Lua calls arrive on another thread. The
        // delegate passed to onCreate is what routes SDK events back to Lua. cb stays null until
        // this runnable runs, and show() and cache() check for that.
        fParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                cb = Chartboost.sharedChartboost();
                cb.onCreate(fParentActivity, appId, appSignature,
                        chartBoostDelegate);
                cb.onStart(fParentActivity);
                cb.startSession();
            }
        });

        return 0;
    }

    private class InitWrapper implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "init";
        }

        /**
         * This method is called when the Lua function is called
         *
         * @param L Reference to the Lua state
         *          Needed to retrieve the Lua function's parameters
         * @return Returns the number of arguments being returned by the Lua function
         */
        @Override
        public int invoke(LuaState L) {
            return init(L);
        }

    }

    public int show(LuaState L) {

        // Lua signature: show(location).
        final String location = L.toString(1);

        // Set before posting so shouldDisplayInterstitial allows this display even after an
        // earlier hide().
        displayAd = true;

        System.out.println("121212121 lua show location "
                + location);

        fParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("121212121 cb.showInterstitial(location) called... " + location);
                if (cb != null) {
                    cb.showInterstitial(location);
                }
            }
        });

        return 0;
    }

    private class ShowWrapper implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "show";
        }

        /**
         * This method is called when the Lua function is called
         *
         * @param L Reference to the Lua state
         *          Needed to retrieve the Lua function's parameters
         * @return Returns the number of arguments being returned by the Lua function
         */
        @Override
        public int invoke(LuaState L) {
            return show(L);
        }

    }

    /**
     * Does not close an interstitial already on screen. It only makes shouldDisplayInterstitial
     * refuse later ones until show() is called.
     */
    public int hide() {
        displayAd = false;
        return 0;
    }

    private class HideWrapper implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "hide";
        }

        /**
         * This method is called when the Lua function is called
         *
         * @param L Reference to the Lua state
         *          Needed to retrieve the Lua function's parameters
         * @return Returns the number of arguments being returned by the Lua function
         */
        @Override
        public int invoke(LuaState L) {
            return hide();
        }

    }

    /**
     * Lua signature: cache(location). The listener gets a "cache" event either at once, when the
     * location is already cached, or later from didCacheInterstitial. A failed load sends no event
     * and only sets adLoaded false.
     */
    public int cache(LuaState L) {
        final String location = L.toString(1);
        System.out.println("lua cache location "
                + location);
        fParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (cb != null) {
                    if (cb.hasCachedInterstitial(location)) {
                        interestialCached = true;
                        CallLuaFunction("cache", location);
                    } else {
                        interestialCached = false;
                        cb.cacheInterstitial(location);
                    }
                }
            }
        });
        return 0;
    }

    private class CacheWrapper implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "cache";
        }

        /**
         * This method is called when the Lua function is called
         *
         * @param L Reference to the Lua state
         *          Needed to retrieve the Lua function's parameters
         * @return Returns the number of arguments being returned by the Lua function
         */
        @Override
        public int invoke(LuaState L) {
            return cache(L);
        }

    }

    /**
     * Prints the JVM heap in use, in bytes. For example, a total of 32 MB with 12 MB free prints
     * 20971520. Returns nothing to Lua.
     */
    public int memoryPrint(LuaState L) {
        System.out.println("Memor Print");
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        long usedSize = totalSize - freeSize;
        System.out.println("usedSize: " + usedSize);
        return 0;
    }

    private class MemoryWrapper implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "memoryPrint";
        }

        /**
         * This method is called when the Lua function is called
         *
         * @param L Reference to the Lua state
         *          Needed to retrieve the Lua function's parameters
         * @return Returns the number of arguments being returned by the Lua function
         */
        @Override
        public int invoke(LuaState L) {
            return memoryPrint(L);
        }

    }

    /**
     * Posts to the UI thread, then the dispatcher runs the task on the Lua thread, so the Lua
     * state is only touched inside executeUsing. adLoaded and interestialCached are read when the
     * task runs, not when the event was raised.
     */
    private void CallLuaFunction(final String phase, final String locationToReturn) {

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();
                            // Load the Lua event listener onto the stack.
                            L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                            // Create the "event" table that will be passed to the Lua listener.
                            L.newTable(0, 1);
                            // Store the subject to the "event" table.
                            int eventTableIndex = L.getTop();
                            L.pushString(EVENT_NAME);
                            L.setField(eventTableIndex, "name");
                            L.pushString(phase);
                            L.setField(eventTableIndex, "phase");
                            L.pushBoolean(adLoaded);
                            L.setField(eventTableIndex, "adLoaded");
                            L.pushBoolean(interestialCached);
                            L.setField(eventTableIndex, "status");
                            L.pushString(locationToReturn);
                            L.setField(eventTableIndex, "locationToReturn");
                            // Attempt to call the event listener.
                            final int numberOfArguments = 1; // Number of arguments to pass to the listener.
                            final int numberOfResults = 0; // Number of return values the listener is expected to return.
                            // Pops the listener and the event table. Errors from the listener are
                            // caught below and printed, not passed back to the SDK.
                            L.call(numberOfArguments, numberOfResults);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                dispatcher.send(task);
            }
        });

    }

    private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            // This is how hide() takes effect: the SDK asks here before each interstitial display.
            return displayAd;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldDisplayLoadingViewForMoreApps() {
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps() {
            return true;
        }

        @Override
        public boolean shouldDisplayMoreApps() {
            return true;
        }

        @Override
        public void didFailToLoadInterstitial(String location) {
            // No Lua event is sent for a failed load; the flag is carried by the next event sent.
            adLoaded = false;
        }

        @Override
        public void didFailToLoadMoreApps() {
        }

        @Override
        public void didCacheInterstitial(String location) {
            adLoaded = true;
            interestialCached = true;
            CallLuaFunction("cache", location);
        }

        @Override
        public void didCacheMoreApps() {
        }

        @Override
        public void didDismissInterstitial(String location) {

        }

        @Override
        public void didDismissMoreApps() {
        }

        @Override
        public void didCloseInterstitial(String location) {
            // The close and click events carry an empty location.
            CallLuaFunction("close", "");
        }

        @Override
        public void didCloseMoreApps() {
        }

        @Override
        public void didClickInterstitial(String location) {
            CallLuaFunction("click", "");
        }

        @Override
        public void didClickMoreApps() {
        }

        @Override
        public void didShowInterstitial(String location) {

        }

        @Override
        public void didShowMoreApps() {
        }

        @Override
        public boolean shouldRequestInterstitialsInFirstSession() {
            return true;
        }

    };

    /**
     * Set once in the constructor; all Chartboost calls run on this activity's UI thread.
     */
    private CoronaActivity fParentActivity;
}
