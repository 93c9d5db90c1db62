/*
 * Keeps an append-only list of chat lines for one conversation between a local player id and a
 * remote user id. add wraps each message in a Line, and joinTail renders the newest lines as
 * "name: message" text.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class ChatLog {

    /**
     * Holds Line objects in insertion order. The list is raw, so the element type is not checked.
     */
    public List entries;

    public int localPlayerId;

    public int remoteUserId;

    public ChatLog(int localPlayerId, int remoteUserId) {
        this.entries = new ArrayList();
        this.localPlayerId = localPlayerId;
        this.remoteUserId = remoteUserId;
    }

    public void add(String name, String message) {
        this.entries.add(new Line(name,message));
    }

    /**
     * With 5 entries and count 3, start is 2, so entries 2, 3 and 4 are returned, each followed by
     * separator; a non-empty result therefore ends with a separator. A count above size returns
     * every entry, and a count of 0 or below returns "".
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

    public int getRemoteUserId() {
        return this.remoteUserId;
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * This is an inner class, so each Line keeps a reference to its ChatLog.
     */
    public class Line {

        public String name;

        public String value;

        public Line(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.name + ": " + this.value;
        }
    }
}
