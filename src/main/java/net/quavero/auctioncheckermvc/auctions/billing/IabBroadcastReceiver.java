package net.quavero.auctioncheckermvc.auctions.billing;

/**
 * Holds the listener of the billing service's broadcasts.
 */
public class IabBroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
