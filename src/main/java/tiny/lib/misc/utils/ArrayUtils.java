/*
 * Converts string arrays, string sets and int arrays to and from single strings in which every
 * element is framed by a delimiter, as in ";a;b;". It also rounds requested array lengths so the
 * byte size lands on 2^n − 12 for some n from 4 to 31.
 */
package tiny.lib.misc.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayUtils 
{
	
	/**
	 * Collects only the text between consecutive delimiters. ";a;b;" gives [a, b], "x;a;" gives
	 * [a], and "" gives an empty array. A null pref returns defValue unchanged.
	 */
	@Nullable public static String[] stringToStringArray(@Nullable String pref, @Nullable String[] defValue,@NotNull String delimiter)
	{
		if( pref != null )
		{
			ArrayList<String> items = new ArrayList<String>();
			int start;
			int pos;
			int end = pref.length();
			int delimiterLen = delimiter.length();
			for( start = 0; start < end; )
			{
				pos = pref.indexOf(delimiter,start);
				if( pos < 0 )
				{
					break;
				} else
				{
					if( start > 0 )
					{
						items.add(pref.substring(start,pos));
					}
					start = pos + delimiterLen;
				}
			}
			String[] ret = new String[items.size()];
			defValue = items.toArray(ret);
		}
		return defValue;
	}

	/**
	 * Same framing rule as stringToStringArray, but items go into a HashSet, so duplicates
	 * collapse and order is lost.
	 */
	@Nullable public static Set<String> stringToStringSet(@Nullable String pref, @Nullable Set<String> defValue,@NotNull String delimiter)
	{
		if( pref != null )
		{
			HashSet<String> items = new HashSet<String>();
			int start;
			int pos;
			int end = pref.length();
			int delimiterLen = delimiter.length();
			for( start = 0; start < end; )
			{
				pos = pref.indexOf(delimiter,start);
				if( pos < 0 )
				{
					break;
				} else
				{
					if( start > 0 )
					{
						items.add(pref.substring(start,pos));
					}
					start = pos + delimiterLen;
				}
			}
			defValue = items;
		}
		return defValue;
	}

	/**
	 * ["a","b"] with ";" gives ";a;b;". Null or empty gives "", which parses back as an empty
	 * array.
	 */
	@NotNull public static String stringArrayToString(@Nullable String[] array,String delimiter)
	{
		String result;
		if( (array == null) || (array.length == 0) )
		{
			result = "";
		} else
		{
			StringBuilder sb = new StringBuilder();
			for( String item : array )
			{
				sb.append(delimiter).append(item);
			}
			sb.append(delimiter);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Element order follows the set's iteration order.
	 */
	@NotNull public static String stringSetToString(@Nullable Set<String> set,String delimiter)
	{
		String result;
		if( (set == null) || (set.size() == 0) )
		{
			result = "";
		} else
		{
			StringBuilder sb = new StringBuilder();
			for( String item : set )
			{
				sb.append(delimiter).append(item);
			}
			sb.append(delimiter);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Explodes a string and returns elements as array (like PHP explode)
	 */
	@Nullable public static String[] explode(String what,@NotNull String delimiter)
	{
		// Pieces must be framed as implode writes them: ",a,b," gives [a, b], while "a,b" gives an
		// empty array.
		return stringToStringArray(what,new String[]{},delimiter);
	}

	@NotNull public static String implode(String[] what,String delimiter)
	{
		return stringArrayToString(what,delimiter);
	}

	/**
	 * Int arrays use a comma instead of the string-array delimiter.
	 */
	private static final String intDelimiter = ",";
	
	/**
	 * Throws NumberFormatException on a non-integer item. A null pref returns defValue.
	 */
	public static int[] stringToIntArray(String pref, int[] defValue)
	{
		String[] items = stringToStringArray(pref,null, intDelimiter);
		if( items != null )
		{
			int[] ret = new int[items.length];
			int len = ret.length;
			for( int i = 0; i < len; i++ )
			{
				ret[i] = Integer.parseInt(items[i]);
			}
			defValue = ret;
		}
		return defValue;
	}
	
	@NotNull public static String intArrayToString(@Nullable int[] array)
	{
		String result;
		if( (array == null) || (array.length == 0) )
		{
			result = "";
		} else
		{
			StringBuilder sb = new StringBuilder();
			for( int item : array )
			{
				sb.append(intDelimiter).append(item);
			}
			sb.append(intDelimiter);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Calculates good (dynamic) byte array size (helps for memory saving)
	 * @param desiredSize - desired array size
	 * @return - good size for array
	 */
	public static int idealByteArraySize(int desiredSize)
	{
		// Picks the smallest value 2^i − 12 (i from 4) that is at least desiredSize. 20 gives 20,
		// 21 gives 52, and 0 or less gives 4. If none fits, desiredSize is returned unchanged.
		int result = desiredSize;
		for (int i = 4; i < 32; i++)
		{
			if (desiredSize <= (1 << i) - 12)
			{
				result = (1 << i) - 12;
				break;
			}
		}
		return result;
	}

	public static int idealBooleanArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize);
	}

	public static int idealShortArraySize(int desiredSize)
	{
		// Sizes are converted to bytes and back. For int arrays, 5 elements are 20 bytes and stay
		// 5, while 6 elements are 24 bytes, rounded to 52, giving 13.
		return idealByteArraySize(desiredSize * 2) / 2;
	}

	public static int idealCharArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize * 2) / 2;
	}

	public static int idealIntArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize * 4) / 4;
	}

	public static int idealFloatArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize * 4) / 4;
	}

	public static int idealObjectArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize * 4) / 4;
	}

	public static int idealLongArraySize(int desiredSize)
	{
		return idealByteArraySize(desiredSize * 8) / 8;
	}

}
