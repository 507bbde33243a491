/*
 * Converts durations in seconds to and from text made of hour, minute and second parts. The suffix
 * strings come from cached resources keyed by the three constants, and the static block registers
 * one-letter defaults for them; each instance resolves them once in its constructor. The static
 * helpers read config values written as a number with an optional one-letter unit. Instances
 * format values and parse edited text into a result object, reusing their own arrays between
 * calls.
 */
package com.pelmetix.lib.preference;

import com.pelmetix.lib.utils.MathUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.lib.misc.utils.AbstractConfig;
import tiny.lib.misc.utils.ResourceUtils;

public class DurationHelper {

	public static final String STR_HOURS_SUFFIX = "hours_suffix";
	public static final String STR_MINUTES_SUFFIX = "minutes_suffix";
	public static final String STR_SECONDS_SUFFIX = "seconds_suffix";
	
	static {
		ResourceUtils.putDefaultStringValue(STR_HOURS_SUFFIX, "h");
		ResourceUtils.putDefaultStringValue(STR_MINUTES_SUFFIX, "m");
		ResourceUtils.putDefaultStringValue(STR_SECONDS_SUFFIX, "s");
	}
	
    /**
     * Starts as resource keys; the constructor replaces each one with its resolved text, in hours,
     * minutes, seconds order.
     */
    private String[] suffixes = new String[] {		
    		STR_HOURS_SUFFIX,
    		STR_MINUTES_SUFFIX, 
    		STR_SECONDS_SUFFIX
    	};
    private String[] formatCache;
    /**
     * Each match is a run of digits plus an optional run of non-digits, so '1h 30m' yields '1'
     * with 'h ' and then '30' with 'm'.
     */
    private Pattern parsePattern = Pattern.compile("(\\d+)(\\s*[^\\d]+)?");
    public DurationHelper() {
    	for(int i=0;i<suffixes.length;i++) {
    		suffixes[i] = ResourceUtils.getCachedResString(suffixes[i]);
    	}
    }

    public static int timeToInt(String s) {
		int mul=1;
		
		s = s.trim();	
		// '5m' gives 300, '2h' gives 7200, and '30s' or '30' gives 30; '1.5h' gives 5400 through
		// the float fallback.
		if (s.endsWith("m")) mul=60;
		if (s.endsWith("h")) mul=3600;
		if (mul!=1 || s.endsWith("s"))
			s = s.substring(0,s.length()-1);
		
		return parseStrToInt(s, mul);
	}
    
	public static int parseStrToInt(String s,int mul) {
		int ret;
		
		try {
			// Tries an integer first, then a float truncated toward zero, then a float with the
			// comma read as a decimal separator.
			ret = Integer.parseInt(s)*mul;
			
		} catch (NumberFormatException e) {
			try {
				ret = (int)(Float.parseFloat(s)*mul);
			}
			catch (NumberFormatException e1) {
				try {
					// retry with a comma replaced by a dot as decimal separator
					s = s.replace(',', '.');
					ret = (int)(Float.parseFloat(s)*mul);
				} catch (Exception e2) {
					throw new NumberFormatException(s+" cannot be converted to float");
				}
			}
		}
		return ret;
	}
	
	public static int getDuration(AbstractConfig cfg,int prefKeyResId,int defAsNconfigRaw) {
		int ret=0;
		
		// A stored value wins; otherwise the default resource string is parsed as text such as
		// '10m'.
		if (cfg.hasKey(prefKeyResId))
			ret = cfg.getInt(prefKeyResId, 0);
		else {
			ret = timeToInt(cfg.getResString(defAsNconfigRaw));
		}
		return ret;
	}

	
	public String getFormattedValue(int value,boolean forEditing) {
		if (formatCache==null || formatCache.length!=suffixes.length*2)
			formatCache = new String[suffixes.length*2];
		
		int separatorPos = 0;
		final String[] parts = formatCache;
		// Peels off seconds, minutes and hours from the low end, each as value % 60, storing the
		// parts from low to high.
		for(int i=suffixes.length-1;i>=0;i--) {
			int secs = value % 60;
			value /= 60;
			
			// Zero parts are skipped unless editing. If every part is zero, the last pass stores a
			// lone 0 with the hours suffix.
			if (forEditing || secs!=0 || (separatorPos == 0 && i <= 0)) {
				parts[separatorPos*2] = Integer.toString(secs);
				parts[separatorPos*2+1] = suffixes[i];
				separatorPos++;
			}
		}
		
		boolean firstShow=true;
		StringBuilder ret = new StringBuilder();
		// Output runs from high to low and zero-pads every part after the first: 3725 gives '1h
		// 02m 05s', and 3605 gives '1h 05s' when not editing.
		for(int i=separatorPos-1;i>=0;i--) {
			if (ret.length()>0) ret.append(' ');
			if (!firstShow) {
				if (parts[i*2].length()==1)
					parts[i*2]="0"+parts[i*2];
			}
			firstShow=false;
			ret.append(parts[i*2]).append(parts[i*2+1]);
		}

		return ret.toString();
	}
	
	private int getSuffixIndex(String value,int defValue) {
		// Blank or unknown suffixes fall back to defValue; matching ignores case and surrounding
		// spaces.
		if (value==null || (value=value.trim().toLowerCase()).length()==0)
			return defValue;
		for(int i=0;i<suffixes.length;i++) {
			if (value.equals(suffixes[i].toLowerCase())) {
				return i;
			}
		}
		return defValue;
	}
	
	private int[] parseCache;
	public void parseValueText(String text,SliderPreference.ParseResult ret) {
		try {
			// using cache advantage to avoid memory allocations
			if (parseCache==null || parseCache.length!=suffixes.length)
				parseCache = new int[suffixes.length];
			final int[] values = parseCache;
			Arrays.fill(values, -1);
			Matcher m = parsePattern.matcher(text);
			int suffixIndex=0;
			while(suffixIndex<values.length && m.find()) {
				// A suffix picks its slot, and a part without one takes the next slot, starting at
				// hours; so '5' reads as 5 hours and '1h 30' as 1h 30m.
				int currentSuffixIndex = getSuffixIndex(m.groupCount() > 1 ? m.group(2):null,suffixIndex);
				suffixIndex = currentSuffixIndex;
				// Each part is clamped to 0..59, and the loop stops once the seconds slot is
				// filled.
				values[suffixIndex++] = MathUtils.clamp(Integer.parseInt(m.group(1)),0,59);
			}
			// An error only when nothing matched. Unset slots stay at -1 and are skipped in the
			// sum below.
			ret.isError = suffixIndex==0;
			ret.value = 0;
			int mul = 1;
			// Weights are 1, 60 and 3600 from seconds upward, so '1h 30m' gives 5400.
			for(int i=values.length-1;i>=0;i--,mul*=60)
				if (values[i]>=0)
					ret.value += values[i]*mul;
		}
		catch(Exception e) {
			// Any exception, such as too many digits for an int, marks the text as an error.
			ret.isError = true;
		}
	}
}
