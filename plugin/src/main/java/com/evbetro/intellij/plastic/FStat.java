/*
 * Works out and classifies the Plastic status of one file for the IDE. With Plastic disabled,
 * calculateFStat derives the status from IntelliJ's change list. Otherwise it reads a shared
 * static cache that enableCache fills for a whole tree, and runs a single-file Plastic command on
 * a miss. The raw status code becomes one of the STATUS_ constants, and the predicates answer from
 * that value alone. The cache is guarded by mLock and cleared by disableCache, either directly or
 * by an alarm CACHE_MAX_TIME after the latest fill.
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
   * Stays STATUS_UNKNOWN until one of the parse methods sets it.
   */
  private int mStatus = STATUS_UNKNOWN;

  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_PRIVATE = 1;
  public static final int STATUS_CHECKIN_NOT_ON_DISK = 2;
  public static final int STATUS_CHECKIN = 3;
  public static final int STATUS_CHECKOUT_NOT_ON_DISK = 4;
  public static final int STATUS_CHECKOUT = 5;
  public static final int STATUS_ADDED = 6;
  public static final int STATUS_CHANGED = 7;
  public static final int STATUS_IGNORED = 8;
  public static final int STATUS_NOT_IN_WK = 9;
  public static final int STATUS_NOT_ON_DISK = 10;
  public static final int STATUS_ADDED_NOT_ON_DISK = 11;

  public long statTime = System.currentTimeMillis();

  /**
   * Maps File keys to InternalStatus for the tree last loaded by enableCache; null means there is
   * no cache, and reads cast because the map is raw.
   */
  private static Map mCache = null;
  private static final Object mLock = new Object();
  /**
   * Cache lifetime in milliseconds: 1000 × 120 = 120 000, that is two minutes.
   */
  private static final int CACHE_MAX_TIME = 1000 * 120;

  /**
   * Created once and reused; each enableCache replaces its pending expiry request.
   */
  private static Alarm mGarbageAlarmCache;

  private FStat()
  {
  }

  /**
   * Builds an ignored status without running any command.
   */
  public static FStat createIgnoredFStat()
  {
    FStat result = new FStat();
    result.mStatus = STATUS_IGNORED;
    return result;
  }

  public static FStat calculateFStat(PlasticFile fromFile, Project project)
  {
    FStat result = new FStat();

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
    if (fromFile == null)
      return;

    VirtualFile vFile = fromFile.getVirtualFile();

    if (vFile == null)
      return;

    FileStatus ideaStatus = ChangeListManager.getInstance(project).getStatus(vFile);

    parseChangeListStatus(ideaStatus, project, vFile);
  }

  /**
   * The first match wins. Unknown to the IDE becomes private, modified becomes checkout, and added
   * stays added. Unchanged becomes checked in only when Plastic is the VCS for that file; anything
   * else, such as an unchanged file under another VCS, stays unknown.
   */
  private void parseChangeListStatus(FileStatus ideaStatus, Project project, VirtualFile vFile)
  {
    if (ideaStatus == FileStatus.UNKNOWN)
    {
      mStatus = STATUS_PRIVATE;
      return;
    }

    if (ideaStatus == FileStatus.MODIFIED)
    {
      mStatus = STATUS_CHECKOUT;
      return;
    }

    if (ideaStatus == FileStatus.ADDED)
    {
      mStatus = STATUS_ADDED;
      return;
    }

    if (ideaStatus == FileStatus.NOT_CHANGED && 
      ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile) == PlasticVcs.getInstance(project))
    {
      mStatus = STATUS_CHECKIN;
      return;
    }

    mStatus = STATUS_UNKNOWN;
  }

  private void parseFStat(PlasticFile fromFile, Project project)
  {
    // The field is only set in the finally block through parseStatus, so any failure leaves
    // STATUS_UNKNOWN.
    InternalStatus status = null;

    try
    {
      if (fromFile != null)
      {
        File[] file = new File[1];
        file[0] = new File(fromFile.getLocalPath());

        if (file[0] != null)
        {
          status = getStatusFromCache(file[0]);
          // A cache miss, or a cached code of -1, falls back to a single-file command whose parser
          // supplies the fresh status.
          if (status == null || (status.getStatus() == -1))
          {
            PlasticCommand cmd = new PlasticCommand(40, 
              file[0].getPath(),
              file,
              null);
            PlasticShell.execute(cmd);
            status = ((GetStatusWithRevInfoParser)cmd.getParser()).getInternalStatus();
          }
        }
      }
    }
    catch (PlasticConnectionException e)
    {
      // Connection failures are also reported to PlasticVcs; every failure ends as code -1, which
      // parseStatus turns into STATUS_UNKNOWN.
      PlasticVcs.getInstance(project).onConnectionError(e);
      status = null;
    }
    catch(Exception ex)
    {
      status = null;
    }
    finally
    {
      if (status == null)
        parseStatus(-1);
      else
        parseStatus(status.getStatus());
    }
  }
 
  /**
   * Reads the static cache under mLock and returns null both when there is no cache and when the
   * file is absent from it.
   */
  private InternalStatus getStatusFromCache(File file)
  {
    synchronized(mLock)
    {
      if (mCache == null)
        return null;

      if (!mCache.containsKey(file))
        return null;

      return (InternalStatus)mCache.get(file);
    }
  }

  /**
   * Drops any old cache first, so no stale statuses remain on failure or with Plastic disabled. It
   * then runs one command on basePath with the -R argument and stores the parser's per-item
   * statuses as the new cache.
   */
  public static void enableCache(Project project, String basePath)
    throws VcsException
  {
    disableCache();

    if (!PlasticSettings.getSettings(project).isEnabled())
      return;

    try
    {
      PlasticCommand cmd = new PlasticCommand(
        40,
        basePath,
        new String[] {basePath, "-R"});

      PlasticShell.execute(cmd);

      synchronized(mLock)
      {
       mCache = ((GetStatusWithRevInfoParser)cmd.getParser()).getItemsStatuses();
       // The Disposable does nothing, so only disableCache stops this alarm.
       if (mGarbageAlarmCache == null)
         mGarbageAlarmCache = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, new Disposable()
       {
         @Override
         public void dispose()
         {
         }
       });
       
       // Restarts the expiry on every fill, so the cache lives CACHE_MAX_TIME after the most
       // recent enableCache.
       mGarbageAlarmCache.cancelAllRequests();
       mGarbageAlarmCache.addRequest(new Runnable()
        {
          public void run()
          {
            disableCache();
          }
        }, CACHE_MAX_TIME);
      }
    }
    catch (PlasticConnectionException e)
    {
      PlasticVcs.getInstance(project).onConnectionError(e);
      disableCache();

      // A connection error becomes CancelOperationException and any other failure a VcsException,
      // each after the cache is dropped.
      throw new CancelOperationException(e.getMessage());
    }
    catch(Exception ex)
    {
      disableCache();
      throw new VcsException(ex.getMessage());
    }
  }

  /**
   * Also cancels the pending expiry; the alarm object is kept so a later enableCache can reuse it.
   */
  public static void disableCache()
  {
    synchronized(mLock)
    {
      mCache = null;

      if (mGarbageAlarmCache == null)
        return;
      mGarbageAlarmCache.cancelAllRequests();
    }
  }

  private void parseStatus(int statusCode)
  {
    // Maps the raw code to a constant; unlisted codes, including -1 from failed lookups, give
    // STATUS_UNKNOWN. For example, 2 gives STATUS_CHECKOUT and 16 gives STATUS_CHANGED.
    switch(statusCode)
    {
      case 8: 
        mStatus = STATUS_ADDED;
        break;
      case 128:
        mStatus = STATUS_ADDED_NOT_ON_DISK;
        break;
      case 2: 
        mStatus = STATUS_CHECKOUT;
        break;
      case 1: 
        mStatus = STATUS_CHECKIN;
        break;
      case 16: 
        mStatus = STATUS_CHANGED;
        break;
      case 32: 
        mStatus = STATUS_IGNORED;
        break;
      case 4: 
        mStatus = STATUS_NOT_IN_WK;
        break;
      case 64: 
        mStatus = STATUS_NOT_ON_DISK;
        break;
      case 512:
        mStatus = STATUS_CHECKOUT_NOT_ON_DISK;
        break;
      case 256: 
        mStatus = STATUS_CHECKIN_NOT_ON_DISK;
        break;
      case 0: 
        mStatus = STATUS_PRIVATE;
        break;
      default:
        mStatus = STATUS_UNKNOWN;        
        break;
    }
  }

  public int getStatus()
  {
    return mStatus;
  }

  /**
   * Checkin, checkout, added and changed count as controlled, as do the not-on-disk forms of
   * checkin, checkout and added; plain STATUS_NOT_ON_DISK does not.
   */
  public boolean isControlled()
  {
    return mStatus != STATUS_PRIVATE && 
      mStatus != STATUS_UNKNOWN &&
      mStatus != STATUS_IGNORED &&
      mStatus != STATUS_NOT_IN_WK &&
      mStatus != STATUS_NOT_ON_DISK;
  }

  /**
   * Exact complement of isControlled, so unknown, ignored and not-in-workspace files count as
   * private too, although allowAdd accepts only STATUS_PRIVATE.
   */
  public boolean isPrivate()
  {
    return !isControlled();
  }

  public boolean isIgnored()
  {
    return mStatus == STATUS_IGNORED;
  }

  public boolean isCheckedOut()
  {
    return mStatus == STATUS_CHECKOUT || mStatus == STATUS_CHECKOUT_NOT_ON_DISK;
  }

  public boolean isChanged()
  {
    return mStatus == STATUS_CHANGED;
  }

  /**
   * Only checked-in or changed files may be checked out; the checkin-not-on-disk form may not.
   */
  public boolean allowCheckout()
  {
    return mStatus == STATUS_CHECKIN || mStatus == STATUS_CHANGED;
  }

  public boolean allowAdd()
  {
    return mStatus == STATUS_PRIVATE;
  }

  public boolean allowVcsOperation()
  {
    return isControlled();
  }

  public boolean isCheckedIn()
  {
    return mStatus == STATUS_CHECKIN || mStatus == STATUS_CHECKIN_NOT_ON_DISK;
  }
}
