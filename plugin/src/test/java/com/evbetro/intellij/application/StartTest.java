/*
 * Checks startup in three cases. A fresh workspace enables the VCS and shows its branch in the
 * status bar. A folder whose workspace file cm does not accept is reported and keeps the VCS
 * disabled. The merge action's update, with no project, both disables and hides it.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.actions.ActionMergeFromBranch;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void opensWorkspaceWithItsBranchInTheStatusBar() throws Exception {
        try (IdeFixture ide = new IdeFixture(IdeFixture.newWorkspace())) {
            assertEquals("status bar: /main [-]\n", ide.run("status"));
            assertTrue(PlasticSettings.getSettings(ide.ide().getProject()).isEnabled());
        }
    }

    @Test
    public void rootInNoWorkspaceIsReportedAndLeavesTheVcsDisabled() throws Exception {
        File dir = Files.createTempDirectory("nowk").toFile();
        // The folder holds a .plastic/plastic.workspace file, yet cm does not take it as a
        // workspace.
        IdeFixture.write(dir, ".plastic/plastic.workspace", "not a workspace of cm\n");
        try (IdeFixture ide = new IdeFixture(dir)) {
            String shown = ide.output();
            assertTrue(shown, shown.contains("The project is not in a workspace."));
            assertTrue(shown, shown.contains("The VCS stays disabled"));
            // With the VCS disabled, status prints nothing.
            assertEquals("", ide.run("status"));
            assertFalse(PlasticSettings.getSettings(ide.ide().getProject()).isEnabled());
        }
    }

    @Test
    public void mergeActionIsDisabledWhileNoProjectIsOpen() {
        // The event is built from an empty data map, so it carries no project.
        AnActionEvent event = new AnActionEvent(new HashMap<>());
        new ActionMergeFromBranch().update(event);
        assertFalse(event.getPresentation().isEnabled());
        assertFalse(event.getPresentation().isVisible());
    }
}
