/*
 * Parses a main file's <url> and <up> sections. <url> must list tab-separated records that name
 * both a full and a diff URL. The <up> text is kept as is for integer lookups by key.
 */
package update;

public abstract class UpdateFileInfo<Result> extends MainFileParser<Result>
{
	public abstract static class StringPair
	{
		public final String first;
		public final String second;

		public StringPair(final String first, final String second)
		{
			this.first = first;
			this.second = second;
		}

		public final String getFirst()
		{
			return first;
		}

		public final String getSecond()
		{
			return second;
		}
	}

	public final String upUrl;
	public String diffUrl;
	public String fullUrl;

	public UpdateFileInfo(final String mainFile) throws UpdateParseException
	{
		final String url = extractTag(mainFile, "url");
		upUrl = extractTag(mainFile, "up");
		parseUrls(url);
	}

	public final String getDiffUrl()
	{
		return diffUrl;
	}

	public final String getFullUrl()
	{
		return fullUrl;
	}

	public final int findValue(final String key) throws UpdateParseException
	{
		// A line counts only if it has exactly three tab-separated fields, the second being the
		// key and the third the value; e.g. "x\tminor\t7" gives 7 for key "minor". A non-numeric
		// value throws NumberFormatException.
		final String[] records = upUrl.split("\n");
		for (final String record : records)
		{
			final String[] fields = record.split("\t");
			if (fields.length == 3)
			{
				final String k = fields[1];
				final String v = fields[2];
				if (k.equals(key))
				{
					return Integer.parseInt(v);
				}
			}
		}
		throw new UpdateParseException("Key " + key + " not found");
	}

	public final void parseUrls(final String text) throws UpdateParseException
	{
		final String[] records = text.split("\n");
		for (final String record : records)
		{
			final String[] fields = record.split("\t");
			if (fields.length == 3)
			{
				final String k = fields[1];
				final String v = fields[2];
				if (k.equals("full"))
				{
					fullUrl = v;
				}
				else if (k.equals("diff"))
				{
					diffUrl = v;
				}
			}
		}
		// Later records overwrite earlier ones, so the last full and diff entries win, and both
		// must be present.
		if (fullUrl == null)
		{
			throw new UpdateParseException("Full URL not found");
		}
		if (diffUrl == null)
		{
			throw new UpdateParseException("Diff URL not found");
		}
	}
}
