/*
 * Holds the player's game preferences: the selected mode and AI level, which variants and time
 * controls are allowed, notification, sound and orientation switches, an opening string and
 * blocked user ids. The constructor sets fixed defaults, and plain setters change them; setAiLevel
 * is the one setter that remaps its input. serializeModes crosses the three time-control switches
 * with the four variant switches to build a string of GameMode names.
 */
package app.core;

import game.GameMode;

import java.util.ArrayList;
import java.util.List;

public class GameSettings {

    public boolean autoAccept;

    public String opening;

    public GameMode gameType;

    /**
     * Set through setAiLevel it is never 3. The constructor default of 2 is the value used until a
     * setter runs.
     */
    public int aiLevel;

    /**
     * Defaults to 0. setPreferredColor accepts any int without a range check.
     */
    public int preferredColor;

    /**
     * Variant switches read by serializeModes. With the defaults only the standard variant is
     * allowed.
     */
    public boolean allowStandard;

    public boolean allowAnti;

    public boolean allowBlackhole;

    public boolean allowRow;

    /**
     * Time-control switches. With the defaults ranked and timed are on and notime is off, so no
     * notime names are emitted.
     */
    public boolean notimeEnabled;

    public boolean timedEnabled;

    public boolean rankedEnabled;

    public boolean internalNotification;

    public boolean matchStars;

    public boolean blockChat;

    public boolean soundEnabled;

    public boolean sensorOrientation;

    public boolean saveRestore;

    /**
     * Shared with callers, because getBlockedUsers returns this same list and setBlockedUsers
     * stores the given one.
     */
    public List blockedUsers;

    public GameSettings() {
        // gameType and the notimeEnabled switch are set separately: the default selected mode is
        // notime while notimeEnabled starts false.
        this.gameType = GameMode.notime;
        // The default is assigned directly and does not pass through setAiLevel.
        this.aiLevel = 2;
        this.preferredColor = 0;
        this.allowStandard = true;
        this.allowAnti = false;
        this.allowBlackhole = false;
        this.allowRow = false;
        this.notimeEnabled = false;
        this.timedEnabled = true;
        this.rankedEnabled = true;
        this.matchStars = false;
        this.internalNotification = true;
        this.autoAccept = false;
        this.blockChat = false;
        // Holds Integer user ids. Because the list is raw, the compiler does not check its element
        // type.
        this.blockedUsers = new ArrayList();
        this.soundEnabled = true;
        this.sensorOrientation = true;
        this.saveRestore = true;
        // This stays null until set, so callers of getOpening must handle null.
        this.opening = null;
    }

    /**
     * The caller's list is stored directly, not copied, so the caller's later changes show here. A
     * null list makes add, remove and isUserBlocked throw.
     */
    public void setBlockedUsers(List blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    public void setAllowAnti(boolean allowAnti) {
        this.allowAnti = allowAnti;
    }

    public void setAllowBlackhole(boolean allowBlackhole) {
        this.allowBlackhole = allowBlackhole;
    }

    public void setAllowRow(boolean allowRow) {
        this.allowRow = allowRow;
    }

    public void setAllowStandard(boolean allowStandard) {
        this.allowStandard = allowStandard;
    }

    public void setNotimeEnabled(boolean notimeEnabled) {
        this.notimeEnabled = notimeEnabled;
    }

    public void setInternalNotification(boolean internalNotification) {
        this.internalNotification = internalNotification;
    }

    public void setMatchStars(boolean matchStars) {
        this.matchStars = matchStars;
    }

    public void setRankedEnabled(boolean rankedEnabled) {
        this.rankedEnabled = rankedEnabled;
    }

    public void setTimedEnabled(boolean timedEnabled) {
        this.timedEnabled = timedEnabled;
    }

    public void setSaveRestore(boolean saveRestore) {
        this.saveRestore = saveRestore;
    }

    public void setSensorOrientation(boolean sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    // An AI level of 3 is stored as 4.
    public void setAiLevel(int aiLevel) {
        // setAiLevel(3) stores 4, and getAiLevel then returns 4. Every other value, including 0,
        // negatives and values above 4, is stored unchanged.
        this.aiLevel = aiLevel == 3 ? 4 : aiLevel;
    }

    public void setGameType(GameMode gameType) {
        this.gameType = gameType;
    }

    public void setPreferredColor(int preferredColor) {
        this.preferredColor = preferredColor;
    }

    /**
     * Appends to whatever list blockedUsers holds, which after setBlockedUsers is the caller's own
     * list.
     */
    public void blockUser(Integer userId) {
        // Duplicates are not rejected, so the same user can appear more than once.
        this.blockedUsers.add(userId);
    }

    // Comma-terminated list of the game type names enabled by the current settings.
    public String serializeModes() {
        // With the defaults (ranked and timed on, only standard allowed) the result is
        // "ranked,timed,", and with every switch off it is "". Names come in ranked, timed, notime
        // order, and within each group in standard, anti, blackhole, row order.
        StringBuffer modes = new StringBuffer();
        // Each group is skipped entirely when its time-control switch is off, whatever the variant
        // switches say.
        if (isRankedEnabled()) {
            if (isAllowStandard()) {
                modes.append(GameMode.ranked.name());
                modes.append(",");
            }
            if (isAllowAnti()) {
                modes.append(GameMode.ranked_anti.name());
                modes.append(",");
            }
            if (isAllowBlackhole()) {
                modes.append(GameMode.ranked_bh.name());
                modes.append(",");
            }
            if (isAllowRow()) {
                modes.append(GameMode.ranked_row.name());
                modes.append(",");
            }
        }
        if (isTimedEnabled()) {
            if (isAllowStandard()) {
                modes.append(GameMode.timed.name());
                modes.append(",");
            }
            if (isAllowAnti()) {
                modes.append(GameMode.timed_anti.name());
                modes.append(",");
            }
            if (isAllowBlackhole()) {
                modes.append(GameMode.timed_bh.name());
                modes.append(",");
            }
            if (isAllowRow()) {
                modes.append(GameMode.timed_row.name());
                modes.append(",");
            }
        }
        if (isNotimeEnabled()) {
            if (isAllowStandard()) {
                modes.append(GameMode.notime.name());
                modes.append(",");
            }
            if (isAllowAnti()) {
                modes.append(GameMode.notime_anti.name());
                modes.append(",");
            }
            if (isAllowBlackhole()) {
                modes.append(GameMode.notime_bh.name());
                modes.append(",");
            }
            if (isAllowRow()) {
                modes.append(GameMode.notime_row.name());
                modes.append(",");
            }
        }
        return modes.toString();
    }

    public String getOpening() {
        return this.opening;
    }

    /**
     * Returns the live list, so a caller's changes alter these settings directly.
     */
    public List getBlockedUsers() {
        return this.blockedUsers;
    }

    public int getAiLevel() {
        return this.aiLevel;
    }

    public GameMode getGameType() {
        return this.gameType;
    }

    public int getPreferredColor() {
        return this.preferredColor;
    }

    public boolean isUserBlocked(Integer userId) {
        // contains compares with equals, so a different Integer object with the same value still
        // matches.
        return this.blockedUsers.contains(userId);
    }

    public boolean isAutoAccept() {
        return this.autoAccept;
    }

    public boolean isBlockChat() {
        return this.blockChat;
    }

    public boolean isAllowAnti() {
        return this.allowAnti;
    }

    public boolean isAllowBlackhole() {
        return this.allowBlackhole;
    }

    public boolean isAllowRow() {
        return this.allowRow;
    }

    public boolean isAllowStandard() {
        return this.allowStandard;
    }

    public boolean isNotimeEnabled() {
        return this.notimeEnabled;
    }

    public boolean isInternalNotification() {
        return this.internalNotification;
    }

    public boolean isMatchStars() {
        return this.matchStars;
    }

    public boolean isRankedEnabled() {
        return this.rankedEnabled;
    }

    public boolean isTimedEnabled() {
        return this.timedEnabled;
    }

    public boolean isSaveRestore() {
        return this.saveRestore;
    }

    public boolean isSensorOrientation() {
        return this.sensorOrientation;
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public void unblockUser(Integer userId) {
        // Because the argument is an Integer, this calls List.remove(Object), not remove(int
        // index), so it removes by value. Only the first occurrence goes, so a user added twice
        // stays blocked after one call.
        this.blockedUsers.remove(userId);
    }

    public void setOpening(String opening) {
        this.opening = opening;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public void setBlockChat(boolean blockChat) {
        this.blockChat = blockChat;
    }
}
