/*
 * Streams a file's lines from last to first, giving each line's bytes in normal order with its
 * trailing newline kept. read serves bytes from position up to lineEnd. When the line is used up,
 * readPreviousLine scans backwards through the RandomAccessFile to the previous newline and moves
 * that window there.
 */
package com.rallavik.messenger.utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

class ReverseLineInputStream(file: File) : InputStream() {

    private val randomAccessFile: RandomAccessFile = RandomAccessFile(file, "r")

    /**
     * lineStart, lineEnd and position all start at the file length, so the first read finds no
     * bytes and loads the last line.
     */
    private var lineStart: Long = file.length()

    private var lineEnd: Long = file.length()

    private var position: Long = lineEnd

    private var lastNewline: Long = file.length() - 1

    @Throws(IOException::class)
    private fun readPreviousLine() {
        lineEnd = lineStart
        // End of file was encountered.
        if (lineEnd == 0L) {
            // Setting all three to -1 makes every later read return -1; an empty file reaches this
            // on its first read.
            lineEnd = -1
            lineStart = lineEnd
            position = lineStart
            return
        }

        // Find start of line; the byte just before lineStart ends the previous line and is skipped.
        var filePointer = lineStart - 1
        while (true) {
            filePointer--
            if (filePointer < 0) {
                break
            }
            randomAccessFile.seek(filePointer)
            if (randomAccessFile.readByte() == '\n'.code.toByte() && filePointer != lastNewline) {
                break
            }
        }
        // For "ab\ncd\n" (length 6), the first call scans back from index 4 and stops at the
        // newline at 2, giving bytes 3..5 "cd\n"; the next call runs past 0 to -1, giving bytes
        // 0..2 "ab\n".
        lineStart = filePointer + 1
        position = lineStart
    }

    @Throws(IOException::class)
    override fun read(): Int {
        if (position < lineEnd) {
            randomAccessFile.seek(position++)
            // Masked to 0..255 so a byte value never equals the -1 end-of-stream marker.
            return randomAccessFile.readByte().toInt() and 0xFF
        } else if (position < 0) {
            return -1
        } else {
            readPreviousLine()
            return read()
        }
    }

    @Throws(IOException::class)
    override fun close() {
        randomAccessFile.close()
    }

}
