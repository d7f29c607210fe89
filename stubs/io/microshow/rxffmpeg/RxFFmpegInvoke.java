// Stand-in for the RxFFmpeg in-process FFmpeg library: runs the system `ffmpeg` program instead.
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;

public class RxFFmpegInvoke {

    private static final int KEPT_OUTPUT_LINES = 20;

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private RxFFmpegInvoke() {
    }

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a Flowable that, when subscribed, runs the command on the subscribing thread, emits
     * 100 once and completes if ffmpeg exits with code 0, and signals an error otherwise.
     */
    public Flowable<Integer> runCommandRxJava(final String[] command) {
        // The work runs only when subscribed and reports no progress until ffmpeg exits, unlike
        // RxFFmpeg, which reports progress while FFmpeg is running.
        return Flowable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                runCommand(command);
                return 100;
            }
        });
    }

    private static void runCommand(String[] command) throws IOException, InterruptedException {
        String[] args = Arrays.copyOf(command, Math.max(1, command.length));
        args[0] = "ffmpeg";

        ProcessBuilder builder = new ProcessBuilder(args);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        builder.redirectErrorStream(true);
        Process process = builder.start();

        ArrayDeque<String> lastLines = new ArrayDeque<>();
        int exitCode;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (lastLines.size() == KEPT_OUTPUT_LINES) {
                        lastLines.removeFirst();
                    }
                    lastLines.addLast(line);
                }
            } finally {
                reader.close();
            }
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new InterruptedException("ffmpeg was interrupted");
        } catch (IOException e) {
            process.destroy();
            throw e;
        }

        if (exitCode != 0) {
            StringBuilder message = new StringBuilder();
            message.append("ffmpeg exited with code ").append(exitCode);
            for (String line : lastLines) {
                message.append('\n').append(line);
            }
            throw new IOException(message.toString());
        }
    }
}
