/*
 * Class with no fields or methods, holding no logic.
 */
package net.quavero.auctioncheckermvc.auctions.aboutus;

public class AboutUsPresenter {
}
