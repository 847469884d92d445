/*
 * Field callback for the top level of a response object. It reads code as an int into codeOut,
 * reads a data object with BizFieldHandler, and reports any other field as unhandled. With
 * BizFieldHandler and DataFieldHandler it forms a three-level chain, each level passing the shared
 * arrays, writers and sinks down.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.IOException;

public final class CodeFieldHandler implements PathPredicate {
  public final OutputSink sink;
  public final BufferedWriter writer;
  public final boolean[] bodySeen;
  public final int[] codeOut;
  public final int[] dataHolder;
  public final JsonStreamReader reader;
  public final OutputSink textSink;
  public final BufferedWriter textWriter;

  public CodeFieldHandler(int[] codeOut, JsonStreamReader reader, int[] dataHolder, boolean[] bodySeen, BufferedWriter textWriter, OutputSink textSink, BufferedWriter writer, OutputSink sink) {
    this.codeOut = codeOut;
    this.reader = reader;
    this.dataHolder = dataHolder;
    this.bodySeen = bodySeen;
    this.textWriter = textWriter;
    this.textSink = textSink;
    this.writer = writer;
    this.sink = sink;
  }

  @Override
  public final boolean matches(String fieldName) throws IOException {
    if ("code".equals(fieldName)) {
      int[] codes = this.codeOut;
      JsonStreamReader jsonReader = this.reader;
      codes[0] = jsonReader.readInt();
      return true;
    }
    JsonStreamReader objectReader = this.reader;
    if (!"data".equals(fieldName) || objectReader.peek() != 123) {
      return false;
    }
    // dataHolder becomes BizFieldHandler's bizOut, so the nested biz_code ends up in
    // dataHolder[0].
    int[] bizCodes = this.dataHolder;
    BufferedWriter bufferedWriter = this.textWriter;
    OutputSink outputSink = this.textSink;
    BizFieldHandler bizFieldHandler = new BizFieldHandler(bizCodes, objectReader, this.bodySeen, bufferedWriter, outputSink, this.writer, this.sink);
    objectReader.readObject(bizFieldHandler);
    return true;
  }
}
