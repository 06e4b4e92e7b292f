/*
 * Recognizes Plastic workspace roots. A path is a root only when it holds a .plastic directory
 * that itself contains a regular plastic.workspace file. The checker also tells the IDE which VCS
 * it serves and that directories named .plastic belong to it.
 */
package com.evbetro.intellij.application;

import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsRootChecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

final class PlasticRootChecker extends VcsRootChecker {
    @NonNls
    public static final String DOT_PLASTIC = ".plastic";
    @NonNls
    public static final String PLASTIC_DOT_WORKSPACE = "plastic.workspace";

    @Override
    public boolean isRoot(@NotNull String path) {
        final Path rootDir = Paths.get(path);
        final Path dotPlastic = rootDir.resolve(DOT_PLASTIC);
        BasicFileAttributes attributes;
        try {
            // A missing or unreadable .plastic raises IOException here, which means the path is
            // not a root.
            attributes = Files.readAttributes(dotPlastic, BasicFileAttributes.class);
        }
        catch (IOException ignore) {
            return false;
        }
        // A .plastic that is a plain file, not a directory, never marks a root.
        if (attributes.isDirectory()) {
            // A workspace root needs a plastic.workspace file inside its .plastic directory
            try {
                BasicFileAttributes workspaceFileAttributes = Files.readAttributes(dotPlastic.resolve(PLASTIC_DOT_WORKSPACE), BasicFileAttributes.class);
                return workspaceFileAttributes.isRegularFile();
            } catch (IOException ignore) {
                return false;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public VcsKey getSupportedVcs() {
        return PlasticVcs.getKey();
    }

    @Override
    public boolean isVcsDir(@NotNull String dirName) {
        // The match ignores case, so a directory named .Plastic also counts as a VCS directory.
        return dirName.equalsIgnoreCase(DOT_PLASTIC);
    }
}
