/*
 * Lets a provider hand out decoder sessions, each supplying an Android Surface to decode into,
 * with optional hooks for surface changes and decoder start, stop, fallback and frame events.
 */
package org.webrtc;

import android.view.Surface;

public interface DirectVideoDecoderSurfaceProvider {
  DecoderSession createDecoderSession(VideoCodecInfo codecInfo);

  /**
   * The default drops the track id, so a provider that implements only createDecoderSession still
   * serves per-track requests.
   */
  default DecoderSession createDecoderSessionForTrack(VideoCodecInfo codecInfo, String videoTrackId) {
    return createDecoderSession(codecInfo);
  }

  /**
   * The default chains down to createDecoderSessionForTrack.
   */
  default DecoderSession createDecoderSessionForTrackIdentity(
      VideoCodecInfo codecInfo, String videoTrackId, String videoTrackIdentity) {
    return createDecoderSessionForTrack(codecInfo, videoTrackIdentity);
  }

  interface DecoderSession {
    Surface getSurface();

    /**
     * Ignoring the listener by default suits sessions whose surface never changes.
     */
    default void setSurfaceChangeListener(SurfaceChangeListener listener) {}

    default void onDirectDecoderStarted(String videoTrackId) {}

    default void onDirectDecoderStopped(String videoTrackId) {}

    default void onDirectDecoderFallback(String videoTrackId, String reason) {}

    default void onDirectFrameMetadata(String videoTrackId, int width, int height, int rotation) {}

    default void onDirectFrameRendered(String videoTrackId, int renderedFrameCount) {}

    /**
     * Does nothing by default.
     */
    default void release() {}
  }

  interface SurfaceChangeListener {
    void onSurfaceChanged(Surface surface);
  }
}
