package testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Crashlytics, which MyApplication starts, hands an uncaught exception on to the handler that was
 * there before it, and exits the process when there is none: on a plain JVM there is none, so one
 * stray exception would end the whole test run. Android always has one; Robolectric's Android-like
 * handler (log it, like AndroidRuntime) stands for it, installed before the app is created.
 */
class AndroidCrashHandler : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // This hook runs before the application is created, so Robolectric installs the handler
        // before Crashlytics looks for one.
        System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true")
    }
}
