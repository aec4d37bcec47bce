/*
 * Device record like EquipmentEntity but with an int id, a String alias and an extra page_id;
 * EquipmentAc stores it in App after a successful lookup.
 */
package cc.ixladex.a_little_outfit.Entity;

public class MeInfoEntity {

	public String organization_id;
	public int id;
	public String ibeacon_alias;
	public Object activation_time;
	public String rand_string;
	public String user_id;
	public Object activation_user_id;
	public String dist_status;
	public String dist_organization_id;
	public String marjor_id;
	public String minor_id;
	public String type;
	public String status;
	public String shake_num;
	public String super_status;
	public int page_id;

}
