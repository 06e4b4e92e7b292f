// Part of the IDE stand-in: the content of a file as it is on disk now.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CurrentContentRevision implements ContentRevision {
  private final FilePath myFile;

  public CurrentContentRevision(FilePath file) {
    myFile = file;
  }

  public static ContentRevision create(FilePath file) {
    return new CurrentContentRevision(file);
  }

  public String getContent() throws VcsException {
    File file = myFile.getIOFile();
    if (!file.isFile()) {
      return null;
    }
    try {
      // Reads the disk and decodes it as UTF-8 here, while the IDE gives the text of the file's
      // document, including edits not yet saved.
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new VcsException(e);
    }
  }

  public FilePath getFile() {
    return myFile;
  }
}
