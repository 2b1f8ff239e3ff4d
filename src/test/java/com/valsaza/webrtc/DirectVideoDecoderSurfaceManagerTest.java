/*
 * Robolectric tests for the manager that hands app-supplied surfaces to direct video decoders,
 * looked up by namespace and track. setUp registers a Recorder listener that turns each callback
 * into a space-separated event string, then prepares a binding for "room"/"video" with generation
 * 3 and keeps its id. Decoder sessions are created through the provider interface that the manager
 * also implements, and their surface changes are collected in a list. The tests cover stale
 * surface registration, track disabling and clearing, decoder lifecycle events, and the
 * software-fallback handshake keyed by epoch.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DirectVideoDecoderSurfaceProvider;
import org.webrtc.VideoCodecInfo;

@RunWith(RobolectricTestRunner.class)
public class DirectVideoDecoderSurfaceManagerTest {
    private final VideoCodecInfo codec = new VideoCodecInfo("VP8", Map.of(), List.of());
    private final List<String> events = new ArrayList<>();
    private final List<Surface> surfaceChanges = new ArrayList<>();
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final DirectVideoDecoderSurfaceManager manager = new DirectVideoDecoderSurfaceManager();
    /**
     * The same object seen through the provider interface that decoders use.
     */
    private final DirectVideoDecoderSurfaceProvider provider = manager;
    private long bindingId;

    @Before
    public void setUp() {
        manager.addListener(new Recorder());
        bindingId = manager.prepareSurface("room", "video", 3);
    }

    /**
     * Creates a session for the test track and records every surface it is given, including null
     * when one is withdrawn.
     */
    private DirectVideoDecoderSurfaceProvider.DecoderSession decoderSession() {
        DirectVideoDecoderSurfaceProvider.DecoderSession session =
                provider.createDecoderSessionForTrackIdentity(codec, "room", "video");
        session.setSurfaceChangeListener(surfaceChanges::add);
        return session;
    }

    @Test
    public void appRegistersSurfaceIgnoresStaleBindingsAndWithdrawsIt() {
        // Neither a wrong binding id nor a generation other than 3 registers the surface.
        manager.setSurface(bindingId + 1, "room", "video", surface, 3);
        manager.setSurface(bindingId, "room", "video", surface, 2);
        assertFalse(manager.hasValidSurface());
        manager.setSurface(bindingId, "room", "video", surface, 3);
        assertTrue(manager.hasValidSurface());

        DirectVideoDecoderSurfaceProvider.DecoderSession session = decoderSession();
        assertSame(surface, session.getSurface());
        // Disabling the track withdraws the surface from the live session and emits one enabled
        // event carrying the binding and generation.
        manager.setTrackEnabled("room", "video", false);
        assertNull(session.getSurface());
        assertEquals(Arrays.asList(surface, null), surfaceChanges);
        assertEquals(List.of("enabled " + bindingId + " room/video 3 false"), events);

        // Clearing the namespace drops the surface request and the track's decoder session.
        manager.clearTrackStateForNamespace("room");
        assertFalse(manager.isSurfaceRequested());
        assertFalse(manager.hasActiveDecoderSession("room", "video"));
    }

    @Test
    public void decoderGetsTheTracksSurfaceAndReportsThroughTheBinding() {
        DirectVideoDecoderSurfaceProvider.DecoderSession session = decoderSession();
        // A session made before any surface exists starts with null and receives the surface once
        // it is set.
        assertNull(session.getSurface());
        manager.setSurface(bindingId, "room", "video", surface, 3);
        assertSame(surface, session.getSurface());
        assertEquals(Arrays.asList(null, surface), surfaceChanges);

        session.onDirectDecoderStarted("c2.vp8");
        session.onDirectFrameMetadata("c2.vp8", 640, 480, 90);
        session.onDirectFrameRendered("c2.vp8", 1);
        session.onDirectDecoderStopped("c2.vp8");
        // Every decoder event carries the binding id, track, generation, codec name and decoder
        // name.
        String binding = bindingId + " room/video 3 VP8 c2.vp8";
        assertEquals(List.of("started " + binding, "metadata " + binding + " 640x480@90",
                "rendered " + binding + " 1", "stopped " + binding), events);
    }

    @Test
    public void softwareFallbackWaitsForTheSessionsRelease() {
        manager.setSurface(bindingId, "room", "video", surface, 3);
        DirectVideoDecoderSurfaceProvider.DecoderSession session = decoderSession();

        // Fallback withdraws the surface at once but emits its event only after the session is
        // released.
        manager.markTrackWithoutDirectDecoder("room", "video", codec, "no decoder");
        assertNull(session.getSurface());
        assertTrue(events.isEmpty());
        session.release();
        assertEquals(1, events.size());
        // The epoch is not known in advance, so it is read from the fifth field of the event.
        String[] fallback = events.get(0).split(" ");
        assertEquals("fallback " + bindingId + " room/video 3 " + fallback[4] + " VP8 VP8 no decoder", events.get(0));

        long epoch = Long.parseLong(fallback[4]);
        // An epoch one below the reported one is refused; the reported one clears the surface and
        // the surface request.
        assertFalse(manager.clearSurfaceForCurrentFallback(bindingId, "room", "video", 3, epoch - 1));
        assertTrue(manager.clearSurfaceForCurrentFallback(bindingId, "room", "video", 3, epoch));
        assertFalse(manager.isSurfaceRequested());
    }

    /**
     * Each string starts with the event kind, then the binding id, namespace/track and generation,
     * so tests can compare whole lines.
     */
    private class Recorder implements DirectVideoDecoderSurfaceListener {
        @Override
        public void onDirectVideoDecoderStarted(long id, String namespace, String trackId, int generation, VideoCodecInfo codecInfo, String decoder) {
            events.add("started " + id + " " + namespace + "/" + trackId + " " + generation + " " + codecInfo.name + " " + decoder);
        }

        @Override
        public void onDirectVideoDecoderFrameRendered(long id, String namespace, String trackId, int generation, VideoCodecInfo codecInfo, String decoder, int frameNumber) {
            events.add("rendered " + id + " " + namespace + "/" + trackId + " " + generation + " " + codecInfo.name + " " + decoder + " " + frameNumber);
        }

        @Override
        public void onDirectVideoDecoderFrameMetadata(long id, String namespace, String trackId, int generation, VideoCodecInfo codecInfo, String decoder, int width, int height, int rotation) {
            events.add("metadata " + id + " " + namespace + "/" + trackId + " " + generation + " " + codecInfo.name + " " + decoder
                    + " " + width + "x" + height + "@" + rotation);
        }

        @Override
        public void onDirectVideoDecoderFallback(long id, String namespace, String trackId, int generation, long epoch, VideoCodecInfo codecInfo, String decoder, String reason) {
            // The epoch sits between the generation and the codec name, which is where the
            // fallback test reads it.
            events.add("fallback " + id + " " + namespace + "/" + trackId + " " + generation + " " + epoch + " " + codecInfo.name + " " + decoder + " " + reason);
        }

        @Override
        public void onDirectVideoDecoderStopped(long id, String namespace, String trackId, int generation, VideoCodecInfo codecInfo, String decoder) {
            events.add("stopped " + id + " " + namespace + "/" + trackId + " " + generation + " " + codecInfo.name + " " + decoder);
        }

        @Override
        public void onDirectVideoDecoderTrackEnabledChanged(long id, String namespace, String trackId, int generation, boolean enabled) {
            events.add("enabled " + id + " " + namespace + "/" + trackId + " " + generation + " " + enabled);
        }
    }
}
