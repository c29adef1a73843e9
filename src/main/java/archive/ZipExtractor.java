/*
 * Unpacks each zip entry under a target directory, checking every entry's resolved path before
 * writing. Entries are handled in order, so an entry that escapes stops the run with an exception
 * while files written before it stay on disk.
 */
package archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 把更新包解压到目标目录；条目路径落在目标目录之外时拒绝整个包。 */
public final class ZipExtractor {

    private ZipExtractor() {
    }

    public static void extract(File zip, File targetDir) throws IOException {
        // The trailing separator blocks a sibling prefix: with root "/t/", a path "/t2/x" becomes
        // "/t2/x/" and fails, while "/t/x" passes.
        String root = targetDir.getCanonicalPath() + File.separator;
        try (ZipFile file = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(targetDir, entry.getName());
                // "../x" or an absolute name resolves outside root and fails the whole package.
                if (!(out.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("压缩包条目越出目标目录：" + entry.getName());
                }
                if (entry.isDirectory()) {
                    // mkdirs returns false for a directory that already exists, so isDirectory
                    // keeps a repeated or existing directory from failing.
                    if (!out.mkdirs() && !out.isDirectory()) throw new IOException("无法创建 " + out);
                    continue;
                }
                File parent = out.getParentFile();
                // The parent is created here because a zip need not list directory entries before
                // its files.
                if (!parent.mkdirs() && !parent.isDirectory()) throw new IOException("无法创建 " + parent);
                try (InputStream in = file.getInputStream(entry);
                     OutputStream dest = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) dest.write(buf, 0, n);
                }
            }
        }
    }
}
