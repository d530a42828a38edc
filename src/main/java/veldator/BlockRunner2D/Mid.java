/*
 * MIDlet entry point that starts a game thread, loads persisted user state and application
 * properties, and keeps that state in an encrypted record store. startApp creates the Display and
 * a Thread on its first call; run calls loadSettings, creates the GameCanvas, blocks in
 * canvas.runLoop and then quits. saveState and loadState write and read one "ud" record holding
 * length-prefixed strings, a long and an int. writeRecord and readRecord pass those bytes through
 * the block cipher in encrypt, decrypt and teaBlock, and loadSettings derives the flags and URLs
 * kept in the static fields.
 */
package veldator.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet
  implements Runnable
{
  public static Mid midlet;
  public static Display display;
  public static Thread thread;
  public static GameCanvas canvas;
  public static String zedId = "";
  public static String persistedNameA = "";
  public static String persistedNameB = "";
  public static long persistedTime = 0L;

  /**
   * Taken from the "pw_cu" application property, or "NONE" when that property is absent.
   */
  public static String carrierCode = null;

  public static String pageHost = null;

  public static String gatewayUrl = null;
  public static boolean sflagOne = false;
  public static boolean pageEnabled = false;
  public static boolean sflagTwo = false;
  public static boolean sflagThree = false;

  public static short[] defaultIndexes = { 0, 1, 2, 3, 4 };

  public static int operatorIndex = -1;

  static
  {
    String[] langKeys = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" };

    String[] langLabels = { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" };

    String[] langOperators = { "", "", "", "", "" };
  }

  public Mid()
  {
  }

  public void startApp()
  {
    // Only the first call builds the display and the game thread; later calls, such as a resume
    // after pauseApp, just show the canvas again. midlet is set before the thread starts because
    // run reaches it through loadSettings.
    if (midlet == null) {
      midlet = this;
      display = Display.getDisplay(this);

      thread = new Thread(this);
      thread.start();
    }

    if (canvas != null) {
      display.setCurrent(canvas);
    }
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    GameCanvas.collectGarbage();
    if (canvas != null) {
      canvas.collectGarbageLater();
      canvas.collectGarbageNow();
    }

    canvas = null;
  }

  protected final void quit()
  {
    try {
      destroyApp(true);
      notifyDestroyed();
    } catch (MIDletStateChangeException e) {
      e.printStackTrace();
    }
    midlet = null;
  }

  public void pauseApp()
  {
    if (canvas != null)
      canvas.hideNotify();
  }

  public void run()
  {
    loadSettings();

    if (canvas == null) {
      canvas = new GameCanvas();

      GameCanvas.midlet = this;
      display.setCurrent(canvas);
    }

    // Blocks for the whole game; quit runs only after the loop returns.
    canvas.runLoop();
    quit();
  }

  public static void saveState() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(baos);
      // The field order here must match loadState: zedId, name A, name B, the time as a long, then
      // operatorIndex as an int.
      dos.write(encodeString(zedId));

      dos.write(encodeString(persistedNameA));
      dos.write(encodeString(persistedNameB));
      dos.writeLong(persistedTime);
      dos.writeInt(operatorIndex);

      saveRecord("ud", baos);
      dos.close();
      baos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadState() {
    try {
      DataInputStream dis = readRecord("ud");

      zedId = readString(dis);

      persistedNameA = readString(dis);
      persistedNameB = readString(dis);
      persistedTime = dis.readLong();
      operatorIndex = dis.readInt();
    } catch (Exception e) {
      zedId = "";
      persistedNameA = "";
      persistedNameB = "";
      persistedTime = System.currentTimeMillis();
      operatorIndex = -1;
      saveState();
    }
  }

  public static void loadSettings() {
    loadState();
    
    midlet.getAppProperty("MIDlet-Version");
    carrierCode = midlet.getAppProperty("pw_cu");
    if (carrierCode == null) {
      carrierCode = "NONE";
    }
    // Overwrites the zedId just loaded from the record with the "zedid" property, which may be
    // null.
    zedId = midlet.getAppProperty("zedid");
    
    pageHost = midlet.getAppProperty("pg_url");
    midlet.getAppProperty("pg2_server");
    midlet.getAppProperty("pg2_port");
    
    String sflagString = midlet.getAppProperty("sflags");
    // sflagOne and pageEnabled start true only when both zedid and pg_url are set; sflags can then
    // clear sflagOne but never set it. Example: sflags "011" with both properties present gives
    // sflagOne false, sflagTwo true and sflagThree true.
    if ((zedId != null) && (pageHost != null)) {
      sflagOne = true;
      pageEnabled = true;
    }
    if ((sflagString != null) && (sflagString.length() >= 3)) {
      if (sflagOne) {
        sflagOne = sflagString.charAt(0) == '1';
      }
      sflagTwo = sflagString.charAt(1) == '1';
      sflagThree = sflagString.charAt(2) == '1';
    }
    stripNewlines();

    buildUrl(0);

    gatewayUrl = buildUrl(1);
  }

  public static void stripNewlines()
  {
    int actualLen = GameCanvas.keyMap[0].length;
    // Without sflagTwo, entries equal to 10 are dropped from keyMap[0]; the new array is exactly
    // one shorter, so keyMap[0] is expected to hold exactly one such entry.
    if (!sflagTwo) {
      actualLen--;
    }
    short[] trimmed = new short[actualLen];
    int cursor = 0;
    for (int i = 0; i < GameCanvas.keyMap[0].length; i++) {
      if ((!sflagTwo) && (GameCanvas.keyMap[0][i] == 10)) continue;
      trimmed[(cursor++)] = GameCanvas.keyMap[0][i];
    }

    GameCanvas.keyMap[0] = trimmed;
  }

  public static String buildUrl(int urlType) {
    StringBuffer urlBuilder = new StringBuffer("http://");
    urlBuilder.append(pageHost);
    urlBuilder.append("/pg/");
    switch (urlType) {
    case 0:
      urlBuilder.append("miext");
      break;
    case 1:
      urlBuilder.append("gw");
    }

    return urlBuilder.toString();
  }

  public static int detectOperator()
  {
    if (zedId == null)
      return -1;
    // Reads the first three characters of zedId as a number; a prefix with no case leaves
    // operatorIndex unchanged.
    int prefix = Integer.parseInt(zedId.substring(0, 3));
    switch (prefix) { case 353:
    case 44:
    case 1:
    case 27:
      operatorIndex = 0;
      break;
    case 33:
      operatorIndex = 1;
      break;
    case 34:
      operatorIndex = 4;
      break;
    case 39:
      operatorIndex = 3;
      break;
    case 49:
      operatorIndex = 2;
    }

    return operatorIndex;
  }

  public static void saveRecord(String name, ByteArrayOutputStream stream)
  {
    writeRecord(name, stream.toByteArray());
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static void writeRecord(String name, byte[] b)
  {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);

      // Deletes every existing record first, so the store holds only the one encrypted record
      // added below.
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int id = re.nextRecordId();
        rs.deleteRecord(id);
      }

      b = encrypt(b);

      rs.addRecord(b, 0, b.length);

      rs.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static DataInputStream readRecord(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      // Only the first enumerated record is read. The decrypted bytes still carry any zero padding
      // added by encrypt, which the readers never reach.
      byte[] data = re.nextRecord();

      ByteArrayInputStream bais = new ByteArrayInputStream(decrypt(data));
      DataInputStream dis = new DataInputStream(bais);

      rs.closeRecordStore();
      return dis;
    } catch (Exception e) {
    }
    return null;
  }

  public static String readString(DataInputStream dis) {
    try {
      // This is the one-byte length prefix written by encodeString. A zero or negative length
      // reads as "", so only strings of 1 to 127 UTF-8 bytes round-trip.
      byte strLen = dis.readByte();
      if (strLen <= 0) {
        return "";
      }
      byte[] b = new byte[strLen];
      for (int i = 0; i < strLen; i++) {
        b[i] = dis.readByte();
      }
      return new String(b, "UTF-8");
    } catch (Exception e) {
    }
    return "";
  }

  public static byte[] encodeString(String s) {
    if (s == null) {
      s = "";
    }
    byte[] utf = null;
    try {
      utf = s.getBytes("UTF-8");
    }
    catch (Exception e) {
      // Falls back to the platform default encoding if UTF-8 is unavailable.
      utf = s.getBytes();
    }

    byte[] res = new byte[utf.length + 1];
    res[0] = (byte)utf.length;
    for (int i = 0; i < utf.length; i++) {
      res[(i + 1)] = utf[i];
    }
    return res;
  }

  /**
   * Maps the key codes -1 to -8 to small control characters; every other code, including all
   * non-negative ones, becomes '\b'.
   */
  public static char keyCodeToChar(int keyCode)
  {
    switch (keyCode) {
    case -8:
      return '\t';
    case -7:
      return '\001';
    case -6:
      return '\000';
    case -5:
      return '\002';
    case -4:
      return '\004';
    case -3:
      return '\003';
    case -2:
      return '\006';
    case -1:
      return '\005';
    default:
      return '\b';
    }
  }

  static int[] teaKey = { 0, 0, 0, 0 };

  /**
   * Pads the data with zero bytes up to a multiple of 8 and enciphers each 8-byte block, so 21
   * bytes become 3 blocks, 24 bytes.
   */
  static final byte[] encrypt(byte[] data)
  {
    int blocks = data.length / 8;
    int overhang = data.length % 8;
    if (overhang > 0) {
      blocks++;
    }
    byte[] variable_data = new byte[blocks * 8];
    byte[] Result = new byte[variable_data.length];
    System.arraycopy(data, 0, variable_data, 0, data.length);
    for (int i = 0; i < blocks; i++) {
      byte[] temp = teaBlock(variable_data, i * 8, false);
      System.arraycopy(temp, 0, Result, i * 8, temp.length);
    }

    return Result;
  }

  // Encrypts or decrypts one 8-byte block with the TEA cipher
  static final byte[] teaBlock(byte[] block, int position, boolean decrypt) {
    byte[] v = block;

    int position_or = position;

    // Reads two 32-bit words little-endian from block at position. The top byte needs no mask,
    // because shifting it left by 24 pushes its sign-extension bits out. A new 8-byte array is
    // returned and the input is left unchanged.
    int v0 = v[(position_or++)] & 0xFF | (v[(position_or++)] & 0xFF) << 8 | (v[(position_or++)] & 0xFF) << 16 | v[(position_or++)] << 24;

    int v1 = v[(position_or++)] & 0xFF | (v[(position_or++)] & 0xFF) << 8 | (v[(position_or++)] & 0xFF) << 16 | v[position_or] << 24;

    int sum = 0;
    int delta = -1640531527;

    int n = 32;

    if (!decrypt) {
      while (n-- > 0) {
        v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[(sum & 0x3)];
        sum += delta;
        v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[(sum >> 11 & 0x3)];
      }
    }
    else {
      sum = -957401312;
      while (n-- > 0) {
        // Runs the rounds in reverse order: v1 is restored before v0, and delta is subtracted from
        // sum instead of added.
        v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[(sum >> 11 & 0x3)];
        sum -= delta;
        v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[(sum & 0x3)];
      }

    }

    byte[] results = new byte[8];

    // Writes the words back little-endian, matching how they were read.
    results[0] = (byte)v0;
    results[1] = (byte)(v0 >>> 8);
    results[2] = (byte)(v0 >>> 16);
    results[3] = (byte)(v0 >>> 24);

    results[4] = (byte)v1;
    results[5] = (byte)(v1 >>> 8);
    results[6] = (byte)(v1 >>> 16);
    results[7] = (byte)(v1 >>> 24);

    return results;
  }

  public static byte[] decrypt(byte[] data)
  {
    byte[] result = new byte[data.length];
    // A trailing partial block is ignored and its result bytes stay zero; output from encrypt is
    // always a multiple of 8 long.
    int blocks = data.length / 8;
    for (int i = 0; i < blocks; i++) {
      byte[] temp = teaBlock(data, i * 8, true);
      System.arraycopy(temp, 0, result, i * 8, temp.length);
    }

    return result;
  }

  static final String toHex(byte[] bytes, boolean whitespace)
  {
    // Gives two uppercase hex digits per byte, each optionally followed by a space: {0x0A, 0xFF}
    // gives "0AFF" or "0A FF ".
    StringBuffer hex = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      if (b < 16) {
        hex.append('0');
      }
      hex.append(Integer.toHexString(b));
      if (whitespace)
        hex.append(' ');
    }
    String hexStr = hex.toString().toUpperCase();
    return hexStr;
  }
}
