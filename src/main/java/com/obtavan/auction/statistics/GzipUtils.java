/*
 * Gzips UTF-8 text and returns the bytes as an ISO-8859-1 string, which maps each byte to exactly
 * one char, so encoding it back with ISO-8859-1 restores the same bytes. Null or empty text, and
 * any failure, give null.
 */
package com.obtavan.auction.statistics;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具类
 *
 */

public class GzipUtils {

    public static String compressToString(String uncompressed) {
        String content = null;
        if (!TextUtils.isEmpty(uncompressed)) {
            try {
                byte[] compressed = gzipCompress(uncompressed.getBytes("UTF-8"));
                if (null != compressed) {
                    content = new String(compressed, "ISO-8859-1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static byte[] gzipCompress(byte[] bytes) {
        byte[] compressed = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // compress
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(bytes);
            // Closing finishes the gzip stream and writes its trailer, so the buffer is read only
            // after that.
            gos.close();
            compressed = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compressed;
    }

}
