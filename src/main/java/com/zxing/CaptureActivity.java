/*
 * Scans barcodes from the camera preview by asking for one frame at a time and decoding it on a
 * background thread. onResume starts the decode HandlerThread and opens the camera, and the
 * preview starts once the surface exists. Each one-shot preview callback sends its frame to
 * mDecodeHandler, decode() rotates and decodes it, and the outcome goes to mHandler on the main
 * thread, which either handles the text or asks for another frame. onPause undoes this in reverse:
 * it quits the decode looper, drops pending main-thread messages, then releases the camera.
 */
package com.zxing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.keepc.base.CustomLog;
import com.keepc.base.CustomToast;

/**
 * 扫一扫：相机预览，每次取一帧在解码线程中识别二维码/条码。
 * 识别出网址则用浏览器打开，其它内容直接显示；isFromCharge为true时把结果(extra "result")返回给调用者。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CaptureActivity";

	private Camera mCamera;
	private Camera.Size mPreviewSize;
	/**
	 * Tracks whether the preview surface exists, because surfaceCreated may come before or after
	 * onResume opens the camera.
	 */
	private boolean hasSurface = false;
	private boolean torchOn = false;
	/**
	 * Read from the launching intent; when true, the decoded text is returned to the caller
	 * instead of being shown or opened.
	 */
	private boolean isFromCharge = false;

	private SurfaceView mPreviewView;
	private TextView mStatusView;
	private ImageView mLightBtn;
	private CustomToast mToast;

	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * Used only on the decode thread, one frame at a time, and reset after each attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	/** 界面线程：处理解码结果 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Scanning is idle at this point, because no new frame is requested until the result
			// has been dealt with.
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			// A failed frame and a closed result dialog both just ask the camera for the next
			// frame, which keeps the scan loop running.
			case R.id.decode_failed:
			case R.id.restart_preview:
				requestFrame();
				break;
			case R.id.return_scan_result:
				// The caller receives the text in the "result" extra together with RESULT_OK.
				setResult(RESULT_OK, new Intent().putExtra("result", (String) msg.obj));
				finish();
				break;
			default:
				break;
			}
		}
	};

	/** 每次只取一帧，识别完再取下一帧 */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames that arrive after onPause has cleared mDecodeHandler, or before a preview
			// size is known, are dropped.
			if (mDecodeHandler != null && mPreviewSize != null && data != null) {
				// Width and height ride along as arg1 and arg2, so decode() gets the buffer and
				// its size together.
				mDecodeHandler.obtainMessage(R.id.decode, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_capture);
		mToast = new CustomToast(this);

		String title = getIntent().getStringExtra("mPromotion");
		isFromCharge = getIntent().getBooleanExtra("isFromCharge", false);
		((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? "扫一扫" : title);
		mStatusView = (TextView) findViewById(R.id.status_view);
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
		mLightBtn = (ImageView) findViewById(R.id.light_btn);
		mLightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTorch(!torchOn);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStatusView.setText("正在扫描...");
		// A new decode thread is made on every resume because onPause quits the previous one.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};
		// If the camera cannot be opened, the error dialog is shown and no surface callback is
		// registered; the decode thread still runs until onPause.
		if (!openCamera()) {
			return;
		}
		SurfaceHolder holder = mPreviewView.getHolder();
		// If the surface survived the pause, the preview starts at once; otherwise surfaceCreated
		// starts it.
		if (hasSurface) {
			startPreview(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (mDecodeHandler != null) {
			// Quit travels as a message, so a decode already running finishes first; join waits at
			// most 500 ms for it.
			mDecodeHandler.obtainMessage(R.id.quit).sendToTarget();
			try {
				mDecodeThread.join(500L);
			} catch (InterruptedException e) {
				// 继续关闭相机
			}
			mDecodeHandler = null;
			mDecodeThread = null;
		}
		// Drops queued results and frame requests so none of them touch the camera after it is
		// released.
		mHandler.removeCallbacksAndMessages(null);
		closeCamera();
		// If the callback was added but the surface never appeared, it is removed so the next
		// onResume does not register it twice.
		if (!hasSurface) {
			mPreviewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private boolean openCamera() {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			CustomLog.e(TAG, "open camera", e);
			mCamera = null;
		}
		if (mCamera == null) {
			showCameraError();
			return false;
		}
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		// Rotates only the on-screen preview by 90° for the portrait lock; the frame bytes stay in
		// sensor orientation, which is why decode() rotates them itself.
		mCamera.setDisplayOrientation(90);
		// A newly opened camera starts with the flash off, so the button image is reset to match.
		torchOn = false;
		mLightBtn.setImageResource(R.drawable.light_normal);
		return true;
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// Starts the loop by asking for the first frame.
			requestFrame();
		} catch (Exception e) {
			CustomLog.e(TAG, "start preview", e);
			showCameraError();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The pending one-shot callback is cleared before stopping, so no frame is delivered
			// during release.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** 请求下一帧 */
	private void requestFrame() {
		if (mCamera != null) {
			// With a one-shot callback the camera delivers a single frame and then stays quiet
			// until this is called again.
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/** 开关闪光灯 */
	private void setTorch(boolean on) {
		if (mCamera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
			// The flag and icon change only after setParameters succeeds; on a device without a
			// torch the exception leaves both unchanged.
			torchOn = on;
			mLightBtn.setImageResource(on ? R.drawable.light_down : R.drawable.light_normal);
		} catch (RuntimeException e) {
			CustomLog.e(TAG, "torch", e);
			mToast.show("当前设备不支持闪光灯", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 解码线程中识别一帧NV21数据（只用亮度部分），竖屏时先把画面转正
	 */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// Only the first width*height bytes of the NV21 buffer, the luminance plane, are read;
			// the chroma data after them is ignored.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Rotates clockwise by 90°: pixel (x, y) moves to row x, column height-1-y of
					// an image that is height wide. With width 640 and height 480, pixel (0, 0)
					// lands at index 479, the end of the first rotated row.
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			// Width and height are swapped to describe the rotated image, and the crop covers the
			// whole frame.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width,
					false);
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			// 这一帧没有识别出来
		} catch (RuntimeException e) {
			CustomLog.e(TAG, "decode", e);
		} finally {
			// Clears the state that decodeWithState kept, so the next frame starts fresh.
			mReader.reset();
		}
		// Exactly one message is sent per frame, so the main thread always either handles a result
		// or asks for the next frame.
		if (text != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			mHandler.obtainMessage(R.id.decode_failed).sendToTarget();
		}
	}

	private void handleDecode(final String text) {
		CustomLog.i(TAG, "decoded: " + text);
		mStatusView.setText(text);
		if (isFromCharge) {
			mHandler.obtainMessage(R.id.return_scan_result, text).sendToTarget();
			return;
		}
		String lower = text.trim().toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text.trim())));
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				CustomLog.e(TAG, "no browser", e);
			}
		}
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(getString(R.string.result_text)).setMessage(text)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Scanning resumes only after the dialog is closed, by OK or by cancel.
						mHandler.sendEmptyMessage(R.id.restart_preview);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mHandler.sendEmptyMessage(R.id.restart_preview);
					}
				}).create();
		dialog.show();
	}

	private void showCameraError() {
		// Both ways of closing this dialog finish the activity, since nothing can be scanned
		// without a camera.
		new CustomDialog.Builder(this).setTitle(getString(R.string.lb_alter))
				.setMessage(getString(R.string.msg_camera_framework_bug))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create().show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from starting the preview twice.
		if (!hasSurface) {
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera itself is released in onPause.
		hasSurface = false;
	}
}
