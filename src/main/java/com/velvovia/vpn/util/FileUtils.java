/*
 * Small file helpers: a download directory for APKs computed once at class load, and conversion of
 * a URL into a path-like file name. They also read and write whole files as bytes or strings, and
 * serialise a VpnServer into a URL-encoded string. String reads and writes go through readBytes
 * and writeBytes, using the named charset or the platform default when none is given.
 */
package com.velvovia.vpn.util;

import android.os.Environment;

import co.mellevel.lib.model.VpnServer;

import com.velvovia.vpn.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileUtils {
    /**
     * Always ends with a slash, so callers can append a file name directly.
     */
    public static String apkDir = "";

    static {
        // Runs once, on first use of the class. If AppContext.getInstance() or its external cache
        // dir is null, the resulting exception makes initDirectory fall back to the external
        // storage root.
        initDirectory();
    }

    private static void initDirectory() {
        String baseDir;
        try {
            baseDir = AppContext.getInstance().getExternalCacheDir().getAbsolutePath();
        } catch (Exception e) {
            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        FileUtils.apkDir = baseDir + "/vpnmaster/apk/";
    }

    public static String urlToFileName(String url, boolean ignoreQueryString) {
        String fileName = "";
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (host != null && host.length() > 0) {
                fileName = File.separator + host;
            }

            String file = parsedUrl.getFile();
            if (file != null && file.length() > 0) {
                fileName += file;
            }
        } catch (Exception e) {
        }

        String regex;
        if (ignoreQueryString) {
            regex = "[^a-zA-Z0-9_\\.]";
        } else {
            regex = "[^a-zA-Z0-9_\\./]";
        }
        return fileName.replaceAll(regex, "_");
    }

    public static void writeString(String path, String data, String encoding) throws IOException {
        if (encoding != null && encoding.length() > 0) {
            FileUtils.writeBytes(path, data.getBytes(encoding));
        } else {
            FileUtils.writeBytes(path, data.getBytes(Charset.defaultCharset().toString()));
        }
    }

    public static String readString(String path, String encoding) throws IOException {
        if (encoding != null && encoding.length() > 0) {
            return new String(readBytes(path), encoding);
        } else {
            return new String(readBytes(path), Charset.defaultCharset().toString());
        }
    }

    public static byte[] readBytes(String path) throws IOException {
        FileChannel channel = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(path));
            channel = stream.getChannel();
            // Maps the whole file read-only, then copies it into an array sized by channel.size().
            // The int cast limits this to files under 2 GB.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            byte[] data = new byte[(int) channel.size()];
            buffer.get(data);

            return data;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public static void writeBytes(String path, byte[] fileData) throws IOException {
        // Null or empty data writes nothing: no file is created and an existing file is left as it
        // was.
        if (fileData != null && fileData.length != 0) {
            FileOutputStream fileOut = null;
            try {
                // Creates any missing parent directories so the output stream can open the file.
                new File(path).getParentFile().mkdirs();

                fileOut = new FileOutputStream(path);
                fileOut.write(fileData);
            } finally {
                if (fileOut != null) {
                    fileOut.close();
                }
            }
        }
    }

    public static String encodeServer(VpnServer server) {
        String serverString = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream os = null;
            // VpnServer must be Serializable; otherwise writeObject throws, the exception is
            // caught and "" is returned.
            os = new ObjectOutputStream(bo);
            os.writeObject(server);
            // ISO-8859-1 maps each byte to exactly one char, so the serialised bytes survive as a
            // string. URL-encoding then makes that string usable in a query string.
            serverString = bo.toString("ISO-8859-1");
            serverString = URLEncoder.encode(serverString, "UTF-8");
            os.close();
            bo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverString;
    }
}
