/*
 * Posts a vote for one community post, whose id is appended to the vote endpoint path, and shows
 * the server's answer as toasts on the UI thread. submitVote returns the raw body, or null if the
 * request threw, and handleVoteResponse parses it. Unlike host submission, success only shows a
 * toast and leaves the activity open.
 */
package net.rennolio.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteTask extends AsyncTask<Activity, String, String>
{
    private HashMap<String, String> fields = new HashMap<>();
    private Context context;
    private String postId;

    @Override
    protected String doInBackground(Activity... params)
    {
        return this.submitVote(params);
    }

    public VoteTask(HashMap<String, String> fields, Context context, String postId)
    {
        // Set the fields
        this.fields = fields;
        this.context = context;
        this.postId = postId;
    }

    /**
     * This is our worker. Makes the connection.
     */
    protected String submitVote(Activity... params)
    {
        String httpResult = null;

        try
        {
            // The postId is joined without encoding, so it must already be a valid path segment; a
            // null id becomes the text "null".
            String url = "https://api.vpnapp.example/api/community/post/vote/" + postId;

            HttpRequest request = new HttpRequest(url, this.fields, HttpMethod.POST);
            httpResult = request.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(String result)
    {
        this.handleVoteResponse(result);
    }

    protected void handleVoteResponse(String result)
    {
        try
        {
            // Prints the raw body, or "null" when the request failed, before parsing.
            System.out.println(result);
            JSONObject jsonResponse = new JSONObject(result);

            // Errors Check
            if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase("Validation Error"))
            {
                // Each key of "data" must hold an array of strings; for example {"vote":["already
                // voted"]} gives one toast. A non-array value throws, and the catch only logs it,
                // so no toast appears.
                JSONObject data = jsonResponse.getJSONObject("data");
                List<String> errors = new ArrayList<>();

                for (int i = 0; i < data.length(); i++)
                {
                    JSONArray element = data.getJSONArray(data.names().getString(i));

                    for (int j = 0; j < element.length(); j++)
                    {
                        errors.add(element.getString(j));
                    }
                }

                for (String error : errors)
                {
                    Toast.makeText(VpnHelper.appContext, error, Toast.LENGTH_LONG).show();
                }
            }
            else if (jsonResponse.has("error"))
            {
                Toast.makeText(VpnHelper.appContext, jsonResponse.getString("error"), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(VpnHelper.appContext, "Vote submitted successfully.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
