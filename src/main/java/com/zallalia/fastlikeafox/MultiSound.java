/*
 * Gathers the numbered variants of one sound from a level and plays one of them, chosen at random
 * or by index, at the volume given by the soundVolume preference.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.Random;

public class MultiSound {
    Random mRandom = new Random();
    ArrayList<Sound> mSounds = new ArrayList<Sound>();
    Preferences mPrefs;

    public MultiSound(Level level, String file) {

        mPrefs = App.getPreferences();

        // Collect file.ogg, file1.ogg, file2.ogg, ... until a numbered one is missing
        for (int i = 0; i < 32; ++i) {
            Sound sound = null;
            if (i == 0) {
                sound = level.sounds.get(file + ".ogg");
            } else {
                sound = level.sounds.get(file + i + ".ogg");
            }

            if (sound != null) {
                mSounds.add(sound);
            } else if (i > 0) {
                return;
            }
        }
    }

    public boolean isEmpty() {
        return mSounds.isEmpty();
    }

    public void play() {
        if (mSounds.size() == 0) {
            return;
        }

        play(mRandom.nextInt(mSounds.size()));
    }

    public void play(int index) {
        if (mSounds.size() == 0) {
            return;
        }

        // The preference is read on every play, so a changed setting applies to the next sound.
        int soundVolume = mPrefs.getInteger("soundVolume", 100);
        if (soundVolume == 0) {
            return;
        }

        // The index wraps: index 5 with three sounds plays the third one.
        Sound sound = mSounds.get(index % mSounds.size());
        long id = sound.play();
        // For a soundVolume of 50 this sets the volume to 0.7 * 0.5 = 0.35.
        sound.setVolume(id, 0.7f * (soundVolume / 100.0f));
    }
}
