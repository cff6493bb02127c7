/*
 * Runs HTTP calls for the remote config SDK on a shared fixed thread pool and reports each outcome
 * through CallBack on a pool thread. get hands a URL to download, which reads a zip body and joins
 * all its entries into one string. post hands method, headers and body to the five-argument
 * request, which can gzip and encode the body first. Both blocking workers fill a Response instead
 * of throwing, and the asynchronous wrappers choose onSuccess only for status codes 200 to 299.
 * closeStream releases the streams and connection that were opened, and encodeData and decodeData
 * convert text to and from the encoded gzip form.
 */
package com.zenratra.sdk.cconfig.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HttpUtil {
    /**
     * Both timeouts are in milliseconds, so a stalled connect or read gives up after 30 seconds
     * and ends as an exception inside the worker.
     */
    private static final int connTimeout = 30000;
    private static final int readTimeout = 30000;
    private static final String ENCODE = "UTF-8";

    // Settable, so that a test or the example points the SDK at another config server.
    public static String optet_url = "https://param-cdn.example";
    public static String optet_url_inland = "https://param-cdn-cn.example";
    public static final String feach_urlTest = "http://203.0.113.10:44321/onlineparam";
    public static String feach_url = "https://config.example/param/v1/";
    public static String ablog_url = "https://config.example/abtest/v1/";

    public static String feach_url_inland = "https://config-cn.example/param/v1/";
    public static String ablog_url_inland = "https://config-cn.example/abtest/v1/";

    /**
     * Read only once, when sExecutorService is built during class initialization, so assigning a
     * new value later does not resize the pool; it is declared above the executor so that it is
     * already set when the pool is created.
     */
    public static int POOL_SIZE = 8;
    /**
     * At most POOL_SIZE requests run at the same time, and further submissions wait in the
     * executor's queue.
     */
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(POOL_SIZE);

    /**
     * Returns at once; the download and the callback happen later on a pool thread.
     */
    public static void get(final String url, final CallBack callBack) {
        request(url, callBack);
    }

    public static void post(final String url, final Map<String, String> headers,
        final String content, final boolean gzip, final CallBack callBack) {
        request("POST", url, headers, content, gzip, callBack);
    }

    /**
     * Blocking worker that never throws: any exception is caught and only its message is stored,
     * leaving responseCode at 0 and responseContent null.
     */
    private static Response request(final String method, final String url, final Map<String, String> headers,
                         final String content, final boolean gzip) {

        Response response = new Response();
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        InputStream in = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            if("POST".equals(method)){
                conn.setDoOutput(true);
            }

            if (headers != null) {
                Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, String> header = iterator.next();
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }

            }

            // A null content skips writing a body entirely.
            if(content != null){
                byte[] data = null;
                String reportMsg = content;
                if (gzip) {
                    reportMsg = encodeData(content);
                }
                data = reportMsg.getBytes(ENCODE);
                // The declared length is the encoded byte count, not the character count, so a
                // 3-character body containing one two-byte UTF-8 character declares 4 bytes.
                conn.setFixedLengthStreamingMode(data.length);
                out = conn.getOutputStream();
                bos = new BufferedOutputStream(out);
                bos.write(data);
                bos.flush();
            }

            // Reading the status first lets error bodies be read below. For an error status
            // getInputStream throws (FileNotFoundException for 404), so the error stream is used
            // instead.
            int responseCode = conn.getResponseCode();

            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                in = conn.getErrorStream();
            }

            // slurp reads to the end of the stream, so the whole body, whether success or error,
            // is held in memory as one UTF-8 string.
            String responseStr = new String(slurp(in), ENCODE);

            in.close();

            // Both fields are set only after the body has been fully read, so a failure while
            // reading still leaves responseCode at 0 and sends the caller to onError.
            response.responseCode = responseCode;
            response.responseContent = responseStr;
        } catch (Exception ex) {
            response.errorMessage = ex.getMessage();
        } finally {
            // Runs on every path, including early exceptions, and closes whatever was opened up to
            // that point.
            closeStream(bos, out, in, conn);
        }
        return response;
    }

    /**
     * Blocking GET that expects a zip archive; like request, it never throws and records any
     * failure in errorMessage.
     */
    private static Response download(final String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        Response response = new Response();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("GET");
            byte[] bytes = null;
            int responseCode = connection.getResponseCode();

            // Any other status, including other 2xx codes, skips the body, so a 204 reaches
            // onSuccess with responseContent null.
            if (responseCode == 200) {
                try {
                    in = connection.getInputStream();
                } catch (FileNotFoundException e) {
                    in = connection.getErrorStream();
                }

                ZipInputStream zipInputStream = new ZipInputStream(in);
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                // all entries are concatenated into one buffer
                ByteArrayOutputStream ous = new ByteArrayOutputStream();
                // An archive with no entries leaves ous empty, which gives responseContent as an
                // empty string rather than null.
                while (zipEntry != null) {
                        BufferedOutputStream bous = new BufferedOutputStream(ous);
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        while ((read = zipInputStream.read(buffer)) != -1) {
                            bous.write(buffer, 0, read);
                        }

                    // Closing the wrapper also closes ous. This is harmless because closing a
                    // ByteArrayOutputStream has no effect, so the next entry can keep appending to
                    // the same buffer.
                    bous.close();
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                }

                zipInputStream.close();
                connection.disconnect();
                in.close();
                bytes = ous.toByteArray();
                ous.close();
            }

            response.responseCode = responseCode;
            // Decoded with the platform default charset, unlike request, which decodes with UTF-8.
            response.responseContent = bytes == null ? null : new String(bytes);
        } catch (Exception e) {
            response.errorMessage = e.getMessage();
        } finally {
            closeStream(null, null, in, connection);
        }
        return response;
    }

    private static void request(final String url, final CallBack callBack) {
        Runnable runnable = () -> {
            Response r = HttpUtil.download(url);
            // Codes outside 200 to 299 go to onError. That includes 0, which marks a call that
            // threw before a status was recorded.
            if (r.responseCode >= 300 || r.responseCode < 200) {
                callBack.onError(r);
            } else {
                callBack.onSuccess(r);
            }
        };
        // The returned Future is not kept, so an exception thrown by the callback itself is held
        // by the executor and not reported here.
        sExecutorService.submit(runnable);
    }

    private static void request(final String method, final String url, final Map<String, String> headers,
                         final String content, final boolean gzip, final CallBack callBack) {
        Runnable runnable = () -> {
            Response r = HttpUtil.request(method, url, headers, content, gzip);

            // Same split as in the download path: status 0 from a caught exception also lands in
            // onError.
            if (r.responseCode >= 300 || r.responseCode < 200) {
                callBack.onError(r);
            } else {
                callBack.onSuccess(r);
            }
        };
        sExecutorService.submit(runnable);
    }




    /**
     * Each resource is closed in its own try block, so a failure on one is only logged and the
     * rest are still closed. Null arguments are skipped, which lets download pass null for both
     * output streams.
     */
    private static void closeStream(BufferedOutputStream bos,
                             OutputStream outputStream,
                             InputStream in,
                             HttpURLConnection conn) {
        if (bos != null) {
            try {
                bos.close();
            } catch (Exception e) {
                YLog.d("YFRemoteConfig" + e.getMessage());
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                YLog.d("YFRemoteConfig" + e.getMessage());
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                YLog.d("YFRemoteConfig" + e.getMessage());
            }
        }

        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                YLog.d("YFRemoteConfig" + e.getMessage());
            }
        }

    }

    /**
     * Copies the stream in chunks of up to 8192 bytes until read returns -1; it does not close the
     * stream.
     */
    private static byte[] slurp(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        while (true) {
            int amountRead = inputStream.read(buffer, 0, 8192);
            if (amountRead == -1) {
                out.flush();
                return out.toByteArray();
            }

            out.write(buffer, 0, amountRead);
        }
    }

    public interface CallBack {
        void onSuccess(Response response);

        void onError(Response response);
    }

    /**
     * Plain result holder. An unset responseCode stays 0, and errorMessage is set only when the
     * call threw.
     */
    public static class Response {
        public int responseCode;
        public String responseContent;
        public String errorMessage;

        public Response() {
        }
    }

    /**
     * Gzips the bytes of content in the platform default charset, passes the compressed bytes
     * through Base64.encode and wraps that result in a String.
     */
    public static String encodeData(String content) throws IOException {
        // The uncompressed length serves only as the buffer's starting capacity.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(content.getBytes().length);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(content.getBytes());
        // Closing the gzip stream writes its trailer, so it must come before toByteArray or the
        // compressed data would be incomplete.
        gzipOutputStream.close();

        byte[] gzipBuffer = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return new String(Base64.encode(gzipBuffer));
    }

    /**
     * Reverses encodeData: Base64.decode, then gunzip, then UTF-8 text.
     */
    public static String decodeData(String content) {
        if (content == null || content.length() == 0){
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = Base64.decode(content);

        String result = null;

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
             GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream) ){
            byte[] temp = new byte[1024];
            int read;
            while ((read = gzipInputStream.read(temp)) != -1){
                out.write(temp, 0 ,read);
            }
            result = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }catch (IOException e){ // 捕获 IOException
            // Input that is not valid gzip ends up here, so the method returns null instead of
            // throwing.
            e.printStackTrace();
        }

        return result;
    }

}
