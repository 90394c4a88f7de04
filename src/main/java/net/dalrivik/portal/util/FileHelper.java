/*
 * Static file helpers of two kinds: DocumentFile operations that go through the application's
 * ContentResolver, and java.io.File operations. The DocumentFile side appends one document to
 * another, copies trees with per-file progress, computes CRC32, counts files and deletes. The File
 * side computes CRC32 and sizes, moves files and reads or writes small text files in app-private
 * storage. The copy and CRC helpers log IOExceptions and carry on, so a failure shows only in the
 * log, while moveFile, readFirstLine and writeFile throw. copyTreeWithProgress and countFiles walk
 * a tree the same way, so a file count can serve as the progress total.
 */
package net.dalrivik.portal.util;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

import net.dalrivik.portal.android.PortalApplication;
import androidx.documentfile.provider.DocumentFile;

public abstract class FileHelper
{
	// Appends the content of the source document to the target document.
	public static void copyFile(DocumentFile in, DocumentFile out)
    {
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;

		try {
			inStream = new BufferedInputStream(PortalApplication.getAppContext().getContentResolver().openInputStream(in.getUri()));
			outStream = new BufferedOutputStream(PortalApplication.getAppContext().getContentResolver().openOutputStream(out.getUri(), "wa"));
			
			byte[] buffer = new byte[8192];

			int length;
			while ((length = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}			
		}
		catch (IOException ex) {
			// Copy failures are logged and not rethrown.
			Logger.logException(ex);
		}
        finally
        {
        	if(inStream != null) {
        		try {
        			inStream.close();
        		} catch (Exception ex) {
        			Logger.logException(ex);
				}
        	}
        	// Closing outStream flushes its last buffered bytes, so a failure reported here can
        	// leave the target incomplete.
        	if(outStream != null) {
        		try {
					outStream.close();
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		}
	}
    
    public static void copyTree(DocumentFile in, DocumentFile out)
    {
    	copyTreeWithProgress(in, out, null);
    }
    
    /**
     * Recurses through in: each child of a directory is recreated under out with createDirectory
     * or createFile, using a generic MIME type, and then copied in turn, while a plain file is
     * copied into out. Nothing is copied when in is a directory but out is not.
     */
    public static void copyTreeWithProgress(DocumentFile in, DocumentFile out, RecoverySystem.ProgressListener progress)
    {
        if (in.isDirectory())
        {
            if (out.isDirectory()) {
                for (DocumentFile f : in.listFiles()) {
                    if (f.isDirectory()) {
                    	DocumentFile newsub = out.createDirectory(f.getName());
                        copyTreeWithProgress(f, newsub, progress);
                    } else if (f.isFile()) {
                    	DocumentFile newfile = out.createFile("application/x-unknown", f.getName());
                        copyTreeWithProgress(f, newfile, progress);
                    }
                }
            }
        }
        else if (in.isFile())
        {
        	BufferedInputStream inStream = null;
        	BufferedOutputStream outStream = null;

            try
            {
    			inStream = new BufferedInputStream(PortalApplication.getAppContext().getContentResolver().openInputStream(in.getUri()));
    			// Opens the target without the "wa" append mode that copyFile uses.
    			outStream = new BufferedOutputStream(PortalApplication.getAppContext().getContentResolver().openOutputStream(out.getUri()));
    			
    			byte[] buffer = new byte[8192];

    			int length;
    			while ((length = inStream.read(buffer)) != -1) {
    				outStream.write(buffer, 0, length);
    			}			
                
                // Called once per completed file with the value 1, not a running total, so a
                // listener has to count the calls; a file whose copy throws is not reported.
                if(progress != null) progress.onProgress(1);
            }
            catch (IOException ex)
            {
    			Logger.logException(ex);
            }
            finally
            {
            	if(inStream != null) {
            		try {
            			inStream.close();
            		} catch (Exception ex) {
            			Logger.logException(ex);
    				}
            	}
            	if(outStream != null) {
            		try {
    					outStream.close();
    				} catch (Exception ex) {
    					Logger.logException(ex);
    				}
    			}
            }
        }
    }
    
    public static boolean deleteFile(DocumentFile file)
    {
        // The name is recorded before delete() is tried, so it is recorded even when the deletion
        // fails and false is returned.
        DialogUtil.record("file", file.getName());
        return file.delete();
    }

    public static int computeCrc(File file)
    {
    	FileInputStream inStream = null;
        CRC32 crc = new CRC32();
        int value = 0;
        crc.reset();
        
        try
        {
        	inStream = new FileInputStream(file);
        	
            // The buffer is one fifth of the bytes reported available, clamped to 1..10240: 20000
            // bytes give 4000, 1 MB gives 10240, and 3 bytes give 0, which is raised to 1.
            byte[] buffer = new byte[Math.max(1, Math.min(10240, inStream.available() / 5))];
            
            while (inStream.available() > 0)
            {
                int bytesread = inStream.read(buffer, 0, buffer.length);
                crc.update(buffer, 0, bytesread);
            }
            
        } catch (FileNotFoundException ex) {
			Logger.logException(ex);
		} catch (IOException ex) {
			Logger.logException(ex);
        } finally {
        	if(inStream != null) {
        		try {
        			inStream.close();
        		} catch (IOException ex) {
        			Logger.logException(ex);
				}
        	}
		}
        
        // The 32-bit CRC is cast to int, so values at or above 2^31 come back negative; if the
        // file cannot be opened, nothing was fed in and the result is 0.
        value = (int)crc.getValue();
        
        return value;
    }

    public static int computeDocumentCrc(DocumentFile file)
    {
    	InputStream inStream = null;
        CRC32 crc = new CRC32();
        int value = 0;
        crc.reset();
        
        try
        {
        	inStream = PortalApplication.getAppContext().getContentResolver().openInputStream(file.getUri());
        	
            // Same sizing as computeCrc; the size changes only the read chunking, never the
            // checksum.
            byte[] buffer = new byte[Math.max(1, Math.min(10240, inStream.available() / 5))];
            
            // Read to the end: a provider's stream may report 0 available before it.
            int bytesread;
            while ((bytesread = inStream.read(buffer, 0, buffer.length)) != -1)
            {
                crc.update(buffer, 0, bytesread);
            }
            
        } catch (FileNotFoundException ex) {
			Logger.logException(ex);
		} catch (IOException ex) {
			Logger.logException(ex);
        } finally {
        	if(inStream != null) {
        		try {
        			inStream.close();
        		} catch (IOException ex) {
        			Logger.logException(ex);
				}
        	}
		}
        
        // Same signed int result as computeCrc, and 0 when the document cannot be opened.
        value = (int)crc.getValue();
        
        return value;
    }
    
    /**
     * Recursively sums the lengths of the regular files below directory; a plain file gives its
     * own length, and a path that is neither gives 0.
     */
    public static long getDirectorySize(File directory) {
    	long dirSize = 0;
    	if (directory.isDirectory()) {
    		for (File file : directory.listFiles()) {
    			dirSize += getDirectorySize(file);
    		}
    	} else if (directory.isFile()) {
    		dirSize += directory.length();
    	}
    	return dirSize;
    }
	
    /**
     * Branches on isDirectory() and isFile() exactly as copyTreeWithProgress does, so the total equals the number
     * of progress callbacks when every copy succeeds.
     */
    public static int countFiles(DocumentFile file) {
		int count = 0;
		for (DocumentFile f : file.listFiles()) {
			if (f.isDirectory()) {
				count += countFiles(f);
			}
			else if (f.isFile()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Copies src to target and then deletes src; for a directory, its children are moved first, so
	 * its own delete comes after them.
	 */
	public static void moveFile(File src, File target) throws IOException 
    {
		Logger.log("moveTransfer: " + src.getAbsolutePath() + " -> " + target.getAbsolutePath());
    	if (src.isDirectory()) {
    		if (!target.exists()) target.mkdirs();
    		for (String name: src.list()) {
    			moveFile(new File(src, name), new File(target, name));
    		}
    	} else {  
    		FileChannel in = new FileInputStream(src).getChannel();
    		FileChannel out = new FileOutputStream(target).getChannel();
    		try {
    			long start = 0;
    			long written = 0;
    			long stepSize = 32 * 1024 * 1024;
    			long size = in.size();
    			// transferTo can move fewer bytes than asked, so start advances by the count
    			// returned; a 100 MiB file moves as 32, 32, 32 and 4 MiB.
    			while(start < size) {
    				written = in.transferTo(start, Math.min(size,  stepSize), out); 
    				start += written;
    			}
    		} catch (IOException ex) {    			
    			Logger.logException(ex);
    			// Rethrowing skips the delete of src below, so a failed copy leaves the source in
    			// place.
    			throw ex;
    		} finally {
    			in.close();
    			out.close();
    		}
    	}
		src.delete();
    }
	
	/**
	 * Reads from the app's private files directory; returns null for an empty file and throws
	 * FileNotFoundException when the file does not exist.
	 */
	public static String readFirstLine(String fileName) throws IOException 
    {
		Logger.log(fileName);
		FileInputStream fis = PortalApplication.getAppContext().openFileInput(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        
		String line  = reader.readLine();
        reader.close();
		
        return line;
	}
	
	public static void writeFile(String fileName, String value) throws IOException 
    {
		Logger.log(fileName);
		FileOutputStream fos = null;
		// MODE_PRIVATE replaces any existing content of the file.
		fos = PortalApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		fos.write(value.getBytes());
		fos.flush();
		// Forces the written bytes to the storage device before close, so the value survives a
		// crash right after this returns.
		fos.getFD().sync();
		fos.close();
	}
}
