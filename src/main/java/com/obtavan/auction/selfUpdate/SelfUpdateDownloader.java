/*
 * Downloads the update APK on its own thread and reports progress and the result through
 * DownloadListener, whose calls come from this worker thread. It resumes from any partial file at
 * getFilePath using a Range request. Only after a complete download is that file renamed to
 * getApkPath, so a file already at the APK path counts as a finished download.
 */
package com.obtavan.auction.selfUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SelfUpdateDownloader extends Thread {
    private DownloadListener listener = null;
    private SelfUpdateInfo updateInfo = null;

    public SelfUpdateDownloader(SelfUpdateInfo info, DownloadListener listener) {
        this.listener = listener;
        this.updateInfo = info;
    }

    @Override
    public void run() {
        download();
    }

    private void download() {
        if(updateInfo == null) {
            if(listener != null) {
                listener.onFinish(false);
            }
            return;
        }

        File apk = new File(updateInfo.getApkPath());
        if(apk.exists()) {
            //如果已经下载，则返回下载成功
            if(listener != null) {
                listener.onFinish(true);
            }

            return;
        }

        File folder = new File(updateInfo.getFolderPath());
        if(!folder.exists()) {
            //如果文件夹不存在，则先创建
            folder.mkdirs();
        }

        // File.length is 0 when no partial file exists, so a first attempt requests from byte 0.
        long offset = new File(updateInfo.getFilePath()).length();

        boolean result = downloadFile(updateInfo.getFileUrl(),
                updateInfo.getFilePath(),
                offset);

        if(result) {
            //下载成功后重命名为Apk文件
            renameApkFile();
        }

        if(listener != null) {
            listener.onFinish(result);
        }
    }

    private boolean downloadFile(String url, String dest, long offset) {
        // For example, 4096 bytes already on disk gives "bytes=4096-".
        String rangeProp = "bytes=" + offset + "-";
        Request request = new Request.Builder().url(url).header("Range", rangeProp).build();
        Response response = null;

        try (RandomAccessFile file = new RandomAccessFile(dest, "rwd")) {
            OkHttpClient client = new OkHttpClient();
            response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
            // A success code other than 206 means the server sent the whole file, so writing
            // restarts at byte 0.
            if(response.code() != 206) {
                //服务器未按Range续传，从头写入整个文件
                offset = 0;
            }
            file.seek(offset);

            long position = offset;
            String length = response.header("Content-Length");
            // Content-Length covers only the bytes sent, so the resume offset is added. For
            // example, 4096 bytes on disk plus 8192 sent gives 12288, and the first report is
            // 4096*100/12288 = 33%. Without the header, total stays 0 and no progress is ever
            // reported.
            long total = length == null ? 0 : position + Long.valueOf(length);
            if(listener != null && total > 0) {
                listener.onProgress((int) ((position * 100) / total));
            }
            InputStream in = response.body().byteStream();
            int len = -1;
            byte[] buffer = new byte[16384];
            // Below, offset is reused as the position of the last report, so a report fires each
            // time at least a fiftieth of the total has arrived since then.
            long slice = total/50;//下载进度每隔2%通知一次

            while((len = in.read(buffer)) != -1) {
                file.write(buffer, 0, len);
                position += len;
                if(total > 0 && (position - offset) >= slice) {
                    offset = position;
                    if(listener != null) {
                        listener.onProgress((int) ((position * 100) / total));
                    }
                }
            }

            return true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(response != null) {
                response.close();
            }
        }

        return false;
    }

    private void renameApkFile() {
        if(updateInfo != null) {
            String newPath = updateInfo.getApkPath();
            String oldPath = updateInfo.getFilePath();
            File file = new File(oldPath);
            if(file.exists()) {
                file.renameTo(new File(newPath));
            }
        }
    }

    public interface DownloadListener {
        void onProgress(int progress);
        void onFinish(boolean result);
    }
}
