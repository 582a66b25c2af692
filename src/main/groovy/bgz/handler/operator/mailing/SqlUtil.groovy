/*
 * Builds SQL text from user input: a keyword becomes a text-search query with its terms joined by
 * ' & ', and delimited strings or arrays become wrapped, joined lists for an IN clause. The list
 * builders skip blank items and return an empty string when nothing is left.
 */
package bgz.handler.operator.mailing

import java.util.regex.Matcher
import java.util.regex.Pattern

final class SqlUtil{
    // characters not allowed in a TS_QUERY keyword (everything except word chars, Cyrillic letters with ё and Kazakh letters)
    private static final String PATTERN_TS_QUERY = '[^\\w\\d\u0430-\u044f\u0410-\u042f\u0451\u0401\u0430\u04D9\u0456\u04A3\u0493\u04AF\u04B1\u049B\u04E9\u04BB\u04D8\u0406\u04A2\u0492\u04AE\u04B0\u049A\u04E8\u04BA]'
    private static final Pattern PATTERN_TS = Pattern.compile(PATTERN_TS_QUERY)

    /**
     * Normalize keyword to TS_QUERY
     *
     */
    public static String normalizeKeywordToTSQuery(String keyword){
        Matcher matcher = PATTERN_TS.matcher(keyword)
        // Disallowed characters become spaces before the spaces turn into ' & ', so "foo-bar"
        // becomes "foo bar" and then "foo & bar".
        return matcher.replaceAll(' ').replaceAll('\\s+{2}', ' ').trim().replace(' ', ' & ')
    }

    /**
     * String to SQL 'IN'
     *
     */
    public static String strToSqlIN(String str, String s_split, String s_join, String s_wrap, boolean normalize){
        String str_in=''
        if(str.trim().length()>0){
            List buff = []
            if(normalize){
                // String.split treats s_split as a regular expression.
                str.split(s_split).each{
                    // The wrap character is not doubled here; it is only protected if the
                    // normalizer's pattern already turns it into a space.
                    if(it.trim().length()>0) buff.add( s_wrap + normalizeKeywordToTSQuery( it.trim() ) + s_wrap )
                }
            }else{
                str.split(s_split).each{
                    // the wrap character inside a value is doubled so it cannot close the quoting
                    if(it.trim().length()>0) buff.add( s_wrap + (s_wrap ? it.trim().replace(s_wrap, s_wrap + s_wrap) : it.trim()) + s_wrap )
                }
            }

            if(buff){
                str_in=buff.join(s_join)
            }
        }
        return str_in
    }


    /**
     * List to SQL 'IN'
     *
     */
    public static String listToSqlIN(String[] list, String s_join, String s_wrap){
        String str_in=''
        if(list){
            List buff = []
            // empty values and '0' are skipped
            list.each{
                // For ["a", " 0 ", "b"] with join "," and wrap "'", the result is "'a','b'".
                if(it.trim().length()>0 && it.trim()!='0') buff.add( s_wrap + (s_wrap ? it.trim().replace(s_wrap, s_wrap + s_wrap) : it.trim()) + s_wrap )
            }

            if(buff){
                str_in=buff.join(s_join)
            }
        }
        return str_in
    }
}
