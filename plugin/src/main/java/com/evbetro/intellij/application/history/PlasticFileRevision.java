/*
 * Represents one history entry of a file, built from a RevisionInfo and the file's VirtualFile.
 * The revision number is built once in the constructor, from either the info's own repository spec
 * or one passed in. Content is read from disk for a checked-out revision and otherwise fetched
 * with GetRevisionContentOperation. Nothing is cached, so each content request repeats the read or
 * fetch.
 */
package com.evbetro.intellij.application.history;

import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticFileRevision
        implements VcsFileRevision {

  private final VirtualFile mVirtualFile;
  private final RevisionInfo mRevInfo;
  private final PlasticVcsRevisionNumber mRevisionNumber;

  public PlasticFileRevision(RevisionInfo revInfo,
                             VirtualFile vFile) {
    mRevInfo = revInfo;
    mVirtualFile = vFile;
    // The revision number takes the repository spec from the revision info itself.
    mRevisionNumber = new PlasticVcsRevisionNumber(mRevInfo, mRevInfo.getRepositorySpec());
  }

  public PlasticFileRevision(String repSpec, RevisionInfo revInfo, VirtualFile vFile) {
    mRevInfo = revInfo;
    mVirtualFile = vFile;
    // The given spec feeds only the revision number; getRepositorySpec and loadContent still read
    // the spec from mRevInfo.
    mRevisionNumber = new PlasticVcsRevisionNumber(mRevInfo, repSpec);
  }

  public RepositoryLocation getChangedRepositoryPath() {
    // Always null; no changed repository path is reported.
    return null;
  }

  @NotNull
  public VcsRevisionNumber getRevisionNumber() {
    return mRevisionNumber;
  }

  public String getBranchName() {
    return mRevInfo.getBranchName();
  }

  public Date getRevisionDate() {
    // The date comes from the revision number's timestamp, not straight from the revision info.
    return mRevisionNumber.getTimeStamp();
  }

  public String getAuthor() {
    return mRevInfo.getOwner();
  }

  public String getCommitMessage() {
    return mRevInfo.getComments();
  }

  public byte[] getContent() throws VcsException {
    return loadContent();
  }

  public byte[] loadContent() throws VcsException {
    // A checked-out revision is read from the local file at the VirtualFile's path, and an
    // IOException becomes a VcsException.
    if(mRevInfo.isCheckedOut()) {
      try {
        return getBytesFromFile(new File(mVirtualFile.getPath()));
      } catch(IOException e) {
        throw new VcsException(e);
      }
    }

    // The spec has the form "revid:<revision id>@<repository spec>", both taken from the revision
    // info.
    GetRevisionContentOperation getRev = new GetRevisionContentOperation(mVirtualFile.getPath(), "revid:" + mRevInfo.getRevisionId() + "@" + mRevInfo.getRepositorySpec());
    getRev.execute();

    return getRev.getContentData();
  }

  public String getRevisionId() { return mRevInfo.getRevisionId(); }

  public String getRepositorySpec() {
    return mRevInfo.getRepositorySpec();
  }

  public byte[] getBytesFromFile(File file) throws IOException {
    try (InputStream is = new FileInputStream(file)) {

      long length = file.length();

      // Files too long for a Java array index give an empty array instead of being read.
      if (length > Integer.MAX_VALUE) {
        return new byte[0];
      }

      byte[] bytes = new byte[(int) length];

      int offset = 0;
      int numRead = 0;

      // read can return fewer bytes than asked, so the loop keeps reading until the buffer is full
      // or read returns -1.
      while (offset < bytes.length
              && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }

      // A file that ended before its reported length gives an IOException; the stream is closed by
      // try-with-resources either way.
      if (offset < bytes.length) {
        throw new IOException("Could not completely read file: "+file.getName());
      }

      return bytes;
    }
  }
}
