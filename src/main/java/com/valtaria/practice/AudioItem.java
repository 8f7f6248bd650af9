package com.valtaria.practice;

/**
 * One weekly lesson of the practice list: its audio file name, its length as "mm:ss" and its week
 * label, which is also the key of its record in the practiceTime preferences.
 */
public class AudioItem {
    private String fileName;
    private String audioLength;
    private String lesson;

    public AudioItem(String fileName, String audioLength, String lesson) {
        this.fileName = fileName;
        this.audioLength = audioLength;
        this.lesson = lesson;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAudioLength() {
        return audioLength;
    }

    public String getLesson() {
        return lesson;
    }
}
