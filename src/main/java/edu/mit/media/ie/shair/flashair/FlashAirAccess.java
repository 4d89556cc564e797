/*
 * Static helpers that talk HTTP to the card's CGI endpoints. getString fetches a whole text reply,
 * getFile hands back the raw response stream, and putFile uploads a local file as a multipart POST
 * and reports whether the reply signals success. The methods share no state, and each call opens
 * its own connection. The URL passed in carries the full command, including any query.
 */
package edu.mit.media.ie.shair.flashair;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FlashAirAccess {

    private static final String TAG = "FlashAirAccess";

    /**
     * Reads the body as UTF-8 and rejoins its lines with a single \n, so a trailing newline is
     * dropped and an empty body yields "". The reader is closed in finally even when a read fails.
     */
    public static String getString(String command) throws java.io.IOException {
        DEBUG("getString(): command = " + command);
        java.net.URL url = new java.net.URL(command);
        java.net.URLConnection urlCon = url.openConnection();
        urlCon.connect();
        java.io.InputStream inputStream = urlCon.getInputStream();
        java.io.BufferedReader bufreader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, "UTF-8"));
        String line;
        StringBuffer strbuf = new StringBuffer();
        try {
            while ((line = bufreader.readLine()) != null) {
                if (strbuf.length() > 0) {
                    strbuf.append("\n");
                }
                strbuf.append(line);
            }
        } finally {
            bufreader.close();
        }
        String result = strbuf.toString();
        DEBUG("getString(): return = " + result);
        return result;
    }

    /**
     * The connection is opened before returning, so a failed request throws here. The caller owns
     * the returned stream and must close it.
     */
    public static InputStream getFile(String command) throws java.io.FileNotFoundException, java.io.IOException {
        DEBUG("getFile(): command = " + command);
        java.net.URL url = new java.net.URL(command);
        java.net.URLConnection urlCon = url.openConnection();
        urlCon.connect();
        DEBUG("getFile(): success");
        return urlCon.getInputStream();
    }

    /**
     * Sends dirName/localName as a part named "file" whose filename field is remoteName, so the
     * stored name can differ from the local one. Returns true only if the reply body contains
     * "Success", matched case-sensitively.
     */
    public static boolean putFile(String command, String dirName, String localName, String remoteName) throws java.io.IOException {
        DEBUG("putFile(): command = " + command + ", dirName = " + dirName + ", localName = " + localName + ", remoteName = " + remoteName);
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(command);
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        File input = new File(dirName, localName);
        multipartEntity.addPart("file", new FileBody(input, remoteName, "application/octet-stream", null));
        httppost.setEntity(multipartEntity);
        final HttpResponse response  = httpclient.execute(httppost);
        String result = EntityUtils.toString(response.getEntity());
        // The entity is read to a string first because it streams from the connection that this
        // shutdown releases.
        httpclient.getConnectionManager().shutdown();
        DEBUG("putFile(): result = " + result);
        return result.contains("Success");
    }

    private static void DEBUG(String msg) {
        Log.d(TAG, msg);
    }
}
