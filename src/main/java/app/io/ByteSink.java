/*
 * Contract for a byte destination that takes single bytes or array slices, then flushes.
 */
package app.io;

import app.data.DataReadException;

public interface ByteSink {
   void writeByte(int i);

   void write(byte[] data, int offset, int length);

   void flush() throws DataReadException;
}
