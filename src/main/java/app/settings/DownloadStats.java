/*
 * Holds an entry's index, size and flags as plain fields with getters and setters, alongside
 * whatever HeaderRecord provides.
 */
package app.settings;

public class DownloadStats extends HeaderRecord {
    private int index;
    private long size;
    private int flags;

    public int getIndex() {
    	return index;
    }
    public long getSize() {
    	return size;
    }
    public int getFlags() {
    	return flags;
    }
    
    public void setIndex(int index) {
    	this.index = index;
    }
    public void setSize(long size) {
    	this.size = size;
    }
    public void setFlags(int flags) {
    	this.flags = flags;
    }
}
