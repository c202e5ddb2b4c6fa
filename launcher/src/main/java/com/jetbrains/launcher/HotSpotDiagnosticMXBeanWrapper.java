/*
 * Reaches the HotSpot diagnostic MXBean by class name and calls its dumpHeap method through
 * reflection. On a JVM without that class, the wrapper simply reports failure. The proxy and the
 * method are resolved once per instance in field initializers, and any failure there leaves the
 * field null.
 */
package com.jetbrains.launcher;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HotSpot has some extended functionality, this class represents it.
 */
public class HotSpotDiagnosticMXBeanWrapper {
    @NotNull private static final String MXBEAN_CLASS_NAME =
            "com.sun.management.HotSpotDiagnosticMXBean";
    @NotNull private static final String MXBEAN_NAME =
            "com.sun.management:type=HotSpotDiagnostic";

    @Nullable private final Object myHotSpotDiagnosticMXBean = createHotSpotDiagnosticMXBean();
    /**
     * This initializer reads the bean field, so it must stay declared after it; with the order
     * swapped, it would see null and the method would never be found.
     */
    @Nullable private final Method myDumpHeapMethod = getDumpHeapMethod(myHotSpotDiagnosticMXBean);

    @Nullable
    private static Object createHotSpotDiagnosticMXBean() {
        try {
            final Class<?> mxBeanClass = Class.forName(MXBEAN_CLASS_NAME);
            final MBeanServer mxBeanServer = ManagementFactory.getPlatformMBeanServer();
            return ManagementFactory.newPlatformMXBeanProxy(mxBeanServer, MXBEAN_NAME, mxBeanClass);
        }
        catch (Throwable ignore) {
            return null;
        }
    }

    @Nullable
    private static Method getDumpHeapMethod(@Nullable final Object bean) {
        try {
            // A null bean short-circuits to null, so a failed bean lookup needs no separate check
            // here.
            return bean == null ? null : bean.getClass().getMethod("dumpHeap", String.class, boolean.class);
        }
        catch (Throwable ignore) {
            return null;
        }
    }

    public boolean dumpHeapToFile(@NotNull final File file) {
        if (myHotSpotDiagnosticMXBean == null || myDumpHeapMethod == null) {
            return false;
        }
        try {
            // The false argument asks for all objects rather than only live ones; any exception
            // from the call turns into a false result below.
            myDumpHeapMethod.invoke(myHotSpotDiagnosticMXBean, file.getAbsolutePath(), false);
            return true;
        }
        catch (Throwable ignore) {}
        return false;
    }
}
