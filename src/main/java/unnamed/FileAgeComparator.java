/*
 * Orders files newest first by last-modified time, returning only the sign so the long difference
 * never overflows an int.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator {
	
	public int compareByAge(File left, File right) {
		long diff = right.lastModified() - left.lastModified();
		return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
	}

    @Override
    public int compare(Object object1, Object object2) {
        return compareByAge((File)object1, (File)object2);
    }

}
