import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Net
{

public static HttpConnection open(String url, int mode) throws IOException
{
  // MIDP answers a name without a scheme by IllegalArgumentException; MicroEmulator would fail on an index instead
  if (url.indexOf(':') < 1) throw new IllegalArgumentException(url);
  // mode is a Connector access mode, such as Common.connectionMode (3, READ_WRITE).
  return (HttpConnection) Connector.open(url, mode);
}
}
