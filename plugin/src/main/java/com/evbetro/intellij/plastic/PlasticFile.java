/*
 * Wraps a file for Plastic operations. A file with a VirtualFile gets a single wrapper stored in
 * that file's user data, while a file without one is described by its parent VirtualFile and name.
 * Status, controlled checks, moved-change lookup and revision info all work from getLocalPath,
 * through FStat or Plastic commands. The static invalidate and setDirty helpers drop cached
 * wrappers across a subtree, so later create calls build fresh ones, and setDirty also marks IDE
 * dirty scopes.
 */
package com.evbetro.intellij.plastic;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commands.GetInternalRevisionInfoCommand;
import com.evbetro.plastic.commands.GetParentInternalRevisionInfoCommand;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.commontypes.change.MovedChangeInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.ChangesParser;
import com.intellij.openapi.application.Application;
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
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticFile
{
    @NonNls
    private final static String VF_CACHE = "PLASTIC_VF_CACHE";
    /**
     * The user-data slot that holds a VirtualFile's wrapper, so repeated create calls return the
     * same instance until it is invalidated.
     */
    public final static Key<PlasticFile> KEY = new Key<PlasticFile>(VF_CACHE);

    /**
     * A FilePath without a VirtualFile gets an uncached wrapper made from its parent and name, and
     * getLocalPath rebuilds the path from these.
     */
    public static PlasticFile create(FilePath filePath)
    {
        VirtualFile virtualFile = filePath.getVirtualFile();

        if (virtualFile != null)
        {
            return create(virtualFile);
        }

        PlasticFile result = new PlasticFile();
        result.mParentVirtualFile = filePath.getVirtualFileParent();
        result.mName = filePath.getName();

        return result;
    }

    /**
     * Both lookups run in a read action. If the parent is not found either, getLocalPath will
     * throw for this wrapper.
     */
    public static PlasticFile create(@NotNull File file)
    {
        VirtualFile vFile = findVirtualFile(file);

        if (vFile != null)
        {
            return create(vFile);
        }

        PlasticFile result = new PlasticFile();
        result.mParentVirtualFile = findVirtualFile(file.getParentFile());
        result.mName = file.getName();

        return result;
    }

    /**
     * The parent is reassigned on every call, so a cached wrapper reports the VirtualFile's
     * current parent.
     */
    public static PlasticFile create(@NotNull VirtualFile vFile)
    {
        PlasticFile plVFile = getPlasticFileFromUserData(vFile);
        plVFile.mParentVirtualFile = vFile.getParent();
        return plVFile;
    }

    public static void setDirty(Project project, VirtualFile vFile)
    {
        if (vFile == null) { return; }

        // Wrappers are cleared before the dirty marking, so any create call made while the IDE
        // rescans gets fresh instances.
        invalidateFStatImpl(vFile);

        ApplicationManager.getApplication().runReadAction(() -> {
            if (vFile.isDirectory())
            {
                VcsDirtyScopeManager.getInstance(project).dirDirtyRecursively(vFile);
            }
            else
            {
                VcsDirtyScopeManager.getInstance(project).fileDirty(vFile);
            }
        });
    }

    /**
     * Does nothing for wrappers built from a parent and name, because mVirtualFile is null for
     * them.
     */
    public void setDirty(Project project)
    {
        setDirty(project, mVirtualFile);
    }

    /**
     * Clears cached wrappers beneath every root that the project maps to PlasticVcs.
     */
    public static void invalidateFstat(Project project)
    {
        ApplicationManager.getApplication().runReadAction(() -> {
            PlasticVcs plasticVcs = PlasticVcs.getInstance(project);

            VirtualFile[] contentRoots =
                    ProjectLevelVcsManager.getInstance(project).getRootsUnderVcs(plasticVcs);

            for (VirtualFile contentRoot : contentRoots)
            {
                invalidateFstat(contentRoot);
            }
        });
    }

    public static void invalidateFstat(VirtualFile file)
    {
        ApplicationManager.getApplication().runReadAction(new Runnable()
        {
            public void run()
            {
                invalidateFStatImpl(file);
            }
        });
    }

    /**
     * Wrappers without a VirtualFile ask the file system, so a path that does not exist reports
     * false.
     */
    public boolean isDirectory()
    {
        if (mVirtualFile != null)
        {
            return mVirtualFile.isDirectory();
        }
        else
        {
            return (new File(getLocalPath())).isDirectory();
        }
    }

    /**
     * A VirtualFile with a parent returns its own path. Otherwise the path is rebuilt as parent
     * path + separator + name, which throws when no parent is known.
     */
    public String getLocalPath()
    {
        if (mVirtualFile != null && mVirtualFile.getParent() != null)
            return mVirtualFile.getPath();

        if (mParentVirtualFile == null)
            throw new RuntimeException(Localization.bind("exception.text.cannot.figure.out.local.path"));

        // For example, parent path /work/proj with name a.txt gives /work/proj/a.txt on a system
        // using '/'.
        return mParentVirtualFile.getPath() + System.getProperty("file.separator") + mName;
    }

    /**
     * Returns null if any step throws. A revision id of -1 means the file has no revision of its
     * own, so the parent revision id and repository spec are used instead.
     */
    public InternalRevisionInfo getRevisionInfo()
    {
        try
        {
            GetInternalRevisionInfoCommand revInfoCommand = new GetInternalRevisionInfoCommand(getLocalPath());
            revInfoCommand.execute();

            InternalRevisionInfo result = revInfoCommand.getInternalRevInfo();

            if (result.getRevId() != -1)
                return result;

            return calculateParentRevision(result.getParentRevId(), result.getRepositorySpec());
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Ignored VirtualFiles get an ignored FStat without any Plastic query. Any failure is wrapped
     * in a VcsException that names the path, or the name when there is no VirtualFile.
     */
    public FStat getFstat(Project project) throws VcsException
    {
        try
        {
            final ChangeListManager changeListManager = ChangeListManager.getInstance(project);
            if (mVirtualFile != null && changeListManager.isIgnoredFile(mVirtualFile))
            {
                return FStat.createIgnoredFStat();
            }

            return FStat.calculateFStat(this, project);
        }
        catch (Exception ex)
        {
            throw new VcsException(Localization.bind("error.get.status",
                    mVirtualFile != null ? mVirtualFile.getPath() : mName, ex.getMessage()));
        }
    }

    /**
     * Returns false for ignored files without running a command. Otherwise command code 0 runs for
     * this file, and a positive parser return value means controlled.
     */
    public boolean isControlled(Project project) throws VcsException
    {
        try
        {
            final ChangeListManager changeListManager = ChangeListManager.getInstance(project);
            if (mVirtualFile != null && changeListManager.isIgnoredFile(mVirtualFile))
            {
                return false;
            }

            File[] file = new File[1];
            String localPath = getLocalPath();
            if (localPath == null)
                return false;

            file[0] = new File(localPath);

            PlasticCommand cmd = new PlasticCommand(0,
                    file[0].getPath(),
                    file,
                    null);

            PlasticShell.execute(cmd);

            return cmd.getParser().getReturnValue() > 0;
        }
        catch (Exception ex)
        {
            throw new VcsException(Localization.bind("error.get.status",
                    mVirtualFile != null ? mVirtualFile.getPath() : mName,
                    ex.getMessage()));
        }
    }

    /**
     * Runs command code 57 in the project base path and returns the first change whose source or
     * destination is this file. It is empty when the parser is of another type or reports no
     * changes.
     */
    public Optional<MovedChangeInfo> getMovedChangeInfo(Project project) throws VcsException
    {
        try
        {
            PlasticCommand cmd = new PlasticCommand(57,
                                                    project.getBasePath(),
                                                    new String[]{"--moved", "--localmoved", "-p=20"});

            PlasticShell.execute(cmd);

            if (!(cmd.getParser() instanceof ChangesParser)) {
                return Optional.empty();
            }

            List<MovedChangeInfo> changes = ((ChangesParser) cmd.getParser()).getChanges();

            if (changes == null || changes.isEmpty()) {
                return Optional.empty();
            }

            return changes.stream()
                    .filter(c -> {
                        // Normalizing both sides makes equivalent spellings compare equal. For
                        // example, /p/./a.txt and /p/a.txt match.
                        Path src = Paths.get(c.getSrcPath()).normalize().toAbsolutePath();
                        Path dst = Paths.get(c.getDstPath()).normalize().toAbsolutePath();
                        Path filePath = Paths.get(mVirtualFile.getPath()).normalize().toAbsolutePath();
                        return src.equals(filePath) || dst.equals(filePath);
                    })
                    .findFirst();
        }
        catch (Exception ex)
        {
            throw new VcsException(Localization.bind("error.get.status",
                    mVirtualFile != null ? mVirtualFile.getPath() : mName,
                    ex.getMessage()));
        }
    }

    public VirtualFile getVirtualFile()
    {
        return mVirtualFile;
    }

    /**
     * Set only for wrappers stored in user data. Parent-and-name wrappers use the two fields below
     * instead.
     */
    private VirtualFile mVirtualFile = null;
    private VirtualFile mParentVirtualFile = null;
    private String mName;

    /**
     * When the parent is a shelve revision, exactly one more step is taken to that revision's
     * parent.
     */
    private InternalRevisionInfo calculateParentRevision(long parentId, String repSpec)
    {
        InternalRevisionInfo parentRevision = getParentRevisionInfo(parentId, repSpec);

        if (!isShelveRevision(parentRevision)) { return parentRevision; }

        return getParentRevisionInfo(parentRevision.getParentRevId(), repSpec);
    }

    @Nullable
    private InternalRevisionInfo getParentRevisionInfo(long parentId, String repSpec)
    {
        try
        {
            GetParentInternalRevisionInfoCommand parentRevCommand =
                    new GetParentInternalRevisionInfoCommand(getLocalPath(), parentId, repSpec);
            parentRevCommand.execute();
            return parentRevCommand.getInternalRevInfo();
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * A new wrapper is stored on the VirtualFile before it is returned, so the next lookup finds
     * it.
     */
    private static PlasticFile getPlasticFileFromUserData(VirtualFile vFile)
    {
        PlasticFile userData = vFile.getUserData(PlasticFile.KEY);

        if (userData != null)
            return userData;

        PlasticFile plasticFile = new PlasticFile();
        plasticFile.mVirtualFile = vFile;

        plasticFile.mVirtualFile.putUserData(PlasticFile.KEY, plasticFile);

        return plasticFile;
    }

    /**
     * VFS lookups run inside a read action. The result is null when the file system has no entry
     * for the path.
     */
    private static VirtualFile findVirtualFile(@NotNull final File file)
    {
        Application app = ApplicationManager.getApplication();

        return app.runReadAction(new Computable<VirtualFile>()
        {
            @Nullable
            public VirtualFile compute()
            {
                return LocalFileSystem.getInstance().findFileByIoFile(file);
            }
        });
    }

    /**
     * Visits vFile and all of its descendants. Calling super.visitFile keeps the walk going into
     * children.
     */
    private static void invalidateFStatImpl(VirtualFile vFile)
    {
        VfsUtilCore.visitChildrenRecursively(vFile,
                new VirtualFileVisitor()
                {
                    public boolean visitFile(@NotNull VirtualFile file)
                    {
                        file.putUserData(PlasticFile.KEY, null);
                        return super.visitFile(file);
                    }
                });
    }

    private static boolean isShelveRevision(InternalRevisionInfo revision)
    {
        // The comparison ignores case, so a spec starting "SH:" also matches.
        return revision.getRevisionSpec().toLowerCase().startsWith("sh:");
    }
}
