/*
 * Keeps the game's score tables and moves scores between them, the app's private files and the
 * game server. The constructor builds the tables in a fixed layout: index 0 is the persistent
 * personal table, indices 1 to 6 hold one table per LEVELS entry from position 1 on, and the last
 * index holds the online ranking. loadTable fills a table either from the two local files or
 * through HttpScoreLoader. saveScore appends to the second local file and can submit the score to
 * the server, adding it to the matching cached level table when the server reports a status.
 * fetchOnlineProperties and uploadProperties exchange the user's properties with the server
 * through listener callbacks.
 */
package app.core;

import logging.AppLog;

import android.content.Context;

import com.melmerel.othello.App;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import hiscore.FileScoreLoader;
import hiscore.FileScoreSaver;
import hiscore.GetPropsRequest;
import hiscore.HttpScoreLoader;
import hiscore.PlayerInfo;
import hiscore.ResponseListener;
import hiscore.SavePropsRequest;
import hiscore.SaveScoreRequest;
import hiscore.ScoreTable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

import game.reversi.GameType;

public class HiScores {
    /**
     * Level ids, read from index 1 on; the constructor loop and the loop in saveScore both skip
     * index 0. Each id is used as the table's level key and, through id % 5, as the argument to
     * getAiLevelName: id 14 passes 4 and selects the ANTI type name.
     */
    public static final int[] LEVELS = {0, 4, 2, 14, 12, 9, 7};
    /**
     * Prefix of the two local score file names, DOMAIN_0 and DOMAIN_1, and the domain code passed
     * to the tables and to the score and property-saving requests.
     */
    private static final String DOMAIN = "othello_a";
    /**
     * The game server's base address; the othello.server system property points it elsewhere.
     */
    public static final String SERVER_URL = System.getProperty("othello.server", "https://games.example/");
    public MainActivity activity;
    public ScoreTable[] tables;
    /**
     * Time of the last properties request in milliseconds; starting at zero lets the first call
     * through the one-minute check.
     */
    public long lastFetchTime = 0L;

    public HiScores(MainActivity activity) {
        this.activity = activity;
        // One slot per LEVELS entry plus one: with seven entries that is eight tables. Slot 0
        // takes the place of the skipped LEVELS[0], and slot 7 is the online ranking.
        this.tables = new ScoreTable[LEVELS.length + 1];
        this.tables[0] = ScoreTable.createPersonal(activity.getResources().getString(R.string.your_best_scores), DOMAIN, App.appVersion);
        this.tables[0].setLimit(30);
        this.tables[0].setPersistent(true);
        int i = 1;
        while (i < LEVELS.length) {
            int id = LEVELS[i];
            // id % 5 maps each game type's pair of ids onto level names: 4 and 14 give 4, 2 and 12
            // give 2, 9 gives 4 and 7 gives 2.
            String level = activity.getAiLevelName(id % 5);
            String name = null;
            // Each game type owns two ids; an id outside these three pairs leaves name null.
            if (id == 4 || id == 2) {
                name = GameType.STANDARD.getDisplayName() + " " + level;
            } else if (id == 14 || id == 12) {
                name = GameType.ANTI.getDisplayName() + " " + level;
            } else if (id == 9 || id == 7) {
                name = GameType.BLACKHOLE.getDisplayName() + " " + level;
            }
            String title = MessageFormat.format(activity.getResources().getString(R.string.recent_best_scores_mf), name);
            // The same id is later compared with levelId in saveScore to find this table.
            this.tables[i] = ScoreTable.createLevel(title, DOMAIN, App.appVersion, 7, id);
            this.tables[i].setLimit(30);
            i++;
        }
        // Written after the loop so the ranking always sits in the last slot, which
        // uploadProperties reads as tables[tables.length-1].
        this.tables[this.tables.length - 1] = ScoreTable.createOnline(activity.getResources().getString(R.string.best_online_rankings), "othello_a_rank", App.appVersion, 30);
    }




    /**
     * Creates both local score files with no content; openFileOutput in MODE_PRIVATE replaces any
     * existing file, so earlier scores in them are lost.
     */
    public void createEmptyFiles(Context con) {
        try {
            createEmptyFile(con, DOMAIN+"_0");
            createEmptyFile(con, DOMAIN+"_1");
            tables[0].addScore(999999);

        } catch(Exception e) {
            AppLog.warn("Cannot create empty file"+e);
        }
    }

    public final void createEmptyFile(Context con, String filename) {
        try {
            // Opening and closing at once leaves a zero-length file; failures are logged and
            // swallowed, so createEmptyFiles still goes on to the next file.
            FileOutputStream fos = con.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.close();
            AppLog.debug("created empty " + filename);
        } catch(Exception e) {
            AppLog.error("Cannot create empty file "+filename+": "+e.getMessage());

        }
    }


    public ScoreTable getTable(int selection) {
        return tables[selection];
    }

    public ScoreTable[] getAllTables() {
        return tables;
    }

    /**
     * Loads the given table from the local files or from the server.
     */
    public void loadTable(int table) {
        ScoreTable scoreTable = tables[table];
        // Tables that report themselves unavailable are left untouched and no load starts.
        if(scoreTable.isAvailable()) {
            try {
                // Parsed before the local/remote branch, so a malformed SERVER_URL ends the method
                // for local tables as well as remote ones.
                URL url = new URL(SERVER_URL);

                scoreTable.beginLoad();
                if (scoreTable.isLocal()) {
                    try {

                        // Both files feed the same table: _0 first, then _1, which holds the
                        // scores appended by saveScore. A missing _1 clears the table only when
                        // _0 supplied nothing.
                        new FileScoreLoader(activity.openFileInput(DOMAIN+"_0"), scoreTable, null).read();
                    } catch (FileNotFoundException e) {
                        // A missing first file clears the table before the second file is read
                        // into it.
                        scoreTable.clearEntries();
                        AppLog.info(DOMAIN + "_0 not found");
                    }
                    try {

                        new FileScoreLoader(activity.openFileInput(DOMAIN+"_1"), scoreTable, null).read();
                    } catch (FileNotFoundException e) {
                        if (scoreTable.getStatus() != ScoreTable.LOADED) {
                            scoreTable.clearEntries();
                        }
                        AppLog.info(DOMAIN + "_1 not found");
                    }
                } else {
                    // Remote tables are handed to HttpScoreLoader through start() rather than the
                    // read() used for the files.
                    new HttpScoreLoader(url, scoreTable, null).start();
                }
            } catch (MalformedURLException e) {
                AppLog.error("Unable to load hi-scores: " + e.getMessage());
            }
        }
    }



    /**
     * synchronized so two concurrent callers cannot both pass the time check before lastFetchTime
     * is updated.
     */
    public synchronized void fetchOnlineProperties() {
        // only fetch properties if not received already, and once per minute max
        if(activity.getServerProperties() == null) {
            // 60*1000 ms is one minute: after a request at time t, calls before t + 60000 ms do
            // nothing.
            if(System.currentTimeMillis()-lastFetchTime > 60*1000) {
                // Stamped before the request is sent, so a request that fails still blocks retries
                // for a minute.
                lastFetchTime = System.currentTimeMillis();
                final Properties props = new Properties();
                try {
                    URL url = new URL(SERVER_URL);

                    // supply player info only when no user properties are stored
                    PlayerInfo guestInfo = null;
                    if (activity.getDataStore().getPropertyCount() == 0) {
                        guestInfo = activity.getUserProfile();
                    }
                    GetPropsRequest getPropsRequest = new GetPropsRequest( url, // base URL
                            "othello_a",      // game code
                            App.appVersion,      // app version
                            App.marketName,      // market code
                            guestInfo,            // player info
                            props,                      // properties to return
                            new ResponseListener() {
                                @Override
                                public void onError(Exception e) {
                                    AppLog.error(e, "Error loading properties");
                                }

                                @Override
                                public void onMessage(String msg) {
                                    AppLog.debug("message:" + msg);
                                }

                                @Override
                                public void onStatus(String status) {
                                    AppLog.debug("PropertiesURLReader readComplete\n" + status);
                                    // props is the object the request fills, so it is passed on
                                    // only once the request reports completion.
                                    // It runs on the main thread: it changes the profile store and views.
                                    activity.uiHandler.post(() -> activity.onPropertiesReceived(props));
                                }
                            });

                    // Nothing is returned here; the filled properties reach the app only through
                    // onStatus.
                    getPropsRequest.fetchProps();
                } catch (MalformedURLException e) {
                    AppLog.error(e, "Unable to load Properties");
                }
            } else {
                // don't spam requests
            }
        } else {
            // already have the props
        }
    }

    /**
     * Saves a score to the local hi-score file and, unless offline, submits it to the server.
     */
    public void saveScore(PlayerInfo user, int score, int points, String note, int levelId, boolean offline) {

        try {
            // A malformed SERVER_URL aborts before anything is written, the local save included.
            URL url = new URL(SERVER_URL);

            AppLog.info("saving score "+score+" "+note+" "+levelId);
            // local hi-score file
            FileOutputStream fos = null;
            try {
                // MODE_APPEND adds this record after earlier ones in the _1 file, which loadTable
                // reads after _0.
                fos = activity.openFileOutput(DOMAIN+"_1", Context.MODE_APPEND);
                new FileScoreSaver(fos, null).save(user, score, points, note, levelId);
                // Reached only when opening the file and saving did not throw, so the personal
                // table gets the score only once it has been written.
                tables[0].addScore(score); // update personal hi-scores
            } catch (FileNotFoundException e) {
                AppLog.info("Unable to save local file: "+e.getMessage());
            }
            // Server submission happens only when not offline.
            if(!offline) {
                ResponseListener respListener = new ResponseListener() {
                    @Override
                    public void onError(Exception e) {
                        AppLog.error(e, "Error saving hi-score: ");
                    }

                    @Override
                    public void onMessage(String msg) {

                    }

                    @Override
                    public void onStatus(String status) {
                        int index;
                        // update recent hi-scores local cache
                        for (index = 1; index < tables.length - 1; index++) {
                            // The loop bounds cover indices 1 to tables.length - 2, the level
                            // tables, leaving out slot 0 and the online slot; a levelId matching
                            // no LEVELS entry changes nothing.
                            if (levelId == LEVELS[index]) {
                                tables[index].addScore(score);
                            }
                        }
                    }
                };
                // submits the hi-score to the server
                SaveScoreRequest saveScoreRequest = new SaveScoreRequest(url,DOMAIN, App.appVersion, respListener);
                // The local save above has already happened whether or not this submission
                // succeeds.
                saveScoreRequest.submitScore(user,score, points, note, levelId);
            }
        } catch (MalformedURLException e) {
            AppLog.warn(e, "Unable to save hi-scores");
        }
    }



    public void uploadProperties(final Properties props) {
        try {
            // Uses the activity's secure server address rather than SERVER_URL.
            URL url = new URL(activity.getSecureServerUrl());

            ResponseListener respListener = new ResponseListener() {
                @Override
                public void onError(Exception e) {
                    AppLog.error(e, "Error saving properties");
                }

                @Override
                public void onMessage(String msg) {
                }

                @Override
                public void onStatus(String status) {
                    AppLog.debug("saveComplete result: "+status);
                    // A missing user.ratingmod counts as 0; otherwise its text is parsed as an int
                    // and added to the online ranking in the last table slot.
                    int pointsRating = props.getProperty("user.ratingmod") == null ? 0 : Integer.parseInt(props.getProperty("user.ratingmod"));
                    tables[tables.length-1].addScore(pointsRating);
                    // Runs only when the server reports a status, not on error, so a failed upload
                    // leaves the data store as it was.
                    activity.getDataStore().resetStore();
                }

            };

            // uploads the user properties to the server
            SavePropsRequest savePropsRequest = new SavePropsRequest(url,DOMAIN, App.appVersion, respListener);
            savePropsRequest.saveProps(activity.getUserProfile(),props);
        } catch(MalformedURLException e) {
            AppLog.error(e, "Unable to load Properties"+e);
        }
    }

}
