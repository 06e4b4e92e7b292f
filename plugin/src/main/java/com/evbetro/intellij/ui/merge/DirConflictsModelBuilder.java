/*
 * Produces the tree model and the column definitions for the directory-conflict tree table. create
 * builds a flat root whose children hold either a single placeholder message or one
 * DirectoryConflict each, taken first from the merge result and then from the solved-conflicts
 * store. Each column unwraps a node's user object and, for a conflict, asks that same store
 * through getResolutionInfo whether a resolution has been chosen, which drives the icon overlay,
 * the tip text and the status text.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.intellij.ui.merge.actions.ActionsToResolveInfo;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class DirConflictsModelBuilder {

    public static TreeNode create(MergeController controller, SolvedConflictsStorer solvedConflicts) {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

        // A null controller is shown the same way as one still loading: one message node under the
        // root.
        if (controller == null || controller.isLoading()) {
            rootNode.add(new DefaultMutableTreeNode(Localization.bind("merge.loading")));
            return rootNode;
        }

        MergeResult mergeResult = controller.getMergeResult();
        if (mergeResult == null) {
            rootNode.add(new DefaultMutableTreeNode(Localization.bind("merge.noresults")));
            return rootNode;
        }

        // Unresolved conflicts from the merge result are listed before the solved ones held in the
        // store.
        List<DirectoryConflict> conflictsToShow = new ArrayList<DirectoryConflict>();
        conflictsToShow.addAll(mergeResult.getDirectoryConflicts());
        conflictsToShow.addAll(solvedConflicts.getConflicts());

        for (DirectoryConflict c : conflictsToShow) {
            rootNode.add(new DefaultMutableTreeNode(c));
        }

        return rootNode;
    }


    public static ColumnInfo[] createColumns(
            final SolvedConflictsStorer solvedConflicts) {

        return new ColumnInfo[]{
                new ColumnInfo("Title") {

                    // Placeholder nodes hold a message String, so toString returns the message
                    // itself.
                    public Object valueOf(Object item) {
                        Object userObj = getUserObject(item);
                        if (userObj instanceof DirectoryConflict) {
                            DirectoryConflict conflict = (DirectoryConflict) userObj;
                            return conflict.getConflictUserInfo().getConflictTitle();
                        }

                        return userObj.toString();
                    }

                    public TableCellRenderer getRenderer(Object item) {
                        Object userObj = getUserObject(item);

                        // Two layers: a folder at layer 0 and, at layer 1, a warning overlay while
                        // unresolved or an OK overlay once a resolution is stored; placeholder
                        // rows leave both layers empty.
                        LayeredIcon icon = new LayeredIcon(2);

                        if (userObj instanceof DirectoryConflict) {

                            DirectoryConflict conflict = (DirectoryConflict) userObj;
                            icon.setIcon(PlatformIcons.FOLDER_ICON, 0);

                            ActionsToResolveInfo resolutionInfo =
                                    getResolutionInfo(solvedConflicts, conflict);

                            if (resolutionInfo == null)
                                icon.setIcon(IconFactory.WarningOverlay, 1);
                            else
                                icon.setIcon(IconFactory.OkOverlay, 1);
                        }

                        mRenderer.setIcon(icon);
                        return mRenderer;
                    }

                    // One renderer is shared by every row of this column, and its icon is replaced
                    // on each call.
                    private DefaultTableCellRenderer mRenderer =
                            new DefaultTableCellRenderer();

                },
                new ColumnInfo("Path") {
                    public Object valueOf(Object item) {
                        Object userObj = getUserObject(item);
                        if (userObj instanceof DirectoryConflict) {
                            DirectoryConflict conflict = (DirectoryConflict) userObj;
                            return conflict.getSourceOperation().getPath();
                        }
                        return "";
                    }
                },
                new ColumnInfo("Tip") {
                    public Object valueOf(Object item) {
                        Object userObj = getUserObject(item);
                        if (userObj instanceof DirectoryConflict) {
                            DirectoryConflict conflict = (DirectoryConflict) userObj;

                            ActionsToResolveInfo resolutionInfo =
                                    getResolutionInfo(solvedConflicts, conflict);

                            // An unresolved conflict prompts the user to choose; a resolved one
                            // shows the short text of the chosen action.
                            if (resolutionInfo == null)
                                return Localization.bind("merge.dirconflict.chooseresolution");

                            return resolutionInfo.getSelectedShortActionText();
                        }
                        return "";
                    }
                },
                new ColumnInfo("Status") {
                    public Object valueOf(Object item) {
                        Object userObj = getUserObject(item);
                        if (userObj instanceof DirectoryConflict) {
                            DirectoryConflict conflict = (DirectoryConflict) userObj;

                            ActionsToResolveInfo resolutionInfo =
                                    getResolutionInfo(solvedConflicts, conflict);

                            // Same test as the Tip column: no stored resolution means not solved.
                            if (resolutionInfo == null)
                                return Localization.bind("merge.dirconflict.status.notsolved");

                            return Localization.bind("merge.dirconflict.status.solved");
                        }
                        return "";
                    }
                }
        };
    }

    /**
     * Returns null when the store has no entry for the conflict, which every column treats as
     * unresolved; otherwise the stored resolution info.
     */
    protected static ActionsToResolveInfo getResolutionInfo(
            SolvedConflictsStorer solvedConflicts,
            DirectoryConflict dirConflict) {

        if (!solvedConflicts.exists(dirConflict)) {
            return null;
        }

        return solvedConflicts.getResolveInfoForConflict(dirConflict);
    }

    /**
     * Every node handed to the columns must be a DefaultMutableTreeNode, or the cast fails.
     */
    private static Object getUserObject(Object item) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) item;
        return node.getUserObject();
    }
}
