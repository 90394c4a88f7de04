/*
 * Turns ps and pc code strings, and file names ending in them, into integers, and provides small
 * null-tolerant string checks.
 */
package net.dalrivik.portal.util;

import java.util.regex.Pattern;

public class PsCodeUtils {
	public static int parsePsCode(String code){
		// matches() tests the whole string; the four digits are hex. Codes of any other shape map to 0.
		if(code.matches("p[s|c][0-9a-f]{4}$")){
			// Examples: "ps001a" gives 0 + 0x1a = 26, and "pc0001" gives 16384 + 1 = 16385.
			int base = code.contains("ps") ? 0 : 16384;
			return base + Integer.parseInt(code.substring(2), 16);
		} else {
			return 0;
		}
	}
	
	public static int parseFileCode(String fileName){
		// Only the text after the last dot is used; a name without a dot is used whole.
		String[] split = fileName.split("\\.");
		String codeStr = split[split.length - 1];
		
		// Four codes are remapped before parsing, so "data.ps0002" yields 6 and "data.ps0006"
		// yields 2.
		if(codeStr.contains("ps0002")) codeStr = "ps0006";
		else if(codeStr.contains("ps0006")) codeStr = "ps0002";
		else if(codeStr.contains("ps0007")) codeStr = "ps0009";
		else if(codeStr.contains("ps0009")) codeStr = "ps0005";
		
		
		return parsePsCode(codeStr);
	}
	
	public static String getFileEncoding(){
		return System.getProperty("file.encoding");
	}

    private static final Pattern blankPattern = Pattern.compile("^\\s*$");

    public static boolean isBlank(String str)
    {
        if ((str == null)
            || (blankPattern.matcher(str).matches()))
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike isBlank, this treats a whitespace-only string such as " " as not empty.
     */
    public static boolean isEmpty(String str) {
        if ((str == null)
        || (str.length() == 0))
        {
        	return true;
        }
        return false;
    }

}
