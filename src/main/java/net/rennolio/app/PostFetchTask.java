/*
 * Downloads the community post list over HttpURLConnection on a background thread and hands the
 * body, or the literal "error", to an optional callback on the UI thread. fetchPosts authenticates
 * with the bearer token that VpnHelper.getApiToken reads from shared preferences, so
 * VpnHelper.appContext must be set before the task runs.
 */
package net.rennolio.app;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostFetchTask extends AsyncTask<Activity, String, String>
{
    /**
     * Interface for the calling function to get the connection result.
     */
    interface PostCallback
    {
        void onResult(String response);
    }

    // Instance of the listener
    PostCallback listener;

    public PostFetchTask(PostCallback listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Activity... params)
    {
        return this.fetchPosts(params);
    }

    /**
     * This is our worker. Makes the connection.
     */
    protected String fetchPosts(Activity... params)
    {
        try
        {
            // Make the URL object for the endpoint
            URL url = new URL("https://api.vpnapp.example/api/community/post/all");

            // Get the connection
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Reads may wait 15 seconds, but connecting gets only 1.5 seconds before a timeout
            // exception turns into the "error" result.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(1500);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Authorization", "Bearer " + VpnHelper.getApiToken());
            connection.connect();

            // Check the response code
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Only a 200 status is read; any other status falls through to "error", so callers
                // cannot tell an HTTP failure from an exception.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"), 8);

                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // readLine drops line terminators, so each line gets a "\n" back and a
                    // non-empty result always ends with a newline.
                    sb.append(line + "\n");
                }

                // If everything went well, return the string that was downloaded
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any failure yields "error"
        return "error";
    }

    @Override
    protected void onPostExecute(String result)
    {
        this.deliverResult(result);
    }

    protected void deliverResult(String result)
    {
        // With a null listener the result is discarded.
        if (this.listener != null)
        {
            this.listener.onResult(result);
        }
    }
}
