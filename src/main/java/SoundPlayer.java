/*
 * Preloads a list of MIDI resources as players and plays one at a time, stopping the previous one
 * first. play switches players directly. run restarts the player at currentIndex with loopCount,
 * so both fields must be set before it runs on a thread. The static paused flag, shared by all
 * instances, makes play do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer implements Runnable {

    public Player currentPlayer;
    public Player[] players;
    public int loopCount;
    public int currentIndex;
    public static boolean paused = false;

    /**
     * A failing resource ends the loop, leaving that player and all later ones null.
     */
    public SoundPlayer(String[] files) {
        try {
            this.players = new Player[files.length];
            for(int i = 0; i < files.length; i++) {
                InputStream is = GameCanvas.openResource(this.getClass(), files[i]);
                try {
                    this.players[i] = Manager.createPlayer(is, "audio/midi");
                    this.players[i].prefetch();
                } finally {
                    is.close();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void play(int index, int loops) {
        if (paused) {
            return;
        }

        this.currentIndex = index;
        this.loopCount = loops;

        try {
            try {
                // On the first call currentPlayer is null; the exception is caught here so the new
                // player still starts.
                this.currentPlayer.stop();
            } catch(Exception e) {
                e.printStackTrace();
            }

            this.currentPlayer = this.players[index];
            this.players[index].setLoopCount(loops);
            this.players[index].start();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void realizePlayer(int index) {
        try {
            this.players[index].realize();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void run() {
        try {
            this.currentPlayer = this.players[this.currentIndex];
            // A running player is stopped before its loop count is changed.
            if(this.players[this.currentIndex].getState() == Player.STARTED) {
                this.players[this.currentIndex].stop();
            }

            this.players[this.currentIndex].setLoopCount(this.loopCount);
            this.players[this.currentIndex].start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only later play calls are affected; a sound already playing continues.
     */
    public void togglePause() {
        paused = !paused;
    }

    public void stopPlayer(int unused) {
        try {
            if (this.currentPlayer == null) {
                return;
            }
            this.currentPlayer.stop();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
