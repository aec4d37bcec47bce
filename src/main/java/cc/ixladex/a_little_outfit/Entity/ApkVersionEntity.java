/*
 * Holds per-platform version numbers and download URLs, plus id, status and created.
 */
package cc.ixladex.a_little_outfit.Entity;

public class ApkVersionEntity {

	public int id;
	public String android_number;
	public String android_url;
	public String ios_url;
	public String created;
	public String ios_number;
	public int status;

}
