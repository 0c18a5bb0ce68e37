/*
 * Wraps one read-write JSR-75 FileConnection at a time. open() closes the previous connection
 * before opening a new one. The other methods act on the current connection, so they need a
 * successful open() first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// one JSR-75 FileConnection at a time

public class FileHandle
{

private FileConnection connection;

private long offset;   // where write() puts the buffer (storageMode 4)



public boolean open(String url)
{
  close();
  try
  {
    connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
    return true;
  }
  catch (Exception e)
  {
    return false;
  }
}



public boolean exists()
{
  return connection.exists();
}



public long size() throws IOException
{
  return connection.fileSize();
}



public void create() throws IOException
{
  connection.create();
}



public void delete() throws IOException
{
  connection.delete();
}



public OutputStream openOutput(long offset) throws IOException
{
  // In storageMode 4 the caller gets a memory buffer and the offset is remembered. A later write()
  // then puts the whole buffer into the file at that position in one stream.
  this.offset = offset;
  return Common.storageMode == 4 ? new ByteArrayOutputStream() : connection.openOutputStream(offset);
}



public void write(byte[] data) throws IOException
{
  OutputStream out = connection.openOutputStream(offset);
  out.write(data);
  out.close();
}



public long freeSpace()
{
  return connection.availableSize();
}



public void close()
{
  Common.close(connection);
  connection = null;
}
}
