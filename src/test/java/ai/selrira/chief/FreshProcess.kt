package ai.selrira.chief

import ai.selrira.chief.diagnostics.MainLoop
import androidx.lifecycle.ViewModelProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Robolectric gives each test a new Application but keeps static state, where a process would start afresh: before
 *  each test's app is made, forget the main loop's guard and the view-model factory (which would hand the previous
 *  test's Application to this test's models). Registered in META-INF/services. Also trusts the stand-in server's
 *  certificate. */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // The stand-in server's https side has a self-signed certificate: the app's clients trust it (and no other
        // host is reached from the tests).
        System.setProperty("javax.net.ssl.trustStore", checkNotNull(FreshProcess::class.java.getResource("/standin-tls.p12")).path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
        MainLoop::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(MainLoop, false)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
