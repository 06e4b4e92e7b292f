package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;

/**
 * Creates a child branch under a parent branch, optionally based on a label or changeset. The
 * comments travel through setComments instead of the argument list.
 */
public class CreateBranchCommand {

    /**
     * Constants only; the inner class is used as CreateBranchCommand.CreateBranchBaseType.<name>.
     */
    public class CreateBranchBaseType {
        public static final int FROM_LABEL = 0;
        public static final int FROM_CSET = 1;
        public static final int FROM_LAST_CS_ON_PARENT = 2;
    }

    private String mParentBranchFullName;
    private String mNewBranchName;
    private String mComments;
    private String mExecutionPath;
    private int mBaseType;
    private String mBaseSpec;


    public CreateBranchCommand(
        String parentBranchFullName,
        String branchName,
        String comments,
        String executionPath)
    {
        // Defaults to basing on the parent's last changeset, with an empty spec that is never used
        // in that mode.
        this(parentBranchFullName,
          branchName,
          comments,
          CreateBranchBaseType.FROM_LAST_CS_ON_PARENT,
          "",
          executionPath);
    }

    public CreateBranchCommand(
        String parentBranchFullName,
        String branchName,
        String comments,
        int baseType,
        String baseSpec,
        String executionPath)
    {
        mParentBranchFullName = parentBranchFullName;
        mNewBranchName = branchName;
        mBaseType = baseType;
        mBaseSpec = baseSpec;
        mExecutionPath = executionPath;
        // Null comments become an empty string before they are handed to setComments.
        if (comments == null)
            mComments = "";
        else
            mComments = comments;
    }

    public void Execute() throws PlasticException {
        PlasticCommand cmd = new PlasticCommand(
            22,
            mExecutionPath,
            BuildParameters());

        cmd.setComments(mComments);

        PlasticShell.execute(cmd);
    }

    private String[] BuildParameters() {
        return ConvertToStringArray(GetParametersList());
    }

    /**
     * Starts with the new branch full name and returns early for FROM_LAST_CS_ON_PARENT. Otherwise
     * exactly one base flag is appended. Only FROM_LABEL yields --label=, so FROM_CSET and any
     * unknown value yield --changeset=. For example, parent "/main", name "task1", FROM_LABEL and
     * "BL1" give ["/main/task1", "--label=BL1"].
     */
    private ArrayList GetParametersList() {
        ArrayList list = new ArrayList();
        list.add(getNewBranchFullName());

        if (mBaseType == CreateBranchBaseType.FROM_LAST_CS_ON_PARENT)
            return list;

        String baseParameter = "";

        if (mBaseType == CreateBranchBaseType.FROM_LABEL )
            baseParameter += "--label=";
        else
            baseParameter += "--changeset=";

        baseParameter += mBaseSpec;
        list.add(baseParameter);

        return list;
    }

    private String[] ConvertToStringArray(ArrayList list) {
        return (String[])(list.toArray(new String[list.size()]));
    }

    /**
     * The full name joins parent and child with "/", so "/main" and "task1" give "/main/task1".
     */
    private String getNewBranchFullName() {
        return mParentBranchFullName + "/" + mNewBranchName;
    }
}
