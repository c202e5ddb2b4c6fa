package com.jetbrains.launcher.util.log4j;

import com.jetbrains.launcher.log.Console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.function.Supplier;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.StringLayout;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AbstractWriterAppender;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.WriterManager;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.jetbrains.annotations.NotNull;

/**
 * An appender that uses {@link Console} instead of System.err / System.out.
 * The target stream is looked up on every write.
 */
@Plugin(name = "LauncherConsole", category = "Core", elementType = "appender")
public class LauncherConsoleAppender extends AbstractWriterAppender<WriterManager> {

    public static class Builder<B extends Builder<B>> extends AbstractAppender.Builder<B>
            implements org.apache.logging.log4j.core.util.Builder<LauncherConsoleAppender> {

        /**
         * Set from the "error" attribute in the configuration; false selects Console.getOut, true
         * selects Console.getErr.
         */
        @PluginBuilderAttribute
        private boolean error = false;

        @Override
        public LauncherConsoleAppender build() {
            final StringLayout layout = (StringLayout) getLayout();
            // The layout is cast to StringLayout first, so a configured layout that is not a
            // StringLayout fails here with ClassCastException.
            final StringLayout actualLayout = layout != null ? layout : PatternLayout.createDefaultLayout();
            return new LauncherConsoleAppender(getName(), actualLayout, getFilter(), getManager(error, actualLayout), isIgnoreExceptions(), getPropertyArray());
        }

        public B setError(final boolean error) {
            this.error = error;
            return asBuilder();
        }
    }

    /**
     * Carries what the factory needs to make a manager; the writer is built by the caller before
     * the manager lookup, so an existing manager leaves it unused.
     */
    private static class FactoryData {

        private final StringLayout layout;
        private final String name;
        private final Writer writer;

        /**
         * Constructor.
         * @param writer The Writer.
         * @param type The name of the target.
         * @param layout A Layout must be provided.
         */
        private FactoryData(final Writer writer, final String type, final StringLayout layout) {
            this.writer = writer;
            this.name = type;
            this.layout = layout;
        }
    }

    /**
     * Factory to create the WriterManager.
     */
    private static class WriterManagerFactory implements ManagerFactory<WriterManager, FactoryData> {

        /**
         * Create the Manager.
         * @param name The name of the entity to manage.
         * @param data The data required to create the entity.
         * @return The WriterManager.
         */
        @Override
        public WriterManager createManager(final String name, final FactoryData data) {
            // The final true tells the manager to write the layout's header when it starts.
            return new WriterManager(data.writer, data.name, data.layout, true);
        }
    }

    private static final WriterManagerFactory factory = new WriterManagerFactory();

    /**
     * Creates a Console Appender.
     *
     * @param layout The layout to use; the default pattern layout is used if null.
     * @param filter The Filter to associate with the Appender.
     * @param name The name of the Appender (required).
     * @param bError If true, writes go to the error stream, otherwise to the output stream.
     * @param ignoreExceptions If {@code "true"} exceptions will be logged and suppressed. If {@code "false"}
     *            errors will be logged and then passed to the application.
     * @return The appender, or null if no name was given.
     */
    @PluginFactory
    public static LauncherConsoleAppender createAppender(
            StringLayout layout,
            final Filter filter,
            final String name,
            final boolean bError,
            final boolean ignoreExceptions) {

        // Returning null rather than throwing lets the configuration go on without this appender.
        if (name == null) {
            LOGGER.error("No name provided for WriterAppender");
            return null;
        }

        // Null falls back to the default pattern layout, as the builder does.
        layout = (layout == null ? PatternLayout.createDefaultLayout() : layout);

        return new LauncherConsoleAppender(name, layout, filter, getManager(bError, layout), ignoreExceptions, null);
    }

    private static WriterManager getManager(final boolean bError, final StringLayout layout) {

        final OutputStream stream = new ConsoleOutputStream(bError);

        final Writer writer = createWriter(stream);

        // Gives two managers at most, "console(error=true)" and "console(error=false)", which
        // keeps the two targets apart.
        String managerType = "console(error=" + bError + ")";

        // WriterManager.getManager shares one manager per name, so every appender with the same
        // error flag reuses the first writer; the factory only runs when no manager with that name
        // exists yet.
        return WriterManager.getManager(managerType, new FactoryData(writer, managerType, layout), factory);
    }

    @PluginBuilderFactory
    public static <B extends Builder<B>> B newBuilder() {
        return new Builder<B>().asBuilder();
    }

    private LauncherConsoleAppender(final String name, final StringLayout layout, final Filter filter,
                                    final WriterManager manager, final boolean ignoreExceptions,
                                    Property[] properties) {
        // The true argument asks for a flush after each event, so lines reach the console without
        // waiting for a buffer to fill.
        super(name, layout, filter, ignoreExceptions, true, properties, manager);
    }

    private static OutputStreamWriter createWriter(final OutputStream os) {
        // Uses the platform default charset to turn the layout's characters back into bytes.
        return new OutputStreamWriter(os);
    }

    private static class ConsoleOutputStream extends OutputStream {
        /**
         * Holds a lookup, not a stream, so each write and flush goes to whatever Console returns
         * at that moment, even if it changed after configuration.
         */
        private final Supplier<PrintStream> printStreamFn;

        /**
         * Picks the target once at construction, while the actual stream is still fetched on every
         * call.
         */
        private ConsoleOutputStream(boolean error) {
            if (error) {
                printStreamFn = Console::getErr;
            } else {
                printStreamFn = Console::getOut;
            }
        }

        @Override
        public void write(int b) throws IOException {
            printStreamFn.get().write(b);
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            printStreamFn.get().write(b);
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            printStreamFn.get().write(b, off, len);
        }

        @Override
        public void flush() {
            printStreamFn.get().flush();
        }

        @Override
        public void close() { }
    }
}
