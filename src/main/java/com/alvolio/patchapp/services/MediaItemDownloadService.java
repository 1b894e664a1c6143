/*
 * Downloads one media item per intent to a given file path and reports the result by broadcast.
 * startMe stores the URL, destination path, media source id and an int media type as extras; the
 * worker thread reads them, performs an HTTP GET with 20-second timeouts, requires status 200 and
 * streams the body to the file. The source id and media type are echoed in the complete or failed
 * broadcast so receivers can tell which item finished. Any exception raised during the download
 * ends in the failed broadcast.
 */
package com.alvolio.patchapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MediaItemDownloadService extends IntentService{
    
    private static final int CONNECTION_TIMEOUT_MS = 20*1000;
    private static final int SOCKET_TIMEOUT_MS = 20*1000;
    private static final int BUFFER_SIZE = 8192;
    
    private static final String EXTRA_URLSTRING = "urlstring";
    private static final String EXTRA_FILESTRING = "filestring";
    private static final String EXTRA_MEDIASRCID = "mediasrcid";
    /**
     * Media type is carried as an int extra; its meaning is left to senders and receivers.
     */
    private static final String EXTRA_MEDIATYPE = "mediatype";

    public static final String ACTION_MEDIAITEM_DOWNLOAD_COMPLETE = "com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_COMPLETE";
    public static final String ACTION_MEDIAITEM_DOWNLOAD_FAILED = "com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_FAILED";
    
    private static final String LOG_TAG = "MediaItemDownloadService";
    
    /**
     * The id and type passed here come back unchanged in the broadcast for this download.
     */
    public static void startMe(Context ctx, String urlString, String fileString, String mediSrcId, int mediaType){
        Intent i = new Intent(ctx, MediaItemDownloadService.class);
        i.putExtra(EXTRA_URLSTRING, urlString);
        i.putExtra(EXTRA_FILESTRING, fileString);
        i.putExtra(EXTRA_MEDIASRCID, mediSrcId);
        i.putExtra(EXTRA_MEDIATYPE, mediaType);
        ctx.startService(i);
    }

    public MediaItemDownloadService(){
        super("MediaItemDownloadService");
    }
    
    private HttpResponse getHttpResponse(String urlString) throws IOException, IllegalStateException{
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MS);
        // The LTE buffer size from settings applies only while an LTE network is active.
        if(ConnectivityHelper.isLTENetworkActive(this)){
            HttpConnectionParams.setSocketBufferSize(httpParams, SettingsManager.getLTEHttpBufferSize());
        }
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet request = new HttpGet(urlString);
        return httpClient.execute(request);
    }
    
    /**
     * Reads up to 8192 bytes at a time and writes exactly the count returned, stopping at -1; the
     * target file is truncated first, so a failed run can leave a partial file.
     */
    private void saveInputStreamToFile(InputStream is, String fileString) throws IOException{
        byte[] data = new byte[BUFFER_SIZE];
        int bytesRead;      
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(fileString)));
        try {
            bytesRead = is.read(data, 0, BUFFER_SIZE);
            while(bytesRead > -1) {
                bos.write(data, 0, bytesRead);
                bytesRead = is.read(data, 0, BUFFER_SIZE);
            }
            bos.flush();
        } finally {
            // Runs on every path so the file handle is released before the exception reaches
            // onHandleIntent.
            bos.close();
        }
        
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	    String urlString = intent.getStringExtra(EXTRA_URLSTRING);
	    String fileString = intent.getStringExtra(EXTRA_FILESTRING);
	    String mediaSrcId = intent.getStringExtra(EXTRA_MEDIASRCID);
	    // Reads as -1 when the extra is absent, and that -1 is then passed on in the broadcast.
	    int mediaType = intent.getIntExtra(EXTRA_MEDIATYPE, -1);
	    try{
            HttpResponse response = getHttpResponse(urlString);
            // A non-200 reply is treated like a network error: it throws, skips the file write and
            // lands in the IOException handler.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                throw new IOException("Image Resource Not Found: "+ response.getStatusLine() +" url "+urlString);
            }
            HttpEntity entity = response.getEntity();
            saveInputStreamToFile(entity.getContent(), fileString);
            sendCompleteBroadcastMessage(mediaSrcId, mediaType);
	    }
        catch(IllegalStateException e){
            // The more specific handlers come first; since each of them and the catch-all below
            // sends the same failed broadcast, only the log text differs.
            PatchLogger.e(LOG_TAG, "error downloading image:", e);
            sendFailedBroadcastMessage(mediaSrcId, mediaType);
        }
        catch(IOException e){
            PatchLogger.e(LOG_TAG, "error downloading image:", e);
            sendFailedBroadcastMessage(mediaSrcId, mediaType);
        }
        /*
         * Catch all for unknown exceptions; they are logged and reported as failed too.
         */
        catch(Exception oe){
            PatchLogger.e(LOG_TAG, "unknown error downloading image:", oe);
            sendFailedBroadcastMessage(mediaSrcId, mediaType);
        }
	}
	
    /**
     * Built without a target component, so any receiver filtering on the action is notified.
     */
    private void sendCompleteBroadcastMessage(String mediaSrcId, int mediaType){
        Intent broadCastIntent = new Intent();
        broadCastIntent.putExtra(EXTRA_MEDIASRCID, mediaSrcId);
        broadCastIntent.putExtra(EXTRA_MEDIATYPE, mediaType);
        broadCastIntent.setAction(ACTION_MEDIAITEM_DOWNLOAD_COMPLETE);
        PatchLogger.d(LOG_TAG, "sending broadcast message that "+mediaSrcId+" is ready");
        sendBroadcast(broadCastIntent);
    }
    
    private void sendFailedBroadcastMessage(String mediaSrcId, int mediaType){
        Intent broadCastIntent = new Intent();
        broadCastIntent.putExtra(EXTRA_MEDIASRCID, mediaSrcId);
        broadCastIntent.putExtra(EXTRA_MEDIATYPE, mediaType);
        broadCastIntent.setAction(ACTION_MEDIAITEM_DOWNLOAD_FAILED);
        PatchLogger.d(LOG_TAG, "sending broadcast message that '"+mediaSrcId+"' download failed");
        sendBroadcast(broadCastIntent);
    }

}
