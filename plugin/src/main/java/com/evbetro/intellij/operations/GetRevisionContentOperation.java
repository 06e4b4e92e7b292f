/*
 * Fetches the bytes of one file at a given revision spec by downloading it into a temporary file
 * and reading that file back into memory. Callers run execute() and then read getContentData(),
 * which stays null for a directory.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.utils.TemporaryFilesUtils;
import com.evbetro.plastic.commands.GetFileCommand;
import com.intellij.openapi.vcs.VcsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GetRevisionContentOperation {

    private String mPath;
    private String mRevSpec;
    private boolean mbIsDirectory;
    private byte[] mContent;

    public GetRevisionContentOperation(String path, String revSpec)
    {
        File f = new File (path);
        mPath = f.getPath();
        mRevSpec = revSpec;
        mbIsDirectory = f.isDirectory();
    }

    public void execute() throws VcsException {
        if( mbIsDirectory )
            return;

        File tmpFile;
        try {
            // The temporary file is chosen from the revision spec and the path's hash, so a
            // revision already downloaded is reused and the command runs only when the file is
            // missing.
            tmpFile = TemporaryFilesUtils.createTmpFileForRevSpec( mRevSpec, mPath.hashCode() );

            if (!tmpFile.exists()) {
                GetFileCommand cmd = new GetFileCommand(mRevSpec, tmpFile.getPath());
                cmd.execute();
            }
        } catch (Exception ex) {
            // Any failure while creating or downloading, checked or not, surfaces as a
            // VcsException.
            throw new VcsException( ex );
        }

        if (tmpFile != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                int readBytes;
                byte data[] = new byte[1024];
                FileInputStream fileInputStream = new FileInputStream(tmpFile);
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((readBytes = fileInputStream.read(data)) != -1) {
                    output.write(data, 0, readBytes);
                }
                output.close();
                fileInputStream.close();
            } catch (IOException e) {
                throw new VcsException( e );
            }
            mContent = output.toByteArray();
        }
    }

    public byte[] getContentData() {
        return mContent;
    }
}
