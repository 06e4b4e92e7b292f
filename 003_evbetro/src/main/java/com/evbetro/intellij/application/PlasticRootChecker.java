/*
 * Decides whether a directory is a Plastic workspace root. That requires a .plastic subdirectory
 * that contains a regular file named plastic.workspace. It also recognises .plastic as the VCS
 * metadata directory name, ignoring case.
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

    public boolean isRoot(@NotNull String path) {
        Path rootDir = Paths.get(path);
        Path dotPlastic = rootDir.resolve(DOT_PLASTIC);
        final BasicFileAttributes attributes;

        try {
            // readAttributes follows symbolic links here, so a link to a directory counts as a
            // directory.
            attributes = Files.readAttributes(dotPlastic, BasicFileAttributes.class);
        } catch (IOException ignore) {
            return false; // doesn't exist
        }

        // For example, /ws/.plastic/plastic.workspace as a regular file makes /ws a root, while a
        // directory at that path does not.
        if (attributes.isDirectory()) {
            BasicFileAttributes workspaceFileAttributes;
            try {
                workspaceFileAttributes = Files.readAttributes(dotPlastic.resolve(PLASTIC_DOT_WORKSPACE),
                            BasicFileAttributes.class);
            } catch (IOException ignore) {
                return false;
            }

            return workspaceFileAttributes.isRegularFile();
        } else if (attributes.isRegularFile()) {
            return false;
        }

        return false; // not a folder nor a file
    }

    public boolean isVcsDir(@NotNull String dirName) {
        // ".PLASTIC" or ".Plastic" match as well.
        return dirName.equalsIgnoreCase(DOT_PLASTIC);
    }

    @NotNull
    @Override
    public VcsKey getSupportedVcs() {
        return PlasticVcs.getKey();
    }
}
