/*
 * Builds the tree model and column definitions for the file-conflict tree table. create asks
 * FileConflictCategory which categories the merge result holds and, for each, adds a category node
 * followed by that category's entries, all as direct children of the root in that order. The Path
 * column turns each node's user object into text and an icon, indenting entry icons so they read
 * as grouped under the preceding category; the Type column gives each entry the remark for its
 * type code.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commontypes.merge.DiffMoved;
import com.evbetro.plastic.commontypes.merge.Difference;
import com.evbetro.plastic.commontypes.merge.FileConflict;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.IndentedIcon;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class FileConflictsModelBuilder {

    public static TreeNode create(MergeController controller) {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

        // A null or still-loading controller yields a single message node.
        if (controller == null || controller.isLoading()) {
            rootNode.add(new DefaultMutableTreeNode(Localization.bind("merge.loading")));
            return rootNode;
        }

        Object[] categories = FileConflictCategory.getAvailableCategories(controller.getMergeResult());
        if (categories == null) {
            return rootNode;
        }

        // An empty array comes from a null merge result or from a result with no category that has
        // entries; both show the no-results message.
        if (categories.length == 0) {
            rootNode.add(new DefaultMutableTreeNode(Localization.bind("merge.noresults")));
        }

        for (Object category : categories) {
            FileConflictCategory c = (FileConflictCategory) category;
            // Category nodes and their entries are siblings under the root; grouping is visual
            // only, through the icon indent in the Path column.
            DefaultMutableTreeNode cnode = new DefaultMutableTreeNode(category, true);
            rootNode.add(cnode);

            Object[] childNodes = c.getFileConflicts(controller.getMergeResult());
            for (Object fc : childNodes) {
                rootNode.add(new DefaultMutableTreeNode(fc));
            }
        }

        return rootNode;
    }


    public static ColumnInfo[] createColumns(final MergeController controller) {
        return new ColumnInfo[]{
                new ColumnInfo("Path") {
                    public Object valueOf(Object item) {
                        Object userObj = ((DefaultMutableTreeNode) item).getUserObject();

                        if (userObj instanceof FileConflictCategory) {
                            FileConflictCategory category = (FileConflictCategory) userObj;
                            return category.getCategoryText(controller.getMergeResult());

                        } else if (userObj instanceof FileConflict) {
                            FileConflict fileConflict = (FileConflict) userObj;
                            return fileConflict.getPath();

                        } else if (userObj instanceof DiffMoved) {
                            DiffMoved diffMoved = (DiffMoved) userObj;
                            return diffMoved.getSrcPath();

                        } else if (userObj instanceof Difference) {
                            Difference difference = (Difference) userObj;
                            return difference.getPath();
                        }
                        // Placeholder nodes hold a message String, returned as is.
                        return userObj.toString();
                    }

                    public TableCellRenderer getRenderer(Object item) {
                        Object userObj = ((DefaultMutableTreeNode) item).getUserObject();

                        // The checks run in sequence and a later match overrides an earlier icon;
                        // entries take their icon from the file type of their path.
                        Icon iconToShow = null;

                        if (userObj instanceof FileConflictCategory) {
                            FileConflictCategory category = (FileConflictCategory)userObj;
                            iconToShow = category.getImage();
                        }

                        if (userObj instanceof FileConflict) {
                            FileConflict fileConflict = (FileConflict) userObj;
                            iconToShow = getFileTypeIcon(fileConflict.getPath());
                        }

                        if (userObj instanceof Difference) {
                            Difference difference = (Difference) userObj;
                            iconToShow= getFileTypeIcon(difference.getPath());
                        }

                        if (iconToShow != null) {
                            if (!(userObj instanceof FileConflictCategory)) {
                                // Entry icons are indented by 20 while category icons stay flush,
                                // which makes entries look nested under their category.
                                iconToShow = new IndentedIcon(iconToShow, 20);
                            }
                            mRenderer.setIcon(iconToShow);
                        }

                        return mRenderer;
                    }

                    // One renderer is shared by every row of this column, and its icon is replaced
                    // when one applies.
                    private DefaultTableCellRenderer mRenderer =
                            new DefaultTableCellRenderer();

                },
                new ColumnInfo("Type") {
                    public Object valueOf(Object item) {
                        Object userObj = ((DefaultMutableTreeNode) item).getUserObject();

                        if (userObj instanceof FileConflict) {
                            FileConflict fileConflict = (FileConflict)userObj;
                            // The entry's type code is read as a category code, so a type of 3
                            // yields the deleted remark.
                            return FileConflictCategory.getCategoryRemark(fileConflict.getType());
                        }

                        if (userObj instanceof DiffMoved) {
                            DiffMoved diffMoved = (DiffMoved)userObj;
                            // For a move the remark is followed by a space and the destination
                            // path.
                            return FileConflictCategory.getCategoryRemark(diffMoved.getType()) +
                                    " " + diffMoved.getDstPath();
                        }

                        if (userObj instanceof Difference) {
                            Difference difference = (Difference)userObj;
                            return FileConflictCategory.getCategoryRemark(difference.getType());
                        }

                        return "";
                    }
                }
        };
    }

    /**
     * Looks up the file type by the name in the path through the IDE's FileTypeManager and uses
     * that type's icon.
     */
    private static Icon getFileTypeIcon(String filePath) {
        FileTypeManager mgr = FileTypeManager.getInstance();
        FileType ft = mgr.getFileTypeByFileName(filePath);
        return ft.getIcon();
    }
}
