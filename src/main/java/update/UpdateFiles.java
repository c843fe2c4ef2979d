/*
 * Creates and removes the updater's temporary files. These files are recognised only by the UPDATE
 * prefix and the .tmp suffix that createTempFile gives them in the app's files directory.
 */
package update;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UpdateFiles
{
	/**
	 * Creates a temporary file.
	 *
	 * @param context is the Context in which to store the temporary file
	 * @return the created temporary file, or null in case of an error
	 */
	public static File createTempFile(final Context context)
	{
		try
		{
			// createTempFile inserts a generated part between the prefix and the suffix, so each
			// call gets a distinct name that still matches the pattern deleteTempFiles looks for.
			return File.createTempFile("UPDATE", ".tmp", context.getFilesDir());
		}
		catch (final IOException e)
		{
			Log.e("Could not create temporary output file", e);
			return null;
		}
	}

	/**
	 * Deletes all temporary files created by the updater
	 *
	 * @param context is the Context which was used to create the files
	 */
	public static void deleteTempFiles(final Context context)
	{
		final List<File> files = new ArrayList<File>();

		// Delete from both the filesDir and the dataDir.
		final File[] filesDirTempFiles = context.getFilesDir().listFiles();
		final File[] dataDirTempFiles =
			new File(context.getApplicationInfo().dataDir).listFiles();
		// listFiles returns null when a directory is missing or unreadable, so that source is
		// skipped instead of failing the whole sweep.
		if (filesDirTempFiles != null)
		{
			files.addAll(Arrays.asList(filesDirTempFiles));
		}
		if (dataDirTempFiles != null)
		{
			files.addAll(Arrays.asList(dataDirTempFiles));
		}

		for (final File file : files)
		{
			final String fileName = file.getName();
			if (fileName.startsWith("UPDATE") && fileName.endsWith(".tmp"))
			{
				if (!file.delete())
				{
					Log.e("Could not delete temporary update file " + fileName);
				}
				else
				{
					Log.i("Deleted temporary update file " + fileName);
				}
			}
		}
	}
}
