/*
 * Accepts only names ending in ".plastic", whatever the directory.
 */
package com.evbetro.intellij.operations;

import java.io.File;
import java.io.FilenameFilter;

public class PlasticTempFilesFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".plastic");
    }
}
