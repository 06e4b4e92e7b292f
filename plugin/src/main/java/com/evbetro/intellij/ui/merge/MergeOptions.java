package com.evbetro.intellij.ui.merge;

import java.util.ArrayList;
import java.util.List;

/**
 * The merge options chosen in MergeOptionsDialog. Each value is the index of the dialog's radio
 * button: ancestor mode 0 automatic, 1 the custom ancestor changeset; contributors 0 both, 1
 * destination, 2 source; resolution method 0 merge tool, 1 try automatic.
 */
public class MergeOptions {
    private int mAncestorMode = 0;
    private String mCustomAncestor = "";
    private int mContributors = 0;
    private int mResolutionMethod = 1;

    public int getAncestorMode() {
        return mAncestorMode;
    }

    public void setAncestorMode(int ancestorMode) {
        mAncestorMode = ancestorMode;
    }

    public String getCustomAncestor() {
        return mCustomAncestor;
    }

    public void setCustomAncestor(String customAncestor) {
        mCustomAncestor = customAncestor;
    }

    public int getContributors() {
        return mContributors;
    }

    public void setContributors(int contributors) {
        mContributors = contributors;
    }

    public int getResolutionMethod() {
        return mResolutionMethod;
    }

    public void setResolutionMethod(int resolutionMethod) {
        mResolutionMethod = resolutionMethod;
    }

    /**
     * Only options that differ from the defaults give an argument, e.g. "--ancestor=cs:12" and
     * "--keepsource".
     */
    public String[] toCommandArguments() {
        List<String> args = new ArrayList<String>();

        if (mAncestorMode == 1)
            args.add("--ancestor=cs:" + mCustomAncestor);

        if (mContributors == 1)
            args.add("--keepdestination");
        else if (mContributors == 2)
            args.add("--keepsource");

        if (mResolutionMethod == 0)
            args.add("--mergetool");

        return args.toArray(new String[args.size()]);
    }
}
