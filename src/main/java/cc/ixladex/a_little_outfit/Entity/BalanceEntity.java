/*
 * Holds a user's balance amounts as strings, plus ids and status.
 */
package cc.ixladex.a_little_outfit.Entity;

public class BalanceEntity {

	public String user_id;
	public String id;
	public String cold_balance;
	public String withdrawals_balance;
	public String balance;
	public String status;

}
