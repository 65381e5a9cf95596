/*
 * Attaches itself as a log4j appender to one class's category when constructed and detaches when
 * closed, so try-with-resources bounds the capture. contains searches the rendered messages
 * collected in between.
 */
package utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects what a class logs, for the tools whose result is their log.
 */
public class LogCapture extends AppenderSkeleton implements AutoCloseable {

    /**
     * A copy-on-write list lets append add lines from logging threads while the test iterates over
     * them.
     */
    private final List<String> m_lines = new CopyOnWriteArrayList<>();
    private final Category m_category;

    public LogCapture(Class<?> type) {
        m_category = Category.getInstance(type);
        m_category.addAppender(this);
    }

    public boolean contains(String text) {
        return m_lines.stream().anyMatch(line -> line.contains(text));
    }

    public List<String> lines() {
        return m_lines;
    }

    @Override
    protected void append(LoggingEvent event) {
        m_lines.add(event.getRenderedMessage());
    }

    @Override
    public void close() {
        m_category.removeAppender(this);
    }

    @Override
    public boolean requiresLayout() {
        // Only the rendered message is stored, so no layout is required.
        return false;
    }
}
