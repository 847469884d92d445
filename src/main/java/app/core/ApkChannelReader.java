/*
 * Extracts a channel id from an APK by walking its ZIP structure from the end. It finds the
 * end-of-central-directory record, follows it to the central directory, checks for the APK signing
 * block just before that, and scans the block's id-value pairs for one fixed id. Malformed or
 * absent structures yield an empty string, and only I/O errors propagate.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ApkChannelReader {
  public static final Pattern CHANNEL_ID_PATTERN = Pattern.compile("^U[A-F0-9]{12}$");
  public static final Pattern INVITE_PATTERN = Pattern.compile("\"invite\"\\s*:\\s*\"(U[A-F0-9]{12})\"");
  public static final byte[] APK_SIG_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

  // Reads the channel id stored in the APK signing block; returns "" when there is none.
  public static String readChannelId(File file) throws IOException {
    if (!file.isFile()) {
      return "";
    }
    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
      long length = randomAccessFile.length();
      if (length < 22) {
        return "";
      }
      // The record is 22 bytes plus a comment of at most 65535 bytes, so the last 65557 bytes must
      // contain it.
      int tailSize = (int) Math.min(length, 65557L);
      long tailStart = length - tailSize;
      byte[] tail = new byte[tailSize];
      randomAccessFile.seek(tailStart);
      randomAccessFile.readFully(tail);
      int eocdIndex = -1;
      int pos = tailSize - 22;
      while (true) {
        if (pos < 0) {
          break;
        }
        // A candidate counts only if its stored comment length makes the record end exactly at the
        // file end, which rejects signature bytes that happen to sit inside a comment.
        if (tail[pos] == 80 && tail[pos + 1] == 75 && tail[pos + 2] == 5 && tail[pos + 3] == 6 && pos + 22 + ((tail[pos + 20] & 255) | ((tail[pos + 21] & 255) << 8)) == tailSize) {
          eocdIndex = pos;
          break;
        }
        pos--;
      }
      if (eocdIndex < 0) {
        return "";
      }
      long eocdOffset = tailStart + eocdIndex;
      ByteBuffer eocd = ByteBuffer.wrap(tail, eocdIndex, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
      long centralDirSize = eocd.getInt(12) & 4294967295L;
      long centralDirOffset = eocd.getInt(16) & 4294967295L;
      // All-ones values mark ZIP64, which is rejected, and the offset must leave room for the
      // 24-byte footer read next.
      if (centralDirSize == 4294967295L || centralDirOffset == 4294967295L || centralDirOffset < 32 || centralDirOffset > eocdOffset || centralDirSize + centralDirOffset > eocdOffset) {
        return "";
      }
      byte[] footer = new byte[24];
      randomAccessFile.seek(centralDirOffset - 24);
      randomAccessFile.readFully(footer);
      for (int i = 0; i < 16; i++) {
        if (footer[i + 8] != APK_SIG_MAGIC[i]) {
          return "";
        }
      }
      // The size excludes its own leading 8-byte field. Example: size 4096 with the directory at
      // 100000 puts the pairs at 95904 and the leading copy at 95896, and gives 4096 − 24 = 4072
      // bytes of pairs.
      long blockSize = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
      if (blockSize < 24 || blockSize > 16777216 || blockSize > centralDirOffset - 8) {
        return "";
      }
      long blockStart = centralDirOffset - blockSize;
      byte[] header = new byte[8];
      randomAccessFile.seek(blockStart - 8);
      randomAccessFile.readFully(header);
      if (ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getLong() != blockSize) {
        return "";
      }
      byte[] pairs = new byte[(int) (blockSize - 24)];
      randomAccessFile.seek(blockStart);
      randomAccessFile.readFully(pairs);
      ByteBuffer pairBuffer = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
      // Each pair is an 8-byte length, a 4-byte id and then length − 4 value bytes.
      while (pairBuffer.remaining() >= 12) {
        long pairLength = pairBuffer.getLong();
        if (pairLength < 4 || pairLength > pairBuffer.remaining()) {
          return "";
        }
        int pairId = pairBuffer.getInt();
        int valueLength = (int) (pairLength - 4);
        if (pairId != 1146309705) {
          ((Buffer) pairBuffer).position(pairBuffer.position() + valueLength);
        } else {
          // The first pair with this id decides the result, whether or not it holds a match.
          if (valueLength <= 0 || valueLength > 4096) {
            return "";
          }
          byte[] value = new byte[valueLength];
          pairBuffer.get(value);
          String text = new String(value, StandardCharsets.UTF_8).trim();
          if (CHANNEL_ID_PATTERN.matcher(text).matches()) {
            return text;
          }
          Matcher matcher = INVITE_PATTERN.matcher(text);
          return matcher.find() ? matcher.group(1) : "";
        }
      }
      return "";
    }
  }
}
