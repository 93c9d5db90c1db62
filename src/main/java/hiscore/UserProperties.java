/*
 * Keeps an in-memory list of keyed entries, each with a value, a timestamp and a dirty flag that
 * marks it for saving. Entries are loaded from "value,date" strings through setFromString or
 * mergeFromString and changed through set. toProperties collects only the dirty entries whose keys
 * start with "user.", and clearDirtyFlags resets every flag. Lookups scan the list in order and
 * match exact keys; set and merge add at most one entry per key.
 */
package hiscore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class UserProperties {
  public static final Logger logger = Logger.getLogger(UserProperties.class.getSimpleName());
	/**
	 * Both serialize and the string parsers use this one pattern, so stored dates must have
	 * exactly this form.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public List entries = new ArrayList();
	public void clear() {
		entries.clear();
	}
	public boolean contains(String name) {
		return findEntry(name)!=null;
	}

	

	/**
	 * Get only entries which are both dirty and which are propertys that start with "user."
	 */
   public Properties toProperties() {
        Properties p = new Properties();
        for(int i=0;i<entries.size();i++) {
        	Entry e = (Entry) entries.get(i);
        	if (e.isDirty() && e.getKey().startsWith("user.")) {
        		p.setProperty(e.getKey(), e.getValue());
        	}
        }
        return p;
    }


	/**
	 * Returns the default both when the key is absent and when its value is not a decimal int:
	 * "12" gives 12, while "12.5" or "abc" gives the default.
	 */
	public int getInt(String key, int defaultValue) {
		String propVal = getValue(key);
		if (propVal != null) {
			try {
				return Integer.parseInt(propVal);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * The first match wins; returns null when no entry has this exact, case-sensitive key.
	 */
	public Entry findEntry(String name) {
		for(Iterator i = entries.iterator();i.hasNext();) {
			Entry e = (Entry) i.next();
			if (e.getKey().equals(name)){
				return e;
			}
                }
		return null;
	}
	public String getValue(String name) {
       	for(Iterator i = entries.iterator();i.hasNext();) {
    		Entry e = (Entry) i.next();
    		if (e.getKey().equals(name)){
    			return e.getValue();
    		}
    	}
    	return null;
	}
	public Entry getEntry(int i) {
		return (Entry) entries.get(i);
	}

	  public void mergeFromString(String key, String s) {
		// A comma separates value and date, so a value such as "a,b" followed by a date yields
		// three tokens and is rejected with a warning; an empty value also fails because
		// StringTokenizer skips empty tokens.
		StringTokenizer st = new StringTokenizer(s, ",");
		if(st.countTokens()==2) {
			String value = st.nextToken();
			String date = st.nextToken();
			try {
				merge(key,value,dateFormat.parse(date));
			} catch (ParseException e) {
				logger.warning("UserProperties unable to parse '"+key+"="+s+"' - invalid date format");
			}
		} else {
			logger.warning("UserProperties unable to parse '"+key+"="+s+"'");
		}
	}
	
	/**
	 * Unlike set, merge never replaces an existing value or date. A different incoming value only
	 * marks the entry dirty, whether its date is newer or older, while an equal value clears the
	 * flag; a new key is added dirty.
	 */
	public void merge(String key, String value, Date date) {
		Entry e = findEntry(key);
		if (e==null) {
			entries.add(new Entry(key,value,date));
   	        logger.config("merge added UserProperty " + key + " " + value);
		} else {
			if (e.getValue().equals(value)) {
				// already there and same, don't mark as dirty
				e.dirty = false;
				logger.config("merge unchanged UserProperty " + key + " " + value);
			} else if (date.after(e.getDate())) {
				// newer date, keep value, mark as dirty
				e.dirty = true;
				logger.config("merge newer UserProperty " + key + " " + value);
			} else {
				// older date, keep value, mark as dirty
				e.dirty = true;
				logger.config("merge older UserProperty " + key + " " + value);
			}
		}
	}
	
	/**
	 * Removes every entry with this key, not only the first.
	 */
	public void remove(String name) {
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Entry e = (Entry) iterator.next();
        	if (e.getKey().equals(name)){
        		logger.config("removed UserProperty " + name + " ");
                iterator.remove();
        	}
        }
	}
	public void clearDirtyFlags() {
        for(int i=0;i<entries.size();i++) {
        	Entry e = (Entry) entries.get(i);
        	e.clearDirty();
        }
	}
    /**
     * Deserialize from value,date
     */
	  public void setFromString(String key,String s) {
		StringTokenizer st = new StringTokenizer(s, ",");
		if(st.countTokens()==2) {
			String value = st.nextToken();
			String date = st.nextToken();
			try {
				set(key,value,dateFormat.parse(date), false);
			} catch (ParseException e) {
				logger.warning("UserProperties unable to parse '"+key+"="+s+"' - invalid date format");
			}
		} else {
			logger.warning("UserProperties unable to parse '"+key+"="+s+"'");
		}
	}
	
	/**
	 * With forceDate, the value and date are replaced and the entry is marked dirty even when the
	 * value is unchanged. Without it, an equal value keeps the old date and flag, and a different
	 * value replaces both and marks the entry dirty.
	 */
	public void set(String key, String value, Date date, boolean forceDate) {
		Entry existingEntry= findEntry(key);
		if (existingEntry==null) {
			entries.add(new Entry(key,value,date));
   	        logger.config("added UserProperty " + key + " " + value);
		} else {
			if (forceDate) {
				existingEntry.setValue(value);
				existingEntry.setDate(date);
   	            logger.config("forced UserProperty " + key + " " + value);
			} else if (existingEntry.getValue().equals(value)) {
				// same value, leave the entry unchanged
   	            logger.config("unchanged UserProperty " + key + " " + value);
			} else {
				existingEntry.setValue(value);
				existingEntry.setDate(date);
   	            logger.config("updated UserProperty " + key + " " + value);
			}
		}
	}

	public int size() {
		return entries.size();
	}
	public class Entry {
		public String key;
		public String value;
		public Date date;
		public boolean dirty;
		public Entry(String key, String value, Date date) {
			this.key = key;
			this.value = value;
			this.date = date;
			// New entries start dirty, so they are included in the next toProperties.
			this.dirty = true;
		}
		public String getKey() {
			return key;
		}
		public Date getDate() {
			return date;
		}
		public String getValue() {
			return value;
		}
		public boolean isDirty() {
			return dirty;
		}
		public void clearDirty() {
			this.dirty = false;
		}
		/**
		 * Produces the "value,date" form that setFromString and mergeFromString read back.
		 */
		public String serialize() {
			return value + "," + dateFormat.format(date);
		}
		public void setDate(Date date) {
			this.date = date;
			dirty = true;
		}
		/**
		 * Every change through setValue or setDate marks the entry dirty.
		 */
		public void setValue(String value) {
			this.value = value;
			dirty = true;
		}
	}
}
