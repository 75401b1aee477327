/*
 * Recognition layer the four readers hand their camera bytes to. Its recognition part stands in
 * for the device's recognition engine: barcodes are decoded by ZXing from the Y plane of the NV21
 * preview frames, text is read by the Tesseract program (tesseract-ocr, -l jpn+eng) from the
 * captured JPEG, and business card and information fields are filled from the recognized lines by
 * plain patterns. Every result reaches its callback on the main looper after the call that
 * started it has returned.
 */
package jp.co.welrirel.android.readercamera.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.readercamera.DebugLog;

/**
 * カメラ画像の認識（バーコード、文字、名刺、インフォメーション）を行うクラス
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static final Charset SJIS = Charset.forName("Shift_JIS");

    /** 認識結果を通知するメインルーパーのハンドラ */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 保留中の結果通知の目印（cancelRecognition で取り消す） */
    private final Object resultToken = new Object();

    private int lightLimitation = 0;
    private boolean previewEnabled = false;
    /**
     * Stays false until setPreviewEnabled changes it; previewEnabled() reports whatever was last
     * set.
     */
    private boolean initialFinished = false;
    /**
     * Set by every arming method and by recognizeText, and cleared either on the main looper just
     * before a result is delivered or at once by cancelRecognition.
     */
    private boolean recognitionExecute = false;
    /**
     * Only recognizeText reads it: 1 numbers extracted lines from the first array entry, and any
     * other value numbers them from the last.
     */
    private int screenDirAtTextTakepicture = 0;

    /**
     * Each of these four registrations is set by its arming method and nulled by the recognize
     * call that uses it, so one arming yields at most one delivery.
     */
    private BarcodeCallback barcodeCallback = null;
    private int barcodeRotation = 0;
    private TextLineListener textLineListener = null;
    private BusinessCardCallback businessCardCallback = null;
    private InformationCallback informationCallback = null;

    /** 構造的連接の読み取り済み部分（null は未開始） */
    private byte[][] barcodeParts = null;
    /**
     * -1 together with a null barcodeParts means no structured-append sequence is in progress; the
     * first part of a sequence sets both.
     */
    private int barcodeParity = -1;

    /** 最後に抽出した行（recognizeText が使う） */
    private TextLine[] extractedLines = null;

    /**
     * 明るさ制限を開始します。
     * @param value 明るさ制限値
     * @param listener 明るさ制限リスナー
     */
    public void startLightLimitation(int value, LightLimitationListener listener) {
        lightLimitation = value;
    }

    /**
     * 明るさ制限値を取得します。
     * @return 明るさ制限値
     */
    public int getLightLimitation() {
        return lightLimitation;
    }

    /**
     * 認識エンジンを初期化します。結果はリスナーに通知されます。
     * @param listener 初期化結果リスナー
     * @param kind 0:バーコード 1:名刺 2:インフォメーション 3:文字
     */
    public void initializeRecognition(final RecognitionInitListener listener, int kind) {
        DebugLog.warning(TAG, "initializeRecognition kind:" + kind);
        // Set synchronously, so isRecognitionInitialFinished is already true when the listener
        // runs later on the main looper.
        initialFinished = true;
        if (listener != null) {
            // Posted with plain handler.post rather than with resultToken, so cancelRecognition
            // does not withdraw this notification.
            handler.post(new Runnable() {
                public void run() {
                    // Always reports 1, which RecognitionInitListener documents as success; the
                    // kind argument only reaches the log.
                    listener.onInitialized(1);
                }
            });
        }
    }

    /**
     * 認識エンジンの初期化が終わっているかを返します。
     * @return 初期化済みの場合 true
     */
    public boolean isRecognitionInitialFinished() {
        return initialFinished;
    }

    /**
     * 認識処理を実行中かを返します。
     * @return 実行中の場合 true
     */
    public boolean isRecognitionExecute() {
        return recognitionExecute;
    }

    /**
     * 実行中の認識を取り消します。
     */
    public void cancelRecognition() {
        DebugLog.warning(TAG, "cancelRecognition");
        // Withdraws every result runnable queued through post(), so a result already computed but
        // not yet delivered never reaches its callback.
        handler.removeCallbacksAndMessages(resultToken);
        // Cleared here because the runnables that would have cleared it were just removed.
        recognitionExecute = false;
        // With the registrations nulled, a later recognizeBarcode or recognizeOCR returns before
        // doing any work.
        barcodeCallback = null;
        textLineListener = null;
        businessCardCallback = null;
        informationCallback = null;
    }

    /**
     * 認識エンジンを終了します。
     */
    public void finishRecognition() {
        // Beyond cancelling, it drops the lines recognizeText reads and any partial
        // structured-append sequence; barcodeParity keeps its value, but the next part resets it
        // because barcodeParts is null.
        cancelRecognition();
        initialFinished = false;
        extractedLines = null;
        barcodeParts = null;
    }

    public boolean previewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /**
     * 画面の回転からプレビューの表示角度（背面カメラ）を求めます。
     * @param rotation 画面の回転角度（0/90/180/270、または Surface.ROTATION_* の 0..3）
     * @return Camera.setDisplayOrientation に渡す角度
     */
    public int convertDegree(int rotation) {
        // The back camera sensor is mounted at 90 degrees; a Surface.ROTATION_* value is 0..3.
        int degrees = (rotation >= 0 && rotation < 4) ? rotation * 90 : rotation;
        // Values 0..3 are read as Surface.ROTATION_* steps, so rotation 1 gives 90 degrees and (90
        // - 90 + 360) % 360 = 0; rotation 0 gives 90, and rotation 3 or 270 gives (90 - 270 + 360)
        // % 360 = 180.
        return (90 - degrees + 360) % 360;
    }

    // ------------------------------------------------------------------ barcode

    /**
     * バーコード読み取りを1回分開始します。
     * @param callback 結果コールバック
     * @param rotation 画面の回転（Surface.ROTATION_*）
     */
    public void setBarcodeRecognition(BarcodeCallback callback, int rotation) {
        // Arms one read: the next frame that decodes consumes this callback, and the stored
        // rotation is copied into that result unchanged.
        barcodeCallback = callback;
        barcodeRotation = rotation;
        recognitionExecute = true;
    }

    /**
     * 構造的連接の読み取り済み部分を消去します。
     */
    public void clearBarcode() {
        // Called by callers to abandon a sequence and by recognizeBarcode itself once a sequence
        // is complete.
        barcodeParts = null;
        barcodeParity = -1;
    }

    /**
     * プレビューフレーム（NV21）からバーコードを認識します。何も見つからない場合は通知しません。
     * @param data NV21 データ
     * @param width 幅
     * @param height 高さ
     */
    public void recognizeBarcode(byte[] data, int width, int height) {
        // Read once into a local; when null (not armed, or already used for this arming) frames
        // are dropped before any decoding work.
        final BarcodeCallback callback = barcodeCallback;
        // The Y plane of an NV21 frame is its first width*height bytes, so a 640x480 frame needs
        // at least 307200 of its 460800 bytes; a shorter buffer cannot be decoded.
        if (callback == null || data == null || data.length < width * height) {
            return;
        }
        Result result = decodeBarcode(data, width, height);
        // Nothing found leaves barcodeCallback armed, so the next preview frame is tried with the
        // same callback.
        if (result == null) {
            return;
        }
        final BarcodeResult barcodeResult = new BarcodeResult();
        barcodeResult.rotation = barcodeRotation;
        barcodeResult.totalCount = 1;
        byte[] payload = payloadBytes(result);
        byte[] image = null;
        Map<ResultMetadataType, Object> meta = result.getResultMetadata();
        // A symbol without sequence metadata stands alone and is reported complete (3) with its
        // own payload.
        if (meta == null || !meta.containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
            barcodeResult.decodedType = 3;
            image = payload;
        } else {
            int sequence = (Integer) meta.get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
            int parity = (Integer) meta.get(ResultMetadataType.STRUCTURED_APPEND_PARITY);
            // ZXing packs the part index in the high nibble and the part count minus one in the
            // low nibble: sequence 0x12 gives index 1 of total 3.
            int index = sequence >> 4;
            int total = (sequence & 0x0f) + 1;
            barcodeResult.totalCount = total;
            // The first part seen, whatever its index, sizes the array and fixes the parity every
            // later part must share.
            if (barcodeParts == null) {
                barcodeParts = new byte[total][];
                barcodeParity = parity;
            }
            // A part from another sequence (other parity or count) is reported as a parity error
            // (0) with no image, and nothing is stored.
            if (parity != barcodeParity || total != barcodeParts.length) {
                barcodeResult.decodedType = 0;
            } else if (barcodeParts[index] != null) {
                barcodeResult.decodedType = 1;
            } else {
                // The parts are joined in index order; any gap makes the result "continue" (2),
                // e.g. parts 0 and 2 of 3 stored while part 1 is missing.
                barcodeParts[index] = payload;
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] part : barcodeParts) {
                    if (part == null) {
                        joined = null;
                        break;
                    }
                    joined.write(part, 0, part.length);
                }
                if (joined == null) {
                    barcodeResult.decodedType = 2;
                } else {
                    barcodeResult.decodedType = 3;
                    // With every part present, the image is the concatenation in index order, and
                    // clearBarcode lets the next symbol start a new sequence.
                    image = joined.toByteArray();
                    clearBarcode();
                }
            }
        }
        DebugLog.warning(TAG, "recognizeBarcode decodedType:" + barcodeResult.decodedType);
        // One delivery per arming.
        barcodeCallback = null;
        final byte[] delivered = image;
        // Goes through post() so cancelRecognition can withdraw it; recognitionExecute drops just
        // before the callback runs on the main looper.
        post(new Runnable() {
            public void run() {
                recognitionExecute = false;
                callback.onBarcodeRecognized(barcodeResult, delivered);
            }
        });
    }

    private static Result decodeBarcode(byte[] data, int width, int height) {
        // The whole frame is used uncropped and unmirrored; only its luminance bytes are read, and
        // the chroma that follows is ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader search each frame more thoroughly, at a higher cost per
        // frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (Exception e) {
            return null;
        }
    }

    /** The bytes of the symbol's data: its byte segments when they make up the whole text. */
    private static byte[] payloadBytes(Result result) {
        String text = result.getText();
        Map<ResultMetadataType, Object> meta = result.getResultMetadata();
        Object segments = meta == null ? null : meta.get(ResultMetadataType.BYTE_SEGMENTS);
        // Byte segments are kept only when decoding them with one charset reproduces the whole
        // text; when a symbol also holds numeric, alphanumeric or kanji segments, the text is
        // longer, so the text is re-encoded instead.
        if (segments != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Object segment : (List<?>) segments) {
                bytes.write((byte[]) segment, 0, ((byte[]) segment).length);
            }
            byte[] raw = bytes.toByteArray();
            // Shift_JIS is tried first; ISO_8859_1 maps every byte to a character, so it is the
            // last resort that matches text decoded as Latin-1.
            for (Charset charset : new Charset[] {SJIS, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1}) {
                if (new String(raw, charset).equals(text)) {
                    return raw;
                }
            }
        }
        // Characters that Shift_JIS cannot encode become the charset's replacement bytes.
        return text.getBytes(SJIS);
    }

    // ------------------------------------------------------------------ OCR

    /**
     * 文字行抽出を登録します。結果は recognizeOCR の後に通知されます。
     * @param listener 行抽出リスナー
     * @param option オプション
     */
    public void setExtractText(TextLineListener listener, int option) {
        // Only registers; no work happens until recognizeOCR runs, and the option argument is not
        // consulted.
        textLineListener = listener;
        recognitionExecute = true;
    }

    /**
     * Set by the caller when the picture is taken and read by recognizeText to number lines.
     */
    public void setScreenDirAtTextTakepicture(int dir) {
        screenDirAtTextTakepicture = dir;
    }

    public int getScreenDirAtTextTakepicture() {
        return screenDirAtTextTakepicture;
    }

    /**
     * 名刺認識を登録します。結果は recognizeOCR の後に通知されます。
     * @param callback 名刺認識コールバック
     * @param option オプション
     */
    public void setRecognizeBusinessCard(BusinessCardCallback callback, int option) {
        // Several registrations may be armed at once; one recognizeOCR call serves all of them
        // with a single tesseract run.
        businessCardCallback = callback;
        recognitionExecute = true;
    }

    /**
     * インフォメーション認識を登録します。結果は recognizeOCR の後に通知されます。
     * @param callback インフォメーション認識コールバック
     * @param option オプション
     */
    public void setRecognizeInformation(InformationCallback callback, int option) {
        informationCallback = callback;
        recognitionExecute = true;
    }

    /**
     * 撮影した JPEG を文字認識し、登録されているコールバックに結果を通知します。
     * @param jpeg JPEG データ
     * @param width 幅
     * @param height 高さ
     */
    public void recognizeOCR(byte[] jpeg, int width, int height) {
        final TextLineListener lineListener = textLineListener;
        final BusinessCardCallback cardCallback = businessCardCallback;
        final InformationCallback infoCallback = informationCallback;
        // Every registration is taken and cleared before any work, so each is answered at most
        // once; a repeated call without re-arming returns at the next check.
        textLineListener = null;
        businessCardCallback = null;
        informationCallback = null;
        // On this path the taken registrations get no callback, and recognitionExecute is left as
        // it was.
        if (jpeg == null || (lineListener == null && cardCallback == null && infoCallback == null)) {
            return;
        }
        // The result is the very same array when the picture was landscape or unreadable, and a
        // new rotated JPEG otherwise; the identity check below relies on this.
        final byte[] sensor = sensorFrame(jpeg);
        // Runs tesseract synchronously on the calling thread; null means it failed, which gives a
        // line count of 0 and null card and information results.
        final TextLine[] lines = readLines(sensor);

        DebugLog.warning(TAG, "recognizeOCR lines:" + (lines == null ? -1 : lines.length));
        if (lineListener != null) {
            // The copy lets the reversal below leave lines, which card and information filling
            // read, in top-to-bottom order; the TextLine objects themselves are shared.
            final TextLine[] textLines = lines == null ? null : lines.clone();
            if (textLines != null && sensor != jpeg) {
                // Turned lines stand as columns on the portrait screen, ordered from its right side.
                java.util.Collections.reverse(Arrays.asList(textLines));
            }
            // Stored even when null, so recognizeText then finds no line.
            extractedLines = textLines;
            post(new Runnable() {
                public void run() {
                    recognitionExecute = false;
                    int count = textLines == null ? 0 : textLines.length;
                    // A fresh copy is handed over, so a listener reordering its array does not
                    // change extractedLines; image rotation and line direction are always reported
                    // as 1.
                    lineListener.onTextExtracted(count, 1, 1, textLines == null ? null : textLines.clone());
                }
            });
        }
        if (cardCallback != null) {
            // No lines at all gives the callback null rather than a result with every slot empty.
            final OcrResult result = lines == null || lines.length == 0 ? null : new OcrResult(fillCard(lines));
            post(new Runnable() {
                public void run() {
                    recognitionExecute = false;
                    cardCallback.onBusinessCardRecognized(result);
                }
            });
        }
        if (infoCallback != null) {
            // As for cards, an empty or failed read is delivered as a null result.
            final DecodedResult result = lines == null || lines.length == 0 ? null : new DecodedResult(fillInformation(lines));
            post(new Runnable() {
                public void run() {
                    recognitionExecute = false;
                    infoCallback.onInformation(result);
                }
            });
        }
    }

    /**
     * 抽出済みの行のうち指定行の文字列を認識します。
     * @param listener 結果リスナー
     * @param rotationType 回転種別
     * @param lineNo 行番号（1から）
     */
    public void recognizeText(final TextListener listener, int rotationType, int lineNo) {
        recognitionExecute = true;
        TextItem item = null;
        TextLine[] lines = extractedLines;
        if (lines != null) {
            // With 5 lines and lineNo 2, direction 1 picks index 1 and any other direction picks 5
            // - 2 = 3; a number outside 1..5 gives a null item.
            int index = screenDirAtTextTakepicture == 1 ? lineNo - 1 : lines.length - lineNo;
            if (index >= 0 && index < lines.length) {
                item = new TextItem(lines[index].text);
            }
        }
        final TextItem result = item;
        // The listener is always called, possibly with null, unless cancelRecognition removes the
        // runnable first.
        post(new Runnable() {
            public void run() {
                recognitionExecute = false;
                listener.onTextRecognized(result);
            }
        });
    }

    private void post(Runnable r) {
        // Scheduled for now, but it still runs only after the current call returns, even on the
        // main thread; the token groups every result so one removeCallbacksAndMessages call drops
        // them all.
        handler.postAtTime(r, resultToken, SystemClock.uptimeMillis());
    }

    /**
     * A picture the camera turned upright for a portrait screen (taller than wide) is turned back
     * into the sensor's landscape frame, in which the lines and their boxes are reported.
     */
    private static byte[] sensorFrame(byte[] jpeg) {
        try {
            java.awt.image.BufferedImage in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
            // An undecodable picture, or one that is landscape or square, comes back as the same
            // array, untouched.
            if (in == null || in.getHeight() <= in.getWidth()) {
                return jpeg;
            }
            // Width and height are swapped: a 1080x1920 portrait picture becomes 1920x1080.
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(in.getHeight(), in.getWidth(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = out.createGraphics();
            // Drawing the input centred on the output centre after a -PI/2 turn rotates it a
            // quarter turn counterclockwise on screen, because Java2D's positive angles turn
            // clockwise with y pointing down.
            g.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
            g.rotate(-Math.PI / 2);
            g.drawImage(in, -in.getWidth() / 2, -in.getHeight() / 2, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Written as RGB because the JPEG writer cannot store alpha; the default JPEG quality
            // applies.
            javax.imageio.ImageIO.write(out, "jpg", bytes);
            return bytes.toByteArray();
        } catch (Exception e) {
            // Any failure falls back to the original bytes, so recognition still runs on the
            // unrotated picture.
            DebugLog.warning(TAG, "sensorFrame " + e);
            return jpeg;
        }
    }

    /**
     * Runs tesseract on the picture: the line boxes come from its tsv output, the line texts (with
     * the spaces it keeps between words) from its txt output, which lists the same lines in order.
     */
    private static TextLine[] readLines(byte[] jpeg) {
        File dir = null;
        try {
            // A new directory per call keeps simultaneous runs from sharing files; the finally
            // block deletes it.
            dir = Files.createTempDirectory("ocr").toFile();
            File picture = new File(dir, "picture.jpg");
            Files.write(picture.toPath(), jpeg);
            // Output base "out" with the txt and tsv configs produces out.txt and out.tsv; console
            // output goes to a log file, so the process cannot stall on a full pipe.
            ProcessBuilder builder = new ProcessBuilder("tesseract", picture.getPath(), new File(dir, "out").getPath(),
                    "-l", "jpn+eng", "txt", "tsv").redirectErrorStream(true).redirectOutput(new File(dir, "log"));
            // One thread: OpenMP threads slow it down many times on a busy machine.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            // Blocks until tesseract exits; a non-zero exit status yields null.
            if (builder.start().waitFor() != 0) {
                return null;
            }
            List<String> texts = new ArrayList<String>();
            // Blank lines, which tesseract writes between paragraphs, are dropped so that the list
            // holds only text lines, trimmed.
            for (String text : new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (!text.trim().isEmpty()) {
                    texts.add(text.trim());
                }
            }
            List<TextLine> lines = new ArrayList<TextLine>();
            TextLine line = null;
            for (String row : Files.readAllLines(new File(dir, "out.tsv").toPath(), StandardCharsets.UTF_8)) {
                // level page block par line word left top width height conf text
                String[] c = row.split("\t", -1);
                // Only line rows (level 4) and word rows (level 5) matter; the header row and
                // short rows are skipped.
                if (c.length < 12 || !(c[0].equals("4") || c[0].equals("5"))) {
                    continue;
                }
                if (c[0].equals("4")) {
                    line = new TextLine();
                    line.left = Integer.parseInt(c[6]);
                    line.top = Integer.parseInt(c[7]);
                    // The box is stored as edges: right = left + width, bottom = top + height.
                    line.right = line.left + Integer.parseInt(c[8]);
                    line.bottom = line.top + Integer.parseInt(c[9]);
                    line.text = "";
                } else if (line != null && !c[11].trim().isEmpty()) {
                    // A line joins the list only when its first non-blank word arrives, so boxes
                    // without text never count, just as the txt output has no line for them.
                    if (line.text.isEmpty()) {
                        lines.add(line);
                    }
                    // Words are joined without spaces; this text remains only when the txt and tsv
                    // line counts differ.
                    line.text += c[11].trim();
                }
            }
            // The loop condition lets the txt texts replace the joined words only when both counts
            // agree, e.g. 3 line boxes and 3 txt lines.
            for (int i = 0; i < lines.size() && texts.size() == lines.size(); i++) {
                lines.get(i).text = texts.get(i);
            }
            // Sorting comes after the texts are paired, because pairing depends on tesseract's own
            // order; List.sort is stable, so lines with equal tops keep that order.
            lines.sort((x, y) -> x.top - y.top);
            return lines.toArray(new TextLine[0]);
        } catch (Exception e) {
            DebugLog.warning(TAG, "readLines " + e);
            return null;
        } finally {
            if (dir != null) {
                for (File file : dir.listFiles()) {
                    file.delete();
                }
                dir.delete();
            }
        }
    }

    // ------------------------------------------------------------------ field patterns

    private static final Pattern MAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    private static final Pattern URL = Pattern.compile("(https?://|www\\.)[A-Za-z0-9./?=&%#_~+-]+");
    /**
     * Matches numbers starting with 0, with optional parentheses and dash or space separators,
     * e.g. "03-1234-5678", "(03)1234-5678", "090 1234 5678".
     */
    private static final Pattern PHONE = Pattern.compile("\\(?0\\d{1,4}\\)?[- ]?\\(?\\d{1,4}\\)?[- ]?\\d{3,4}");
    /**
     * The lookarounds reject a 3-4 digit run inside a longer number: in "045-1234-5678" the
     * "045-1234" is followed by "-" and so is not a postcode.
     */
    private static final Pattern POSTCODE = Pattern.compile("〒?\\s*(?<![\\d-])(\\d{3}-\\d{4})(?![\\d-])");
    /**
     * Groups are the optional prefecture, the shortest run ending in 市, 区, 町 or 村, and the rest:
     * "東京都 千代田区丸の内1-1" gives 東京都, 千代田区 and 丸の内1-1.
     */
    private static final Pattern ADDRESS = Pattern.compile("(東京都|北海道|京都府|大阪府|\\S{2,3}県)?\\s*(\\S+?[市区町村])(.*)");
    private static final Pattern COMPANY = Pattern.compile("株式会社|有限会社|合同会社|[（(]株[）)]|Inc\\.|Co\\.|Ltd|Corporation");
    private static final Pattern TITLE = Pattern.compile("社長|取締役|代表|部長|課長|係長|主任|マネージャ|Manager|Director|Engineer");
    /**
     * Used with matches(), so the whole line must be one space-free token such as "営業部".
     */
    private static final Pattern DEPARTMENT = Pattern.compile("\\S+(部|課|室|Department|Division)");
    private static final Pattern FAX = Pattern.compile("(?i)fax|ファクス|ファックス");
    /**
     * Also tested on the label plus the number, so "TEL 090-1234-5678" counts as mobile because
     * its first digits after the non-digits are 090.
     */
    private static final Pattern MOBILE = Pattern.compile("(?i)携帯|mobile|^\\D*0[789]0");

    /** Joins what OCR splits inside addresses and links ("info@example. co. jp"). */
    private static String joinLink(String text) {
        return text.replaceAll("(?<=[A-Za-z0-9])\\s*,\\s*(?=[A-Za-z0-9])", ".")
                .replaceAll("(?<=[!-~])\\s+(?=[!-/:-@\\[-`{-~])|(?<=[!-/:-@\\[-`{-~])\\s+(?=[!-~])", "");
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Returns only the first match.
        return m.find() ? m.group() : null;
    }

    /** The slots common to cards and flyers: 0 mail, 1 URL, 2 phone, 3 mobile, 4 fax, 5 postcode, 6 address. */
    private static boolean fillContact(TextLine line, List<List<String>> common) {
        // Checks run in order (mail, URL, postcode, phone, address), and the first hit claims the
        // whole line, so a line holding both a mail address and a phone number records only the
        // mail.
        String link = joinLink(line.text);
        String value = find(MAIL, link);
        if (value != null) {
            common.get(0).add(value);
            return true;
        }
        if ((value = find(URL, link)) != null) {
            common.get(1).add(value);
            return true;
        }
        Matcher postcode = POSTCODE.matcher(line.text);
        if (postcode.find()) {
            // Group 1 is the code without 〒; text after it is taken as the address and text before
            // it is discarded: "〒100-0005 東京都千代田区丸の内1-1" fills both slots.
            common.get(5).add(postcode.group(1));
            String rest = line.text.substring(postcode.end()).trim();
            if (!rest.isEmpty()) {
                common.get(6).add(rest);
            }
            return true;
        }
        Matcher phone = PHONE.matcher(line.text);
        boolean found = false;
        // Each label runs from the end of the previous number, so "TEL 03-1234-5678 FAX
        // 03-1234-5679" sends the first number to slot 2 and the second to slot 4.
        for (int from = 0; phone.find(); from = phone.end()) {
            // A label before the number (TEL, FAX, 携帯) says which kind it is.
            String label = line.text.substring(from, phone.start());
            int slot = FAX.matcher(label).find() ? 4 : MOBILE.matcher(label + phone.group()).find() ? 3 : 2;
            // Spaces and parentheses become dashes, then a leading dash and any dash followed by
            // another are removed: "(03) 1234-5678" becomes "-03--1234-5678" and then
            // "03-1234-5678".
            common.get(slot).add(phone.group().replaceAll("[ ()]", "-").replaceAll("^-|-(?=-)", ""));
            found = true;
        }
        if (found) {
            return true;
        }
        // The digit check keeps a bare place name such as "千代田区" from being claimed as an address.
        if (ADDRESS.matcher(line.text).matches() && line.text.matches(".*\\d.*")) {
            common.get(6).add(line.text.trim());
            return true;
        }
        return false;
    }

    private static List<List<String>> slots(int count) {
        List<List<String>> slots = new ArrayList<List<String>>();
        for (int i = 0; i < count; i++) {
            slots.add(new ArrayList<String>());
        }
        return slots;
    }

    /** The tallest line that nothing else took. */
    private static TextLine tallest(TextLine[] lines, boolean[] used) {
        TextLine best = null;
        for (int i = 0; i < lines.length; i++) {
            // The strict comparison keeps the first of equally tall lines; height is measured on
            // the box in the picture tesseract read.
            if (!used[i] && (best == null || lines[i].bottom - lines[i].top > best.bottom - best.top)) {
                best = lines[i];
            }
        }
        return best;
    }

    private static List<List<String>> fillCard(TextLine[] lines) {
        // Card slots as filled here: 0 phone, 1 mobile, 2 URL, 3 mail, 4 fax, 5 name, 6 and 8 name
        // parts, 9 postcode, 10-13 address and its parts, 15 company, 16 department, 17 title, 18
        // other lines.
        List<List<String>> card = slots(19);
        List<List<String>> common = slots(7);
        boolean[] used = new boolean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].text;
            used[i] = true;
            if (fillContact(lines[i], common)) {
                continue;
            } else if (COMPANY.matcher(text).find()) {
                card.get(15).add(text);
            } else if (TITLE.matcher(text).find() || DEPARTMENT.matcher(text).matches()) {
                // Split on ASCII or ideographic spaces: "営業部 部長" puts 営業部 in slot 16 and 部長 in
                // slot 17.
                for (String token : text.trim().split("[\\s　]+")) {
                    card.get(TITLE.matcher(token).find() ? 17 : 16).add(token);
                }
            } else {
                used[i] = false;
            }
        }
        // The name is the tallest line left unclaimed by the first pass.
        TextLine name = tallest(lines, used);
        if (name != null) {
            used[Arrays.asList(lines).indexOf(name)] = true;
            card.get(5).add(name.text);
            String[] parts = name.text.trim().split("[\\s　]+");
            // Only a name of exactly two parts, such as "山田 太郎", is split into slots 6 and 8.
            if (parts.length == 2) {
                card.get(6).add(parts[0]);
                card.get(8).add(parts[1]);
            }
        }
        for (int i = 0; i < lines.length; i++) {
            if (!used[i]) {
                card.get(18).add(lines[i].text);
            }
        }
        card.get(3).addAll(common.get(0));
        card.get(2).addAll(common.get(1));
        card.get(0).addAll(common.get(2));
        card.get(1).addAll(common.get(3));
        card.get(4).addAll(common.get(4));
        card.get(9).addAll(common.get(5));
        // Every address goes whole into slot 10, but only those matching ADDRESS add parts to
        // slots 11-13 (11 gets "" when there is no prefecture), so those slots need not line up
        // with slot 10 by index.
        for (String address : common.get(6)) {
            card.get(10).add(address);
            Matcher m = ADDRESS.matcher(address);
            if (m.matches()) {
                card.get(11).add(m.group(1) == null ? "" : m.group(1));
                card.get(12).add(m.group(2));
                card.get(13).add(m.group(3).trim());
            }
        }
        return card;
    }

    /**
     * Each row pairs a slot number with its keywords; rows are tried in order and the first match
     * claims the line, so "営業時間 11:00〜22:00 定休日 月曜" lands only in slot 5.
     */
    private static final String[][] INFORMATION_WORDS = {
        {"5", "営業時間|営業|\\d{1,2}[:：]\\d{2}\\s*[~〜～-]"},
        {"6", "定休日|休業日|休日|休み"},
        {"7", "席"},
        {"8", "駐車場|駐車"},
        {"9", "駅|徒歩|アクセス"},
        {"10", "料金|円|¥|￥"},
    };

    /** A keyword that leads a line as its label ("営業時間 11:00-22:00"): the result adds its own. */
    private static final Pattern INFORMATION_LABEL = Pattern.compile(
            "^\\s*(営業時間|定休日|休業日|休日|座席数|席数|座席|駐車場|アクセス|交通|料金|予算)\\s*([:：]|\\s)\\s*");

    private static List<List<String>> fillInformation(TextLine[] lines) {
        // Information slots: 0 name, 1 address, 2 phones, 3 URL, 4 mail, 5-10 the keyword rows, 11
        // other lines.
        List<List<String>> info = slots(12);
        List<List<String>> common = slots(7);
        boolean[] used = new boolean[lines.length];
        boolean[] other = new boolean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int faxes = common.get(4).size();
            used[i] = fillContact(lines[i], common);
            // There is no fax slot: a FAX line goes to the other lines as it stands.
            other[i] = common.get(4).size() > faxes;
            for (int k = 0; k < INFORMATION_WORDS.length && !used[i]; k++) {
                if (Pattern.compile(INFORMATION_WORDS[k][1]).matcher(lines[i].text).find()) {
                    // The leading label is stripped ("定休日：月曜" gives 月曜); when nothing remains the
                    // whole line is kept.
                    String value = INFORMATION_LABEL.matcher(lines[i].text).replaceFirst("");
                    info.get(Integer.parseInt(INFORMATION_WORDS[k][0])).add(value.isEmpty() ? lines[i].text : value);
                    used[i] = true;
                }
            }
        }
        TextLine name = tallest(lines, used);
        if (name != null) {
            used[Arrays.asList(lines).indexOf(name)] = true;
            info.get(0).add(name.text);
        }
        for (int i = 0; i < lines.length; i++) {
            // A fax line is claimed, so no keyword or name test sees it, yet it is listed among
            // the other lines.
            if (!used[i] || other[i]) {
                info.get(11).add(lines[i].text);
            }
        }
        info.get(4).addAll(common.get(0));
        info.get(3).addAll(common.get(1));
        info.get(2).addAll(common.get(2));
        // Mobile numbers follow the ordinary numbers in the same phone slot.
        info.get(2).addAll(common.get(3));
        for (int i = 0; i < common.get(6).size(); i++) {
            // Addresses and postcodes are paired by position only: the first address gets
            // "〒100-0005 " when one postcode was found, and addresses past the postcode count get
            // no prefix.
            String postcode = i < common.get(5).size() ? "〒" + common.get(5).get(i) + " " : "";
            info.get(1).add(postcode + common.get(6).get(i));
        }
        return info;
    }

    private static String[][] toArrays(List<List<String>> slots) {
        String[][] arrays = new String[slots.size()][];
        for (int i = 0; i < arrays.length; i++) {
            // An empty slot becomes null, which is why the result getters return null instead of
            // an empty array.
            arrays[i] = slots.get(i).isEmpty() ? null : slots.get(i).toArray(new String[0]);
        }
        return arrays;
    }

    // ------------------------------------------------------------------ types

    /** 明るさ制限リスナー */
    public static interface LightLimitationListener {
    }

    /** 認識エンジン初期化リスナー */
    public static interface RecognitionInitListener {
        /**
         * @param result 0:失敗 それ以外:成功
         */
        void onInitialized(int result);
    }

    /** バーコード認識コールバック */
    public static interface BarcodeCallback {
        /**
         * @param result 認識結果
         * @param image 読み取ったデータ（完了時）
         */
        void onBarcodeRecognized(BarcodeResult result, byte[] image);
    }

    /** 文字行抽出リスナー */
    public static interface TextLineListener {
        void onTextExtracted(int textlineNum, int imgRot, int lineDir, TextLine[] lines);
    }

    /** 文字認識リスナー */
    public static interface TextListener {
        void onTextRecognized(TextItem item);
    }

    /** 名刺認識コールバック */
    public static interface BusinessCardCallback {
        void onBusinessCardRecognized(OcrResult result);
    }

    /** インフォメーション認識コールバック */
    public static interface InformationCallback {
        void onInformation(DecodedResult result);
    }

    /**
     * バーコード認識結果
     * decodedType 0:パリティエラー 1:読み取り済み 2:継続 3:完了 4:デコード不可 7:接続失敗
     */
    public static class BarcodeResult {
        /**
         * Only values 0 to 3 are set by this class.
         */
        public int decodedType;
        public int totalCount;
        public int rotation;
    }

    /** 抽出した文字行（撮影画像の座標） */
    public static class TextLine {
        /**
         * Coordinates are pixels of the landscape picture given to tesseract, not of the portrait
         * screen.
         */
        public int left;
        public int top;
        public int right;
        public int bottom;
        String text;
    }

    /** 文字認識結果（0:文字列 1:電話番号 2:メールアドレス 3:URL） */
    public static class TextItem {
        private final String[][] items;

        TextItem(String text) {
            // Mail addresses and URLs are searched in the joined text, while phone numbers are
            // searched in the raw text.
            String link = joinLink(text);
            List<String> phones = new ArrayList<String>();
            List<String> mails = new ArrayList<String>();
            List<String> urls = new ArrayList<String>();
            Matcher m = PHONE.matcher(text);
            while (m.find()) {
                phones.add(m.group());
            }
            for (m = MAIL.matcher(link); m.find();) {
                mails.add(m.group());
            }
            for (m = URL.matcher(link); m.find();) {
                urls.add(m.group());
            }
            items = new String[][] {{text}, phones.toArray(new String[0]), mails.toArray(new String[0]), urls.toArray(new String[0])};
        }

        public int getCount(int type) {
            // An out-of-range type counts as 0 items.
            return type >= 0 && type < items.length ? items[type].length : 0;
        }

        public String[] getTextArray(int type) {
            // A copy is returned, so callers cannot change the stored items; an out-of-range type
            // gives an empty array.
            return type >= 0 && type < items.length ? items[type].clone() : new String[0];
        }
    }

    /** 名刺認識結果（項目番号ごとの値） */
    public static class OcrResult {
        private final String[][] fields;

        OcrResult(List<List<String>> slots) {
            fields = toArrays(slots);
        }

        public String[] getFieldValues(int slot) {
            // Null for an empty or out-of-range slot; otherwise a copy.
            return slot >= 0 && slot < fields.length && fields[slot] != null ? fields[slot].clone() : null;
        }
    }

    /** インフォメーション認識結果（項目番号ごとの値） */
    public static class DecodedResult {
        private final String[][] data;

        DecodedResult(List<List<String>> slots) {
            data = toArrays(slots);
        }

        public String[] getData(int slot) {
            // Null for an empty or out-of-range slot; otherwise a copy.
            return slot >= 0 && slot < data.length && data[slot] != null ? data[slot].clone() : null;
        }
    }
}
