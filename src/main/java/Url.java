/*
 * Splits a URL string into scheme, authority, user info, path, query and fragment. It also
 * resolves a reference against a base URL and removes dot segments from the result. decode turns
 * escapes and chars into UTF-8 bytes and decodes those bytes back into a string. host takes the
 * bare host name out of a URL string.
 */
import java.io.ByteArrayOutputStream;

public class Url
{

public String scheme, authority, path, query, fragment;

public String user, password;



public Url(String s)
{
  int i;
  if ((i = s.indexOf('#')) != -1)
  {
    fragment = s.substring(i + 1);
    s = s.substring(0, i);
  }
  if ((i = s.indexOf('?')) != -1)
  {
    query = s.substring(i + 1);
    s = s.substring(0, i);
  }
  if (isAbsolute(s))
  {
    scheme = s.substring(0, i = s.indexOf(':'));
    s = s.substring(i + 1);
  }
  if (s.startsWith("//"))
  {
    if ((i = s.indexOf('/', 2)) == -1) i = s.length();
    authority = s.substring(2, i);
    s = s.substring(i);
    if ((i = authority.lastIndexOf('@')) != -1)
    {
      user = authority.substring(0, i);
      if ((i = user.indexOf(':')) != -1)
      {
        password = user.substring(i + 1);
        user = user.substring(0, i);
      }
    }
  }
  path = s;
}



// resolves ref against base (RFC 3986, section 5.2)

public Url(Url base, String ref)
{
  Url r = new Url(ref);
  fragment = r.fragment;
  query = r.query;
  scheme = r.scheme != null ? r.scheme : base.scheme;
  if (r.scheme != null || r.authority != null)
  {
    authority = r.authority;
    path = removeDots(r.path);
  }
  else
  {
    authority = base.authority;
    // An empty reference path keeps the base path, and also the base query when the reference has
    // none.
    if (r.path.length() == 0)
    {
      path = base.path;
      if (query == null) query = base.query;
    }
    else if (r.path.startsWith("/"))
      path = removeDots(r.path);
    else if (base.authority != null && base.path.length() == 0)
      path = removeDots(Common.concat("/", r.path));
    else
      path = removeDots(Common.concat(base.path.substring(0, base.path.lastIndexOf('/') + 1), r.path));
  }
}



private static String removeDots(String in)
{
  StringBuffer out = new StringBuffer();
  while (in.length() > 0)
  {
    if (in.startsWith("../") || in.startsWith("./"))
      in = in.substring(in.indexOf('/') + 1);
    else if (in.startsWith("/./") || in.equals("/."))
      in = in.length() == 2 ? "/" : in.substring(2);
    else if (in.startsWith("/../") || in.equals("/.."))
    {
      in = in.length() == 3 ? "/" : in.substring(3);
      String done = out.toString();
      // A "/.." step removes the last segment already written, together with its '/'. With
      // "/a/../c", out becomes "/a", is cut back to "", and then "/c" is appended.
      out.setLength(done.lastIndexOf('/') == -1 ? 0 : done.lastIndexOf('/'));
    }
    else if (in.equals(".") || in.equals(".."))
      in = "";
    else
    {
      int i = in.indexOf('/', 1);
      if (i == -1) i = in.length();
      out.append(in.substring(0, i));
      in = in.substring(i);
    }
  }
  return out.toString();
}



public static boolean isAbsolute(String s)
{
  int end = s.indexOf(':');
  for (int i = 0; i < end; i++)
  {
    char c = Character.toLowerCase(s.charAt(i));
    if (!(c >= 'a' && c <= 'z' || i > 0 && (Character.isDigit(c) || "+-.".indexOf(c) != -1)))
      return false;
  }
  // Only a letter followed by letters, digits, '+', '-' or '.' before the first ':' makes a
  // scheme, so "a/b:c" is relative. A string with no ':' or with a leading ':' is relative too.
  return end > 0;
}



public static String unescape(String s)
{
  return decode(s, false);
}



// %XX and, with rawBytes, chars up to 0xFF are bytes; the bytes are read as UTF-8 and those that form none are dropped

static String decode(String s, boolean rawBytes)
{
  if (s == null) return null;
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  for (int i = 0; i < s.length(); i++)
  {
    char c = s.charAt(i);
    int hi, lo;
    if (c == '%' && i + 2 < s.length() && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
        && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0)
    {
      bytes.write(hi << 4 | lo);
      i += 2;
    }
    else if (c < 0x80 || rawBytes && c < 0x100)
      bytes.write(c);
    else
    {
      if (c < 0x800)
        bytes.write(0xC0 | c >> 6);
      else
      {
        bytes.write(0xE0 | c >> 12);
        bytes.write(0x80 | c >> 6 & 0x3F);
      }
      bytes.write(0x80 | c & 0x3F);
    }
  }
  byte[] b = bytes.toByteArray();
  StringBuffer sb = new StringBuffer();
  for (int i = 0; i < b.length; i++)
  {
    int c = b[i] & 0xFF;
    int n = c < 0x80 ? 0 : c < 0xC2 ? -1 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : c < 0xF5 ? 3 : -1;
    // Lead bytes from 0x80 to 0xC1 and from 0xF5 up are skipped one byte at a time, as are
    // sequences that would run past the end.
    if (n < 0 || i + n >= b.length) continue;
    int j = 1;
    for (c &= n == 0 ? 0x7F : 0x3F >> n; j <= n && (b[i + j] & 0xC0) == 0x80; j++)
      c = c << 6 | b[i + j] & 0x3F;
    // A bad continuation byte drops only the lead byte, and the loop resumes at the next byte
    // because i is not advanced. For %C3%A9, c becomes 0x03 << 6 | 0x29 = 0xE9.
    if (j <= n) continue;
    if (c >= 0x10000)
      sb.append((char) (0xD7C0 + (c >> 10))).append((char) (0xDC00 | c & 0x3FF));
    else
      sb.append((char) c);
    i += n;
  }
  return sb.toString();
}



// host without user info and port

public static String host(String url)
{
  String a = url == null ? null : new Url(url).authority;
  if (a == null) return null;
  a = a.substring(a.lastIndexOf('@') + 1);
  int i = a.lastIndexOf(':');
  // A ':' counts as a port separator only when it comes after any ']', so "[::1]:8080" gives
  // "[::1]" while "[::1]" is kept whole.
  return i > a.lastIndexOf(']') ? a.substring(0, i) : a;
}
}
