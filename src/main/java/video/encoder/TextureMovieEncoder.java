/*
 * Records camera frames through OpenGL into a video encoder on a dedicated looper thread, drawing
 * a logo and banner overlay on top. startEncoder starts the thread, whose run() creates the
 * EncoderHandler; every encoding step then arrives as a numbered message: 0 sets up EGL, the
 * encoder and GL objects, 2 renders one frame, 1 drains and releases, and 5 quits the looper.
 * Producers call requestFrame or encodeSurfaceFrame, which limit frames to one per 30 ms and to
 * one queued at a time through frameInFlight. writeAudio runs on the caller's thread and times
 * audio from the first sample after the first video frame. Overlay sizes come from updateLayout,
 * which scales values meant for a 720x1280 view to the real view size.
 */
package video.encoder;

import gles.Color4;
import gles.EglCore;
import gles.GlTexture;
import gles.QuadLayout;
import gles.Shape;
import gles.TextureFilter;
import gles.WindowSurface;

import layout.VideoLayout;

import app.resources.ids.DrawableIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tortetor.utils.TorteTor;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.opengl.GLES20.*;

/**
 * Runnable so that run() becomes the encoder thread body; subclasses can hook onDrawFrame,
 * onRecordingStopped and handleExtraMessage, which all default to doing nothing.
 */
public abstract class TextureMovieEncoder implements Runnable {
	
	/**
	 * Texture id received through message 3 and passed to filter.drawFrame on each frame.
	 */
	private int inputTexture;
	/**
	 * GL texture holding the logo bitmap; positionOverlay only hands it to the drawer when it is
	 * above zero.
	 */
	private int textureId;
	private WindowSurface windowSurface;
	private VideoEncoderCore videoEncoder;
	private EglCore eglCore;
	private TextureFilter filter;
	private QuadLayout drawer;
	private GlTexture program;
	/**
	 * Guarded by lock; true from handler creation in run() until the loop exits, and startEncoder
	 * waits for it.
	 */
	private boolean handlerReady;
	/**
	 * Monitor for handlerReady, running and the handler hand-off, and the object that startEncoder
	 * waits on and run() notifies.
	 */
	private final Object lock = new Object();
	/**
	 * Set before the thread starts, so a second startEncoder returns early; cleared only after the
	 * looper exits.
	 */
	private boolean running;
	private Context context;
	
	/**
	 * Held around all GL drawing in renderFrame; a semaphore passed in by the caller lets other
	 * renderers that share it avoid drawing at the same time.
	 */
	final Semaphore renderLock;
	
	/**
	 * With a null argument the encoder gets its own semaphore with one permit.
	 */
	protected TextureMovieEncoder(Semaphore renderLock) {
		if (renderLock != null) this.renderLock = renderLock;
		else this.renderLock = new Semaphore(1);
	}
	
	/**
	 * Normalizes the angle first, so -90 becomes 270; a value that is not 0, 90, 180 or 270 after
	 * that leaves the matrix unchanged.
	 */
	private void applyRotation(float[] matrix, int rotation)
	{
		rotation = (rotation + 360) % 360;  // Ensure rotation is positive and within 360 degrees
		
		if (rotation == 90) {
			applyRotation90(matrix);
		}  else if (rotation == 180) {
			applyRotation180(matrix);
		} else if (rotation == 270) {
			applyRotation270(matrix);
		}   else if (rotation == 0) {
			applyRotation0(matrix);
		}
		
	}
	
	/**
	 * Rotating by 0 and translating by 0 both leave the matrix numerically unchanged.
	 */
	private void applyRotation0(float[] matrix)
	{
		// Define the rotation angle 0 degrees to rotate around the z-axis
		Matrix.rotateM(matrix, 0, 0, 0, 0, 1);
		
		// Apply translation to the rotated rectangle
		Matrix.translateM(matrix, 0, 0, 0, 0);
	}
	
	/**
	 * The rotation is followed by a shift of (-1,-1), so a point (x,y) maps to (1-x,1-y) and the
	 * unit square stays on itself: (0,0) goes to (1,1).
	 */
	private void applyRotation180(float[] matrix)
	{	// Define the rotation angle in degrees to rotate around the z-axis
		Matrix.rotateM(matrix, 0, 180, 0, 0, 1);
		
		// Apply translation to the rotated rectangle
		Matrix.translateM(matrix, 0, -1, -1, 0);
		
	}
	
	/**
	 * After the shift of (-1,0), a point (x,y) maps to (y,1-x), so (1,0) goes to (0,0) and the
	 * unit square stays in place.
	 */
	private void applyRotation270(float[] matrix)
	{
		// Define the rotation angle 270 degrees to rotate around the z-axis
		Matrix.rotateM(matrix, 0, 270, 0, 0, 1);
		
		// Apply translation to the rotated rectangle
		Matrix.translateM(matrix, 0, -1, 0, 0);
	}
	
	/**
	 * After the shift of (0,-1), a point (x,y) maps to (1-y,x), so (0,0) goes to (1,0).
	 */
	private void applyRotation90(float[] matrix)
	{
		// Define the rotation angle in degrees to rotate around the z-axis
		Matrix.rotateM(matrix, 0, 90, 0, 0, 1);
		
		// Apply translation to the rotated rectangle
		Matrix.translateM(matrix, 0, 0, -1, 0);
	}
	
	/**
	 * Geometry given to the QuadLayout that initRendering builds for the overlay.
	 */
	private final Shape rectangle = new Shape(Shape.ShapeType.RECTANGLE);
	/**
	 * Orthographic projection in encoder pixels, set in startEncoding and used when drawing the
	 * overlay quad.
	 */
	private final float[] projectionMatrix = new float[16];
	private boolean drawEnabled = true;
	private boolean flipped = false;
	/**
	 * Set by updateFilter and cleared in applyPendingFilter; renderFrame decides by comparing
	 * filterMode with pendingFilterMode, not by this flag.
	 */
	boolean hasPendingFilter = false;
	
	
	/**
	 * When false, renderFrame neither draws the camera texture nor switches filters, and
	 * updateLayout and startEncoding take a special path for one app variant.
	 */
	private boolean rotationEnabled = true;
	int frameWidth = 0;
	int frameHeight = 0;
	
	/**
	 * Both frame producers drop any frame that comes less than 30 ms after the last accepted one,
	 * which caps capture at about 33 frames per second.
	 */
	private static final long MIN_FRAME_INTERVAL_NS = 30_000_000L;
	
	/**
	 * Set by a producer when it posts message 2 and cleared by renderFrame on each of its exit
	 * paths, so at most one render message waits in the queue.
	 */
	final AtomicBoolean frameInFlight = new AtomicBoolean(false);
	/**
	 * Zeroed in startEncoding so the first frame of a session is not measured against an old
	 * timestamp.
	 */
	long lastFrameTime = 0;
	final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Filled from the SurfaceTexture by encodeSurfaceFrame; producers post a clone, so the encoder
	 * thread keeps its own copy while this array is overwritten.
	 */
	final float[] surfaceTransform = new float[16];
	
	/**
	 * Timestamp of the first accepted video frame, so video times start at 0; while it is 0,
	 * writeAudio drops all audio.
	 */
	public long baseTime = 0;
	/**
	 * Timestamp of the first audio buffer accepted; audio times are measured from it.
	 */
	public long encodeStartTime = 0;
	/**
	 * Last audio time written, in nanoseconds from encodeStartTime; writeAudio drops buffers that
	 * do not move past it.
	 */
	long lastPts = 0;
	/**
	 * Overwritten by startEncoding; 0 selects landscape and any other value selects portrait.
	 */
	public int rotation = 90;
	private int screenRotation = 0;
	
	boolean textureIdSent = false;
	int filterMode = 0;
	int pendingFilterMode = 0;
	public float[] displayMatrix = new float[16];
	final float[] textureMatrix = new float[16];
	
	boolean portrait = true;
	
	// ALL VALUES FOR 720*1280
	float iconSize = 15;
	float iconMargin = 30;
	float iconScale = 90;
	public float bannerWidth;
	/**
	 * bannerWidth is assigned inside the expression: 720 - 2*30 = 660, so bannerScale = 660/90,
	 * about 7.33; updateLayout recomputes the same values.
	 */
	float bannerScale = (bannerWidth = (720 - iconMargin * 2)) / iconScale;
	float bannerPadding = 10;
	int bannerSteps = 3;
	
	float aspectRatio = .5625f;
	
	float logoWidth = 288;
	/**
	 * updateLayout replaces this ratio with the logo bitmap's own height over width.
	 */
	float logoHeight = logoWidth * .13055556f;
	float canvasWidth = 1280, canvasHeight = 720;
	float bitmapWidth = 0, bitmapHeight = 0;
	boolean landscape = true;
	public float viewWidth = 0, viewHeight = 0;
	
	final Color4 clearColor = new Color4(0, 0, 0, 255);
	
	VideoLayout videoLayout = VideoLayout.DEFAULT;
	
	/**
	 * Banner rectangle in view pixels with y measured from the top; layoutY is the top edge.
	 */
	float layoutX = 0, layoutY = 0, overlayWidth = 0, overlayHeight = 0;
	
	/**
	 * Filled by updateLayout from the banner rectangle; the front matrix adds a vertical mirror
	 * that the back matrix lacks.
	 */
	final float[] frontMatrix = new float[16];
	final float[] backMatrix = new float[16];
	final float[] baseMatrix = new float[16];
	
	/**
	 * Working values in updateLayout; after it runs they hold the banner's left edge and its
	 * bottom edge measured from the top.
	 */
	public float overlayX = 0;
	public float overlayY = 0;
	
	
	/**
	 * Runs on the encoder looper and holds the encoder weakly, so queued messages do not keep it
	 * alive; messages that arrive after it is collected are dropped.
	 */
	public static class EncoderHandler extends Handler {
		private final WeakReference encoderRef;
		
		EncoderHandler(TextureMovieEncoder encoder, Looper looper) {
			super(looper);
			encoderRef = new WeakReference(encoder);
		}
		
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			TextureMovieEncoder encoder = (TextureMovieEncoder)encoderRef.get();
			if (encoder == null) return;
			
			switch (what) {
				case 0: {
					EncodeParams params = (EncodeParams) obj;
					encoder.startFromParams(params);
					break;
				}
				case 1: {
					encoder.shutdown();
					break;
				}
				case 2: {
					// Rebuilds the 64-bit time split by the producers; the mask stops sign
					// extension. For 3_000_000_000 ns, arg1 is 0 and arg2 is negative as an int;
					// without the mask the OR would fill the high word with ones.
					long timestamp = ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
					encoder.renderFrame((float[]) obj, timestamp);
					break;
				}
				case 3: {
					encoder.setTextureId(msg.arg1);
					break;
				}
				case 4: {
					encoder.prepareEgl((EGLContext) msg.obj);
					break;
				}
				case 5: {
					// Quits the encoder thread's own looper, after which run() clears the handler
					// state; stop posts message 1 first, so the shutdown is handled before this.
					Looper looper = Looper.myLooper();
					Objects.requireNonNull(looper);
					looper.quit();
					break;
				}
				case 6: {
					encoder.setPendingFilterMode(((Integer) obj).intValue());
					break;
				}
				case 7: { encoder.setRotationEnabled(((Boolean)obj).booleanValue()); break; }
					case 8: { encoder.setDrawEnabled(((Boolean)obj).booleanValue()); break; }
						case 9: { encoder.setFlipped(((Boolean)obj).booleanValue()); break; }
				// Unknown message codes go to the subclass hook.
				default: encoder.handleExtraMessage(msg);
			}
		}
	}
	
	/**
	 * This is posted as the payload of message 0. flipVertical, sensorOrientation and startOffset
	 * are not read by startFromParams.
	 */
	public static class EncodeParams {
		final String outputFile;
		final int width;
		final int height;
		final int bitrate;
		final EGLContext eglContext;
		final int filterMode;
		final int rotation;
		final int previewRotation;
		final boolean flipVertical;
		final int screenRotation;
		final int sensorOrientation;
		final int startOffset;
		
		public EncodeParams(String outputFile, int width, int height, int bitrate, int rotation, int previewRotation, int screenRotation, int sensorOrientation, boolean flipVertical, int filterMode, EGLContext eglContext, int startOffset)
		{
			this.outputFile = outputFile;
			this.width = width;
			this.height = height;
			this.bitrate = bitrate;
			this.eglContext = eglContext;
			this.filterMode = filterMode;
			this.rotation = rotation;
			this.previewRotation = previewRotation;
			this.flipVertical = flipVertical;
			this.screenRotation = screenRotation;
			this.sensorOrientation = sensorOrientation;
			this.startOffset = startOffset;
		}
	}
	
	/**
	 * Encoder height, used by positionOverlay to turn y measured from the top into GL y measured
	 * from the bottom.
	 */
	private int videoHeight = 0;
	/**
	 * Set only at the end of a successful startEncoding; producers and updateLayout do nothing
	 * until it is true.
	 */
	private boolean started = false;
	/**
	 * Set when startEncoding fails, with errorMessage, and cleared by reset or clearError; callers
	 * poll it.
	 */
	public boolean errorOccurred = false;
	public String errorMessage = "";
	
	/**
	 * Runs on the encoder thread once per message 2, with the EGL window surface current: it
	 * applies a pending filter, draws under renderLock, drains encoder output, then stamps the
	 * frame and swaps it into the encoder.
	 */
	private void renderFrame(float[] surfaceTransform, long timestampNs) {
		if (filter == null)
		{
			frameInFlight.set(false);
			return;
		}
		if (videoEncoder == null)
		{
			frameInFlight.set(false);
			return;
		}
		
		// A filter change only happens while rotation is enabled; otherwise it waits in
		// pendingFilterMode.
		if (filterMode != pendingFilterMode && rotationEnabled)
			applyPendingFilter();
		
		try {
			// Blocks until any other holder of the shared semaphore releases it; if interrupted,
			// the frame is dropped and the in-flight flag is cleared.
			renderLock.acquire();
			
		} catch(Exception e)
		{
			e.printStackTrace();
			frameInFlight.set(false);
			return;
		}
		
		if (rotationEnabled)
		{
			// Example: screenRotation 0 and rotation 90 give (0-90+360)%360 = 270; landscape takes
			// 360 minus that, which is 90, and a result of 0 becomes 360, which applyRotation
			// turns back into 0.
			if (portrait)
				applyRotation(surfaceTransform, (screenRotation - this.rotation + 360) % 360);
			else // landscape uses the inverse rotation
			{
				applyRotation(surfaceTransform, 360 - (screenRotation - this.rotation + 360) % 360);
			}
		}
		
		
		glDisable(GL_DEPTH_TEST);
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		
		glClearColor(0f, 0f, 0f, 1f);
		glClear(GL_COLOR_BUFFER_BIT);
		glClear(GL_DEPTH_BUFFER_BIT);
		glClear(GL_STENCIL_BUFFER_BIT);
		
		// With rotation disabled, only the black clear, the subclass drawing and the overlay reach
		// the frame.
		if (rotationEnabled)
			filter.drawFrame(inputTexture, surfaceTransform);
		
		// Subclass drawing goes after the camera image and before the overlay, with renderLock
		// still held.
		onDrawFrame();

		if (drawEnabled) drawer.draw(program, projectionMatrix);
		
		renderLock.release();
		// Cleared before the drain and swap, so a producer can queue the next frame while this one
		// is submitted.
		frameInFlight.set(false);
		videoEncoder.drainVideo(false);
		
		// set the presentation time of the frame
		windowSurface.setPresentationTime(timestampNs);
		
		// submit the frame to the encoder
		windowSurface.swapBuffers();
	}
	
	private void setTextureId(int id) {
		this.inputTexture = id;
	}
	
	private void startFromParams(EncodeParams params) {
		startEncoding(params.eglContext, params.width, params.height, params.bitrate, params.rotation, params.previewRotation, params.screenRotation, params.outputFile, params.filterMode);
	}
	
	/**
	 * Drains both streams with the end flag set before releasing, then calls the hook with the
	 * context from setActivity.
	 */
	private void shutdown() {
		if (videoEncoder != null)
		{
			videoEncoder.drainVideo(true);
			videoEncoder.drainAudio(true);
		}
		releaseEncoder();
		onRecordingStopped(context);
	}
	
	/**
	 * Rebuilds GL state on a new context that shares the given one: the old surface, filter and
	 * EGL core are released, the same window surface is reattached, and initRendering recreates
	 * the filter, overlay drawer and logo texture.
	 */
	private void prepareEgl(EGLContext sharedContext) {
		
		windowSurface.releaseEglSurface();
		filter.release(false);
		eglCore.release();
		
		eglCore = new EglCore(sharedContext, 1);
		windowSurface.recreate(eglCore);
		windowSurface.makeCurrent();
		initRendering();
		glDisable(GL_DEPTH_TEST);
	}

	/**
	 * Needs a current GL context; the texture gets linear filtering and repeat wrapping, and the
	 * bitmap is uploaded as level 0.
	 */
	private static int loadTexture(Bitmap bitmap) {
		int[] texHandle = new int[1];
		glGenTextures(1, texHandle, 0);
		glBindTexture(GL_TEXTURE_2D, texHandle[0]);
		
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		
		return texHandle[0];
	}
	
	/**
	 * Runs on the encoder thread from message 0. It resets the timers first; a null shared context
	 * returns without creating anything. For 1280x720 with rotation 90 the view becomes 720x1280,
	 * while the projection keeps encoder pixels.
	 */
	private void startEncoding(EGLContext sharedContext, int width, int height, int bitrate, int rotation, int previewRotation, int screenRotation, String outputFile, int filterType) {
		reset();
		
		if (sharedContext == null)
		{
			return;
		}
		videoHeight = height;
		this.rotation = rotation;
		
		// the seer variant records unrotated when rotation is disabled
		if (TorteTor.appVariant.equals("seer") && !rotationEnabled)
			this.rotation = 0;
		
		this.screenRotation = screenRotation;
		
		try {
			videoEncoder = new VideoEncoderCore(width, height, bitrate, this.rotation, previewRotation, outputFile);
		} catch (Exception e) {
			e.printStackTrace();
			
			errorOccurred = true;
			errorMessage = "There was an issue while trying to create a new video file.";
			return;
		}
		eglCore = new EglCore(sharedContext, 1);
		
		if (eglCore.hasError)
		{
			errorOccurred = true;
			errorMessage = eglCore.errorMessage;
			return;
		}
		
		// The window surface wraps the encoder's input surface and must be current before
		// initRendering issues any GL calls.
		windowSurface = new WindowSurface(eglCore, videoEncoder.getInputSurface(), true);
		windowSurface.makeCurrent();
		
		this.filterMode = filterType;
		
		landscape = this.rotation == 0;
		if (landscape)
		{
			viewWidth = width;
			viewHeight = height;
		}
		else
		{
			viewWidth = height;
			viewHeight = width;
		}
		
		portrait = !landscape;
		
		if (!landscape)
			videoLayout = VideoLayout.valueOf(TorteTor.getString("videoLayout", "DEFAULT"));
		else
			videoLayout = VideoLayout.DEFAULT;
		
		Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
		
		initRendering();
		lastFrameTime = 0;
		
		// Set before updateLayout, which returns at once while started is false; on a first start
		// the updateLayout inside initRendering has already returned early for that reason.
		started = true;
		
		updateLayout();
		
	}
	
	/**
	 * Releases the encoder, surface, filter and EGL core in that order, with EGL last, and nulls
	 * each one, so a second call only zeroes the timestamps.
	 */
	private void releaseEncoder() {
		if (videoEncoder != null)
		{
			videoEncoder.release();
			videoEncoder = null;
		}
		if (windowSurface != null) {
			windowSurface.release();
			windowSurface = null;
		}
		if (filter != null)
		{
			filter.release(false);
			filter = null;
		}
		if (eglCore != null)
		{
			eglCore.release();
			eglCore = null;
		}
		
		baseTime = 0;
		encodeStartTime = 0;
	}
	
	/**
	 * Clears only timing, error state and the stop flag, so producers are accepted again; GL
	 * objects are not touched.
	 */
	public void reset()
	{
		encodeStartTime = 0;
		baseTime = 0;
		lastPts = 0;
		stopRequested.set(false);

		errorOccurred = false;
		errorMessage = "";
	}
	
	public void clearError() { errorOccurred = false; }
	
	public void setActivity(Context context) { this.context = context; }
	/**
	 * Posts nothing until the handler exists, and textureIdSent is set only after posting, so an
	 * early call can be repeated later.
	 */
	public void queueTextureId(int textureId)
	{
		// The texture id is sent at most once while textureIdSent stays true.
		if (textureIdSent) return;
		
		synchronized(lock)
		{
			if(!handlerReady) return;
		}
		
		handler.sendMessage(handler.obtainMessage(3, textureId, 0, null));
		
		textureIdSent = true;
	}
	
	/**
	 * Runs on the caller's thread. Audio is dropped until the first video frame sets baseTime;
	 * times are then counted from the first accepted buffer and passed in microseconds. Example:
	 * buffers at 10_000_000 and 31_333_000 ns become 0 and 21_333 µs.
	 */
	public void writeAudio(byte[] buffer, long presentationTimeNs)
	{
		if (videoEncoder == null) return;
		
		if (!started) {
			return;
		}

		if (stopRequested.get()) return;
		
		if (baseTime == 0) return;
		if (encodeStartTime == 0)
		{
			encodeStartTime = presentationTimeNs;
		}
		
		long adjustedNs = presentationTimeNs - encodeStartTime;
		// Drops a buffer whose time does not move forward; the lastPts != 0 test lets the first
		// buffer, at 0, through.
		if (adjustedNs <= lastPts && lastPts != 0) {
			return;
		}
	
		videoEncoder.drainAudio(false);
		videoEncoder.feedAudio(buffer, adjustedNs / 1_000L);
		lastPts = adjustedNs;
	}
	
	/**
	 * Starts the thread and waits on lock until run() publishes the handler; the loop also covers
	 * early wake-ups, and interrupts are ignored. A call while already running returns without
	 * posting the parameters.
	 */
	public void startEncoder(EncodeParams params)
	{
		// trigger startEncoding when the thread is prepared to handle it
		synchronized (lock)
		{
			if (running) return;
			
			running = true;
			new Thread(this, "TextureMovieEncoder").start();
			while (!handlerReady) {
				try {
					lock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		handler.sendMessage(handler.obtainMessage(0, params));
	}
	
	/**
	 * Published by run() and set back to null when the looper exits; the volatile makes the change
	 * visible to producer threads.
	 */
	public volatile EncoderHandler handler;
	
	/**
	 * Without a thread, shutdown runs on the caller and the caller's looper is quit, and any
	 * exception is swallowed. Otherwise stopRequested stops the producers, and shutdown (1) is
	 * queued ahead of quit (5).
	 */
	public void stop() {
		if (handler == null) {
			try {
				shutdown();
				Looper looper = Looper.myLooper();
				Objects.requireNonNull(looper);
				looper.quit();
			} catch (Exception e) {
				// the calling thread may have no looper
			}
			return;
		}
		stopRequested.set(true);
		handler.sendMessage(handler.obtainMessage(1));
		
		handler.sendMessage(handler.obtainMessage(5));
	}
	
	/**
	 * Without a thread the flag is set directly; otherwise it is changed on the encoder thread
	 * between frames.
	 */
	public void setControlsVisible(boolean val)
	{
		if (handler == null)
		{
			setDrawEnabled(val);
			return;
		}
		
		handler.sendMessage(handler.obtainMessage(8, val));
	}
	
	public void updateFlipped(boolean val)
	{
		if (handler == null)
		{
			setFlipped(val);
			return;
		}
		
		handler.sendMessage(handler.obtainMessage(9, val));
	}
	
	public void setVideoOn(boolean val)
	{
		if (handler == null)
		{
			setRotationEnabled(val);
			return;
		}
		
		handler.sendMessage(handler.obtainMessage(7, val));
	}
	
	/**
	 * Needs a current GL context and a context from setActivity; it also recomputes landscape and
	 * portrait from rotation.
	 */
	public void loadOverlayBitmap()
	{
		landscape = rotation == 0;
		portrait = !landscape;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.logo, options);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		textureId = loadTexture(bitmap);
		bitmap.recycle();
	}

	/**
	 * Stores the matrix reference, not a copy; renderFrame applies it only once pendingFilterMode
	 * differs from filterMode.
	 */
	public void updateFilter(GlTexture.TextureType extType, float[] matrix, float alpha, int mode)
	{
		pendingMatrix = matrix;
		pendingAlpha = alpha;
		pendingFilterMode = mode;
		pendingExtType = extType;
		
		hasPendingFilter = true;
	}
	
	GlTexture.TextureType pendingExtType;
	float[] pendingMatrix;
	float pendingAlpha;
	
	/**
	 * Starts from the 720x1280 values, adjusts them for TIKTOK or INSTA_REELS, scales them to the
	 * view, then places the logo and the banner. Example: a 1080x1920 view scales by 1920/1280 =
	 * 1.5, so iconScale 90 becomes 135 and bannerWidth 660 becomes 990.
	 */
	public void updateLayout()
	{
		if(!started) return;
		if(handler == null) return;
		
		clearColor.set(0, 0, 0, 1);
		iconSize = 15;
		iconMargin = 30;
		iconScale = 90;
		bannerWidth = (720 - iconMargin * 2);
		bannerScale = bannerWidth / iconScale;
		bannerPadding = 10;
		aspectRatio = .5625f;
		
		logoWidth = 288;
		logoHeight = logoWidth * (bitmapHeight / bitmapWidth);
		canvasWidth = 1280;
		canvasHeight = 720;
		
		if (videoLayout == VideoLayout.TIKTOK)
		{
			bannerWidth = 420;
			iconScale = bannerWidth / bannerScale;
			// iconMargin is still 30 here, so this is 30/660 times the new width, about 19.1 for
			// 420.
			iconMargin = 30 / (720 - iconMargin * 2) * bannerWidth;
			iconSize = iconScale * (1.f/6.f);
			bannerPadding = iconScale * (1f/9f);
			logoWidth *= .6f;
			logoHeight *= .6f;
		}
		else if (videoLayout == VideoLayout.INSTA_REELS)
		{
			bannerWidth = 550;
			iconScale = bannerWidth / bannerScale;
			iconMargin = 30 / (720 - iconMargin * 2) * bannerWidth;
			iconSize = iconScale * (1.f/6.f);
			bannerPadding = iconScale * (1f/9f);
			logoWidth *= .6f;
			logoHeight *= .6f;
		}
		
		if (!(viewWidth == 720 && viewHeight == 1280))
		{
			if (viewWidth <= viewHeight) // 720/1280 = .5625f
			{
				iconSize = iconSize / 1280 * viewHeight;
				iconMargin = iconMargin / 1280 * viewHeight;
				iconScale = iconScale / 1280 * viewHeight;
				bannerWidth = bannerScale * iconScale;
				bannerPadding = bannerPadding / 1280 * viewHeight;
				
				logoWidth = logoWidth / 1280 * viewHeight;
				logoHeight = logoHeight / 1280 * viewHeight;
			}
			else
			{
				// Landscape example: a 1280x720 view gives the factor 0.5625/720*720 = 0.5625, so
				// iconScale becomes 50.625 and bannerWidth becomes about 371.
				iconSize = iconSize * .5625f / 720 * viewHeight;
				iconMargin = iconMargin * .5625f / 720 * viewHeight;
				iconScale = iconScale * .5625f / 720 * viewHeight;
				bannerWidth = bannerScale * iconScale;
				bannerPadding = bannerPadding * .5625f / 720 * viewHeight;
				
				logoWidth = logoWidth * .5625f / 720 * viewHeight;
				logoHeight = logoHeight * .5625f / 720 * viewHeight;
			}
		}
	
		// The cast truncates: iconScale 90 gives 3.999..., so 3, and 135 gives 5; the result is at
		// least 1.
		bannerSteps = Math.max(1, (int)(iconScale * .04444444444f));
		
		overlayX = iconMargin;
		overlayY = iconMargin;
		
		if (videoLayout == VideoLayout.TIKTOK)
		{
			overlayX = viewWidth / 2f - logoWidth / 2;
			overlayY = viewHeight * .1125f;
		}
		else if (videoLayout == VideoLayout.INSTA_REELS)
		{
			overlayX = viewWidth / 2f - logoWidth / 2;
			overlayY = viewHeight * .13203125f;
		}
		
		// The logo goes at the top-left margin, or is centered horizontally at a fixed share of
		// the height for the two social layouts.
		positionOverlay(drawer, textureId, landscape, overlayX, overlayY, logoWidth, logoHeight);
		
		overlayX = iconMargin;
		// The banner is anchored at the bottom-left margin; overlayY is its bottom edge, so
		// layoutY is that minus its height.
		overlayY = viewHeight - iconMargin;
		
		if (videoLayout == VideoLayout.TIKTOK)
		{
			float s = .6666667f;
			overlayX = viewWidth * s / 2 - bannerWidth / 2 + viewWidth * .11111111f;
			overlayY = viewHeight - viewHeight * .3328125f;
		}
		else if (videoLayout == VideoLayout.INSTA_REELS)
		{
			overlayX = viewWidth / 2 - bannerWidth / 2;
			overlayY = viewHeight - viewHeight * .21875f;
		}
		
		overlayWidth = bannerWidth;
		overlayHeight = overlayWidth * aspectRatio;
		
		layoutX = overlayX;
		layoutY = overlayY - overlayHeight;
		
		if (portrait) {
			Matrix.setIdentityM(baseMatrix, 0);
			
			Matrix.setIdentityM(frontMatrix, 0);
			Matrix.rotateM(frontMatrix, 0, 90, 0, 0, 1);
			// Moves to the banner center in device coordinates. Example: layoutX 30, width 660,
			// view width 720 gives -1 + 60/720 + 660/720 = 0, which is horizontally centered.
			Matrix.translateM(frontMatrix, 0,
					-1 + (layoutX / viewWidth * 2) + (overlayWidth / viewWidth / 2 * 2),
					1 - (layoutY / viewHeight * 2) - (overlayHeight / viewHeight / 2 * 2),
					0);
			Matrix.scaleM(frontMatrix, 0, 1, -1, 1);
			Matrix.scaleM(frontMatrix, 0, overlayWidth / viewWidth, overlayHeight / viewHeight, 1);
			
			Matrix.setIdentityM(backMatrix, 0);
			Matrix.rotateM(backMatrix, 0, 90, 0, 0, 1);
			Matrix.translateM(backMatrix, 0,
					-1 + (layoutX / viewWidth * 2) + (overlayWidth / viewWidth / 2 * 2),
					1 - (layoutY / viewHeight * 2) - (overlayHeight / viewHeight / 2 * 2),
					0);
			Matrix.scaleM(backMatrix, 0, overlayWidth / viewWidth, overlayHeight / viewHeight, 1);
		}
		else if (landscape)
		{
			Matrix.setIdentityM(baseMatrix, 0);
			
			Matrix.setIdentityM(frontMatrix, 0);
			Matrix.translateM(frontMatrix, 0,
					-1 + (layoutX / viewWidth * 2) + (overlayWidth / viewWidth / 2 * 2),
					1 - (layoutY / viewHeight * 2) - (overlayHeight / viewHeight / 2 * 2),
					0);
			Matrix.scaleM(frontMatrix, 0, 1, -1, 1);
			Matrix.scaleM(frontMatrix, 0, overlayWidth / viewWidth, overlayHeight / viewHeight, 1);
			
			Matrix.setIdentityM(backMatrix, 0);
			Matrix.translateM(backMatrix, 0,
					-1 + (layoutX / viewWidth * 2) + (overlayWidth / viewWidth / 2 * 2),
					1 - (layoutY / viewHeight * 2) - (overlayHeight / viewHeight / 2 * 2),
					0);
			Matrix.scaleM(backMatrix, 0, overlayWidth / viewWidth, overlayHeight / viewHeight, 1);
		}
		// For the app variant tested here with rotation off, the banner matrices fall back to
		// identity, with the front one only mirrored.
		if (!rotationEnabled && TorteTor.appVariant.equals("seer"))
		{
			Matrix.setIdentityM(baseMatrix, 0);
			Matrix.setIdentityM(frontMatrix, 0);
			Matrix.scaleM(frontMatrix, 0, 1, -1, 1);
			Matrix.setIdentityM(backMatrix, 0);
		}
	}
	
	/**
	 * In landscape the center y is flipped against videoHeight: overlayY 30 and height 37 in 720
	 * give 720-30-18.5 = 671.5. In portrait the quad is turned 90 degrees and the view's y and x
	 * are swapped.
	 */
	private void positionOverlay(QuadLayout drawer, int textureId, boolean landscape, float overlayX, float overlayY, float overlayWidth, float overlayHeight)
	{
		if (textureId > 0) drawer.setTexture(textureId);
		drawer.setSize(overlayWidth, overlayHeight);
		
		if (landscape)
		{
			drawer.setPosition(overlayX + (overlayWidth / 2), videoHeight - overlayY - (overlayHeight / 2));
		}
		else
		{
			drawer.setRotation(90);
			drawer.setPosition(overlayY + (overlayHeight / 2), overlayX + (overlayWidth / 2));
		}
	}
	
	
	/**
	 * Requires a running thread; message 4 rebuilds GL objects on the new shared context.
	 */
	public void sendEglContext(EGLContext context) { handler.sendMessage(handler.obtainMessage(4, context)); }

	/**
	 * The texture is replaced only when a non-null pending type differs from the current one; flip
	 * is reapplied, and adopting pendingFilterMode stops renderFrame calling this again.
	 */
	void applyPendingFilter() {
		if (filter == null) return;
		if (hasPendingFilter) hasPendingFilter = false;
		
		if (pendingExtType != filter.getTexture().getType() && pendingExtType != null) {
			filter.setTexture(new GlTexture(pendingExtType));
			filter.setFlipped(flipped);
		}
		
		filter.setFlipped(flipped);
		if (pendingMatrix != null)
			filter.getTexture().setMatrix(pendingMatrix, pendingAlpha);
		
		filterMode = pendingFilterMode;
	}
	
	/**
	 * Changes only the pending mode number; a change of texture type comes through updateFilter.
	 */
	public void setFilter(int filterMode)
	{
		if (handler == null)
		{
			setPendingFilterMode(filterMode);
			return;
		}
		
		handler.sendMessage(handler.obtainMessage(6, filterMode));
	}
	
	/**
	 * Runs on whichever thread calls shutdown, so it is the encoder thread unless stop ran with no
	 * thread.
	 */
	public void onRecordingStopped(Context context) {}
	public void onDrawFrame() {}
	
	/**
	 * A producer given a timestamp by its caller. Example: frames at 1_000_000_000 and
	 * 1_020_000_000 ns: the second is dropped at 20 ms, and the first sets baseTime, so a later
	 * frame at 1_040_000_000 is sent as 40_000_000.
	 */
	public void requestFrame(long timestampNs) {
		if (handler == null) return;
		synchronized (lock) {
			if (!handlerReady) return;
			if (!running) return;
		}
		if (videoEncoder == null) return;
		if (!started) return;
		if (stopRequested.get()) return;
		if (timestampNs - lastFrameTime < MIN_FRAME_INTERVAL_NS) return;  // at most one frame per 30 ms
		if (frameInFlight.get()) return;
		frameInFlight.set(true);
		lastFrameTime = timestampNs;
		if (baseTime == 0) baseTime = timestampNs;
		long adjustedNs = timestampNs - baseTime;
		handler.sendMessage(handler.obtainMessage(2,
				(int) (adjustedNs >> 32),
				(int) adjustedNs,
				surfaceTransform.clone()));
	}
	
	/**
	 * Reads the matrix and timestamp from the SurfaceTexture on the caller's thread; a zero
	 * timestamp is skipped, and the rest matches requestFrame.
	 */
	public void encodeSurfaceFrame(SurfaceTexture surfaceTexture) {
		if (handler == null) return;
		synchronized (lock) {
			if (!handlerReady) return;
			if (!running) return;
		}
		if (videoEncoder == null) return;
		if (!started) return;
		if (stopRequested.get()) return;
		
		surfaceTexture.getTransformMatrix(surfaceTransform);
		long surfaceTimestamp = surfaceTexture.getTimestamp();
		if (surfaceTimestamp == 0) return;
		if (surfaceTimestamp - lastFrameTime < MIN_FRAME_INTERVAL_NS) return; // at most one frame per 30 ms
		if (frameInFlight.get()) return;
		
		frameInFlight.set(true);
		lastFrameTime = surfaceTimestamp;
		if (baseTime == 0) baseTime = surfaceTimestamp;
		long adjustedNs = surfaceTimestamp - baseTime;
		
		handler.sendMessage(handler.obtainMessage(2,
				(int) (adjustedNs >> 32),
				(int) adjustedNs,
				surfaceTransform.clone()));
	}
	
	void setPendingFilterMode(int filterMode) { pendingFilterMode = filterMode; }
	
	/**
	 * Runs on the encoder thread for any message code that is not 0 to 9.
	 */
	public void handleExtraMessage(Message msg) {}
	
	void setDrawEnabled(boolean drawEnabled)
	{
		this.drawEnabled = drawEnabled;
	}
	
	/**
	 * Applies to the current filter at once; initRendering and applyPendingFilter reapply it to
	 * new filters.
	 */
	void setFlipped(boolean flipped)
	{
		this.flipped = flipped;
		if (filter != null) filter.setFlipped(flipped);
	}
	
	
	/**
	 * The looper must be prepared before the handler is created on it. The handler is published
	 * under lock with a notify, loop() blocks until message 5, and the state is then cleared so
	 * isRecording turns false and startEncoder can start a new thread.
	 */
	@Override
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			handler = new EncoderHandler(this, Looper.myLooper());
			handlerReady = true;
			lock.notify();
		}
		
		Looper.loop();
		
		synchronized (lock) {
			running = false;
			handlerReady = false;
			handler = null;
		}
	}
	
	void setRotationEnabled(boolean rotationEnabled)
	{
		this.rotationEnabled = rotationEnabled;
	}

	/**
	 * Needs a current context. displayMatrix is replaced by a new array, so older references keep
	 * the old values; in portrait the aspect is viewWidth/viewHeight, for example 720/1280 =
	 * 0.5625. Modes 0 to 5 each choose a texture type.
	 */
	public void initRendering()
	{
		float aspectRatio = viewWidth / viewHeight;
		
		displayMatrix = new float[16];
		if (portrait)
		{
			// Convert landscape (16:9) to portrait (9:16)
			Matrix.orthoM(displayMatrix, 0, 1, -1, -aspectRatio, aspectRatio, -1, 1);
			Matrix.rotateM(displayMatrix, 0, +90, 0, 0, 1);
			Matrix.translateM(displayMatrix, 0, -aspectRatio, -1, 0);
			Matrix.scaleM(displayMatrix, 0, 2.0f, 2.0f, 0f);
		}
		else
		{
			Matrix.orthoM(displayMatrix, 0, 0, 1, 1, 0, -1, 1);
			Matrix.scaleM(displayMatrix, 0, viewHeight / viewWidth, 1, 0f);
		}
		
		switch(filterMode)
		{
			case 0: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT)); break;
			case 1: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT_GREEN)); break;
			case 2: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT_PURPLE)); break;
			case 3: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT_DEPTH)); break;
			case 4: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT_HEAT)); break;
			case 5: filter = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT_INVERT)); break;
		}
		
		filter.setFlipped(flipped);
		Matrix.setIdentityM(textureMatrix, 0);
		drawer = new QuadLayout(rectangle);
		program = new GlTexture(GlTexture.TextureType.TEXTURE_2D);
		// Loads the logo and sets up the drawer before updateLayout places it.
		loadOverlayBitmap();
		updateLayout();
	}
	
	/**
	 * True from startEncoder until the encoder looper exits.
	 */
	public boolean isRecording() { synchronized (lock) { return running; } }
}
