/*
 * Stand-in for the database vendor's JDBC NUMBER type (oracle.sql.NUMBER of its JDBC driver),
 * which no public registry serves. It replaces only what this project's binary XML encoder and
 * decoder use: a decimal number turned into a compact byte form and read back from it. The byte
 * form: zero is the single byte 0x80; otherwise an exponent byte and up to 20 base-100 digit
 * bytes, positive numbers with exponent byte 0xC1 + e and digits d + 1, negative numbers with
 * exponent byte 0x3E - e, digits 101 - d and a closing 102 when under 20 digits (e is the
 * base-100 exponent of the first digit). At most 22 bytes.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class NUMBER
{
  private final BigDecimal value;

  /**
   * @param s a decimal number, as in xs:decimal
   * @param scale digits kept after the point
   */
  public NUMBER(String s, int scale) throws SQLException
  {
    try
    {
      BigDecimal v = new BigDecimal(s.trim());
      if (scale >= 0 && v.scale() > scale)
        throw new SQLException("more than " + scale + " digits after the point: " + s);
      value = v;
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("not a number: " + s, e);
    }
    toBytes(value);
  }

  /**
   * Reads a number back from its byte form.
   */
  public NUMBER(byte[] bytes) throws SQLException
  {
    value = fromBytes(bytes);
  }

  public byte[] toBytes() throws SQLException
  {
    return toBytes(value);
  }

  /**
   * The number as plain decimal text, without trailing zeros after the point.
   */
  public String stringValue()
  {
    if (value.signum() == 0)
      return "0";
    BigDecimal v = value.stripTrailingZeros();
    if (v.scale() < 0)
      v = v.setScale(0);
    return v.toPlainString();
  }

  private static byte[] toBytes(BigDecimal v) throws SQLException
  {
    if (v.signum() == 0)
      return new byte[] { (byte)0x80 };
    BigDecimal a = v.abs().stripTrailingZeros();
    String digits = a.unscaledValue().toString();
    int point = digits.length() - a.scale();
    if (Math.floorMod(point, 2) != 0)
    {
      digits = "0" + digits;
      point++;
    }
    if (digits.length() % 2 != 0)
      digits = digits + "0";
    int pairs = digits.length() / 2;
    int exp = Math.floorDiv(point, 2) - 1;
    int first = 0;
    while (first < pairs - 1 && digits.charAt(2 * first) == '0' && digits.charAt(2 * first + 1) == '0')
    {
      first++;
      exp--;
    }
    int last = pairs - 1;
    while (last > first && digits.charAt(2 * last) == '0' && digits.charAt(2 * last + 1) == '0')
      last--;
    int n = last - first + 1;
    if (n > 20 || exp > 62 || exp < -65)
      throw new SQLException("number out of range: " + v);
    boolean neg = v.signum() < 0;
    byte[] b = new byte[1 + n + (neg && n < 20 ? 1 : 0)];
    b[0] = (byte)(neg ? 0x3E - exp : 0xC1 + exp);
    for (int i = 0; i < n; i++)
    {
      int d = Integer.parseInt(digits.substring(2 * (first + i), 2 * (first + i) + 2));
      b[1 + i] = (byte)(neg ? 101 - d : d + 1);
    }
    if (neg && n < 20)
      b[b.length - 1] = (byte)102;
    return b;
  }

  private static BigDecimal fromBytes(byte[] b) throws SQLException
  {
    if (b == null || b.length == 0)
      throw new SQLException("empty number");
    int b0 = b[0] & 0xFF;
    if (b0 == 0x80 && b.length == 1)
      return BigDecimal.ZERO;
    boolean neg = (b0 & 0x80) == 0;
    int exp = neg ? 0x3E - b0 : b0 - 0xC1;
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (int i = 1; i < b.length; i++)
    {
      int x = b[i] & 0xFF;
      if (neg && x == 102)
        break;
      int d = neg ? 101 - x : x - 1;
      if (d < 0 || d > 99)
        throw new SQLException("bad number byte " + x);
      if (d < 10)
        sb.append('0');
      sb.append(d);
      n++;
    }
    if (n == 0)
      throw new SQLException("number without digits");
    BigDecimal v = new BigDecimal(new BigInteger(sb.toString()), 2 * (n - 1 - exp));
    return neg ? v.negate() : v;
  }
}
