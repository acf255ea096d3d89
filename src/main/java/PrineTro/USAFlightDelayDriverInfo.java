/*
 * Gives the source site's host name as its string form.
 */
package PrineTro;

public class USAFlightDelayDriverInfo {
	public String toString() {
		return "www.fly.faa.gov";
	}
}
