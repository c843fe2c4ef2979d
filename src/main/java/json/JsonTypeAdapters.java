package json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import s6.j_2;
import s6.k_2;
import s6.l_2;
import s6.r_2;

import v6.n_2;

import z6.a_2;
import z6.c_2;
import z6.d_2;

public final class JsonTypeAdapters
{
	public static j_2 read(final a_2 in)
	{
		boolean isEmpty = true;
		try
		{
			in.M0();
			isEmpty = false;

			final j_2 jsonElement = n_2.X.b(in);

			return jsonElement;
		}
		catch (final EOFException e)
		{
			if (isEmpty == false)
			{
				throw new r_2(e);
			}

			return l_2.a;
		}
		catch (final d_2 e)
		{
			throw new r_2(e);
		}
		catch (final IOException e)
		{
			throw new k_2(e);
		}
		catch (final NumberFormatException e)
		{
			throw new r_2(e);
		}
	}

	public static void write(final j_2 src, final c_2 out)
	{
		n_2.X.d(out, src);
	}

	public static Writer asWriter(final Appendable appendable)
	{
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
