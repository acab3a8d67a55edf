/*
 * Posts a map of form fields to the community host-submission endpoint on a background thread,
 * then shows the outcome as toasts on the UI thread. doInBackground hands off to submitHost, and
 * the raw response string flows through onPostExecute into handleResponse. A successful response,
 * meaning one without an "error" key, also finishes the context passed in, so that context must be
 * an Activity.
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

public class HostSubmitTask extends AsyncTask<Activity, String, String>
{
    /**
     * The empty map set here is always replaced by the constructor's argument, so passing null
     * leaves this field null.
     */
    private HashMap<String, String> fields = new HashMap<>();
    private Context context;

    @Override
    protected String doInBackground(Activity... params)
    {
        return this.submitHost(params);
    }

    public HostSubmitTask(HashMap<String, String> fields, Context context)
    {
        // Set the fields
        this.fields = fields;

        // Set the context so that the activity can be finished after a successful submit
        this.context = context;
    }

    /**
     * This is our worker. Makes the connection.
     */
    protected String submitHost(Activity... params)
    {
        // Stays null when the request throws; handleResponse then fails to parse it and only logs
        // the exception, so the user sees no toast.
        String httpResult = null;

        try
        {
            HttpRequest request = new HttpRequest("https://api.vpnapp.example/api/community/post/new", this.fields, HttpMethod.POST);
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
        this.handleResponse(result);
    }

    protected void handleResponse(String result)
    {
        try
        {
            JSONObject jsonResponse = new JSONObject(result);

            // Errors Check
            if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase("Validation Error"))
            {
                // A validation error carries a "data" object mapping each field name to an array
                // of messages, and every message goes into one flat list; for example
                // {"name":["required"],"url":["invalid","too long"]} yields three toasts in key
                // order.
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
                // Any other error text is shown as the server sent it.
                Toast.makeText(VpnHelper.appContext, jsonResponse.getString("error"), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(VpnHelper.appContext, "Host submitted for approval", Toast.LENGTH_SHORT).show();

                // Finish the activity if everything went through
                ((Activity) context).finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
