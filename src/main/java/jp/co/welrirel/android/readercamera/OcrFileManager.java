/*
 * Holds a captured JPEG in a MemoryFile between capture and save, then writes it to a fixed
 * directory on external storage and registers it in MediaStore. setMemoryFile stores the bytes and
 * the file name, and getMemoryFile reads them back. saveToMediaStore writes the bytes under the
 * stored name, inserts an image record and returns its Uri. updateDateModified refreshes that
 * record's timestamp, and releaseMemoryFile frees the buffer. setMemoryFile must succeed first,
 * since it supplies the name; with no name, insertMediaRecord returns null.
 */
package jp.co.welrirel.android.readercamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.MemoryFile;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OcrFileManager {
    /**
     * Built once at class load from the external storage path; saved files go here under the name
     * set by setMemoryFile.
     */
    private static final String saveDirectory = 
        Environment.getExternalStorageDirectory().getPath() + "/PRIVATE/SHARP/CM/PICTURE/";
    private static final byte[] photoHeader = { (byte) 0xff, (byte) 0xfe, 0x00, 0x07, 'p', 'h', 'o', 't', 'o'};
    private String fileName;
    private Context context = null;
    private MemoryFile memoryFile = null;
    private String filePath;
    public OcrFileManager(Context context) {
        this.context = context;
    }
    /**
     * Returns null without touching MediaStore if the name, path or file is null. The image size
     * comes from a bounds-only decode, which reads the JPEG header without decoding pixels; an
     * undecodable array leaves -1 in both values. Example: a 1600x1200 capture stores 1600 and
     * 1200 in the width and height columns. DATE_MODIFIED is in seconds, hence the division
     * by 1000.
     */
    private Uri insertMediaRecord(String fileName, String filePath,File file,byte[] data){
        DebugLog.debug("OCR_FileManager", "makeURI");
        ContentResolver cr;
        Uri uri;
        uri = null;
        if((fileName != null) && (filePath != null) && (file != null)){
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DATA, filePath);
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Images.Media.TITLE, fileName);
            cv.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.SIZE, file.length());
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0,data.length, opt);
            int width  = opt.outWidth;//撮像時の解像度を取得
            int height = opt.outHeight;
            cv.put(MediaStore.Images.Media.WIDTH, width);
            cv.put(MediaStore.Images.Media.HEIGHT, height);
            cr = context.getContentResolver();//保存してできたFileのUriを返す
            // Returns the new row's Uri, or null if the insert fails.
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        }
        return uri;
    }
    
    public static boolean isSdCardMounted(){
        DebugLog.debug("OCR_FileManager", "checkSdInsertion");
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static boolean isExternalSdRemovable(){
        DebugLog.debug("OCR_FileManager", "checkExternalSd");
        return Environment.isExternalStorageRemovable();
    }
    
    /**
     * Returns null when data is null, when free space is below data.length, or when writing
     * throws. The record is inserted only after the bytes have been written and the stream closed.
     */
    public Uri saveToMediaStore(byte[] data, int showMenu) {
    	Uri uri = null;
        DebugLog.debug("OCR_FileManager", "saveToContentsManager");
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());      
        // The long cast comes before the multiplication so large volumes do not overflow int:
        // 1,000,000 free blocks of 4096 bytes is about 4.1 billion bytes.
        long vacantCapacity = (long) stats.getAvailableBlocks() * stats.getBlockSize();//空き容量の取得
        DebugLog.debug("OCR_FileManager", "vacantCapacity = " + vacantCapacity);
        File file;
        FileOutputStream outputs = null;
        if(data != null){
            if( vacantCapacity >= data.length) {
                DebugLog.debug("OCR_FileManager", "data.length = " + data.length);
                try {
                        filePath = saveDirectory + fileName;
                        file = new File(filePath);
                    // The folder is made on first use; a file already at this path is replaced.
                    new File(saveDirectory).mkdirs();
                    outputs = new FileOutputStream(file);
                    outputs.write(data);//ファイル書き込み
                    outputs.close();
                        uri = insertMediaRecord(fileName, filePath,file,data);
                    DebugLog.debug("OCR_FileManager" , "save comp");
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugLog.verbose("OCR_FileManager", "save fail");
                } finally {
                    try {
                        if (outputs != null) {
                            // A second close after a successful one does nothing; this call covers
                            // the path where write throws.
                            outputs.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        DebugLog.verbose("OCR_FileManager", "save fail finally");
                    }
                }
            }
        }
        return uri;
    }
    
    /**
     * DATE_MODIFIED is written in seconds, and a null uri is ignored.
     */
    public void updateDateModified(Uri uri) {
        DebugLog.debug("OCR_FileManager","updateSaveFile");
        if(uri != null){
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
            cr.update(uri, cv, null, null);
        }
    }

    /**
     * Passing true lets the system reclaim the buffer under memory pressure, after which
     * getMemoryFile's read fails and it returns null.
     */
    public void setMemoryFilePurgeable(boolean isPurge){
        DebugLog.debug("OCR_FileManager","allowPurgMemoryFile");
        if(memoryFile != null){
            try {
                memoryFile.allowPurging(isPurge);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Purging is turned off before writing so the bytes survive until they are read. Returns true
     * only once the whole array has been written, and only then is fileName replaced.
     */
    public boolean setMemoryFile(byte[] data, String fileName) {
        DebugLog.debug("OCR_FileManager","setMemoryFile");
        boolean isSetSuccess = false;
        if(data != null){
            releaseMemoryFile();
            try {
                memoryFile = new MemoryFile(null, data.length);
            } catch (IOException e) {
            }
            if(memoryFile != null){
                try {
                    memoryFile.allowPurging(false);
                    memoryFile.writeBytes(data, 0, 0, data.length);
                    this.fileName = fileName;
                    DebugLog.debug("OCR_FileManager","mFileName = " + this.fileName);
                    isSetSuccess = true;
                } catch (IOException e) {
                }
            }
        }
        return isSetSuccess;
    }

    public byte[] getMemoryFile() {
        DebugLog.debug("OCR_FileManager","getMemoryFile");
        byte[] resultData = null;
        if(memoryFile != null){
            // The array is sized to the buffer's full length, so the whole image comes back in one
            // read.
            resultData = new byte[memoryFile.length()];
            if(resultData != null){
                try {
                    memoryFile.readBytes(resultData, 0, 0, resultData.length);
                } catch (IOException e) {
                    resultData = null;
                }
            }
        }
        return resultData;
    }

    public void releaseMemoryFile() {
        DebugLog.debug("OCR_FileManager","releaseMemoryFile");
        // Nulling the field makes later getMemoryFile calls return null and makes
        // setMemoryFilePurgeable do nothing.
        if(memoryFile != null){
            memoryFile.close();
            memoryFile = null;
        }
    }

    public String getFileName() {
        return fileName;
    }
    
}
