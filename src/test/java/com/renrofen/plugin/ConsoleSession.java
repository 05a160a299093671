package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.ConsoleHost;

/**
 * The console host as the README starts it, in this JVM: the plugin from target/classes (the LuckPerms
 * stand-in from stubs/luckperms first when asked), lines typed at the console, the printed lines read back.
 */
final class ConsoleSession implements AutoCloseable {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ConsoleHost host;
    private int mark;

    /** Starts on dir; a non-null config is written to plugins/RenroFen/config.yml first. */
    ConsoleSession(Path dir, String config, boolean luckPerms) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/RenroFen"));
            Files.writeString(dir.resolve("plugins/RenroFen/config.yml"), config);
        }
        host = new ConsoleHost(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        List<File> plugins = new ArrayList<>();
        if (luckPerms) plugins.add(new File("stubs/luckperms"));
        plugins.add(new File("target/classes"));
        host.start(plugins);
        if (enabled()) await("Matcher ready");
    }

    ConsoleSession(Path dir, String config) throws Exception {
        this(dir, config, false);
    }

    boolean enabled() {
        return host.getPlugin("RenroFen").isEnabled();
    }

    /** Types a line and returns what it printed before it returned. */
    String run(String line) {
        mark = output().length();
        host.handle(line);
        return output().substring(mark);
    }

    /** Waits for text among the lines printed since the last run, and returns those lines. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String since = output().substring(mark);
            if (since.contains(text)) return since;
            Thread.sleep(50);
        }
        return fail("Not printed: " + text + "\n" + output().substring(mark));
    }

    private String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        host.stop();
    }
}
