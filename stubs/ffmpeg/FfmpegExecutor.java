// Stands in for the FFmpeg wrapper's executor (an unserved Android FFmpeg library): runs the host's
// `ffmpeg -y <words of cmd>` on a worker thread and reports by exit code.
package ffmpeg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FfmpegExecutor {
    private FfmpegExecutor() {
    }

    /** durationMs is accepted for the callers' sake; no progress is reported. */
    public static void execute(String cmd, long durationMs, ConvertCallback callback) {
        new Thread(() -> {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
            for (String word : cmd.trim().split("\\s+")) if (!word.isEmpty()) command.add(word);
            boolean ok;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                try (InputStream out = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    while (out.read(buffer) != -1) ; // drain, so ffmpeg never blocks on a full pipe
                }
                ok = process.waitFor() == 0;
            } catch (Exception e) {
                ok = false;
            }
            if (ok) callback.onSuccess();
            else callback.onFailure();
        }, "ffmpeg").start();
    }
}
