/*
 * Represents a local path for the Plastic VCS integration, either backed by an IntelliJ
 * VirtualFile or, when IntelliJ has no VirtualFile for the path, by the parent's VirtualFile plus
 * a name. Instances for existing VirtualFiles are cached in that file's user data under KEY, so
 * repeated create calls return the same object until an invalidate method clears the entry across
 * a cached subtree. getLocalPath supplies the path to the cm revision-info commands and to status
 * calculation in FStat. setDirty both clears that cache and marks the file or directory dirty for
 * the project's dirty-scope manager.
 */
package com.evbetro.intellij.plastic;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.plastic.commands.GetInternalRevisionInfoCommand;
import com.evbetro.plastic.commands.GetParentInternalRevisionInfoCommand;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.evbetro.intellij.i18n.Localization.bind;

public class PlasticFile {
    /**
     * Existing files are routed to create(VirtualFile) so they share the cached instance; a path
     * with no VirtualFile gets a fresh, uncached instance built from its parent and name.
     */
    public static PlasticFile create(FilePath filePath) {
        VirtualFile virtualFile = filePath.getVirtualFile();

        if (virtualFile != null)
            return create(virtualFile);

        PlasticFile result = new PlasticFile();
        // The parent may be null here as well, in which case getLocalPath later throws.
        result.mParentVirtualFile = filePath.getVirtualFileParent();
        result.mName = filePath.getName();
        return result;
    }

    /**
     * Same split as the FilePath overload, with the VirtualFile lookup done inside a read action
     * by findVirtualFile.
     */
    public static PlasticFile create(@NotNull File file) {
        VirtualFile virtualFile = findVirtualFile(file);

        if (virtualFile != null)
            return create(virtualFile);

        PlasticFile result = new PlasticFile();
        result.mParentVirtualFile = findVirtualFile(file.getParentFile());
        result.mName = file.getName();
        return result;
    }

    /**
     * Works on the shared cached instance, so the parent is reassigned on every call rather than
     * only when the instance is first stored.
     */
    public static PlasticFile create(@NotNull VirtualFile vFile) {
        PlasticFile plasticFile = getPlasticFileFromUserData(vFile);
        plasticFile.mParentVirtualFile = vFile.getParent();
        return plasticFile;
    }

    /**
     * The cached instances for the whole subtree are cleared before the dirty mark, so any later
     * status query builds fresh objects. Directories are marked recursively, and a null file is
     * ignored.
     */
    public static void setDirty(final Project project,
                                final VirtualFile vFile) {
        if (vFile == null)
            return;

        invalidateFStatImpl(vFile);

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                if (vFile.isDirectory())
                    VcsDirtyScopeManager
                            .getInstance(project)
                            .dirDirtyRecursively(vFile);
                else
                    VcsDirtyScopeManager
                            .getInstance(project).fileDirty(vFile);
            }
        });
    }

    /**
     * Path-only instances are never stored in user data, so there is nothing to clear for them; an
     * invalid VirtualFile is skipped as well.
     */
    public void invalidateFstat() {
        if (mVirtualFile == null)
            return;

        if (!mVirtualFile.isValid())
            return;

        invalidateFstat(mVirtualFile);
    }

    /**
     * Clears cached instances under every root that the project maps to PlasticVcs, all inside one
     * read action.
     */
    public static void invalidateFstat(final Project project) {
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                PlasticVcs plasticVcs = PlasticVcs.getInstance(project);
                VirtualFile[] contentRoots =
                        ProjectLevelVcsManager
                                .getInstance(project)
                                .getRootsUnderVcs(plasticVcs);

                for (VirtualFile contentRoot : contentRoots)
                    invalidateFstat(contentRoot);
            }
        });
    }

    public static void invalidateFstat(final VirtualFile file) {
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                invalidateFStatImpl(file);
            }
        });
    }

    public boolean isDirectory() {
        if (mVirtualFile != null)
            return mVirtualFile.isDirectory();

        // Falls back to the disk check on the computed path, which throws if neither a VirtualFile
        // nor a parent is known.
        return new File(getLocalPath()).isDirectory();
    }

    public String getLocalPath() {
        // A VirtualFile with no parent falls through; because create(VirtualFile) set
        // mParentVirtualFile from that same null parent, that case reaches the exception below.
        if (mVirtualFile != null && mVirtualFile.getParent() != null)
            return mVirtualFile.getPath();

        if (mParentVirtualFile == null)
            throw new RuntimeException(
                    bind("exception.text.cannot.figure.out.local.path"));

        // For example, parent /home/u/ws and name a.txt on Unix give /home/u/ws/a.txt.
        return mParentVirtualFile.getPath() +
                System.getProperty("file.separator") +
                mName;
    }

    public InternalRevisionInfo getRevisionInfo() {
        try {
            GetInternalRevisionInfoCommand revInfoCommand =
                    new GetInternalRevisionInfoCommand(getLocalPath());
            revInfoCommand.execute();
            InternalRevisionInfo result = revInfoCommand.getInternalRevInfo();

            // A revision id of -1 sends the lookup to the parent revision, using the parent id and
            // repository spec from this first answer.
            if (result.getRevId() != -1)
                return result;

            return getParentRevisionInfo(
                    result.getParentRevId(),
                    result.getRepositorySpec());
        } catch (Exception ex) {
            return null;
        }
    }

    public FStat getFstat(Project project) throws VcsException {
        try {
            ChangeListManager changeListManager =
                    ChangeListManager.getInstance(project);

            // Ignored files are answered without running cm, but only when a VirtualFile is known.
            if (mVirtualFile != null) {
                if (changeListManager.isIgnoredFile(mVirtualFile))
                    return FStat.createIgnoredFStat();
            }

            return FStat.calculateFStat(this, project);
        } catch (Exception ex) {
            // Every failure is rethrown as a VcsException naming the VirtualFile path, or just the
            // name for path-only instances.
            throw new VcsException(bind(
                    "error.get.status",
                    mVirtualFile != null ? mVirtualFile.getPath() : mName,
                    ex.getMessage()));
        }
    }

    public VirtualFile getVirtualFile() {
        return mVirtualFile;
    }

    /**
     * Same null-on-failure rule as getRevisionInfo, which is its only caller here.
     */
    private InternalRevisionInfo getParentRevisionInfo(
            long parentId, String repSpec) {
        try {
            GetParentInternalRevisionInfoCommand parentRevCommand =
                    new GetParentInternalRevisionInfoCommand(
                            getLocalPath(),
                            parentId,
                            repSpec);
            parentRevCommand.execute();
            return parentRevCommand.getInternalRevInfo();
        } catch (Exception ex) {
            return null;
        }
    }

    private static PlasticFile getPlasticFileFromUserData(
            VirtualFile vFile) {
        // The first call for a VirtualFile creates and stores an instance; later calls return that
        // same object until invalidateFStatImpl clears it.
        PlasticFile userData = vFile.getUserData(KEY);

        if (userData != null)
            return userData;

        PlasticFile plasticFile = new PlasticFile();
        plasticFile.mVirtualFile = vFile;
        plasticFile.mVirtualFile.putUserData(KEY, plasticFile);
        return plasticFile;
    }

    private static VirtualFile findVirtualFile(@NotNull final File file) {
        return ApplicationManager.getApplication().runReadAction(
                new Computable<VirtualFile>() {
                    @Nullable
                    @Override
                    public VirtualFile compute() {
                        // Returns null when the local file system has no entry for the file.
                        return LocalFileSystem.getInstance().findFileByIoFile(file);
                    }
                }
        );
    }

    private static void invalidateFStatImpl(VirtualFile vFile) {
        // Walks only files already cached by LocalFileSystem under vFile, including vFile itself;
        // returning true keeps the walk going.
        LocalFileSystem.getInstance().processCachedFilesInSubtree(vFile, new Processor<VirtualFile>() {
            @Override
            public boolean process(VirtualFile file) {
                file.putUserData(PlasticFile.KEY, null);
                return true;
            }
        });
    }

    /**
     * Set only for cache-backed instances; path-only instances use mParentVirtualFile and mName
     * instead, and mName stays null for cache-backed ones.
     */
    private VirtualFile mVirtualFile = null;
    private VirtualFile mParentVirtualFile = null;
    private String mName;

    @NonNls
    private final static String VF_CACHE = "PLASTIC_VF_CACHE";
    /**
     * User-data key under which the cached instance is stored on each VirtualFile.
     */
    public final static Key<PlasticFile> KEY = new Key<PlasticFile>(VF_CACHE);

}
