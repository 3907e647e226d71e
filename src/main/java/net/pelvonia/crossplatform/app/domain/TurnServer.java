/*
 * Holds one ICE server entry as ToolHelper.getIceServer builds it from the server's JSON. The URL
 * is always present, while username and credential are empty strings when the entry has none;
 * nothing changes after construction.
 */
package net.pelvonia.crossplatform.app.domain;

/**
 * One ICE (STUN/TURN) server from the signalling server's list.
 */
public class TurnServer {

    private String url;
    private String username;
    private String credential;

    public TurnServer(String url, String username, String credential) {
        this.url = url;
        this.username = username;
        this.credential = credential;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }
}
