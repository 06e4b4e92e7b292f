/*
 * Builds content revisions and, for text files, serves content from a byte attribute stored on the
 * virtual file before falling back to the repository. saveCurrentContent writes a file's local
 * bytes into that attribute. getContent reads it through mCurrentPath, so a revision created with
 * a separate current path reads the cached bytes at that location. Every factory method sends
 * binary file types to PlasticBinaryContentRevision, and createRevision can instead return the
 * file's current disk content.
 */
package com.evbetro.intellij.application;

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

/**
 * Content revision that prefers content cached in a virtual file attribute
 * and falls back to fetching it from the repository.
 */
public class PlasticCachingContentRevision extends PlasticContentRevision
{

   /**
    * Path whose virtual file carries the cached attribute; it is the same as the revision path
    * unless a separate current path was given to create.
    */
   private FilePath mCurrentPath;

   private
   PlasticCachingContentRevision( Project project, FilePath path, FilePath currentPath, boolean isParent )
   {
      super( project, path, isParent );
      mCurrentPath = currentPath;
   }

   private  PlasticCachingContentRevision( Project project, FilePath filePath, boolean isParent) {
        super(project, filePath, isParent);
      mCurrentPath = filePath;
    }

    @Override
    @Nullable
    public String getContent() throws VcsException
    {
      VirtualFile vFile = mCurrentPath.getVirtualFile();

      // Without a virtual file there is no attribute to read, so the content comes from the
      // repository.
      if ( vFile == null)
      {
         return super.getContent();
      }
      String content = null;
      try
      {
         content = loadCachedContent( vFile );
      }
      catch( IOException e )
      {
         // A read failure is only logged and treated as a cache miss, so the repository fetch
         // below still runs.
         LOG.error( e );
      }
      if ( content == null){
         return super.getContent();
      }
      return content;
    }

   public static void saveCurrentContent(final VirtualFile vFile) {
       // Save whatever content we already have locally.
       try {
           // Overwrites any earlier cached bytes for the file; if this fails the error is only
           // logged, and later reads fall back to the repository.
           PLASTIC_CONTENT_ATTRIBUTE.writeAttributeBytes(vFile, vFile.contentsToByteArray());
       } catch (IOException e) {
           LOG.error(e);
       }
   }

   @NotNull
   public static ContentRevision createRevision(Project project, String path, boolean useDiskContent, boolean isParent) {
      FilePath file = VcsUtil.getFilePath( path, false);
      if (useDiskContent) {
         // Disk content skips both the attribute cache and the repository, whatever the file type.
         return CurrentContentRevision.create(file);
      } else {
         if( file.getFileType().isBinary()) {
            return new PlasticBinaryContentRevision( project, file, isParent);
         }
         return new PlasticCachingContentRevision(project, file, isParent);
      }
   }

   @NotNull
   public static ContentRevision create( Project project, @NotNull FilePath path, boolean isParent )
   {
      if( path.getFileType().isBinary())
      {
         return new PlasticBinaryContentRevision( project, path, isParent);
      }
      return new PlasticCachingContentRevision(project, path, isParent);
   }

   @NotNull
   public static ContentRevision create(Project project, @NotNull FilePath path, FilePath currentPath, boolean isParent)
   {
      if (path.getFileType().isBinary())
         return new PlasticBinaryContentRevision(project, path, isParent);
      return new PlasticCachingContentRevision(project, path, currentPath, isParent);
   }

   @Nullable
   private static String loadCachedContent(VirtualFile vFile) throws IOException {
       byte[] bytes = PLASTIC_CONTENT_ATTRIBUTE.readAttributeBytes(vFile);
       // Null means no bytes were ever stored for this file, which getContent treats as a cache
       // miss.
       if (bytes == null) return null;
       return ActionUtils.bytesToString(bytes);
   }

   private static final Logger LOG = Logger.getInstance("#org.jetbrains.idea.perforce.perforce.PerforceCachingContentRevision");

   /**
    * Shared by all instances. The cached bytes are attached to the file rather than to a revision
    * object, so content saved once is seen by any later revision whose current path points at that
    * file.
    */
   private static final FileAttribute PLASTIC_CONTENT_ATTRIBUTE = new FileAttribute("plastic.content", 1, false);
}
