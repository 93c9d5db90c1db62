/*
 * Holds the player's statistics and achievements in a UserProperties store mirrored to the private
 * "userProperties" shared preferences. The constructor loads the store, recordGameResult updates
 * counts, rating, stars and achievements in memory, and saveProperties writes everything back.
 * saveTempState stores values computed as if the game were lost under temp.* keys; clearTempState
 * drops them, and recoverPrematureQuit copies them over the user.* values and saves when all three
 * are present.
 */
package app.core;

import logging.AppLog;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmerel.othello.MainActivity;

import game.reversi.Achievement;
import hiscore.EloRating;
import hiscore.UserProperties;
import app.dialogs.AchievementNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class UserProfile {


   /**
    * Formats the date stored as an achievement's value when it is first earned.
    */
   public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
   public MainActivity activity;
   public UserProperties store;

   public UserProfile(MainActivity activity) {
      this.activity = activity;
      store = new UserProperties();
      // Fills the store at once, so a new instance reflects what was last committed to shared
      // preferences.
      loadProperties();
   }


   /**
    *
    * @return the user properties as a Properties object
    */

   public Properties getProperties() {
      return store.toProperties();
   }


     public UserProperties getStore() {
      return store;
   }

   public int getPropertyCount() {
      return store.size();
   }


   /**
    * Writes properties for end of game
    * @param outcome 2 = win, 1 = draw
    */
   public void recordGameResult(int outcome, int oldStars, int opponentStars, int oldRating, int opponentRating, long opponentId) {

      // prior games played, won, drawn, won consecutive
      int pld = store.getInt("user.pld",0);
      int won = store.getInt("user.won",0);
      int drawn = store.getInt("user.drawn",0);
      int wonco = store.getInt("user.wonconsec",0);

      // update games played, won, drawn, won consecutive
      pld++;
      // Any outcome other than 2 or 1 counts as a loss: only pld grows and the streak resets.
      if(outcome == 2) {
         won++;
         wonco++;
      } else if(outcome == 1) {
         drawn++;
         wonco = 0;
      } else {
         wonco = 0;
      }

      // update rating
      EloRating elo = new EloRating(oldRating,opponentRating,32);
      int rating = elo.getNewRating( outcome);
      int ratingmod = RatingFormula.modifiedRating(pld,rating);
      int stars = RatingFormula.starsFor(ratingmod);

      AppLog.debug("GAME RESULT: outcome="+outcome+" ratings="+oldRating+","+opponentRating+" newRating="+rating);

      // save data
      Date now = new Date();

      // Only the in-memory store changes here; nothing reaches shared preferences until
      // saveProperties is called.
      store.set("user.pld",String.valueOf(pld),now,false);
      store.set("user.won",String.valueOf(won),now,false);
      store.set("user.drawn",String.valueOf(drawn),now,false);
      store.set("user.wonconsec",String.valueOf(wonco),now,false);
      store.set("user.rating",String.valueOf(rating),now,false);
      store.set("user.ratingmod",String.valueOf(ratingmod),now,false);
      store.set("user.stars",String.valueOf(stars),now,false);
      store.set("user.lastoutcome",String.valueOf(outcome),now,true);
      store.set("user.lastoppid",String.valueOf(opponentId),now,true);

      // Star achievements are checked on wins and draws, keyed by the new star count. Each
      // achievement key is written once with today's date, and its notifier shows only that first
      // time.
      if(outcome>=1) {
         Achievement si = Achievement.find(Achievement.Kind.STAR,stars);
         if(si != null) {
            String key = si.getKey();
            if(!store.contains(key)) {
               store.set(key,DATE_FORMAT.format(now),now,false);
               AchievementNotifier.show(activity,si,true,null);
            }
         }
      }

      if(outcome==2) {
         // Keyed by opponentStars rather than the player's own stars.
         Achievement ai = Achievement.find(Achievement.Kind.BEST_BEATEN,opponentStars);
         if(ai != null) {
            String key = ai.getKey();
            if(!store.contains(key)) {
               store.set(key,DATE_FORMAT.format(now),now,false);
               AchievementNotifier.show(activity,ai,true,null);
            }
         } 
      }


      if (outcome==2) {
         // wonco already counts this win, so a third straight win looks up the entry for 3; a
         // count with no achievement returns null and is skipped.
         Achievement ci = Achievement.find(Achievement.Kind.CONSEC_WINS,wonco);
         if(ci != null) {
            String key = ci.getKey();
            if(!store.contains(key)) {
               store.set(key,DATE_FORMAT.format(now),now,false);
               AchievementNotifier.show(activity,ci,true,null);
            } 
         } 
      }
   }

   /**
    * Clears the temporary recovery data
    */
   public void clearTempState() {
      store.remove("temp.pld");
      store.remove("temp.rating");
      store.remove("temp.stars");
   }

   /**
    * Writes temporary recovery data, computed as if the current game were lost
    */
   public void saveTempState(int oldRating, int opponentRating) {
      // Counts the current game the way recordGameResult would: user.pld 9 gives temp.pld 10, with
      // the rating from getNewRating(0).
      int pld = store.getInt("user.pld", 0);
      pld++;
      EloRating elo = new EloRating(oldRating, opponentRating, 32);
      int rating = elo.getNewRating(0);
      int ratingmod = RatingFormula.modifiedRating(pld, rating);
      int stars = RatingFormula.starsFor(ratingmod);
      Date now = new Date();
      store.set("temp.pld", String.valueOf(pld), now,true);
      store.set("temp.rating", String.valueOf(rating), now,true);
      store.set("temp.stars", String.valueOf(stars), now,true);
   }

   /**
    * Checks whether the user quit the last game early; if so, the temporary values
    * are copied to the user values and saved
    * @return true if temporary recovery data was found and applied
    */
   public boolean recoverPrematureQuit() {
      UserProperties.Entry pldEntry = store.findEntry("temp.pld");
      UserProperties.Entry ratingEntry = store.findEntry("temp.rating");
      UserProperties.Entry starsEntry = store.findEntry("temp.stars");
      Date now = new Date();
      // All three temp entries must exist; a partial set is left in place and false is returned.
      if(pldEntry != null && ratingEntry != null && starsEntry != null) {
         AppLog.debug("Detected Previous Premature Quit");
         // copy temp values back to live user ones
         store.set("user.pld",pldEntry.getValue(),now,false);
         store.set("user.rating",ratingEntry.getValue(),now,false);
         store.set("user.stars",starsEntry.getValue(),now,false);
         store.set("user.wonconsec","0",now,false); // the quit game breaks the win streak
         // Removed before saving so the same values are not applied again on a later check.
         store.remove("temp.pld");
         store.remove("temp.rating");
         store.remove("temp.stars");
         // write to disk
         saveProperties();
         return true;
      } else {
         return false;
      }
   }

   public final void loadProperties() {
      // Cleared first so keys no longer in the preferences do not linger from an earlier load.
      store.clear();
      SharedPreferences sprefs = activity.getSharedPreferences("userProperties", Context.MODE_PRIVATE);
      for(String key : sprefs.getAll().keySet()) {
         // Each preference is read as a string, matching saveProperties, which only writes
         // strings.
         String val = sprefs.getString(key,null);
         store.setFromString(key,val);
      }
   }

   public void storeProperty(String key, String val) {
      store.mergeFromString(key,val);
   }

   public void resetStore() {
      store.clearDirtyFlags();
   }

   public String describeAchievement(Achievement dataItem) {
      String key = dataItem.getKey();
      String acQuantity = store.getValue(key);
      // Returns null for an achievement not yet earned; otherwise the stored value, a date string
      // for those set in recordGameResult, goes to describe.
      if(acQuantity != null) {
         return dataItem.describe(acQuantity);
      } else {
         return null;
      }
   }

   public List getEarnedAchievements() {
      List achievements = new ArrayList();
      // Walks all Achievement values in declaration order and keeps those whose key is in the
      // store; the raw list holds Achievement objects.
      for(Achievement achievement : Achievement.values()) {
         String key = achievement.getKey();
         if(store.contains(key)) {
            achievements.add(achievement);
         } 
      } 
      return achievements;
   }


   /**
    * Writes all properties to the shared preferences and removes keys
    * that are no longer present
    */
   public void saveProperties() {
      SharedPreferences sharedPref = activity.getSharedPreferences("userProperties", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();
      for(int i=0;i<store.size();i++) {
         UserProperties.Entry e = store.getEntry(i);
         // Each entry is stored in its serialized form under its own key.
         editor.putString(e.getKey(),e.serialize());
      }

      // clean up deleted properties
      for(String key: sharedPref.getAll().keySet()) {
         String value = store.getValue(key);
         if(value == null) {
            editor.remove(key);
         } 
      } 

      // commit writes synchronously; its boolean result is ignored.
      editor.commit();
   }
}
