// Stand-in for the personnel record layout of the id logistics library (the real library is not available): the path of the birth date.
package jp.ac.ixteria.db.logistics.pa;

import jp.ac.ixteria.db.utlf.content.UPath;

public class PersonnelBook {
	public static final UPath Path_Birthdate = new UPath("Birthdate");
}
