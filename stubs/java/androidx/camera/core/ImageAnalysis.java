package androidx.camera.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;

/*
 * Stand-in for CameraX's ImageAnalysis: the camera is a device, not served here. Its frames are the
 * picture the back camera would see: the image file named by the system property cord.camera.image,
 * read anew for each frame (so a run may switch pictures) and decoded with javax.imageio, which gives
 * real pixels under Robolectric in any graphics mode (BitmapFactory does only in NATIVE mode). A frame
 * is the image as the sensor sees it (unrotated; MainActivity turns it 90 degrees clockwise itself):
 * one plane of tightly packed RGBA_8888 bytes (rowStride = width * 4, alpha 255) with the image's size.
 * While bound (ProcessCameraProvider) and with an analyzer set, a frame is handed to the analyzer on
 * its executor about every 100 ms (real time), the next only after the previous ImageProxy was closed,
 * as KEEP_ONLY_LATEST does. No property, or a file that does not decode: no frames. Frames stop at
 * clearAnalyzer, at unbindAll and when the bound lifecycle is destroyed. The builder's strategy and
 * format are not kept: KEEP_ONLY_LATEST and RGBA_8888 are the only ones served.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean frameOpen = new AtomicBoolean();
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private ScheduledFuture<?> ticks;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    @Override
    public synchronized void setBound(boolean bound) {
        if (bound && ticks == null) {
            ticks = CLOCK.scheduleWithFixedDelay(this::deliver, 100, 100, TimeUnit.MILLISECONDS);
        } else if (!bound && ticks != null) {
            ticks.cancel(false);
            ticks = null;
        }
    }

    private void deliver() {
        Analyzer target = analyzer;
        Executor on = executor;
        String path = System.getProperty("cord.camera.image");
        if (target == null || path == null || frameOpen.get()) {
            return;
        }
        try {
            ImageProxy frame = read(new File(path));
            if (frame != null) {
                frameOpen.set(true);
                on.execute(() -> target.analyze(frame));
            }
        } catch (IOException | RuntimeException e) {
            // unreadable file, or the analyzer's executor is shut down: no frame this time
            frameOpen.set(false);
        }
    }

    private ImageProxy read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int argb : image.getRGB(0, 0, width, height, null, 0, width)) {
            rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) 0xFF);
        }
        rgba.rewind();
        return new ImageProxy() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[] {() -> rgba};
            }

            @Override
            public void close() {
                frameOpen.set(false);
            }
        };
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
