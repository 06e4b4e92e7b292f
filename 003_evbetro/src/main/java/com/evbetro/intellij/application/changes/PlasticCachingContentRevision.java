/*
 * Supplies content revisions for changed files, preferring text stored in a persistent
 * virtual-file attribute over fetching it again. saveCurrentContent stores a file's present bytes
 * under that attribute, and getContent later reads them back through the current path's virtual
 * file. getContent falls back to the parent class when there is no virtual file, no stored bytes,
 * or a read error. The factory methods pick the binary revision class for binary file types and
 * this caching class otherwise.
 */
package com.evbetro.intellij.application.changes;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.vcsUtil.VcsUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticCachingContentRevision extends PlasticContentRevision {
    /**
     * The path whose virtual file holds the cached bytes; it equals the revision path unless the
     * four-argument create passes a different one.
     */
    private FilePath mCurrentPath;

    private static final Logger LOG =
            Logger.getInstance("#org.jetbrains.idea.perforce.perforce.PerforceCachingContentRevision");

    /**
     * Attribute named "plastic.content" with version 1, kept per virtual file across sessions.
     */
    private final static FileAttribute PLASTIC_CONTENT_ATTRIBUTE =
            new FileAttribute("plastic.content", 1, false);

    private PlasticCachingContentRevision(Project project, FilePath path, FilePath currentPath, boolean isParent) {
        super(project, path, isParent);
        mCurrentPath = currentPath;
    }

    private PlasticCachingContentRevision(Project project, FilePath filePath, boolean isParent) {
        super(project, filePath, isParent);
        mCurrentPath = filePath;
    }

    @Override
    @Nullable
    public String getContent() throws VcsException {
        final VirtualFile vFile = mCurrentPath.getVirtualFile();
        if (vFile == null) {
            return super.getContent();
        }

        String content = null;
        try {
            // An IOException is only logged, so content stays null and the parent's fetch is used
            // instead.
            content = loadCachedContent(vFile);
        } catch (IOException e) {
            LOG.error(e);
        }

        if (content == null) {
            return super.getContent();
        }

        return content;
    }

    public static void saveCurrentContent(final VirtualFile vFile) {
        try {
            // Stores the file's whole current contents, replacing any earlier snapshot for that
            // file.
            PLASTIC_CONTENT_ATTRIBUTE.writeAttributeBytes(vFile, vFile.contentsToByteArray());
        } catch (IOException e) {
            LOG.error(e);
        }
    }

    @NotNull
	public static ContentRevision createRevision(
            Project project, String path, boolean useDiskContent, boolean isParent) {
        // The false argument marks the path as a file, not a directory.
        FilePath file = VcsUtil.getFilePath(path, false);
        // Disk content wins over both revision kinds, whatever the file type.
        if (useDiskContent) {
            return CurrentContentRevision.create(file);
        }
        if (file.getFileType().isBinary()) {
            return new PlasticBinaryContentRevision(project, file, isParent);
        } else {
            return new PlasticCachingContentRevision(project, file, isParent);
        }
    }

    @NotNull
	public static ContentRevision create(Project project, @NotNull FilePath path, boolean isParent) {
        if (path.getFileType().isBinary()) {
            return new PlasticBinaryContentRevision(project, path, isParent);
        } else {
            return new PlasticCachingContentRevision(project, path, isParent);
        }
    }

    @NotNull
	public static ContentRevision create(
            Project project, @NotNull FilePath path, FilePath currentPath, boolean isParent) {
        if (path.getFileType().isBinary()) {
            // Binary revisions take no current path, so currentPath is dropped here.
            return new PlasticBinaryContentRevision(project, path, isParent);
        } else {
            return new PlasticCachingContentRevision(project, path, currentPath, isParent);
        }
    }

    @Nullable
    private static String loadCachedContent(final VirtualFile vFile) throws IOException {
        byte[] bytes = PLASTIC_CONTENT_ATTRIBUTE.readAttributeBytes(vFile);
        if (bytes == null) {
            return null;
        }
        return ActionUtils.bytesToString(bytes);
    }
}
