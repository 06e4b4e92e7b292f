/*
 * Wraps a Plastic revision as an IDE revision number, built either from a RevisionInfo plus a
 * repository spec or from an InternalRevisionInfo plus a path. Equality and hashing rest on the
 * revision id and the revision spec. Ordering rests only on the timestamp, so two unequal
 * revisions can compare as 0. The display form is the revision name with every "br:" removed.
 */
package com.evbetro.intellij.application;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticVcsRevisionNumber implements VcsRevisionNumber {
    /**
     * Joins spec and id in the hash string; equal objects share both parts, so hashCode stays
     * consistent with equals.
     */
    private static final String DEFAULT_SEPARATOR = "@def_sep#";

    @NotNull
    private final String mRevisionName;
    @NotNull
    private final String mRevisionSpec;
    @NotNull
    private final String mRepositorySpec;
    @NotNull
    private final Date mTimeStamp;
    private final long mRevId;

    public PlasticVcsRevisionNumber(@NotNull final RevisionInfo revisionInfo,
                                    @NotNull final String repositorySpec) {
        mTimeStamp = getInternalDate(revisionInfo);
        // The id must parse as a decimal long, otherwise the constructor throws
        // NumberFormatException.
        mRevId = Long.parseLong(revisionInfo.getRevisionId());
        mRevisionSpec = revisionInfo.getRevisionSpec();
        mRepositorySpec = repositorySpec;

        // Prefixes the branch when present: branch "br:/main" and name "12" give "br:/main#12",
        // which asString shows as "/main#12".
        mRevisionName = revisionInfo.getBranchName() != null && !revisionInfo.getBranchName().isEmpty()
                ? revisionInfo.getBranchName() + '#' + revisionInfo.getName()
                : revisionInfo.getName();
    }

    public PlasticVcsRevisionNumber(final InternalRevisionInfo internalRevisionInfo,
                                    final String path) {
        mTimeStamp = internalRevisionInfo.getTimeStamp();
        // The spec becomes the path, then "#", then the internal spec: path "/src/a.txt" and spec
        // "X" give "/src/a.txt#X".
        mRevisionSpec = path.concat("#").concat(internalRevisionInfo.getRevisionSpec());
        mRepositorySpec = internalRevisionInfo.getRepositorySpec();
        mRevId = internalRevisionInfo.getRevId();

        mRevisionName = internalRevisionInfo.getRevisionSpec();
    }

    @Override
    public String asString() {
        return mRevisionName.replace("br:", "");
    }

    @Override
    public int compareTo(@NotNull final VcsRevisionNumber vcsRevNumber) {
        // Revisions of other VCS types compare as equal instead of raising an error.
        if (vcsRevNumber instanceof PlasticVcsRevisionNumber) {
            return mTimeStamp.compareTo(((PlasticVcsRevisionNumber) vcsRevNumber).getTimeStamp());
        } else {
            return 0;
        }
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public String getRevisionSpec() {
        return mRevisionSpec;
    }

    public String getRepositorySpec() {
        return mRepositorySpec;
    }

    public long getRevId() {
        return mRevId;
    }

    public boolean isCheckedOut() {
        if (mRevisionSpec == null) {
            return false;
        }
        // Case and surrounding spaces are ignored, so a spec ending in "CO " counts as checked
        // out.
        return mRevisionSpec.toLowerCase().trim().endsWith("co");
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) obj;

        return mRevId == other.mRevId &&
                mRevisionSpec.equals(other.mRevisionSpec);
    }

    @Override
    public int hashCode() {
        String unique = mRevisionSpec + DEFAULT_SEPARATOR + mRevId;
        return unique.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }

    private Date getInternalDate(RevisionInfo revInfo) {
        try {
            return revInfo.getDate();
        } catch (Exception e) {
            return new Date();
        }
    }
}
