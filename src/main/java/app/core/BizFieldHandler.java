/*
 * Field callback for the object under a response's data field. It stores biz_code as an int,
 * streams a biz_data object through DataFieldHandler to the text writer and sink, and copies other
 * fields to the main writer and sink until biz_data has been seen. The one-element arrays are
 * shared with the caller and carry results back out.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.IOException;

public final class BizFieldHandler implements PathPredicate {
  public final OutputSink sink;
  public final BufferedWriter writer;
  public final boolean[] bodySeen;
  public final int[] bizOut;
  public final JsonStreamReader reader;
  public final OutputSink textSink;
  public final BufferedWriter textWriter;

  public BizFieldHandler(int[] bizOut, JsonStreamReader reader, boolean[] bodySeen, BufferedWriter textWriter, OutputSink textSink, BufferedWriter writer, OutputSink sink) {
    this.bizOut = bizOut;
    this.reader = reader;
    this.bodySeen = bodySeen;
    this.textWriter = textWriter;
    this.textSink = textSink;
    this.writer = writer;
    this.sink = sink;
  }

  @Override
  public final boolean matches(String fieldName) throws IOException {
    if ("biz_code".equals(fieldName)) {
      int[] codes = this.bizOut;
      JsonStreamReader jsonReader = this.reader;
      codes[0] = jsonReader.readInt();
      return true;
    }
    boolean isBizData = "biz_data".equals(fieldName);
    JsonStreamReader objectReader = this.reader;
    boolean[] seen = this.bodySeen;
    if (isBizData && objectReader.peek() == 123) {
      seen[0] = true;
      DataFieldHandler dataFieldHandler = new DataFieldHandler(objectReader, this.textWriter, this.textSink);
      objectReader.readObject(dataFieldHandler);
      return true;
    }
    // Once the body has been read, later sibling fields are left unhandled by returning false.
    if (seen[0]) {
      return false;
    }
    return objectReader.copyField(fieldName, this.writer, this.sink);
  }
}
