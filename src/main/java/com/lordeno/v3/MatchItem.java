/*
 * Immutable, serializable record of one scheduled match, built from backend strings that the
 * constructor trims and turns from null into empty. The channel, mic and champion getters replace
 * an empty value with an Arabic placeholder. getStartDateTime parses the start either from a full
 * timestamp or from separate date and time fields, and both getDisplayTime and the adapter's
 * status logic depend on it. toPlaybackChannel turns the match into a ChannelItem for playback.
 */
package com.lordeno.v3;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MatchItem implements Serializable {

    private static final DateTimeFormatter START_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter API_DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
    /**
     * Single-digit hours are accepted, so both "9:05" and "21:30" parse.
     */
    private static final DateTimeFormatter API_TIME_FORMAT =
            DateTimeFormatter.ofPattern("H:mm", Locale.US);
    /**
     * Prints a 12-hour clock with an AM/PM marker in US locale, so 21:30 shows as "09:30 PM".
     */
    private static final DateTimeFormatter DISPLAY_TIME_FORMAT =
            DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private final int id;
    private final String firstTeamName;
    private final String secondTeamName;
    private final String firstTeamLogoUrl;
    private final String secondTeamLogoUrl;
    private final String champion;
    private final String startTimeRaw;
    private final String duration;
    private final String matchTime;
    private final String matchDate;
    private final String channel;
    private final String mic;
    private final String linkedChannelId;
    private final List<ChannelServer> servers;

    public MatchItem(
            int id,
            String firstTeamName,
            String secondTeamName,
            String firstTeamLogoUrl,
            String secondTeamLogoUrl,
            String champion,
            String startTimeRaw,
            String duration,
            String matchTime,
            String matchDate,
            String channel,
            String mic,
            String linkedChannelId,
            List<ChannelServer> servers
    ) {
        this.id = id;
        this.firstTeamName = normalize(firstTeamName);
        this.secondTeamName = normalize(secondTeamName);
        this.firstTeamLogoUrl = normalize(firstTeamLogoUrl);
        this.secondTeamLogoUrl = normalize(secondTeamLogoUrl);
        this.champion = normalize(champion);
        this.startTimeRaw = normalize(startTimeRaw);
        this.duration = normalize(duration);
        this.matchTime = normalize(matchTime);
        this.matchDate = normalize(matchDate);
        this.channel = normalize(channel);
        this.mic = normalize(mic);
        this.linkedChannelId = normalize(linkedChannelId);
        // Copies the list and wraps the copy read-only, so later changes to the caller's list do
        // not reach this item; a null list becomes an empty one.
        this.servers = servers == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(servers));
    }

    public int getId() {
        return id;
    }

    public String getFirstTeamName() {
        return firstTeamName;
    }

    public String getSecondTeamName() {
        return secondTeamName;
    }

    public String getFirstTeamLogoUrl() {
        return firstTeamLogoUrl;
    }

    public String getSecondTeamLogoUrl() {
        return secondTeamLogoUrl;
    }

    public String getChampion() {
        // After normalize the field is never null, so isEmpty alone decides when the placeholder
        // is shown.
        return champion.isEmpty() ? "غير معروف" : champion;
    }

    public String getChannel() {
        return channel.isEmpty() ? "غير معروف" : channel;
    }

    public String getMic() {
        return mic.isEmpty() ? "غير معروف" : mic;
    }

    public String getMatchDate() {
        return matchDate;
    }

    public String getLinkedChannelId() {
        return linkedChannelId;
    }

    public List<ChannelServer> getServers() {
        return servers;
    }

    /**
     * A match counts as playable only when it carries at least one server.
     */
    public boolean hasPlaybackChannel() {
        return !servers.isEmpty();
    }

    public String getDisplayTime() {
        LocalDateTime startDateTime = getStartDateTime();
        if (startDateTime != null) {
            return startDateTime.format(DISPLAY_TIME_FORMAT);
        }
        // Falls back to the raw matchTime string, which is empty when the backend sent none.
        return matchTime;
    }

    /**
     * Reads duration as minutes and raises zero or negative values to 1; an empty or non-numeric
     * value gives 110. For example, "90" gives 90, "0" gives 1 and "" gives 110.
     */
    public int getDurationMinutes() {
        try {
            return Math.max(1, Integer.parseInt(duration));
        } catch (NumberFormatException ignored) {
            return 110;
        }
    }

    /**
     * Tries startTimeRaw first; if it is empty or unparsable, combines matchDate (dd-MM-yyyy) with
     * matchTime (H:mm). Returns null when either of those is empty or fails to parse, so every
     * caller must handle null.
     */
    public LocalDateTime getStartDateTime() {
        if (!startTimeRaw.isEmpty()) {
            try {
                return LocalDateTime.parse(startTimeRaw, START_TIME_FORMAT);
            } catch (DateTimeParseException ignored) {
                // Fallback to date + time format used by the backend API.
            }
        }

        if (matchDate.isEmpty() || matchTime.isEmpty()) {
            return null;
        }

        try {
            LocalDate date = LocalDate.parse(matchDate, API_DATE_FORMAT);
            LocalTime time = LocalTime.parse(matchTime, API_TIME_FORMAT);
            return LocalDateTime.of(date, time);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    public ChannelItem toPlaybackChannel() {
        String resolvedChannelName = getChannel();
        // When the channel is unknown, the name becomes the two team names joined by a bullet.
        if (resolvedChannelName.isEmpty() || "غير معروف".equals(resolvedChannelName)) {
            resolvedChannelName = firstTeamName + " • " + secondTeamName;
        }

        // Passes id in two argument positions. Uses the second team's logo when the first is
        // empty, and "match-" plus the id (e.g. "match-42") when linkedChannelId is empty.
        return new ChannelItem(
                id,
                resolvedChannelName,
                firstTeamLogoUrl.isEmpty() ? secondTeamLogoUrl : firstTeamLogoUrl,
                linkedChannelId.isEmpty() ? "match-" + id : linkedChannelId,
                id,
                true,
                servers
        );
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
