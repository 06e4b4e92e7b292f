package com.evbetro.intellij;

import ideastub.Main;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Test support: workspaces made with the cm stand-in (on the PATH, data under CM_STUB_HOME as the build sets them),
 * the IDE stand-in's start opened on them, and the plug-in's windows answered as a user would.
 */
public class IdeFixture implements AutoCloseable {
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private final Main mIde;

    /** Opens the project; what the IDE shows on its error stream (the VCS messages) is read with the output. */
    public IdeFixture(File projectDir) throws Exception {
        PrintStream output = new PrintStream(mOutput, true, StandardCharsets.UTF_8);
        System.setErr(output);
        mIde = new Main(projectDir, output);
    }

    /** Runs one IDE command line and returns what it printed. */
    public String run(String commandLine) {
        mOutput.reset();
        mIde.run(Main.split(commandLine));
        return output();
    }

    /** What was printed since the last command (or since the project opened). */
    public String output() {
        return mOutput.toString(StandardCharsets.UTF_8);
    }

    public Main ide() {
        return mIde;
    }

    @Override
    public void close() {
        mIde.close();
    }

    /** Runs cm once as a separate process and returns its output; fails on a non-zero result. */
    public static String cm(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("cm");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new AssertionError("cm " + String.join(" ", args) + " failed: " + output);
        }
        return output;
    }

    /** A new repository with a workspace on it, in a new temporary folder; returns the workspace root. */
    public static File newWorkspace() throws Exception {
        String name = "t" + UUID.randomUUID().toString().substring(0, 8);
        File root = Files.createTempDirectory("wk").toFile();
        cm(root, "mkrepository", name);
        File workspace = new File(root, name);
        cm(root, "mkworkspace", name, workspace.getPath(), "--repository=" + name);
        return workspace;
    }

    public static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Answers the next window that opens: the handler runs on the Swing thread with the window; a handler that leaves
     * the window open must close it itself, e.g. through {@link #click}. Windows already showing (e.g. the one a handler
     * answers) are left alone.
     */
    public static void answerNextWindow(Consumer<Window> handler) {
        List<Window> open = java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList();
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && !open.contains(window)) {
                        try {
                            SwingUtilities.invokeAndWait(() -> handler.accept(window));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The texts of a window's labels, buttons and text fields, one per line. */
    public static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : container.getComponents()) {
            if (component instanceof javax.swing.JLabel) {
                text.append(((javax.swing.JLabel) component).getText()).append('\n');
            } else if (component instanceof AbstractButton) {
                text.append(((AbstractButton) component).getText()).append('\n');
            } else if (component instanceof JTextComponent) {
                text.append(((JTextComponent) component).getText()).append('\n');
            }
            if (component instanceof Container) {
                text.append(text((Container) component));
            }
        }
        return text.toString();
    }

    /** The components of a type in a window, in layout order. */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** Presses the button with this text (OK, Cancel, Yes...). */
    public static void click(Container container, String buttonText) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (buttonText.equals(button.getText())) {
                button.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + buttonText + " in:\n" + text(container));
    }
}
