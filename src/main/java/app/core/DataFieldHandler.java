/*
 * Innermost field callback for a biz_data object. Every field, whatever its name, goes to
 * JsonStreamReader.copyField with the text writer and sink, and copyField's result is returned as
 * whether the field was handled.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.IOException;

public final class DataFieldHandler implements PathPredicate {
  public final BufferedWriter textWriter;
  public final JsonStreamReader reader;
  public final OutputSink textSink;

  public DataFieldHandler(JsonStreamReader reader, BufferedWriter textWriter, OutputSink textSink) {
    this.reader = reader;
    this.textWriter = textWriter;
    this.textSink = textSink;
  }

  @Override
  public final boolean matches(String fieldName) throws IOException {
    JsonStreamReader jsonReader = this.reader;
    BufferedWriter bufferedWriter = this.textWriter;
    OutputSink outputSink = this.textSink;
    return jsonReader.copyField(fieldName, bufferedWriter, outputSink);
  }
}
