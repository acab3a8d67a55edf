/*
 * Fetches the current user's info with a GET through HttpRequest on a background thread and passes
 * the raw response string to the optional callback on the UI thread. Unlike the submit and vote
 * tasks, no exception is caught here, so one thrown by execute propagates out of doInBackground.
 */
package net.rennolio.app;

import android.app.Activity;
import android.os.AsyncTask;

public class UserInfoTask extends AsyncTask<Activity, String, String>
{
    /**
     * Interface for the calling function to get the connection result.
     */
    interface UserInfoCallback
    {
        void onResult(String response);
    }

    // Instance of the listener
    UserInfoCallback listener;

    public UserInfoTask(UserInfoCallback listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Activity... params)
    {
        return this.fetchUserInfo(params);
    }

    /**
     * This is our worker. Makes the connection.
     */
    protected String fetchUserInfo(Activity... params)
    {
        HttpRequest request = new HttpRequest("https://api.vpnapp.example/api/user/mb/get", null, HttpMethod.GET);

        return request.execute();
    }

    @Override
    protected void onPostExecute(String result)
    {
        this.deliverResult(result);
    }

    protected void deliverResult(String result)
    {
        if (this.listener != null)
        {
            this.listener.onResult(result);
        }
    }
}
