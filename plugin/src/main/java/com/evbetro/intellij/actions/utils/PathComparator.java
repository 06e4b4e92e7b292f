package com.evbetro.intellij.actions.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Compares paths whatever separator they use (and ignoring case on Windows). Sorting puts a
 * directory right before its contents.
 */
public class PathComparator implements Comparator<String>
{
	public int compare(String path1, String path2)
	{
		return normalize(path1).replace('/', '\0').compareTo(normalize(path2).replace('/', '\0'));
	}

	public static boolean isSamePath(String path1, String path2)
	{
		return normalize(path1).equals(normalize(path2));
	}

	/**
	 * True when path is basePath itself or lies below it.
	 */
	public static boolean isPathContainedOn(String path, String basePath)
	{
		String normalizedPath = normalize(path);
		String base = normalize(basePath);
		return normalizedPath.equals(base)
				|| normalizedPath.startsWith(base.endsWith("/") ? base : base + "/");
	}

	private static String normalize(String path)
	{
		String result = path.replace('\\', '/');
		while (result.length() > 1 && result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return File.separatorChar == '\\' ? result.toLowerCase() : result;
	}
}
