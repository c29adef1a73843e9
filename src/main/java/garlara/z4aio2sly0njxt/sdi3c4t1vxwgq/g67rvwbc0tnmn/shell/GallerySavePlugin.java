/*
 * Gives JS one save method that turns a base64 PNG into a gallery image. save picks the path by
 * API level. From Q onward writeMediaStore runs at once. Older devices go through the storage
 * permission, either straight to writeLegacy or, after the prompt, through savePermitted. Both
 * writers share the decode and filename steps. They reject with "invalid image" for bad input and
 * "save failed" for storage problems. Otherwise they finish with resolveSaved, so JS sees either
 * {saved:true} or a rejection.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import util.FeatureFlags;

// 保存 PNG 截图到图库。API 29 起走 MediaStore + Pictures/ExampleApp 相对路径 + is_pending
// 事务写入；更早版本写公共 Pictures 目录，需 WRITE_EXTERNAL_STORAGE 权限。
// 原生层校验 base64 合法、PNG 头幻数与大小上限。
@CapacitorPlugin(name = "GallerySave", permissions = {
    @Permission(strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage")
})
public class GallerySavePlugin extends Plugin {

    // 解析并校验 JS 传入的 base64 截图。返回有效的 PNG 字节，或拒绝时抛 IllegalArgumentException。
    private static byte[] decode(PluginCall call) {
        String data = call.getString("data");
        data = data == null ? "" : data.trim();
        int comma = data.indexOf(',');
        // 去掉 "data:image/...;base64," 前缀（若有）及全部空白。
        String b64 = ((comma > 0 && data.regionMatches(true, 0, "data:image/", 0, 11))
            ? data.substring(comma + 1) : data).replaceAll("\\s", "");
        // The length cap is checked before decoding to bound memory. Base64 turns 4 chars into 3
        // bytes, so 12,000,000 chars decode to at most 9,000,000 bytes, and the 8,388,608-byte (8
        // MiB) limit below still applies.
        if (b64.isEmpty() || b64.length() > 12_000_000) throw new IllegalArgumentException("invalid");
        byte[] png;
        try {
            // Bad base64 makes Base64.decode throw IllegalArgumentException. It is rethrown with
            // the same "invalid" message as every other rejection here.
            png = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid");
        }
        // Byte 0 is masked with 0xFF because 0x89 is above the signed byte range. The other seven
        // signature bytes fit, so they are compared directly.
        if (png == null || png.length < 8 || png.length > 8_388_608
            || (png[0] & 0xFF) != 0x89 || png[1] != 0x50 || png[2] != 0x4E || png[3] != 0x47
            || png[4] != 0x0D || png[5] != 0x0A || png[6] != 0x1A || png[7] != 0x0A) {
            throw new IllegalArgumentException("invalid");
        }
        return png;
    }

    private static void resolveSaved(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("saved", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void save(PluginCall call) {
        // From Q onward, inserting into MediaStore under the app's own entries needs no
        // WRITE_EXTERNAL_STORAGE, so the permission check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeMediaStore(call);
            return;
        }
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            writeLegacy(call);
        } else {
            // Capacitor keeps the call open and calls savePermitted by name once the user answers.
            requestPermissionForAlias("storage", call, "savePermitted");
        }
    }

    @PermissionCallback
    private void savePermitted(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            writeLegacy(call);
        } else {
            call.reject("permission denied");
        }
    }

    // 若文件已存在则追加 `-2`、`-3`… 避免覆盖。
    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        int dot = name.lastIndexOf('.');
        // The name is split only at a last dot past index 0. So "shot.png" gives "shot-2.png",
        // while ".png" has no extension and gives ".png-2".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            File cand = new File(dir, stem + "-" + i + ext);
            if (!cand.exists()) return cand;
        }
        // Reached only after candidates -2 through -999 all exist. A millisecond timestamp then
        // becomes the suffix.
        return new File(dir, stem + "-" + System.currentTimeMillis() + ext);
    }

    private void writeLegacy(PluginCall call) {
        byte[] png;
        String name;
        try {
            png = decode(call);
            name = FeatureFlags.safeFileName(call.getString("filename"));
        } catch (IllegalArgumentException e) {
            call.reject("invalid image");
            return;
        }
        // The context is checked before touching storage because scanFile needs it after the
        // write.
        if (getContext() == null) {
            call.reject("save failed");
            return;
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(pictures, "ExampleApp");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            call.reject("save failed");
            return;
        }
        File target = uniqueFile(dir, name);
        // FileOutputStream creates the file, or truncates it if it exists. A write error rejects
        // before any media scan or resolve.
        try (OutputStream os = new FileOutputStream(target)) { os.write(png); }
        catch (IOException e) { call.reject("save failed"); return; }
        // 让图库即时索引新文件。
        MediaScannerConnection.scanFile(
            getContext(), new String[] { target.getAbsolutePath() }, new String[] { "image/png" }, null);
        resolveSaved(call);
    }

    private void writeMediaStore(PluginCall call) {
        byte[] png;
        String name;
        try {
            png = decode(call);
            name = FeatureFlags.safeFileName(call.getString("filename"));
        } catch (IllegalArgumentException e) {
            call.reject("invalid image");
            return;
        }
        ContentResolver resolver = getContext() == null ? null : getContext().getContentResolver();
        if (resolver == null) {
            call.reject("save failed");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ExampleApp");
        // While IS_PENDING is 1, other apps do not see the row. The update below sets it back to 0
        // once the bytes are written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            call.reject("save failed");
            return;
        }
        try (OutputStream os = resolver.openOutputStream(target)) {
            // openOutputStream may return null. Turning that into an IOException sends it through
            // the same delete-and-reject path as a write error.
            if (os == null) throw new IOException("stream");
            os.write(png);
        } catch (IOException e) {
            // 写入失败时删除 pending 行，图库不留占位符。
            resolver.delete(target, null, null);
            call.reject("save failed");
            return;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(target, done, null, null);
        resolveSaved(call);
    }
}
