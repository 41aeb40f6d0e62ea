// Stand-in for the UTLF document library (the real library is not available): error on a malformed or unreadable UTLF document.
package jp.ac.ixteria.db.utlf;

public class UTLFException extends Exception {
	public UTLFException(String message) { super(message); }
	public UTLFException(String message, Throwable cause) { super(message, cause); }
}
