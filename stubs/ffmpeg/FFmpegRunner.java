// Stand-in for the ffmpeg wrapper's runner (package ffmpeg; wrapper not served): runs the system's `ffmpeg`
// program with the given command line on a worker thread and reports the exit code on the main thread.
package ffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FFmpegRunner {

    /** The duration (ms) is for progress reports, which this stand-in does not make. */
    public static void execute(String cmd, long duration, FFmpegCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok;
            try {
                List<String> args = split(cmd);
                if (!args.isEmpty() && args.get(0).equals("ffmpeg")) args.remove(0);
                args.add(0, "ffmpeg");
                Process process = new ProcessBuilder(args)
                        .redirectInput(new File("/dev/null"))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                ok = process.waitFor() == 0;
            } catch (Exception e) {
                ok = false;
            }
            boolean success = ok;
            main.post(() -> {
                if (success) callback.onSuccess();
                else callback.onFailure();
            });
        }).start();
    }

    /** Splits on blanks outside single or double quotes; the quotes are dropped. */
    private static List<String> split(String cmd) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char ch : cmd.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) quote = 0;
                else cur.append(ch);
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                inArg = true;
            } else if (Character.isWhitespace(ch)) {
                if (inArg) args.add(cur.toString());
                cur.setLength(0);
                inArg = false;
            } else {
                cur.append(ch);
                inArg = true;
            }
        }
        if (inArg) args.add(cur.toString());
        return args;
    }
}
