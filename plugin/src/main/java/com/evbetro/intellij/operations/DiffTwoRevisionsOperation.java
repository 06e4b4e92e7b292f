/*
 * Shows a file's content at two changesets side by side in a dialog, with the lines that differ
 * highlighted. execute turns the repository path into a local revision spec and fetches both
 * revisions with getContent, each through a temporary file. It then hands both texts to showDiff,
 * which builds two read-only text areas, marks the changed lines via a longest-common-subsequence
 * table, and shows them. Any exception from these steps ends in a single error dialog.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commands.GetFileCommand;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Shows two changesets' revisions of a file side by side, marking the lines that differ. The path
 * is the file's path in the repository, e.g. "/src/a.txt", read in the project's workspace.
 */
public class DiffTwoRevisionsOperation {
    private static final Highlighter.HighlightPainter CHANGED_LINE_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 220, 150));

    private String mChangeset1;
    private String mChangeset2;
    private String mPath;
    private Project mProject;

    public DiffTwoRevisionsOperation(String changeset1, String changeset2, String path, Project project) {
        mChangeset1 = changeset1;
        mChangeset2 = changeset2;
        mPath = path;
        mProject = project;
    }

    /**
     * Errors, e.g. a revision that cannot be read, are shown in a message instead of the diff.
     */
    public void execute() {
        try {
            // File joins the workspace client path and the repository path: "/wk" with
            // "/src/a.txt" gives "/wk/src/a.txt", and "#cs:12" is then appended to form each
            // revision spec.
            String localPath = new File(
                    PlasticManager.getInstance(mProject).getWorkspaceInfo().getClientPath(), mPath).getPath();

            // Both revisions are fetched before the dialog is built, so if the second fetch fails,
            // nothing is shown.
            showDiff(mProject, mPath,
                    "cs:" + mChangeset1, getContent(localPath + "#cs:" + mChangeset1),
                    "cs:" + mChangeset2, getContent(localPath + "#cs:" + mChangeset2));
        } catch (Exception ex) {
            Messages.showErrorDialog(mProject, ex.getMessage(), Localization.bind("dialog.title.plastic"));
        }
    }

    /**
     * Text of the revision given by a spec such as "/wk/src/a.txt#cs:12".
     */
    public static String getContent(String revSpec) throws PlasticException, IOException {
        File tmpFile = File.createTempFile("revision", ".tmp");
        try {
            new GetFileCommand(revSpec, tmpFile.getPath()).execute();
            return new String(Files.readAllBytes(tmpFile.toPath()));
        } finally {
            // Runs whether or not the fetch or the read failed, so no temporary file is left
            // behind by this method.
            tmpFile.delete();
        }
    }

    public static void showDiff(
            Project project, String title, String title1, String text1, String title2, String text2)
            throws BadLocationException {
        JTextArea textArea1 = createTextArea(text1);
        JTextArea textArea2 = createTextArea(text2);
        markDifferences(textArea1, textArea2);

        final JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
        panel.add(createView(title1, textArea1));
        panel.add(createView(title2, textArea2));
        panel.setPreferredSize(new Dimension(900, 500));

        DialogWrapper dialog = new DialogWrapper(project, false) {
            {
                // init() builds the dialog from createCenterPanel, so it is called here, in the
                // subclass's initializer, where panel is already assigned.
                init();
            }

            @Override
            protected JComponent createCenterPanel() {
                return panel;
            }
        };
        dialog.setTitle(title);
        dialog.show();
    }

    private static JTextArea createTextArea(String text) {
        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        return textArea;
    }

    private static JComponent createView(String title, JTextArea textArea) {
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(BorderFactory.createTitledBorder(title));
        return scrollPane;
    }

    /**
     * Lines outside the longest common subsequence of the two texts' lines are the changed ones.
     */
    private static void markDifferences(JTextArea textArea1, JTextArea textArea2)
            throws BadLocationException {
        // The limit -1 keeps trailing empty strings, so indexes match the text area's line
        // numbers: "a\n" gives ["a", ""], two lines, as the area counts them.
        String[] lines1 = textArea1.getText().split("\n", -1);
        String[] lines2 = textArea2.getText().split("\n", -1);

        // common[i][j] is the LCS length of lines1[i..] and lines2[j..]; the extra row and column
        // stand for empty suffixes and stay 0. For [a,b] against [a,c], common[0][0] is 1.
        int[][] common = new int[lines1.length + 1][lines2.length + 1];
        for (int i = lines1.length - 1; i >= 0; i--)
            for (int j = lines2.length - 1; j >= 0; j--)
                common[i][j] = lines1[i].equals(lines2[j])
                        ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);

        int i = 0;
        int j = 0;
        // Equal lines advance both sides. Otherwise the side whose skip keeps the longer LCS is
        // marked, with the left side winning ties. Trace for [a,b] against [a,c]: a matches, then
        // b is marked left (0 >= 0), then c is marked right.
        while (i < lines1.length || j < lines2.length) {
            if (i < lines1.length && j < lines2.length && lines1[i].equals(lines2[j])) {
                i++;
                j++;
            } else if (j == lines2.length || (i < lines1.length && common[i + 1][j] >= common[i][j + 1])) {
                markLine(textArea1, i++);
            } else {
                markLine(textArea2, j++);
            }
        }
    }

    private static void markLine(JTextArea textArea, int line) throws BadLocationException {
        // The range runs from the line's start to its end offset, so it includes the line's
        // newline when it has one.
        textArea.getHighlighter().addHighlight(
                textArea.getLineStartOffset(line), textArea.getLineEndOffset(line), CHANGED_LINE_PAINTER);
    }
}
