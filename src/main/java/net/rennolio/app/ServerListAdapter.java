/*
 * Feeds a list of ServerInfo to a list view, inflating one row per server that shows its flag, its
 * name and an online or offline status icon. The list is kept by reference, and getCount and
 * getView both read it directly.
 */
package net.rennolio.app;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter
{
    Context context;
    ArrayList<ServerInfo> servers;

    public ServerListAdapter(Context context, ArrayList<ServerInfo> servers)
    {
        this.context = context;
        this.servers = servers;
    }

    @Override
    public int getCount()
    {
        return this.servers.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself rather than the ServerInfo, so callers needing the server
        // must index the list.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call; convertView is never reused.
        ServerInfo server = this.servers.get(position);

        // Get a View with the row
        View view = LayoutInflater.from(this.context).inflate(R.layout.server_list_row, null);

        // Look up the row's views
        ImageView flag = view.findViewById(R.id.serverFlag);
        TextView name = view.findViewById(R.id.serverName);
        ImageView status = view.findViewById(R.id.serverStatus);

        // Assign the fields
        flag.setImageDrawable(ContextCompat.getDrawable(this.context, server.getFlagResId()));
        name.setText(server.getName());

        // Any status other than exactly "online", including null, shows the offline icon.
        if ("online".equals(server.getStatus()))
        {
            status.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.online));
        }
        else
        {
            status.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.offline));
        }

        return view;
    }
}
