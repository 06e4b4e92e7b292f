package com.evbetro.intellij.ui.merge.actions;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.commontypes.merge.DirectoryConflictUserInfo;

/**
 * Texts shown for a directory conflict in the merge dialog.
 */
public class DirectoryConflictLocalizationFactory {
    /**
     * The keep texts name the operation each contributor made, as the conflict describes it.
     */
    public static ActionsToResolveInfo getResolveActionPossibilities(DirectoryConflict conflict) {
        DirectoryConflictUserInfo userInfo = conflict.getConflictUserInfo();

        return new ActionsToResolveInfo(
                new String[] {
                        Localization.bind("merge.dirconflict.action.keepsource", userInfo.getSourceOperation()),
                        Localization.bind("merge.dirconflict.action.keepdestination", userInfo.getDestinationOperation()),
                        Localization.bind("merge.dirconflict.action.rename")},
                new String[] {
                        "merge.dirconflict.action.keepsource.short",
                        "merge.dirconflict.action.keepdestination.short",
                        "merge.dirconflict.action.rename.short"});
    }

    /**
     * The diff compares the item on the merge source with the item in the workspace.
     */
    public static String getDiffContextMenuText(DirectoryConflict conflict) {
        return Localization.bind("mergecontextmenu.diff.current.with.source.text");
    }
}
