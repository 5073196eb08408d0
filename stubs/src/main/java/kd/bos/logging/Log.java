// Stand-in of the platform's Log: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Info messages are dropped here, while the platform's Log records them.
     */
    public void info(String message, Object... args) {
    }

    public void error(String message, Object... args) {
        print("ERROR", message, args);
    }

    public void error(Throwable throwable) {
        print("ERROR", String.valueOf(throwable), new Object[]{throwable});
    }

    private void print(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        int arg = 0;
        String body = String.valueOf(message);
        for (int at; (at = body.indexOf("{}", from)) >= 0 && arg < args.length; from = at + 2) {
            text.append(body, from, at).append(args[arg++]);
        }
        text.append(body.substring(from));
        System.err.println(text);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
