/* Stand-in for the host platform's log: info and debug print only with -Dfaf.log=true; warnings and errors go to stderr. */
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

    public void debug(String message) {
        info(message);
    }

    public void warn(String message) {
        System.err.println("[" + name + "] WARN " + message);
    }

    public void error(String message) {
        System.err.println("[" + name + "] ERROR " + message);
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }

    public void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
