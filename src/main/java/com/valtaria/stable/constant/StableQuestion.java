package com.valtaria.stable.constant;

import com.valtaria.emdr.constant.EMDRQuestion;

/**
 * A question of the stabilization or EMDR safety questionnaire, as the server sends it in
 * stabilityJsonPo: an EMDRQuestion with the audio of its title and its relaxation track.
 */
public class StableQuestion extends EMDRQuestion {
    public String titleAudioUrl;
    public String mediaUrl;

    public String getTitleAudioUrl() {
        return titleAudioUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }
}
