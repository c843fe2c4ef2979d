/*
 * Streams one URL into a fresh temporary file in fixed-size chunks. The constructor opens both the
 * connection and the output file. Callers then alternate readChunk and writeChunk until readChunk
 * returns false. They must call cleanup afterwards, which closes both streams on a background
 * thread but leaves the file on disk for the caller.
 */
package update;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class UpdateDownload
{
	public final int bufferSize;
	public final int contentLength;
	public final BufferedInputStream input;
	public final File outputFile;
	public final FileOutputStream output;

	public final byte[] buffer;
	/**
	 * Byte count from the last readChunk; it is -1 once the stream has ended, and writeChunk must
	 * not be called in that state.
	 */
	public int bytesRead = -1;

	public UpdateDownload(final Context context, final String stringUrl, final int bufferSize) throws StorageException, NetworkException
	{
		this.bufferSize = bufferSize;

		Log.i("Download started");

		// Open input stream
		try
		{
			final URL url = new URL(stringUrl);
			final URLConnection connection = url.openConnection();
			// Is -1 when the server sends no length, so callers must substitute their own
			// estimate.
			contentLength = connection.getContentLength();
			input = new BufferedInputStream(connection.getInputStream(), 8192);
		}
		catch (final IOException e)
		{
			Log.e("Could not open connection", e);
			throw new NetworkException();
		}

		// Open output stream
		outputFile = UpdateFiles.createTempFile(context);
		if (outputFile == null)
		{
			// Closes the input that is already open, so the connection is not left open when no
			// temporary file can be made.
			cleanup();
			throw new StorageException();
		}
		try
		{
			output = new FileOutputStream(outputFile.getPath());
		}
		catch (final IOException e)
		{
			Log.e("Cannot write to temporary output file", e);
			cleanup();
			throw new StorageException();
		}

		// Create buffer
		buffer = new byte[bufferSize];
	}

	/**
	 * Closes the input and output stream on a background thread. Does not
	 * delete the temporary output file.
	 */
	public void cleanup()
	{
		Log.i("Download finished");
		final Thread t = new Thread()
		{
			@Override
			public void run()
			{
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (final IOException e)
					{
						Log.e("close failed", e);
					}
				}
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (final IOException e)
					{
						Log.e("close failed", e);
					}
				}
			}
		};
		t.start();
	}

	public int getBytesRead()
	{
		return bytesRead;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public File getFile()
	{
		return outputFile;
	}

	public boolean readChunk() throws NetworkException, MemoryException
	{
		try
		{
			// May fill less than bufferSize; only the first bytesRead bytes of buffer are valid
			// for the next writeChunk.
			bytesRead = input.read(buffer, 0, bufferSize);
			return bytesRead != -1;
		}
		// out of memory?
		catch (final OutOfMemoryError e)
		{
			Log.e("read failed: " + e);
			throw new MemoryException();
		}
		catch (final IOException e)
		{
			Log.e("read failed", e);
			throw new NetworkException();
		}
	}

	public void writeChunk() throws StorageException
	{
		try
		{
			// Writes exactly what the last readChunk returned, so the two calls must alternate.
			output.write(buffer, 0, bytesRead);
		}
		catch (final IOException e)
		{
			Log.e("write failed", e);
			throw new StorageException();
		}
	}
}
