/*
 * Builds the comma-separated content string and the target number for an SMS message from two
 * "$tag$:value" constants and an application ID read from the jar manifest. getMtContent joins the
 * message value with getApplicationID's result and fixed fields. getApplicationID scans
 * META-INF/MANIFEST.MF through ReadAppIdFromManiFest and parseLine, and falls back to a built-in
 * ID when no entry is found.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SmsConfig
{
  public static String MTCONTENT = "$sms_mtcontent$:MT_CONTENT_PLACEHOLDER";
  public static String SPNUMBER = "$sms_spnumber$:100000000";
  public static String key = "YOUR_KEY";

  public static String getSpNumber()
  {
    // Keeps only the text after the first ':', dropping the "$sms_spnumber$" tag.
    return SPNUMBER.substring(SPNUMBER.indexOf(":") + 1);
  }

  public static String getMtContent()
  {
    // The result has six fields: the message value, the application ID, "1", "0000" and two empty
    // fields, e.g. "MT_CONTENT_PLACEHOLDER,<id>,1,0000,," ending with two commas.
    StringBuffer sb = new StringBuffer();
    sb.append(MTCONTENT.substring(MTCONTENT.indexOf(":") + 1));
    sb.append(",");
    sb.append(getApplicationID());
    sb.append(",");
    sb.append("1");
    sb.append(",");
    sb.append("0000");
    sb.append(",");
    sb.append("");
    sb.append(",");
    sb.append("");

    return sb.toString();
  }

  private static String ReadAppIdFromManiFest(String key) {
    DataInputStream inputstream = null;
    try {
      inputstream = new DataInputStream(new SmsConfig().getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));

      StringBuffer sb = new StringBuffer();
      int ch;
      // Reads one byte at a time and casts each straight to a char; the loop ends at end of stream
      // (-1) or at a zero byte.
      while ((ch = inputstream.read()) > 0) {
        if ((ch == 13) || (ch == 10)) {
          String line = sb.toString();
          // A CR LF pair ends a line twice; the second break sees the already-cleared buffer and
          // is skipped here.
          if ((line == null) || (line.equals(""))) {
            continue;
          }

          String[] result = parseLine(line);
          if ((result != null) && (result[0].equals(key))) {
            return result[1];
          }
          sb = new StringBuffer();
        } else {
          sb.append((char)ch);
        }
      }
    }
    catch (Exception e) {
      System.out.println("read manifest fail");
    } finally {
      if (inputstream != null)
        try {
          inputstream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    return null;
  }

  private static String getApplicationID() {
    String appid = ReadAppIdFromManiFest("ApplicationID");
    if (appid == null) {
      appid = "00010010010100101010";
    }

    return appid;
  }

  private static String[] parseLine(String line)
  {
    if ((line == null) || (line.equals(""))) {
      return null;
    }
    int split = line.indexOf(":");
    String[] result = new String[2];
    result[0] = line.substring(0, split);
    // Skips the colon and the single space after it, so "ApplicationID: 42" gives
    // {"ApplicationID", "42"}.
    result[1] = line.substring(split + 2, line.length());
    return result;
  }
}
