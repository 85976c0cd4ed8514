/*
 * Holds one custom permission name as a string constant.
 */
package net.quavero.auctioncheckermvc.auctions;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.quavero.auctioncheckermvc.auctions.permission.C2D_MESSAGE";
    }
}
