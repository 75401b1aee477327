package jp.co.welrirel.android.readercamera.hardware;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.PictureCamera;

/**
 * The recognition rules the readers rest on, fed by the camera stand-in: preview frames for
 * barcodes, the taken JPEG for text, card and information.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class CameraManagerTest {
    private final CameraManager manager = new CameraManager();
    private final List<Object[]> results = new ArrayList<>();
    private Camera camera;

    @After
    public void release() {
        if (camera != null) {
            camera.release();
        }
        PictureCamera.setPicture(null);
    }

    /** Points the camera at a test picture and opens it with the readers' sizes. */
    private Camera camera(String picture) {
        PictureCamera.setPicture(new File("src/test/resources/pictures/" + picture));
        if (camera == null) {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(640, 480);
            parameters.setPictureSize(1600, 1200);
            camera.setParameters(parameters);
        }
        return camera;
    }

    /** One armed barcode read of the next preview frame of the picture. */
    private void readBarcode(String picture) {
        Camera c = camera(picture);
        manager.setBarcodeRecognition((result, image) -> results.add(new Object[] {result, image}), 1);
        c.setPreviewCallbackWithBuffer((data, cam) -> manager.recognizeBarcode(data, 640, 480));
        c.addCallbackBuffer(new byte[640 * 480 * 3 / 2]);
        c.startPreview();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PictureCamera.FRAME_INTERVAL_MS));
        c.stopPreview();
        shadowOf(getMainLooper()).idle();
    }

    /** Takes the picture and hands the JPEG to recognizeOCR, as the readers' JPEG callbacks do. */
    private void takePicture(String picture) {
        camera(picture).takePicture(null, null, (data, cam) -> manager.recognizeOCR(data, 1600, 1200));
        shadowOf(getMainLooper()).idle();
    }

    private CameraManager.BarcodeResult barcode(int i) {
        return (CameraManager.BarcodeResult) results.get(i)[0];
    }

    @Test
    public void qrFrameIsDecodedToItsPayload() {
        readBarcode("qr_url.png");
        assertEquals(1, results.size());
        assertEquals(3, barcode(0).decodedType);
        assertArrayEquals("http://www.example.co.jp/index.html".getBytes(), (byte[]) results.get(0)[1]);
        assertTrue(!manager.isRecognitionExecute());
    }

    @Test
    public void structuredAppendIsCountedAndJoined() {
        readBarcode("qr_part1.png");
        readBarcode("qr_part1.png");
        readBarcode("qr_other2.png");
        readBarcode("qr_part2.png");
        assertEquals(4, results.size());
        assertEquals(2, barcode(0).decodedType);
        assertEquals(2, barcode(0).totalCount);
        assertEquals(1, barcode(1).decodedType);
        assertEquals(0, barcode(2).decodedType);
        assertEquals(3, barcode(3).decodedType);
        assertEquals("連結コードの前半と後半をつなげると、この文章がひとつになります。ABCDEFGHIJ",
                new String((byte[]) results.get(3)[1], Charset.forName("Shift_JIS")));
    }

    @Test
    public void frameWithoutCodeGivesNoResult() {
        readBarcode("blank.jpg");
        assertTrue(results.isEmpty());
        assertTrue(manager.isRecognitionExecute());
    }

    @Test
    public void textPictureGivesLinesAndTheChosenLine() {
        manager.setExtractText((num, imgRot, lineDir, lines) -> results.add(new Object[] {num, imgRot, lineDir, lines}), 0);
        takePicture("text_page.jpg");
        assertEquals(6, results.get(0)[0]);
        assertEquals(1, results.get(0)[1]);
        assertEquals(1, results.get(0)[2]);
        CameraManager.TextLine line = ((CameraManager.TextLine[]) results.get(0)[3])[3];
        assertTrue(line.top > 600 && line.bottom < 700 && line.left < 130 && line.right > 880);

        // Direction 1 counts lines from the first; any other from the last.
        manager.setScreenDirAtTextTakepicture(1);
        manager.recognizeText(item -> results.add(new Object[] {item}), 1, 4);
        manager.setScreenDirAtTextTakepicture(0);
        manager.recognizeText(item -> results.add(new Object[] {item}), 1, 4);
        assertEquals(1, results.size());
        shadowOf(getMainLooper()).idle();
        CameraManager.TextItem mail = (CameraManager.TextItem) results.get(1)[0];
        assertEquals("メール info@example.co.jp", mail.getTextArray(0)[0]);
        assertArrayEquals(new String[] {"info@example.co.jp"}, mail.getTextArray(2));
        CameraManager.TextItem phone = (CameraManager.TextItem) results.get(2)[0];
        assertArrayEquals(new String[] {"03-1234-5678"}, phone.getTextArray(1));
        assertEquals(0, phone.getCount(2));
    }

    @Test
    public void cardPictureFillsTheSlots() {
        manager.setRecognizeBusinessCard(result -> results.add(new Object[] {result}), 0);
        takePicture("card.jpg");
        CameraManager.OcrResult card = (CameraManager.OcrResult) results.get(0)[0];
        assertArrayEquals(new String[] {"03-1234-5678"}, card.getFieldValues(0));
        assertArrayEquals(new String[] {"090-1234-5678"}, card.getFieldValues(1));
        assertArrayEquals(new String[] {"taro.yamada@example.co.jp"}, card.getFieldValues(3));
        assertArrayEquals(new String[] {"03-1234-5679"}, card.getFieldValues(4));
        assertArrayEquals(new String[] {"山田 太郎"}, card.getFieldValues(5));
        assertArrayEquals(new String[] {"株式会社サンプル商事"}, card.getFieldValues(15));
        assertNull(card.getFieldValues(18));
    }

    @Test
    public void shopPictureFillsTheSlots() {
        manager.setRecognizeInformation(result -> results.add(new Object[] {result}), 0);
        takePicture("shop.jpg");
        CameraManager.DecodedResult shop = (CameraManager.DecodedResult) results.get(0)[0];
        assertArrayEquals(new String[] {"喫茶 さくら"}, shop.getData(0));
        assertArrayEquals(new String[] {"03-9876-5432"}, shop.getData(2));
        assertArrayEquals(new String[] {"https://www.sakura-cafe.example.jp/"}, shop.getData(3));
        assertEquals(1, shop.getData(6).length);
    }

    @Test
    public void blankPictureIsAFailure() {
        manager.setRecognizeBusinessCard(result -> results.add(new Object[] {result}), 0);
        takePicture("blank.jpg");
        assertNull(results.get(0)[0]);
    }
}
