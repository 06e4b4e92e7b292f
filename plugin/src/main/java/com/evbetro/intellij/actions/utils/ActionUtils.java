/*
 * Static helpers that turn an IDE file selection into the forms Plastic actions need. These
 * include deduplicated or path-sorted arrays, platform-separator paths, the nearest common
 * ancestor, recursive expansions, and the list of items to add together with their uncontrolled
 * parent directories. VirtualFile paths use '/', and every path returned here is converted to
 * File.separatorChar; VirtualFileExplorer.getFromPath converts it back. Controlled status is read
 * through PlasticFile.getFstat, which can throw VcsException.
 */
package com.evbetro.intellij.actions.utils;

import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ActionUtils
{
	public static VirtualFile[] getSelectedFilesWithoutDuplicates(VirtualFile vFiles[])
	{
		// Putting the files into a set removes duplicates but loses the selection order.
		Set<VirtualFile> result = new HashSet<VirtualFile>();
		Collections.addAll(result, vFiles);
		return result.toArray(new VirtualFile[result.size()]);
	}
	
	public static VirtualFile[] sortByPathFiles(VirtualFile vFiles[])
	{
		ArrayList items = new ArrayList();
		// Each path maps back to its file, so sorting the path strings and looking them up
		// rebuilds the file array in PathComparator order. Any null path makes the whole result
		// null.
		Hashtable itemResource = new Hashtable();
		ArrayList vFilesSorted = new ArrayList();
		for(int i = 0; i < vFiles.length; i++)
		{
			String path = vFiles[i].getPath();
			if(path == null)
				return null;
			items.add(path);
			itemResource.put(path, vFiles[i]);
		}

		Collections.sort(items, new PathComparator());
		for(int i = 0; i < items.size(); i++)
			vFilesSorted.add(itemResource.get(items.get(i)));

		return (VirtualFile[])vFilesSorted.toArray(new VirtualFile[vFilesSorted.size()]);
	}
	
	public static String getBasePath(VirtualFile vFiles[])
	{
		VirtualFile base = getCommonVirtualFile(vFiles);
		return base.getPath().replace('/', File.separatorChar);
	}
	
	private static String calculateCommonPath(String paths[])
	{
		if(paths == null || paths.length == 0)
			return null;
		// A single path is returned unchanged, even when it names a file.
		if(paths.length == 1)
			return paths[0];
		// For C:\a\b\x.txt and C:\a\c\y.txt, the first shortest path is taken and cut to C:\a\b if
		// it exists as a file on disk. It is then raised one parent per loop until PathComparator
		// reports every path contained, for example at C:\a.
		File shortest = new File(getShortestPath(paths));
		if(shortest.isFile())
			shortest = new File(shortest.getParent());
		String basePath = shortest.getPath();
		while(!arePathsContainedOn(basePath, paths)) 
		{
			basePath = shortest.getParent();
			// Climbing past the root without finding a common base gives null.
			if(basePath == null)
				return null;
			shortest = new File(shortest.getParent());
			if(shortest == null)
				return null;
		}
		return basePath;
	}
	
	public static VirtualFile getCommonVirtualFile(VirtualFile vFiles[])
	{
		String commonPath = calculateCommonPath(getPaths(vFiles));
		// Callers must pass files that share an ancestor; the common path is then resolved back to
		// a VirtualFile, which getBasePath dereferences.
		assert commonPath != null;
		return VirtualFileExplorer.getFromPath(commonPath);
	}

	private static String getShortestPath(String paths[])
	{
		String result = "";
		// On ties the first path is kept, because only a strictly shorter length replaces the
		// current choice.
		int minLenght = 9999999;
		for(String path : paths) 
		{
			if(path.length() < minLenght) 
			{
				result = path;
				minLenght = path.length();
			}
		}
		return result;
	}
	
	private static boolean arePathsContainedOn(String basePath, String paths[])
	{
		for(String path : paths) 
		{
			if(!PathComparator.isPathContainedOn(path, basePath))
				return false;
		}
		return true;
	}
	
	public static VirtualFile[] getRecursiveResources(VirtualFile vFiles[])
	{
		try
		{
			return VirtualFileExplorer.getRecursiveResources(vFiles);
		}
		catch(Exception e)
		{
			return vFiles;
		}
	}
	
	public static VirtualFile[] getResourcesWithoutDirectories(VirtualFile vFiles[])
	{
		ArrayList<VirtualFile> result = new ArrayList<VirtualFile>();
		for(VirtualFile vFile : vFiles) 
		{
			if(!vFile.isDirectory())
				result.add(vFile);
		}
		return result.toArray(new VirtualFile[result.size()]);
	}
	
	public static String[] getPaths(VirtualFile vFiles[])
	{
		String paths[] = new String[vFiles.length];
		for(int i = 0; i < vFiles.length; i++)
			paths[i] = vFiles[i].getPath().replace('/', File.separatorChar);
		return paths;
	}
	
	public static VirtualFile[] getResourcesToAdd(VirtualFile vFiles[], Project project, List<VirtualFile> checkedOutDirectories)
		throws VcsException
	{
		// Each selected file is added before its uncontrolled ancestors, and an ancestor shared by
		// several selected files is added once for each of them.
		List resourceList = new ArrayList();
		for(int i = 0; i < vFiles.length; i++)
		{
			resourceList.add(vFiles[i]);
			PlasticFile pFile = PlasticFile.create(vFiles[i]);
			if(!pFile.getFstat(project).isControlled())
			{
				if(vFiles[i].isDirectory() && !checkedOutDirectories.contains(vFiles[i]))
					checkedOutDirectories.add(vFiles[i]);
				// Only files that Plastic does not control pull in their parent directories.
				addNotControlledParents(vFiles[i], resourceList, project, checkedOutDirectories);
			}
		}

		return (VirtualFile[])resourceList.toArray(new VirtualFile[resourceList.size()]);
	}
	
	private static void addNotControlledParents(VirtualFile resource, List resourceList, Project project, List<VirtualFile> checkedOutDirectories)
		throws VcsException
	{
		VirtualFile parent = resource.getParent();
		if(parent != null)
		{
			// Every parent visited is recorded, including the first controlled one, where the walk
			// stops.
			if(!checkedOutDirectories.contains(parent))
				checkedOutDirectories.add(parent);
			PlasticFile pFile = PlasticFile.create(parent);
			if(pFile.getFstat(project).isControlled())
			{
				return;
			} else
			{
				// Recursing before adding puts outer ancestors first: for new/dir/f.txt under a
				// controlled root, the list becomes f.txt, new, dir.
				addNotControlledParents(parent, resourceList, project, checkedOutDirectories);
				resourceList.add(parent);
				VirtualFile grandParent = parent.getParent();
				// The grandparent is also recorded here; the contains check stops it from
				// appearing twice when the recursion has already recorded it.
				if(grandParent != null && !checkedOutDirectories.contains(grandParent))
					checkedOutDirectories.add(grandParent);
				return;				
			}
		} else
		{
			return;
		}
	}
	
	
	public static String getCorrectPath(VirtualFile vf)
	{
		if(vf == null || vf.getPath() == null)
			return null;
		else
			return vf.getPath().replace('/', File.separatorChar);
	}
		
	public static String bytesToString(byte[] bytes)
	{
		if(bytes == null)
			return "";
		// Bytes are decoded with the platform default charset, and line breaks are converted to
		// the platform line separator.
		String result = CharsetToolkit.bytesToString(bytes, Charset.defaultCharset());
		return StringUtil.convertLineSeparators(result, SystemProperties.getLineSeparator());
	
	}
}
