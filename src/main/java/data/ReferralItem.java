/*
 * Mutable pair of strings, email and withdrawals, which ReferralAdapter renders one per row.
 */
package data;

public class ReferralItem {
    public String email;
    public String withdrawals;
}
