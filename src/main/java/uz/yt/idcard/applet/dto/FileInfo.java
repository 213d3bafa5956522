/*
 * Immutable description of one card file: its FileType, its size and two access flags. Instances
 * are grouped in FileSystemInfo.
 */
package uz.yt.idcard.applet.dto;

/**
 * Represents card file meta information
 */
public class FileInfo {

    private final FileType fileType;
    /**
     * A short, so sizes above 32767 cannot be held as positive values.
     */
    private final short size;
    /**
     * The two flags are independent; any combination of true and false can be stored.
     */
    private final boolean userCanReadWrite;
    private final boolean othersCanRead;

    public FileInfo(FileType fileType, short size, boolean userCanReadWrite, boolean othersCanRead) {
        this.fileType = fileType;
        this.size = size;
        this.userCanReadWrite = userCanReadWrite;
        this.othersCanRead = othersCanRead;
    }

    public FileType getFileType() {
        return fileType;
    }

    public short getSize() {
        return size;
    }

    public boolean isUserCanReadWrite() {
        return userCanReadWrite;
    }

    public boolean isOthersCanRead() {
        return othersCanRead;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "fileType=" + fileType +
                ", size=" + size +
                ", userCanReadWrite=" + userCanReadWrite +
                ", othersCanRead=" + othersCanRead +
                '}';
    }
}
