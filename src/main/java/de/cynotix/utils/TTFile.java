/*
 * Wraps java.io.File so that paths it creates or names get read, write and execute permission for
 * all users, not only the owner. Permissions are applied on construction and after a successful
 * mkdirs. copy streams this file's bytes into another TTFile.
 */
package de.cynotix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TTFile extends File {

    private static final long serialVersionUID = 301077366599181567L;

    public TTFile(String path) {
        super(path);
        // On a path that does not exist yet, these permission calls just return false and change
        // nothing.
        this.setExternalPermission();
    }

    public TTFile(File folder, String subdir) {
        super(folder, subdir);
        this.setExternalPermission();
    }

    @Override
    public boolean mkdirs() {
        // mkdirs returns false when the directory already exists, so permissions are then not
        // applied again. On success only the final directory gets them, not intermediate ones.
        if (!super.mkdirs()) {
            return false;
        }
        this.setExternalPermission();
        return true;
    }

    public void setExternalPermission() {
        // Passing false for ownerOnly applies each permission to everyone.
        this.setWritable(true, false);
        this.setReadable(true, false);
        this.setExecutable(true, false);
    }

    /**
     * Overwrites the target with this file's contents in 1 KB chunks, closing both streams in the
     * finally block even when the copy fails.
     */
    public void copy(TTFile file) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(this);
            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
