/*
 * Keeps one MIDI Player per resource chunk and plays at most one track at a time, tracked by
 * currentTrack. loadPlayers must run before any play or stop call, since those index the players
 * array; the enabled flag gates starting and stopAll but not stopTrack.
 */
package NBCO;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    public static boolean enabled;
    public static Player[] players;
    public static int currentTrack;
    static int[] volumeLimits   = new int[] { 30000, 10000, 9000, 9000 };
    static int[] trackIds      = new int[] { 170, 168, 171, 169 };
    static {
        new MidiPlayer();
    }
    /**
     * Track ids are chunk ids; a player sits at id minus firstTrack, so ids 157 to 172 map to
     * indices 0 to 15 and endTrack itself is excluded.
     */
    public static int firstTrack = 157;
    public static int endTrack = 173;

    public static void loadPlayers() {
        try {
            int trackCount;
            // An exception while reading or creating a player ends the loop, leaving later slots
            // null.
            players = new Player[trackCount = endTrack - firstTrack];
            for (int i = 0; i < trackCount; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas2.readChunk(i + firstTrack));
                players[i] = Manager.createPlayer(stream, "audio/midi");
                stream.close();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    
    
    
    public static void play(int trackId) {
          startTrack(trackId);
    }
    
    public static void startTrack(int trackId) {
        if (enabled) {
            if (trackId < firstTrack  || trackId >= endTrack)   return;
             for (; ;)
            {
                try
                {
                    int index;
                    // Stops whatever is playing before switching; stopTrack also resets
                    // currentTrack to -1, which the next line overwrites.
                    stopTrack(currentTrack);
                    currentTrack = trackId;
                    index = trackId - firstTrack;
                    if (players[index] == null) return;
                    if (GameCanvas2.indexOfSound(currentTrack)!=-1)  {
                        GameCanvas2.lastTime = System.currentTimeMillis();
                    }
                    players[index].start();
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            }
        }
    }

    public static void stopTrack(int trackId) {
        int index;
        // A negative index or a missing player needs no stop call; currentTrack is still cleared.
        if ((index = trackId - firstTrack) < 0 || players[index] == null) {
            currentTrack = -1;
            return;
        }
        try {
            players[index].stop();
            currentTrack = -1;
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
       if (!enabled)  return;
        try {
            for (int i = firstTrack; i < endTrack; i++) {
                stopTrack(i);
            }
        } catch (Exception e) {
        }
    }
}
