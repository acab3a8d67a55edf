/*
 * Holder for one server row: display name, status text and the drawable resource id of its flag.
 * The no-argument form leaves them null, null and zero.
 */
package net.rennolio.app;

public class ServerInfo
{
    private int flagResId;
    private String name;
    private String status;

    public ServerInfo(String serverName, String serverStatus, int flag)
    {
        this.name = serverName;
        this.status = serverStatus;
        this.flagResId = flag;
    }

    public ServerInfo()
    {
        this(null, null, 0);
    }

    public int getFlagResId()
    {
        return this.flagResId;
    }

    public String getName()
    {
        return this.name;
    }

    public String getStatus()
    {
        return this.status;
    }
}
