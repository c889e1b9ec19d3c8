/*
 * Wraps a book database file in FileDatabaseHelper, passing null as its second argument.
 */
package bravevex.lonicera.database;

import java.io.File;

import bravevex.lonicera.util.FileDatabaseHelper;

public class BookDatabase extends FileDatabaseHelper {

	public BookDatabase(File databaseFile) {
		super(databaseFile, null);
	}

}
