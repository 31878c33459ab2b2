/*
 * One section's reply: a maintenance flag and message plus category and match lists that ApiClient
 * fills after construction.
 */
package app.api;

import java.util.ArrayList;

public final class ContentSection {
    public final String section;
    public boolean maintenance;
    public String message = "";
    public final ArrayList<ChannelCategory> categories = new ArrayList<ChannelCategory>();
    public final ArrayList<Match> matches = new ArrayList<Match>();

    public ContentSection(String section) {
        this.section = section;
    }
}
