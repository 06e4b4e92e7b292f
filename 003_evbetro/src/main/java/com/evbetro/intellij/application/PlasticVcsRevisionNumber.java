/*
 * Represents one Plastic revision to the IDE's version-control layer, carrying a display name, a
 * revision spec, a timestamp and a numeric revision id. The first constructor builds the name from
 * a branch and revision name. The second builds the spec by prefixing a file path to the revision
 * info's spec. Ordering uses only the timestamp, while equality and hashing use only the id and
 * the spec.
 */
package com.evbetro.intellij.application;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticVcsRevisionNumber implements VcsRevisionNumber
{
    /**
     * Joins spec and id in hashCode so that, for example, spec "a1" with id 2 and spec "a" with id
     * 12 still give different strings.
     */
    private static final String DEFAULT_SEPARATOR = "@def_sep#";

    @NotNull String mRevisionName;
    @NotNull String mRevisionSpec;
    @NotNull Date mTimeStamp;
    @NotNull long mRevId;

    public PlasticVcsRevisionNumber(@NotNull long revId,
                                    @NotNull String revName,
                                    String branchName,
                                    @NotNull String revSpec,
                                    @NotNull Date timeStamp) {
        // A null or empty branch leaves the bare name; for example, branch "br:/main" and name "5"
        // give "br:/main#5", which asString shows as "/main#5".
        mRevisionName = (branchName == null || "".equals(branchName)) ?
                revName : branchName + "#" + revName;
        mTimeStamp = timeStamp;
        mRevisionSpec = revSpec;
        mRevId = revId;
    }

    public PlasticVcsRevisionNumber(InternalRevisionInfo internalRevisionInfo,
                                    String path) {
        mTimeStamp = internalRevisionInfo.getTimeStamp();
        // The spec becomes path#revisionSpec, so tooltips show the file as well as the revision,
        // while the name keeps only the revision spec.
        mRevisionSpec = path.concat("#").concat(internalRevisionInfo.getRevisionSpec());
        mRevId = internalRevisionInfo.getRevId();
        mRevisionName = internalRevisionInfo.getRevisionSpec();
    }

    public String asString() {
        // Every "br:" occurrence is removed, not just a leading one.
        return mRevisionName.replace("br:", "");
    }

    public int compareTo(VcsRevisionNumber vcsRevNumber) {
        if (vcsRevNumber instanceof PlasticVcsRevisionNumber) {
            PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) vcsRevNumber;
            // Only the timestamp decides order; a revision number of any other type compares as
            // equal.
            return mTimeStamp.compareTo(other.getTimeStamp());
        }
        return 0;
    }

    public Date getTimeStamp() { return mTimeStamp; }

    public String getRevisionSpec() { return mRevisionSpec; }

    public boolean isCheckedOut() {
        if (mRevisionSpec == null) return false;

        String spec = mRevisionSpec.toLowerCase().trim();
        // A spec counts as checked out when it ends with "co", ignoring case and surrounding
        // whitespace.
        return spec.endsWith("co");
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else
            if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else
            {
            PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) obj;
            // Name and timestamp are ignored here, matching hashCode, which is built from the same
            // two fields.
            return mRevId == other.mRevId && mRevisionSpec.equals(other.mRevisionSpec);
        }
    }

    @Override public int hashCode() {
        String unique = mRevisionSpec + DEFAULT_SEPARATOR + mRevId;
        return unique.hashCode();
    }

    @Override public String toString() {
        return asString();
    }
}
