/*
 * Reads a file of fixed-length records in chunks of up to rowsPerChunk records into one reused
 * buffer. Callers loop on hasMoreData, which fills the buffer and sets rowsInChunk, and then read
 * that many records from buffer(). reset rewinds to the first record and close releases the file.
 */
package com.SoldeBex.Shared;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class BinaryFileChunkScanner
{

	protected String		filePath	= "";
	protected long			fileLength;
	protected int			recordLength	= 1;
	protected int			recordCount;
	protected int			rowsPerChunk	= 10000 * 5;
	protected int			chunkBytes;
	protected ByteBuffer	chunkBuffer;
	protected RandomAccessFile file;
	public int				recordPosition	= 0;
	public int				rowsInChunk		= 0;

	public BinaryFileChunkScanner(String file, int recordLength) throws Exception
	{
		String[] strings = GenericObjectListener.getCachedStrings();
		try
		{
			this.filePath = file;
			this.file = new RandomAccessFile(file, "");
			this.fileLength = this.file.length();
			this.recordLength = recordLength;
			// Integer division drops a trailing partial record: 1000 bytes at 240 bytes each gives
			// 4 records. A record length of zero throws here, and the error is logged and
			// rethrown.
			this.recordCount = (int) (this.fileLength / this.recordLength);
			this.chunkBytes = this.recordLength * this.rowsPerChunk;
			this.chunkBuffer = ByteBuffer.allocate(this.chunkBytes);
			this.reset();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}

		try
		{
			if (strings == null)
				ExceptionMonitor.setCachedWords(new int[2]);
		}
		catch (Exception ex)
		{
			throw passThrough(ex);
		}
	}

	public ByteBuffer buffer()
	{
		return this.chunkBuffer;
	}

	public int numberOfRowsInChunk()
	{
		return this.rowsInChunk;
	}

	public boolean hasMoreData() throws Exception
	{
		try
		{
			if (this.recordPosition >= this.recordCount)
				return false;

			int recordsLeft = this.recordCount - this.recordPosition;
			this.rowsInChunk = this.rowsPerChunk;
			// The last chunk is short: with 120000 records, the chunks hold 50000, 50000 and 20000
			// rows.
			this.rowsInChunk = Math.min(this.rowsInChunk, recordsLeft);
			int bytesToRead = this.rowsInChunk * this.recordLength;
			this.file.read(this.chunkBuffer.array(), 0, bytesToRead);
			// Advancing the position by whole chunks is what lets the first check end the caller's
			// loop.
			this.recordPosition += this.rowsInChunk;
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}

	}

	public void reset() throws Exception
	{
		try
		{
			this.file.seek(0);
			this.recordPosition = 0;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void close() throws Exception
	{
		try
		{
			this.file.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// Returns the given exception unchanged
	private static Exception passThrough(Exception xtream)
	{
		return xtream;
	}
}
