/*
 * Runs an update in the background. doInBackground stores the buffer size, loads and parses the
 * product's main file, and hands the parsed result to the subclass's processResult; the main file
 * may come from a process-wide cache keyed by URL without its query string. Each checked failure
 * maps to a Result supplied by the subclass, so the task finishes with a value instead of an
 * exception. Completion or cancellation deletes temporary files, clears the manager's busy state
 * and reports the result. downloadWithProgress publishes progress every few chunks, with the
 * interval set by getStepCount.
 */
package update;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import util.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A base {@link AsyncTask} class for update tasks.
 */
public abstract class UpdateTask<Listener, LocalContentRepresentation, Event, Progress,
				Result, MainFileParserResult, Version>
				extends AsyncTask<Integer, Progress, Result>
{
	/**
	 * Static, like cache, so turning it on affects every task in the process; cache entries are
	 * matched by UrlComparator, which ignores the query string.
	 */
	public static boolean useCache = false;

	// URL string, downloaded file
	public static final Map<String, String> cache = new TreeMap<String, String>(new UrlComparator());

	public final UpdateManager<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> manager;
	public final Context context;
	public final Object localContent;
	public final String productId;
	public int bufferSize; // is initialized in doInBackground()

	/**
	 * Creates an {@link UpdateTask}.
	 */
	public UpdateTask(final UpdateManager<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> manager,
					final Context context, final Handler handlerForListeners, final String productId, final Object localContent)
	{
		super(handlerForListeners);

		this.manager = manager;
		this.context = context;
		this.productId = productId;
		this.localContent = localContent;
	}

	/**
	 * Reads a file to a string.
	 *
	 * @param file is the file to read.
	 * @return the content of {@code file}.
	 * @exception StorageException if reading failed.
	 */
	public static String readFile(final File file) throws StorageException
	{
		try (final BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			final StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so each line is rejoined with \n; a non-empty file
			// always comes back ending in \n, even if it had \r\n endings or no final newline.
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
			return sb.toString();
		}
		catch (final IOException e)
		{
			Log.e("Could not open downloaded main file", e);
			throw new StorageException();
		}
	}

	/**
	 * Calculates how often to call {@link #publishProgress(Object...)} during a
	 * download.
	 *
	 * @param fileSize is the size of the file being downloaded, in bytes.
	 *
	 * @return the step count.
	 */
	public static int getStepCount(final int fileSize)
	{
		int stepCount;
		// Result is the number of chunks between publishes. Sizes under 100000 publish every
		// chunk; larger sizes use ceil(size / 100000), e.g. 250000 gives 3.
		if (fileSize >= 100000)
		{
			stepCount = (int) Math.ceil((double) fileSize / 100000.0);
		}
		else
		{
			stepCount = 1;
		}
		return stepCount;
	}

	/**
	 * Returns the locally cached main file for {@code url}, if possible.
	 *
	 * @param url is the URL of the desired main file.
	 * @return the main file if locally available; null otherwise.
	 */
	public static String getCached(final String url)
	{
		return cache.get(url);
	}

	@Override
	public final Result doInBackground(final Integer... bufferSize)
	{
		try
		{
			// Only the first parameter is used; UpdateManager passes the download buffer size
			// here.
			this.bufferSize = bufferSize[0];
			final MainFileParserResult mainFileParserResult = loadMainFileResult();
			return processResult(mainFileParserResult);
		}
		catch (final CancelledException e)
		{
			return UpdateTask.this.onUserCancelled();
		}
		catch (final NetworkException e)
		{
			return UpdateTask.this.onNetworkError();
		}
		catch (final StorageException e)
		{
			return UpdateTask.this.onStorageError();
		}
		catch (final UpdateParseException e)
		{
			return UpdateTask.this.onParseError();
		}
		catch (final MemoryException e)
		{
			return UpdateTask.this.onMemoryError();
		}
		catch (final Exception e)
		{
			Log.e("Unknown exception", e);
			return UpdateTask.this.onUnknownError();
		}
	}

	/**
	 * Downloads a file and reports progress.
	 *
	 * @param stringUrl describes the file to download.
	 *
	 * @return the downloaded file.
	 *
	 * @exception StorageException if the file cannot be stored.
	 * @exception NetworkException if there is a network error.
	 * @exception MemoryException if there is not enough memory.
	 * @exception CancelledException if the user cancels.
	 */
	public final File downloadWithProgress(final String stringUrl)
		throws StorageException, NetworkException, MemoryException, CancelledException
	{
		UpdateDownload download = null;
		try
		{
			download = new UpdateDownload(getContext(), stringUrl, getBufferSize());

			// Read file and write to output; report progress
			final int contentLengthUnchecked = download.getContentLength();
			// With no usable length it assumes 3 * 1024 * 1024 = 3145728 bytes, so progress can
			// still be shown; e.g. a length of -1 uses 3145728.
			final int contentLength = contentLengthUnchecked > 0 ? contentLengthUnchecked : 3 * 1024 * 1024;
			if (contentLengthUnchecked <= 0)
			{
				Log.e("HTTP download size too small. Ignoring progress. Size: " + contentLengthUnchecked);
			}
			int chunkCount = 0;
			int totalBytesRead = 0;
			int realContentLength = contentLength;
			// The read happens before the cancellation check, so after a cancel one chunk may be
			// read but not written.
			while (download.readChunk() && !isCancelled())
			{
				chunkCount += 1;
				download.writeChunk();
				final int bytesRead = download.getBytesRead();
				totalBytesRead += bytesRead;
				// The step is recomputed from the current estimate, so doubling the estimate also
				// widens the step. E.g. a length of 250000 gives a step of 3, so progress is
				// published every third chunk.
				if (chunkCount % getStepCount(realContentLength) == 0)
				{
					// If the actual download size exceeds the reported
					// download size, adjust the latter to prevent progress
					// from exceeding 100%.
					if (totalBytesRead > realContentLength)
					{
						// E.g. with an estimate of 3145728 and 3200000 bytes read, the estimate
						// becomes 6291456, so progress shows about 51% instead of passing 100%.
						realContentLength *= 2;
					}
					publishProgress(createProgress(totalBytesRead, realContentLength));
				}
			}

			// Cancellation becomes a CancelledException here, which doInBackground maps to
			// onUserCancelled. The partial temporary file stays until deleteTempFiles runs in
			// onCancelled or onPostExecute.
			if (isCancelled())
			{
				Log.i("User cancelled");
				throw new CancelledException();
			}

			// Make sure the progress is 100%
			publishProgress(createProgress(totalBytesRead, realContentLength));

			return download.getFile();
		}
		finally
		{
			if (download != null)
			{
				// Runs on success and on failure; the streams are closed in the background and the
				// file stays on disk for the caller.
				download.cleanup();
			}
		}
	}

	/**
	 * Downloads the main file.
	 *
	 * @param stringUrl describes the main file to download.
	 *
	 * @return a {@link File} containing the downloaded main file.
	 *
	 * @exception StorageException if the file cannot be stored.
	 * @exception NetworkException if there is a network error.
	 * @exception MemoryException if there is not enough memory.
	 */
	public final File downloadMainFile(final String stringUrl)
			throws StorageException, NetworkException, MemoryException
	{
		Log.i("Downloading main file");

		UpdateDownload download = null;
		try
		{
			// Do not report progress for the main file.
			download = new UpdateDownload(context, stringUrl, bufferSize);
			while (download.readChunk())
			{
				download.writeChunk();
			}
			return download.getFile();
		}
		finally
		{
			if (download != null)
			{
				download.cleanup();
			}
		}
	}

	public final Object getTag()
	{
		return localContent;
	}

	public final Context getContext()
	{
		return context;
	}

	/**
	 * Returns the buffer size to use for downloading files. (The size of the
	 * buffer used to pass data from the input to the output.)
	 *
	 * @return the buffer size.
	 */
	public final int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Downloads the main file and returns it as a String. If caching is
	 * enabled, the file is also copied to {@code cache}.
	 */
	public final synchronized String fetchMainFile(final String stringUrl) throws StorageException, NetworkException, MemoryException
	{
		// Downloaded to a temporary file and then read fully into memory; deleteTempFiles removes
		// the file when the task ends.
		final File fileHandle = downloadMainFile(stringUrl);
		final String file = readFile(fileHandle);
		if (useCache)
		{
			// Stored under the full URL, but later lookups match any URL with the same scheme,
			// authority and path.
			cache.put(stringUrl, file);
		}
		return file;
	}

	/**
	 * Returns the parsed main file of the current product. If caching is
	 * enabled, this method first checks for a locally cached main file before
	 * downloading a main file.
	 *
	 * @see #getContext()
	 * @see #getProductId()
	 */
	public final synchronized MainFileParserResult loadMainFileResult() throws StorageException, UpdateParseException, NetworkException, MemoryException
	{
		// Both branches parse the main file; the cached branch skips the network only when an
		// entry with the same normalized URL exists.
		final String url = MainFileUrl.buildUpdateUrl(getContext(), getProductId());
		// Get main file
		if (!useCache)
		{
			return parseMainFile(fetchMainFile(url)).parse();
		}
		else
		{
			String file = getCached(url);

			if (file == null)
			{
				file = fetchMainFile(url);
			}

			return parseMainFile(file).parse();
		}
	}

	public final String getProductId()
	{
		return productId;
	}

	@Override
	public final void onCancelled(final Result result)
	{
		// Temporary files are deleted first, then onTaskEnded clears progress, so a new update can
		// already start by the time listeners hear the result.
		UpdateFiles.deleteTempFiles(context);
		manager.onTaskEnded();
		manager.notifyResult(result, getEvent());
	}

	@Override
	public final void onPostExecute(final Result result)
	{
		UpdateFiles.deleteTempFiles(context);
		manager.onTaskEnded();
		manager.notifyResult(result, getEvent());
	}

	@Override
	public final void onPreExecute()
	{
		manager.notifyStart(getEvent());
	}

	@Override
	public final void onProgressUpdate(final Progress... values)
	{
		// Only the first value of each publish is forwarded; downloadWithProgress always publishes
		// exactly one.
		manager.notifyProgress(values[0], getEvent());
	}

	// -- abstract methods

	public abstract Result processResult(MainFileParserResult mainFileParserResult) throws StorageException, NetworkException, MemoryException, CancelledException;

	public abstract MainFileParser<MainFileParserResult> parseMainFile(String s) throws UpdateParseException;

	/**
	 * Creates a progress object for the given number of bytes read out of the
	 * expected total.
	 */
	public abstract Progress createProgress(final int bytesRead, final int maxBytesRead);

	public abstract Event getEvent();

	public abstract Result onUserCancelled();

	public abstract Result onMemoryError();

	public abstract Result onNetworkError();

	public abstract Result onParseError();

	public abstract Result onStorageError();

	public abstract Result onUnknownError();

	/**
	 * A Comparator that compares URLs by scheme, authority and path only,
	 * ignoring query strings.
	 */
	public static final class UrlComparator implements Comparator<String>
	{
		public static String normalizeUrl(String url)
		{
			final URI uri = URI.create(url);
			return uri.getScheme() + "//" + uri.getAuthority() + uri.getPath();
		}

		@Override
		public int compare(String lhs, String rhs)
		{
			return normalizeUrl(lhs).compareTo(normalizeUrl(rhs));
		}
	}
}
