// Stand-in for the library pl.brightinventions.slf4android (not served by any registry here),
// written from the callers in this tree: only the members they use.
package pl.brightinventions.slf4android;

import org.slf4j.helpers.MessageFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends a record's message, with its parameters put into the {} placeholders, followed by the
 * stack trace of its throwable if it has one.
 */
public class MessageValueSupplier {

    public void append(LogRecord record, StringBuilder builder) {
        String message = record.getMessage();
        Object[] parameters = record.getParameters();
        if (message != null && parameters != null && parameters.length > 0) {
            message = MessageFormatter.arrayFormat(message, parameters).getMessage();
        }
        builder.append(message);
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter writer = new StringWriter();
            thrown.printStackTrace(new PrintWriter(writer));
            builder.append('\n').append(writer);
        }
    }
}
