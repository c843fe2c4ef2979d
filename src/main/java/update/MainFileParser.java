/*
 * Base for parsers that turn a downloaded update main file into a typed result, plus a helper that
 * returns the text between the first <tag> and the first </tag>.
 */
package update;

public abstract class MainFileParser<MainFileParserResult>
{
	public static String extractTag(final String input, final String tag) throws UpdateParseException
	{
		final String openTag = "<" + tag + ">";
		final String closeTag = "</" + tag + ">";
		final int start = input.indexOf(openTag);
		if (start == -1)
		{
			throw new UpdateParseException("Cannot find substring \"" + openTag + "\"");
		}
		final int offsetToFirstChar = openTag.length();
		// Searches from the start of the input, not from after the open tag, so a close tag that
		// comes earlier is rejected below as malformed.
		final int end = input.indexOf(closeTag);
		if (end == -1)
		{
			throw new UpdateParseException("Cannot find substring \"" + closeTag + "\"");
		}
		if (end < start)
		{
			throw new UpdateParseException("Malformed update file: \"" + openTag + "\" found after \"" + closeTag + "\"");
		}
		return input.substring(start + offsetToFirstChar, end);
	}

	public abstract MainFileParserResult parse();
}
