package com.solmetix.nofinasia.offline2019;

final class AudioLoadCallback263 implements ItemLoader.AudioLoadListener {
    private final AudioItem item;
    private final Audio583263 audio;

    AudioLoadCallback263(Audio583263 base, AudioItem item) {
        this.audio = base;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        Audio583263.showTrackInfo(audio, item, result);
    }

    /**
     * Only codes -3 and -1 keep the stream's uri in lastHtml. Any other failure code is dropped
     * without effect.
     */
    @Override
    public final void onError(String uri, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastHtml = uri;
        }
    }
}
