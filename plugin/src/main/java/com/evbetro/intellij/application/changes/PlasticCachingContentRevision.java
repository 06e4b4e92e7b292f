/*
 * Text content revision that prefers bytes cached in the "plastic.content" VFS file attribute over
 * asking Plastic. saveCurrentContent stores a file's current bytes there. getContent reads them
 * back through the current path's virtual file and falls back to the base-class lookup when there
 * is no virtual file, no cached bytes or a read error. The static factories pick the class: disk
 * content gives a CurrentContentRevision, a binary file type gives PlasticBinaryContentRevision,
 * and anything else gives this class.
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

public class PlasticCachingContentRevision extends PlasticContentRevision
{
  private FilePath mCurrentPath;
  private final static Logger LOG = Logger.getInstance("#org.jetbrains.idea.perforce.perforce.PerforceCachingContentRevision");
  private static final FileAttribute PLASTIC_CONTENT_ATTRIBUTE;

  /**
   * Private: instances come only from createRevision and create.
   */
  private PlasticCachingContentRevision(Project project, FilePath filePath, FilePath currentFilePath)
  {
    super(project, filePath, currentFilePath);
    mCurrentPath = currentFilePath;
  }

  @Override
  @Nullable
  public String getContent() throws VcsException {
    // The cache is keyed on the current path's virtual file, not on mFilePath.
    VirtualFile vFile = mCurrentPath.getVirtualFile();
    if (vFile == null)
      return super.getContent();
	
    String content = null;
    try {
      content = loadCachedContent(vFile);
    } catch (IOException e) {
      // A read failure is logged and treated as a cache miss.
      LOG.error(e);
    }
    if (content == null)
      return super.getContent();
    return content;
  }

  public static void saveCurrentContent(VirtualFile vFile)
  {
    try {
      // Overwrites any bytes cached earlier for this file.
      PLASTIC_CONTENT_ATTRIBUTE.writeAttributeBytes(vFile, vFile.contentsToByteArray());
    } catch (IOException e) {
      LOG.error(e);
    }
  }

  @NotNull
  public static ContentRevision createRevision(Project project, String path, boolean useDiskContent, String currentPath)
  {
    FilePath file = VcsUtil.getFilePath(path, false);
    FilePath currentFile = VcsUtil.getFilePath(currentPath, false);
    // With useDiskContent, the result reads the file's text from disk, and currentPath is not
    // used.
    if (useDiskContent)
    {
      return CurrentContentRevision.create(file);
    }

    if (file.getFileType().isBinary())
      return new PlasticBinaryContentRevision(project, file, currentFile);
    return new PlasticCachingContentRevision(project, file, currentFile);
  }

  /**
   * Same choice as createRevision without the disk option, taking ready-made FilePaths.
   */
  @NotNull
  public static ContentRevision create(Project project, @NotNull FilePath path, @NotNull FilePath currentPath)
  {
    if (path.getFileType().isBinary())
      return new PlasticBinaryContentRevision(project, path, currentPath);
    return new PlasticCachingContentRevision(project, path, currentPath);
  }

  @Nullable
  private static String loadCachedContent(VirtualFile vFile) throws IOException
  {
    byte[] bytes = PLASTIC_CONTENT_ATTRIBUTE.readAttributeBytes(vFile);
    // Null means the attribute was never written for this file.
    if (bytes == null) {
      return null;
    }
    return ActionUtils.bytesToString(bytes);
  }

  static
  {
    // The second argument is the attribute version, and false marks the stored data as
    // variable-size.
    PLASTIC_CONTENT_ATTRIBUTE = new FileAttribute("plastic.content", 1, false);
  }
}
