/*
 * Serves local content over HTTP on the loopback address, mapping the URL path to a file name.
 * Names containing "resource" are read from the expansion zip and all others from assets. A
 * request without a range header gets the whole stream with a Content-Length. A request with a
 * range header goes to getPartialResponse, which answers 206 for the byte span or 416 when the
 * start lies past the end. A null URL, an unopenable file or any exception ends in NanoHTTPD's
 * default serve response.
 */
package com.tencent.imprison;

import android.content.Context;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.tencent.imprison.constant.ObbConstant;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class HttpServer extends NanoHTTPD {
    String TAG = HttpServer.class.getSimpleName();
    Context mContext;
    int mPort;
    /**
     * This suffix is appended to plain file paths in playeOnlineOrLocalVideo.
     */
    private String myVideoExt=".mp";

    public HttpServer(int port,Context context) {
        super("127.0.0.1", port);
        this.mContext=context;
        this.mPort=port;

    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        Response response = null;

        try {
            //得到请求的URL
            String url = session.getUri();
            Log.e(TAG, "url is :" + url);
            if (url == null) {
                Log.e(TAG, "url is null");
                return super.serve(session);
            }

            //得到请求头文件
            String rangeHeader = null;
            Map<String, String> headers = session.getHeaders();
            Set<String> keySet = headers.keySet();
            // The header key must equal "range" exactly, in lowercase. If several keys matched,
            // the last one would win.
            for (String key : keySet) {
                if("range".equals(key)){
                    rangeHeader =headers.get(key);
                }
            }

            //得到URL的类型（文件MimeType）：mp3,png,jpg,js,html....
            String type = getMimeTypeForFile(url);
            //从URL中过滤出文件路径
            String[] uriSplit = url.split("/");
            // For example, "/resource/a/b.mp4" splits into "", "resource", "a", "b.mp4", and the
            // loop rejoins everything after the leading empty part as "resource/a/b.mp4". A bare
            // "/" gives an empty array, so indexing [1] throws, which is caught below.
            if (uriSplit[1] != null) {
                String fileName = "";
                for (int i = 1, length = uriSplit.length; i < length; i++) {
                    if (i == 1) {
                        fileName = uriSplit[i];
                    } else {
                        fileName = fileName + "/" + uriSplit[i];
                    }
                }
                //获取本地的文件输入流
                InputStream is = getFromAssets(fileName);

                if (is == null) {
                    Log.e(TAG, "is is null");
                    return super.serve(session);
                }

                if (rangeHeader == null) {
                    // The count that available() reports right after opening becomes the
                    // Content-Length, and the stream itself is sent chunked.
                    long fileLength = is.available();
                   response = newChunkedResponse(Response.Status.OK, type, is);
                    response.addHeader("Content-Length", String.valueOf(fileLength));
                    return response;
                } else {
                    try {
                        return getPartialResponse(is, rangeHeader, type);
                    } catch (RuntimeException e) {
                        // A malformed header: the stream is closed before the default response.
                        is.close();
                        throw e;
                    }
                }
            } else {
                Log.e(TAG, "file is null");
                return super.serve(session);
            }
        } catch (Exception e) {
            // Every exception, including an index error from a URL with no path segment, ends in
            // the default response below.
            Log.e(TAG, "HttpServer serve:", e);
        }
        return super.serve(session);
    }

    private Response getPartialResponse(InputStream file, String rangeHeader,
                                        String mimeType) throws IOException {
        // Six characters are cut from the trimmed header without checking that it starts with
        // "bytes=". A header shorter than six characters throws a RuntimeException, which serve
        // handles by closing the stream.
        String rangePart = rangeHeader.trim().substring("bytes=".length());
        long fileLength = file.available();
        long start = 0;
        long end = fileLength - 1;
        // With a 1000-byte file, "bytes=-500" gives start 500 and end 999. "bytes=100-" gives 100
        // to 999, and "bytes=100-500" gives 100 to 500.
        if (rangePart.startsWith("-")) {
            //"-500"
            start = fileLength - Long.parseLong(rangePart.substring("-".length()));
        } else {
            //"100-"        "100-500"
            String[] range = rangePart.split("-");
            start = Long.parseLong(range[0]);
            if (range.length > 1) {
                end = Long.parseLong(range[1]);
            }
        }

        // An end past the last byte is cut back. For example, "bytes=900-2000" on 1000 bytes gives
        // 900 to 999.
        if (end > fileLength - 1) {
            end = fileLength - 1;
        }
        Log.e(TAG, "start:" + start + " end:" + end);
        Response response = null;
        if (start <= end) {
            long contentLen = end - start + 1;
            // The stream is skipped to start and exactly start..end is sent, as Content-Range and
            // Content-Length say, for example 401 bytes for 100-500.
            file.skip(start);
           response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, file, contentLen);
            response.addHeader("Content-Range", "bytes " + start + "-"
                    + end + "/" + fileLength);
            response.addHeader("Content-Length", contentLen + "");
        } else {
            // Reached when start is beyond end, for example "bytes=1200-" on a 1000-byte file. The
            // stream is closed and the reply is 416, with the header text as its body.
            file.close();
            response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_HTML, rangeHeader);
        }

        return response;
    }


    /**
     * A null result makes serve fall back to the default response.
     */
    public InputStream getFromAssets(String fileName) {
        Log.e(TAG, "播放流媒体文件000：" + fileName);
        InputStream open = null;
        try {

            // 资源文件从扩展包（obb）中读取
            if(fileName.contains("resource")){
                // Names containing "resource" come from the main expansion file version
                // OBB_VERSION_CODE with patch version 0. All other names are opened from assets,
                // and an IOException yields null.
                open =APKExpansionSupport.getAPKExpansionZipFile(mContext,ObbConstant.OBB_VERSION_CODE,0).getInputStream(fileName);
                return open;
            }
            open = mContext.getResources().getAssets().open(fileName);

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return open;
    }

    /**
     * When part1 is true, fileName is opened from assets. Otherwise the local file fileName plus
     * myVideoExt is opened. Exceptions are printed and whatever stream was opened, or null, is
     * returned.
     */
    private InputStream playeOnlineOrLocalVideo(String fileName,boolean part1) {
        InputStream fileInputStream=null;
        try {
            if (part1){
                fileInputStream = mContext.getResources().getAssets().open(fileName);
                Log.e(TAG, "mContext.getResources().getAssets().open：" + fileInputStream);
            } else {
                fileInputStream = new FileInputStream(fileName+myVideoExt);
                Log.e(TAG, "FileInputStream：" + fileInputStream);
            }
            if (fileInputStream == null) {
                // simpleName is the text after the last slash, so "a/part2/x.mp4" gives "x.mp4".
                // The first of part1, part2 or part3 found after index 0 picks the base address;
                // if none is found, httpFileName stays empty.
                String simpleName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                String httpFileName = "";
                if (fileName.indexOf("part1") > 0) {
                    httpFileName = "http://cdn.mediastore.example/imprison_QX6an8/part1/" + simpleName;
                } else if (fileName.indexOf("part2") > 0) {
                    httpFileName = "http://cdn.mediastore.example/imprison_QX6an8/part2/" + simpleName;

                } else if (fileName.indexOf("part3") > 0) {
                    httpFileName = "http://cdn.mediastore.example/imprison_QX6an8/part3/" + simpleName;
                }
                try {
                    fileInputStream = new FileInputStream(httpFileName);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }
}
