package com.learn.touch;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs the app's tests as a new process would start: before Robolectric creates LTApp from the
 * manifest, a fresh stand-in server starts, with tutorly.baseUrl pointing at it (TestApp.begin);
 * after the test it stops and the app's process-wide singletons are dropped (TestApp.end).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Must come before super.beforeTest, where the application is created and the base URL
        // property must already be set.
        sandbox.bootstrappedClass(TestApp.class).getMethod("begin").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // The bootstrapped method's class belongs to the sandbox loader, so this loads the
            // same TestApp copy that begin ran in.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(TestApp.class.getName())
                    .getMethod("end").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
