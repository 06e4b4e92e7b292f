/*
 * Works out a file's Plastic status as one of the STATUS_* codes and answers questions about it
 * through the predicate methods. calculateFStat picks a source. When the plugin is disabled, the
 * status comes from IntelliJ's change list. Otherwise it comes from a static per-File cache,
 * falling back to a single-file Plastic command. enableCache fills that shared cache with one
 * recursive command and schedules disableCache after CACHE_MAX_TIME. All cache access goes through
 * mLock, so status lookups made after enableCache avoid one command per file until the cache
 * expires or is cleared.
 */
package com.evbetro.intellij.plastic;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.plastic.commontypes.InternalStatus;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticConnectionException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetStatusWithRevInfoParser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;

import java.io.File;
import java.util.Map;

public final class FStat
{
    /**
     * Starts as STATUS_UNKNOWN and keeps that value whenever a parse method returns early.
     */
    private int mStatus = STATUS_UNKNOWN;

    /**
     * These are sequential values, not bit flags, so callers must compare them with ==. The raw
     * codes that parseStatus reads are a separate set of powers of two.
     */
    public final static int STATUS_UNKNOWN  = 0x0000;
    public final static int STATUS_PRIVATE                    = 0x0001;
    public final static int STATUS_CHECKIN_NOT_ON_DISK        = 0x0002;
    public final static int STATUS_CHECKIN                    = 0x0003;
    public final static int STATUS_CHECKOUT_NOT_ON_DISK       = 0x0004;
    public final static int STATUS_CHECKOUT                   = 0x0005;
    public final static int STATUS_ADDED                      = 0x0006;
    public final static int STATUS_CHANGED                    = 0x0007;
    public final static int STATUS_IGNORED                    = 0x0008;
    public final static int STATUS_NOT_IN_WK                  = 0x0009;
    public final static int STATUS_NOT_ON_DISK                = 0x000A;
    public final static int STATUS_ADDED_NOT_ON_DISK          = 0x000B;

    /**
     * Creation time in milliseconds, set once by the constructor.
     */
    public long statTime;

    private FStat()
    {
        statTime = System.currentTimeMillis();
    }

    public static FStat createIgnoredFStat()
    {
        FStat result = new FStat();
        result.mStatus = FStat.STATUS_IGNORED;
        return result;
    }

    /**
     * Never returns null. Every failure path still yields an FStat, at worst with STATUS_UNKNOWN.
     */
    public static FStat calculateFStat(PlasticFile fromFile, Project project)
    {
        FStat result = new FStat();

        // With the plugin disabled, no Plastic command runs at all.
        if (!PlasticSettings.getSettings(project).isEnabled())
        {
            result.parseOffLineStatus(fromFile, project);
            return result;
        }

        result.parseFStat(fromFile, project);
        return result;
    }

    private void parseOffLineStatus(PlasticFile fromFile, Project project)
    {
        // A null file or a missing VirtualFile leaves the status at STATUS_UNKNOWN.
        if (fromFile == null) { return; }

        VirtualFile vFile = fromFile.getVirtualFile();

        if (vFile == null) { return; }

        FileStatus ideaStatus = ChangeListManager.getInstance(project).getStatus(vFile);

        parseChangeListStatus(ideaStatus, project, vFile);
    }

    /**
     * Maps IDE statuses as follows: UNKNOWN gives private, MODIFIED gives checkout, ADDED gives
     * added, and NOT_CHANGED gives checkin only for files owned by PlasticVcs. Anything else is
     * unknown, so an unchanged file under another VCS maps to STATUS_UNKNOWN.
     */
    private void parseChangeListStatus(FileStatus ideaStatus, Project project, VirtualFile vFile)
    {
        if (ideaStatus == FileStatus.UNKNOWN)
        {
            mStatus = FStat.STATUS_PRIVATE;
            return;
        }

        if (ideaStatus == FileStatus.MODIFIED)
        {
            mStatus = FStat.STATUS_CHECKOUT;
            return;
        }

        if (ideaStatus == FileStatus.ADDED)
        {
            mStatus = FStat.STATUS_ADDED;
            return;
        }

        // The owner check stops an unchanged file under a different VCS root, or under none, from
        // being reported as checked in.
        if (ideaStatus == FileStatus.NOT_CHANGED &&
            ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile) ==
                PlasticVcs.getInstance(project))
        {
            mStatus = FStat.STATUS_CHECKIN;
            return;
        }

        mStatus = FStat.STATUS_UNKNOWN;
    }

    /**
     * The cache is tried first, and a miss runs command code 40 for this one file. The finally
     * block always maps a result, so a connection error, any other exception or a missing status
     * all become -1, and therefore STATUS_UNKNOWN.
     */
    private void parseFStat(PlasticFile fromFile, Project project)
    {
        InternalStatus internalStatus = null;

        try
        {
            if (fromFile == null)
                return;

            File[] file = new File[1];
            file[0] = new File(fromFile.getLocalPath());

            if (file[0] == null)
                return;

            internalStatus = getStatusFromCache(file[0]);

            // A cached entry whose status is -1 is treated like a missing entry and triggers a
            // fresh command.
            if (internalStatus == null || internalStatus.getStatus() == -1)
            {
                PlasticCommand cmd = new PlasticCommand(40,
                        file[0].getPath(),
                        file,
                        null);

                PlasticShell.execute(cmd);

                // The parser is cast to GetStatusWithRevInfoParser. Any exception here is caught
                // below and also ends as STATUS_UNKNOWN.
                internalStatus = ((GetStatusWithRevInfoParser)cmd.getParser()).getInternalStatus();
            }
        }
        catch (PlasticConnectionException e)
        {
            // The error is reported to PlasticVcs but not rethrown, so callers still get an FStat.
            PlasticVcs.getInstance(project).onConnectionError(e);
            internalStatus = null;
        }
        catch (Exception ignored)
        {
            internalStatus = null;
        }
        finally
        {
            if (internalStatus == null)
                parseStatus(-1);
            else
                parseStatus(internalStatus.getStatus());
        }
    }

    /**
     * Lookup uses File.equals, which compares path strings. A hit therefore needs the same path
     * form as the keys in the map that enableCache stored.
     */
    private InternalStatus getStatusFromCache(File file)
    {
        synchronized (mLock)
        {
            if (mCache == null) { return null; }
            if (mCache.containsKey(file) == false) { return null; }
            return (InternalStatus)mCache.get(file);
        }
    }

    /**
     * Null means caching is off. Being static, the map is shared by every FStat and every project.
     */
    private static Map mCache = null;
    private static final Object mLock = new Object();
    /**
     * 120000 ms, so each fill expires two minutes after its enableCache call.
     */
    private static final int CACHE_MAX_TIME = 120000;
    /**
     * Created lazily on the first successful fill and reused afterwards; disableCache only cancels
     * its requests.
     */
    private static Alarm mGarbageAlarmCache;

    /**
     * Always clears the previous cache first, so a disabled plugin or a failed command leaves
     * caching off. A connection failure is reported and rethrown as CancelOperationException. Any
     * other failure becomes a VcsException.
     */
    public static void enableCache(Project project, String basePath) throws VcsException
    {
        disableCache();

        if (!PlasticSettings.getSettings(project).isEnabled())
            return;

        try
        {
            PlasticCommand cmd = new PlasticCommand(40, basePath,
                    new String[] { basePath, "-R" });

            PlasticShell.execute(cmd);

            // Cache and expiry are published together under the lock, so disableCache never sees
            // one without the other.
            synchronized (mLock)
            {
                mCache = ((GetStatusWithRevInfoParser) cmd.getParser()).getItemsStatuses();
                // The Disposable does nothing; the alarm is only ever stopped through
                // disableCache.
                if (mGarbageAlarmCache == null)
                    mGarbageAlarmCache = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, new Disposable() {
                        public void dispose() {
                        }
                    });
                // Cancelling the pending expiry restarts the window. For example, fills at 0 s and
                // 60 s expire at 180 s, not 120 s.
                mGarbageAlarmCache.cancelAllRequests();
                mGarbageAlarmCache.addRequest(new Runnable() {
                    public void run() {
                        disableCache();
                    }
                }, CACHE_MAX_TIME);
            }
        }
        catch (PlasticConnectionException e)
        {
            PlasticVcs.getInstance(project).onConnectionError(e);
            disableCache();
            throw new CancelOperationException(e.getMessage());
        }
        catch (Exception ex)
        {
            disableCache();
            throw new VcsException(ex.getMessage());
        }
    }

    /**
     * Can be called repeatedly, or before any enableCache. The alarm object is kept for the next
     * fill.
     */
    public static void disableCache()
    {
        synchronized (mLock)
        {
            mCache = null;

            if (mGarbageAlarmCache == null) { return; }

            mGarbageAlarmCache.cancelAllRequests();
        }
    }

    /**
     * Only the exact values listed match, so a combined value such as 3 falls to STATUS_UNKNOWN,
     * as does -1. For example, 64 gives STATUS_NOT_ON_DISK (0x000A).
     */
    private void parseStatus(int retVal)
    {
        switch (retVal)
        {
            case 0:
                mStatus = FStat.STATUS_PRIVATE;
                break;
            case 1:
                mStatus = FStat.STATUS_CHECKIN;
                break;
            case 2:
                mStatus = FStat.STATUS_CHECKOUT;
                break;
            case 4:
                mStatus = FStat.STATUS_NOT_IN_WK;
                break;
            case 8:
                mStatus = FStat.STATUS_ADDED;
                break;
            case 16:
                mStatus = FStat.STATUS_CHANGED;
                break;
            case 32:
                mStatus = FStat.STATUS_IGNORED;
                break;
            case 64:
                mStatus = FStat.STATUS_NOT_ON_DISK;
                break;
            case 128:
                mStatus = FStat.STATUS_ADDED_NOT_ON_DISK;
                break;
            case 256:
                mStatus = FStat.STATUS_CHECKIN_NOT_ON_DISK;
                break;
            case 512:
                mStatus = FStat.STATUS_CHECKOUT_NOT_ON_DISK;
                break;
            default:
                mStatus = FStat.STATUS_UNKNOWN;
        }
    }

    public int getStatus()
    {
        return mStatus;
    }

    /**
     * STATUS_CHECKIN_NOT_ON_DISK, STATUS_CHECKOUT_NOT_ON_DISK and STATUS_ADDED_NOT_ON_DISK still
     * count as controlled. Only STATUS_NOT_ON_DISK is excluded.
     */
    public boolean isControlled()
    {
        return !(mStatus == STATUS_PRIVATE || mStatus == STATUS_UNKNOWN
                || mStatus == STATUS_IGNORED || mStatus == STATUS_NOT_IN_WK || mStatus == STATUS_NOT_ON_DISK);
    }

    public boolean isIgnored()
    {
        return mStatus == STATUS_IGNORED;
    }

    public boolean isCheckedOut()
    {
        return (mStatus == STATUS_CHECKOUT || mStatus == STATUS_CHECKOUT_NOT_ON_DISK);
    }

    public boolean isChanged() { return mStatus == STATUS_CHANGED; }

    /**
     * A file can be checked out only when it is checked in or changed, never when it is already
     * checked out or added.
     */
    public boolean allowCheckout()
    {
        return (mStatus == STATUS_CHECKIN || mStatus == STATUS_CHANGED);
    }

    public boolean allowAdd()
    {
        return (mStatus == STATUS_PRIVATE);
    }

    public boolean isCheckedIn()
    {
        return (mStatus == STATUS_CHECKIN || mStatus == STATUS_CHECKIN_NOT_ON_DISK);
    }
}
