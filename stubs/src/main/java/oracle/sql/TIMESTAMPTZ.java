/*
 * Stand-in for the database vendor's JDBC TIMESTAMPTZ type (oracle.sql.TIMESTAMPTZ of its JDBC
 * driver), which no public registry serves. It replaces only what this project's binary XML
 * encoder and decoder use: an XML Schema date, time or dateTime (with or without a time zone)
 * turned into a 13-byte form and read back to the same kind of lexical value. The byte form:
 * century + 100, year of century + 100, month, day, hour + 1, minute + 1, second + 1, nanoseconds
 * (4 bytes, big-endian), zone hours + 20, zone minutes + 60. Month and day 0 mean no date, hour
 * byte 0 no time, zone bytes 0 no time zone. The connection is not used.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TIMESTAMPTZ
{
  private static final Pattern DATE_TIME = Pattern.compile(
    "(-?\\d{4,})-(\\d\\d)-(\\d\\d)(?:T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d{1,9}))?)?(Z|[+-]\\d\\d:\\d\\d)?");
  private static final Pattern TIME = Pattern.compile(
    "(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d{1,9}))?(Z|[+-]\\d\\d:\\d\\d)?");

  private final byte[] bytes;

  public TIMESTAMPTZ(Connection conn, String s) throws SQLException
  {
    bytes = parse(s.trim());
  }

  public TIMESTAMPTZ(byte[] bytes) throws SQLException
  {
    if (bytes == null || bytes.length != 13)
      throw new SQLException("a timestamp takes 13 bytes");
    this.bytes = bytes.clone();
  }

  public byte[] toBytes()
  {
    return bytes.clone();
  }

  /**
   * The value in the lexical form it was made from (date, time or dateTime).
   */
  public String stringValue() throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    int month = bytes[2];
    if (month != 0)
    {
      int year = ((bytes[0] & 0xFF) - 100) * 100 + ((bytes[1] & 0xFF) - 100);
      if (year < 0)
      {
        sb.append('-');
        year = -year;
      }
      pad(sb, year, 4).append('-');
      pad(sb, month, 2).append('-');
      pad(sb, bytes[3], 2);
    }
    if (bytes[4] != 0)
    {
      if (month != 0)
        sb.append('T');
      pad(sb, bytes[4] - 1, 2).append(':');
      pad(sb, bytes[5] - 1, 2).append(':');
      pad(sb, bytes[6] - 1, 2);
      int nanos = ((bytes[7] & 0xFF) << 24) | ((bytes[8] & 0xFF) << 16) |
                  ((bytes[9] & 0xFF) << 8) | (bytes[10] & 0xFF);
      if (nanos != 0)
      {
        StringBuilder f = new StringBuilder();
        pad(f, nanos, 9);
        int end = f.length();
        while (f.charAt(end - 1) == '0')
          end--;
        sb.append('.').append(f, 0, end);
      }
    }
    if (bytes[11] != 0)
    {
      int h = bytes[11] - 20;
      int m = bytes[12] - 60;
      if (h == 0 && m == 0)
        sb.append('Z');
      else
      {
        boolean neg = h < 0 || m < 0;
        sb.append(neg ? '-' : '+');
        pad(sb, Math.abs(h), 2).append(':');
        pad(sb, Math.abs(m), 2);
      }
    }
    return sb.toString();
  }

  private static StringBuilder pad(StringBuilder sb, int v, int width)
  {
    String s = Integer.toString(v);
    for (int i = s.length(); i < width; i++)
      sb.append('0');
    return sb.append(s);
  }

  /**
   * The driver's TIMESTAMPTZ stores date and time normalized to UTC; this stub stores them as
   * written, not shifted by the zone.
   */
  private static byte[] parse(String s) throws SQLException
  {
    byte[] b = new byte[13];
    String frac = null;
    String zone;
    Matcher m = DATE_TIME.matcher(s);
    if (m.matches())
    {
      int year = Integer.parseInt(m.group(1));
      int month = Integer.parseInt(m.group(2));
      int day = Integer.parseInt(m.group(3));
      if (month < 1 || month > 12 || day < 1 || day > 31 || Math.abs(year) > 9999)
        throw new SQLException("not a date: " + s);
      int sign = year < 0 ? -1 : 1;
      b[0] = (byte)(sign * (Math.abs(year) / 100) + 100);
      b[1] = (byte)(sign * (Math.abs(year) % 100) + 100);
      b[2] = (byte)month;
      b[3] = (byte)day;
      if (m.group(4) != null)
        setTime(b, s, m.group(4), m.group(5), m.group(6));
      frac = m.group(7);
      zone = m.group(8);
    }
    else
    {
      m = TIME.matcher(s);
      if (!m.matches())
        throw new SQLException("not a date or time: " + s);
      setTime(b, s, m.group(1), m.group(2), m.group(3));
      frac = m.group(4);
      zone = m.group(5);
    }
    if (frac != null)
    {
      StringBuilder f = new StringBuilder(frac);
      while (f.length() < 9)
        f.append('0');
      int nanos = Integer.parseInt(f.toString());
      b[7] = (byte)(nanos >>> 24);
      b[8] = (byte)(nanos >>> 16);
      b[9] = (byte)(nanos >>> 8);
      b[10] = (byte)nanos;
    }
    if (zone != null)
    {
      int h = 0, mi = 0;
      if (!zone.equals("Z"))
      {
        int sign = zone.charAt(0) == '-' ? -1 : 1;
        h = sign * Integer.parseInt(zone.substring(1, 3));
        mi = sign * Integer.parseInt(zone.substring(4, 6));
        if (Math.abs(h) > 14 || Math.abs(mi) > 59)
          throw new SQLException("bad time zone: " + s);
      }
      b[11] = (byte)(h + 20);
      b[12] = (byte)(mi + 60);
    }
    return b;
  }

  private static void setTime(byte[] b, String s, String h, String mi, String sec) throws SQLException
  {
    int hour = Integer.parseInt(h);
    int minute = Integer.parseInt(mi);
    int second = Integer.parseInt(sec);
    if (hour > 24 || minute > 59 || second > 60)
      throw new SQLException("not a time: " + s);
    b[4] = (byte)(hour + 1);
    b[5] = (byte)(minute + 1);
    b[6] = (byte)(second + 1);
  }
}
