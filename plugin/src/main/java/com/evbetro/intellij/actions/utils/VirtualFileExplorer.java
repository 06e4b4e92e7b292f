/*
 * Walks the VirtualFile tree. getRecursiveResources expands each given file into itself plus all
 * of its descendants, depth-first with each parent before its children. getFromPath resolves a
 * platform-separator path back into the local file system.
 */
package com.evbetro.intellij.actions.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;

public class VirtualFileExplorer
{
	public static VirtualFile[] getRecursiveResources(VirtualFile vFiles[])
	{
		if(vFiles == null)
			return null;
		ArrayList<VirtualFile> resources = new ArrayList();
		for(VirtualFile vFile : vFiles) 
			getRecursiveResources(vFile, resources);

		return resources.toArray(new VirtualFile[resources.size()]);
	}
	
	private static void getRecursiveResources(VirtualFile vFile, ArrayList<VirtualFile> resources)
	{
		// The contains check keeps a file reached through overlapping selections, such as a folder
		// and its own child, from being listed twice.
		if(!resources.contains(vFile))
			resources.add(vFile);	
		VirtualFile members[] = getMembers(vFile);
		if(members == null || members.length == 0)
			return;
		for(VirtualFile member : members) 
			getRecursiveResources(member, resources);
	}

	public static VirtualFile[] getMembers(final VirtualFile vFile)
	{
		// A non-directory returns null, which the walk treats as a leaf.
		if(!vFile.isDirectory())
			return null;
		// The children are read inside a read action, as the platform requires for VFS access.
		return ApplicationManager.getApplication().runReadAction(new Computable<VirtualFile[]>() {
            public VirtualFile[] get() {
                return compute();
            }

            public VirtualFile[] compute() {
                return vFile.getChildren();
            };
        });
	}
	
	public static VirtualFile getFromPath(String path)
	{
		return LocalFileSystem.getInstance().findFileByPath(path.replace(File.separatorChar, '/'));
	}
}
