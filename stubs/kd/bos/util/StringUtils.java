/* Stand-in for the host platform's string utilities, handed on to commons-lang3. */
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }
}
