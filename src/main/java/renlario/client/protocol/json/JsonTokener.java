package renlario.client.protocol.json;

/**
* The JSONTokener breaks a text into a sequence of individual tokens. It is
* constructed from a String.
*
*/
public class JsonTokener
{
	/** the index of the actual character */
	private int index;

	/** the original JSON input text */
	private String text;

	/**
	* Construct a JSONTokener from a string.
	*
	* @param text
	*            A source JSON string.
	*/
	public JsonTokener(String text)
	{
		this.index = 0;
		this.text = text;
	}


	/**
	* Get the next character in the source string.
	*
	* @return The next character, or 0 if past the end of the source string.
	*/
	public char next()
	{
		if (this.index < this.text.length())
		{
			// Post-increment returns the current character and then advances, so index always
			// points at the next unread character.
			return this.text.charAt(this.index++);
		}
		else
		{
			// Zero is the end-of-input sentinel; callers test for 0 rather than catching an
			// exception.
			return 0;
		}
	}


	/**
	* Get the next char in the string, skipping whitespace
	* and comments (slashslash, slashstar, and hash).
	* @return A character, or 0 if there are no more characters.
	* @throws JsonException
	*/
	public char nextClean() throws JsonException
	{
		for (;;)
		{
			char c = next();
			
			// A lone '/' that starts no comment is pushed back and returned, so it can still end
			// an unquoted value.
			if (c == '/')
			{
				switch (next())
				{
				case '/':
					do
					{
						c = next();
					}
					while (c != '\n' && c != '\r' && c != 0);
					break;
				case '*':
					for (;;)
					{
						c = next();
						if (c == 0)
						{
							throw syntaxError("Unclosed comment.");
						}
						if (c == '*')
						{
							if (next() == '/')
							{
								break;
							}
							back();
						}
					}
					break;
				default:
					back();
					return '/';
				}
			}
			else if (c == '#')
			{
				do
				{
					c = next();
				}
				while (c != '\n' && c != '\r' && c != 0);
			}
			else if (c == 0 || c > ' ')
			{
				return c;
			}
		}
	}


	/**
	* Back up one character. This provides a sort of lookahead capability,
	* so that you can test for a digit or letter before attempting to parse
	* the next number or identifier.
	*/
	public void back()
	{
		// Backing up at index 0 does nothing, so back() after a 0 past the end only undoes a real
		// read.
		if (this.index > 0)
		{
			this.index -= 1;
		}
	}


	/**
	* Get the next value: a quoted string, an object, an array, true, false,
	* null, a number or an unquoted string.
	*
	* @return The parsed value.
	* @throws JsonException
	*/
	public Object nextValue() throws JsonException
	{
		char c = nextClean();
		switch (c)
		{
		case '"':
		case '\'':
			char quote = c;
			StringBuffer sb = new StringBuffer();
			for (;;)
			{
				c = next();
				switch (c)
				{
				// Strings may not span lines, and running out of input inside quotes is an error,
				// not a truncated string.
				case 0:
				case '\n':
				case '\r':
					throw syntaxError("Unterminated string");
				case '\\':
					c = next();
					switch (c)
					{
					case 'b':
						sb.append('\b');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 'u':
						sb.append((char) Integer.parseInt(nextChars(4), 16));
						break;
					case 'x' :
						sb.append((char) Integer.parseInt(nextChars(2), 16));
						break;
					// Any other escaped character, such as a quote, backslash or '/', is kept as
					// is.
					default:
						sb.append(c);
					}
					break;
				default:
					if (c == quote)
					{
						return sb.toString();
					}
					sb.append(c);
				}
			}
		case '{':
			{
				// The '{' is pushed back so the check below can consume it again.
				back();
				
				JsonObject jsonObject = new JsonObject();
				
				if( nextClean() != '{' )
					throw syntaxError( "A JSONObject text must begin with '{'" );
				
				for(;;)
				{
					c = nextClean();
					switch( c )
					{
						case 0:
							throw syntaxError( "A JSONObject text must end with '}'" );
						case '}':
							return jsonObject;
						default:
							back();
							// Keys go through nextValue, so unquoted, numeric and boolean keys are
							// accepted and turned into strings by toString().
							String name = nextValue( ).toString( );
							
							// The key is follow by ':'. We will also tolerate '=' or '=>'.
	
							c = nextClean( );
							if( c == '=' )
							{
								if( next( ) != '>' )
								{
									back();
								}
							}
							else if( c != ':' )
							{
								throw syntaxError( "Expected a ':' after a key" );
							}
							jsonObject.put( name, nextValue( ) );
	
							// Pairs are separated by ','. We will also tolerate ';'.
	
							switch( nextClean() )
							{
								case ';':
								case ',':
									// A trailing separator before '}' is allowed, so {"a":1,}
									// parses.
									if( nextClean() == '}' ) {
										return jsonObject;
									}			
									back();
									break;
								case '}':
									return jsonObject;
								default:
									throw syntaxError( "Expected a ',' or '}'" );
							}
					
						break;
				
					}
				}
					
			}
		case '[':
			back();
			return new JsonArray(this);
		}

		/*
		* Handle unquoted text. This could be the values true, false, or
		* null, or it can be a number. An implementation (such as this one)
		* is allowed to also accept non-standard forms.
		*
		* Accumulate characters until we reach the end of the text or a
		* formatting character.
		*/
		StringBuffer sb = new StringBuffer();
		char ch = c;
		// Unquoted text ends at a structural character, a quote, a comment start or any control
		// character. The stopping character is pushed back for the caller.
		while (ch >= ' ' && ",:]}/\\\"[{;=#".indexOf(ch) < 0)
		{
			sb.append(ch);
			ch = next();
		}
		back();

		String string = sb.toString().trim();
		if (string.equals(""))
		{
			throw syntaxError("Missing value.");
		}
		// The literals match without regard to case, so "TRUE" and "Null" are accepted.
		if (string.toLowerCase().equals("true"))
		{
			return JsonObject.TRUE;
		}
		if (string.toLowerCase().equals("false"))
		{
			return JsonObject.FALSE;
		}
		
		if (string.toLowerCase().equals("null"))
		{
			return JsonObject.NULL;
		}
		
		/*
		* If it might be a number, try converting it to a number. If a number
		* cannot be produced, then the value will just be a string. A leading
		* 0 means octal, or hexadecimal with 0x.
		*/
		
		if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+')
		{
			
				if (c == '0')
				{
					// "0x1F" gives 31. A lone "0x" is too short for this branch and falls through
					// to the octal attempt.
					if (string.length() > 2 && (string.charAt(1) == 'x' || string.charAt(1) == 'X'))
					{
						try
						{
							return new Integer(Integer.parseInt(string.substring(2), 16));
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						try
						{
							// A leading zero means octal, so "010" gives 8. "09" fails here and
							// then parses as decimal 9 below.
							return new Integer(Integer.parseInt(string, 8));
						}
						catch (Exception e)
						{
						}
					}
				}

				try
				{
					// Decimals and exponents such as "1.5" fail both integer parses and come back
					// as doubles.
					return Integer.valueOf(string);
				}
				catch (Exception e)
				{
					try
					{
						return new Long(Long.parseLong(string));
					}
					catch (Exception ee)
					{
						try
						{
							return new Double(string);
						}
						catch (Exception eee)
						{
						}
					}
				}
		}
		
		return string;
	}


	/**
	* Get the next n characters.
	*
	* @param n     The number of characters to take.
	* @return      A string of n characters.
	* @throws JsonException Substring bounds error if there are not
	*                       n characters remaining in the source string.
	*/
	public String nextChars(int n) throws JsonException
	{
		int i = this.index;
		int j = i + n;
		// Because the test uses >=, the last n characters of the text can never be taken, even
		// when exactly n remain.
		if (j >= this.text.length())
		{
			throw syntaxError("Substring bounds error");
		}
		this.index += n;
		return this.text.substring(i, j);
	}


	/**
	* Make a JSONException to signal a syntax error.
	*
	* @param message The error message.
	* @return  A JSONException object, suitable for throwing
	*/
	public JsonException syntaxError(String message)
	{
		// The message has the position and the whole source text added, so errors on large inputs
		// can be long.
		return new JsonException(new StringBuilder().append(message).append(toString()).toString());
	}


	/**
	* Make a printable string of this JSONTokener.
	*
	* @return " at character [this.index] of [this.text]"
	*/
	@Override
	public String toString()
	{
		return new StringBuilder().append(" at character ").append(index).append(" of ").append(text).toString();
	}
}
