/*
 * Single callback that a DownloadCompleteReceiver makes into its owner.
 */
package download;

public interface BroadcastHandler {
    void handleBroadcast();
}
