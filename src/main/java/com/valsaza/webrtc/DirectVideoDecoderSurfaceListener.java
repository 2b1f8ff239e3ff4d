package com.valsaza.webrtc;

import org.webrtc.VideoCodecInfo;

public interface DirectVideoDecoderSurfaceListener {
    void onDirectVideoDecoderStarted(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, VideoCodecInfo codecInfo, String decoderImplementationName);
    void onDirectVideoDecoderFrameRendered(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, VideoCodecInfo codecInfo, String decoderImplementationName, int frameCount);
    void onDirectVideoDecoderFrameMetadata(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, VideoCodecInfo codecInfo, String decoderImplementationName, int width, int height, int rotation);
    void onDirectVideoDecoderFallback(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, long eligibilityEpoch, VideoCodecInfo codecInfo, String decoderImplementationName, String reason);
    void onDirectVideoDecoderStopped(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, VideoCodecInfo codecInfo, String decoderImplementationName);
    void onDirectVideoDecoderTrackEnabledChanged(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration, boolean enabled);
}
