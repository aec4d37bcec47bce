package cc.ixladex.a_little_outfit.Entity;

/**
 * User record. EquipmentAc and InviteCode read its id through App.getUserEntity().
 */
public class UserEntity {

	public int id;
	public String mobile;
	public String p_id;
	public String password;
	public String from;
	public String jgid;
	public String nick_name;
	public String gender;
	public String head_url;
	public String email;
	public String machine_type;
	public String created;
	public String locked;
}
