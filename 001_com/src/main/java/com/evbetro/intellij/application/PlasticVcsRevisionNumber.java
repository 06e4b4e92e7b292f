/*
 * Represents one revision for the IDE's version-control layer, built either from separate id,
 * name, branch, spec and timestamp values or from an internal revision record plus a file path.
 * The display name may carry a branch prefix, ordering follows the timestamp, and equality and
 * hashing rest on the numeric id together with the spec string.
 */
package com.evbetro.intellij.application;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticVcsRevisionNumber implements VcsRevisionNumber {

	private static final String DEFAULT_SEPARATOR = "@def_sep#";

	@NotNull
	String mRevisionName;
	@NotNull
	String mRevisionSpec;
	@NotNull
	Date mTimeStamp;
	@NotNull
	long mRevId;

	public PlasticVcsRevisionNumber(@NotNull long revId, @NotNull String revName, String branchName, @NotNull String revSpec, @NotNull Date timeStamp) {
		// A null or empty branch leaves the name bare; otherwise, for example, branch "br:/main"
		// and name "5" give "br:/main#5".
		if ((branchName != null) && (!"".equals(branchName))) {
			this.mRevisionName = (branchName + "#" + revName);
		} else {
			this.mRevisionName = revName;
		}
		this.mTimeStamp = timeStamp;
		this.mRevisionSpec = revSpec;
		this.mRevId = revId;
	}

	public PlasticVcsRevisionNumber(InternalRevisionInfo internalRevisionInfo, String path) {
		this.mTimeStamp = internalRevisionInfo.getTimeStamp();
		// The stored spec is the path, a '#', and then the record's spec, while the name keeps the
		// bare record spec, so the two differ for this constructor.
		this.mRevisionSpec = path.concat("#").concat(internalRevisionInfo.getRevisionSpec());
		this.mRevId = internalRevisionInfo.getRevId();
		this.mRevisionName = internalRevisionInfo.getRevisionSpec();
	}
	public String asString() {

		// Removes every "br:" occurrence, so "br:/main#5" is shown as "/main#5".
		return this.mRevisionName.replace("br:", "");
	}

	public int compareTo(VcsRevisionNumber vcsRevNumber) {
		// Revisions of any other implementation compare as equal, giving 0.
		if ((vcsRevNumber instanceof PlasticVcsRevisionNumber)) {
			PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) vcsRevNumber;

			return this.mTimeStamp.compareTo(other.getTimeStamp());
		}
		return 0;
	}

	public Date getTimeStamp() {
		return this.mTimeStamp;
	}

	public String getRevisionSpec() {
		return this.mRevisionSpec;
	}

	public boolean isCheckedOut() {
		if (this.mRevisionSpec == null)
			return false;
		String revSpec = this.mRevisionSpec.toLowerCase().trim();

		// The spec is lowercased and trimmed first, so " REV#CO " counts as checked out.
		return revSpec.endsWith("co");
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (obj.getClass() != getClass()))
			return false;
		PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) obj;
		return (this.mRevId == other.mRevId) && (this.mRevisionSpec.equals(other.mRevisionSpec));
	}

	public int hashCode() {

		// Hashes the same two fields that equals compares, so equal objects get equal hashes.
		String unique = this.mRevisionSpec + DEFAULT_SEPARATOR + this.mRevId;
		return unique.hashCode();
	}

	@Override
	public String toString() {
		return asString();
	}
}
