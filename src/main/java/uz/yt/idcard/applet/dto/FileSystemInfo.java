/*
 * Wraps the array of FileInfo entries for the card and prints them all in toString.
 */
package uz.yt.idcard.applet.dto;

import java.util.Arrays;

/**
 * Represents card file system information
 */
public class FileSystemInfo {

    private final FileInfo[] allFileInfos;

    /**
     * The array is stored as passed, with no copy or null check.
     */
    public FileSystemInfo(FileInfo[] allFileInfos) {
        this.allFileInfos = allFileInfos;
    }

    public FileInfo[] getAllFileInfos() {
        return allFileInfos;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element through FileInfo.toString, and prints "null" for a
        // null array.
        return "FileSystemInfo{" +
                "allFileInfos=" + Arrays.toString(allFileInfos) +
                '}';
    }
}
