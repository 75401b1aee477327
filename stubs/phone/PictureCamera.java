/*
 * Stands in for the phone's camera (android.hardware.Camera under Robolectric): it looks at one
 * picture file, chosen by PictureCamera.setPicture. While the preview runs it serves that picture,
 * scaled to the preview size the app set, as NV21 frames every 100 ms on the main looper, into the
 * buffers the app queued with addCallbackBuffer (setPreviewCallbackWithBuffer). takePicture gives
 * the picture as a JPEG at the app's picture size after the shutter callback and stops the preview,
 * as a phone does; autoFocus answers with success. Without a picture the frames are black and the
 * JPEG is a black picture.
 * Register it with @Config(shadows = PictureCamera.class).
 */
package phone;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /** Time between two preview frames. */
    private static final long FRAME_INTERVAL_MS = 100;

    private static File picture;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private boolean running;
    private final Runnable frameTask = this::deliverFrame;

    /** Points the camera at a picture file (PNG or JPEG); null for darkness. */
    public static void setPicture(File file) {
        picture = file;
    }

    /** Robolectric's parameters plus what a phone's back camera also reports: anti-flicker, torch, zoom. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("antibanding-values") == null) {
            parameters.set("antibanding-values", "auto,50hz,60hz,off");
            parameters.set("antibanding", "auto");
            parameters.set("flash-mode-values", "auto,on,off,torch");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "2");
            parameters.set("zoom-ratios", "100,150,200");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        callback = cb;
        schedule();
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        if (buffer != null) {
            buffers.add(buffer);
            schedule();
        }
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        running = true;
        schedule();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        running = false;
        handler.removeCallbacks(frameTask);
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        handler.post(() -> {
            if (cb != null) {
                cb.onAutoFocus(true, camera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final Camera.Size size = getParameters().getPictureSize();
        // as a phone does, the JPEG is turned clockwise by the app's Camera.Parameters.setRotation
        final String rotation = getParameters().get("rotation");
        stopPreview();
        if (shutter != null) {
            handler.post(shutter::onShutter);
        }
        handler.post(() -> jpeg.onPictureTaken(turn(jpeg(size.width, size.height),
                rotation == null ? 0 : Integer.parseInt(rotation)), camera));
    }

    private void schedule() {
        handler.removeCallbacks(frameTask);
        if (running && callback != null && !buffers.isEmpty()) {
            handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        }
    }

    private void deliverFrame() {
        if (!running || callback == null) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = nv21(size.width, size.height);
        byte[] data = buffers.poll();
        if (data == null) {
            return;
        }
        System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
        callback.onPreviewFrame(data, camera);
        schedule();
    }

    /** The picture scaled to width x height (black without a picture). */
    private static BufferedImage image(int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        try {
            BufferedImage in = picture == null ? null : ImageIO.read(picture);
            if (in != null) {
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(in, 0, 0, width, height, null);
                g.dispose();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read picture " + picture, e);
        }
        return out;
    }

    private static String cachedKey;
    private static byte[] cachedFrame;

    /** The picture as an NV21 frame: the Y plane, then interleaved V and U at half resolution. */
    static byte[] nv21(int width, int height) {
        String key = picture + "@" + (picture == null ? 0 : picture.lastModified()) + ":" + width + "x" + height;
        if (key.equals(cachedKey)) {
            return cachedFrame.clone();
        }
        BufferedImage img = image(width, height);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                out[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    out[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        cachedKey = key;
        cachedFrame = out;
        return out.clone();
    }

    /** The JPEG turned clockwise by degrees (0, 90, 180 or 270). */
    static byte[] turn(byte[] jpeg, int degrees) {
        if (degrees % 360 == 0) {
            return jpeg;
        }
        try {
            BufferedImage in = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
            boolean side = degrees % 180 != 0;
            BufferedImage out = new BufferedImage(side ? in.getHeight() : in.getWidth(), side ? in.getWidth() : in.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
            g.rotate(Math.toRadians(degrees));
            g.drawImage(in, -in.getWidth() / 2, -in.getHeight() / 2, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture as a JPEG of width x height: a JPEG file of that size as it is. */
    static byte[] jpeg(int width, int height) {
        try {
            if (picture != null && picture.getName().matches("(?i).*\\.jpe?g")) {
                BufferedImage in = ImageIO.read(picture);
                if (in != null && in.getWidth() == width && in.getHeight() == height) {
                    return Files.readAllBytes(picture.toPath());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image(width, height), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
