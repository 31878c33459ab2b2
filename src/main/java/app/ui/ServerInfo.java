package app.ui;

public final class ServerInfo {
    public String extra;
    public final int id;
    public String host;
    public final String name;
    public String note;
    public String password;
    public String path;
    public String username;

    /**
     * Every string is trimmed and null becomes empty, and a blank name becomes "Server". The final
     * id is what the retry logic matches servers by.
     */
    public ServerInfo(int n, String string, String string2, String string3, String string4, String string5, String string6, String string7) {
        this.id = n;
        this.name = string != null && !string.trim().isEmpty() ? string.trim() : "Server";
        this.host = string2 == null ? "" : string2.trim();
        this.username = string3 == null ? "" : string3.trim();
        this.password = string4 == null ? "" : string4.trim();
        this.path = string5 == null ? "" : string5.trim();
        this.note = string6 == null ? "" : string6.trim();
        this.extra = string7 == null ? "" : string7.trim();
    }
}
