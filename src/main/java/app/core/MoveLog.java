package app.core;

import java.util.ArrayList;
import java.util.List;

public class MoveLog {

    public List entries;

    public int width;

    public int limit;

    public MoveLog(int width, int limit) {
        this.entries = new ArrayList();
        this.width = width;
        this.limit = limit;
    }

    public void add(String move, String result) {
        this.entries.add(new Move(move,result));
    }

    /**
     * Every entry is followed by the separator, including the last one. With 5 entries, count 2
     * and ',' this gives "d: x,e: y,". A count of zero or less yields "", and a count above size
     * yields all entries.
     */
    public String joinTail(int count, char separator) {
        StringBuffer result = new StringBuffer();
        int start = Math.max(0, entries.size()-count);
        for (int i = start; i < entries.size(); i++) {
            result.append(entries.get(i).toString());
            result.append(separator);
        }
        return result.toString();
    }

    public int getLimit() {
        return this.limit;
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * This is an inner class, so each Move keeps a reference to its MoveLog.
     */
    public class Move {

        public String name;

        public String value;

        public Move(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.name + ": " + this.value;
        }
    }
}
