/*
 * Holds one string, myCode, which InviteCode displays when present.
 */
package cc.ixladex.a_little_outfit.Entity;

public class CondeEntity {

	public String myCode;/* 我的邀请码 */
}
