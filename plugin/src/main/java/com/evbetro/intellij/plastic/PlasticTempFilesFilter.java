/*
 * Accepts any file whose name ends in ".plastic", whatever its directory.
 */
package com.evbetro.intellij.plastic;

import java.io.File;
import java.io.FilenameFilter;

public class PlasticTempFilesFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return name.endsWith(".plastic");
    }
}
