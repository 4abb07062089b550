/*
 * Provides blocking and background HTTP helpers for form GET and POST, multipart upload and file
 * download, all sharing a process-wide cache that maps a host to a backup base URL. Every request
 * first rewrites its URL through that cache. A failed request retries by recursion until its
 * attempt counter reaches 2. When the caller supplies a lookup address, it then fetches a backup
 * base URL, caches it for 30 minutes and retries against it. The blocking calls return the
 * response body or HTTP_RESP_ERROR. The async variants run them on a new thread and hand the
 * result to a PostResponse on the main looper.
 */
package com.leaf.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class LeafHttp {
    /**
     * Returned in place of an exception once all attempts fail. A server body of exactly "-99"
     * reads the same to callers.
     */
    public final static String HTTP_RESP_ERROR = "-99";
    /**
     * Maps a host name, without scheme or port, to its backup entry. It stays null until the first
     * backup is stored. All reads and writes hold the LeafHttp.class lock, both through the
     * synchronized getBackupUrl and through the explicit block that stores entries.
     */
    private static LinkedHashMap<String, BackupURL> _BACKUP_URL_CACHE = null;
    /**
     * First purges every entry whose expiry is at or before now, then returns the cached base URL
     * for the host or null. Expired keys are collected first and removed after the loop, because
     * removing during iteration over entrySet would throw ConcurrentModificationException.
     */
    public static synchronized String getBackupUrl(String key){
        if(_BACKUP_URL_CACHE == null) return null;
        ArrayList<String> expiredCache = new ArrayList<>();
        if(_BACKUP_URL_CACHE != null) {
            for (Map.Entry<String, BackupURL> entry : _BACKUP_URL_CACHE.entrySet()) {
                BackupURL value = entry.getValue();
                if (value.expireEpochSecs <= LeafUtility.getEpochSeconds()) {
                    LeafUtility.log("remove expired cache backup url for key = " + entry.getKey());
                    expiredCache.add(entry.getKey());
                }
            }
        }
        if(expiredCache.size() > 0){
            for(int i = 0 ; i < expiredCache.size(); i++){
                _BACKUP_URL_CACHE.remove(expiredCache.get(i));
            }
        }
        if(_BACKUP_URL_CACHE != null && _BACKUP_URL_CACHE.size() > 0 && _BACKUP_URL_CACHE.containsKey(key)){
            return _BACKUP_URL_CACHE.get(key).url;
        }
        return null;
    }
    public static String replaceWithCachedBackupUrlIfHas(String url){
        String moiurl = url;
        try {
            URL urlObj = new URL(moiurl);
            String host = urlObj.getHost();
            String cache = getBackupUrl(host);
            if(cache != null){
                String oldhttpsprefix = "https://"+host+"/";
                String oldhttpprefix = "http://"+host+"/";
                moiurl = moiurl.replace(oldhttpsprefix, cache).replace(oldhttpprefix, cache);
                LeafUtility.log("url previously recorded as down.. Reuse cached url = " + moiurl);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moiurl;
    }
    /**
     * Uses a live cache entry if there is one. Otherwise it GETs the lookup address with backup
     * lookup disabled, so that fetch gets its normal attempts but cannot recurse into another
     * lookup. It returns the rewritten URL, or null when no backup could be found or an exception
     * occurred.
     */
    public static String tryGetAndReplaceWithBackupUrlIfHas(Context context, String url, String getBackupUrlInputField){
        try{
            String useBackupUrl = "";
            URL urlObj = new URL(url);
            String host = urlObj.getHost();

            String cache = getBackupUrl(host);
            if(cache != null){
                LeafUtility.log("Reuse cached Backup Url="+cache);
                useBackupUrl = cache;
            }else {
                LeafUtility.log("Try to get backup url from " + getBackupUrlInputField);
                String result = LeafHttp.get(context, getBackupUrlInputField, null, 0, true);
                // The reply is accepted only if it looks like a base URL: it starts with a scheme
                // and ends with "/". This also rejects HTTP_RESP_ERROR and empty bodies, and it is
                // why the later prefix replacement keeps a single slash.
                if (result != null && result.length() > 0 && (result.startsWith("http://") || result.startsWith("https://")) && result.endsWith("/")) {
                    // 60 * 30 = 1800 seconds from now.
                    long expiredate = LeafUtility.getEpochSeconds() + 60 * 30;// about 30 mins
                    LeafUtility.log("Got new Backup Url="+result+" ; will expire at "+expiredate);

                    BackupURL bu = new BackupURL(result, expiredate);
                    // Uses the same class lock as the synchronized getBackupUrl, so the map is
                    // never changed while it is being purged.
                    synchronized (LeafHttp.class) {
                        if(_BACKUP_URL_CACHE == null){
                            _BACKUP_URL_CACHE = new LinkedHashMap<>();
                        }
                        _BACKUP_URL_CACHE.put(host, bu);
                    }
                    useBackupUrl = result;
                }
            }
            if(useBackupUrl != null && useBackupUrl.length() > 0){
                String moiurl;
                String oldhttpsprefix = "https://"+host+"/";
                String oldhttpprefix = "http://"+host+"/";

                moiurl = url.replace(oldhttpsprefix, useBackupUrl)
                        .replace(oldhttpprefix, useBackupUrl);
                LeafUtility.log("useBackupUrl="+useBackupUrl+" ; url="+url+" ; newurl="+moiurl);
                return moiurl;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        LeafUtility.log("no manual dns url");
        return null;
    }
    /**
     * nthtry 0 allows three attempts in total, at counters 0, 1 and 2. These overloads pass no
     * lookup address, so no backup is tried.
     */
    public static String post(Context context, String url, String vals){
        return post(context, url, vals, 0, true);
    }
    public static String post(Context context, String url, String vals, boolean writelog){
        return post(context, url, vals, 0, writelog);
    }
    public static String post(Context context, String url, String vals, int nthtry, boolean writelog){
        return _sendHttpRequest(context, "POST", url, null, vals, nthtry, writelog);
    }
    /**
     * Supplies a lookup address, so once the retries are exhausted a backup base URL is fetched
     * and tried.
     */
    public static String post(Context context, String url, String getBackupUrlInputField, String vals, int nthtry, boolean writelog){
        return _sendHttpRequest(context, "POST", url, getBackupUrlInputField, vals, nthtry, writelog);
    }
    public static String get(Context context, String url){
        return get(context, url, 0, true);
    }
    public static String get(Context context, String url, boolean writelog){
        return get(context, url, 0, writelog);
    }
    /**
     * GET sends an empty body. Passing nthtry 99 makes it a single attempt with no backup step.
     */
    public static String get(Context context, String url, int nthtry, boolean writelog){
        return _sendHttpRequest(context, "GET", url, null, "", nthtry, writelog);
    }
    public static String get(Context context, String url, String getBackupUrlInputField, int nthtry, boolean writelog){
        return _sendHttpRequest(context, "GET", url, getBackupUrlInputField, "", nthtry, writelog);
    }
    /**
     * Sends the request and returns the body with line breaks dropped, because readLine strips
     * them: "a\nb" comes back as "ab". On exception it recurses with nthtry+1 while nthtry < 2.
     * After that it may make one backup attempt at counter 99, and otherwise returns
     * HTTP_RESP_ERROR.
     */
    private static String _sendHttpRequest(Context context, String method, String url, String getBackupUrlInputField, String vals, int nthtry, boolean writelog){
        if(vals == null){
            vals = "";
        }
        InputStream inputStream = null;
        String output = "";
        HttpURLConnection urlConnection = null;
        OutputStreamWriter wr = null;
        try{
            // Runs on every attempt, so a backup cached by another request in the meantime is
            // picked up.
            url = replaceWithCachedBackupUrlIfHas(url);//update to use backupurl in map
            if(writelog) LeafUtility.log(method + "() nthtry="+nthtry+" ; url=" + url);

            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();

            urlConnection.setDoInput(true);

            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(1024);// 1KB chunks
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestMethod(method);
            if(method.equals("POST")){
                urlConnection.setDoOutput(true);
                wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(vals);
                wr.close();
            }else{
                urlConnection.setDoOutput(false);
            }

            // For HTTP error statuses HttpURLConnection throws here, so 4xx and 5xx replies take
            // the retry path like network failures.
            inputStream = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            output = sb.toString();
            if(output == null) output = "";
            if(wr != null) wr.close();

            if(reader != null) reader.close();
            if(writelog) {

                String loggedOutput = "";
                loggedOutput = output;
                LeafUtility.log(method + "() "+url+" ; output=" + loggedOutput);
            }
        }catch(Exception e){
            if(nthtry < 2){
                nthtry ++;
                // Retries with the already rewritten url.
                return _sendHttpRequest(context, method, url, getBackupUrlInputField, vals, nthtry, writelog);
            }
            // Counter 99 marks both a single-shot call and a backup attempt. Excluding it stops a
            // failed backup from triggering another lookup.
            if(nthtry != 99 && getBackupUrlInputField != null && getBackupUrlInputField.length() > 0){
                String backupUrl = tryGetAndReplaceWithBackupUrlIfHas(context, url, getBackupUrlInputField);
                if(backupUrl != null) {
                    LeafUtility.log("retrying backup url..");
                    // The backup request runs at counter 99 with no lookup address, so it is tried
                    // exactly once.
                    return _sendHttpRequest(context, method, backupUrl, null, vals, 99, writelog);
                }
            }
            e.printStackTrace();
            return HTTP_RESP_ERROR;
        }finally{
            try{
                if(inputStream != null) {
                    inputStream.close();
                }
            }catch(Exception e){}
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return output;
    }
    public static void postAsync(Context context, String url, String params, PostResponse response){
        postAsync(context, url, params, response, true);
    }
    public static void postAsync(Context context, String url, String params, PostResponse response, boolean writelog){
        postAsync(context, url, params, response, 0, writelog);
    }

    /**
     * Counter 99 means one attempt with no retries.
     */
    public static void postAsyncOnce(Context context, String url, String params, PostResponse response, boolean writelog){
        postAsync(context, url, params, response, 99, writelog);
    }
    /**
     * Runs the blocking post on a new thread and posts the result to the main looper. Exceptions
     * from the callback are printed and not propagated. A null response makes the call
     * fire-and-forget.
     */
    public static void postAsync(Context context, String url, String params, PostResponse response, int nthtry, boolean writelog){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = LeafHttp.post(context, url, params, nthtry, writelog);
                    if(response != null){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    response.processResponse(result);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void getAsync(Context context, String url, final PostResponse response){
        getAsync(context, url, response, true);
    }
    public static void getAsync(Context context, String url, final PostResponse response, boolean writelog){
        getAsync(context, url, response, 0, writelog);
    }

    /**
     * Counter 99 means one attempt with no retries.
     */
    public static void getAsyncOnce(Context context, String url, final PostResponse response, boolean writelog){
        getAsync(context, url, response, 99, writelog);
    }
    /**
     * Works like postAsync but issues a GET. The callback runs on the main thread with the body or
     * HTTP_RESP_ERROR.
     */
    public static void getAsync(Context context, String url, final PostResponse response, int nthtry, boolean writelog){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = LeafHttp.get(context, url, nthtry, writelog);
                    if(response != null){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    response.processResponse(result);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String uploadFile(Context context, String url, HashMap<String, String> keyvals, ArrayList<UploadFileInfo> files){
        return LeafHttp.uploadFile(context, url, keyvals, files, 0, true);
    }
    public static String uploadFile(Context context, String url, HashMap<String, String> keyvals, ArrayList<UploadFileInfo> files, int nthtry, boolean writelog){
        return LeafHttp.uploadFile(context, url, null, keyvals, files, nthtry, writelog);
    }
    /**
     * Builds a browser-compatible multipart body: each key/value becomes a UTF-8 text/plain part,
     * and each file becomes a part named by its key, carrying the file's own name and the given
     * MIME type. Retries recurse with the rewritten URL while nthtry < 2. A backup URL then
     * restarts at counter 0 with no lookup address, so it gets up to three attempts, unlike the
     * single backup attempt in _sendHttpRequest.
     */
    public static String uploadFile(Context context, String url, String getBackupUrlInputField, HashMap<String, String> keyvals, ArrayList<UploadFileInfo> files, int nthtry, boolean writelog){
        // A null map becomes empty, so only the file parts are sent.
        if(keyvals == null) keyvals = new HashMap<>();

        String output = "";
        String moiurl = replaceWithCachedBackupUrlIfHas(url);//update to use backupurl in map

        LeafUtility.log("moiurl = "+moiurl);

        if(writelog) LeafUtility.log("url = "+moiurl);
        HttpClient mHttpClient = HttpClientBuilder.create().build();

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));

        for(Map.Entry<String, String> keyval : keyvals.entrySet()){
            multipartEntityBuilder.addTextBody(keyval.getKey(), keyval.getValue(), ContentType.create("text/plain", MIME.UTF8_CHARSET));
        }
        if(files != null && files.size() > 0){
            for(int i = 0 ; i < files.size(); i++){
                FileBody fileBody = null;
                fileBody = new FileBody(files.get(i).file, files.get(i).file.getName(), files.get(i).mime,"utf-8");
                multipartEntityBuilder.addPart(files.get(i).key, fileBody);
            }
        }
        HttpPost httpPost = new HttpPost(moiurl);
        httpPost.setEntity( multipartEntityBuilder.build() );
        try {
            HttpResponse response = mHttpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            output = EntityUtils.toString(resEntity);
            // The client is built per call and shut down on both the success and failure paths.
            mHttpClient.getConnectionManager().shutdown();
            if(writelog) LeafUtility.log(moiurl + " ; output=" + output );
        } catch(Exception e) {
            mHttpClient.getConnectionManager().shutdown();
            if(nthtry < 2){
                nthtry ++;
                return LeafHttp.uploadFile(context, moiurl, getBackupUrlInputField, keyvals, files, nthtry, writelog);
            }
            if(getBackupUrlInputField != null && getBackupUrlInputField.length() > 0){
                String backupUrl = tryGetAndReplaceWithBackupUrlIfHas(context, moiurl, getBackupUrlInputField);
                if(backupUrl != null) {
                    LeafUtility.log("retrying backup url..");
                    return LeafHttp.uploadFile(context, backupUrl, null, keyvals, files, 0, writelog);
                }
            }
            e.printStackTrace();
            return HTTP_RESP_ERROR;
        }
        // The body is normalized so callers only see a string or HTTP_RESP_ERROR.
        if(output == null) output = "";
        return output;
    }
    /**
     * context must be a Context. It is cast on the worker thread. On the main thread, postresp
     * runs first, then completeRunnable, which still runs if the callback throws because that
     * exception is caught.
     */
    public static void uploadFileAsync(final Object context, final String url, final HashMap<String, String> params, final ArrayList<UploadFileInfo> fileinfos, final PostResponse postresp, final Runnable completeRunnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String output = LeafHttp.uploadFile((Context) context, url, params, fileinfos);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(postresp != null){
                            try{
                                postresp.processResponse(output);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        if(completeRunnable != null){
                            completeRunnable.run();
                        }
                    }
                });
            }
        }).start();

    }

    public static boolean downloadFile(String url, File toFile)
    {
        return downloadFile(url, toFile, 0);
    }
    /**
     * Creates missing parent directories, reads the whole body into memory and only then writes
     * the file in one go, so a read that fails midway leaves no new file behind. A zero-length
     * result is retried while nthtry < 2. Exceptions are not retried and return false.
     */
    private static boolean downloadFile(String url, File toFile, int nthtry)
    {
        try {
            File parentFile = toFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            url = replaceWithCachedBackupUrlIfHas(url);

            URL moiurl = new URL(url);
            LeafUtility.log("downloadFile() download url:" + moiurl + " ; to file name:" + toFile.getName());
            URLConnection conn = moiurl.openConnection();
            InputStream inputStream = conn.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            // 50 is only the starting capacity. The buffer grows as bytes are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;

            try {
                while ((current = bufferedInputStream.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bufferedInputStream.close();
            }

            FileOutputStream os = new FileOutputStream(toFile);
            try {
                os.write(baf.toByteArray());
            } finally {
                os.close();
            }

            // The empty file is deleted so that downloadFileAsync, which skips existing files,
            // will not treat it as a finished download later.
            if (toFile.exists() && toFile.length() == 0) { // empty download, delete and try again
                toFile.delete();
                LeafUtility.log("downloadFile() file size zero, delete and redownload");
                if(nthtry < 2){
                    return downloadFile(url, toFile, nthtry + 1);
                }
                return false;
            }
            return true;
        }catch(Exception e) {

            LeafUtility.log("downloadFile() error. Build.VERSION.SDK_INT="+ Build.VERSION.SDK_INT+" ; e="+e.toString());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * runnable runs synchronously on the calling thread before the worker starts. An existing
     * target file counts as success without any download. The success or error Runnable is then
     * posted to the main looper.
     */
    public static void downloadFileAsync(final Object context, final String url, final File tofile, final Runnable runnable, final Runnable runIfSuccess, final Runnable runIfError){
        if(runnable != null) runnable.run();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                if (!tofile.exists()) {
                    success = LeafHttp.downloadFile(url, tofile);
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                if (success) {
                    mainHandler.post(runIfSuccess);
                } else {
                    mainHandler.post(runIfError);
                }
            }
        }).start();
    }
    /**
     * url is a base ending in "/", as enforced when it is stored. expireEpochSecs is an absolute
     * time in epoch seconds, and the entry counts as expired once it is at or before now.
     */
    public static class BackupURL{
        public String url;
        public long expireEpochSecs = 0;
        public BackupURL(String url, long expireEpochSecs){
            this.url = url;
            this.expireEpochSecs = expireEpochSecs;
        }
    }
    /**
     * key is the multipart part name and mime is the part's content type. The constructor takes
     * the file first, in a different order from the fields.
     */
    public static class UploadFileInfo{
        public String key;
        public String mime;
        public File file;
        public UploadFileInfo(File file, String key, String mime){
            this.key = key;
            this.mime = mime;
            this.file = file;
        }
    }
    /**
     * Receives the response body or HTTP_RESP_ERROR. The async helpers here always call it on the
     * main thread.
     */
    public static interface PostResponse{
        public void processResponse(String output);
    }
}
