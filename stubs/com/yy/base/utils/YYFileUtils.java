// Replacement: file helper, small working version written for this module.
package com.yy.base.utils;

import com.yy.base.logger.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class YYFileUtils {
    private YYFileUtils() {
    }

    /** Extracts zipPath into destDir (created if needed); false on any error, no entry, or an entry escaping destDir. */
    public static boolean unZip(String zipPath, String destDir) {
        File dest = new File(destDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            String root = dest.getCanonicalPath() + File.separator;
            if (!dest.isDirectory() && !dest.mkdirs()) {
                return false;
            }
            byte[] buf = new byte[8192];
            int entries = 0;
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries++;
                File f = new File(dest, e.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(in, out, buf);
                }
            }
            return entries > 0;
        } catch (IOException e) {
            MLog.error("YYFileUtils", e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
