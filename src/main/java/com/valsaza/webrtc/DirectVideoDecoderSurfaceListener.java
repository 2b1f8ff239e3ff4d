package com.valsaza.webrtc;

import org.webrtc.VideoCodecInfo;

public interface DirectVideoDecoderSurfaceListener {
    void onDirectVideoDecoderStarted(long textureId, String trackId, String codec, int surfaceId, VideoCodecInfo codecInfo, String iceProfile);
    void onDirectVideoDecoderFrameRendered(long textureId, String trackId, String codec, int surfaceId, VideoCodecInfo codecInfo, String iceProfile, int frameNumber);
    void onDirectVideoDecoderFrameMetadata(long textureId, String trackId, String codec, int surfaceId, VideoCodecInfo codecInfo, String iceProfile, int width, int height, int rotation);
    void onDirectVideoDecoderFallback(long textureId, String trackId, String fromCodec, int surfaceId, long timestampUs, VideoCodecInfo codecInfo, String iceProfile, String reason);
    void onDirectVideoDecoderStopped(long textureId, String trackId, String fromCodec, int surfaceId, VideoCodecInfo codecInfo, String iceProfile);
    void onDirectVideoDecoderTrackEnabledChanged(long textureId, String trackId, String codec, int surfaceId, boolean enabled);
}
