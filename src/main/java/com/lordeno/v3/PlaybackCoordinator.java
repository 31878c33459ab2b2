/*
 * Chooses how to start a channel from its server list. It shows a toast when the list is empty and
 * launches the sole server directly. Otherwise it opens PlayerActivity on the first server with a
 * URL that does not need web playback, and shows a picker dialog only when none qualifies.
 * launchServer is the shared final step, sending web-playback servers to an external ACTION_VIEW
 * and the rest to PlayerActivity.
 */
package com.lordeno.v3;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackCoordinator {

    private PlaybackCoordinator() {
    }

    public static void openChannel(AppCompatActivity activity, ChannelItem item) {
        if (activity == null || item == null) {
            return;
        }

        List<ChannelServer> servers = item.getServers();
        if (servers.isEmpty()) {
            Toast.makeText(activity, R.string.channel_no_servers, Toast.LENGTH_SHORT).show();
            return;
        }
        if (servers.size() == 1) {
            launchServer(activity, item, 0);
            return;
        }

        // Prefer the first server that can play inside the app.
        int embeddedIndex = findFirstEmbeddedServerIndex(servers);
        if (embeddedIndex >= 0) {
            activity.startActivity(PlayerActivity.createIntent(activity, item, embeddedIndex));
            return;
        }

        // Labels stay index-aligned with servers, so the dialog's which maps straight to
        // launchServer; a blank name at index 2 shows the fallback formatted with 3.
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < servers.size(); index++) {
            String name = servers.get(index).getName();
            labels.add(name == null || name.trim().isEmpty()
                    ? activity.getString(R.string.server_name_fallback, index + 1)
                    : name);
        }

        new MaterialAlertDialogBuilder(activity)
                .setTitle(item.getTitle())
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> launchServer(activity, item, which))
                .show();
    }

    /**
     * Skips null entries and returns -1 when none is playable in-app; e.g. [web, in-app, in-app]
     * gives 1.
     */
    private static int findFirstEmbeddedServerIndex(List<ChannelServer> servers) {
        for (int index = 0; index < servers.size(); index++) {
            ChannelServer server = servers.get(index);
            if (server != null && server.hasUrl() && !server.requiresWebPlayback()) {
                return index;
            }
        }
        return -1;
    }

    private static void launchServer(AppCompatActivity activity, ChannelItem item, int index) {
        // Out-of-range indexes are ignored silently.
        if (index < 0 || index >= item.getServers().size()) {
            return;
        }

        ChannelServer server = item.getServers().get(index);
        if (!server.hasUrl()) {
            Toast.makeText(activity, R.string.channel_no_servers, Toast.LENGTH_SHORT).show();
            return;
        }
        if (server.requiresWebPlayback()) {
            // Web-playback servers leave the app for whatever handles the URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(server.getUrl())));
            return;
        }

        activity.startActivity(PlayerActivity.createIntent(activity, item, index));
    }
}
