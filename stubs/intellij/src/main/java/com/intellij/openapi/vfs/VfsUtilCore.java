// Part of the IDE stand-in: helpers over virtual files.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
    /**
     * Compares path text, where the platform walks the file's parents.
     */
    public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
        String ancestorPath = ancestor.getPath();
        String path = file.getPath();
        if (path.equals(ancestorPath))
            return !strict;
        return path.startsWith(ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/");
    }

    public static void visitChildrenRecursively(VirtualFile file, VirtualFileVisitor visitor) {
        if (!visitor.visitFile(file) || !file.isDirectory())
            return;
        for (VirtualFile child : file.getChildren())
            visitChildrenRecursively(child, visitor);
    }
}
