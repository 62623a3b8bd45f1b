/*
 * Starts the java launcher of the running JVM with the same class path and feeds it the given
 * input. It then waits up to 60 seconds and returns the child's exit status with all it wrote to
 * standard output and error.
 */
package com.elviren;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM with the test class path, for the programs that end the JVM.
 */
public final class ChildJvm {
    public final int status;
    public final String out;
    public final String err;

    private ChildJvm(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    public static ChildJvm run(File dir, String input, String mainClass, String... args) throws Exception {
        return run(dir, input, new ArrayList<>(), mainClass, args);
    }

    public static ChildJvm run(File dir, String input, List<String> jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        for (String a : args) command.add(a);
        // Output goes to temporary files rather than pipes, so a child that writes a lot never
        // blocks on a pipe nobody reads while waitFor runs.
        File out = File.createTempFile("child", ".out");
        File err = File.createTempFile("child", ".err");
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir)
                .redirectOutput(out).redirectError(err);
        // With no input the child reads from /dev/null and sees end of input at once.
        if (input == null) pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process p = pb.start();
        if (input != null) {
            p.getOutputStream().write(input.getBytes());
            // Closing the stream gives the child end of input after the given text.
            p.getOutputStream().close();
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        ChildJvm result = new ChildJvm(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        return result;
    }
}
