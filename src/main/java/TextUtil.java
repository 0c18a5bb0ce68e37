/**
 * String helpers for paths and names. fileName keeps what follows the last '/', and folder keeps
 * everything up to and including it, so folder("a/b.txt") is "a/" and a path without '/' gives "".
 * safeName turns every char that is not a letter, digit, '.', '-', '_' or space into '_'.
 * decodeCp1251 moves chars 0xC0–0xFF onto the run starting at U+0410, and maps 0xA8 and 0xB8 to
 * U+0401 and U+0451. base64 encodes len bytes starting at off and pads the last group with '='.
 */
public class TextUtil
{

private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";



public static String fileName(String path)
{
  return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
}



public static String folder(String path)
{
  return path == null ? "" : path.substring(0, path.lastIndexOf('/') + 1);
}



public static String extension(String name)
{
  int i = name.lastIndexOf('.');
  return i == -1 ? "" : name.substring(i);
}



public static String safeName(String s)
{
  if (s == null) return null;
  StringBuffer sb = new StringBuffer(s);
  for (int i = 0; i < sb.length(); i++)
  {
    char c = sb.charAt(i);
    if (!(Character.isLowerCase(c) || Character.isUpperCase(c) || Character.isDigit(c) || ".-_ ".indexOf(c) != -1))
      sb.setCharAt(i, '_');
  }
  return sb.toString();
}



public static String decodeCp1251(String s)
{
  StringBuffer sb = new StringBuffer(s);
  for (int i = 0; i < sb.length(); i++)
  {
    char c = sb.charAt(i);
    if (c >= 0xC0 && c <= 0xFF)
      sb.setCharAt(i, (char) (c - 0xC0 + 0x410));
    else if (c == 0xA8)
      sb.setCharAt(i, '\u0401');
    else if (c == 0xB8)
      sb.setCharAt(i, '\u0451');
  }
  return sb.toString();
}



public static char[] base64(byte[] data, int off, int len)
{
  char[] out = new char[(len + 2) / 3 * 4];
  for (int i = 0, o = 0; i < len; i += 3)
  {
    int n = (data[off + i] & 0xFF) << 16 | (i + 1 < len ? (data[off + i + 1] & 0xFF) << 8 : 0)
        | (i + 2 < len ? data[off + i + 2] & 0xFF : 0);
    for (int k = 0; k < 4; k++)
      out[o++] = i + k <= len ? BASE64.charAt(n >> (18 - 6 * k) & 0x3F) : '=';
  }
  return out;
}
}
