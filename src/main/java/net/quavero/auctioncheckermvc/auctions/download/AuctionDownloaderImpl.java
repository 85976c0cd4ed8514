/*
 * Checks that a link points at one of a fixed set of auction and classified sites, downloads a
 * page as text, and reads the clipboard, the auction id and the last label of a host. The link
 * lives in the static PATH, which all instances share; validatePath may rewrite it by adding a
 * scheme, and getAuctionId reads whatever PATH holds at the time.
 */
package net.quavero.auctioncheckermvc.auctions.download;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of {@link AuctionDownloader} to get data from web
 */
public class AuctionDownloaderImpl implements AuctionDownloader {


    public static String PATH = null;

    public AuctionDownloaderImpl() {

    }

    @Override
    public boolean validatePath() {

        if (PATH != null) {

            try {
                if (!PATH.startsWith("http://") && !PATH.startsWith("https://"))
                    PATH = "http://" + PATH;
                URL url = new URL(PATH);
                // A substring match on the authority, so any host containing one of these words
                // passes, including subdomains and other top-level domains.
                return url.getAuthority().contains("ebay")
                        || url.getAuthority().contains("allegro")
                        || url.getAuthority().contains("olx")
                        || url.getAuthority().contains("autoscout24")
                        || url.getAuthority().contains("mobile.de")
                        || url.getAuthority().contains("gratka")
                        || url.getAuthority().contains("otomoto");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public String getData(URL dataPath) {
        String data = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) dataPath
                    .openConnection();
            InputStream in = new BufferedInputStream(urlConnection
                    .getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line ends and each line gets "\n" appended, so the result ends with
            // a newline even when the page did not.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            data = sb.toString();


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Null when the connection or read fails; the connection is closed in either case.
        return data;
    }

    @TargetApi(11)
    @Override
    public String getClipPath(Context context) {

        String clipPath = null;

        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read, and only if it has text; otherwise null
        // is returned.
        if (clipboard.hasPrimaryClip()) {

            ClipData.Item clpItem = clipboard.getPrimaryClip().getItemAt(0);
            if (clpItem != null && clpItem.getText() != null) {

                clipPath = clpItem.getText().toString();
            }
        }

        return clipPath;
    }

    @Override
    public String getAuctionId() {

        String auctionId = null;

        if (PATH != null) {
            Uri uri = Uri.parse(PATH);
            auctionId = uri.getLastPathSegment();
        }

        return auctionId;
    }

    @Override
    public String getSiteExt(String path) {

        String ext = null;

        if (path != null) {
            Uri uri = Uri.parse(path);
            ext = uri.getHost();
            ext = ext.substring(ext.lastIndexOf(".") + 1);
        }

        return ext;
    }


}
