/*
 * Status-word error for a missing file that also keeps the FileType that was asked for.
 */
package uz.yt.idcard.applet.exception;

import uz.yt.idcard.applet.dto.FileType;

public class FileNotFoundException extends ISO7816Exception {
    private final FileType fileType;

    public FileNotFoundException(final FileType fileType, final short SW) {
        super(SW);
        this.fileType = fileType;
    }

    public FileType getFileType() { return fileType; }
}
