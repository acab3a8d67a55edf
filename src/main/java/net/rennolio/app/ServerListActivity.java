/*
 * Shows a fixed list of servers through a ServerListAdapter, then covers it at once with a dialog
 * that cannot be dismissed except by its OK button, which closes the activity. The list is filled
 * by loadServers before the adapter is built, so the adapter starts with all entries. Server
 * choice is therefore never reached here.
 */
package net.rennolio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.ArrayList;

public class ServerListActivity extends AppCompatActivity {

   /**
    * Filled by loadServers and handed to the adapter, so entries added here are what the list
    * shows; each extra loadServers call would append duplicates.
    */
   ArrayList<ServerInfo> servers = new ArrayList<>();

   @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Called after super so the base context is already attached when MultiDex installs.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        ListView serverList = findViewById(R.id.serverList);

        // Must run before the adapter is created below so the adapter is given a populated list.
        loadServers();

        ServerListAdapter adapter = new ServerListAdapter(this, this.servers);

        serverList.setAdapter(adapter);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Not Available Yet!");
        dialogBuilder.setMessage("This option is not available yet, but will be in a future update. For now, we choose the nearest online server for you automatically.");
        dialogBuilder.create();

        // With cancelling off, back presses and outside taps do nothing, so OK is the only way
        // out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Appends seven hard-coded entries, each with a name, a status string and a flag drawable; it
     * never clears the list first.
     */
    public void loadServers(){
       this.servers.add(new ServerInfo("France 01", "online", R.drawable.fr));
       this.servers.add(new ServerInfo("France 02", "online", R.drawable.fr));
       this.servers.add(new ServerInfo("France 03", "online", R.drawable.fr));
       this.servers.add(new ServerInfo("France 04", "online", R.drawable.fr));
       this.servers.add(new ServerInfo("France 05", "online", R.drawable.fr));
       this.servers.add(new ServerInfo("Greece 01", "online", R.drawable.gr));
       this.servers.add(new ServerInfo("Greece 02", "online", R.drawable.gr));
    }

}
