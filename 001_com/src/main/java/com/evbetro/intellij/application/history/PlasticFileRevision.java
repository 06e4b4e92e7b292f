/*
 * Adapts one revision record to the IDE's file-revision interface for a given virtual file. The
 * constructor immediately derives the date and a PlasticVcsRevisionNumber, so the record must
 * supply a numeric revision id at construction. Content is fetched on each call. For a checked-out
 * revision it is read from the working file on disk; otherwise it is requested through
 * GetRevisionContentOperation using the revision spec.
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

public class PlasticFileRevision implements VcsFileRevision {
	private PlasticVcsRevisionNumber mRevisionNumber;
	private final RevisionInfo mRevInfo;
	private byte[] mContent;
	private VirtualFile mVirtualFile;
	private Date mDate;

	public PlasticFileRevision(RevisionInfo revInfo, VirtualFile vFile) {
		mRevInfo = revInfo;
		mVirtualFile = vFile;
		init();
	}

	private void init() {
		mDate = getInternalDate(mRevInfo);
		// The date is computed first because the revision number captures it.
		mRevisionNumber = getPlasticRevisionNumber();
	}

	private Date getInternalDate(RevisionInfo revInfo) {
		try {
			return revInfo.getDate();
		} catch (Exception e) {
			// Any failure while reading the date falls back to the current time.
			return new Date();
		}
	}

	public RepositoryLocation getChangedRepositoryPath() {
		return null;
	}

	public VcsRevisionNumber getRevisionNumber() {
		return this.mRevisionNumber;
	}

	public String getBranchName() {
		return mRevInfo.getBranchName();
	}

	public Date getRevisionDate() {
		return mDate;
	}

	public String getAuthor() {
		return mRevInfo.getOwner();
	}

	public String getCommitMessage() {
		return mRevInfo.getComments();
	}

	public byte[] loadContent() throws VcsException {
		// The content of a checked-out revision is the working copy on disk, not a stored
		// revision.
		if (mRevInfo.isCheckedOut()) {
			try {
				mContent = this.getBytesFromFile(new File(this.mVirtualFile.getPath()));
				return mContent;
			} catch (IOException e) {
				throw new VcsException(e);
			}
		} else {
			// Uses the spec of the revision number built in init.
			GetRevisionContentOperation getRev = new GetRevisionContentOperation(this.mVirtualFile, mRevisionNumber.getRevisionSpec());
			getRev.execute();
			mContent = getRev.getContentData();
			return mContent;
		}
	}

	public byte[] getContent() throws VcsException {
		// Reloads through loadContent on each call.
		return this.loadContent();
	}

	@NotNull
	private PlasticVcsRevisionNumber getPlasticRevisionNumber() {
		// Throws NumberFormatException at construction if the revision id is not a decimal long.
		long revId = Long.parseLong(this.mRevInfo.getRevisionId());
		return new PlasticVcsRevisionNumber(revId, this.mRevInfo.getName(), this.mRevInfo.getBranchName(), this.mRevInfo.getRevisionSpec(), mDate);
	}

	public byte[] getBytesFromFile(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {

			long length = file.length();
			// A file too large for an int-indexed array yields an empty array rather than an
			// error.
			if (length > Integer.MAX_VALUE) {
				return new byte[0];
			}
			byte[] bytes = new byte[(int) length];

			int offset = 0;
			int numRead = 0;
			// Reads until the buffer is full or the stream ends, which is when read returns -1.
			// For example, if 10 bytes are expected but only 8 are read, offset stops at 8 and the
			// check below throws.
			while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
				offset += numRead;
			}

			if (offset < bytes.length) {
				throw new IOException("Could not completely read file: " + file.getName());
			}

			return bytes;
		}
	}
}
