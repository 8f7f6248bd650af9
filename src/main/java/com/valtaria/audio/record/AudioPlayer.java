package com.valtaria.audio.record;

/** Declared by two record screens, which play through PlayManager instead. */
public class AudioPlayer {
}
