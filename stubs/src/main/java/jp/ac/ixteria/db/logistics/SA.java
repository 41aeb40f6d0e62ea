// Stand-in for the student-affairs id type of the id logistics library (the real library is not available): student codes.
package jp.ac.ixteria.db.logistics;

public class SA {
	public static class StudentCode extends Logistics.Id {
		public StudentCode(String code) {
			super("sa.studentcode", code);
		}
	}
}
