package com.brirevex.issuesdb

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host does what a device does at start: it installs the manifest's
 * providers, so androidx.startup initialises WorkManager before IssuesDbApplication.onCreate.
 * The sandbox's statics outlive each test's Application, so the initialisers' singletons are
 * cleared first.
 */
class IssuesDbRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        clearStatic(loader, "androidx.startup.AppInitializer", "sInstance")
        clearStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance")
        clearStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance")
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun clearStatic(loader: ClassLoader, className: String, field: String) {
        Class.forName(className, false, loader).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
