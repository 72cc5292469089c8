package tr.brirovex.extras;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video over and over inside a TextureView, so it can sit behind other views. With
 * CENTER_CROP the picture fills the view and its overflow is cut off evenly on both sides.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
	public enum ScaleType {
		CENTER_CROP
	}

	private MediaPlayer player;
	private ScaleType scaleType = ScaleType.CENTER_CROP;
	private boolean prepared, playWanted;
	private int pendingSeek = -1;
	private int videoWidth, videoHeight;
	private Surface surface;

	public TextureVideoView(Context context) {
		this(context, null);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		updateTransform();
	}

	/** Opens the video; it starts once play() is called and the video is ready. */
	public void setDataSource(AssetFileDescriptor afd) {
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setLooping(true);
			if (surface != null) player.setSurface(surface);
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					videoWidth = width;
					videoHeight = height;
					updateTransform();
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					updateTransform();
					if (pendingSeek >= 0) {
						mp.seekTo(pendingSeek);
						pendingSeek = -1;
					}
					if (playWanted) mp.start();
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			// A video that can't be opened leaves the view empty.
			release();
		}
	}

	public void play() {
		playWanted = true;
		if (prepared && player != null) player.start();
	}

	public void seekTo(int millis) {
		if (prepared && player != null) player.seekTo(millis);
		else pendingSeek = millis;
	}

	/** The playback position in milliseconds; 0 before the video is ready. */
	public int getCurrentPosition() {
		return prepared && player != null ? player.getCurrentPosition() : 0;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void updateTransform() {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0) return;
		if (scaleType == null) {
			setTransform(null);
			return;
		}
		// The texture is stretched to the view; undo that, then scale up to cover the view.
		float scale = Math.max((float) w / videoWidth, (float) h / videoHeight);
		Matrix m = new Matrix();
		m.setScale(videoWidth * scale / w, videoHeight * scale / h, w / 2f, h / 2f);
		setTransform(m);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTransform();
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		surface = new Surface(texture);
		if (player != null) player.setSurface(surface);
		updateTransform();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		updateTransform();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (player != null) player.setSurface(null);
		if (surface != null) surface.release();
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
