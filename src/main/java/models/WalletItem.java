/*
 * Mutable record of an email, a name and a wallet id.
 */
package models;

public class WalletItem {
    public String email;
    public String name;
    public String walletId;
}
