/*
 * Supplies the raw bytes of a binary file at a given repository revision by running a
 * content-fetch operation against the repository spec that covers the file's location. Both byte
 * accessors go through the same fetch.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;

import org.jetbrains.annotations.Nullable;

public class PlasticBinaryContentRevision extends PlasticContentRevision
   implements BinaryContentRevision
{
   public PlasticBinaryContentRevision( Project project, FilePath filePath, PlasticVcsRevisionNumber revisionNumber )
   {
      super( project, filePath, revisionNumber );
   }

   /**
    * Package-private constructor used by the caching revision's factory methods when they route
    * binary file types here; the flag is passed unchanged to the parent class.
    */
   PlasticBinaryContentRevision( Project project, FilePath filePath, boolean isParent )
   {
      super( project, filePath, isParent);
   }

   @Nullable
   public byte[] getBinaryContent() throws VcsException
   {
      String repSpec = PlasticManager.getInstance( mProject ).getRepositorySpecFor( mFilePath.getVirtualFile() );
      // The revision is addressed as "revid:" plus the revision id, then "@" plus the repository
      // spec, so the fetch targets one exact revision in one repository.
      GetRevisionContentOperation getRev = new GetRevisionContentOperation( mFilePath.getPath(), "revid:" +mRevision.getRevId() + "@" + repSpec );
      getRev.execute();
      return getRev.getContentData();
   }
   @Nullable
   public byte[] getContentAsBytes() throws VcsException
   {
      // Delegates without caching, so each call runs a new repository fetch.
      return getBinaryContent();
   }
}
