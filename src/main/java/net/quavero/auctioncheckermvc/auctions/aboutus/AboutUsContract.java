/*
 * Interface for the about screen's contract, declaring no members.
 */
package net.quavero.auctioncheckermvc.auctions.aboutus;

public interface AboutUsContract {
}
