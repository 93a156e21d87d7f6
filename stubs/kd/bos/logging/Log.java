/* Stand-in for the host platform's log: info prints only with -Dfaf.log=true; errors go to stderr. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (Boolean.getBoolean("faf.log")) {
            System.out.println("[" + name + "] " + message);
        }
    }

    /** Fills each {} with the next argument. */
    public void info(String pattern, Object... args) {
        for (Object arg : args) {
            pattern = pattern.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(pattern);
    }

    public void error(String message) {
        System.err.println("[" + name + "] ERROR " + message);
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }
}
