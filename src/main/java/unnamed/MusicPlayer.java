/*
 * Wraps a single MIDI player that loops the game music from a bundled resource. If the player
 * cannot be created, it stays null and play, stop and release do nothing; later setup failures are
 * swallowed so the game still runs.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
    
    private Player player;
    
    public MusicPlayer() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/dotc.mid"), "audio/midi");
        } catch (Exception e) {
            // no resource or no MIDI player on this device: the game goes on without music
            return;
        }
        // Realize and prefetch run up front so the first start has less to load, and a failure in
        // either step is ignored on its own.
        try {
            player.realize();
        } catch (MediaException me) {
        }
        try {
            player.prefetch();
        } catch (MediaException me) {
        }
        try {
            // loop the music indefinitely
            player.setLoopCount(-1);
        } catch (IllegalStateException ise) {
        }
    }
    
    public void stop() {
        if (player == null) {
            return;
        }
        try{
            player.stop();
        } catch (MediaException me) {
        }
    }
    
    public void play() {
        if (player == null) {
            return;
        }
        try{
            player.start();
        } catch (MediaException me) {
        }
    }
    
    public void release() {
        stop();
        if (player != null) {
            player.close();
        }
    }
}
