/*
 * Fetches a remote JSON configuration on a background thread and caches it. run sends a
 * conditional GET built from the stored Last-Modified and ETag values. On a 200 response with a
 * body, run clears the cache directory and streams the body into memory and a contents file. It
 * then records the new validators, reads infoUrl, clicksMax and the check intervals, and downloads
 * an optional image into an image file. Unless interrupted, run always finishes by sending message
 * 1 to the handler. applyConfig later applies such JSON text to a LabelView and drops the text
 * once its endDate has passed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;

import com.ixrerel.picsayfree.MainApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateChecker extends Thread
{
    /**
     * Receives message 1 when run finishes; it is set to null afterwards so the thread holds no
     * reference to it.
     */
    Handler handler;
    final Uri.Builder urlBuilder;
    final File cacheDir;
    /**
     * Validators from the last successful fetch. They are sent back as conditional headers, then
     * cleared and replaced from a 200 response.
     */
    String lastModified;
    String etag;
    final long interval;
    /**
     * Check intervals in milliseconds. A positive checkW or checkM value in the response, given in
     * minutes, replaces the matching interval.
     */
    long weeklyInterval;
    long monthlyInterval;
    
    /**
     * Results the owner reads after run. infoUrl comes from the response body. clicksMax stays -1
     * until a body is parsed. updating stays true unless a 200 response with an entity arrives.
     */
    String infoUrl;
    int clicksMax;
    boolean updating;
    
    public UpdateChecker(Handler handler, File cacheDir, Uri.Builder url, String lastModified, String etag, long interval, long weci, long mnci)
    {
        this.urlBuilder = url;
        this.cacheDir = cacheDir;
        this.lastModified = lastModified;
        this.etag = etag;
        this.interval = interval;
        this.weeklyInterval = weci;
        this.monthlyInterval = mnci;
        this.handler = handler;
    }
    
    /**
     * Resets the view first, so an expired, empty or unparsable config leaves it blank. Any error
     * from parsing or from the view setters is swallowed.
     */
    public static void applyConfig(Context context, LabelView view, String data)
    {
        view.reset();

        try {
            JSONObject obj = new JSONObject(data);
            String endDate = obj.optString("endDate", null);
            boolean expired = false;
            if (endDate != null) {
                Date now = new Date();
                // endDate is parsed as GMT; once it has passed, the config is dropped and
                // MainApp.clearUpdateCache is called.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    // An endDate that fails to parse leaves the config in force.
                    expired = now.after(format.parse(endDate));
                }
                catch (ParseException ex) {}
            }
            if (expired) {
                obj = null;
                MainApp.clearUpdateCache(context);
            }
            
            if (obj != null) {
                String url = obj.optString("uri", null);
                if (url != null) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    String action = obj.optString("action", null);
                    // A config without an action opens its link with ACTION_VIEW.
                    if (action == null)
                        action = Intent.ACTION_VIEW;
                    intent.setAction(action);
                    view.setIntent(intent);
                }

                String text = obj.optString("text", null);
                if (text != null)
                    view.setText(Html.fromHtml(text));
                // Each style key is applied only when present; the optInt defaults are used only
                // when the value is not a number.
                if (obj.has("backgroundColor"))
                    view.setBackgroundColor(obj.optInt("backgroundColor", Color.TRANSPARENT));
                if (obj.has("textSize"))
                    view.setTextSize(obj.optInt("textSize", 14));
                if (obj.has("textColor"))
                    view.setTextColor(obj.optInt("textColor", Color.WHITE));
                if (obj.has("linkColor"))
                    view.setLinkColor(obj.optInt("linkColor", Color.WHITE));
                if (obj.has("textGravity"))
                    view.setGravity(obj.optInt("textGravity", Gravity.CENTER));

                // The icon is decoded from updatecache/image in the app cache directory. A missing
                // or undecodable file leaves the view without an icon.
                if (obj.has("img")) {
                    final File cacheDir = context.getCacheDir();
                    if (cacheDir != null) {
                        File dir = new File(cacheDir, "updatecache");
                        Bitmap bmp = BitmapFactory.decodeFile(new File(dir, "image").getAbsolutePath());
                        if (bmp != null)
                            view.setIcon(bmp, obj.optInt("imgPadding", 2), obj.optString("imgPosition", null), obj.optBoolean("imgHideText", false));
                    }
                }
            }
        }
        catch (Throwable ex) {}
    }
    
    public void run()
    {
        // Reset before the request, so an error or a non-200 reply such as 304 leaves clicksMax at
        // -1 and updating true.
        this.clicksMax = -1;
        this.updating = true;
        
        HttpResponse response = null;
        HttpEntity entity = null;
        InputStream in = null;
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        OutputStream outImage = null;
        try
        {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            // Routes through the JVM's proxy settings, as the platform's network stack does.
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
                    httpClient.getConnectionManager().getSchemeRegistry(), java.net.ProxySelector.getDefault()));
            final HttpGet httpGet = new HttpGet(urlBuilder.toString());
            // These conditional headers let the server answer 304, which skips all the body
            // handling below.
            if (lastModified != null)
                httpGet.addHeader("if-modified-since", lastModified);
            if (etag != null)
                httpGet.addHeader("If-None-Match", "\"" + etag + "\"");
            
            final HttpHost target = new HttpHost("www.updates.example", 80, "http");
            response = httpClient.execute(target, httpGet);
            
            // Only a 200 response with an entity replaces the cache. Any other status keeps the
            // old files and validators.
            if (response.getStatusLine().getStatusCode() == 200) {
                entity = response.getEntity();
                if (entity != null) {
                    this.updating = false;
                    
                    // clear the stored Last-Modified and ETag values
                    lastModified = null;
                    etag = null;
                    
                    // delete the files in the cache directory
                    final File[] files = cacheDir.listFiles();
                    // listFiles returns null when the directory is missing or unreadable; nothing
                    // is deleted then.
                    if (files != null) {
                        for (int i = 0; i < files.length; ++i)
                            files[i].delete();
                    }

                    // fetch the contents
                    in = entity.getContent();
                    if (in != null) {
                        // A length beyond int range aborts through the outer catch. An unknown
                        // length (-1) becomes an initial buffer capacity of 4096 chars. A declared
                        // length of 0 also throws, after the cache has already been cleared.
                        if (entity.getContentLength() > Integer.MAX_VALUE)
                            throw new IllegalArgumentException();
                        int entityLength = (int)entity.getContentLength();
                        if (entityLength < 0)
                            entityLength = 4096;
                        if (entityLength <= 0)
                            throw new IllegalArgumentException();

                        String charSet = EntityUtils.getContentCharSet(entity);
                        if (charSet == null)
                            charSet = HTTP.UTF_8;
                        reader = new InputStreamReader(in, charSet);
                        final CharArrayBuffer buffer = new CharArrayBuffer(entityLength);
                        final char[] tmp = new char[1024];
                        int l;
                        while ((l = reader.read(tmp)) > 0) {
                            buffer.append(tmp, 0, l);
                            // The contents file is opened lazily on the first chunk. If it cannot
                            // be created, the body is still parsed, just not written.
                            if (writer == null) {
                                try {
                                    writer = new OutputStreamWriter(new FileOutputStream(new File(cacheDir, "contents")), charSet);
                                }
                                catch (FileNotFoundException ex) {}
                            }
                            if (writer != null)
                                writer.write(tmp, 0, l);
                        }

                        Header header = response.getFirstHeader("Last-Modified");
                        if (header != null)
                            lastModified = header.getValue();
                        header = response.getFirstHeader("ETag");
                        if (header != null) {
                            etag = header.getValue();
                            if (etag != null) {
                                int len = etag.length();
                                // Only a quoted ETag of at least three characters is kept, stored
                                // without its quotes. For example, "abc" becomes abc, while a weak
                                // W/"abc" tag is dropped.
                                if (len >= 3 && etag.charAt(0) == '"' && etag.charAt(len - 1) == '"')
                                    etag = etag.substring(1, len - 1);
                                else etag = null;
                            }
                        }

                        URI imgUrl = null;
                        String respText = buffer.toString();
                        // An empty body counts as no body: no JSON is parsed and no image is
                        // fetched.
                        if (respText != null && respText.length() <= 0)
                            respText = null;
                        if (respText != null) {
                            JSONObject respObj = new JSONObject(respText);
                            infoUrl = respObj.optString("infoUrl", null);
                            // A present infoUrl also sets the static MenuListAdapter.enabled flag.
                            if (infoUrl != null)
                                MenuListAdapter.enabled = true;

                            clicksMax = respObj.optInt("clicksMax", 0);
                            int wci = respObj.optInt("checkW");
                            if (wci > 0)
                                weeklyInterval = wci * 60L * 1000L;
                            wci = respObj.optInt("checkM");
                            if (wci > 0)
                                monthlyInterval = wci * 60L * 1000L;
                            
                            String imgStr = respObj.optString("img", null);
                            if (imgStr != null)
                                imgUrl = URI.create(imgStr);
                        }

                        if (imgUrl != null) {
                            // Before the second request, the contents file is closed and the first
                            // entity is consumed, so the client's connection is released for
                            // reuse.
                            if (writer != null) {
                                try {
                                    writer.close();
                                }
                                catch (IOException ex) {}
                                writer = null;
                            }
                            if (outImage != null) {
                                try {
                                    outImage.close();
                                }
                                catch (IOException ex) {}
                                outImage = null;
                            }
                            if (entity != null) {
                                try {
                                    entity.consumeContent();
                                }
                                catch (IOException ex) {}
                            }
                            entity = null;

                            try {
                                // The image request uses the absolute URI from the JSON, not the
                                // fixed target host. Failures here are ignored, leaving the cached
                                // text without an image file.
                                response = httpClient.execute(new HttpGet(imgUrl));
                                if (response.getStatusLine().getStatusCode() == 200) {
                                    entity = response.getEntity();
                                    outImage = new FileOutputStream(new File(cacheDir, "image"));
                                    entity.writeTo(outImage);
                                    outImage.flush();
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            // Cleanup runs on every path. Each resource is closed in its own try, so one failed
            // close does not skip the rest.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ex) {}
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {}
            }
            
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {}
            }
            
            if (outImage != null) {
                try {
                    outImage.close();
                } catch (IOException ex) {}
            }
        }
        
        // Message 1 is sent whether or not the check succeeded. The receiver tells the outcome
        // from clicksMax, updating and the validators.
        if (!this.isInterrupted())
            handler.sendEmptyMessage(1);
        handler = null;
        return;
    }
    
}
