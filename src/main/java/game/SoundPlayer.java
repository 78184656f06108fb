/*
 * Gathers the numbered variants of one sound name from levelData.sounds and plays them at a volume
 * taken from preferences. With jump.ogg, jump1.ogg and jump3.ogg present, the scan stops at the
 * missing jump2.ogg, leaving two sounds.
 */
package game;

import audio.MusicTrack;

import java.util.ArrayList;
import java.util.Random;

public class SoundPlayer {
    Random random = new Random();
    ArrayList<MusicTrack> sounds = new ArrayList<MusicTrack>();
    N.q_2 prefs = GameApp.getPrefs();

    // Collects baseName.ogg, baseName1.ogg, baseName2.ogg, ... until the first missing numbered one.
    public SoundPlayer(LevelData levelData, String baseName) {
        for (int i = 0; i < 32; i++) {
            MusicTrack s;
            if (i == 0) {
                s = levelData.sounds.get(baseName + ".ogg");
            } else {
                s = levelData.sounds.get(baseName + i + ".ogg");
            }
            if (s != null) {
                sounds.add(s);
            } else if (i > 0) {
                break;
            }
        }
    }

    public boolean hasSounds() {
        return !sounds.isEmpty();
    }

    public void playRandom() {
        if (sounds.size() == 0) return;
        int i = random.nextInt(sounds.size());
        playAt(i);
    }

    /**
     * The index wraps modulo the count. soundVolume is divided by 100 and scaled by 0.7, so 50
     * gives 0.35, and 0 returns without playing.
     */
    public void playAt(int index) {
        if (sounds.size() == 0) return;
        int soundVolume = prefs.d("soundVolume", 100);
        if (soundVolume == 0) return;

        MusicTrack m = sounds.get(index % sounds.size());
        m.play(m.getPosition(), (soundVolume / 100f) * 0.7f);
    }
}
