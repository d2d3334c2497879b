/*
 * Filename filter that accepts only names ending in ".opt"; the check is case-sensitive and
 * ignores the directory.
 */
package weka.utils;

import java.io.File;
import java.io.FilenameFilter;

public class OptFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {

		if (name.endsWith(".opt")) {
			return true;
		} else {
			return false;
		}
	}

}
