/*
 * Public-field record for a device with string ids and status fields; the alias, activation time
 * and activation user id are typed Object, so any value fits.
 */
package cc.ixladex.a_little_outfit.Entity;

public class EquipmentEntity {

	public String organization_id;
	public String id;
	public Object ibeacon_alias;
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

}
