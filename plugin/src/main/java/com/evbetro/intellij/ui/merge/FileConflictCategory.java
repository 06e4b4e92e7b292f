/*
 * Wraps an integer category code for file merge results and maps it to a label, a remark, an icon
 * and the matching list in a MergeResult. Codes 0 to 4 select files modified on source, files
 * modified on source and destination, adds, deletes and moves; -1 and -2 are the loading and
 * no-results placeholders. getAvailableCategories decides which codes a result has, and each
 * category then pulls its own entries with getFileConflicts.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.merge.MergeResult;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class FileConflictCategory {
    private static final int LOADING_CATEGORY = -1;
    private static final int NO_RESULTS_CATEGORY = -2;

    public FileConflictCategory(int category) {
        mCategory = category;
    }

    private int mCategory;

    /**
     * Codes 0 to 4 embed the size of their list, so a result with 5 file conflicts gives category
     * 1 a label bound with "5"; these codes need a non-null mergeResult, while the placeholder
     * codes never read it. Unknown codes give null.
     */
    public String getCategoryText(MergeResult mergeResult) {
        switch (mCategory) {
            case 0:
                return Localization.bind("merge.fileconflict.modifiedonsource",
                    Integer.toString(mergeResult.getFilesModifedOnSource().size()));
            case 1:
                return Localization.bind("merge.fileconflict.modifiedonsourcedestination",
                    Integer.toString(mergeResult.getFileConflicts().size()));
            case 2:
                return Localization.bind("merge.fileconflict.added",
                    Integer.toString(mergeResult.getAddsToApply().size()));
            case 3:
                return Localization.bind("merge.fileconflict.deleted",
                    Integer.toString(mergeResult.getDeletesToApply().size()));
            case 4:
                return Localization.bind("merge.fileconflict.moved",
                    Integer.toString(mergeResult.getMovesToApply().size()));
            case LOADING_CATEGORY:
                return Localization.bind("merge.loading");
            case NO_RESULTS_CATEGORY:
                return Localization.bind("merge.noresults");
        }
        return null;
    }

    /**
     * Static and keyed by the same codes, so entries can be labelled by their own type value;
     * unknown codes give null.
     */
    public static String getCategoryRemark(int fileConflictCategory) {
        switch (fileConflictCategory) {
            case 0:
                return Localization.bind("merge.fileconflict.modifiedonsource.remark");
            case 1:
                return Localization.bind("merge.fileconflict.modifiedonsourcedestination.remark");
            case 2:
                return Localization.bind("merge.fileconflict.added.remark");
            case 3:
                return Localization.bind("merge.fileconflict.deleted.remark");
            case 4:
                return Localization.bind("merge.fileconflict.moved.remark");
        }

        return null;
    }

    /**
     * Codes 0 and 1 share the changed-file icon; placeholder and unknown codes have none.
     */
    public Icon getImage() {
        switch (mCategory) {
            case 0:
            case 1:
                return IconFactory.FileChangedIcon;
            case 2:
                return IconFactory.FileAddedIcon;
            case 4:
                return IconFactory.FileMovedIcon;
            case 3:
                return IconFactory.FileDeletedIcon;
        }
        return null;
    }

    /**
     * Only categories whose has-check holds are added, always in code order 0 to 4; a null result
     * gives an empty array, not null.
     */
    public static Object[] getAvailableCategories(MergeResult mergeResult) {
        if (mergeResult == null) {
            return new Object[0];
        }

        java.util.List<FileConflictCategory> list = new ArrayList<FileConflictCategory>();

        if (mergeResult.hasModifiedOnSourceConflicts())
            list.add(new FileConflictCategory(0));

        if (mergeResult.hasModifiedOnSourceAndDestinationConflicts())
            list.add(new FileConflictCategory(1));

        if (mergeResult.hasAddedConflicts())
            list.add(new FileConflictCategory(2));

        if (mergeResult.hasDeletedConflicts())
            list.add(new FileConflictCategory(3));

        if (mergeResult.hasMovedConflicts())
            list.add(new FileConflictCategory(4));

        return list.toArray(new Object[list.size()]);
    }

    /**
     * Null for a null result or an unknown code; for example, category 2 with three pending adds
     * returns a three-element array.
     */
    public Object[] getFileConflicts(MergeResult mergeResult) {
        if (mergeResult == null) {
            return null;
        }

        switch (mCategory) {
            case 0:
                return asObjectArray(mergeResult.getFilesModifedOnSource());
            case 1:
                return asObjectArray(mergeResult.getFileConflicts());
            case 2:
                return asObjectArray(mergeResult.getAddsToApply());
            case 3:
                return asObjectArray(mergeResult.getDeletesToApply());
            case 4:
                return asObjectArray(mergeResult.getMovesToApply());
        }
        return null;
    }

    /**
     * Copies the list into a new Object array of the same length; null stays null.
     */
    public Object[] asObjectArray(ArrayList list) {
        if (list == null) {
            return null;
        }
        return list.toArray(new Object[list.size()]);
    }
}
