/*
 * Reads and writes Gson JsonElement trees through Gson's built-in element adapter and turns stream
 * failures into Gson's unchecked exceptions. It also adapts any Appendable into a Writer, so
 * output can go to a StringBuilder or similar. read separates an input with no tokens at all,
 * which yields JsonNull, from input that ends in the middle of a value, which is a syntax error.
 */
package json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;

import com.google.gson.internal.bind.TypeAdapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

public final class JsonTypeAdapters
{
	public static JsonElement read(final JsonReader in)
	{
		// Stays true only if peek reaches end of input before any token, so an empty stream maps
		// to JsonNull while a truncated document is rethrown.
		boolean isEmpty = true;
		try
		{
			in.peek();
			isEmpty = false;

			final JsonElement jsonElement = TypeAdapters.JSON_ELEMENT.read(in);

			return jsonElement;
		}
		catch (final EOFException e)
		{
			if (isEmpty == false)
			{
				throw new JsonSyntaxException(e);
			}

			return JsonNull.INSTANCE;
		}
		catch (final MalformedJsonException e)
		{
			// Must stay ahead of the IOException catch because MalformedJsonException extends
			// IOException.
			throw new JsonSyntaxException(e);
		}
		catch (final IOException e)
		{
			throw new JsonIOException(e);
		}
		catch (final NumberFormatException e)
		{
			throw new JsonSyntaxException(e);
		}
	}

	public static void write(final JsonElement src, final JsonWriter out) throws IOException
	{
		TypeAdapters.JSON_ELEMENT.write(out, src);
	}

	public static Writer asWriter(final Appendable appendable)
	{
		// A Writer is returned as is; anything else is wrapped so that each write goes straight to
		// the Appendable.
		return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
	}

	/**
	 * Wrapper wrapping an Appendable and exposing it as a writer.
	 */
	public static final class AppendableWriter extends Writer
	{
		public final CharArrayView buffer = new CharArrayView();
		public final Appendable appendable;

		public AppendableWriter(final Appendable appendable)
		{
			this.appendable = appendable;
		}

		@Override
		public void write(final char[] chars, final int offset, final int length) throws IOException
		{
			// Points the shared view at the caller's array instead of copying it; append(csq,
			// start, end) then reads only offset through offset + length - 1, e.g. offset 4 and
			// length 3 read indices 4 to 6.
			buffer.chars = chars;
			appendable.append(buffer, offset, offset + length);
		}

		@Override
		public void write(final int c) throws IOException
		{
			appendable.append((char) c);
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void close()
		{
		}

		public static class CharArrayView implements CharSequence
		{
			public char[] chars;

			@Override
			public char charAt(final int index)
			{
				return chars[index];
			}

			@Override
			public int length()
			{
				return chars.length;
			}

			@Override
			public CharSequence subSequence(final int start, final int end)
			{
				return new String(chars, start, end - start);
			}
		}
	}
}
