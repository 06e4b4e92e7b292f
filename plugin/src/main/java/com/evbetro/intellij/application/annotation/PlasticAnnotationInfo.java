/*
 * Holds the annotation entries of one file, indexed by zero-based line number, together with the
 * file they belong to. Lookups outside the stored range return null instead of throwing, so
 * callers treat a missing line and a line past the end alike.
 */
package com.evbetro.intellij.application.annotation;

import com.evbetro.plastic.commontypes.AnnotatedLine;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;

public class PlasticAnnotationInfo
{
    private ArrayList mAnnotationContent;
    private VirtualFile mVirtualFile;

    public PlasticAnnotationInfo(VirtualFile vFile, ArrayList annotationContent) {
        mAnnotationContent = annotationContent;
        mVirtualFile = vFile;
    }

    public VirtualFile getVirtualFile() {
        return mVirtualFile;
    }

    public AnnotatedLine getAnnotatedLine(int lineNumber) throws VcsException {
        if (lineNumber < 0 ||
                lineNumber >= mAnnotationContent.size()) {
            return null;
        }

        // The list is untyped, so each entry is cast to AnnotatedLine on read.
        return (AnnotatedLine) mAnnotationContent.get(lineNumber);
    }

    public int size() {
        return mAnnotationContent.size();
    }
}
