/*
 * Coordinates WebRTC video decoders that render straight into an Android Surface with the UI side
 * that supplies those surfaces, with each pairing keyed by a namespace and track id. The UI side
 * calls prepareSurface to get a binding id and generation, then passes both back to setSurface or
 * clearSurface so that calls from an older binding are ignored. Decoders obtain a DecoderSession,
 * pull the surface through it, and get surface changes pushed to a callback. Decoder events go to
 * listeners only while the session's binding still matches a snapshot taken before dispatch. When
 * a track cannot decode directly, a per-track eligibility epoch advances and a software fallback
 * is published at once, or is held until the track's current session is released.
 */
package com.valsaza.webrtc;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.webrtc.DirectVideoDecoderSurfaceProvider;
import org.webrtc.VideoCodecInfo;

/**
 * Every method that touches the track maps or session flags synchronizes on this manager, and
 * surface callbacks and listener calls run while that lock is held.
 */
public class DirectVideoDecoderSurfaceManager implements DirectVideoDecoderSurfaceProvider {
  /**
   * Receives the surface a session may render into, or null when it must stop using the one it
   * had.
   */
  public interface SurfaceChangeCallback {
    void onSurfaceChanged(Surface surface);
  }

  /**
   * Generation is mutable on SurfaceBinding because prepareSurface rewrites it in place, so
   * keeping the generation seen at snapshot time lets a dispatch loop detect a rebinding that
   * happened mid-loop.
   */
  public static final class BindingSnapshot {
    final SurfaceBinding binding;
    final long id;
    final TrackKey trackKey;
    final int generation;

    public BindingSnapshot(SurfaceBinding binding) {
      this.binding = binding;
      this.id = binding.id;
      this.trackKey = binding.trackKey;
      this.generation = binding.generation;
    }
  }

  /**
   * Its released and superseded flags are read and written only under the manager lock, and either
   * one stops the session from receiving a surface or reaching listeners.
   */
  public final class DecoderSession implements DirectVideoDecoderSurfaceProvider.DecoderSession {
    private final long id;
    private final VideoCodecInfo codecInfo;
    private final TrackKey trackKey;
    private volatile String lastCodecName;
    private SurfaceChangeCallback surfaceChangeCallback;
    private boolean released;
    private boolean superseded;

    private DecoderSession(long id, VideoCodecInfo codecInfo, TrackKey trackKey) {
      this.id = id;
      this.codecInfo = codecInfo;
      this.trackKey = trackKey;
    }

    public long getId() {
      return id;
    }

    public Surface getSurface() {
      // Returns null unless this session is still current, is the session attached to its track's
      // binding, and that binding holds an enabled, valid surface.
      return DirectVideoDecoderSurfaceManager.this.getSurface(this);
    }

    public String getVideoTrackId() {
      // The key is null when the session was created without a complete namespace and track id, so
      // both getters return null in that case.
      return trackKey == null ? null : trackKey.trackId;
    }

    public String getVideoTrackNamespace() {
      return trackKey == null ? null : trackKey.namespace;
    }

    public void notifyFallback(String decoderImplementationName, String reason) {
      DirectVideoDecoderSurfaceManager.this.notifyFallback(this, decoderImplementationName, reason);
    }

    public void notifyFrameMetadata(String decoderImplementationName, int width, int height, int rotation) {
      DirectVideoDecoderSurfaceManager.this.notifyFrameMetadata(this, decoderImplementationName, width, height, rotation);
    }

    public void notifyFrameRendered(String decoderImplementationName, int frameCount) {
      DirectVideoDecoderSurfaceManager.this.notifyFrameRendered(this, decoderImplementationName, frameCount);
    }

    public void notifyStarted(String decoderImplementationName) {
      DirectVideoDecoderSurfaceManager.this.notifyStarted(this, decoderImplementationName);
    }

    public void notifyStopped(String decoderImplementationName) {
      DirectVideoDecoderSurfaceManager.this.notifyStopped(this, decoderImplementationName);
    }

    public void release() {
      DirectVideoDecoderSurfaceManager.this.releaseSession(this);
    }

    public void setSurfaceChangeCallback(SurfaceChangeCallback callback) {
      DirectVideoDecoderSurfaceManager.this.setSurfaceChangeCallback(this, callback);
    }

    @Override
    public void setSurfaceChangeListener(SurfaceChangeListener listener) {
      // Adapts the provider's listener to the internal callback type, and a null listener clears
      // the callback.
      setSurfaceChangeCallback(listener == null ? null : listener::onSurfaceChanged);
    }

    @Override
    public void onDirectDecoderStarted(String decoderImplementationName) {
      notifyStarted(decoderImplementationName);
    }

    @Override
    public void onDirectDecoderStopped(String decoderImplementationName) {
      notifyStopped(decoderImplementationName);
    }

    @Override
    public void onDirectDecoderFallback(String decoderImplementationName, String reason) {
      notifyFallback(decoderImplementationName, reason);
    }

    @Override
    public void onDirectFrameMetadata(String decoderImplementationName, int width, int height, int rotation) {
      notifyFrameMetadata(decoderImplementationName, width, height, rotation);
    }

    @Override
    public void onDirectFrameRendered(String decoderImplementationName, int frameCount) {
      notifyFrameRendered(decoderImplementationName, frameCount);
    }
  }

  /**
   * A fallback held back while a direct session still owns the track, and its epoch lets the
   * publication at release time be dropped if eligibility changed in the meantime.
   */
  public static final class PendingSoftwareFallback {
    final long eligibilityEpoch;
    final VideoCodecInfo codecInfo;
    final String reason;

    public PendingSoftwareFallback(long eligibilityEpoch, VideoCodecInfo codecInfo, String reason) {
      this.eligibilityEpoch = eligibilityEpoch;
      this.codecInfo = codecInfo;
      this.reason = reason;
    }
  }

  /**
   * One binding per track lives in bindingsByTrack, and its id stays fixed while its generation,
   * surface and session are replaced over time.
   */
  public static final class SurfaceBinding {
    final long id;
    final TrackKey trackKey;
    int generation;
    /**
     * prepareSurface overwrites this default from disabledTracks when it creates the binding.
     */
    boolean trackEnabled = true;
    Surface surface;
    DecoderSession session;

    public SurfaceBinding(long id, TrackKey trackKey, int generation) {
      this.id = id;
      this.trackKey = trackKey;
      this.generation = generation;
    }
  }

  /**
   * Equality and hash cover both fields, so the same track id under two namespaces gives two
   * distinct keys.
   */
  public static final class TrackKey {
    final String namespace;
    final String trackId;

    public TrackKey(String namespace, String trackId) {
      this.namespace = namespace;
      this.trackId = trackId;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }

      if (!(other instanceof TrackKey)) {
        return false;
      }

      TrackKey key = (TrackKey) other;
      return this.namespace.equals(key.namespace) && this.trackId.equals(key.trackId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.namespace, this.trackId);
    }

    @Override
    public String toString() {
      // Used only in log lines, for example "roomA/video1".
      return this.namespace + "/" + this.trackId;
    }
  }

  /**
   * Real session and binding ids start at 1 and only increase, so -1 never matches a real id.
   */
  public static final long NO_DECODER_SESSION = -1;
  public static final long NO_SURFACE_BINDING = -1;

  private static final String TAG = "DirectVideoSurface";

  /**
   * Each counter is post-incremented, so the first session, binding and epoch all get 1.
   */
  private long nextSessionId = 1;
  private long nextBindingId = 1;
  private long nextEligibilityEpoch = 1;
  private boolean supported;
  /**
   * Holds the newest session created for each track, and releaseSession removes the entry only if
   * it still points at the releasing session.
   */
  private final Map<TrackKey, DecoderSession> currentSessionsByTrack = new LinkedHashMap<>();
  /**
   * An entry exists from prepareSurface until clearSurface or a namespace clear, even while its
   * surface is null.
   */
  private final Map<TrackKey, SurfaceBinding> bindingsByTrack = new LinkedHashMap<>();
  /**
   * Holds the latest epoch per track, which fallback publications and
   * clearSurfaceForCurrentFallback compare against.
   */
  private final Map<TrackKey, Long> eligibilityEpochsByTrack = new LinkedHashMap<>();
  private final Map<TrackKey, PendingSoftwareFallback> pendingSoftwareFallbacksByTrack = new LinkedHashMap<>();
  /**
   * Tracks that prepareSurface refuses to bind, and createDecoderSession for a track takes it out
   * of this set again.
   */
  private final Set<TrackKey> tracksWithoutDirectDecoder = new HashSet<>();
  /**
   * Kept even when no binding exists, so a later prepareSurface starts the binding disabled.
   */
  private final Set<TrackKey> disabledTracks = new HashSet<>();
  /**
   * Copy-on-write iteration lets a listener add or remove listeners during dispatch without
   * breaking the loop, and adding the same listener twice keeps one copy.
   */
  private final Set<DirectVideoDecoderSurfaceListener> listeners = new CopyOnWriteArraySet<>();

  public void addListener(DirectVideoDecoderSurfaceListener listener) {
    listeners.add(listener);
  }

  /**
   * With binding id 3 at generation 2, a call carrying generation 1 is only logged. A matching
   * call removes the binding entirely, so the attached session loses its surface until
   * prepareSurface runs again.
   */
  public synchronized void clearSurface(long bindingId, String videoTrackNamespace, String videoTrackId, int bindingGeneration) {
    final TrackKey trackKey = requireTrackKey(videoTrackNamespace, videoTrackId);
    final SurfaceBinding binding = bindingsByTrack.get(trackKey);
    if (!matchesBinding(binding, bindingId, trackKey, bindingGeneration)) {
      Log.w(TAG, "Ignoring stale direct decoder surface clear for binding " + bindingId
          + " track " + trackKey + " generation " + bindingGeneration);
      return;
    }

    clearBindingLocked(binding);
  }

  /**
   * Returns true only when the track is still marked as having no direct decoder, the epoch is
   * still current and the binding matches. For example, if marking yields epoch 7 and a new
   * session is then created, the epoch moves to 8 and the track leaves the marked set, so a call
   * with 7 returns false.
   */
  public synchronized boolean clearSurfaceForCurrentFallback(
      long bindingId,
      String videoTrackNamespace,
      String videoTrackId,
      int bindingGeneration,
      long eligibilityEpoch
  ) {
    // An incomplete identity throws IllegalArgumentException here instead of returning false.
    final TrackKey trackKey = requireTrackKey(videoTrackNamespace, videoTrackId);
    if (!isCurrentFallbackEligibility(videoTrackNamespace, videoTrackId, eligibilityEpoch)) {
      return false;
    }

    final SurfaceBinding binding = bindingsByTrack.get(trackKey);
    if (binding == null) {
      return false;
    }

    if (!matchesBinding(binding, bindingId, trackKey, bindingGeneration)) {
      return false;
    }

    clearBindingLocked(binding);
    return true;
  }

  /**
   * A null or empty namespace does nothing. Sessions under the namespace are marked superseded
   * rather than released, so they stop counting as current while their decoders may still call
   * release later.
   */
  public synchronized void clearTrackStateForNamespace(String namespace) {
    if (namespace == null || namespace.isEmpty()) {
      return;
    }

    // Each loop iterates over a copy of the keys because entries are removed inside the loop.
    for (TrackKey trackKey : new ArrayList<>(currentSessionsByTrack.keySet())) {
      if (!trackKey.namespace.equals(namespace)) {
        continue;
      }

      final DecoderSession session = currentSessionsByTrack.remove(trackKey);
      if (session != null) {
        session.superseded = true;
        // The superseded session is told to drop its surface before its binding is discarded
        // below.
        notifySurfaceChanged(session.surfaceChangeCallback, null);
      }
    }

    for (TrackKey trackKey : new ArrayList<>(bindingsByTrack.keySet())) {
      if (!trackKey.namespace.equals(namespace)) {
        continue;
      }

      final SurfaceBinding binding = bindingsByTrack.remove(trackKey);
      if (binding != null) {
        // Clearing the fields means any code still holding this binding object sees neither a
        // surface nor a session.
        binding.surface = null;
        binding.session = null;
      }
    }

    for (TrackKey trackKey : new ArrayList<>(tracksWithoutDirectDecoder)) {
      if (trackKey.namespace.equals(namespace)) {
        tracksWithoutDirectDecoder.remove(trackKey);
      }
    }

    for (TrackKey trackKey : new ArrayList<>(eligibilityEpochsByTrack.keySet())) {
      if (trackKey.namespace.equals(namespace)) {
        eligibilityEpochsByTrack.remove(trackKey);
      }
    }

    for (TrackKey trackKey : new ArrayList<>(pendingSoftwareFallbacksByTrack.keySet())) {
      if (trackKey.namespace.equals(namespace)) {
        pendingSoftwareFallbacksByTrack.remove(trackKey);
      }
    }

    for (TrackKey trackKey : new ArrayList<>(disabledTracks)) {
      if (trackKey.namespace.equals(namespace)) {
        disabledTracks.remove(trackKey);
      }
    }
  }

  @Override
  public synchronized DecoderSession createDecoderSession(VideoCodecInfo codecInfo) {
    // With no identity the key is null, so the session is never registered under a track and never
    // receives a surface.
    return createDecoderSession(codecInfo, null, null);
  }

  public synchronized DecoderSession createDecoderSession(VideoCodecInfo codecInfo, String trackId) {
    // Passing a null namespace makes createTrackKey return null, so this overload also creates a
    // session without a track key.
    return createDecoderSession(codecInfo, null, trackId);
  }

  @Override
  public DecoderSession createDecoderSessionForTrackIdentity(VideoCodecInfo codecInfo, String namespace, String trackId) {
    // It is not synchronized itself, but the overload it calls is.
    return createDecoderSession(codecInfo, namespace, trackId);
  }

  /**
   * codecInfo must be non-null because its name is read for the log line below.
   */
  public synchronized DecoderSession createDecoderSession(VideoCodecInfo codecInfo, String namespace, String trackId) {
    final TrackKey trackKey = createTrackKey(namespace, trackId);
    final DecoderSession session = new DecoderSession(nextSessionId++, codecInfo, trackKey);
    if (trackKey != null) {
      // A new session makes the track eligible for direct decoding again, and the fresh epoch
      // makes any fallback already handed out stale for clearSurfaceForCurrentFallback.
      tracksWithoutDirectDecoder.remove(trackKey);
      pendingSoftwareFallbacksByTrack.remove(trackKey);
      advanceEligibilityEpochLocked(trackKey);
      final DecoderSession previousSession = currentSessionsByTrack.put(trackKey, session);
      final SurfaceBinding binding = bindingsByTrack.get(trackKey);
      // The replaced session is marked superseded and told to drop its surface, so only one
      // session per track stays current.
      if (previousSession != null && previousSession != session) {
        previousSession.superseded = true;
        notifySurfaceChanged(previousSession.surfaceChangeCallback, null);
      }
      // The binding is taken over only when it is free or held by the replaced session, and a
      // binding attached to any other session is left alone.
      if (binding != null && (binding.session == null || binding.session == previousSession)) {
        binding.session = session;
      }
    }
    Log.i(TAG, "Created direct decoder session " + session.id + " for codec " + codecInfo.name + " track " + trackKey);
    return session;
  }

  // Each change of a track's direct-decoder eligibility gets a new epoch so stale fallbacks can be detected.
  private long advanceEligibilityEpochLocked(TrackKey tk) {
    // The epoch counter is shared by all tracks, so one track's epochs rise but are not
    // consecutive, for example 3 then 5 when another track took 4.
    long epoch = nextEligibilityEpoch++;
    eligibilityEpochsByTrack.put(tk, epoch);
    return epoch;
  }

  public synchronized long getActiveDecoderSessionId(String namespace, String trackId) {
    TrackKey tk = createTrackKey(namespace, trackId);
    DecoderSession session = tk == null ? null : currentSessionsByTrack.get(tk);
    // A session that was released or superseded yields NO_DECODER_SESSION even if it is still in
    // the map.
    return isCurrentSession(session) ? session.id : NO_DECODER_SESSION;
  }
  private static TrackKey createTrackKey(String ns, String tid) {
    return (ns == null || ns.isEmpty() || tid == null || tid.isEmpty()) ? null : new TrackKey(ns, tid);
  }

  public synchronized long getActiveSurfaceBindingId() {
    // Returns an id only when exactly one binding exists, and both zero and several bindings give
    // NO_SURFACE_BINDING.
    return bindingsByTrack.size() == 1 ? bindingsByTrack.values().iterator().next().id : NO_SURFACE_BINDING;
  }

  public synchronized boolean hasActiveDecoderSession(String namespace, String trackId) {
    return getActiveDecoderSessionId(namespace, trackId) != NO_DECODER_SESSION;
  }

  public synchronized boolean hasValidSurface() {
    for (SurfaceBinding binding : bindingsByTrack.values()) {
      // A binding counts only if its track is enabled and its surface is non-null and currently
      // valid.
      if (getUsableSurface(binding) != null) {
        return true;
      }
    }
    return false;
  }

  public synchronized boolean isCurrentFallbackEligibility(String namespace, String trackId, long eligibilityEpoch) {
    TrackKey tk = createTrackKey(namespace, trackId);
    if (tk == null || !tracksWithoutDirectDecoder.contains(tk)) return false;
    Long current = eligibilityEpochsByTrack.get(tk);
    // current is unboxed here, so the comparison is numeric.
    return current != null && current == eligibilityEpoch;
  }

  public synchronized boolean isSupported() {
    return supported;
  }

  public synchronized boolean isSurfaceRequested() {
    // True as soon as any binding exists, even one whose surface has not arrived yet.
    return !bindingsByTrack.isEmpty();
  }

  public synchronized void markTrackWithoutDirectDecoder(String namespace, String trackId, VideoCodecInfo codecInfo, String reason) {
    final TrackKey trackKey = createTrackKey(namespace, trackId);
    if (trackKey == null) {
      return;
    }
    tracksWithoutDirectDecoder.add(trackKey);
    // The epoch advances even when no binding exists, which makes earlier fallback epochs stale.
    long eligibilityEpoch = advanceEligibilityEpochLocked(trackKey);
    SurfaceBinding binding = bindingsByTrack.get(trackKey);
    if (binding == null) {
      return;
    }
    // The attached session is told to drop its surface before it is detached. It stays current in
    // currentSessionsByTrack but no longer has a binding.
    notifySurfaceChanged(binding.session == null ? null : binding.session.surfaceChangeCallback, null);
    binding.session = null;

    DecoderSession session = currentSessionsByTrack.get(trackKey);
    // While that decoder is still alive, the fallback is only recorded, and releaseSession
    // publishes it once the session is released. Recording it also makes notifyFallback from that
    // session return early.
    if (isCurrentSession(session)) {
      pendingSoftwareFallbacksByTrack.put(trackKey, new PendingSoftwareFallback(eligibilityEpoch, codecInfo, reason));
      Log.i(TAG, "Waiting for direct decoder session " + session.id
          + " to release before publishing software fallback for " + trackKey);
      return;
    }
    pendingSoftwareFallbacksByTrack.remove(trackKey);
    Log.i(TAG, "Rejected direct decoder binding " + binding.id + " for software track "
        + trackKey + " reason=" + reason);
    // With no live session the fallback goes to listeners at once, carrying the new epoch.
    notifySoftwareFallbackLocked(binding, eligibilityEpoch, codecInfo, reason);
  }

  /**
   * Returns the binding id, or NO_SURFACE_BINDING for tracks marked as having no direct decoder,
   * and throws for an incomplete identity. Preparing the same track twice keeps the id but
   * replaces the generation, so after prepareSurface with generation 1 and then 2, a setSurface
   * that still carries generation 1 is ignored.
   */
  public synchronized long prepareSurface(String namespace, String trackId, int generation) {
    final TrackKey trackKey = requireTrackKey(namespace, trackId);

    if (tracksWithoutDirectDecoder.contains(trackKey)) {
      Log.i(TAG, "Skipping direct decoder binding for non-direct track " + trackKey);
      return NO_SURFACE_BINDING;
    }

    SurfaceBinding binding = bindingsByTrack.get(trackKey);
    if (binding == null) {
      binding = new SurfaceBinding(nextBindingId++, trackKey, generation);
      binding.trackEnabled = !disabledTracks.contains(trackKey);
      bindingsByTrack.put(trackKey, binding);
    } else {
      // The session using the old surface is told to drop it before the surface is discarded.
      notifySurfaceChanged(binding.session == null ? null : binding.session.surfaceChangeCallback, null);
      binding.generation = generation;
      binding.surface = null;
    }
    final DecoderSession session = currentSessionsByTrack.get(trackKey);
    // A session that is no longer current is not attached, and the binding waits for
    // createDecoderSession to adopt it.
    binding.session = isCurrentSession(session) ? session : null;

    Log.i(TAG, "Prepared direct decoder binding " + binding.id + " track " + trackKey
        + " generation " + generation
        + " session " + (binding.session == null ? "pending" : binding.session.id));
    return binding.id;
  }

  public void removeListener(DirectVideoDecoderSurfaceListener listener) {
    listeners.remove(listener);
  }

  public void setListener(DirectVideoDecoderSurfaceListener listener) {
    // Clearing and adding are two separate steps, so a concurrent dispatch may briefly see no
    // listeners.
    listeners.clear();
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public synchronized void setSupported(boolean supported) {
    this.supported = supported;
  }

  /**
   * An invalid surface is stored as null. The identity check throws before the lock is taken, and
   * the log runs after the lock is released.
   */
  public void setSurface(long bindingId, String videoTrackNamespace, String videoTrackId, Surface surface, int bindingGeneration) {
    if (surface != null && !surface.isValid()) {
      surface = null;
    }

    final TrackKey trackKey = requireTrackKey(videoTrackNamespace, videoTrackId);

    synchronized (this) {
      final SurfaceBinding binding = bindingsByTrack.get(trackKey);
      if (!matchesBinding(binding, bindingId, trackKey, bindingGeneration)) {
        Log.w(TAG, "Ignoring stale direct decoder surface for binding " + bindingId
            + " track " + trackKey + " generation " + bindingGeneration);
        return;
      }

      binding.surface = surface;
      // The session gets the usable surface, which is null while the track is disabled even though
      // the surface itself is stored.
      notifySurfaceChanged(binding.session == null ? null : binding.session.surfaceChangeCallback, getUsableSurface(binding));
    }
    Log.i(TAG, "Registered direct decoder surface for binding " + bindingId
        + " track " + trackKey + " generation " + bindingGeneration
        + " valid=" + (surface != null));
  }

  public synchronized void setTrackEnabled(String videoTrackNamespace, String videoTrackId, boolean enabled) {
    final TrackKey trackKey = requireTrackKey(videoTrackNamespace, videoTrackId);
    // disabledTracks is updated even when the track has no binding, so the setting applies to a
    // later prepareSurface.
    if (enabled) {
      disabledTracks.remove(trackKey);
    } else {
      disabledTracks.add(trackKey);
    }

    final SurfaceBinding binding = bindingsByTrack.get(trackKey);
    // Nothing is pushed when the binding's state already equals the requested one, so repeated
    // calls do not fire callbacks again.
    if (binding == null || binding.trackEnabled == enabled) {
      return;
    }

    binding.trackEnabled = enabled;
    notifySurfaceChanged(binding.session == null ? null : binding.session.surfaceChangeCallback, getUsableSurface(binding));
    final BindingSnapshot snapshot = new BindingSnapshot(binding);
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      final SurfaceBinding currentBinding = bindingsByTrack.get(trackKey);
      // Before each listener the binding is checked again, because a listener on this thread may
      // re-enter the manager and rebind or clear the track. A removed binding reads as null here,
      // which differs from the snapshot and ends the loop.
      if (currentBinding != snapshot.binding || currentBinding.generation != snapshot.generation) {
        return;
      }

      listener.onDirectVideoDecoderTrackEnabledChanged(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          enabled
      );
    }
  }

  private void clearBindingLocked(SurfaceBinding binding) {
    // A binding that is no longer mapped for its track is ignored, so clearing an old binding
    // cannot remove its replacement.
    if (bindingsByTrack.get(binding.trackKey) != binding) {
      return;
    }

    bindingsByTrack.remove(binding.trackKey);
    binding.surface = null;
    // The session reference stays on the binding object, but the binding is gone from the map, so
    // getSurface returns null from now on.
    notifySurfaceChanged(binding.session == null ? null : binding.session.surfaceChangeCallback, null);
  }

  private synchronized Surface getSurface(DecoderSession session) {
    final SurfaceBinding binding = getActiveBindingLocked(session);
    final Surface surface = binding == null ? null : getUsableSurface(binding);
    if (surface == null) {
      return null;
    }

    // Logged each time a surface is handed out, which happens only on the non-null path.
    Log.i(TAG, "Providing direct decoder surface for session " + session.id
        + " binding " + binding.id + " codec " + session.codecInfo.name
        + " track " + binding.trackKey + " generation " + binding.generation);
    return surface;
  }

  private SurfaceBinding getActiveBindingLocked(DecoderSession session) {
    // A binding counts as active only if the session is current and keyed, and the binding points
    // back to this exact session.
    if (session.released || session.superseded || session.trackKey == null) {
      return null;
    }

    final SurfaceBinding binding = bindingsByTrack.get(session.trackKey);
    return binding == null || binding.session != session ? null : binding;
  }

  private static Surface getUsableSurface(SurfaceBinding binding) {
    // The surface's validity is checked on every call, because a stored surface can become invalid
    // after setSurface accepted it.
    return !binding.trackEnabled || binding.surface == null || !binding.surface.isValid() ? null : binding.surface;
  }

  private BindingSnapshot snapshotActiveBindingLocked(DecoderSession session) {
    final SurfaceBinding binding = getActiveBindingLocked(session);
    return binding == null ? null : new BindingSnapshot(binding);
  }

  private boolean isActiveBindingSnapshotLocked(DecoderSession session, BindingSnapshot snapshot) {
    final SurfaceBinding activeBinding = getActiveBindingLocked(session);
    // A null activeBinding fails the first comparison because a snapshot always holds a binding,
    // so the later field reads are never reached.
    return activeBinding == snapshot.binding
        && activeBinding.id == snapshot.id
        && activeBinding.trackKey.equals(snapshot.trackKey)
        && activeBinding.generation == snapshot.generation;
  }

  private static boolean isCurrentSession(DecoderSession session) {
    return session != null && !session.released && !session.superseded;
  }

  private static boolean matchesBinding(SurfaceBinding binding, long bindingId, TrackKey trackKey, int bindingGeneration) {
    return binding != null
        && binding.id == bindingId
        && binding.trackKey.equals(trackKey)
        && binding.generation == bindingGeneration;
  }

  /**
   * When the reporting session is current and no fallback is pending, its track is marked as
   * having no direct decoder and gets a new epoch. The binding stays attached, so listeners
   * receive that epoch and can pass it to clearSurfaceForCurrentFallback. Epoch 0 is sent when the
   * session is not its track's current one.
   */
  private synchronized void notifyFallback(DecoderSession session, String decoderImplementationName, String reason) {
    session.lastCodecName = decoderImplementationName;
    long eligibilityEpoch = 0;
    if (session.trackKey != null && currentSessionsByTrack.get(session.trackKey) == session && isCurrentSession(session)) {
      // A pending entry means markTrackWithoutDirectDecoder already queued a fallback for release
      // time, so this report is dropped without reaching listeners.
      if (pendingSoftwareFallbacksByTrack.containsKey(session.trackKey)) {
        Log.i(TAG, "Deferring direct decoder fallback until session release: session=" + session.id
            + " track=" + session.trackKey + " reason=" + reason);
        return;
      }
      tracksWithoutDirectDecoder.add(session.trackKey);
      pendingSoftwareFallbacksByTrack.remove(session.trackKey);
      eligibilityEpoch = advanceEligibilityEpochLocked(session.trackKey);
    }
    final BindingSnapshot snapshot = snapshotActiveBindingLocked(session);
    if (snapshot == null) {
      return;
    }

    Log.w(TAG, "Direct decoder fallback: session=" + session.id + " binding=" + snapshot.id
        + " decoder=" + decoderImplementationName + " codec=" + session.codecInfo.name
        + " track=" + snapshot.trackKey + " reason=" + reason);
    // The snapshot is checked before each listener because a listener call can rebind, clear or
    // release on this same thread.
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      if (!isActiveBindingSnapshotLocked(session, snapshot)) {
        return;
      }

      listener.onDirectVideoDecoderFallback(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          eligibilityEpoch,
          session.codecInfo,
          decoderImplementationName,
          reason
      );
    }
  }

  private synchronized void notifyFrameMetadata(DecoderSession session, String decoderImplementationName, int width, int height, int rotation) {
    session.lastCodecName = decoderImplementationName;
    final BindingSnapshot snapshot = snapshotActiveBindingLocked(session);
    if (snapshot == null) {
      return;
    }

    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      if (!isActiveBindingSnapshotLocked(session, snapshot)) {
        return;
      }

      listener.onDirectVideoDecoderFrameMetadata(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          session.codecInfo,
          decoderImplementationName,
          width,
          height,
          rotation
      );
    }
  }

  private synchronized void notifyFrameRendered(DecoderSession session, String decoderImplementationName, int frameCount) {
    session.lastCodecName = decoderImplementationName;
    final BindingSnapshot snapshot = snapshotActiveBindingLocked(session);
    if (snapshot == null) {
      return;
    }

    // Logs the first frame and every 120th after it, such as 120 and 240, and a count of 0 also
    // logs since 0 % 120 is 0.
    if (frameCount == 1 || frameCount % 120 == 0) {
      Log.i(TAG, "Direct decoder rendered frame " + frameCount + ": session=" + session.id
          + " binding=" + snapshot.id + " decoder=" + decoderImplementationName
          + " codec=" + session.codecInfo.name + " track=" + snapshot.trackKey);
    }
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      if (!isActiveBindingSnapshotLocked(session, snapshot)) {
        return;
      }

      listener.onDirectVideoDecoderFrameRendered(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          session.codecInfo,
          decoderImplementationName,
          frameCount
      );
    }
  }

  /**
   * No snapshot check is made here, and the decoder name sent is codecInfo.name, so codecInfo must
   * be non-null.
   */
  private void notifySoftwareFallbackLocked(SurfaceBinding binding, long eligibilityEpoch, VideoCodecInfo codecInfo, String reason) {
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      listener.onDirectVideoDecoderFallback(
          binding.id,
          binding.trackKey.namespace,
          binding.trackKey.trackId,
          binding.generation,
          eligibilityEpoch,
          codecInfo,
          codecInfo.name,
          reason
      );
    }
  }

  private void notifyPendingSoftwareFallbackLocked(TrackKey trackKey) {
    // The entry is removed before any check, so each pending fallback is published at most once or
    // else dropped.
    PendingSoftwareFallback fallback = pendingSoftwareFallbacksByTrack.remove(trackKey);
    if (fallback == null || !tracksWithoutDirectDecoder.contains(trackKey)) {
      return;
    }
    Long current = eligibilityEpochsByTrack.get(trackKey);
    // For example, a fallback recorded at epoch 5 is dropped if a later
    // markTrackWithoutDirectDecoder call with no binding moved the epoch to 6 without replacing
    // the entry.
    if (current == null || current != fallback.eligibilityEpoch) {
      return;
    }

    SurfaceBinding binding = bindingsByTrack.get(trackKey);
    if (binding == null) {
      return;
    }

    Log.i(TAG, "Publishing software fallback after decoder release for binding "
        + binding.id + " track " + trackKey + " reason=" + fallback.reason);
    notifySoftwareFallbackLocked(binding, fallback.eligibilityEpoch, fallback.codecInfo, fallback.reason);
  }

  private synchronized void notifyStarted(DecoderSession session, String decoderImplementationName) {
    session.lastCodecName = decoderImplementationName;
    final BindingSnapshot snapshot = snapshotActiveBindingLocked(session);
    if (snapshot == null) {
      return;
    }

    Log.i(TAG, "Direct decoder started: session=" + session.id + " binding=" + snapshot.id
        + " decoder=" + decoderImplementationName + " codec=" + session.codecInfo.name
        + " track=" + snapshot.trackKey);
    // Like the other event methods, this delivers only while the session keeps the binding and
    // generation captured in the snapshot.
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      if (!isActiveBindingSnapshotLocked(session, snapshot)) {
        return;
      }

      listener.onDirectVideoDecoderStarted(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          session.codecInfo,
          decoderImplementationName
      );
    }
  }

  private synchronized void notifyStopped(DecoderSession session, String decoderImplementationName) {
    session.lastCodecName = decoderImplementationName;
    final BindingSnapshot snapshot = snapshotActiveBindingLocked(session);
    if (snapshot == null) {
      return;
    }

    Log.i(TAG, "Direct decoder stopped: session=" + session.id + " binding=" + snapshot.id
        + " decoder=" + decoderImplementationName + " codec=" + session.codecInfo.name
        + " track=" + snapshot.trackKey);
    for (DirectVideoDecoderSurfaceListener listener : listeners) {
      if (!isActiveBindingSnapshotLocked(session, snapshot)) {
        return;
      }

      listener.onDirectVideoDecoderStopped(
          snapshot.id,
          snapshot.trackKey.namespace,
          snapshot.trackKey.trackId,
          snapshot.generation,
          session.codecInfo,
          decoderImplementationName
      );
    }
  }

  /**
   * Every caller in this class holds the manager lock, so a callback that blocks also blocks every
   * other manager call.
   */
  private static void notifySurfaceChanged(SurfaceChangeCallback callback, Surface surface) {
    if (callback != null) {
      callback.onSurfaceChanged(surface);
    }
  }

  /**
   * Calling it a second time does nothing. The binding is looked up before released is set,
   * because getActiveBindingLocked returns null for a released session. The binding itself is
   * kept, so a later session for the track can adopt it.
   */
  private synchronized void releaseSession(DecoderSession session) {
    if (session.released) {
      return;
    }

    final SurfaceBinding activeBinding = getActiveBindingLocked(session);
    session.released = true;
    final boolean removedCurrent =
        session.trackKey != null && currentSessionsByTrack.get(session.trackKey) == session;
    if (removedCurrent) {
      currentSessionsByTrack.remove(session.trackKey);
    }
    if (activeBinding != null) {
      activeBinding.session = null;
      notifySurfaceChanged(session.surfaceChangeCallback, null);
    }
    // The callback is dropped so later surface changes cannot reach a released decoder, and
    // setSurfaceChangeCallback refuses released sessions.
    session.surfaceChangeCallback = null;
    if (removedCurrent) {
      // The pending fallback is published only when this session was still its track's current
      // one, because a newer session would already have removed the entry.
      notifyPendingSoftwareFallbackLocked(session.trackKey);
    }
    Log.i(TAG, "Released direct decoder session " + session.id
        + (activeBinding == null ? "" : "; retained binding " + activeBinding.id));
  }

  private static TrackKey requireTrackKey(String namespace, String trackId) {
    final TrackKey trackKey = createTrackKey(namespace, trackId);
    if (trackKey == null) {
      throw new IllegalArgumentException("Direct decoder track identity must be complete");
    }
    return trackKey;
  }

  private synchronized void setSurfaceChangeCallback(DecoderSession session, SurfaceChangeCallback callback) {
    // A session that was released or superseded keeps its old callback state, and setting a
    // callback on it changes nothing.
    if (session.released || session.superseded) {
      return;
    }

    session.surfaceChangeCallback = callback;
    final SurfaceBinding binding = getActiveBindingLocked(session);
    // A callback registered after binding gets the current usable surface at once, possibly null.
    // Nothing is pushed when the session has no active binding.
    if (callback != null && binding != null) {
      notifySurfaceChanged(callback, getUsableSurface(binding));
    }
  }
}
