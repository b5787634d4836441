/*
 * Rebuilds a PNG image from a packed resource: the stream starts with a UTF name of a ".d" file in
 * the same directory, followed by up to 30000 data bytes. loadImage reads both, then splices the
 * static tables together with the data and the paletteChunk bytes, and hands the result to
 * Image.createImage. The first eight data bytes are written into pngSignatureChunk and the next
 * four follow it, so the data must hold at least 12 bytes. A missing resource or a read failure
 * returns null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImageLoader
{
  /**
   * Indexes 16 to 23 are overwritten on each loadImage call, so this shared table keeps the last
   * image's values between calls.
   */
  private static final byte[] pngSignatureChunk = new byte[]
  {
    -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
    0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
    0, 0, 0, 0, 8, 3, 0, 0, 0
  };
  private static final byte[] pngEndChunk = new byte[]
  {
    0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
    96, -126
  };
  private static final byte[] pngTransparencyChunk = new byte[]
  {
    0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
    -26, -40, 102
  };

  public static Image loadImage(String path)
  {
    InputStream input;
    DataInputStream dataInput;
    byte[] readBuffer = null;
    byte[] imageData = null;
    byte[] paletteChunk = null;
    String fileName = path;
    int offset = 0;
    int prefixLength = 0;
    input = null;
    dataInput = null;
    try {
        input = new String().getClass().getResourceAsStream(path);
        if (input == null) {
            return null;
        }
        dataInput = new DataInputStream(input);
        // Each finished step appends a character, so a full load leaves "123abcde45" and a failure
        // shows the last step reached.
        GameCanvas.progressMark += "1";
        // Strips one leading segment per pass while summing the cut lengths. Example: "/img/a.bin"
        // cuts 1 then 4, so prefixLength is 5 and path becomes "/img/".
        while (fileName.indexOf("/") >= 0) {
            offset = fileName.indexOf("/") + 1;
            fileName = fileName.substring(offset, fileName.length());
            prefixLength += offset;
        }
        GameCanvas.progressMark += "2";
        path = path.substring(0, prefixLength);
        // The name read here is resolved in the same directory, so a name "pal" under "/img/"
        // loads "/img/pal.d".
        paletteChunk = readResourceBytes(path + dataInput.readUTF() + ".d");
        GameCanvas.progressMark += "3";
        readBuffer = new byte[30000];
        // The rest of the stream, up to 30000 bytes, is the image data.
        offset = readAll(dataInput, readBuffer);
        GameCanvas.progressMark += "a";
        imageData = new byte[offset];
        System.arraycopy(readBuffer, 0, imageData, 0, imageData.length);
        GameCanvas.progressMark += "b";
        readBuffer = null;
        GameCanvas.progressMark += "c";
        dataInput.close();
        GameCanvas.progressMark += "d";
        input.close();
        GameCanvas.progressMark += "e";
        GameCanvas.progressMark += "4";
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    // Assemble a PNG: signature and IHDR (size from the data), IHDR CRC, palette, transparency, image chunks, IEND.
    byte[] pngBytes = new byte[pngSignatureChunk.length + 4 + paletteChunk.length + pngTransparencyChunk.length + imageData.length - 12 + pngEndChunk.length];
    offset = 0;

    // Data bytes 0 to 7 go into the table before it is copied, so they land at the same indexes in
    // pngBytes.
    pngSignatureChunk[16] = imageData[0];
    pngSignatureChunk[17] = imageData[1];
    pngSignatureChunk[18] = imageData[2];
    pngSignatureChunk[19] = imageData[3];
    pngSignatureChunk[20] = imageData[4];
    pngSignatureChunk[21] = imageData[5];
    pngSignatureChunk[22] = imageData[6];
    pngSignatureChunk[23] = imageData[7];
    System.arraycopy(pngSignatureChunk, 0, pngBytes, offset, pngSignatureChunk.length);

    offset += pngSignatureChunk.length;
    // Data bytes 8 to 11 follow the table directly, which is why the last data copy starts at
    // index 12.
    pngBytes[(offset++)] = imageData[8];
    pngBytes[(offset++)] = imageData[9];
    pngBytes[(offset++)] = imageData[10];
    pngBytes[(offset++)] = imageData[11];
    System.arraycopy(paletteChunk, 0, pngBytes, offset, paletteChunk.length);
    offset += paletteChunk.length;

    System.arraycopy(pngTransparencyChunk, 0, pngBytes, offset, pngTransparencyChunk.length);
    offset += pngTransparencyChunk.length;

    System.arraycopy(imageData, 12, pngBytes, offset, imageData.length - 12);
    offset += imageData.length - 12;

    System.arraycopy(pngEndChunk, 0, pngBytes, offset, pngEndChunk.length);
    GameCanvas.progressMark += "5";
    return Image.createImage(pngBytes, 0, pngBytes.length);
  }

  /**
   * Holds the resource's bytes, at most 1000. Any exception gives null.
   */
  private static byte[] readResourceBytes(String path)
  {
    InputStream input = null;
    byte[] result = null;
    try {
      input = new String().getClass().getResourceAsStream(path);
      byte[] buffer = new byte[1000];
      // A missing resource gives a null stream, so readAll throws and the catch turns that into
      // null.
      result = new byte[readAll(input, buffer)];
      System.arraycopy(buffer, 0, result, 0, result.length);
      input.read(result);
      input.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();

      result = null;
    }
    return result;
  }

  /**
   * Reads until the stream ends or the buffer is full, and returns the number of bytes read.
   */
  private static int readAll(InputStream input, byte[] buffer) throws IOException
  {
    int length = 0;
    int count;
    // A read of zero or less ends the loop, including -1 at end of stream. Example: a 12000-byte
    // stream into 30000 bytes returns 12000, while a 40000-byte stream returns 30000 and leaves
    // the rest unread.
    while ((length < buffer.length) && ((count = input.read(buffer, length, buffer.length - length)) > 0)) {
      length += count;
    }
    return length;
  }
}
