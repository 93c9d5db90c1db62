package app.core;

import game.GameMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds user preferences in memory, with defaults set in the constructor.
 */
public class GameSettings {

    public boolean tutorialDone;

    public String playerName;

    public GameMode gameType;

    public int boardSize;

    public int handicap;

    public boolean allowStandard;

    public boolean allowAnti;

    public boolean allowBlackhole;

    public boolean allowRow;

    public boolean notimeEnabled;

    public boolean timedEnabled;

    public boolean rankedEnabled;

    public boolean soundOn;

    public boolean autoSave;

    public boolean muted;

    public boolean hapticsOn;

    public boolean animations;

    public boolean ratingsEnabled;

    public List selectedLevels;

    public GameSettings() {
        this.gameType = GameMode.notime;
        // The default is assigned directly and does not pass through setBoardSize.
        this.boardSize = 2;
        this.handicap = 0;
        this.allowStandard = true;
        this.allowAnti = false;
        this.allowBlackhole = false;
        this.allowRow = false;
        // gameType defaults to notime while notimeEnabled starts false. serializeModes reads only
        // the enabled flags, never gameType.
        this.notimeEnabled = false;
        this.timedEnabled = true;
        this.rankedEnabled = true;
        this.autoSave = false;
        this.soundOn = true;
        this.tutorialDone = false;
        this.muted = false;
        // Holds Integer levels. Because the list is raw, the compiler does not check its element
        // type.
        this.selectedLevels = new ArrayList();
        this.hapticsOn = true;
        this.animations = true;
        this.ratingsEnabled = true;
        // This stays null until set, so callers of getPlayerName must handle null.
        this.playerName = null;
    }

    /**
     * The caller's list is stored directly, not copied, so the caller's later changes show here. A
     * null list makes add, remove and hasSelectedLevel throw.
     */
    public void setSelectedLevels(List selectedLevels) {
        this.selectedLevels = selectedLevels;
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

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setRankedEnabled(boolean rankedEnabled) {
        this.rankedEnabled = rankedEnabled;
    }

    public void setTimedEnabled(boolean timedEnabled) {
        this.timedEnabled = timedEnabled;
    }

    public void setRatingsEnabled(boolean ratingsEnabled) {
        this.ratingsEnabled = ratingsEnabled;
    }

    public void setAnimations(boolean animations) {
        this.animations = animations;
    }

    public void setHapticsOn(boolean hapticsOn) {
        this.hapticsOn = hapticsOn;
    }

    // A board size of 3 is stored as 4.
    public void setBoardSize(int boardSize) {
        // Every other value, including zero or negative ones, is stored unchanged.
        this.boardSize = boardSize == 3 ? 4 : boardSize;
    }

    public void setGameType(GameMode gameType) {
        this.gameType = gameType;
    }

    public void setHandicap(int handicap) {
        this.handicap = handicap;
    }

    public void addSelectedLevel(Integer level) {
        // Duplicates are not rejected, so the same level can appear more than once.
        this.selectedLevels.add(level);
    }

    // Comma-terminated list of the game type names enabled by the current settings.
    public String serializeModes() {
        // Groups come in the order ranked, timed, notime, and within each group the order is
        // standard, anti, blackhole, row. With ranked and timed on and only standard allowed, this
        // gives "ranked,timed,". If nothing is enabled, the result is "".
        StringBuffer modes = new StringBuffer();
        // Each enabled group adds one entry per allow flag, so four allowed variants across three
        // groups give twelve names.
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

    public String getPlayerName() {
        return this.playerName;
    }

    /**
     * Returns the live list, so changes made by the caller alter these settings.
     */
    public List getSelectedLevels() {
        return this.selectedLevels;
    }

    public int getBoardSize() {
        return this.boardSize;
    }

    public GameMode getGameType() {
        return this.gameType;
    }

    public int getHandicap() {
        return this.handicap;
    }

    /**
     * Matches by equals, so any Integer with the same value is found.
     */
    public boolean hasSelectedLevel(Integer level) {
        return this.selectedLevels.contains(level);
    }

    public boolean isTutorialDone() {
        return this.tutorialDone;
    }

    public boolean isMuted() {
        return this.muted;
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

    public boolean isSoundOn() {
        return this.soundOn;
    }

    public boolean isAutoSave() {
        return this.autoSave;
    }

    public boolean isRankedEnabled() {
        return this.rankedEnabled;
    }

    public boolean isTimedEnabled() {
        return this.timedEnabled;
    }

    public boolean isRatingsEnabled() {
        return this.ratingsEnabled;
    }

    public boolean isAnimationsEnabled() {
        return this.animations;
    }

    public boolean isHapticsEnabled() {
        return this.hapticsOn;
    }

    /**
     * An Integer argument selects remove(Object), which drops the first equal element, not the
     * element at that index.
     */
    public void removeSelectedLevel(Integer level) {
        this.selectedLevels.remove(level);
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setTutorialDone(boolean tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
