/*
 * Adapts a Windows named pipe handle to OutputStream through the JNA Kernel32 calls WriteFile,
 * FlushFileBuffers and CloseHandle. Write and flush failures become IOExceptions carrying the
 * Win32 last-error code, and close releases the handle.
 */
package com.company.core.data;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes to a connected Windows named pipe.
 */
public class NamedPipeOutputStream extends OutputStream {

    private final WinNT.HANDLE handle;

    public NamedPipeOutputStream(WinNT.HANDLE handle) {
        this.handle = handle;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            // WriteFile may write fewer bytes than asked, so the remainder is copied and sent
            // again; e.g. with len 10 and 6 written, the last 4 bytes go in the next call.
            byte[] rest = Arrays.copyOfRange(b, off + done, off + len);
            IntByReference written = new IntByReference();
            if (!Kernel32.INSTANCE.WriteFile(handle, rest, len - done, written, null)) {
                throw new IOException("Write to named pipe failed: " + Kernel32.INSTANCE.GetLastError());
            }
            done += written.getValue();
        }
    }

    @Override
    public void flush() throws IOException {
        if (!Kernel32.INSTANCE.FlushFileBuffers(handle)) {
            throw new IOException("Flush of named pipe failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    @Override
    public void close() {
        Kernel32.INSTANCE.CloseHandle(handle);
    }
}
