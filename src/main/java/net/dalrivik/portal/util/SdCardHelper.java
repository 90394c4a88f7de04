/*
 * Reports external storage state and free space, measured on the public Documents directory, and
 * classifies the SD card for the app. getSdCardStatus first needs a tree URI permitted through
 * snwExternalStorageManager, then checks the items ExtraDataManager already holds. Failing that,
 * it scans a fixed folder under the tree's Documents folder and decrypts each matching subfolder's
 * meta file into an ExtraDataFile. It returns 0 when no tree is permitted, 2 when items exist, and
 * 1 otherwise.
 */
package net.dalrivik.portal.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import androidx.documentfile.provider.DocumentFile;

public class SdCardHelper 
{
	public static boolean isExternalStorageMounted() {	    
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	public static long getAvailableBytes() {
        if (isExternalStorageMounted()) {
            File data = getDocumentsDirectory();
            if (data != null) {
                StatFs stat = new StatFs(data.getPath());
                long availableBlocks = stat.getAvailableBlocks();
                // Available blocks times block size, in long arithmetic: 1000 blocks of 4096 bytes
                // give 4096000. The -1 below means storage is not mounted or has no Documents
                // directory.
                return availableBlocks * stat.getBlockSize();
            }
        }
        return -1;
    }
	
	public static boolean isStorageFull() {
        // The -1 "unknown" result counts like zero, so an unmounted card also counts as full.
        if (getAvailableBytes() <= 0L) {
            return true;
        }
        return false;
    }
	
	public static int getSdCardStatus(Activity activity) {
            snwExternalStorageManager.Initialize(activity);
            
            Uri uri = snwExternalStorageManager.getPermittedUri();
            if(uri == null) {
                Logger.log("getSdCardStatus 0");
                return 0;
            }
            
            List<ExtraDataFile> allItems = new ExtraDataManager(activity).getAllItems();
            
            List<ExtraDataFile> sdCardList = new ArrayList<ExtraDataFile>();
            
            for(ExtraDataFile edf : allItems) {		
                // Storage type 2 is the value loadSdPortalEntry gives the entries it builds from
                // the SD tree.
                if(edf.getStorageType() == 2) {
                    sdCardList.add(edf);
                }
            }
            
            if(sdCardList.size() > 0) {
                Logger.log("getSdCardStatus 2");
                return 2;
            }

            DocumentFile root = getPermittedSdDocument(activity);

            activity.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
            // Subfolders whose names match the code pattern are read as entries; an exception from
            // one folder is logged and the scan goes on with the next.
            if(root != null && root.isDirectory() && root.listFiles().length > 0){
                for(DocumentFile file : root.listFiles()){
                    if(file.isDirectory() && file.getName().matches("p[s|c][0-9a-z]{4}$")) {
                        try {
                            ExtraDataFile edf = loadSdPortalEntry(activity, file);
                            
                            if(edf != null) {
                                allItems.add(edf);
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }
                }
            }

            // Entries found by the scan were appended to allItems, so this count includes them.
            if(allItems.size() > 0) {
                Logger.log("getSdCardStatus 2-1");
                return 2;
            }		

            Logger.log("getSdCardStatus 1");
            return 1;
	}

    /**
     * Returns null when no tree is permitted, or when either name lookup under it gives null or
     * fails isDirectory().
     */
    private static DocumentFile getPermittedSdDocument(Activity activity) {
        Uri uri = snwExternalStorageManager.getPermittedUri();
        if(uri == null) {
            return null;
        }
        
        DocumentFile rootFile = DocumentFile.fromTreeUri(activity, uri);
        if(rootFile == null){
            return null;
        }

        DocumentFile docFile = rootFile.findFile("Documents");
        if(docFile != null && docFile.isDirectory()){
            DocumentFile portalRoot = docFile.findFile("dalrivik");

            if(portalRoot != null && portalRoot.isDirectory()) {
                return portalRoot;
            }
        }
        return null;
    }
    
    public static boolean isExternalStorageUnavailable() {
        // Read-only, shared and other states give false, so this is not the negation of
        // isExternalStorageMounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) 
        	|| Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE)
        	|| Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)
        	|| Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageShared() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            return true;
        }
        return false;
    }
    
    public static long getAvailableBlockCount() {
        if (isExternalStorageMounted()) {
            File data = getDocumentsDirectory();
            if (data != null) {
                return new StatFs(data.getPath()).getAvailableBlocks();
            }
        }
        return -1;
    }
	
	public static long getBlockSize() {
        if (isExternalStorageMounted()) {
            File data = getDocumentsDirectory();
            if (data != null) {
                return new StatFs(data.getPath()).getBlockSize();
            }
        }
        return -1;
    }
	
    /**
     * Creates the directory when it is missing; null means external storage is not mounted, and
     * the StatFs helpers above turn that into -1.
     */
    public static File getDocumentsDirectory() {
        if (isExternalStorageMounted()) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
        return null;
    }
    
    /**
     * Returns null when the folder has no meta file, or when decryption or reading fails with one
     * of the caught exceptions. A malformed first line raises a runtime exception such as
     * NumberFormatException, which is left to the caller's per-folder catch. FileNotFoundException
     * comes from opening the meta file.
     */
    private static ExtraDataFile loadSdPortalEntry(Activity activity, DocumentFile docFile) throws FileNotFoundException {
        DocumentFile indexFile = docFile.findFile(AppFlags.metaFileName);
        if (indexFile == null) {
            return null;
        }

        BufferedInputStream inputStream = new BufferedInputStream(activity.getContentResolver().openInputStream(indexFile.getUri()));
        ExtraDataFile edf = null;
        byte bytes[] = null;

        try {
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
        } catch (IOException ex) {
            Logger.logException(ex);
        }

        try {
            String decryptResult = AesCipher.decryptWithIv("REPLACE_WITH_KEY", bytes, docFile);

            String lines[] = decryptResult.split("\n");
            // The first decrypted line holds tab-separated fields: 0, 1, 3, 4 and 5 as text, 2 as
            // an int, 6 as a long and an optional CRC at 7; the folder name, storage type 2 and
            // the permitted URI complete the entry.
            String[] parts = lines[0].split("\t");
            
            long crcValue = 0;
            if(parts.length > 7){
                // Parsed with Integer.parseInt, so the CRC must be a signed decimal in int range,
                // negatives included; without an eighth field it stays 0.
                crcValue = Integer.parseInt(parts[7]);
            }
            edf = new ExtraDataFile(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3], docFile.getName(), parts[4], parts[5], Long.parseLong(parts[6]), (int) crcValue, 2, snwExternalStorageManager.getPermittedUri());
        } catch (InvalidKeyException ex) {
            Logger.logException(ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.logException(ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.logException(ex);
        } catch (BadPaddingException ex) {
            Logger.logException(ex);
        } catch (NoSuchPaddingException ex) {
            Logger.logException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.logException(ex);
        } catch (IOException ex) {
            Logger.logException(ex);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        
        return edf;
    }
}
