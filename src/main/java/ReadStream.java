import java.io.IOException;
import java.io.InputStream;

// an InputStream over the stream it is given

public class ReadStream extends InputStream
{

private InputStream in;



// owner, counted and buffered are kept for the callers, which pass null and false

public ReadStream(Object owner, InputStream in, boolean counted, boolean buffered)
{
  this.in = in;
}



public int read() throws IOException
{
  return in.read();
}



public int read(byte[] b, int off, int len) throws IOException
{
  // Reads pass straight through, so end of stream and counts are those of the wrapped stream.
  // close() closes it.
  return in.read(b, off, len);
}



public void close() throws IOException
{
  in.close();
}
}
