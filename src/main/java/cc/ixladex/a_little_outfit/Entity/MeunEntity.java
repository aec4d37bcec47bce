/*
 * One selectable item; isSelect defaults to false.
 */
package cc.ixladex.a_little_outfit.Entity;

public class MeunEntity {

	public int id;
	public String vip_grade;
	public String name;
	public String status;
	public String created;
	public boolean isSelect=false;
}
