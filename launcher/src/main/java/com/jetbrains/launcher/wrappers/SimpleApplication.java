/*
 * Launches an ordinary Java program by reflection. start treats the first application argument as
 * a class name, loads that class, finds its public main(String[]) and invokes it with the
 * remaining arguments. The same instance serves as the running service, while configuring is
 * handed to a no-op MockConfiguringService. The status moves from STARTING to RUNNING just before
 * main is invoked, and to SHUTTING_DOWN when shutdown is called.
 */
package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ApplicationFacadeAdapter2;
import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The simple implementation which analyzes the startup parameters and:
 * <ul>
 *   <li> launches specified <em>main class</em> when {@link #start(com.jetbrains.launcher.contexts.StartupContext)}
 *   method is called.</li>
 *   <li> considers the app as RUNNING once the main class is about to be launched, until {@link #shutdown(com.jetbrains.launcher.contexts.ShutdownContext)}
 *   is called.</li>
 * </ul>
 *
 */
public class SimpleApplication extends ApplicationFacadeAdapter2 implements RunningService {
    /**
     * The field is volatile so that a status written by one thread is seen by getStatus on
     * another. It stays STARTING through argument parsing and class lookup, so a failure there
     * never reports RUNNING.
     */
    @NotNull
    private volatile Status myStatus = Status.STARTING;

    @NotNull
    @Override
    public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
        // Returns a fresh no-op configurer on each call.
        return new MockConfiguringService();
    }

    @NotNull
    @Override
    public RunningService createRunningService(@NotNull ApplicationContext context) {
        return this;
    }

    @Override
    public void start(@NotNull StartupContext context) throws StartupException {
        // parse command line assuming that the first argument is the name of the main class
        // and the rest arguments should be passed to it

        List<String> args = context.getCommandLine().getApplicationArguments();
        if (args.isEmpty()) {
            // main class is not specified => fail
            throw new StartupException("Application main class is not specified in arguments");
        }

        // For arguments ["com.example.Main", "a", "b"], the class name is "com.example.Main" and
        // main receives ["a", "b"]. With only a class name, main receives an empty array.
        String mainClassName = args.get(0);
        Class<?> mainClass = loadMainClass(mainClassName);
        Method mainMethod = findMainMethod(mainClass);

        // extract main method arguments
        String[] mainMethodArgs = args.subList(1, args.size()).toArray(new String[args.size() - 1]);

        // The status is set before the call because invoke returns only when main does. For a
        // long-lived program, getStatus reports RUNNING for that whole time.
        myStatus = Status.RUNNING;
        try {
            // The cast to Object makes invoke pass the array as the single String[] parameter
            // instead of spreading its elements as varargs.
            mainMethod.invoke(null, (Object) mainMethodArgs);
        } catch (IllegalAccessException e) {
            throw new StartupException(
                    "Failed to access main method in class: " + mainClass.getName() + ", modifiers: " + mainMethod.getModifiers(), e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by main itself, so the StartupException's message and
            // cause describe that failure rather than the reflection wrapper.
            Throwable targetException = e.getTargetException();
            throw new StartupException("Failed to invoke main method in class " + mainClass.getName() + ": " + targetException.getMessage(), targetException);
        }
    }

    @NotNull
    private static Class<?> loadMainClass(@NotNull String className) throws StartupException {
        try {
            // The context class loader is used, and initialize=true runs static initializers now.
            // An initializer that throws surfaces as an ExceptionInInitializerError, not a
            // StartupException.
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new StartupException("Failed to find main class: " + className, e);
        }
    }

    @NotNull
    private static Method findMainMethod(@NotNull Class<?> mainClass) throws StartupException {
        try {
            // getMethod finds only public methods, including inherited ones, so a non-public main
            // ends in NoSuchMethodException.
            return mainClass.getMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            throw new StartupException("Failed to find main method in class: " + mainClass.getName(), e);
        }
    }

    @NotNull
    @Override
    public StatusDescriptor getStatus(@NotNull StatusContext context) throws StatusException {
        return new StatusDescriptor(myStatus, null);
    }

    @NotNull
    @Override
    public AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException {
        // Only records the new status and returns the suggested exit code unchanged. Nothing here
        // stops the running main.
        myStatus = Status.SHUTTING_DOWN;
        return context.getSuggestedExitCode();
    }
}
